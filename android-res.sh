#!/bin/bash
# Android resource step for a plain-Maven build. Run by exec-maven-plugin in generate-sources,
# after maven-dependency-plugin has copied every AAR dependency into target/aar/.
#  1. unzips each AAR; its classes.jar (and libs/*.jar) go into target/classes
#  2. one aapt (v1) run over app res + every AAR's res -> R.java for the app and for each
#     library package (target/generated-sources/r), and a resource apk with the assets
#     (app res first: on a clash the first -S wins; --auto-add-overlay lets the others add)
#  3. writes com/android/tools/test_config.properties for Robolectric
set -euo pipefail
B=$(cd "${1:-.}" && pwd)
T=${2:-$B/target}
FW=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/r
rm -rf "$GEN" "$T"/aar/*/
mkdir -p "$GEN" "$T/classes" "$T/test-classes/com/android/tools" "$T/tmp"

res=(); pkgs=()
for f in "$T"/aar/*.aar; do
  d=${f%.aar}
  unzip -qq "$f" -d "$d"
  rm "$f"   # copy-dependencies copies the current set again next build: no stale versions
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qq -o "$j" -d "$T/classes"
  done
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && res+=(-S "$d/res")
  # an R class for every library whose R.txt is non-empty (its code may use inherited ids too)
  [ -s "$d/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done

aapt package -f -m --auto-add-overlay -I "$FW" \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${res[@]}" -A "$B/src/main/assets" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$GEN" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.syviro.surf_tv
PROPS
