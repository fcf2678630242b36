#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (their classes.jar onto the class path), builds R
# and the resource package with Debian's aapt, and tells Robolectric where the app's files are.
set -e
cd "$(dirname "$0")/.."
out=$PWD/target
res=()
for aar in "$out"/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    python3 -m zipfile -e "$aar" "$dir"
    [ -f "$dir/classes.jar" ] && python3 -m zipfile -e "$dir/classes.jar" "$out/classes"
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
done
mkdir -p "$out/generated-sources/r" "$out/classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
    --extra-packages android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout:com.oguzdev.circularfloatingactionmenu.library \
    -J "$out/generated-sources/r" -F "$out/resources.ap_" 2> >(grep -v "libpng warning" >&2)
cat > "$out/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.welrovan.smart.android.theme
PROPS
