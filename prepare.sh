#!/bin/sh
# Build step run by Maven (generate-sources): unpacks the aars onto the classpath, zips the asset folders,
# makes R and target/resources.ap_ with aapt, builds libImageProcessing and writes Robolectric's test config.
# $1: the framework-res.apk that aapt links against.
set -e
T=target
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/native $T/assets $T/test-classes/com/android/tools
RES="-S src/main/res"
PKGS="com.calravio.pickit:com.pelratia.gallery"
for a in $T/aars/*.aar; do
  n=$(basename "$a" .aar); d=$T/aar/$n
  [ -d "$d" ] || unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  [ -d "$d/res" ] && RES="$RES -S $d/res"
  PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
# assets: src/main/assets as it is, plus one zip per folder of src/main/zips
rm -rf $T/assets && mkdir -p $T/assets
[ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/
for z in src/main/zips/*/; do
  [ -d "$z" ] && (cd "$z" && zip -qrX "../../../../$T/assets/$(basename "$z").zip" .)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES -A $T/assets -I "$1" \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$PKGS"
# native library behind Utils.preparePrint
JH=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" src/main/jni/*.c -ljpeg -lpng -lm \
  -o $T/native/libImageProcessing.so
P=$(pwd)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.calravio.instant\n' \
  "$P/$T/resources.ap_" "$P/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties
