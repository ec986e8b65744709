#!/usr/bin/env python3
"""Build step run by Maven (exec-maven-plugin, generate-sources).

Unzips the classes of every AAR that maven-dependency-plugin copied to target/aars into
target/classes, filters the libraries' resources so that Debian's aapt 1 accepts them against the
API 29 framework-res.apk, links them with the app's own res and assets into
target/resources.ap_, writes and compiles each library's R class, and tells Robolectric where the
manifest and the resource apk are. The app's own R stays the hand-written src/main/.../R.java.
"""
import glob
import os
import re
import shutil
import subprocess
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, 'target')
CLASSES = os.path.join(TARGET, 'classes')
LIB_RES = os.path.join(TARGET, 'lib-res')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
MANIFEST = os.path.join(ROOT, 'src/main/AndroidManifest.xml')
APP_PACKAGE = 'dev.beldevo.transcribe'


def framework_attrs():
    dump = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True,
                          text=True, check=True).stdout
    return set(re.findall(r'android:attr/(\w+):', dump))


def version_of(folder):
    match = re.search(r'-v(\d+)', folder)
    return int(match.group(1)) if match else 0


def filter_values(text, macros, missing):
    text = re.sub(r'<macro name="[^"]*">[^<]*</macro>', '', text)
    text = re.sub(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]*)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr format="[^"]*" (name="android:[^"]*")', r'<attr \1', text)
    text = re.sub(r'(<attr name="android:[^"]*")\s+format="[^"]*"', r'\1', text)
    text = re.sub(r'<dimen name="([^"]*)">([^<]*%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    for attr in missing:
        text = re.sub(r'<attr name="android:%s"\s*/>' % attr,
                      '<attr name="android_%s" format="float"/>' % attr, text)
        text = re.sub(r'<item name="android:%s">[^<]*</item>' % attr, '', text)
    return text


def filter_file(text, macros, missing):
    text = re.sub(r'@id/', '@+id/', text)
    for attr in missing:
        text = re.sub(r'\s(android|app):%s="[^"]*"' % attr, '', text)
    return text


def main():
    os.makedirs(CLASSES, exist_ok=True)
    shutil.rmtree(LIB_RES, ignore_errors=True)
    attrs = framework_attrs()
    libraries = []
    for aar in sorted(glob.glob(os.path.join(TARGET, 'aars', '*.aar'))):
        name = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as archive:
            for entry in archive.namelist():
                if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                    with archive.open(entry) as jar, zipfile.ZipFile(jar) as classes:
                        for member in classes.namelist():
                            if not member.startswith('META-INF/'):
                                classes.extract(member, CLASSES)
            manifest = archive.read('AndroidManifest.xml').decode('utf-8')
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            symbols = archive.read('R.txt').decode('utf-8') if 'R.txt' in archive.namelist() else ''
            res = os.path.join(LIB_RES, name)
            for entry in archive.namelist():
                if entry.startswith('res/') and not entry.endswith('/'):
                    folder = entry.split('/')[1]
                    if version_of(folder) >= 30:
                        continue
                    archive.extract(entry, res)
        libraries.append((package, symbols, os.path.join(res, 'res')))

    # Material's <macro> values are inlined where they are used.
    macros = {}
    files = [f for _, _, res in libraries for f in glob.glob(os.path.join(res, '*', '*.xml'))]
    for path in files:
        with open(path, encoding='utf-8') as handle:
            for key, value in re.findall(r'<macro name="([^"]*)">([^<]*)</macro>', handle.read()):
                macros[key] = value.strip()
    referenced = set()
    for path in files:
        with open(path, encoding='utf-8') as handle:
            referenced.update(re.findall(r'android:(\w+)(?![\w/])', handle.read()))
    missing = sorted(a for a in referenced if a not in attrs)
    for path in files:
        with open(path, encoding='utf-8') as handle:
            text = handle.read()
        for key, value in macros.items():
            text = text.replace('@macro/' + key + '<', value + '<').replace(
                '@macro/' + key + '"', value + '"')
        folder = os.path.basename(os.path.dirname(path))
        if folder.startswith('values'):
            text = filter_values(text, macros, missing)
        else:
            text = filter_file(text, macros, missing)
        with open(path, 'w', encoding='utf-8') as handle:
            handle.write(text)

    symbols_dir = os.path.join(TARGET, 'symbols')
    os.makedirs(symbols_dir, exist_ok=True)
    # aapt 1 knows the API 29 framework, which lacks the newer foreground service types.
    with open(MANIFEST, encoding='utf-8') as handle:
        manifest = re.sub(r'\s+android:foregroundServiceType="[^"]*"', '', handle.read())
    linked_manifest = os.path.join(TARGET, 'AndroidManifest.xml')
    with open(linked_manifest, 'w', encoding='utf-8') as handle:
        handle.write(manifest)
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', linked_manifest,
               '-S', os.path.join(ROOT, 'src/main/res')]
    for _, _, res in libraries:
        if os.path.isdir(res):
            command += ['-S', res]
    command += ['-I', FRAMEWORK, '-J', os.path.join(TARGET, 'aapt-r'),
                '--output-text-symbols', symbols_dir, '-A', os.path.join(ROOT, 'src/main/assets'),
                '-F', os.path.join(TARGET, 'resources.ap_')]
    os.makedirs(os.path.join(TARGET, 'aapt-r'), exist_ok=True)
    subprocess.run(command, check=True)

    linked = {}
    with open(os.path.join(symbols_dir, 'R.txt'), encoding='utf-8') as handle:
        for line in handle:
            kind, rtype, name, value = line.rstrip('\n').split(' ', 3)
            linked[(rtype, name)] = (kind, value)
    packages = {}
    for package, symbols, _ in libraries:
        if package == APP_PACKAGE:
            continue
        for line in symbols.splitlines():
            if line.strip():
                kind, rtype, name, value = line.split(' ', 3)
                kind, value = linked.get((rtype, name), (kind, value))
                packages.setdefault(package, {}).setdefault(rtype, {})[name] = (kind, value)
    sources = []
    for package, types in packages.items():
        lines = ['package %s;' % package, 'public final class R {']
        for rtype, entries in sorted(types.items()):
            lines.append('  public static final class %s {' % rtype)
            for name, (kind, value) in sorted(entries.items()):
                if kind == 'int[]':
                    lines.append('    public static final int[] %s = %s;' % (name, value))
                else:
                    lines.append('    public static final int %s = %s;' % (name, value))
            lines.append('  }')
        lines.append('}')
        path = os.path.join(TARGET, 'lib-r', package.replace('.', '/'), 'R.java')
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, 'w', encoding='utf-8') as handle:
            handle.write('\n'.join(lines) + '\n')
        sources.append(path)
    subprocess.run(['javac', '-nowarn', '-d', CLASSES] + sources, check=True)

    config = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w', encoding='utf-8') as handle:
        handle.write('android_merged_manifest=%s\nandroid_resource_apk=%s\n'
                     'android_custom_package=%s\n'
                     % (MANIFEST, os.path.join(TARGET, 'resources.ap_'), APP_PACKAGE))


if __name__ == '__main__':
    main()
