#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): Maven puts no AAR on a class path and cannot link
# Android resources. This takes each AAR copied to target/aars apart, puts its classes.jar on the
# class path (target/classes), links the app's and the libraries' resources with Debian's aapt, and
# tells Robolectric where the linked resources are.
set -euo pipefail
target=$1
framework_res=$2
base=$(cd "$(dirname "$0")/.." && pwd)
work=$target/aar-parts
gen=$target/generated-sources/r
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  if [ -f "$dir/classes.jar" ]; then
    (cd "$target/classes" && jar xf "$dir/classes.jar")
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 does not know the <id name="x"/> tag.
    find "$dir/res" -path '*/values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework_res" \
  -F "$target/app.ap_" -J "$gen" --extra-packages "$extra"
# The app's own R.java, with its numbers, is in src/main/java.
rm -f "$gen/com/garnodex/trial/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/app.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.garnodex.trial
PROPS
