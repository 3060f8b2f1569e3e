#!/bin/bash
# Unpacks the AAR dependencies that Maven copied into target/aars and runs Debian's aapt:
# each AAR's classes.jar goes into target/classes (the app's) or target/test-classes
# (Robolectric's), and aapt writes R (app and appcompat) and the resources apk.
set -e
target="$1"; framework="$2"
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
unpack() { # dir of AARs, folder that takes their classes
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir="${aar%.aar}"
    rm -rf "$dir"; mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    if [ -f "$dir/classes.jar" ]; then (cd "$2" && jar xf "$dir/classes.jar"); fi
  done
}
unpack "$target/aars/main" "$target/classes"
unpack "$target/aars/test" "$target/test-classes"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
  -S "$(ls -d "$target"/aars/main/appcompat-v7-*/)res" -I "$framework" \
  -J "$target/generated-sources/r" --extra-packages android.support.v7.appcompat \
  -F "$target/resources.ap_"
