#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the support library AARs, puts their classes
# on the class path, compiles the app's res with theirs through aapt (R for the app and each
# library), and writes Robolectric's test_config.properties.
set -e
FRAMEWORK_RES="$1"
cd "$(dirname "$0")"
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
RES_ARGS=()
PACKAGES=()
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$T/aar/$name"
    # Robolectric's own AARs belong on the test class path only
    case "$name" in androidx.*) classes=$T/test-classes ;; *) classes=$T/classes ;; esac
    [ -f "$T/aar/$name/classes.jar" ] && unzip -q -o "$T/aar/$name/classes.jar" -d "$classes" -x 'META-INF/*'
    if [ -d "$T/aar/$name/res" ] && [ "$classes" = "$T/classes" ]; then
        RES_ARGS+=(-S "$T/aar/$name/res")
        PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$T/aar/$name/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
    -A src/main/assets -I "$FRAMEWORK_RES" -J $T/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${PACKAGES[*]}")" -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.pelroria.fds
EOF
# The recognition stand-in's host: a hosts file and a self-signed certificate for the service's name
mkdir -p $T/host
printf '127.0.0.1 api.scanner.example\n127.0.0.1 localhost\n' > $T/host/hosts
if [ ! -f $T/host/truststore.jks ]; then
    keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.scanner.example \
        -ext SAN=dns:api.scanner.example -storetype PKCS12 -keystore $T/host/server.p12 -storepass changeit -keypass changeit
    keytool -exportcert -alias server -keystore $T/host/server.p12 -storepass changeit -file $T/host/server.cer
    keytool -importcert -noprompt -alias server -file $T/host/server.cer -keystore $T/host/truststore.jks \
        -storetype JKS -storepass changeit
fi
