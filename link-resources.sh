#!/usr/bin/env bash
# Run by Maven before compiling: puts the classes of each AAR on the class path (target/classes),
# links the app's, Capacitor's and the AARs' resources with Debian's aapt into R classes and a
# resource apk, and tells Robolectric where that apk and the manifest are.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res)
pkgs=()
mkdir -p target/aar-unpacked target/classes target/generated-sources/r target/test-classes/com/android/tools
for aar in target/aar/*.aar; do
  dir=target/aar-unpacked/$(basename "$aar" .aar)
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d target/classes
  if [ -d "$dir/res" ]; then
    # aapt v1 takes no aapt2-style <id name=.../> in values files
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id /<item type="id" /g' {} +
    res+=(-S "$dir/res")
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $cap/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.apk -J target/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
  "$PWD/target/resources.apk" > target/test-classes/com/android/tools/test_config.properties
