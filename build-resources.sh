#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes (the
# compile and test class path), their resources are linked with ours by Debian's aapt, which
# writes the library R classes and app.valrodex.ar.R to target/generated-sources/r and the
# resource table Robolectric reads to target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")"
T=${1:-target}
# The kotlin plugin has no excludes: the build compiles a copy of src/main/java without the files
# that build-excludes.txt names (tar patterns, one a line; README says why each stays out).
rm -rf "$T/staged-src"; mkdir -p "$T/staged-src"
tar -C src/main/java -cf - --exclude-from=<(grep -v '^\s*#' build-excludes.txt | sed '/^\s*$/d') . | tar -C "$T/staged-src" -xf -
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/aar-res"
res_args=()
packages=()
for aar in "$T"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar-res/$name"
  if [ ! -f "$dir/.unpacked-2" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$T/classes" -x "META-INF/MANIFEST.MF" || [ $? -eq 11 ]; fi
    # aapt v1 can't read these two forms.
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
        -e '/<attr name="android:lStar"\s*\/>/d'
    fi
    touch "$dir/.unpacked-2"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done
R=$T/generated-sources/r
rm -rf "$R"; mkdir -p "$R"
extra=$(printf '%s:' "${packages[@]}")app.valrodex.ar
aapt package -f --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets \
  -I "$FRAMEWORK" --extra-packages "$extra" \
  -m -J "$R" -F "$T/resources.ap_"
# The first commit's src/main/java/app/valrodex/app/R.java is the app's R.
rm -f "$R/app/valrodex/app/R.java"
