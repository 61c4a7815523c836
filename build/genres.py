#!/usr/bin/env python3
# Generates the plainest resources for every R.<type>.<name> the app's code references.
# Existing resource files are kept (a name already defined anywhere under res/ is skipped).
import os, re, sys, glob, hashlib
root = sys.argv[1]
src = os.path.join(root, 'src/main/java')
res = os.path.join(root, 'src/main/res')
ref = re.compile(r'(?<![.\w])R\.(string|color|id|layout|drawable|raw|xml|dimen|array)\.([A-Za-z_]\w*)')
skip_pkgs = ('com/valrefen/ram/', 'com/valrefen/network/saf/')
refs = {}
file_refs = {}
for dp, dn, fn in os.walk(src):
    for f in fn:
        if not f.endswith(('.java', '.kt')):
            continue
        p = os.path.join(dp, f)
        if any(s in p for s in skip_pkgs):
            continue
        t = open(p, encoding='utf-8', errors='replace').read()
        fr = set()
        for m in ref.finditer(t):
            refs.setdefault(m.group(1), set()).add(m.group(2))
            fr.add((m.group(1), m.group(2)))
        if fr:
            file_refs[p] = (t, fr)

# names already defined
defined = set()
for p in glob.glob(os.path.join(res, '**/*'), recursive=True):
    if os.path.isdir(p):
        continue
    d = os.path.basename(os.path.dirname(p)).split('-')[0]
    if d == 'values':
        for m in re.finditer(r'<(string|color|item|dimen|string-array|array)[^>]*name="([^"]+)"(?:[^>]*type="(\w+)")?', open(p).read()):
            typ = m.group(3) or {'string-array': 'array', 'item': 'id'}.get(m.group(1), m.group(1))
            defined.add((typ, m.group(2)))
    else:
        defined.add((d, os.path.splitext(os.path.basename(p))[0].split('.')[0]))

def words(n):
    n = re.sub(r'([a-z])([A-Z])', r'\1 \2', n).replace('_', ' ').strip()
    return n[:1].upper() + n[1:].lower() if n.isupper() or '_' in n else n[:1].upper() + n[1:]

def colour(n):
    named = {'white': '#FFFFFF', 'black': '#000000', 'transparent': '#00000000', 'table_red': '#E53935'}
    if n in named:
        return named[n]
    base = {'red': (229, 57, 53), 'blue': (30, 136, 229), 'green': (46, 125, 50), 'orange': (255, 152, 0),
            'yellow': (255, 235, 59), 'grey': (158, 158, 158), 'gray': (158, 158, 158)}
    for k, v in base.items():
        if k in n:
            return '#%02X%02X%02X' % v
    h = hashlib.md5(n.encode()).hexdigest()
    return '#' + h[:6].upper()

android_views = {'TextView', 'Button', 'EditText', 'ImageView', 'ListView', 'GridView', 'LinearLayout', 'RelativeLayout',
                 'FrameLayout', 'ScrollView', 'HorizontalScrollView', 'Spinner', 'CheckBox', 'RadioButton', 'Switch',
                 'ProgressBar', 'ToggleButton', 'GridLayout', 'TableLayout', 'TableRow', 'ImageButton', 'SeekBar',
                 'RadioGroup', 'View', 'ViewGroup', 'AutoCompleteTextView', 'NumberPicker', 'DatePicker', 'TimePicker',
                 'CheckedTextView', 'Chronometer', 'TextClock', 'ViewFlipper', 'ViewPager', 'SurfaceView', 'VideoView'}
full_views = {'WebView': 'android.webkit.WebView'}
abstract = {'ViewGroup': 'FrameLayout', 'View': 'View'}

