#!/usr/bin/env python3
"""Builds the resources of the MIDlet.

  python3 tools/packres.py

1. Writes the computed tables src/main/data/sintab.bin and atan.bin, the scenarios ad24.bin, and blank placeholders
   (PNG images, silent MIDI sounds, a block font) for the names in PLACEHOLDERS that have no file; and the teams teams.bin.
2. Builds the text pack src/main/data/lang.bin and the text files src/main/resources/t_<locale><group>
   from tools/texts.txt.
3. Packs every file under src/main/data into src/main/resources/index and df0_0: entry 0 is the
   table of (name hash, entry id) pairs, entries 1..N the files in name order, each named "/" + its
   path under src/main/data. The output depends only on the files, so a rebuild gives the same bytes.
"""
import math
import os
import struct
import sys
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
DATA = os.path.join(ROOT, 'src', 'main', 'data')
RES = os.path.join(ROOT, 'src', 'main', 'resources')
TEXTS = os.path.join(ROOT, 'tools', 'texts.txt')
TEXT_PACK = 'lang.bin'

# /ad24.bin, one row of 7 ints per scenario (AiDriver gameMode 5): shots in the round (>= 1),
# distance band 0..2, angle band 0..2 (0 = wide, 2 = tight), goalkeeper 1/0, defenders 0..17,
# seconds for the time bonus, unused. Row n is AiDriver.levelIndex n, which grows by one for each level
# passed and has no upper bound in the code: levels past the last row cannot load.
SCENARIOS = [
    (3, 0, 0, 0, 0, 60, 0),
    (3, 0, 1, 1, 0, 60, 0),
    (4, 0, 1, 1, 1, 60, 0),
    (4, 1, 1, 1, 2, 50, 0),
    (5, 1, 1, 1, 3, 50, 0),
    (5, 1, 2, 1, 3, 45, 0),
    (5, 2, 1, 1, 4, 45, 0),
    (5, 2, 2, 1, 4, 40, 0),
    (5, 2, 2, 1, 5, 35, 0),
    (5, 2, 2, 1, 6, 30, 0),
] + [(5, 2, 2, 1, 6 + i // 5, 30, 0) for i in range(20)]

# /teams.bin, one row of 11 ints per team of the season table (row 0 the player's club, row n its n-th opponent), read
# by AiDriver.loadRecord: id, formation 0..12 (BattleTactics.slotTable), style 0..7, unused, ticks on the ball before
# the sides turn to attack and defence, kit colour 0xRRGGBB, four unused, unused.
TEAMS = [
    (0, 0, 0, 0, 12, 0xF0F0F0, 0, 0, 0, 0, 0),
    (1, 1, 1, 0, 18, 0xD02020, 0, 0, 0, 0, 0),
    (2, 2, 2, 0, 9, 0x2040D0, 0, 0, 0, 0, 0),
    (3, 5, 3, 0, 24, 0xF0D020, 0, 0, 0, 0, 0),
    (4, 7, 4, 0, 15, 0x20A040, 0, 0, 0, 0, 0),
    (5, 8, 5, 0, 12, 0x202020, 0, 0, 0, 0, 0),
    (6, 9, 6, 0, 20, 0xF08020, 0, 0, 0, 0, 0),
    (7, 12, 7, 0, 10, 0x8020A0, 0, 0, 0, 0, 0),
]

# name -> placeholder: ('png', w, h, rgb or None for transparent), ('mid',), or ('font', glyph w, glyph h)
# for a block font (the .png and a .rff of the same base name)
PLACEHOLDERS = {
    'logo0.png': ('png', 240, 400, 0xFFFFFF),
    'logo1.png': ('png', 240, 400, 0xFFFFFF),
    'logo2.png': ('png', 240, 400, 0xFFFFFF),
    'snd0.mid': ('mid',),
    'snd1.mid': ('mid',),
    'snd2.mid': ('mid',),
    'font.png': ('font', 6, 9),
    'title.png': ('png', 240, 400, 0x000000),
    'team0.png': ('png', 16, 28, None),
    'team1.png': ('png', 16, 28, None),
    'ball.png': ('png', 8, 8, None),
    'hudicons.png': ('png', 400, 40, None),
    'commands.png': ('png', 640, 40, None),
    'signals.png': ('png', 48, 480, None),
    'hudfont.png': ('font', 6, 9),
}


def u32(x):
    return x & 0xFFFFFFFF


def name_hash(s):
    """ResourceLoader.findResourceId: SuperFastHash over the low byte of each char, seeded with the length."""
    b = [ord(c) & 0xFF for c in s]
    n = len(b)
    h = n
    p = 0
    for _ in range(n >> 2):
        h = u32(h + (b[p] | b[p + 1] << 8))
        t = u32((h << 16) ^ ((b[p + 2] | b[p + 3] << 8) << 11) ^ h)
        p += 4
        h = u32(t + (t >> 11))
    r = n & 3
    if r == 1:
        h = u32(h + b[p])
        h = u32(h ^ (h << 10))
        h = u32(h + (h >> 1))
    elif r == 2:
        h = u32(h + (b[p] | b[p + 1] << 8))
        h = u32(h ^ (h << 11))
        h = u32(h + (h >> 17))
    elif r == 3:
        h = u32(h + (b[p] | b[p + 1] << 8))
        h = u32(h ^ (h << 16))
        h = u32(h ^ (b[p + 2] << 18))
        h = u32(h + (h >> 11))
    h = u32(h ^ (h << 3))
    h = u32(h + (h >> 5))
    h = u32(h ^ (h << 4))
    h = u32(h + (h >> 17))
    h = u32(h ^ (h << 25))
    h = u32(h + (h >> 6))
    return h


def sintab():
    """Quarter sine wave, 64 x u16 LE in 16.16, 256 steps a turn (GameEngine.init mirrors and negates it)."""
    return b''.join(struct.pack('<H', round(65536 * math.sin(k * math.pi / 128))) for k in range(64))


def angle_of(x, y):
    """The angle MathUtil.atan2(x, y) stands for: 256 a turn, sin(a) along x, cos(a) along y."""
    return round(math.atan2(x, y) * 128 / math.pi) & 0xFF


def atan():
    """32 bytes: 8 x (start, step) per octant, 64 shared step bits MSB first, 8 values for |x| == |y|."""
    phi = [round(math.atan(r / 64) * 128 / math.pi) for r in range(64)]
    out = bytearray()
    for o in range(8):
        sx = -1 if o & 4 else 1
        sy = -1 if o & 2 else 1
        # octant bit 0: |x| > |y|, the ratio is then |y|/|x|
        vec = (lambda m, M: (sx * M, sy * m)) if o & 1 else (lambda m, M: (sx * m, sy * M))
        start = angle_of(*vec(0, 64))
        step = 1 if (angle_of(*vec(32, 64)) - start) & 0xFF < 128 else -1
        for r in range(64):
            assert (start + step * phi[r]) & 0xFF == angle_of(*vec(r, 64))
        out += struct.pack('bb', start - 256 if start > 127 else start, step)
    bits = 0
    for r in range(63):
        if phi[r + 1] != phi[r]:
            bits |= 1 << (63 - r)
    out += bits.to_bytes(8, 'big')
    for o in range(8):
        sx = -1 if o & 4 else 1
        sy = -1 if o & 2 else 1
        out.append(angle_of(sx, sy))
    return bytes(out)


def png(w, h, rgb):
    """One colour, or fully transparent when rgb is None."""
    pixel = bytes(4) if rgb is None else bytes([rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF])
    raw = b''.join(b'\0' + pixel * w for _ in range(h))

    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2 if rgb is not None else 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def midi():
    """Format 0, one track: a set tempo, one beat of rest, end of track."""
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x60\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def font_rff(w, h):
    """BitmapFont.readFontChunk: ASCII 32..126, each glyph but the space one frame of the whole w x h sheet."""
    codes = list(range(32, 127))
    header = bytes([1, 2, h, h, 2, w, 1])      # +x advance, +y lines, size, ascent, gap, missing advance, spacing
    glyphs = bytearray()
    offsets = []
    frames = 0
    for c in codes:
        offsets.append(len(glyphs))
        if c == 32:
            glyphs += bytes([w, 0])
        else:
            glyphs += bytes([w, 1, 0, 0, 0, 0, w, h])
            frames += 1
    # the glyph block is read as 2 bytes per character and 6 per frame
    assert len(glyphs) == 2 * len(codes) + 6 * frames
    return (bytes([0]) + header + struct.pack('>HH', len(codes), frames)
            + b''.join(struct.pack('>H', c) for c in codes)
            + b''.join(struct.pack('>H', o) for o in offsets) + bytes(glyphs))


def read_texts():
    """tools/texts.txt: '@ <locale>' starts a locale, '[<group>] <count>' a group (0 = base strings), then
    '<id> <text>' lines with the global id (BitmapFont.getText: groups 0, 1, 2.. one after another).
    Ids a group leaves out are empty strings."""
    locales = []
    with open(TEXTS, encoding='utf-8') as f:
        for line in f.read().split('\n'):
            if line.startswith('#') or line.strip() == '':
                continue
            if line.startswith('@ '):
                groups = {}
                first = 0
                locales.append((line[2:].strip(), groups))
            elif line.startswith('['):
                g = int(line[1:line.index(']')])
                count = int(line[line.index(']') + 1:])
                groups[g] = [''] * count
                base = first
                first += count
            else:
                n, _, text = line.partition(' ')
                assert base <= int(n) < first, 'id %s is not in group %d' % (n, g)
                groups[g][int(n) - base] = text.replace('\\n', '\n')
    return locales


def utf16(strings):
    offsets = [0]
    data = b''
    for s in strings:
        data += s.encode('utf-16-be')
        offsets.append(len(data))
    return offsets, data


def text_pack(locales):
    """BitmapFont.loadTextPack: version 1, one /t_<locale><group> file per group, 16-bit text, group g on page g."""
    groups = max(max(g for g in t) for _, t in locales)
    base = [utf16(t.get(0, [])) for _, t in locales]
    count = len(locales[0][1].get(0, []))
    out = bytearray([1, 1, 0, 0, 0]) + struct.pack('>h', count) + bytes([len(locales), groups, groups])
    shift = 0
    base_data = b''
    for (name, _), (offsets, data) in zip(locales, base):
        out += name.ljust(5).encode('ascii') + bytes([0, 0])
        if count > 0:
            out += b''.join(struct.pack('>H', o + shift) for o in offsets)
        shift += len(data)
        base_data += data
    out += base_data
    files = {}
    for g in range(1, groups + 1):
        counts = {len(t.get(g, [])) for _, t in locales}
        assert len(counts) == 1, 'group %d has different counts per locale' % g
        out += bytes([g]) + struct.pack('>H', counts.pop())
        for name, t in locales:
            offsets, data = utf16(t.get(g, []))
            out += struct.pack('>H', len(data))
            files['t_%s%d' % (name, g)] = b''.join(struct.pack('>H', o) for o in offsets) + data
    return bytes(out), files


def write(path, data):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def generate():
    write(os.path.join(DATA, 'sintab.bin'), sintab())
    write(os.path.join(DATA, 'atan.bin'), atan())
    write(os.path.join(DATA, 'ad24.bin'), b''.join(struct.pack('>7i', *row) for row in SCENARIOS))
    write(os.path.join(DATA, 'teams.bin'), b''.join(struct.pack('>11i', *row) for row in TEAMS))
    for name, kind in sorted(PLACEHOLDERS.items()):
        path = os.path.join(DATA, name)
        if os.path.exists(path):
            continue
        if kind[0] == 'png':
            write(path, png(kind[1], kind[2], kind[3]))
        elif kind[0] == 'mid':
            write(path, midi())
        elif kind[0] == 'font':
            write(path, png(kind[1], kind[2], 0x808080))
            write(path[:-4] + '.rff', font_rff(kind[1], kind[2]))
    pack, files = text_pack(read_texts())
    write(os.path.join(DATA, TEXT_PACK), pack)
    for name, data in files.items():
        write(os.path.join(RES, name), data)


def pack():
    names = []
    for d, _, fs in os.walk(DATA):
        for f in fs:
            names.append(os.path.relpath(os.path.join(d, f), DATA).replace(os.sep, '/'))
    names.sort()
    entries = [open(os.path.join(DATA, n), 'rb').read() for n in names]
    table = b''
    seen = {}
    for i, n in enumerate(names):
        h = name_hash('/' + n)
        if h in seen:
            sys.exit('hash of /%s equals that of /%s' % (n, seen[h]))
        seen[h] = n
        table += struct.pack('<Ii', h, i + 1)
    entries.insert(0, table)
    offsets = []
    df = b''
    for e in entries:
        offsets.append(len(df))
        df += e
    # one group holding entries 0..N, offsets 4 bytes wide, no bins
    index = bytes([0]) + struct.pack('<HBB', 1, 4, 0)
    index += struct.pack('<HII', len(entries) - 1, len(df), len(df))
    index += struct.pack('<H', len(entries)) + b''.join(struct.pack('<I', o) for o in offsets)
    write(os.path.join(RES, 'index'), index)
    write(os.path.join(RES, 'df0_0'), df)
    for n, e in zip(['(table)'] + names, entries):
        print('%6d  /%s' % (len(e), n))


if __name__ == '__main__':
    generate()
    pack()
