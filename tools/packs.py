#!/usr/bin/env python3
"""Builds the game's resource packs from the plain-text sources.

Usage: python3 tools/packs.py SRC_DIR OUT_DIR   (SRC_DIR = src/main/resources-src)

Pack file "N": u16 BE entry count n, n x u32 BE entry length, then the entries.
  pack 0: entry 0 resource table (9-byte rows), 1 conditionData, 2 flagMasks (u32 BE)
  pack 1: entry 0 all texts (UTF-8, one 0 byte after each string)
  pack 2: entry 0 text starts (LE16 count, then count-1 LE16 start offsets)
  pack 3: entry k = painter of slot k (empty entry for unused slots)
  pack 4: entry k = value (type 7) of levelData slot k (empty entry for unused slots; slot 15 is
          kept as raw bytes by the loader)
  pack 5: entry k = custom resource k (type 9, rows 95..105; empty = silent)
  pack 6: entry k = raw bytes (type 10) of levelData slot k (empty entry for unused slots)
Each source file documents its own line format in its header.
"""
import os
import struct
import sys

ROWS = 131                  # GameScreens.revealTiles walks rows 0..130
TEXT_COUNT = 1503           # highest text id used is 1502
TYPES = {'none': 3, 'text': 1, 'painter': 4, 'value': 7, 'custom': 9, 'raw': 10}


def lines(path):
    """Yields the split non-comment lines of a source file."""
    with open(path, encoding='utf-8') as f:
        for n, line in enumerate(f, 1):
            line = line.split('#', 1)[0].strip()
            if line:
                yield n, line.split()


def num(s):
    return int(s, 0)


def pack(entries):
    out = bytearray(struct.pack('>H', len(entries)))
    for e in entries:
        out += struct.pack('>I', len(e))
    for e in entries:
        out += e
    return bytes(out)


def slot_entries(table):
    """A dict slot -> bytes as a list indexed by slot (missing slots empty)."""
    n = max(table) + 1 if table else 0
    return [table.get(i, b'') for i in range(n)]


# ---- resource table ------------------------------------------------------------------------

def resource_table(path):
    rows = {}
    for n, f in lines(path):
        row, kind, slot, group = num(f[0]), f[1], num(f[2]), num(f[3])
        param = num(f[4]) if len(f) > 4 else 0
        pack_no, entry = {'none': (0, 0), 'text': (1, 0), 'painter': (3, slot),
                          'value': (4, slot), 'custom': (5, slot), 'raw': (6, slot)}[kind]
        assert row not in rows, 'line %d: row %d twice' % (n, row)
        assert 0 <= slot <= 127 and 0 <= group < 68, 'line %d: slot/group out of range' % n
        rows[row] = (TYPES[kind], slot, group, param, pack_no, entry)
    assert sorted(rows) == list(range(max(rows) + 1)) and len(rows) >= ROWS, 'rows must be 0..%d+' % (ROWS - 1)
    out = bytearray()
    for r in sorted(rows):
        t, slot, group, param, pack_no, entry = rows[r]
        out += struct.pack('>BBBiBB', t, slot, group, param, pack_no, entry)
    return bytes(out), rows


# ---- load groups ---------------------------------------------------------------------------

def conditions(path):
    """conditionData: per group its conditions (b, BE int), 254 = enable, 255 = next group."""
    out = bytearray()
    for n, f in lines(path):
        group, rest = num(f[0]), f[1:]
        assert group == out.count(255), 'line %d: groups must be listed 0, 1, 2, ...' % n
        if rest != ['off']:
            for cond in rest:
                if cond != '-':
                    mask, word = cond.split(':')
                    out += struct.pack('>BI', num(mask), num(word) & 0xFFFFFFFF)
            out.append(254)
        out.append(255)
    return bytes(out)


def flag_masks(path):
    return b''.join(struct.pack('>I', num(f[0]) & 0xFFFFFFFF) for _, f in lines(path))


# ---- texts ---------------------------------------------------------------------------------

