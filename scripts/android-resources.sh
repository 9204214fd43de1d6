#!/usr/bin/env bash
# Run by Maven at generate-sources (pom.xml): unpacks the AARs that the dependency plugin copied,
# puts their classes on the class path, compiles the manifest, res/ and assets with Debian's aapt
# (R for the library packages included) and writes Robolectric's test config.
set -euo pipefail
base=$(pwd)
t=$base/target
gen=$t/generated-sources/aapt
rm -rf "$t/aar" "$gen"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$gen" "$t/assets"
res=()
pkgs=()
for a in "$t"/aars/*.aar "$t"/test-aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  out=$t/classes
  case "$a" in */test-aars/*) out=$t/test-classes;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -x 'META-INF/*' -d "$out"; fi
  done
  case "$a" in */test-aars/*) continue;; esac
  if [ -d "$d/res" ]; then
    # aapt v1 takes no <id name="x"/> shorthand.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
# The app's font: a copy of a font that the machine has (Debian's fonts-dejavu-core).
cp /usr/share/fonts/truetype/dejavu/DejaVuSans.ttf "$t/assets/font.ttf"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A "$t/assets" \
  -F "$t/resources.ap_" -J "$gen" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The project ships these two R classes itself.
rm -f "$gen/com/cyriLio/R.java" "$gen/androidx/lifecycle/viewmodel/savedstate/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$t/assets
android_custom_package=com.cyriLio
PROPS
