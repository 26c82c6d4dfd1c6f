#!/usr/bin/env bash
# Unpacks the AARs that the dependency plugin copied to target/aar, puts their classes on the
# class path (compile scope into target/classes, test scope into target/test-classes), and has
# aapt build R and target/resources.ap_ from src/main/res and the AARs' resources.
set -euo pipefail
t=target
res=() packages=()
for aar in "$t"/aar/*/*.aar; do
    scope=$(basename "$(dirname "$aar")")
    dir="$t/aar-unpacked/$scope/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    classes="$t/classes"; [ "$scope" = test ] && classes="$t/test-classes"
    mkdir -p "$classes" && unzip -qo "$dir/classes.jar" -d "$classes"
    if [ "$scope" = compile ]; then
        [ -d "$dir/res" ] && res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
mkdir -p "$t/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
    -F "$t/resources.ap_" --extra-packages "$extra"
