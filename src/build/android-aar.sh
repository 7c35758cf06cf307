#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes to target/classes, res/ to aapt) and runs Debian's aapt, which writes R for
# the app package, the library packages given as $2 and every AAR package, and the resource APK Robolectric loads.
set -euo pipefail
T=$1; EXTRA=${2:-}; BASE=$(cd "$(dirname "$0")/../.." && pwd)
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r" "$T/android"; mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/android"
RES_ARGS=(); PKGS=""
for f in "$T"/aars/*.aar; do
  n=$(basename "$f" .aar); d="$T/aar/$n"; unzip -q -o "$f" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$T/classes"; fi; done
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$p" ]; then PKGS="$PKGS:$p"; fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    { grep -rl '<id ' --include='*.xml' "$d/res" || true; } |
      xargs -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
    RES_ARGS+=(-S "$d/res"); fi
done
ASSETS=(); if [ -d "$BASE/src/main/assets" ]; then ASSETS=(-A "$BASE/src/main/assets"); fi
aapt package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${RES_ARGS[@]}" "${ASSETS[@]}" -I "$FW" \
  -J "$T/generated-sources/r" -F "$T/android/resources.apk" --extra-packages "${EXTRA}${PKGS}"
mkdir -p "$T/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=at.solravik.raiffeisenmobil\n' \
  "$BASE/src/main/AndroidManifest.xml" "$T/android/resources.apk" > "$T/test-classes/com/android/tools/test_config.properties"
