#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run from pom.xml (initialize phase):
# AAR classes into target/classes, one aapt run for R and the resource APK that Robolectric reads,
# and the local site's certificate, trust store and host mapping (stubs/site).
set -euo pipefail
cd "$(dirname "$0")"
capacitor=$1
t=$PWD/target
rm -rf "$t/aar" "$t/assets" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/aar" "$t/assets" "$t/generated-sources/r" "$t/test-classes/com/android/tools" "$t/site"

res=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$t"/aars/*.aar; do
    dir="$t/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$t/classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # Debian's aapt knows neither android:lStar (API 31) nor the short <id name="x"/> form.
        find "$dir/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
            -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$dir/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
done

cp -r "$capacitor/assets/." src/main/assets/. "$t/assets/"
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml "${res[@]}" \
    -A "$t/assets" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$packages"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.brisalix.app
EOF

# The local site answers as arcade.example on this machine: a key for it, a trust store that
# holds its certificate besides the JDK's, and a hosts file for the JVM (jdk.net.hosts.file).
if [ ! -f "$t/site/truststore" ]; then
    keytool -genkeypair -keystore "$t/site/keystore" -storepass changeit -keypass changeit -alias site \
        -keyalg RSA -keysize 2048 -validity 3650 -dname CN=arcade.example -ext SAN=dns:arcade.example
    keytool -exportcert -keystore "$t/site/keystore" -storepass changeit -alias site -file "$t/site/site.crt"
    java_home=$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")
    cp "$java_home/lib/security/cacerts" "$t/site/truststore"
    chmod u+w "$t/site/truststore"
    keytool -importcert -noprompt -keystore "$t/site/truststore" -storepass changeit -alias site \
        -file "$t/site/site.crt"
fi
printf '127.0.0.1 arcade.example\n127.0.0.1 localhost\n' > "$t/site/hosts"
