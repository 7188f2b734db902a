#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: pins every resource that res/ holds to its id in
src/main/java/app/soldaria/R.java, the app's source of ids. Run it after adding resources."""
import glob, os, re

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
res = os.path.join(root, "src/main/res")
ids, cur = {}, None
for line in open(os.path.join(root, "src/main/java/app/soldaria/R.java")):
    m = re.match(r"\s*public static final class (\w+)", line)
    if m:
        cur = m.group(1)
    m = re.match(r"\s*public static int (\w+) = (\d+);", line)
    if m:
        ids[(cur, m.group(1))] = int(m.group(2))

have = set()
for path in glob.glob(os.path.join(res, "*", "*")):
    kind = os.path.basename(os.path.dirname(path)).split("-")[0]
    name = os.path.basename(path)
    if kind == "values":
        if name == "public.xml":
            continue
        text = open(path, encoding="utf-8").read()
        for m in re.finditer(r'<(string|plurals|color|style|dimen|string-array|integer)\s+name="([^"]+)"', text):
            have.add(({"string-array": "array"}.get(m.group(1), m.group(1)), m.group(2)))
        for m in re.finditer(r'<item\s+name="([^"]+)"\s+type="(\w+)"', text):
            have.add((m.group(2), m.group(1)))
    else:
        have.add((kind, name.split(".")[0]))
        if kind == "layout":
            for m in re.finditer(r'android:id="@\+id/(\w+)"', open(path, encoding="utf-8").read()):
                have.add(("id", m.group(1)))

lines = [f'    <public type="{t}" name="{n}" id="0x{ids[(t, n.replace(".", "_"))]:08x}"/>'
         for t, n in sorted(have) if (t, n.replace(".", "_")) in ids]
with open(os.path.join(res, "values/public.xml"), "w") as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + "\n".join(lines) + "\n</resources>\n")
