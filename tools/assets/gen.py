#!/usr/bin/env python3
"""Writes the game's data files (src/main/assets) in their plainest working form.

Data, not code: this generator stays out of the build. Re-run it after editing the
content tables below:

    python3 tools/assets/gen.py [/path/to/src/main/assets]

LOGO=0 in the environment writes misc.dat with gameParams[9]=0 (boot straight to the title,
skipping the logo scene 5); the default is 1 (logo, then title).

Formats follow design/assets.md as the merged parsers read them (GameView.initGame, SpriteSheet,
ScriptRunner, MessageWindow, GameData). Everything little-endian. Offset tables are 256 entries
long so that every id a caller can ask for falls inside (assets.md §0).

Layout of this file:
  1. byte helpers, palette PNG writer, a 5x7 bitmap font for placeholder words
  2. file builders (one per format)
  3. content: what the start needs (issue 8) -- extend these tables for later issues
  4. main: build, self-check with ports of the parsers, write
"""
import os
import struct
import sys
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
DEFAULT_OUT = os.path.normpath(os.path.join(HERE, '..', '..', 'src', 'main', 'assets'))


# ---------------------------------------------------------------------------------------------
# 1. helpers
# ---------------------------------------------------------------------------------------------

def s8(v): return struct.pack('<b', v)
def u8(v): return struct.pack('<B', v)
def s16(v): return struct.pack('<h', v)
def u16(v): return struct.pack('<H', v)
def s32(v): return struct.pack('<i', v)
def shorts(*v): return struct.pack('<%dh' % len(v), *v)

END = s16(0x7FFF)          # record / list terminator used by most files


def _chunk(tag, data):
    return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data) & 0xFFFFFFFF)


def palette_png(pixels, palette):
    """pixels: list of rows of palette indexes; palette: list of (r,g,b).
    Writes an 8-bit indexed PNG (colour type 3 with PLTE), as SpriteSheet.recolorPng needs."""
    h = len(pixels)
    w = len(pixels[0])
    ihdr = struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0)
    plte = b''.join(bytes(c) for c in palette)
    raw = b''.join(b'\x00' + bytes(row) for row in pixels)
    return (b'\x89PNG\r\n\x1a\n' + _chunk(b'IHDR', ihdr) + _chunk(b'PLTE', plte)
            + _chunk(b'IDAT', zlib.compress(raw, 9)) + _chunk(b'IEND', b''))


# 5x7 font for placeholder words (upper case, digits, a little punctuation).
FONT = {
    'A': '01110 10001 10001 11111 10001 10001 10001',
    'B': '11110 10001 10001 11110 10001 10001 11110',
    'C': '01110 10001 10000 10000 10000 10001 01110',
    'D': '11110 10001 10001 10001 10001 10001 11110',
    'E': '11111 10000 10000 11110 10000 10000 11111',
    'F': '11111 10000 10000 11110 10000 10000 10000',
    'G': '01110 10001 10000 10111 10001 10001 01111',
    'H': '10001 10001 10001 11111 10001 10001 10001',
    'I': '01110 00100 00100 00100 00100 00100 01110',
    'J': '00111 00010 00010 00010 00010 10010 01100',
    'K': '10001 10010 10100 11000 10100 10010 10001',
    'L': '10000 10000 10000 10000 10000 10000 11111',
    'M': '10001 11011 10101 10101 10001 10001 10001',
    'N': '10001 10001 11001 10101 10011 10001 10001',
    'O': '01110 10001 10001 10001 10001 10001 01110',
    'P': '11110 10001 10001 11110 10000 10000 10000',
    'Q': '01110 10001 10001 10001 10101 10010 01101',
    'R': '11110 10001 10001 11110 10100 10010 10001',
    'S': '01111 10000 10000 01110 00001 00001 11110',
    'T': '11111 00100 00100 00100 00100 00100 00100',
    'U': '10001 10001 10001 10001 10001 10001 01110',
    'V': '10001 10001 10001 10001 10001 01010 00100',
    'W': '10001 10001 10001 10101 10101 10101 01010',
    'X': '10001 10001 01010 00100 01010 10001 10001',
    'Y': '10001 10001 01010 00100 00100 00100 00100',
    'Z': '11111 00001 00010 00100 01000 10000 11111',
    '0': '01110 10001 10011 10101 11001 10001 01110',
    '1': '00100 01100 00100 00100 00100 00100 01110',
    '2': '01110 10001 00001 00010 00100 01000 11111',
    '3': '11111 00010 00100 00010 00001 10001 01110',
    '4': '00010 00110 01010 10010 11111 00010 00010',
    '5': '11111 10000 11110 00001 00001 10001 01110',
    '6': '00110 01000 10000 11110 10001 10001 01110',
    '7': '11111 00001 00010 00100 01000 01000 01000',
    '8': '01110 10001 10001 01110 10001 10001 01110',
    '9': '01110 10001 10001 01111 00001 00010 01100',
    ' ': '00000 00000 00000 00000 00000 00000 00000',
    '.': '00000 00000 00000 00000 00000 01100 01100',
    '-': '00000 00000 00000 11111 00000 00000 00000',
    ':': '00000 01100 01100 00000 01100 01100 00000',
    '!': '00100 00100 00100 00100 00100 00000 00100',
    '?': '01110 10001 00001 00010 00100 00000 00100',
    '/': '00001 00001 00010 00100 01000 10000 10000',
}


