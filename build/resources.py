#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (see pom.xml).

Unpacks the AARs listed in target/aars.txt (classes into target/classes, or target/test-classes
for test scope: the androidx.test AARs that Robolectric depends on and loads at run time) and
compiles src/main/res with Debian's aapt against the given framework apk into
target/resources.ap_. The given R.java stays the app's R class: every resource is pinned to its
R.java id through a generated public.xml, library-only names get ids above the highest given id of
their type, and the build fails if any id in the table differs from R.java. Library R classes come
out of aapt through --extra-packages into target/generated-sources/r.
"""
import os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = sys.argv[1]
ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
MANIFEST = os.path.join(ROOT, "src/main/AndroidManifest.xml")
RES = os.path.join(ROOT, "src/main/res")
ASSETS = os.path.join(ROOT, "src/main/assets")
R_JAVA = os.path.join(ROOT, "src/main/java/com/galdarix/homecloud/R.java")
GEN = os.path.join(TARGET, "generated-sources/r")
AAR_DIR = os.path.join(TARGET, "aar")
PUBLIC = os.path.join(TARGET, "public-res")


def run(args):
	out = subprocess.run(args, capture_output=True, text=True)
	if out.returncode != 0:
		sys.exit("aapt failed: %s\n%s%s" % (" ".join(args), out.stdout, out.stderr))
	return out.stdout


def unpack_aars():
	"""Returns the res folders and the packages of the libraries that have an R class."""
	res_dirs, packages = [], []
	for line in open(os.path.join(TARGET, "aars.txt")):
		parts = line.strip().split(":")
		if len(parts) < 6 or parts[2] != "aar":
			continue
		group, artifact, version, scope, path = parts[0], parts[1], parts[3], parts[4], ":".join(parts[5:])
		dest = os.path.join(AAR_DIR, "%s-%s-%s" % (group, artifact, version))
		classes = os.path.join(TARGET, "test-classes" if scope == "test" else "classes")
		with zipfile.ZipFile(path) as aar:
			jars = [n for n in aar.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
			for name in jars:
				with zipfile.ZipFile(aar.open(name)) as jar:
					for entry in jar.namelist():
						if entry.endswith(".class"):
							jar.extract(entry, classes)
			if scope == "test":
				continue
			shutil.rmtree(dest, ignore_errors=True)
			aar.extractall(dest, [n for n in aar.namelist() if n.startswith("res/") or n in ("R.txt", "AndroidManifest.xml")])
		if os.path.isdir(os.path.join(dest, "res")) and os.listdir(os.path.join(dest, "res")):
			res_dirs.append(os.path.join(dest, "res"))
		r_txt = os.path.join(dest, "R.txt")
		if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
			manifest = open(os.path.join(dest, "AndroidManifest.xml"), encoding="utf-8").read()
			packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
	return res_dirs, packages


def given_ids():
	"""(type, name) -> id for every int field of R.java, styleables left out."""
	ids, kind = {}, None
	for line in open(R_JAVA, encoding="utf-8"):
		m = re.match(r"\s*public static final class (\w+)", line)
		if m:
			kind = m.group(1)
			continue
		m = re.match(r"\s*public static final int (\w+) = (-?\w+);", line)
		if m and kind != "styleable":
			ids[(kind, m.group(1))] = int(m.group(2), 0)
	return ids


def table(apk):
	"""(type, name) -> id of every resource in a compiled apk."""
	found = {}
	for m in re.finditer(r"resource (0x[0-9a-f]+) [\w.]+:(\w+)/([\w.]+):", run(["aapt", "dump", "resources", apk])):
		found[(m.group(2), m.group(3).replace(".", "_"))] = (int(m.group(1), 16), m.group(3))
	return found


def package(extra, out, packages=None):
	args = ["aapt", "package", "-f", "--auto-add-overlay", "-M", MANIFEST, "-I", FRAMEWORK]
	if packages is not None:
		args += ["-m", "-J", GEN]
		if packages:
			args += ["--extra-packages", ":".join(packages)]
	for folder in extra:
		args += ["-S", folder]
	if os.path.isdir(ASSETS):
		args += ["-A", ASSETS]
	run(args + ["-F", out])


def main():
	os.makedirs(TARGET, exist_ok=True)
	res_dirs, packages = unpack_aars()
	sources = [RES] + res_dirs
	pass1 = os.path.join(TARGET, "pass1.ap_")
	package(sources, pass1)
	given = given_ids()
	defined = table(pass1)
	next_id = {}
	for (kind, _), value in given.items():
		next_id[kind] = max(next_id.get(kind, 0), value + 1)
	shutil.rmtree(PUBLIC, ignore_errors=True)
	os.makedirs(os.path.join(PUBLIC, "values"))
	lines, ids = [], []
	for (kind, field), (_, name) in sorted(defined.items()):
		value = given.get((kind, field))
		if value is None:
			if kind not in next_id:
				next_id[kind] = 0x7f000000 | (0x40 + len(next_id)) << 16
			value = next_id[kind]
			next_id[kind] += 1
		lines.append('\t<public type="%s" name="%s" id="0x%08x" />' % (kind, name, value))
	# aapt1 pins no id that only @+id creates, so every id of R.java is declared as well
	for (kind, field), value in sorted(given.items()):
		if kind == "id" and (kind, field) not in defined:
			lines.append('\t<public type="id" name="%s" id="0x%08x" />' % (field, value))
	for kind, name in sorted(set(k for k in given if k[0] == "id") | set(k for k in defined if k[0] == "id")):
		ids.append('\t<item type="id" name="%s" />' % name)
	with open(os.path.join(PUBLIC, "values/public.xml"), "w") as f:
		f.write("<resources>\n%s\n</resources>\n" % "\n".join(lines))
	with open(os.path.join(PUBLIC, "values/ids.xml"), "w") as f:
		f.write("<resources>\n%s\n</resources>\n" % "\n".join(ids))

	shutil.rmtree(GEN, ignore_errors=True)
	os.makedirs(GEN)
	out = os.path.join(TARGET, "resources.ap_")
	package([PUBLIC] + sources, out, packages)
	app = os.path.join(GEN, "com/galdarix/homecloud")
	for name in ("R.java", "Manifest.java"):
		if os.path.exists(os.path.join(app, name)):
			os.remove(os.path.join(app, name))

	compiled = table(out)
	wrong = ["%s/%s: R.java 0x%08x, table 0x%08x" % (k[0], k[1], given[k], compiled[k][0])
			for k in given if k in compiled and compiled[k][0] != given[k]]
	if wrong:
		sys.exit("resource ids differ from R.java:\n" + "\n".join(wrong))


if __name__ == "__main__":
	main()
