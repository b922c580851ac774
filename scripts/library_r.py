"""Writes one R class per library package (read from each AAR's manifest), holding the entries of
that library's R.txt with the app's final values from aapt's R.txt."""
import os
import re
import sys

app_r, out, aar_dirs = sys.argv[1], sys.argv[2], sys.argv[3:]
values = {}
with open(app_r) as f:
    for line in f:
        kind, cls, name, value = line.rstrip("\n").split(" ", 3)
        values[(cls, name)] = (kind, value)

done = set()
for d in aar_dirs:
    manifest, symbols = os.path.join(d, "AndroidManifest.xml"), os.path.join(d, "R.txt")
    if not (os.path.exists(manifest) and os.path.exists(symbols)):
        continue
    package = re.search(r'package="([^"]+)"', open(manifest).read()).group(1)
    if package in done or package == "com.tellalio.android.argus":
        continue
    done.add(package)
    classes = {}
    for line in open(symbols):
        parts = line.split(" ", 3)
        if len(parts) == 4 and (parts[1], parts[2]) in values:
            classes.setdefault(parts[1], []).append(parts[2])
    body = ["package %s;" % package, "", "public final class R {"]
    for cls in sorted(classes):
        body.append("    public static final class %s {" % cls)
        for name in classes[cls]:
            kind, value = values[(cls, name)]
            body.append("        public static final %s %s = %s;" % (kind, name, value))
        body.append("    }")
    body.append("}")
    path = os.path.join(out, *package.split("."))
    os.makedirs(path, exist_ok=True)
    with open(os.path.join(path, "R.java"), "w") as f:
        f.write("\n".join(body) + "\n")
