#!/usr/bin/env bash
# Unpacks the AAR dependencies, puts their classes in target/classes, and runs Debian's aapt2 over their
# resources and src/main/res: target/resources.ap_ and the R classes that Kotlin and javac compile.
set -euo pipefail
cd "$(dirname "$0")"
aapt2=/usr/lib/android-sdk/build-tools/debian/aapt2
t=target; mkdir -p $t/aar $t/res $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
libs=() packages=()
for aar in $t/aars/*.aar; do
  name=$(basename "$aar" .aar); dir=$t/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && { unzip -qo "$dir/classes.jar" -d $t/classes || true; }
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    [ -f $t/res/$name.zip ] || $aapt2 compile --dir "$dir/res" -o $t/res/$name.zip
    libs+=(-R $t/res/$name.zip)
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
rm -f $t/res/app.zip
$aapt2 compile --dir src/main/res -o $t/res/app.zip
$aapt2 link -o $t/resources.ap_ -I $t/android-all-compile.jar --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay "${libs[@]}" -R $t/res/app.zip --java $t/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$t/resources.ap_" \
  "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
