#!/usr/bin/env bash
# Called by pom.xml (generate-sources): unpacks the AndroidX/Material AARs that Maven copied to
# target/aar/{main,test}, merges their classes into target/classes or target/test-classes, and has
# Debian's aapt build R (target/generated-sources/r) and the resource package (target/resources.ap_).
set -euo pipefail
cd "$(dirname "$0")"
T=target
res=() pkgs=()
for scope in main test; do
    out=$T/classes; [ $scope = test ] && out=$T/test-classes
    mkdir -p "$out"
    for aar in "$T"/aar/$scope/*.aar; do
        [ -e "$aar" ] || continue
        d=${aar%.aar}
        rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$out"
        done
        if [ $scope = main ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
            res+=(-S "$d/res")
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
        fi
    done
done
mkdir -p $T/generated-sources/r
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" --extra-packages "$extra" \
    -J $T/generated-sources/r -F $T/resources.ap_
