#!/bin/bash
# Unpacks the AARs onto the class path and makes R (app and each AAR package) and the resource apk with Debian's aapt.
set -e
cd "$(dirname "$0")"
mkdir -p target/classes target/aar target/generated-sources/r
for f in target/aars/*.aar; do
  n=target/aar/$(basename "$f" .aar); rm -rf "$n"; mkdir -p "$n"; unzip -qo "$f" -d "$n"
  [ -f "$n/classes.jar" ] && unzip -qo "$n/classes.jar" -d target/classes
  for j in "$n"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d target/classes; done
done
rm -rf target/classes/META-INF
res=(-S src/main/res); pk=()
for d in target/aar/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res") && pk+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pk[*]}")
aapt package -f -m --auto-add-overlay -J target/generated-sources/r -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ --extra-packages "$extra"
mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=net.norvito.waple
P
