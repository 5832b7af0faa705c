#!/usr/bin/env bash
# Android part of the Maven build, run by exec-maven-plugin in generate-sources. It unpacks the AAR
# libraries that maven-dependency-plugin copied to target/aar: their classes go to target/classes,
# so they are on the compile and test class paths; their resources are compiled with aapt2 and
# linked with the app's into target/app.ap_, and R.java is written for the app and for each
# library package. Robolectric finds the result through test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
t=target gen=target/generated-sources/r
mkdir -p $t/flat $gen $t/classes $t/test-classes/com/android/tools
packages=() overlays=()
for aar in $t/aar/*.aar; do
  lib=${aar%.aar}
  if [ ! -d "$lib" ]; then
    rm -rf "$lib.part" && unzip -q "$aar" -d "$lib.part"
    unzip -q -o "$lib.part/classes.jar" -d $t/classes
    if [ -d "$lib.part/res" ]; then aapt2 compile --dir "$lib.part/res" -o "$lib.zip"; fi
    mv "$lib.part" "$lib"
  fi
  if [ -f "$lib.zip" ]; then overlays+=(-R "$lib.zip"); fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml")")
done
aapt2 compile --dir src/main/res -o $t/flat/app.zip
aapt2 link -o $t/app.ap_ -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --java $gen --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" "${overlays[@]}" $t/flat/app.zip
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.ap_
android_custom_package=com.jalnelor.blurlightfiltering
EOF
