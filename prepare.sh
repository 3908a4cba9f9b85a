#!/bin/sh
# Unpacks the AARs that Maven copied to target/aars (classes into target/classes, res for aapt) and
# links the app's resources and assets with Capacitor's and the AARs' into target/resources.ap_,
# writing an R class for each library package. The app's own R (src/main/java) keeps its ids
# through res/values/public.xml.
set -e
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aar $T/assets $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/assets
RES=""
PACKAGES=""
for aar in $T/aars/*.aar; do
    dir=$T/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $T/classes
    if [ -d "$dir/res" ]; then
        # aapt v1 does not know the <id> element of newer AARs' values.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        RES="$RES -S $dir/res"
    fi
    PACKAGES="$PACKAGES:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
done
cp -r src/main/assets/. $T/assets/
cp $CAP/assets/native-bridge.js $T/assets/
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res -S $CAP/res $RES -A $T/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --custom-package com.getcapacitor.android --extra-packages "${PACKAGES#:}" \
    -J $T/generated-sources/r -F $T/resources.ap_
