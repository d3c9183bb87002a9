#!/usr/bin/env python3
"""Build step for Maven (no Android Gradle plugin here): lays the classes of every AAR in
target/aar into target/classes, and links the app's res/ together with the AARs' resources
through Debian's aapt, which writes target/app.apk and the R classes of the libraries.
The app's own R stays the one in src/main/java (res/values/public.xml keeps its ids)."""
import glob, io, os, re, shutil, subprocess, sys, zipfile

base, target, framework = sys.argv[1], sys.argv[2], sys.argv[3]
classes, libres, gen = f"{target}/classes", f"{target}/libres", f"{target}/generated-sources/r"
for d in (libres, gen):
    shutil.rmtree(d, ignore_errors=True)
    os.makedirs(d)
res_dirs, packages = [], []
for aar in sorted(glob.glob(f"{target}/aar/*.aar")):
    z = zipfile.ZipFile(aar)
    names = z.namelist()
    if "classes.jar" in names:
        zipfile.ZipFile(io.BytesIO(z.read("classes.jar"))).extractall(classes)
    if "R.txt" not in names or not z.read("R.txt").strip():
        continue
    out = f"{libres}/{os.path.basename(aar)[:-4]}"
    for n in names:
        if not n.startswith("res/") or n.endswith("/"):
            continue
        qual = n.split("/")[1]
        # aapt of Android 10 knows no resources newer than its framework.
        m = re.search(r"-v(\d+)$", qual)
        if m and int(m.group(1)) > 29:
            continue
        data = z.read(n)
        if n.endswith(".xml"):
            data = re.sub(rb"<id name=\"([^\"]+)\"\s*/>", rb'<item type="id" name="\1"/>', data)
            data = re.sub(rb"\s+android:lStar=\"[^\"]*\"", b"", data)
            data = re.sub(rb"<attr name=\"android:lStar\"\s*/>", b"", data)
        os.makedirs(os.path.dirname(f"{out}/{n}"), exist_ok=True)
        open(f"{out}/{n}", "wb").write(data)
    if os.path.isdir(f"{out}/res"):
        res_dirs += ["-S", f"{out}/res"]
        packages.append(re.search(rb'package="([^"]+)"', z.read("AndroidManifest.xml")).group(1).decode())
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-J", gen,
       "-M", f"{base}/AndroidManifest.xml", "-S", f"{base}/res", *res_dirs, "-I", framework,
       "-F", f"{target}/app.apk"]
if packages:
    cmd[5:5] = ["--extra-packages", ":".join(packages)]
subprocess.run(cmd, check=True)
os.remove(f"{gen}/ru/galmevex/station/R.java")