def texts(path):
    strings = [''] * TEXT_COUNT
    with open(path, encoding='utf-8') as f:
        for n, line in enumerate(f, 1):
            line = line.rstrip('\n')
            if not line or line.startswith('#'):
                continue
            key, _, text = line.partition('\t')
            i = int(key)
            assert 0 <= i < TEXT_COUNT and not strings[i], 'line %d: bad or repeated id %d' % (n, i)
            strings[i] = text
    data, starts = bytearray(), []
    for s in strings:
        starts.append(len(data))
        data += s.encode('utf-8') + b'\0'
    assert len(data) <= 0xFFFF, 'text block too big for 16-bit offsets'
    offsets = struct.pack('<H', len(strings)) + b''.join(struct.pack('<H', s) for s in starts[1:])
    return bytes(data), offsets


# ---- painters ------------------------------------------------------------------------------

def painters(path):
    out = {}
    for n, f in lines(path):
        slot, frames, w, h, palettes = [num(x) for x in f[:5]]
        anims = []
        for tok in f[5:]:
            if ',' in tok:                      # explicit frame list
                anims.append([num(x) for x in tok.split(',')])
            elif '*' in tok:                    # K animations of frames 0..N-1
                k, m = tok.split('*')
                anims += [list(range(num(m)))] * num(k)
            else:                               # one animation of frames 0..N-1
                anims.append(list(range(num(tok))))
        for a in anims:
            assert a and max(a) < frames, 'line %d: animation frame out of range' % n
        data = struct.pack('>5H', frames, w, h, palettes, len(anims))
        for a in anims:
            data += struct.pack('>%dH' % (len(a) + 1), len(a), *a)
        out[slot] = data
    return out


# ---- values (type 7) ------------------------------------------------------------------------

def encode_ints(values, kind):
    """One 1-D value as Game.readValue reads it: kind 0 byte[], 2 int[] (narrowest width).
    Lengths below 128 take one byte, longer ones a BE short (header bit 3)."""
    n = len(values)
    if kind == 'byte':
        assert all(-128 <= v <= 255 for v in values)
        head = struct.pack('>BB', 0x00, n) if n < 128 else struct.pack('>BH', 0x08, n)
        return head + bytes(v & 0xFF for v in values)
    if all(-128 <= v <= 127 for v in values):
        width, fmt = 0, 'b'
    elif all(-32768 <= v <= 32767 for v in values):
        width, fmt = 1, 'h'
    else:
        width, fmt = 2, 'i'
    head = struct.pack('>BB', (width << 4) | 2, n) if n < 128 else struct.pack('>BH', (width << 4) | 0x0A, n)
    return head + struct.pack('>%d%s' % (n, fmt), *values)


def encode_table(rows, kind):
    """A 2-D table: byte[][] (0x24) or int[][] (0x26), each row a full value."""
    n = len(rows)
    outer = 0x24 if kind == 'byte' else 0x26
    head = struct.pack('>BB', outer, n) if n < 128 else struct.pack('>BH', outer | 0x08, n)
    return head + b''.join(encode_ints(r, kind) for r in rows)


def encode_shapes(rows):
    """Raw figure blob (slot 15, Minigames.loadTable): u16 BE count, count x u16 BE cumulative
    end offsets, then per figure: u8 corner count, corners as s16 BE x, y, u8 triangle count,
    triangles as 3 u8 corner indices. A row is 'x,y x,y ... / a,b,c a,b,c ...'."""
    blobs = []
    for f in rows:
        cut = f.index('/')
        corners = [[num(v) for v in t.split(',')] for t in f[:cut]]
        tris = [[num(v) for v in t.split(',')] for t in f[cut + 1:]]
        assert all(len(c) == 2 for c in corners) and all(len(t) == 3 for t in tris)
        assert all(0 <= i < len(corners) for t in tris for i in t)
        b = struct.pack('>B', len(corners)) + b''.join(struct.pack('>hh', *c) for c in corners)
        blobs.append(b + struct.pack('>B', len(tris)) + bytes(i for t in tris for i in t))
    ends, total = [], 0
    for b in blobs:
        total += len(b)
        ends.append(total)
    return struct.pack('>%dH' % (len(ends) + 1), len(ends), *ends) + b''.join(blobs)