def view_type(text, idname):
    pats = [r'\((\w+(?:\.\w+)*)\)\s*[\w.()]*?findViewById\(\s*R\.id\.%s\s*\)' % idname,
            r'(\w+)\s+\w+\s*=\s*[\w.()]*?findViewById\(\s*R\.id\.%s\s*\)' % idname,
            r'findViewById<(\w+)>\(\s*R\.id\.%s\s*\)' % idname,
            r'@BindView\(\s*R\.id\.%s\s*\)\s*(?:public\s+|protected\s+|private\s+)?(\w+)' % idname,
            r'R\.id\.%s\)\s*as\??\s*(\w+)' % idname]
    for pt in pats:
        m = re.search(pt, text)
        if m:
            t = m.group(1).split('.')[-1]
            if t in abstract:
                return abstract[t]
            if t in android_views:
                return t
            if t in full_views:
                return full_views[t]
            im = re.search(r'import\s+([\w.]+\.%s)\s*;?' % t, text)
            if im and not im.group(1).startswith('me.torvilix'):
                return im.group(1)
            if im:
                return im.group(1)
            return 'View'
    return 'View'

os.makedirs(os.path.join(res, 'values'), exist_ok=True)
out = []
for n in sorted(refs.get('string', ())):
    if ('string', n) not in defined:
        out.append('    <string name="%s">%s</string>' % (n, words(n).replace("'", "\\'")))
for n in sorted(refs.get('color', ())):
    if ('color', n) not in defined:
        out.append('    <color name="%s">%s</color>' % (n, colour(n)))
for n in sorted(refs.get('id', ())):
    if ('id', n) not in defined:
        out.append('    <item name="%s" type="id" />' % n)
for n in sorted(refs.get('dimen', ())):
    if ('dimen', n) not in defined:
        out.append('    <dimen name="%s">16dp</dimen>' % n)
for n in sorted(refs.get('array', ())):
    if ('array', n) not in defined:
        out.append('    <string-array name="%s"><item>%s</item></string-array>' % (n, words(n)))
if out:
    with open(os.path.join(res, 'values/generated.xml'), 'w') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- plainest resources for the names the code looks up -->\n<resources>\n' + '\n'.join(out) + '\n</resources>\n')

os.makedirs(os.path.join(res, 'drawable'), exist_ok=True)
for n in sorted(refs.get('drawable', ())):
    if ('drawable', n) not in defined:
        with open(os.path.join(res, 'drawable', n + '.xml'), 'w') as f:
            f.write('<?xml version="1.0" encoding="utf-8"?>\n<shape xmlns:android="http://schemas.android.com/apk/res/android" android:shape="rectangle">\n'
                    '    <solid android:color="%s" />\n    <size android:width="24dp" android:height="24dp" />\n</shape>\n' % colour(n))

os.makedirs(os.path.join(res, 'raw'), exist_ok=True)
for n in sorted(refs.get('raw', ())):
    if ('raw', n) not in defined:
        open(os.path.join(res, 'raw', n), 'w').close()

os.makedirs(os.path.join(res, 'xml'), exist_ok=True)
for n in sorted(refs.get('xml', ())):
    if ('xml', n) not in defined:
        with open(os.path.join(res, 'xml', n + '.xml'), 'w') as f:
            f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources />\n')

# layouts: the views that the files inflating a layout look up, with the type they cast to
os.makedirs(os.path.join(res, 'layout'), exist_ok=True)
for n in sorted(refs.get('layout', ())):
    if ('layout', n) in defined:
        continue
    views = {}
    for p, (t, fr) in file_refs.items():
        if ('layout', n) in fr:
            for typ, name in fr:
                if typ == 'id' and name not in views:
                    views[name] = view_type(t, name)
    lines = ['<?xml version="1.0" encoding="utf-8"?>',
             '<LinearLayout xmlns:android="http://schemas.android.com/apk/res/android"',
             '    android:layout_width="match_parent" android:layout_height="match_parent" android:orientation="vertical">']
    for name, typ in sorted(views.items()):
        lines.append('    <%s android:id="@+id/%s" android:layout_width="wrap_content" android:layout_height="wrap_content" />' % (typ, name))
    lines.append('</LinearLayout>')
    with open(os.path.join(res, 'layout', n + '.xml'), 'w') as f:
        f.write('\n'.join(lines) + '\n')
print({k: len(v) for k, v in refs.items()})