class Img:
    """A w x h palette image: one solid shape (optionally bordered) with an optional word."""

    def __init__(self, w, h, palette, fill=0):
        self.w, self.h, self.palette = w, h, list(palette)
        self.px = [[fill] * w for _ in range(h)]

    def rect(self, x, y, w, h, c):
        for yy in range(max(0, y), min(self.h, y + h)):
            row = self.px[yy]
            for xx in range(max(0, x), min(self.w, x + w)):
                row[xx] = c
        return self

    def frame(self, x, y, w, h, c, t=1):
        self.rect(x, y, w, t, c).rect(x, y + h - t, w, t, c)
        self.rect(x, y, t, h, c).rect(x + w - t, y, t, h, c)
        return self

    def text(self, s, c, cx=None, cy=None, scale=1):
        """Draws s centred on (cx, cy) (default: the image centre)."""
        s = s.upper()
        tw = (len(s) * 6 - 1) * scale
        th = 7 * scale
        x0 = (self.w - tw) // 2 if cx is None else cx - tw // 2
        y0 = (self.h - th) // 2 if cy is None else cy - th // 2
        for n, ch in enumerate(s):
            rows = FONT[ch].split()
            for ry, bits in enumerate(rows):
                for rx, b in enumerate(bits):
                    if b == '1':
                        self.rect(x0 + (n * 6 + rx) * scale, y0 + ry * scale, scale, scale, c)
        return self

    def png(self):
        return palette_png(self.px, self.palette)


# ---------------------------------------------------------------------------------------------
# 2. file builders
# ---------------------------------------------------------------------------------------------

def offset_table_file(records, fmt, n=256, empty=END):
    """Offset table of n 2-byte entries at id*2 (offsets from the file start), then the records.
    records: {id: bytes}; ids not given point at one shared `empty` record.
    fmt 'h' (signed) or 'H' (unsigned): the file's table type. Identical records are shared."""
    body = bytearray()
    where = {}

    def place(rec):
        if rec not in where:
            where[rec] = 2 * n + len(body)
            body.extend(rec)
        return where[rec]

    place(empty)
    offs = [place(records[i]) if i in records else where[empty] for i in range(n)]
    limit = 0x7FFF if fmt == 'h' else 0xFFFF
    assert max(offs) <= limit, 'offset table overflow'
    return struct.pack('<%d%s' % (n, fmt), *offs) + bytes(body)


def misc_table(tag, rows):
    """misc.dat generic table: [s16 unused][u8 count][u8 pad] then per row s16 tag + payload."""
    assert len(rows) <= 255
    return struct.pack('<hBB', 0, len(rows), 0) + b''.join(s16(tag) + r for r in rows)


def stage_row(c0=0, number=1, map_id=1, units=1, cam_x=3, cam_y=3, reward=0, icons=0, flags=0,
              c9=0, c10=0):
    """misc.dat stage row (tag 1, 13 bytes): c4, c5 are s16, the others u8."""
    return bytes([c0, number, map_id, units]) + shorts(cam_x, cam_y) + bytes([reward, icons, flags, c9, c10])


def class_row(**cols):
    """misc.dat unit class row (tag 10): 36 s16 columns, named by index (c0=maxHP, ...)."""
    c = [0] * 36
    for k, v in cols.items():
        c[int(k[1:])] = v
    return shorts(*c)


def reward_row(exp, gold, items=(0, 0, 0), counts=(0, 0, 0)):
    """misc.dat reward row (tag 20): columns 0 and 1 stored bitwise-inverted (Engine.invert)."""
    return shorts(~exp, ~gold, *items, *counts)


