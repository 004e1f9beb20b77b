#!/bin/bash
# Unpacks each AAR in TARGET_DIR/aar-files, putting its classes.jar's classes on the class path.
# Packs the app's res with Capacitor's and the AARs' res into target/resources.ap_ (the file
# Robolectric loads) and writes the libraries' R classes. The app's own R and
# androidx.coordinatorlayout's R are committed and are not generated again.
# Usage: aapt.sh TARGET_DIR CAPACITOR_MAIN_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$1 capacitor=$2 framework=$3
rm -rf "$target/aars"
mkdir -p "$target/classes" "$target/generated-sources/r"
for aar in "$target"/aar-files/*.aar; do
  dir="$target/aars/$(basename "$aar" .aar)"
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*' >/dev/null
  # aapt reads ids declared as items only.
  [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -exec sed -i 's|<id name=|<item type="id" name=|' {} +
done
# aapt wants attr as type 1: it packs a copy of the app's res whose public.xml numbers the types
# from 1, and remap_types.py moves them to the ids that public.xml gives.
rm -rf "$target/app-res" && cp -r src/main/res "$target/app-res"
python3 src/build/remap_types.py --aapt-public src/main/res/values/public.xml "$target/app-res/values/public.xml"
res=(-S "$target/app-res" -S "$capacitor/res")
packages=()
for dir in "$target"/aars/*/; do
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  [ -f "$dir/AndroidManifest.xml" ] || continue
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$package" ] && [ "$package" != androidx.coordinatorlayout ] && packages+=("$package")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -I "$framework" \
  "${res[@]}" -A "$capacitor/assets" -F "$target/resources.ap_" -J "$target/generated-sources/r" \
  --custom-package com.getcapacitor.android --extra-packages "$extra"
python3 src/build/remap_types.py src/main/res/values/public.xml "$target/resources.ap_" "$target/generated-sources/r"
