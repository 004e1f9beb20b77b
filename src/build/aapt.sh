#!/bin/bash
# Packs the app's res with Capacitor's and the AARs' res into target/resources.ap_ (the file
# Robolectric loads) and writes the libraries' R classes. The app's own R and
# androidx.coordinatorlayout's R are committed and are not generated again.
# Usage: aapt.sh TARGET_DIR CAPACITOR_MAIN_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$1 capacitor=$2 framework=$3
res=(-S src/main/res -S "$capacitor/res")
packages=()
for dir in "$target"/aars/*/; do
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$package" ] && [ "$package" != androidx.coordinatorlayout ] && packages+=("$package")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -I "$framework" \
  "${res[@]}" -A "$capacitor/assets" -F "$target/resources.ap_" -J "$target/generated-sources/r" \
  --custom-package com.getcapacitor.android --extra-packages "$extra"
