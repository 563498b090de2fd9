#!/usr/bin/env python3
"""Android build step that Maven runs before compiling (there is no Android Gradle plugin here).

Unpacks the AARs that the pom fetched into target/aar (classes into target/classes), links
src/main/res and every library's res with Debian's aapt into com.obravik.app.R and the resource apk
that Robolectric reads, gives each library package an R that points at the app's one, and writes
the view-binding classes from the layouts, as Android's view binding does.
"""
import glob, os, re, shutil, subprocess, zipfile

TARGET = os.path.abspath("target")
GEN = f"{TARGET}/generated-sources/android"
UNPACKED = f"{TARGET}/aar-unpacked"
CLASSES = f"{TARGET}/classes"
APP = "com.obravik.app"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def rewrite(path, *subs):
    with open(path, encoding="utf-8") as f:
        text = f.read()
    new = text
    for pattern, repl in subs:
        new = re.sub(pattern, repl, new)
    if new != text:
        with open(path, "w", encoding="utf-8") as f:
            f.write(new)


def fix_for_aapt1(res):
    """Library resources use forms newer than aapt 1 and API 29's framework know."""
    for path in glob.glob(f"{res}/values*/*.xml"):
        rewrite(path, (r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>'),
                (r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"'),
                (r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"'),
                (r'<attr name="android:lStar"\s*/>', '<attr name="android_lStar" format="float"/>'))
    for path in glob.glob(f"{res}/layout*/*.xml"):
        rewrite(path, (r'"@id/', '"@+id/'))
    for path in glob.glob(f"{res}/color*/*.xml"):
        rewrite(path, (r'\s*android:lStar="[^"]*"', ''))


def unpack():
    shutil.rmtree(UNPACKED, ignore_errors=True)
    res_dirs, packages = [], []
    for aar in sorted(glob.glob(f"{TARGET}/aar/*.aar")):
        folder = f"{UNPACKED}/{os.path.basename(aar)[:-4]}"
        with zipfile.ZipFile(aar) as z:
            z.extractall(folder)
        for jar in [f"{folder}/classes.jar"] + glob.glob(f"{folder}/libs/*.jar"):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(CLASSES, [n for n in z.namelist() if n.endswith((".class", ".kotlin_module"))])
        with open(f"{folder}/AndroidManifest.xml", encoding="utf-8") as f:
            packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))
        if glob.glob(f"{folder}/res/*"):
            fix_for_aapt1(f"{folder}/res")
            res_dirs.append(f"{folder}/res")
    return res_dirs, packages


def link(res_dirs, packages):
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
               "-I", FRAMEWORK, "-J", GEN, "-F", f"{TARGET}/resources.apk", "-S", "src/main/res"]
    for res in res_dirs:
        command += ["-S", res]
    subprocess.run(command, check=True)
    r_java = f"{GEN}/{APP.replace('.', '/')}/R.java"
    rewrite(r_java, (r"public static final class", "public static class"))
    with open(r_java, encoding="utf-8") as f:
        kinds = re.findall(r"public static class (\w+)", f.read())
    for package in set(packages) - {APP}:
        folder = f"{GEN}/{package.replace('.', '/')}"
        os.makedirs(folder, exist_ok=True)
        with open(f"{folder}/R.java", "w", encoding="utf-8") as f:
            f.write(f"package {package};\npublic final class R {{\n")
            f.writelines(f"  public static final class {k} extends {APP}.R.{k} {{}}\n" for k in kinds)
            f.write("}\n")
    os.makedirs(f"{CLASSES}/com/android/tools", exist_ok=True)
    with open(f"{CLASSES}/com/android/tools/test_config.properties", "w", encoding="utf-8") as f:
        f.write(f"android_merged_manifest={os.path.abspath('src/main/AndroidManifest.xml')}\n"
                f"android_resource_apk={TARGET}/resources.apk\n")


def view_type(tag):
    if "." in tag:
        return tag
    return ("android.view." if tag in ("View", "ViewStub", "SurfaceView") else "android.widget.") + tag


def write_bindings():
    folder = f"{GEN}/{APP.replace('.', '/')}/databinding"
    os.makedirs(folder, exist_ok=True)
    for layout in sorted(glob.glob("src/main/res/layout/*.xml")):
        name = os.path.basename(layout)[:-4]
        cls = "".join(p.capitalize() for p in name.split("_")) + "Binding"
        with open(layout, encoding="utf-8") as f:
            xml = re.sub(r"<!--.*?-->", "", f.read(), flags=re.S)
        tags = re.findall(r"<([\w.]+)\b([^>]*)>", xml)
        root = view_type(tags[0][0] if tags[0][0] != "?xml" else tags[1][0])
        views = [(view_type(tag), re.search(r'android:id="@\+id/(\w+)"', attrs).group(1))
                 for tag, attrs in tags if 'android:id="@+id/' in attrs]
        field = lambda i: re.sub(r"_(\w)", lambda m: m.group(1).upper(), i)
        with open(f"{folder}/{cls}.java", "w", encoding="utf-8") as f:
            f.write(f"""package {APP}.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class {cls} implements androidx.viewbinding.ViewBinding {{
  private final {root} rootView;
{"".join(f"  public final {t} {field(i)};{chr(10)}" for t, i in views)}
  private {cls}(View root) {{
    rootView = ({root}) root;
{"".join(f"    {field(i)} = root.findViewById({APP}.R.id.{i});{chr(10)}" for t, i in views)}  }}

  @Override
  public {root} getRoot() {{
    return rootView;
  }}

  public static {cls} inflate(LayoutInflater inflater) {{
    return inflate(inflater, null, false);
  }}

  public static {cls} inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {{
    View root = inflater.inflate({APP}.R.layout.{name}, parent, false);
    if (attachToParent) {{
      parent.addView(root);
    }}
    return new {cls}(root);
  }}
}}
""")


if __name__ == "__main__":
    link(*unpack())
    write_bindings()
