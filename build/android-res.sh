#!/usr/bin/env bash
# Turns the AARs that Maven copied to target/aars into what javac and Robolectric read:
# their classes go into target/classes, their res/ is linked with the app's by Debian's aapt into
# target/resources.ap_, and R is written for the app and again for each library package.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
unpacked=$target/aar-unpacked
gen=$target/generated-sources/r
mkdir -p "$unpacked" "$target/classes" "$gen" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$unpacked/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" 
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

aapt package -f --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_" -J "$gen"

# Debian's aapt writes R.java straight into the -J folder
mkdir -p "$gen/com/app/my/aniconnex"
mv "$gen/R.java" "$gen/com/app/my/aniconnex/R.java"

app_r=$gen/com/app/my/aniconnex/R.java
for package in "${packages[@]}"; do
    out=$gen/${package//.//}/R.java
    mkdir -p "$(dirname "$out")"
    sed "s/^package com\.app\.my\.aniconnex;/package $package;/" "$app_r" > "$out"
done

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.app.my.aniconnex
PROPS
