#!/usr/bin/env bash
# Android part of the Maven build (bound to generate-sources), run from the project dir.
#  1. unpacks target/aar/*.aar|*.jar (copied there by maven-dependency-plugin): library classes go
#     into target/classes (so kotlinc, javac and surefire see them), res/ and manifests stay apart;
#  2. writes target/generated-res/values/public.xml from the checked-in R.java (fixed ids);
#  3. links all resources with aapt (Debian package aapt) against framework-res.apk into target/app.ap_
#     and compiles the R classes of the libraries (not the app's: R.java is checked in);
#  4. writes com/android/tools/test_config.properties so Robolectric finds the manifest and the .ap_.
set -euo pipefail
APP_PKG=org.zenvirel.wallet
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
R_JAVA=src/main/java/${APP_PKG//.//}/R.java
T=${1:-target}
X=$T/aar-unpacked

command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "missing $FRAMEWORK_RES: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$X" "$T/generated-res" "$T/aapt-r"
mkdir -p "$X" "$T/classes" "$T/generated-res/values" "$T/aapt-r" "$T/test-classes/com/android/tools"

# --- 1. unpack libraries -----------------------------------------------------------------------
skip=(-x 'META-INF/MANIFEST.MF' 'META-INF/versions/*' 'module-info.class')  # keep META-INF/*.kotlin_module
jar_into_classes() {  # exit 11 + "caution" line: the jar had no META-INF to skip
  unzip -qqo "$1" -d "$T/classes" "${skip[@]}" 2> >(grep -v "^caution: excluded" >&2) || [ $? -eq 11 ]
}
res_args=()
packages=()
for f in "$T"/aar/*.aar; do
  d=$X/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && jar_into_classes "$j"; done
  if [ -d "$d/res" ]; then
    # aapt 1 fixes: <id name=x/> is aapt2 shorthand for <item type="id" name=x/>; androidx.core's
    # ColorStateListItem styleable uses android:attr/lStar (API 31), absent from the API 29
    # framework-res.apk: a local attr "android_lStar" keeps the field R.styleable.ColorStateListItem_android_lStar
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#' {} +
    res_args+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for f in "$T"/aar/*.jar; do
  [ -f "$f" ] && jar_into_classes "$f"
done

# --- 2. public.xml from R.java: "class <type>" lines set the type, "int <name> = <decimal>" lines the ids
awk '
  BEGIN { print "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>" }
  match($0, /class [A-Za-z_]+ *\{/) { t = $0; sub(/.*class /, "", t); sub(/ *\{.*/, "", t) }
  match($0, /int [A-Za-z0-9_]+ *= *[0-9]+/) {
    s = substr($0, RSTART + 4, RLENGTH - 4); split(s, kv, / *= */)
    if (t == "style") gsub(/_/, ".", kv[1])  # the field Theme_Zenvirel is the style Theme.Zenvirel
    printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", t, kv[1], kv[2]
  }
  END { print "</resources>" }' "$R_JAVA" > "$T/generated-res/values/public.xml"

# --- 3. aapt ---------------------------------------------------------------------------------------
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml \
  -I "$FRAMEWORK_RES" \
  -S src/main/res -S "$T/generated-res" "${res_args[@]}" \
  --extra-packages "$extra" \
  -m -J "$T/aapt-r" \
  -F "$T/app.ap_"

# the app's R.java is checked in: check that aapt gave every field the same id, then drop aapt's copy
gen=$T/aapt-r/${APP_PKG//.//}/R.java
# each field as type.name=<decimal id>: R.java writes decimal, aapt hex
norm() { awk 'function num(v,  n, i) { if (v !~ /^0x/) return v + 0
                for (i = 3; i <= length(v); i++) n = n * 16 + index("0123456789abcdef", tolower(substr(v, i, 1))) - 1
                return n }
              match($0, /class [A-Za-z_]+ *\{/) { t=$0; sub(/.*class /,"",t); sub(/ *\{.*/,"",t) }
              match($0, /int [A-Za-z0-9_]+ *= *(0x[0-9a-fA-F]+|[0-9]+)/) { s=substr($0,RSTART+4,RLENGTH-4); gsub(/ /,"",s)
                split(s, kv, "="); printf "%s.%s=%d\n", t, kv[1], num(kv[2]) }' "$1" | sort; }
missing=$(comm -23 <(norm "$R_JAVA") <(norm "$gen"))
if [ -n "$missing" ]; then echo "R.java ids not in the resource table:" >&2; echo "$missing" >&2; exit 1; fi
rm -f "$gen"
find "$T/aapt-r" -name R.java > "$T/aapt-r/sources.txt"
javac -nowarn --release 17 -d "$T/classes" @"$T/aapt-r/sources.txt"

# --- 4. Robolectric build-system properties ----------------------------------------------------------
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(realpath "$T")/app.ap_
android_custom_package=$APP_PKG
EOF
