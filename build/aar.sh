#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to TARGET/aar: each classes.jar into the output folder (so that
# the compilers and the tests see it) and each res/ beside it; then aapt 1 makes the app's R (and
# the R of the libraries whose code reads its own) and the resource apk that Robolectric loads.
set -euo pipefail
target=$1 framework=$2
here=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/aar-res" "$target/generated-sources/r"
res_args=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -qo "$aar" classes.jar -d "$target/aar-res/$name"
  unzip -qo "$target/aar-res/$name/classes.jar" -d "$target/classes"
  if unzip -l "$aar" 'res/*' >/dev/null 2>&1; then
    unzip -qo "$aar" 'res/*' -d "$target/aar-res/$name"
    # aapt 1 knows ids only as <item type="id">.
    find "$target/aar-res/$name/res" -path '*/values*/*.xml' -exec \
      sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$target/aar-res/$name/res")
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$here/src/main/AndroidManifest.xml" -S "$here/src/main/res" "${res_args[@]}" \
  -I "$framework" --extra-packages androidx.core:androidx.recyclerview:com.bumptech.glide:androidx.fragment:androidx.activity:androidx.lifecycle.runtime \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
