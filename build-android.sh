#!/usr/bin/env bash
# Build step, run by Maven before compile: unpacks each aar's classes into target/classes, makes R and the
# binary resource package with Debian's aapt (Robolectric's own aars' classes go into target/test-classes), and builds the native stand-in library libMirage (stubs/mirage.c).
set -euo pipefail
cd "$(dirname "$0")"
target="$1"
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/native" "$target/aar-unpacked"
res=(-S src/main/res)
packages=com.priralin.sdk
for aar in "$target"/aars/*.aar; do
  dir="$target/aar-unpacked/$(basename "$aar" .aar)"
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
done
# Robolectric's own aars (test scope): their classes go where only the tests see them.
mkdir -p "$target/test-classes"
for aar in "$target"/test-aars/*.aar; do
  [ -f "$target/aars/$(basename "$aar")" ] && continue
  unzip -p "$aar" classes.jar > "$target/test-aar.jar" && unzip -qo "$target/test-aar.jar" -d "$target/test-classes"
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$packages" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
gcc -shared -fPIC -o "$target/native/libMirage.so" stubs/mirage.c