def values(path):
    """'slot S KIND ROWS' starts a table; 'A: v...' sets row A, 'A-B: v...' rows A..B.
    Rows between two key rows are filled by linear interpolation (integer, rounded down).
    KIND shapes (slot 15) is a raw blob: every row given, see encode_shapes."""
    out, tables = {}, []
    for n, f in lines(path):
        if f[0] == 'slot':
            tables.append((num(f[1]), f[2], num(f[3]), {}))
            continue
        if tables[-1][1] == 'shapes':
            tables[-1][3][num(f[0].rstrip(':'))] = f[1:]
            continue
        key, vals = f[0].rstrip(':'), [num(x) for x in f[1:]]
        a, _, b = key.partition('-')
        for r in range(num(a), num(b or a) + 1):
            tables[-1][3][r] = vals
    for slot, kind, count, keys in tables:
        if kind == 'shapes':
            assert sorted(keys) == list(range(count)), 'slot %d: every row 0..%d must be given' % (slot, count - 1)
            out[slot] = encode_shapes([keys[r] for r in range(count)])
            continue
        known = sorted(keys)
        assert known[0] == 0 and known[-1] == count - 1, 'slot %d: rows 0 and %d must be given' % (slot, count - 1)
        rows = []
        for r in range(count):
            lo = max(k for k in known if k <= r)
            hi = min(k for k in known if k >= r)
            if lo == hi:
                rows.append(keys[lo])
            else:
                rows.append([x + (y - x) * (r - lo) // (hi - lo) for x, y in zip(keys[lo], keys[hi])])
        out[slot] = encode_table(rows, kind)
    return out


def customs(path):
    """'k HEXBYTES...' or just 'k' for an empty entry."""
    return {num(f[0]): bytes(int(x, 16) for x in f[1:]) for _, f in lines(path)}


def chunks(path):
    """'slot S' starts the raw bytes of levelData[S]; 'chunk' starts its next chunk; every other
    line is one record of seven little-endian s16. Bytes: u16 BE chunk count, the chunks'
    cumulative end offsets as u16 BE, then the chunks."""
    tables = []
    for n, f in lines(path):
        if f[0] == 'slot':
            tables.append((num(f[1]), []))
        elif f[0] == 'chunk':
            tables[-1][1].append(b'')
        else:
            assert len(f) == 7, 'line %d: a record is seven numbers' % n
            tables[-1][1][-1] += struct.pack('<7h', *[num(x) for x in f])
    out = {}
    for slot, parts in tables:
        ends, end = [], 0
        for c in parts:
            end += len(c)
            ends.append(end)
        assert end <= 0xFFFF, 'slot %d: chunks too big for 16-bit offsets' % slot
        out[slot] = struct.pack('>%dH' % (len(parts) + 1), len(parts), *ends) + b''.join(parts)
    return out


def main(src, dst):
    table, rows = resource_table(os.path.join(src, 'resources.txt'))
    text_data, text_starts = texts(os.path.join(src, 'texts.txt'))
    painter_data = painters(os.path.join(src, 'painters.txt'))
    value_data = values(os.path.join(src, 'values.txt'))
    custom_data = customs(os.path.join(src, 'customs.txt'))
    raw_data = chunks(os.path.join(src, 'chunks.txt'))
    # every row must find its entry, or the loader retries that row for ever
    for r, (t, slot, _, _, _, _) in rows.items():
        have = {4: painter_data, 7: value_data, 9: custom_data, 10: raw_data}.get(t)
        assert have is None or slot in have, 'row %d: no entry for slot %d' % (r, slot)
    packs = [
        [table, conditions(os.path.join(src, 'conditions.txt')), flag_masks(os.path.join(src, 'flagmasks.txt'))],
        [text_data],
        [text_starts],
        slot_entries(painter_data),
        slot_entries(value_data),
        slot_entries(custom_data),
        slot_entries(raw_data),
    ]
    os.makedirs(dst, exist_ok=True)
    for i, entries in enumerate(packs):
        with open(os.path.join(dst, str(i)), 'wb') as f:
            f.write(pack(entries))


if __name__ == '__main__':
    if len(sys.argv) != 3:
        sys.exit(__doc__)
    main(sys.argv[1], sys.argv[2])
