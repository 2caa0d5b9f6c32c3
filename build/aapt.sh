#!/bin/bash
# Called by Maven in generate-sources.
#  1. unzips target/aar/{main,test}/*.aar into target/aars/{main,test}/<file>/
#  2. extracts each AAR's classes.jar and libs/*.jar into target/classes (main) or
#     target/test-classes (test-only AARs), so they are on the compile and test class paths
#  3. runs aapt over src/main/res + every main AAR's res/ into target/aapt/resources.ap_ and
#     writes R.java for the app package and each library package that has resources
#  4. drops the nested class string from androidx/appcompat/R.java: the project keeps
#     its own top-level class androidx.appcompat.R$string
set -euo pipefail
BASE=$1 OUT=$2 APP_PKG=$3 FRAMEWORK=$4
HERE=$(cd "$(dirname "$0")" && pwd)
GEN=$OUT/generated-sources/r DEST=$OUT/aapt
rm -rf "$GEN" "$DEST" "$OUT/aars"; mkdir -p "$GEN" "$DEST/assets" "$OUT/classes" "$OUT/test-classes"

unpack() { # $1 = main|test, $2 = classes dir
  local f d j
  for f in "$OUT/aar/$1"/*.aar; do
    [ -e "$f" ] || continue
    d=$OUT/aars/$1/$(basename "$f" .aar)
    mkdir -p "$d"
    unzip -qo "$f" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      # keep META-INF: kotlinc finds top-level (extension) functions via META-INF/*.kotlin_module
      if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
    done
  done
  return 0
}
unpack main "$OUT/classes"
unpack test "$OUT/test-classes"

# aapt v1 needs a few aapt2-isms in AAR values rewritten, and framework attrs newer than API 29
python3 "$HERE/fix-res.py" "$OUT/aars/main"
aapt package -f -x -M "$HERE/framework-ext/AndroidManifest.xml" -S "$HERE/framework-ext/res" \
  -F "$DEST/framework-ext.apk"

resargs=(-S "$BASE/src/main/res")
pkgs=()
for d in "$OUT"/aars/main/*/; do
  d=${d%/}
  [ -d "$d/res" ] && resargs+=(-S "$d/res")
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$DEST/assets/"
  # a library needs its own R class when its R.txt is not empty
  if [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
  fi
done
# the app's own assets (shipped config, Lottie files) go in after the AARs' ones
[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$DEST/assets/"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
cp "$BASE/src/main/AndroidManifest.xml" "$DEST/AndroidManifest.xml"
# "ResourceType W ... entry count inconsistent" lines come from the second -I and are harmless
aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" -I "$DEST/framework-ext.apk" \
  "${resargs[@]}" \
  -J "$GEN" --extra-packages "$extra" \
  --output-text-symbols "$DEST" \
  -A "$DEST/assets" \
  -F "$DEST/resources.ap_" 2> >(grep -v '^ResourceType W' >&2)
echo "aapt: R for $APP_PKG and $(printf '%s\n' "${pkgs[@]}" | sort -u | wc -l) library packages"

hand="$BASE/src/main/java/androidx/appcompat/R\$string.java"
if [ -f "$hand" ]; then
  python3 "$HERE/strip-r-class.py" "$GEN/androidx/appcompat/R.java" string "$hand" \
    "$(ls -d "$OUT"/aars/main/appcompat-[0-9]*/)R.txt"
fi
