#!/usr/bin/env bash
# Prepares the Android side of the build (generate-sources): the AARs (target/aar-files) give their
# classes to target/classes, their resources and assets to aapt; aapt links the app's resources
# against Debian's framework-res.apk into target/resources.ap_ and writes the R classes.
set -euo pipefail
target=$1
gen=$2
top=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
work=$target/android
rm -rf "$work" "$gen" "$aars"
mkdir -p "$aars"
for aar in "$target"/aar-files/*.aar; do
  unzip -qo "$aar" -d "$aars/$(basename "$aar" .aar)"
done
mkdir -p "$work/res" "$work/assets" "$gen" "$target/classes" "$target/test-classes"

packages=()
res_args=()
for dir in "$aars"/*/; do
  name=$(basename "$dir")
  # Test-only AARs go to the test classes.
  out=$target/classes
  case $name in monitor|espresso-idling-resource) out=$target/test-classes ;; esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$out"
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$work/assets/"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$work/res/$name"
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

# aapt 1 reads neither <id name=".."/> nor a format on an android: attribute, nor forward @id/
# references in layouts: rewrite the first two, declare the ids of every library layout.
find "$work/res" -name '*.xml' -path '*/values*' -print0 | xargs -0 sed -i -E \
  -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
for lib in "$work/res"/*/; do
  ids=$(grep -rhoE '@\+id/[A-Za-z0-9_]+' "$lib" 2>/dev/null | sed 's#@+id/##' | sort -u || true)
  if [ -n "$ids" ]; then
    mkdir -p "$lib/values"
    { echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
      for id in $ids; do echo "  <item type=\"id\" name=\"$id\"/>"; done
      echo '</resources>'; } > "$lib/values/gen_ids.xml"
  fi
  res_args+=(-S "$lib")
done

[ -d "$top/src/main/assets" ] && cp -r "$top/src/main/assets/." "$work/assets/"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^com.brilelio.convert$' | paste -sd: -)

aapt package -f -m --non-constant-id --auto-add-overlay --custom-package com.brilelio.convert \
  -J "$gen" -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res_args[@]}" \
  --extra-packages "$extra" -A "$work/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"

# The app's own R.java (src/main/java) stays: its ids are pinned by res/values/public.xml.
rm -f "$gen/com/brilelio/convert/R.java"
