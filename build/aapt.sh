#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars (classes.jar and libs/*.jar into
# target/classes) and runs aapt over the app's, the stand-ins' and every AAR's resources:
# R classes (app and each AAR package) into the generated source folder, the resource table
# and compiled resources into target/resources.ap_ for Robolectric.
set -euo pipefail
target=$1
gen=$2
apk=${3:-$target/resources.ap_}
aars=$target/aars
unpacked=$target/aar-unpacked
classes=$target/classes
mkdir -p "$unpacked" "$classes" "$gen"
res=()
pkgs=()
for aar in "$aars"/*.aar; do
  dir=$unpacked/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
    done
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res+=(-S "$dir/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
# Robolectric's own AARs (androidx.test) go to the test classes.
for aar in "$target"/test-aars/*.aar; do
  if [ -f "$aar" ]; then
    mkdir -p "$target/test-classes"
    unzip -q -o -d "$target/test-aar" "$aar" classes.jar
    unzip -q -o -d "$target/test-classes" "$target/test-aar/classes.jar"
    rm -rf "$target/test-aar"
  fi
done
# The classes unpacked above go with target/classes: unpack again after a clean.
if [ ! -d "$classes/android/support/v4" ]; then rm -rf "$unpacked"; exec bash "$0" "$@"; fi
# UTF-16 strings: a UTF-8 pool entry holds at most 32767 bytes, less than the region lists (R.string.qu).
aapt package -f -m --auto-add-overlay --utf16 \
  -M src/main/AndroidManifest.xml \
  -S src/main/res -S stubs/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$apk"
