#!/usr/bin/env bash
# Unpacks each AAR that Maven copied to target/aars (classes into target/classes, res for aapt),
# then has aapt build R and target/resources.ap_, and writes Robolectric's test_config.properties.
set -euo pipefail
base=$(pwd)
target="$base/target"
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools" "$target/aar-x"
res_args=(-S src/main/res)
pkgs=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar-x/$name"
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages "$extra"} \
    -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml "${res_args[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.drasavia.etzy
PROPS
