#!/usr/bin/env bash
# Makes the AARs on the Maven class path usable by a plain JVM build, with Debian's aapt:
#  1. each AAR's classes.jar (and libs/*.jar) is unpacked into target/classes;
#  2. the app's res/ plus every AAR's res/ are packaged by aapt into target/app.ap_,
#     with R.java for the app package and every library package in target/generated-sources/r.
# Debian's framework-res.apk is API 29, so the public android resources added in API 30..35
# (android:lStar, @android:color/system_*, ...) are taken from the android-all jar and put
# into a small stub package with the same ids, given to aapt as a second -I.
# Usage: android-res.sh <target dir> <class path file> <AndroidManifest.xml> <res dir> [assets dir]
set -euo pipefail
OUT=$1 CP=$2 MANIFEST=$3 APPRES=$4 ASSETS=${5:-}
FW=/usr/share/android-framework-res/framework-res.apk
AAR=$OUT/aar GEN=$OUT/generated-sources/r CLASSES=$OUT/classes STUB=$OUT/android-stub
rm -rf "$AAR" "$GEN" "$STUB"
mkdir -p "$AAR" "$GEN" "$CLASSES" "$STUB/res/values"
pkg_of() { sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$1" | head -1; }

# aapt2-era AAR resources -> syntax aapt (v1) accepts
fix_res() {
  local r=$1 v=$1/values/values.xml
  if [ -f "$v" ] && grep -q '<macro ' "$v"; then          # <macro> (material): inline and drop
    grep -o '<macro name="[^"]*">[^<]*</macro>' "$v" \
      | sed -E 's#<macro name="([^"]*)">([^<]*)</macro>#s|@macro/\1([<"])|\2\\1|g#' > "$r.macros.sed"
    sed -i '/<macro name=/d' "$v"
    grep -rl '@macro/' "$r" | xargs -r sed -i -E -f "$r.macros.sed"
  fi
  find "$r" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item name="\1" type="dimen">\2</item>#g' {} +
  find "$r" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
}

res_args=(-S "$APPRES")
pkgs=()
i=0
for f in $(tr ':' '\n' < "$CP" | grep '\.aar$'); do
  i=$((i+1))
  d=$AAR/$(printf %03d $i)-$(basename "$f" .aar)
  unzip -q -o "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$CLASSES"; fi
  done
  if [ -d "$d/res" ]; then fix_res "$d/res"; res_args+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(pkg_of "$d/AndroidManifest.xml")"); fi
done

rm -rf "$CLASSES/module-info.class" "$CLASSES/META-INF/versions"

# stub of the public android resources newer than framework-res.apk, with android-all's ids
ALL=$(tr ':' '\n' < "$CP" | grep '/android-all-[^/]*\.jar$' | head -1)
aapt dump resources "$FW" 2>/dev/null \
  | sed -n 's/.*spec resource 0x[0-9a-f]* android:\([a-z]*\/[^:]*\):.*/\1/p' > "$STUB/have.txt"
"${JAVA_HOME:-/usr}/bin/javap" -constants -cp "$ALL" 'android.R$attr' 'android.R$id' 'android.R$style' 'android.R$string' \
    'android.R$dimen' 'android.R$color' 'android.R$drawable' 'android.R$bool' 'android.R$integer' \
  | awk -v have="$STUB/have.txt" '
    BEGIN { while ((getline l < have) > 0) h[l] = 1; print "<resources>" }
    /^public final class/ { t = $4; sub(/.*\$/, "", t); next }
    / = / { n = $5; v = $7; sub(/;/, "", v); if (t == "style") gsub(/_/, ".", n)
      if ((t "/" n) in h) next
      if (t == "attr") print "<attr name=\"" n "\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>"
      else if (t == "id") print "<item type=\"id\" name=\"" n "\"/>"
      else if (t == "style") print "<style name=\"" n "\"/>"
      else if (t == "drawable") print "<item type=\"drawable\" name=\"" n "\">#00000000</item>"
      else if (t == "color") print "<color name=\"" n "\">#00000000</color>"
      else if (t == "bool") print "<bool name=\"" n "\">false</bool>"
      else if (t == "integer") print "<integer name=\"" n "\">0</integer>"
      else if (t == "dimen") print "<dimen name=\"" n "\">0dp</dimen>"
      else print "<string name=\"" n "\"></string>"
      printf "<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", t, n, v }
    END { print "</resources>" }' > "$STUB/res/values/public.xml"
echo '<manifest package="android"/>' > "$STUB/AndroidManifest.xml"
aapt package -f -x -M "$STUB/AndroidManifest.xml" -S "$STUB/res" -F "$STUB/stub.apk"

# the app's resources: R.java (constant ids, like an app module) + resource apk for Robolectric
cmd=(aapt package -f -m --auto-add-overlay -M "$MANIFEST" "${res_args[@]}"
     -I "$FW" -I "$STUB/stub.apk" -J "$GEN" -F "$OUT/app.ap_")
if [ -n "$ASSETS" ] && [ -d "$ASSETS" ]; then cmd+=(-A "$ASSETS"); fi
echo "${cmd[*]}" > "$OUT/aapt-command.txt"
if ! "${cmd[@]}" > "$OUT/aapt.log" 2>&1; then
  grep -v -e 'ResourceType W' -e 'Package not found for resource' "$OUT/aapt.log" >&2; exit 1
fi

# library R classes: subclasses of the app's R (static fields resolve through the superclass)
APP_PKG=$(pkg_of "$MANIFEST")
APP_R=$GEN/${APP_PKG//.//}/R.java
rm -f "$GEN/${APP_PKG//.//}/Manifest.java"   # the app keeps its own Manifest (custom permission names)
sed -i 's/public static final class /public static class /' "$APP_R"
types=$(sed -n 's/^    public static class \([a-z_]*\) {.*/\1/p' "$APP_R")
for p in $(printf '%s\n' "${pkgs[@]}" | sort -u); do
  [ "$p" = "$APP_PKG" ] && continue
  f=$GEN/${p//.//}/R.java
  mkdir -p "$(dirname "$f")"
  { echo "package $p;"; echo "public final class R {"
    for t in $types; do echo "  public static class $t extends $APP_PKG.R.$t {}"; done
    echo "}"; } > "$f"
done
echo "android-res: $i AARs, $(( ${#res_args[@]} / 2 )) res dirs, $(printf '%s\n' "${pkgs[@]}" | sort -u | wc -l) library R packages, $(grep -c '<public ' "$STUB/res/values/public.xml") stub resources"
