#!/usr/bin/env bash
# Does what Android's build tools would: puts every AAR's classes on the class path, has Debian's
# aapt make R for the app and every AAR package from src/main/res and the AARs' res, and writes the resource APK and config that
# Robolectric loads. Run by Maven in generate-sources; arg: the build directory.
set -euo pipefail
cd "$(dirname "$0")/.."
T="$1"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/generated-sources/r" "$T/aar-x"
mkdir -p "$T/generated-sources/r" "$T/classes" "$T/aar-x" "$T/test-classes/com/android/tools"
res=(); pkgs=com.syvetec.alarm
[ -d src/main/res ] && res+=(-S src/main/res)
for a in "$T"/aar/*.aar; do
  d="$T/aar-x/$(basename "$a" .aar)"
  unzip -qo "$a" 'classes.jar' 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
  [ -f "$d/classes.jar" ] && { unzip -qqo "$d/classes.jar" -x 'META-INF/*' -d "$T/classes" || [ $? = 11 ]; }
  # Kotlin finds a library's top-level functions through its module file.
  [ -f "$d/classes.jar" ] && { unzip -qqo "$d/classes.jar" 'META-INF/*.kotlin_module' -d "$T/classes" 2>/dev/null || [ $? = 11 ]; }
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
# framework-res.apk is API 29: folders for API 30 and up name what it lacks.
find "$T/aar-x" -path '*/res/*-v[3-9][0-9]' -type d -prune -exec rm -rf {} +
# aapt v1 knows neither <id> nor <macro> tags in values, nor a format given to an android: attr, nor
# an id used before the line that declares it, nor a dimen in percent;
# android:lStar (API 31) becomes a local attr that keeps its R field's name.
# Macros are expanded where they are used, as aapt2 does.
python3 - "$T/aar-x" <<'PY'
import glob, re, sys
macros = {}
for f in glob.glob(sys.argv[1] + "/*/res/values*/*.xml"):
    macros.update(re.findall(r'<macro name="([^"]+)">\s*([^<\s]+)\s*</macro>', open(f, encoding="utf-8").read()))
expand = lambda t: re.sub(r"@macro/([\w.]+)", lambda m: expand(macros[m.group(1)]), t)
for f in glob.glob(sys.argv[1] + "/*/res/*/*.xml"):
    s = open(f, encoding="utf-8").read()
    t = re.sub(r"<macro [^>]*>.*?</macro>", "", expand(s), flags=re.S)
    t = re.sub(r"<id name=", '<item type="id" name=', t)
    t = re.sub(r'<attr format="[^"]*" name="android:', '<attr name="android:', t)
    t = re.sub(r'"@id/', '"@+id/', t)
    t = t.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    t = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item type="dimen" name="\1" format="fraction">\2</item>', t)
    if t != s:
        open(f, "w", encoding="utf-8").write(t)
PY
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -I "$FRAMEWORK" --extra-packages "$pkgs" -J "$T/generated-sources/r" -F "$T/resources.apk"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.apk
android_custom_package=com.pelvivio.calendar.workShift
PROPS
