#!/usr/bin/env bash
# Unpacks the AARs (target/aar/<name>/), then builds R (for the app, the packages of the first commit that use it, and the AARs) and the resource apk that
# Robolectric loads, with Debian's aapt. Called by the Maven build: build/aapt.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1; framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
# packages of the first commit that read me.torvilix.epos resources through an R of their own
pkgs=(com.valrefen.fcc com.valrefen.rua)
res=(-S "$base/src/main/res")
for f in "$target"/aar/*.aar; do
  d="${f%.aar}"
  [ "$f" -nt "$d" ] && { rm -rf "$d"; mkdir -p "$d"; (cd "$d" && unzip -q -o "$f"); }
done
for d in "$target"/aar/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
mkdir -p "$target/generated-sources/r"
cp "$base/src/main/AndroidManifest.xml" "$target/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" -I "$framework" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