def misc_dat(stages, rewards, classes, frame_data, icons, portraits):
    empty = misc_table(0, [])
    tables = {
        0: misc_table(1, stages),
        2: misc_table(20, rewards),
        4: misc_table(10, classes),
        6: s16(0) + bytes(b & 0xFF for b in frame_data),   # 28 raw bytes at +2
        8: misc_table(21, icons),
        12: misc_table(65, portraits),
        14: empty,                                         # tileLayer (unused)
        16: empty,                                         # mapCodes (unused)
        24: empty, 26: empty, 28: empty,                   # tileHeights/Offsets/Attrs (unused)
    }
    out = bytearray(30)
    placed = {}
    for k in sorted(tables):
        t = tables[k]
        if t not in placed:
            placed[t] = len(out)
            out += t
        struct.pack_into('<h', out, k, placed[t])
    for k in (10, 18, 20, 22):                             # not read; point at the empty table
        struct.pack_into('<h', out, k, placed[empty])
    assert len(out) < 0x8000
    return bytes(out)


def color_dat(groups):
    """20 palette groups; groups: {g: [((r,g,b),(r,g,b)), ...]}; others absent (s16 32767)."""
    out = bytearray(40)
    absent = len(out)
    out += END
    for g in range(20):
        if g in groups:
            struct.pack_into('<h', out, g * 2, len(out))
            out += struct.pack('<hBB', 0, len(groups[g]), 0)
            for src, dst in groups[g]:
                out += s16(10) + bytes(src) + bytes(dst)
        else:
            struct.pack_into('<h', out, g * 2, absent)
    return bytes(out)


def image_bin(slots):
    """image<k>.bin: s32 N=129, 129 s32 offsets relative to byte 520, then the PNGs.
    slots: {slot 0..127: png bytes}."""
    data = bytearray()
    offs = []
    for k in range(128):
        offs.append(len(data))
        data += slots.get(k, b'')
    offs.append(len(data))
    return s32(129) + b''.join(s32(o) for o in offs) + bytes(data)


def message_bin(texts):
    """msg<k>.bin: s32 C=129, 129 s32 offsets relative to 4+4C, then UTF-8 texts.
    texts: {entry 0..127: str}."""
    for t in texts.values():
        assert all(ord(ch) < 0x10000 for ch in t), 'only 1-3 byte UTF-8 is decoded'
    data = bytearray()
    offs = []
    for k in range(128):
        offs.append(len(data))
        data += texts.get(k, '').encode('utf-8')
    offs.append(len(data))
    return s32(129) + b''.join(s32(o) for o in offs) + bytes(data)


# ACT scripts (ScriptRunner.run). One opcode byte, one pad byte, operands from +2.
def op_image(img, w, h): return bytes([0x03, 0]) + shorts(img, w, h)     # image region (0,0,w,h)
def op_frame(f): return bytes([0x04, 0, f])                                # frameX = w*f (strip cell)
def op_hold(n): return bytes([0x05, 0, n])                                 # hold n frames per yield
def op_offset(dx, dy): return bytes([0x06, 0]) + shorts(dx, dy)           # draw offset
def op_done(pose): return bytes([0x70, 0]) + s8(pose)                     # state|=1, pose=pose, yield
OP_YIELD = bytes([0x7F, 0])
OP_RESTART = bytes([0x77, 0])


def LOOP(*ops):
    """Shown forever: ops, yield, restart."""
    return b''.join(ops) + OP_YIELD + OP_RESTART


def ONCE(pose_after, frames, *ops):
    """Shown for frames+2 frames, then sets the done bit (state bit 0) and posX=pose_after."""
    return b''.join(ops) + op_hold(frames) + OP_YIELD + op_done(pose_after) + OP_YIELD


def act_file(motions, default):
    """ACT<k>.bin: s32 128, 128 s32 motion offsets (relative to byte 516), then per motion a
    table of 128 u16 variant offsets (relative to the table) and its scripts.
    motions: {motion: {pose: script}}; missing poses / motions run `default`."""
    data = bytearray()

    def emit(poses):
        base = len(data)
        scripts = bytearray()
        where = {}
        offs = []
        for p in range(128):
            s = poses.get(p, default)
            if s not in where:
                where[s] = 256 + len(scripts)
                scripts += s
            offs.append(where[s])
        assert max(offs) <= 0xFFFF
        data.extend(struct.pack('<128H', *offs))
        data.extend(scripts)
        return base

    shared = emit({})
    offs = [emit(motions[m]) if m in motions else shared for m in range(128)]
    return s32(128) + b''.join(s32(o) for o in offs) + bytes(data)


# ---------------------------------------------------------------------------------------------
# 3. content
# ---------------------------------------------------------------------------------------------

