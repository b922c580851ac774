#!/usr/bin/env bash
# Build step run by Maven at generate-sources (see pom.xml):
#  1. lays out the compile set (compile-set.txt) as target/app-src,
#  2. unpacks the AARs' classes into target/classes (test-only AARs into target/test-classes),
#  3. compiles the native libraries under src/main/cpp into target/native,
#  4. runs aapt over the app's and the AARs' resources: R classes and target/resources.ap_ (the first
#     -S wins: the app's own, then the AARs' in class-path order),
#  5. tells Robolectric where the compiled resources are.
set -euo pipefail
FRAMEWORK_RES=${1:-/usr/share/android-framework-res/framework-res.apk}
BASE=$(cd "$(dirname "$0")/.." && pwd)
T=${2:-$BASE/target}
cd "$BASE"
mkdir -p "$T/classes" "$T/test-classes" "$T/aars" "$T/native" "$T/generated-sources/r"

# 1. compile set: a line is a file under src/main/java, "dir/" (its files) or "dir/**" (recursively);
#    a line that starts with "!" takes such files out again
rm -rf "$T/app-src"; mkdir -p "$T/app-src"
expand() {
  case "$1" in
    */\*\*) find "src/main/java/${1%/\*\*}" -name '*.java' ;;
    */) find "src/main/java/${1%/}" -maxdepth 1 -name '*.java' ;;
    *) echo "src/main/java/$1" ;;
  esac
}
LINES=$(grep -vE '^\s*(#|$)' compile-set.txt || true)
comm -23 <({ grep -v '^!' <<< "$LINES" || true; } | while read -r e; do expand "$e"; done | sort -u) \
         <({ grep '^!' <<< "$LINES" || true; } | cut -c2- | while read -r e; do expand "$e"; done | sort -u) |
while read -r f; do
  rel=${f#src/main/java/}
  mkdir -p "$T/app-src/$(dirname "$rel")"
  ln -sf "$BASE/$f" "$T/app-src/$rel"
done

# 2. AARs
unpack() { # aar, classes dir
  local aar=$1 out=$2 name dir
  name=$(basename "$(dirname "$(dirname "$(dirname "$aar")")")")-$(basename "$aar" .aar); dir=$T/aars/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"; touch "$dir/.done"
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -x 'META-INF/*' -d "$out" 2>/dev/null || [ $? -eq 11 ]; fi
  done
  echo "$dir"
}
split() { tr ':' '\n' < "$1" | grep -v '^$' || true; }
RES_ARGS=()
: > "$T/aar-dirs.txt"
# an AAR's styleable of a name the app declares too is renamed, so the app's keeps the indices of its attrs
OWN=$(grep -ho 'declare-styleable name="[^"]*"' src/main/res/values/*.xml | cut -d'"' -f2 | paste -sd'|')
for aar in $(split "$T/aars.txt"); do
  dir=$(unpack "$aar" "$T/classes")
  echo "$dir" >> "$T/aar-dirs.txt"
  [ -d "$dir/res" ] && RES_ARGS+=(-S "$dir/res") && find "$dir/res" -path '*/values*/*.xml' \
    -exec perl -pi -e "s#<declare-styleable name=\"($OWN)\">#<declare-styleable name=\"\$1_Library\">#" {} +
done
for aar in $(split "$T/aars-test.txt"); do
  grep -qxF "$aar" <(split "$T/aars.txt") || unpack "$aar" "$T/test-classes" > /dev/null
done

# 3. native libraries
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
for d in src/main/cpp/*/; do
  [ -d "$d" ] || continue
  lib=$(basename "$d")
  gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" "$d"*.c -lm -o "$T/native/lib$lib.so"
done

# 4. resources
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
  "${ASSETS[@]}" -I "$FRAMEWORK_RES" -J "$T/generated-sources/r" -F "$T/resources.ap_" --output-text-symbols "$T"
# the app keeps its own Manifest class of its custom permissions
rm -f "$T/generated-sources/r/com/tellalio/android/argus/Manifest.java"
python3 scripts/library_r.py "$T/R.txt" "$T/generated-sources/r" $(cat "$T/aar-dirs.txt")

# 5. Robolectric's resources
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_custom_package=com.tellalio.android.argus
PROPS
