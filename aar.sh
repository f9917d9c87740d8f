#!/bin/sh
# Run by Maven: puts the classes of the AARs in target/aars into target/classes and makes R and the
# resource APK with aapt. R's ids are compiled in as constants, so old classes are dropped first.
set -e
rm -rf target/classes target/test-classes target/r target/aar
mkdir -p target/classes target/r target/aar
res="" pkgs=""
for aar in target/aars/*.aar; do
    d=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes
    if [ -d "$d/res" ]; then
        res="$res -S $d/res"
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" \
    -J target/r -F target/resources.apk
