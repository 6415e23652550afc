#!/usr/bin/env bash
# Puts the classes of the AARs in target/aars on the class path (target/classes) and has
# Debian's aapt make R and the resource apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/aar-res" "$t/aar-tmp"
extra=()
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -qo "$aar" classes.jar -d "$t/aar-tmp/$name" 2>/dev/null || continue
  unzip -qo "$t/aar-tmp/$name/classes.jar" -d "$t/classes"
  case "$name" in
    com.android.support.appcompat-v7-*|com.android.support.support-compat-*)
      rm -rf "$t/aar-res/$name"
      unzip -qo "$aar" 'res/*' -d "$t/aar-res/$name"
      extra+=(-S "$t/aar-res/$name/res");;
  esac
done
aapt package -f -m --auto-add-overlay \
  --extra-packages android.support.v7.appcompat:android.support.compat \
  -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res "${extra[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_"
