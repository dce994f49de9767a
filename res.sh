#!/bin/sh
# Run by Maven (generate-sources) after the AARs are copied to target/aar: unpacks them onto the
# class path and links all resources with Debian's aapt2, which writes R.java for the app and every
# library package and the resources apk that Robolectric loads (see test_config.properties).
set -e
out=target
rm -rf $out/res $out/generated-sources/r
mkdir -p $out/res $out/generated-sources/r $out/classes
packages=com.zaltavia
overlays=
for file in $out/aar/*.aar; do
    name=$(basename "$file" .aar)
    aar=$out/aar/$name/
    rm -rf "$aar"
    unzip -qo "$file" -d "$aar"
    unzip -qo "${aar}classes.jar" -d $out/classes
    for jar in "$aar"libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $out/classes
    done
    packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${aar}AndroidManifest.xml")
    if [ -d "${aar}res" ]; then
        aapt2 compile --dir "${aar}res" -o $out/res/$name.zip
        overlays="$overlays -R $out/res/$name.zip"
    fi
done
aapt2 compile --dir src/main/res -o $out/res/app.zip
aapt2 link -o $out/resources.ap_ --manifest src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
    --java $out/generated-sources/r --extra-packages $packages $overlays -R $out/res/app.zip
