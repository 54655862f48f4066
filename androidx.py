# Run by Maven before compiling: puts the AndroidX libraries' classes (Maven puts no AAR on the
# class path) and R classes into target/classes.
import os, re, subprocess, sys, tempfile, zipfile

repo, out = sys.argv[1:]
ROOTS = """androidx.activity:activity-compose:1.9.3 androidx.compose.animation:animation-android:1.7.6
androidx.compose.foundation:foundation-layout-android:1.7.6 androidx.compose.ui:ui:1.7.6
androidx.compose.runtime:runtime-saveable:1.7.6 androidx.lifecycle:lifecycle-viewmodel-compose-android:2.8.7
androidx.test:monitor:1.7.2""".split()


def get(g, a, v, ext):
    path = f"{repo}/{g.replace('.', '/')}/{a}/{v}/{a}-{v}.{ext}"
    if not os.path.exists(path):
        subprocess.run(["mvn", "-q", "dependency:get", f"-Dartifact={g}:{a}:{v}:{ext}",
                        "-Dtransitive=false", "-Dmaven.repo.local=" + repo], cwd=repo, check=True)
    return path


def tag(xml, name):
    found = re.search(f"<{name}>\\s*(.*?)\\s*</{name}>", xml, re.S)
    return found and found[1].strip("[]")


def order(version):
    return [int(n) for n in re.findall(r"\d+", version)]


best, poms, todo = {}, {}, [root.split(":") for root in ROOTS]
while todo:  # the highest version of each library wins, as in Gradle
    g, a, v = todo.pop()
    if g == "org.jetbrains.kotlin" or (g, a) in best and order(best[g, a]) >= order(v):
        continue
    best[g, a] = v
    pom = poms[g, a] = open(get(g, a, v, "pom")).read()
    pom = re.sub(r"<dependencyManagement>.*?</dependencyManagement>|<exclusions>.*?</exclusions>", "", pom, flags=re.S)
    for dep in re.findall(r"<dependency>(.*?)</dependency>", pom, re.S):
        if tag(dep, "scope") in (None, "compile", "runtime") and tag(dep, "optional") != "true":
            todo.append([tag(dep, "groupId"), tag(dep, "artifactId"), tag(dep, "version")])

ids, r_sources = 0x7f000000, []
for g, a in sorted(best, key=lambda ga: not ga[1].endswith(("-android", "-jvm"))):  # before old KMP roots
    ext = tag(poms[g, a], "packaging") or "jar"
    if ext == "pom":
        continue
    lib = zipfile.ZipFile(get(g, a, best[g, a], ext))
    names = lib.namelist()
    if ext == "aar":
        classes = {}
        for line in lib.read("R.txt").decode().splitlines() if "R.txt" in names else []:
            kind, group, name, value = line.split(" ", 3)
            if kind == "int" and group != "styleable":
                ids, value = ids + 1, hex(ids)  # unique, as View tags need
            classes.setdefault(group, []).append(f"public static {kind} {name} = {value};")
        if classes:
            r_sources.append(tempfile.mkdtemp() + "/R.java")
            package = re.search(r'package="([^"]+)"', lib.read("AndroidManifest.xml").decode())[1]
            open(r_sources[-1], "w").write(f"package {package}; public final class R {{" + "".join(
                f"public static final class {k} {{{' '.join(v)}}}" for k, v in classes.items()) + "}")
        if "classes.jar" not in names:
            continue
        lib = zipfile.ZipFile(lib.open("classes.jar"))
    for name in lib.namelist():
        if not name.endswith("/") and not os.path.exists(f"{out}/{name}"):
            lib.extract(name, out)
subprocess.run(["javac", "-d", out] + r_sources, check=True)
