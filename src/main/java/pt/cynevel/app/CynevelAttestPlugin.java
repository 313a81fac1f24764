/*
 * The CynevelAttest Capacitor plugin that MainActivity registers. Nothing in the app calls a method
 * of it, so it is registered under its name and offers no methods.
 */
package pt.cynevel.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "CynevelAttest")
public class CynevelAttestPlugin extends Plugin {
}