# Colours: each image one solid shape; words readable on their fill.
BLACK, WHITE = (0, 0, 0), (255, 255, 255)
NAVY, SKY = (24, 40, 110), (150, 190, 255)
SLATE = (34, 52, 72)
GOLD, BROWN = (236, 188, 40), (70, 40, 0)
GREY, DARK = (150, 150, 150), (30, 30, 30)
BTN_IDLE, BTN_SEL, BTN_OK = (40, 70, 170), (245, 205, 40), (60, 190, 80)
MAGENTA = (230, 0, 230)

# Title buttons (drawTitleMenu): five items, ACT1 motion 120, pose i (idle), 10+i (selected),
# 20+i (confirmed: must set the done bit, update() waits for cursorPos.state & 1).
# Actor drawn at (244 + 52*i, 150); touch box x 218+52*i .. +52, y 130 .. 290.
TITLE_ITEMS = ['NEW', 'CONT', 'LOAD', 'OPT', 'ABOUT']   # selection 0..4 as update() acts on them
BTN_W, BTN_H = 48, 100
IMG_BTN_IDLE, IMG_BTN_SEL, IMG_BTN_OK = 76, 77, 78      # free ids (assets.md §4)
IMG_MISSING = 75                                          # default ACT pose: "?" marker


def button_strip(fill, edge, ink):
    im = Img(BTN_W * len(TITLE_ITEMS), BTN_H, [fill, edge, ink])
    for i, word in enumerate(TITLE_ITEMS):
        im.frame(i * BTN_W, 0, BTN_W, BTN_H, 1, 2)
        im.text(word, 2, cx=i * BTN_W + BTN_W // 2, cy=BTN_H // 2)
    return im.png()


def images():
    """{image id: png}. ids < 128 go to image1.bin, 128..255 image2.bin, 256..383 image3.bin."""
    im = {}
    # Logo screen (scene 5): white fill, image 1 centred, image 228 over it with a fading alpha.
    im[1] = Img(200, 80, [NAVY, SKY, WHITE]).frame(0, 0, 200, 80, 1, 3).text('LOGO', 2, scale=4).png()
    im[228] = Img(480, 320, [BLACK]).png()
    # Title (drawTitleMenu): background centred, title logo at (-8, 48), footer at (W-w-2, 292).
    im[3] = Img(480, 320, [SLATE]).png()
    im[4] = Img(240, 60, [GOLD, BROWN]).frame(0, 0, 240, 60, 1, 3).text('TITLE', 1, cx=124, scale=4).png()
    im[5] = Img(120, 24, [GREY, DARK]).text('FOOTER', 1).png()
    im[IMG_BTN_IDLE] = button_strip(BTN_IDLE, SKY, WHITE)
    im[IMG_BTN_SEL] = button_strip(BTN_SEL, BROWN, BLACK)
    im[IMG_BTN_OK] = button_strip(BTN_OK, WHITE, BLACK)
    im[IMG_MISSING] = Img(16, 16, [MAGENTA, WHITE]).text('?', 1).png()
    return im


def act1():
    def button(img, i):
        return (op_image(img, BTN_W, BTN_H), op_frame(i), op_offset(-BTN_W // 2, 0))
    title = {}
    for i in range(len(TITLE_ITEMS)):
        title[i] = LOOP(*button(IMG_BTN_IDLE, i))
        title[10 + i] = LOOP(*button(IMG_BTN_SEL, i))
        title[20 + i] = ONCE(20 + i, 6, *button(IMG_BTN_OK, i))
    default = LOOP(op_image(IMG_MISSING, 16, 16))
    return act_file({120: title}, default)


def messages1():
    # msg1.bin holds message ids 0..127. 1 intro, 2 credits (read at start-up), 5 help.
    return {
        1: '序章。',
        2: '製作：開發團隊',
        5: '操作說明：點選畫面上的按鈕。',
    }


def misc():
    frame = [0] * 28
    frame[9] = int(os.environ.get("LOGO", "1"))      # 1: play the logo scene (5) at boot
    frame[10] = 4      # walk speed px/frame, must be > 0
    frame[15] = 0      # first stage of a new game
    frame[16] = -1     # demo stage: none
    frame[17] = -1     # < 0: show intro text (message 1) before stage [15]
    frame[27] = 10     # poison % per turn
    return misc_dat(
        stages=[stage_row()],                               # row 0 (issue 9 fills in the stages)
        rewards=[reward_row(0, 0)],                         # row 0
        classes=[class_row()],                              # row 0 = dummy (classId 0: no stats)
        frame_data=frame,
        icons=[shorts(0, 0, 0, 0)],
        portraits=[shorts(0, 0)],
    )


def lv_block():
    # s16 10, 10 x {base, spread, chance%}, then 0x7FFF (only a final 0x7FFF makes the roll count)
    return s16(10) + b''.join(shorts(1, 0, 100) for _ in range(10)) + END


def files():
    im = images()
    bins = {}
    for iid, png in im.items():
        assert 0 < iid < 384
        bins.setdefault((iid >> 7) + 1, {})[iid & 127] = png
    out = {
        'misc.dat': misc(),
        'color.dat': color_dat({}),
        'item.dat': offset_table_file({}, 'H'),
        'shops.dat': offset_table_file({}, 'H'),
        'skill.dat': offset_table_file({}, 'h'),
        'lv.dat': offset_table_file({}, 'H', empty=lv_block()),
        'ai.dat': offset_table_file({}, 'h', empty=shorts(8) + u8(100) + shorts(50) + u8(100) + END),
        'msg1.bin': message_bin(messages1()),
        'ACT1.bin': act1(),
    }
    for k, slots in sorted(bins.items()):
        out['image%d.bin' % k] = image_bin(slots)
    return out, im


# ---------------------------------------------------------------------------------------------
# 4. checks (ports of the Java readers) and main
# ---------------------------------------------------------------------------------------------

def rd16(b, o): return struct.unpack_from('<h', b, o)[0]
def rd32(b, o): return struct.unpack_from('<i', b, o)[0]


def check_image(bins, iid, png):
    buf = bins['image%d.bin' % ((iid >> 7) + 1)]
    off = iid & 127
    start = rd32(buf, 4 + off * 4)
    length = rd32(buf, 4 + (off + 1) * 4) - start
    start += rd32(buf, 0) * 4 + 4
    assert length > 0 and off < (buf[0] & 0xFF), iid
    assert buf[start:start + length] == png and b'PLTE' in png, iid


def check_act(buf, aid, pose, steps=40):
    """Runs a port of ScriptRunner.run over one pose; returns the (image, frameX, state) seen."""
    motion = aid & 127
    pos = 4 + rd32(buf, 0) * 4 + rd32(buf, motion * 4 + 4)
    pos += struct.unpack_from('<H', buf, pos + pose * 2)[0]
    off, seen, rep_left, rep, state = 0, [], 0, 0, 0
    img = velx = w = 0
    for _ in range(steps):
        if rep_left > 0:
            rep_left -= 1
            continue
        while True:
            op = buf[pos + off]
            if op == 3:
                img, w, _h = struct.unpack_from('<hhh', buf, pos + off + 2); velx = 0; off += 8
            elif op == 4:
                f = buf[pos + off + 2]; velx = w * f if f > 0 else 0; off += 3
            elif op == 5:
                rep = rep_left = struct.unpack_from('<b', buf, pos + off + 2)[0]; off += 3
            elif op == 6:
                off += 6
            elif op == 0x70:
                rep_left = rep; state |= 1; off = 0
                break
            elif op == 0x77:
                rep_left = rep; off = 0; break
            elif op == 0x7F:
                rep_left = rep; off += 2; break
            else:
                raise AssertionError('unexpected opcode %#x' % op)
        seen.append((img, velx, state))
    return seen


def check(out, im):
    for iid, png in im.items():
        check_image(out, iid, png)
    for name, data in out.items():
        assert b'\0' in data[:8000], name + ' would count as text'
        assert len(data) < 131072, name + ' too big for one read() of a compressed asset'
    act = out['ACT1.bin']
    for i in range(len(TITLE_ITEMS)):
        assert check_act(act, 120, i)[-1][:2] == (IMG_BTN_IDLE, i * BTN_W)
        assert check_act(act, 120, 10 + i)[-1][:2] == (IMG_BTN_SEL, i * BTN_W)
        assert check_act(act, 120, 20 + i)[-1][2] & 1, 'confirmed title pose must set the done bit'
    m = out['misc.dat']
    fd = m[rd16(m, 6) + 2: rd16(m, 6) + 30]
    assert fd[10] > 0


def main():
    dest = sys.argv[1] if len(sys.argv) > 1 else DEFAULT_OUT
    import loop                      # issue 9: the play loop's content (loop.py beside this file)
    out, im = loop.files()
    check(out, im)
    os.makedirs(dest, exist_ok=True)
    for name, data in sorted(out.items()):
        path = os.path.join(dest, name)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, 'wb') as f:
            f.write(data)
        print('%-12s %6d bytes' % (name, len(data)))


if __name__ == '__main__':
    main()
