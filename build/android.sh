#!/usr/bin/env bash
# The Android steps that Maven has no plugin for, run by pom.xml:
#   main: unpacks the AARs that Maven copied to target/aar/main, puts their classes where javac
#         finds them, and links the app's, Capacitor's and the AARs' resources with Debian's aapt
#         into R classes and the resource file that Robolectric reads;
#   test: unpacks the test AARs' classes, writes Robolectric's test_config.properties and makes the
#         stub backend's self-signed certificate and the trust store that holds it.
set -euo pipefail
cd "$(dirname "$0")/.."
mode=$1
target=target
framework=/usr/share/android-framework-res/framework-res.apk
capacitor=node_modules/@capacitor/android/capacitor/src/main

# Unpacks one AAR, and its classes into the given class folder.
unpack() {
    local aar=$1 classes=$2 dir
    dir=$target/aar/unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" "$classes"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$classes"
    done
    echo "$dir"
}

if [ "$mode" = main ]; then
    res=() packages=(com.getcapacitor.android)
    for aar in "$target"/aar/main/*.aar; do
        dir=$(unpack "$aar" "$target/classes")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        [ -d "$dir/res" ] || continue
        # aapt 10 knows neither the short <id name=".."/> form nor android:lStar (API 31).
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
            -e '/android:lStar/d' {} +
        res+=(-S "$dir/res")
    done
    mkdir -p "$target/generated-sources/r"
    aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
        -S src/main/res -S "$capacitor/res" "${res[@]}" -A "$capacitor/assets" \
        --extra-packages "$(IFS=:; echo "${packages[*]}")" \
        -J "$target/generated-sources/r" -F "$target/resources.ap_"
else
    for aar in "$target"/aar/test/*.aar; do
        unpack "$aar" "$target/test-classes" > /dev/null
    done
    config=$target/test-classes/com/android/tools
    mkdir -p "$config"
    cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=pt.cynevel.app
EOF
    stub=$target/stub
    if [ ! -f "$stub/trust.p12" ]; then
        mkdir -p "$stub"
        keytool -genkeypair -keystore "$stub/timeclock.p12" -storetype PKCS12 -storepass changeit \
            -alias timeclock -keyalg RSA -keysize 2048 -validity 3650 -dname CN=timeclock.example \
            -ext SAN=dns:timeclock.example,dns:www.timeclock.example,dns:backend.timeclock.example
        keytool -exportcert -keystore "$stub/timeclock.p12" -storepass changeit -alias timeclock \
            -file "$stub/timeclock.cer"
        keytool -importcert -noprompt -keystore "$stub/trust.p12" -storetype PKCS12 \
            -storepass changeit -alias timeclock -file "$stub/timeclock.cer"
    fi
fi
