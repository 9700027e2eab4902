#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied the AARs
# to target/aar (main) and target/test-aar (test-only).
#   $1 project dir   $2 build dir (target)   $3 framework-res.apk (Debian android-framework-res)
# 1. unzips each AAR to target/aars/<group.artifact-version>/ and puts its classes.jar and libs/*.jar
#    on the class path (extracted into target/classes; test-only AARs into target/test-classes)
# 2. rewrites three AAPT2-only forms in the AARs' res/ that Debian's aapt (AAPT1) rejects
# 3. runs aapt: R.java for the app and for every library package (--extra-packages),
#    and target/resources.ap_ (compiled resources + manifest) for Robolectric's binary mode
set -euo pipefail
base=$1; target=$2; framework=$3
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework not found: apt-get install android-framework-res" >&2; exit 1; }

unpack() {  # $1 dir of copied .aar files, $2 dir to unpack them to, $3 class output dir
  rm -rf "$2"; mkdir -p "$2" "$3"
  for file in "$1"/*.aar; do
    [ -f "$file" ] || continue
    aar="$2/$(basename "$file" .aar)"
    unzip -qo "$file" -d "$aar"
    for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
      [ -f "$jar" ] || continue
      [ "$(stat -c %s "$jar")" -gt 22 ] || continue   # empty zip (Bugly ships its code in libs/)
      if unzip -Z1 "$jar" | grep '^META-INF/' >/dev/null; then unzip -qo "$jar" -x 'META-INF/*' -d "$3"; else unzip -qo "$jar" -d "$3"; fi
    done
  done
  return 0
}
unpack "$target/aar" "$target/aars" "$target/classes"
unpack "$target/test-aar" "$target/test-aars" "$target/test-classes"

res_args=(); packages=()
for aar in "$target"/aars/*; do
  [ -d "$aar" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
  [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ] || continue
  # AAPT2-only forms -> AAPT1: <id name=".."/>, <attr format=".." name="android:..">, forward @id/ in layouts
  find "$aar/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' {} +
  find "$aar/res" -path '*/layout*' -name '*.xml' -exec sed -i -E 's#="@id/#="@+id/#g' {} +
  res_args+=(-S "$aar/res")
done

gen="$target/generated-sources/r"
rm -rf "$gen"; mkdir -p "$gen"
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
# app res first: on duplicates the first -S wins; --auto-add-overlay adds what only libraries define
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" \
  --extra-packages "$extra" \
  -J "$gen" \
  -F "$target/resources.ap_"
