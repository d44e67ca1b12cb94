#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml (and ids.xml) so that aapt gives every resource that
res/ defines the id the committed R.java holds. Run it after adding or removing a resource.
  python3 tools/public-xml.py"""
import os, re, glob
root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
res = os.path.join(root, 'src/main/res')
rjava = open(os.path.join(root, 'src/main/java/com/dorvovex/securething/R.java')).read()
fields, kind = [], None
for line in rjava.splitlines():
    m = re.search(r'public static final class (\w+)', line)
    if m:
        kind = m.group(1)
    m = re.search(r'public static int (\w+) = (\d+);', line)
    if m and kind not in ('styleable', 'attr'):
        fields.append((kind, m.group(1), int(m.group(2))))
defined = set()
for path in glob.glob(res + '/*/*'):
    folder = os.path.basename(os.path.dirname(path)).split('-')[0]
    name = os.path.splitext(os.path.basename(path))[0]
    if folder == 'values':
        if name in ('public', 'ids'):
            continue
        text = open(path).read()
        for tag, n in re.findall(r'<(color|string|dimen|integer|style|array|string-array|bool)\s+name="([^"]+)"', text):
            defined.add(({'string-array': 'array'}.get(tag, tag), n.replace('.', '_')))
    else:
        defined.add((folder, name))
        if path.endswith('.xml'):
            defined.update(('id', i) for i in re.findall(r'@\+id/(\w+)', open(path).read()))
pub, ids = [], []
for kind, name, value in fields:
    if (kind, name) in defined:
        xml_name = name.replace('_', '.') if kind == 'style' else name
        pub.append('  <public type="%s" name="%s" id="0x%08x"/>' % (kind, xml_name, value))
        if kind == 'id':
            ids.append('  <item type="id" name="%s"/>' % name)
open(os.path.join(res, 'values/public.xml'), 'w').write('<?xml version="1.0" encoding="utf-8"?>\n<!-- written by tools/public-xml.py: the ids of R.java -->\n<resources>\n' + '\n'.join(pub) + '\n</resources>\n')
open(os.path.join(res, 'values/ids.xml'), 'w').write('<?xml version="1.0" encoding="utf-8"?>\n<!-- written by tools/public-xml.py -->\n<resources>\n' + '\n'.join(ids) + '\n</resources>\n')
print(len(pub), 'resources pinned')
