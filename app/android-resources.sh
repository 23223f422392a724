#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied, puts their classes on the class path
# (androidx test helpers on the test class path only), runs aapt for R and the resource APK,
# and points Robolectric at them.
# Usage: android-resources.sh <project root> <target dir>
set -euo pipefail
root=$1
target=$2
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

copied=0
for aar in "$target"/aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    copied=$((copied + 1))
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        case "$name" in
            androidx.*) classes="$target/test-classes" ;;
            *) classes="$target/classes" ;;
        esac
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
        done
    fi
done
unpacked=$(find "$target/aar" -mindepth 1 -maxdepth 1 -type d | wc -l)
[ "$copied" -eq "$unpacked" ] || { echo "AARs copied ($copied) and unpacked ($unpacked) differ" >&2; exit 1; }

resources=(-S "$root/src/main/res")
packages="me.calrolix.camera:me.calrolix.mobile"
for dir in "$target"/aar/*/; do
    case "$(basename "$dir")" in androidx.*) continue ;; esac
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && resources+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$package" ] && packages="$packages:$package"
done
assets="$root/src/main/assets"
[ -d "$assets" ] || { assets="$target/empty-assets"; mkdir -p "$assets"; }

aapt package -f -m --auto-add-overlay \
    -J "$target/generated-sources/r" \
    -M "$root/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -A "$assets" \
    "${resources[@]}" \
    --extra-packages "$packages" \
    -F "$target/app.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
android_custom_package=me.calrolix.standard2
PROPS
