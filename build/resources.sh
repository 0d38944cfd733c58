#!/usr/bin/env bash
# Unpacks the AARs that copy-dependencies laid in target/aar, puts their classes on the class
# paths, makes R and the resource package with aapt, and tells Robolectric where they are.
# Arguments: project dir, build dir, framework-res.apk.
set -euo pipefail
base=$1 target=$2 framework=$3
res_args=() asset_args=() packages=()

for scope in main test; do
  [ -d "$target/aar/$scope" ] || continue
  classes="$target/classes"
  [ "$scope" = test ] && classes="$target/test-classes"
  mkdir -p "$classes"
  for dir in $(find "$target/aar/$scope" -mindepth 1 -maxdepth 1 -type d | LC_ALL=C sort); do
    # the test scope holds the main AARs too: only the test-only ones are unpacked for it
    [ "$scope" = test ] && [ -d "$target/aar/main/$(basename "$dir")" ] && continue
    (cd "$dir" && unzip -q -o ./*.aar)
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
    for jar in "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
    done
    [ "$scope" = main ] || continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' {} +
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
    [ -d "$dir/assets" ] && asset_args+=(-A "$dir/assets")
  done
done

[ -d "$base/src/main/assets" ] && asset_args=(-A "$base/src/main/assets" "${asset_args[@]}")
mkdir -p "$target/r-new" "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" "${asset_args[@]}" -I "$framework" \
  -J "$target/r-new" -F "$target/resources.ap_" ${extra:+--extra-packages "$extra"}
# Only changed R files are copied, so that an unchanged build does not recompile everything.
(cd "$target/r-new" && find . -name R.java) | while read -r f; do
  mkdir -p "$(dirname "$target/generated-sources/r/$f")"
  cmp -s "$target/r-new/$f" "$target/generated-sources/r/$f" || cp "$target/r-new/$f" "$target/generated-sources/r/$f"
done

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.cc.hongqi.smartdvr
EOF
