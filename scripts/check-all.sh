#!/usr/bin/env bash
# Compiles every file of src/main/java (the decompiler leftovers X$$Lambda$N.java aside) with stubs/ and the
# generated R classes, to show all errors at once; it never fails the build. Run `mvn -B generate-sources`
# once first. Output: target/check/errors.txt (and a count per file in target/check/files.txt).
# Usage: scripts/check-all.sh [path-filter]   e.g. scripts/check-all.sh argus/calories
set -uo pipefail
BASE=$(cd "$(dirname "$0")/.." && pwd)
T=$BASE/target
OUT=$(mktemp -d)
trap 'rm -rf "$OUT"' EXIT
cd "$BASE"
mkdir -p "$OUT/r" "$T/check"
AAR_RES=(); while read -r d; do [ -d "$d/res" ] && AAR_RES+=(-S "$d/res"); done < "$T/aar-dirs.txt"
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${AAR_RES[@]}" "${ASSETS[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$OUT/r" --output-text-symbols "$OUT" > "$OUT/aapt.log" 2>&1 \
  || { grep -iE 'error' "$OUT/aapt.log" | head -50; echo "aapt failed"; exit 1; }
rm -f "$OUT/r/com/tellalio/android/argus/Manifest.java"
python3 scripts/library_r.py "$OUT/R.txt" "$OUT/r" $(cat "$T/aar-dirs.txt")
{ find src/main/java stubs -name '*.java' | grep -v '\$\$Lambda\$'; find "$OUT/r" -name '*.java'; } > "$OUT/files.txt"
javac -nowarn -proc:none -encoding UTF-8 -Xmaxerrs 100000 -source 8 -target 8 -d "$OUT/classes" \
  -cp "$(cat "$T/classpath.txt"):$T/classes" @"$OUT/files.txt" > "$T/check/errors.txt" 2>&1
grep -oE '^[^ ]+\.java:[0-9]+: error' "$T/check/errors.txt" | sed 's/:[0-9]*: error//' | sort | uniq -c | sort -rn > "$T/check/files.txt"
echo "errors: $(grep -c ': error' "$T/check/errors.txt"), files with errors: $(wc -l < "$T/check/files.txt")"
[ -n "${1:-}" ] && grep -A3 "$1" "$T/check/errors.txt" | grep -A3 ': error' | head -400
exit 0
