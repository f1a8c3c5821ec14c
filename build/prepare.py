#!/usr/bin/env python3
"""Android steps of the Maven build (run by antrun in generate-sources).

1. Unpacks each AAR that maven-dependency copied to target/aars/{main,test}; fixes in the unpacked res what Debian's
   aapt (v1) can't read; puts classes.jar and libs/*.jar into target/classes (test AARs: target/test-classes) and
   keeps a copy of each jar under target/aar-jars/ for tools that want a class path.
2. Runs aapt once over the app's res and the AARs' res: R sources in target/generated-sources/r, resource apk
   target/hulovpn.ap_.
3. Writes com/android/tools/test_config.properties, by which Robolectric finds the manifest and the resources.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

framework_res = sys.argv[1]
target = os.path.abspath("target")
unpacked = os.path.join(target, "aar")


def fix_res(res):
    """aapt v1 rejects some things aapt2 accepts."""
    for path in glob.glob(os.path.join(res, "**", "*.xml"), recursive=True):
        with open(path, encoding="utf-8") as f:
            text = f.read()
        fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        fixed = re.sub(r'(<attr) format="[^"]*" (name="android:[^"]+")', r'\1 \2', fixed)
        fixed = re.sub(r'(<attr name="android:[^"]+") format="[^"]*"', r'\1', fixed)
        if "/layout" in path:
            fixed = fixed.replace('"@id/', '"@+id/')
        if fixed != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(fixed)


def unpack(scope, classes_dir):
    packages, res_dirs = [], []
    for aar in sorted(glob.glob(os.path.join(target, "aars", scope, "*.aar"))):
        name = os.path.basename(aar)[:-4]
        out = os.path.join(unpacked, name)
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        os.remove(aar)
        jars = [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar"))
        os.makedirs(os.path.join(target, "aar-jars", scope), exist_ok=True)
        for i, jar in enumerate(j for j in jars if os.path.exists(j)):
            shutil.copy(jar, os.path.join(target, "aar-jars", scope, "%s-%d.jar" % (name, i)))
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes_dir, [n for n in z.namelist() if not n.startswith("META-INF/")])
        if os.path.isdir(os.path.join(out, "res")):
            fix_res(os.path.join(out, "res"))
    # every AAR unpacked so far, this build or an earlier one, counts for aapt
    for out in sorted(glob.glob(os.path.join(unpacked, "*"))):
        if scope == "main" and os.path.isdir(os.path.join(out, "res")):
            res_dirs.append(os.path.join(out, "res"))
            rtxt = os.path.join(out, "R.txt")
            manifest = os.path.join(out, "AndroidManifest.xml")
            if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0 and os.path.exists(manifest):
                m = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read())
                if m:
                    packages.append(m.group(1))
    return packages, res_dirs


os.makedirs(os.path.join(target, "classes"), exist_ok=True)
os.makedirs(os.path.join(target, "test-classes"), exist_ok=True)
packages, res_dirs = unpack("main", os.path.join(target, "classes"))
unpack("test", os.path.join(target, "test-classes"))

gen = os.path.join(target, "generated-sources", "r")
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
apk = os.path.join(target, "hulovpn.ap_")
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
       "-M", "src/main/AndroidManifest.xml", "-I", framework_res,
       "-S", "src/main/res"]
for res in res_dirs:
    cmd += ["-S", res]
if os.path.isdir("src/main/assets"):
    cmd += ["-A", "src/main/assets"]
extra = sorted(set(p for p in packages if p != "com.fenrivel.hulovpn"))
if extra:
    cmd += ["--extra-packages", ":".join(extra)]
cmd += ["-J", gen, "-F", apk]
result = subprocess.run(cmd)
if result.returncode != 0:
    sys.exit("aapt failed")

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write("android_merged_manifest=%s\n" % os.path.abspath("src/main/AndroidManifest.xml"))
    f.write("android_resource_apk=%s\n" % apk)
    f.write("android_custom_package=com.fenrivel.hulovpn\n")
