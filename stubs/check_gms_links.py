#!/usr/bin/env python3
# Check that android-maps-utils (the classes ClusterManager, DefaultClusterRenderer and IconGenerator reach)
# links against the Play services stand-ins: every com/google/android/gms class, field and method it names
# (with its descriptor) exists, and every stand-in interface it implements has no method it lacks.
# Run from the project root after `mvn -q compile` (stand-ins and maps-utils classes in target/classes).
import glob, re, subprocess, sys

CP = "target/classes"

def javap(names, *opts):
    """javap output per class name (slash form), one javap run for all."""
    if not names:
        return {}
    out = subprocess.run(["javap", "-cp", CP] + list(opts) + [n.replace("/", ".") for n in names],
                         capture_output=True, text=True).stdout
    parts = re.split(r"(?m)^(?=(?:Classfile|Compiled from|[\w ]*(?:class|interface) [\w.$]+[ <{]))", out)
    res = {}
    for p in parts:
        m = re.search(r"(?m)^[\w ]*(?:class|interface) ([\w.$]+)", p)
        if m:
            res.setdefault(m.group(1).replace(".", "/"), "")
            res[m.group(1).replace(".", "/")] += p
    return res

info = {}  # class -> (supertypes, members, abstract methods)

def load(names):
    for cls, out in javap([n for n in names if n not in info], "-p", "-s").items():
        head = re.search(r"(class|interface) ([\w.$]+)(?:<[^{]*?>)?(?: extends ([^{]*?))?(?: implements ([^{]*))? \{", out)
        supers = [s.split("<")[0].strip().replace(".", "/") for g in (head.group(3), head.group(4)) if g
                  for s in re.split(r",(?![^<]*>)", g)]
        if head.group(1) == "class" and not supers and cls != "java/lang/Object":
            supers = ["java/lang/Object"]
        mem, abstract, decl = set(), set(), None
        for line in out.splitlines():
            if line.startswith("    descriptor:") and decl:
                name = re.search(r"([\w.$]+)\(", decl).group(1) if "(" in decl else (re.search(r"([\w$]+);$", decl) or re.search("()", "")).group(1)
                if name.replace(".", "/") == cls:
                    name = "<init>"
                mem.add((name, line.split(":", 1)[1].strip()))
                if "(" in decl and ("abstract " in decl or head.group(1) == "interface" and "static " not in decl and "default " not in decl):
                    abstract.add((name, line.split(":", 1)[1].strip()))
                decl = None
            elif line.startswith("  ") and not line.startswith("   "):
                decl = line.strip()
        info[cls] = (supers, mem, abstract)
    for n in names:
        info.setdefault(n, None)

def has(cls, member, desc):
    if cls not in info:
        load([cls])
    i = info[cls]
    if i is None:
        return False
    if (member, desc) in i[1]:
        return True
    load([s for s in i[0] if s not in info])
    return any(has(s, member, desc) for s in i[0])

# android-maps-utils classes reached from the three entry classes (R classes come from aapt, not checked here)
dump = javap([f[len(CP) + 1:-6] for f in glob.glob(CP + "/com/google/maps/android/**/*.class", recursive=True)
              if not re.search(r"/R(\$\w+)?\.class$", f)], "-v", "-p")
todo = ["com/google/maps/android/clustering/ClusterManager", "com/google/maps/android/clustering/view/DefaultClusterRenderer",
        "com/google/maps/android/ui/IconGenerator"]
reached, refs, problems = set(), set(), []
while todo:
    c = todo.pop()
    if c in reached or re.search(r"/R(\$\w+)?$", c):
        continue
    reached.add(c)
    out = dump.get(c)
    if out is None:
        problems.append("maps-utils class missing: " + c); continue
    todo += re.findall(r"com/google/maps/android/[\w/$]+", out)
    for kind, cls, member, desc in re.findall(r"= (Methodref|InterfaceMethodref|Fieldref)\s+\S+\s+// (com/google/android/gms/[\w/$]+)\.\"?([\w<>$]+)\"?:(\S+)", out):
        refs.add((cls, member, desc))
    for cls in re.findall(r"L(com/google/android/gms/[\w/$]+);", out) + re.findall(r"= Class\s+\S+\s+// (com/google/android/gms/[\w/$]+)", out):
        refs.add((cls, None, None))
    head = re.search(r"(?m)^[\w ]*class [\w.$].*? implements ([^{\n]*)", out)
    for itf in re.split(r",(?![^<]*>)", head.group(1)) if head else []:
        itf = itf.split("<")[0].strip().replace(".", "/")
        if itf.startswith("com/google/android/gms/"):
            load([itf, c])
            for n, d in (info[itf][2] if info[itf] else []):
                if (n, d) not in info[c][1]:
                    problems.append("%s does not implement %s.%s%s" % (c, itf, n, d))

load(sorted({r[0] for r in refs}))
for cls, member, desc in sorted(refs, key=str):
    if info.get(cls) is None:
        problems.append("missing class " + cls)
    elif member and not has(cls, member, desc):
        problems.append("missing member %s.%s:%s" % (cls, member, desc))

print("%d maps-utils classes, %d gms references checked" % (len(reached), len(refs)))
for p in sorted(set(problems)):
    print("FAIL", p)
sys.exit(1 if problems else 0)
