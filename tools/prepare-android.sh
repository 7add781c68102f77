#!/usr/bin/env bash
# Build step run by Maven (generate-sources): copies the sources that compile into target/main-src,
# unpacks the AARs that maven-dependency-plugin copied (classes onto the class path, res for aapt),
# and runs Debian's aapt for the resource table (target/resources.ap_) and the libraries' R classes.
# Argument 1: space-separated paths under src/main/java left out of the build.
set -euo pipefail
T=target
rm -rf "$T/main-src" && mkdir -p "$T/main-src" && cp -rp src/main/java/. "$T/main-src/"
(cd "$T/main-src" && for f in ${1:-}; do rm -rf $f; done)

unpack() { # $1: folder of AARs, $2: where their classes go
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d="$T/aar-unpacked/$(basename "$aar" .aar)"
    [ -d "$d" ] && continue
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    mkdir -p "$2"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2"
    for j in "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$2"; done
    if [ -d "$d/res" ]; then # aapt1 can't read aapt2's <id/> shorthand nor android:lStar
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
    fi
  done
}
unpack "$T/aars/main" "$T/classes"
unpack "$T/aars/test" "$T/test-classes"

res=(-S src/main/res); pkgs=()
for aar in "$T"/aars/main/*.aar; do
  d="$T/aar-unpacked/$(basename "$aar" .aar)"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
rm -rf "$T/generated-sources/r" && mkdir -p "$T/generated-sources/r"
extra=$(IFS=:; echo "${pkgs[*]:1}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -J "$T/generated-sources/r" \
  --custom-package "${pkgs[0]}" --extra-packages "$extra" -F "$T/resources.ap_"
# ColorStateListInflaterCompat reads this field on API 31+; aapt1 can't compile the attribute itself.
sed -i -E 's/^(\s*public static (final )?int )ColorStateListItem_lStar(\s*=\s*[0-9]+;)/&\n\1ColorStateListItem_android_lStar\3/' \
  "$T/generated-sources/r/androidx/core/R.java"
