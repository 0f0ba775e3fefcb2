"""Content for issue 9 (data for the whole play loop). Imported by gen.py; data, not code.

Story:
  prologue (message 1, menu state 60)
  stage 0  battle 1  map 1 (10x10 grass), units list 1: Hero (leader, spell Fire, carries a Potion),
           Soldier (melee), Archer (ranged, bow) against Bandit chief, Bandit, Bandit archer.
           Win: no enemy left, or round 3 reached -> talk cmd 31 (scene 200, stage 1).
           Lose: no player unit left -> talk cmd 32 (scene 1000, title).
  stage 1  camp map 2 (8x8 sand), stage flag 2 (camp mode): after a unit acts, talk 3 shows a
           message, sets the two shop lists (cmd 38/39), opens the camp system menu (cmd 110);
           Depart -> cmd 31 stage 2 (scene 30).
  stage 2  battle 2 map 3 (10x10 grass with a road), units list 3: the same three against
           Wolf leader, Wolf, Wolf archer.
           Win: no enemy left, or round 3 reached -> talk cmd 33 (scene 9999 credits, message 2).
           Lose: no player unit left -> cmd 32 (scene 1000).
"""
import struct
import zlib

import gen
from gen import (Img, shorts, s16, s32, u8, END, offset_table_file, misc_dat, stage_row,
                 class_row, reward_row, image_bin, message_bin, act_file, op_image, op_frame,
                 op_hold, op_offset, op_done, OP_YIELD, OP_RESTART, LOOP, ONCE, _chunk)

gen.FONT.setdefault('>', '01000 00100 00010 00001 00010 00100 01000')
gen.FONT.setdefault('+', '00000 00100 00100 11111 00100 00100 00000')

# ---------------------------------------------------------------------------------------------
# colours
# ---------------------------------------------------------------------------------------------
BLACK, WHITE = (0, 0, 0), (255, 255, 255)
NAVY, SKY, SLATE = (24, 40, 110), (150, 190, 255), (34, 52, 72)
GOLD, BROWN = (236, 188, 40), (70, 40, 0)
GREY, DARK, MID = (150, 150, 150), (30, 30, 30), (90, 90, 90)
GREEN, DKGREEN = (70, 160, 60), (35, 90, 30)
SAND, DKSAND = (214, 190, 120), (150, 120, 60)
ROAD, DKROAD = (170, 130, 90), (110, 80, 50)
RED, PINK, ORANGE = (200, 40, 40), (240, 140, 140), (250, 150, 40)
BLUE, LBLUE, YELLOW = (40, 90, 220), (140, 180, 255), (250, 230, 60)
PURPLE, CYAN = (150, 60, 200), (60, 200, 220)
KEY = (255, 0, 255)                 # transparent palette entry (tRNS)


def tpng(img):
    """Palette PNG whose palette entry 0 is transparent (tRNS)."""
    h = len(img.px)
    w = len(img.px[0])
    ihdr = struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0)
    plte = b''.join(bytes(c) for c in img.palette)
    raw = b''.join(b'\x00' + bytes(row) for row in img.px)
    return (b'\x89PNG\r\n\x1a\n' + _chunk(b'IHDR', ihdr) + _chunk(b'PLTE', plte)
            + _chunk(b'tRNS', b'\x00') + _chunk(b'IDAT', zlib.compress(raw, 9)) + _chunk(b'IEND', b''))


def solid(w, h, fill, word=None, ink=WHITE, edge=None, scale=1):
    im = Img(w, h, [fill, ink, edge or ink])
    if edge:
        im.frame(0, 0, w, h, 2)
    if word:
        im.text(word, 1, scale=scale)
    return im.png()


def cells(cw, ch, n, fill, words=None, ink=WHITE, edge=None):
    """A strip of n cells, each a framed box with an optional word."""
    im = Img(cw * n, ch, [fill, ink, edge or DARK])
    for i in range(n):
        im.frame(i * cw, 0, cw, ch, 2)
        if words and i < len(words) and words[i]:
            im.text(words[i], 1, cx=i * cw + cw // 2, cy=ch // 2)
    return im.png()


def diamond(im, cx, top, w, h, c):
    """Filled iso diamond w x h with its top corner at (cx, top)."""
    for y in range(h):
        d = y if y < h // 2 else h - 1 - y
        half = (d + 1) * w // h
        im.rect(cx - half, top + y, 2 * half, 1, c)


def tile_png(top, side):
    """32x24 iso block: a side band of 8 px under a 32x16 diamond."""
    im = Img(32, 24, [KEY, side, top])
    for y in range(8):
        # lower half of a diamond shifted down, the visible side of the block
        pass
    diamond(im, 16, 8, 32, 16, 1)
    im.rect(0, 8, 32, 8, 1)
    diamond(im, 16, 0, 32, 16, 2)
    return tpng(im)


# ---------------------------------------------------------------------------------------------
# images (ids < 128 -> image1.bin)
# ---------------------------------------------------------------------------------------------
# free ids used for data-chosen images
IMG_UNIT = {  # ACT motion -> (image id, word, side colours)
    1: (61, 'L', 'p'), 2: (62, 'M', 'p'), 3: (63, 'R', 'p'),
    4: (64, 'L', 'e'), 5: (65, 'M', 'e'), 6: (66, 'R', 'e'),
    7: (67, 'C', 'n'),                               # camp townsfolk (neutral)
}
IMG_CURSOR, IMG_PORTRAIT, IMG_SHOT, IMG_EFFECT, IMG_STATUS = 72, 73, 74, 79, 80
IMG_BTN_A, IMG_BTN_B, IMG_BTN_MENU = 81, 82, 83
IMG_SOFT = 84      # title-layer soft buttons: SKIP / OK / CANCEL / KNOB / CLOSE
IMG_ICON = 85      # item icon chr placeholder is a chr; this is a spare
UW, UH = 24, 32
SIDE_COLOURS = {
    'p': [BLUE, LBLUE, YELLOW, WHITE, GREY],
    'e': [RED, PINK, ORANGE, WHITE, GREY],
    'n': [DKGREEN, GREEN, YELLOW, WHITE, GREY],
}


def unit_strip(word, side):
    """5 cells of 24x32: idle, walk, attack, hit, dead; one solid box each, the kind's letter."""
    cols = SIDE_COLOURS[side]
    im = Img(UW * 5, UH, cols + [BLACK])
    for i in range(5):
        im.rect(i * UW, 0, UW, UH, i)
        im.frame(i * UW, 0, UW, UH, 5)
        im.text(word, 5, cx=i * UW + UW // 2, cy=UH // 2, scale=2)
    return im.png()


def images():
    im = {}
    # fade wipe: 5 frames of 32x32, a growing black square (rest transparent)
    f = Img(160, 32, [KEY, BLACK])
    for k in range(5):
        s = 8 * (k + 1) // 1 if k < 4 else 32
        s = min(32, [8, 16, 24, 28, 32][k])
        f.rect(k * 32 + (32 - s) // 2, (32 - s) // 2, s, s, 1)
    im[2] = tpng(f)
    im[8] = cells(11, 11, 4, NAVY, ['', 'P', 'E', 'R'])            # turn icons: ?, player, enemy, round
    im[11] = solid(24, 24, BLUE, 'S', edge=WHITE)                  # save slot icons
    im[12] = solid(24, 24, GREY, 'S', edge=WHITE)
    im[13] = solid(240, 160, NAVY, 'THE END', edge=GOLD, scale=2)  # ending picture
    im[14] = solid(16, 16, GOLD, '>', ink=BLACK)                   # dialog "next"
    im[15] = solid(48, 16, NAVY, 'QTY', edge=SKY)
    im[19] = cells(12, 24, 3, NAVY, None, edge=SKY)                # banner caps
    for i in (21, 22, 23):                                         # window 9-slice 36x36
        w = Img(36, 36, [NAVY, SKY, [SLATE, NAVY, DARK][i - 21]])
        w.rect(12, 12, 12, 12, 2)
        w.frame(0, 0, 36, 36, 1, 2)
        im[i] = w.png()
    im[24] = solid(11, 24, GOLD, None)                             # up/down arrows
    im[25] = solid(24, 11, GOLD, None)                             # left/right arrows
    im[26] = cells(40, 40, 1, SLATE, None, edge=SKY) if False else solid(40, 80, SLATE, None, edge=SKY)
    # image 27 is drawn at x -21 by the camp menu (whose frame spans 10-58), at +2 in the level-up
    # panel and centred in the situation panel (both 156 wide): 77 px ends at 56 in the first and
    # stays inside the other two
    im[27] = solid(77, 19, (60, 90, 160), None)                    # menu highlight bar
    im[31] = cells(12, 12, 8, NAVY, ['S', 'V', '', '', '', '', 'G', ''], edge=SKY)
    # command labels, 9 rows of 47x12
    rows = ['RESUME', 'END', 'SAVE', 'SOUND', 'SND ON', 'STATUS', 'TITLE', 'SND OFF', 'LOAD']
    c = Img(47, 108, [NAVY, WHITE, SKY])
    for i, word in enumerate(rows):
        c.frame(0, 12 * i, 47, 12, 2)
        c.text(word, 1, cx=23, cy=12 * i + 6)
    im[35] = c.png()
    c = Img(25, 52, [NAVY, WHITE, SKY])
    for i, word in enumerate(['ATK', 'SKL', 'ITM', 'END']):
        c.frame(0, 13 * i, 25, 13, 2)
        c.text(word, 1, cx=12, cy=13 * i + 6)
    im[36] = c.png()
    im[37] = solid(24, 16, BTN_OK, 'YES', ink=BLACK)
    im[38] = solid(24, 16, RED, 'NO')
    im[39] = solid(7, 8, GOLD, None)
    im[40] = cells(10, 10, 10, PURPLE, [str(i) for i in range(10)])
    # phase / result banners (widths 99, 103, 59, 60)
    # startBanner: 0/1 the player's and the enemy's turn, 2 stage clear (scene 200), 3 defeat
    for i, (wd, word, col) in enumerate([(99, 'PLAYER', BLUE), (103, 'ENEMY', RED),
                                         (59, 'VICTORY', GOLD), (60, 'LOSE', RED)]):
        im[41 + i] = solid(wd, 30, col, word, ink=BLACK if col == GOLD else WHITE, edge=WHITE)
    for i in range(45, 49):
        im[i] = solid(30, 30, [BLUE, RED, GOLD, RED][i - 45], None)
    im[50] = solid(480, 320, SLATE, 'ABOUT: A TACTICS GAME', scale=2)
    im[55] = solid(320, 300, SLATE, 'OPTIONS', edge=SKY, scale=2)
    im[58] = solid(16, 16, GOLD, '>', ink=BLACK)
    # map overlays, 32x32 each, a transparent field with one diamond
    for iid, col in [(92, RED), (93, LBLUE), (94, YELLOW), (95, WHITE), (97, ORANGE), (98, GREY)]:
        o = Img(32, 32, [KEY, col])
        diamond(o, 16, 8, 32, 16, 1) if iid != 95 else o.frame(2, 10, 28, 12, 1, 2)
        im[iid] = tpng(o)
    im[99] = solid(12, 12, GOLD, None)                             # gold coin
    im[100] = solid(32, 5, DARK, None)                             # gauge frame / fill
    im[101] = solid(28, 3, GREEN, None)
    im[102] = cells(14, 8, 4, GOLD, None)
    im[103] = solid(16, 16, YELLOW, None)
    im[104] = solid(160, 48, NAVY, None, edge=SKY)                 # unit info panel
    im[105] = cells(12, 11, 3, NAVY, ['H', 'M', 'E'])
    im[106] = solid(72, 6, DARK, None)
    im[107] = solid(24, 12, NAVY, 'EXP')
    # digit strips: 15 cells of 16x16 (d 0-9, + - x / :), big enough for every cell size
    digits = '0123456789+-X/:'
    for t in range(110, 117):
        d = Img(240, 16, [KEY, WHITE if t != 113 else YELLOW])
        dd = Img(240, 16, [KEY, WHITE])
        im[t] = tpng(d.text('', 1))
        # glyphs at 7px pitch (cells 7x7 / 7x8) and 12px pitch are both read; draw 7px glyphs
        g = Img(240, 16, [KEY, WHITE if t != 113 else YELLOW])
        for k, ch in enumerate(digits):
            g.text(ch, 1, cx=k * 7 + 3, cy=4)
            g.text(ch, 1, cx=k * 12 + 6, cy=11)
        im[t] = tpng(g)
    im[117] = tpng(Img(240, 32, [KEY, SKY]).rect(14, 0, 2, 12, 1).rect(46, 8, 2, 12, 1).rect(78, 4, 2, 12, 1))
    for i in range(120, 124):
        im[i] = solid(480, 120, [SKY, NAVY, SLATE, DKGREEN][i - 120], None)
    # data-chosen images
    for motion, (iid, word, side) in IMG_UNIT.items():
        im[iid] = unit_strip(word, side)
    arrow = Img(16, 14, [KEY, YELLOW])
    for y in range(14):
        half = 8 if y < 6 else max(1, 8 - (y - 5))
        arrow.rect(8 - half, y, 2 * half, 1, 1)
    im[IMG_CURSOR] = tpng(arrow)
    im[IMG_PORTRAIT] = solid(48, 48, BLUE, 'HERO', edge=WHITE)
    im[IMG_SHOT] = solid(8, 8, YELLOW, None)
    im[IMG_EFFECT] = tpng(Img(16, 16, [KEY, ORANGE]).rect(2, 2, 12, 12, 1))
    im[IMG_STATUS] = tpng(Img(16, 8, [KEY, PURPLE]).rect(0, 0, 16, 8, 1))
    im[IMG_BTN_A] = cells(40, 40, 2, BTN_OK, ['A', 'A'], ink=BLACK, edge=WHITE)
    im[IMG_BTN_B] = cells(40, 40, 2, RED, ['B', 'B'], edge=WHITE)
    im[IMG_BTN_MENU] = cells(60, 30, 2, NAVY, ['MENU', 'MENU'], edge=SKY)
    soft = Img(60 * 5, 30 * 2, [NAVY, WHITE, SKY, GOLD, BLACK])
    for i, word in enumerate(['SKIP', 'OK', 'CANCEL', 'KNOB', 'CLOSE']):
        soft.rect(i * 60, 30, 60, 30, 3)
        soft.frame(i * 60, 0, 60, 30, 2).frame(i * 60, 30, 60, 30, 2)
        soft.text(word, 1, cx=i * 60 + 30, cy=15)
        soft.text(word, 4, cx=i * 60 + 30, cy=45)
    im[IMG_SOFT] = soft.png()
    return im


BTN_OK = (60, 190, 80)


# ---------------------------------------------------------------------------------------------
# ACT scripts
# ---------------------------------------------------------------------------------------------
OP_HIT = bytes([0x10, 0])
DONE_POSE = 127


def show(img, w, h, frame, dx, dy):
    return op_image(img, w, h) + op_frame(frame) + op_offset(dx, dy)


def once_hit(frames, *ops):
    """Shown, hit trigger after `frames` frames, done `frames` frames later."""
    return b''.join(ops) + op_hold(frames) + OP_YIELD + OP_HIT + OP_YIELD + op_done(DONE_POSE) + OP_YIELD


def unit_poses(img):
    """The pose contract (assets.md §4, §21): idle/walk loop, actions end with 0x70."""
    cell = lambda f: show(img, UW, UH, f, -UW // 2, -24)
    p = {}
    for d in range(4):
        p[0 + d] = LOOP(cell(0))                       # idle
        p[4 + d] = LOOP(cell(1))                       # walk
        p[8 + d] = LOOP(cell(1))                       # hop
        p[12 + d] = ONCE(DONE_POSE, 2, cell(1))        # jump take-off
        p[16 + d] = LOOP(cell(1))                      # airborne
        p[20 + d] = ONCE(DONE_POSE, 2, cell(1))        # landing
        p[24 + d] = once_hit(4, cell(2))               # spell
        p[28 + d] = once_hit(4, cell(2))               # skill
        p[32 + d] = once_hit(4, cell(2))               # item / other
        p[36 + d] = ONCE(DONE_POSE, 6, cell(3))        # hit reaction
        p[40 + d] = LOOP(cell(0))
        p[44 + d] = once_hit(4, cell(2))               # attack / counter
        p[48 + d] = ONCE(DONE_POSE, 8, cell(4))        # death
    return p


def soft_button(col):
    """Title-layer soft buttons: ACT1/120 poses 38 CLOSE, 40 OK, 42 CANCEL, 52 KNOB, 60 SKIP (+1 pressed)."""
    return {0: col, 1: col}


def act1():
    BTN_W, BTN_H = gen.BTN_W, gen.BTN_H
    title = {}
    for i in range(len(gen.TITLE_ITEMS)):
        b = (op_image(gen.IMG_BTN_IDLE, BTN_W, BTN_H), op_frame(i), op_offset(-BTN_W // 2, 0))
        title[i] = LOOP(*b)
        title[10 + i] = LOOP(op_image(gen.IMG_BTN_SEL, BTN_W, BTN_H), op_frame(i), op_offset(-BTN_W // 2, 0))
        title[20 + i] = ONCE(20 + i, 6, op_image(gen.IMG_BTN_OK, BTN_W, BTN_H), op_frame(i),
                             op_offset(-BTN_W // 2, 0))
    for k, pose in enumerate([60, 40, 42, 52, 38]):
        for pressed in (0, 1):
            title[pose + pressed] = LOOP(op_image(IMG_SOFT, 60, 30) + op_frame(k)
                                         + bytes([0x0A, 0]) + shorts(k * 60, pressed * 30, 60, 30)
                                         + op_offset(0, 0))
    motions = {120: title}
    for motion, (iid, word, side) in IMG_UNIT.items():
        motions[motion] = unit_poses(iid)
    # touch buttons of the battle layout: ACT ids 20 (A), 22 (B), 24 (MENU); pose 1 = pressed
    for motion, (iid, w, h) in {20: (IMG_BTN_A, 40, 40), 22: (IMG_BTN_B, 40, 40),
                                24: (IMG_BTN_MENU, 60, 30)}.items():
        motions[motion] = {0: LOOP(show(iid, w, h, 0, -w // 2, -h // 2)),
                           1: LOOP(show(iid, w, h, 1, -w // 2, -h // 2))}
    # status overlays over units
    motions[103] = {}
    motions[106] = {}
    default = LOOP(op_image(IMG_STATUS, 16, 8) + op_offset(-8, -40))
    return act_file(motions, default)


def act5():
    motions = {
        80: {},                                                   # portraits
        100: {0: LOOP(show(IMG_CURSOR, 16, 14, 0, -8, 16))},  # map cursor (id 612)
        107: {},                                                  # projectile (id 619)
        108: {0: once_hit(4, show(IMG_EFFECT, 16, 16, 0, -8, -16))},  # skill/item effect (id 620)
    }
    for v in range(100):
        motions[80][v] = LOOP(show(IMG_PORTRAIT, 48, 48, 0, 0, 0))
    for v in range(128):
        motions[107][v] = LOOP(show(IMG_SHOT, 8, 8, 0, -4, -20))
    default = LOOP(show(IMG_EFFECT, 16, 16, 0, -8, -16))
    return act_file(motions, default)


def act_plain():
    return act_file({}, LOOP(show(IMG_EFFECT, 16, 16, 0, -8, -16)))


# ---------------------------------------------------------------------------------------------
# chr sheets (universal: 128 frames, each the whole sheet)
# ---------------------------------------------------------------------------------------------
def chr_file(png, w, h, frames=128, alt=()):
    """alt: one tuple of frames per further part, stacked under the first (the png is then
    (1 + len(alt)) h tall); those frames show that part instead of the first."""
    out = bytearray(10)
    parts = [(0, 0, 0, 0)] + [(0, k * h, w, h) for k in range(1 + len(alt))]
    out.append(len(parts))
    for x, y, pw, ph in parts:
        out += struct.pack('<hhHH', x, y, pw, ph)
    out.append(frames)
    for f in range(frames):
        out.append(1)
        out += struct.pack('<Hhh', next((k + 2 for k, fs in enumerate(alt) if f in fs), 1), 0, 0)
    out += struct.pack('<h', len(png)) + png
    return bytes(out)


CHR = {  # id: (w, h, colour, word)
    1: (24, 12, NAVY, 'LBL'), 2: (24, 12, SLATE, 'STAT'), 3: (24, 12, NAVY, 'HUD'),
    4: (16, 16, GOLD, 'C'), 13: (24, 12, NAVY, 'SAVE'), 5: (12, 12, PURPLE, 'I'),
}
# id: [(colour, word, frames)]: those frames show this box instead (GameView draws sheet 13's
# frames 9, 13 and 17 when saveMode is false, and 8, 14 and 15 when it is true; the battle
# command ring draws sheet 4's frames 0 attack, 3 skill, 4 skill unavailable, 5 item, 6 wait
# dimmed and frame + 7 for the selected one)
CHR_ALT = {13: [(NAVY, 'LOAD', (9, 13, 17))],
           4: [(RED, 'A', (0, 7)), (BLUE, 'S', (3, 10)), (MID, 'S', (4, 11)),
               (DKGREEN, 'I', (5, 12)), (BROWN, 'W', (6, 13))],
           # sheet 1: the camp menu's rows (updateSystemMenu index 0 the party's equipment screen,
           # 1 the shop choice, 2 save, 3 depart); the shop choice's rows 8 and 10
           # (startMapIntro 0 and 1: the lists of talk cmds 38 and 39, list 1 holding the
           # weapons) and their headings messageIndex * 2 + 9; 21 after the total price
           1: [(BLUE, 'EQP', (0,)), (DKGREEN, 'SHOP', (1,)), (PURPLE, 'SAVE', (2,)), (RED, 'GO', (3,)),
               (BROWN, 'WPN', (8, 9)), (MID, 'ITEM', (10, 11)), (NAVY, 'GOLD', (21,))],
           # sheet 2: 1 the equipment screen's heading; 2 after a count (the member of the party,
           # each side's units), 12 px before the situation panel's next swatch (its trailing
           # spaces keep it left); tabs 49/50 shopMode 0 buy, 1 sell, 47/40 equipTab 0 items, 1
           # the weapon and armour slots, 37/38 a unit's lists 0 and 1 (flags 0x400 skills, 0x800
           # magic); 35 drawn over the chosen tab; 3-11 beside level, attack, defense, magic,
           # magicDefense, speed, evasion, hit, moveRange (drawUnitPanel, drawLevelUpPanel); 15/16
           # the weapon and armour rows; 24-32 the bonus of attack..speed, maxHp, maxEnergy (as
           # removeEquipStats takes them off); 27 is also a floating number of zero (a miss).
           # The stat labels end in spaces to sit left: the map's unit panel draws 3, 4 and 5
           # with their values 10 px on
           2: [(BLUE, 'EQP', (1,)), (None, 'U  ', (2,)), (DKGREEN, 'BUY', (49,)), (RED, 'SELL', (50,)),
               (DKGREEN, 'ITEM', (47,)), (BROWN, 'GEAR', (40,)), (BLUE, 'SKL', (37,)),
               (PURPLE, 'MAG', (38,)), (None, None, (35,)), (SLATE, 'LV  ', (3,)),
               (SLATE, 'ATK ', (4, 24)), (SLATE, 'DEF ', (5, 25)), (SLATE, 'MAG ', (6, 26)),
               (SLATE, 'RES ', (7, 27)), (SLATE, 'SPD ', (8, 30)), (SLATE, 'EVA ', (9, 29)),
               (SLATE, 'HIT ', (10, 28)), (SLATE, 'MOV ', (11,)), (SLATE, 'WPN', (15,)),
               (SLATE, 'ARM', (16,)), (SLATE, 'HP  ', (31,)), (SLATE, 'MP  ', (32,))],
           # sheet 3: the situation panel's rows 0 and 1 with the stage's conditions (misc.dat
           # icons, win: no enemy left or round 3, lose: no unit of ours left) 3 and 4 under them;
           # 2 the level-up panel's heading; 11 between an old and a new value (its trailing
           # spaces keep the mark left, clear of a 3-digit new value)
           3: [(BLUE, 'WIN', (0,)), (RED, 'LOSE', (1,)), (NAVY, 'ROUT', (3,)), (NAVY, 'FALL', (4,)),
               (NAVY, 'LVUP', (2,)), (None, '>  ', (11,))]}
# portraits (misc.dat table 12, row = classId): class -> (colour, letter), sheet PORTRAIT + class
PORTRAIT = 20
PORTRAITS = {1: (BLUE, 'H'), 2: (BLUE, 'S'), 3: (BLUE, 'A'), 4: (RED, 'C'), 5: (RED, 'B'),
             6: (RED, 'R'), 7: (RED, 'L'), 8: (RED, 'W'), 9: (RED, 'X'), 10: (DKGREEN, 'K')}
CHR.update({PORTRAIT + k: (12, 12, col, word) for k, (col, word) in PORTRAITS.items()})


def chr_stack(w, h, fill, word, alt):
    """word over each alt part's word, each laid out as solid() lays out its word in a w x h box.
    A part whose colour is None is transparent (tpng): its word alone, or a 1-px outline when its
    word is None."""
    boxes = [(fill, word)] + [(col, alt_word) for col, alt_word, frames in alt]
    clear = [KEY] if None in (c for c, _ in boxes) else []
    fills = [c for c in dict.fromkeys(c for c, _ in boxes) if c not in (fill, None)]
    im = Img(w, len(boxes) * h, clear + [fill, WHITE, WHITE] + fills)
    ink = im.palette.index(WHITE)
    for k, (col, s) in enumerate(boxes):
        im.rect(0, k * h, w, h, im.palette.index(col or KEY))
        if s is None:
            im.frame(0, k * h, w, h, ink)
            continue
        im.text(s, ink, cy=k * h + (h - 7) // 2 + 3)
    return tpng(im) if clear else im.png()


# ---------------------------------------------------------------------------------------------
# maps
# ---------------------------------------------------------------------------------------------
def lzss_literal(data):
    out = bytearray()
    for i in range(0, len(data), 8):
        chunk = data[i:i + 8]
        out.append((1 << len(chunk)) - 1 if len(chunk) < 8 else 0xFF)
        out += chunk
    return bytes(out)


def map_file(W, H, cells_, tileset=1, objset=1, tw=32, th=16, pitch=8):
    """cells_: function (x, y) -> (height, tile, terrain)."""
    stacks = {}
    lookup = bytearray()
    refs = bytearray()
    terrain = bytearray()
    for y in range(H):
        for x in range(W):
            hgt, tile, ter = cells_(x, y)
            # one stack per cell, never shared: Camera.drawMap draws a cell's units, cursor and
            # marks only while the cell index is below the stack data's length
            st = bytes([hgt, hgt, tile]) if hgt else bytes([0])
            refs += struct.pack('<h', len(lookup))
            lookup += st
            terrain.append(ter)
    unpacked = bytes(refs) + bytes(lookup)
    packed = lzss_literal(unpacked)
    tpacked = lzss_literal(bytes(terrain))
    hdr = bytearray(22)
    hdr[2], hdr[3], hdr[4], hdr[5], hdr[6], hdr[7], hdr[8] = tileset, objset, W, H, tw, th, pitch
    return (bytes(hdr) + struct.pack('<ii', len(unpacked), len(packed)) + packed
            + struct.pack('<HH', len(terrain), len(tpacked)) + tpacked)


def maps():
    def battle1(x, y):
        if (x, y) in ((4, 4), (5, 4), (4, 5)):
            return (2, 2, 0)          # a small hill (tile 2, height 2)
        return (1, 1, 0)

    def camp(x, y):
        return (1, 3, 0)

    def battle2(x, y):
        if x == 5:
            return (1, 4, 0)          # road
        return (1, 1, 0)
    return {1: map_file(10, 10, battle1), 2: map_file(8, 8, camp), 3: map_file(10, 10, battle2)}


def til_file(entries):
    index = [0xFFFF] * 256
    body = bytearray()
    for t, png in sorted(entries.items()):
        index[t] = len(body)
        body += struct.pack('<H', len(png)) + png
    return struct.pack('<256H', *index) + bytes(body)


def pak():
    tiles = {1: tile_png(GREEN, DKGREEN), 2: tile_png(ROAD, DKROAD), 3: tile_png(SAND, DKSAND),
             4: tile_png(GREY, MID)}
    return {'pak/1.til': til_file(tiles), 'pak/1.obj': struct.pack('<256H', *([0] + [0xFFFF] * 255)) + bytes(6)}  # slot 0 is never read


# ---------------------------------------------------------------------------------------------
# units (maps.dat) and classes (misc.dat)
# ---------------------------------------------------------------------------------------------
F_PLAYER, F_ENEMY, F_NEUTRAL, F_CLASS, F_LEADER = 1, 4, 2, 64, 0x80
# items
IT_POTION, IT_SWORD, IT_ARMOUR, IT_FIRE, IT_BOW, IT_CLAW, IT_STAFF, IT_HEAL = 2, 3, 4, 5, 6, 7, 8, 9


def unit_rec(uid, cls, x, y, face, act, flags, preset=1, param=0):
    rec = bytearray(18)
    struct.pack_into('<h', rec, 0, uid)
    rec[2] = cls
    struct.pack_into('<hh', rec, 3, x, y)
    rec[8] = face
    struct.pack_into('<h', rec, 9, act)
    rec[14] = preset
    struct.pack_into('<H', rec, 15, flags)
    rec[17] = param
    return s16(1) + bytes(rec)


def maps_dat():
    party = lambda xs: [
        unit_rec(1, 1, *xs[0], 1, 1, F_PLAYER | F_CLASS | F_LEADER),   # Hero: leader, Fire, Potion
        unit_rec(2, 2, *xs[1], 1, 2, F_PLAYER | F_CLASS),              # Soldier: melee
        unit_rec(3, 3, *xs[2], 1, 3, F_PLAYER | F_CLASS),              # Archer: ranged
    ]
    lists = {
        1: party([(2, 6), (3, 7), (1, 7)]) + [
            unit_rec(101, 4, 7, 2, 2, 4, F_ENEMY | F_CLASS | F_LEADER),
            unit_rec(102, 5, 3, 5, 2, 5, F_ENEMY | F_CLASS),
            unit_rec(103, 6, 6, 1, 2, 6, F_ENEMY | F_CLASS),
        ],
        2: party([(3, 4), (4, 5), (2, 5)]),
        3: party([(3, 7), (4, 7), (2, 8)]) + [
            unit_rec(111, 7, 8, 1, 2, 4, F_ENEMY | F_CLASS | F_LEADER),   # far side: round 1 is
            unit_rec(112, 8, 7, 1, 2, 5, F_ENEMY | F_CLASS),             # spent approaching
            unit_rec(113, 9, 8, 2, 2, 6, F_ENEMY | F_CLASS),
        ],
    }
    return offset_table_file({k: b''.join(v) + END for k, v in lists.items()}, 'h')


def classes():
    # hit 150 for all: every blow lands (hit minus evasion stays above 100), so a play goes one way
    def row(hp, mp, atk, df, mag, mdf, hit, ev, spd, move, side, level=1, weapon=0, armour=0,
            item1=0, item2=0, skills=(), ai_type=0, ai_mode=0, drop=(0, 0), rank=1):
        # c8 power (AI target kinds 4/5): the attack; c14 weapon level 1
        cols = dict(c0=hp, c1=mp, c2=0, c3=0, c4=atk, c5=df, c6=mag, c7=mdf, c8=atk, c9=hit, c10=ev,
                    c11=spd, c13=move, c14=1, c15=side, c16=level, c17=ai_type, c18=drop[0], c19=drop[1],
                    c20=weapon, c21=armour, c22=item1, c23=item2, c24=rank, c34=ai_mode)
        for k, (sid, lv) in enumerate(skills):
            cols['c%d' % (26 + k)] = sid
            cols['c%d' % (30 + k)] = lv
        return cols
    table = [
        {},                                                                    # 0 dummy
        row(60, 20, 24, 8, 14, 6, 150, 5, 10, 4, 0, weapon=IT_SWORD, item1=IT_POTION,
            skills=[(IT_FIRE, 1), (IT_HEAL, 1)], rank=2),                      # 1 Hero
        row(55, 0, 22, 10, 2, 2, 150, 5, 8, 4, 0, weapon=IT_SWORD, armour=IT_ARMOUR),   # 2 Soldier
        row(40, 0, 20, 5, 2, 2, 150, 10, 12, 4, 0, weapon=IT_BOW),             # 3 Archer
        row(30, 0, 10, 4, 2, 2, 150, 5, 8, 3, 1, weapon=IT_CLAW, ai_mode=1, drop=(0, 50)),  # 4 Bandit chief
        row(18, 0, 8, 2, 2, 2, 150, 5, 8, 3, 1, level=4, weapon=IT_CLAW, ai_mode=1, drop=(IT_POTION, 0)),  # 5 Bandit (a kill at level 1 is a level-up)
        row(15, 0, 8, 2, 2, 2, 150, 5, 8, 3, 1, weapon=IT_BOW, ai_mode=1, drop=(0, 20)),   # 6 Bandit archer
        row(32, 0, 11, 4, 2, 2, 150, 5, 8, 3, 1, weapon=IT_CLAW, ai_mode=1, drop=(0, 80)),  # 7 Wolf leader
        row(20, 0, 9, 2, 2, 2, 150, 5, 8, 3, 1, weapon=IT_CLAW, ai_mode=1, drop=(0, 30)),   # 8 Wolf
        row(16, 0, 9, 2, 2, 2, 150, 5, 8, 3, 1, weapon=IT_BOW, ai_mode=1, drop=(0, 30)),    # 9 Wolf archer
        row(30, 0, 1, 1, 1, 1, 150, 0, 5, 0, 2, weapon=0),                      # 10 Shopkeeper
    ]
    # c12: each class's own skill.dat list, numbered as the class
    return [class_row(c12=k, **cols) for k, cols in enumerate(table)]


# ---------------------------------------------------------------------------------------------
# item.dat / shops.dat / skill.dat
# ---------------------------------------------------------------------------------------------
def op(code, fmt, v):
    return s16(code) + struct.pack('<' + fmt, v)


def item(flags, name, price=0, rng=(1, 1, 0), area=None, mp=0, use=0, hp=0, atk=0, df=0, mag=0,
         icon=(5, 0), anim=0):
    r = op(2, 'h', flags) + op(74, 'h', name) + op(4, 'b', rng[0]) + op(5, 'B', rng[1])
    optional = lambda *ops: b''.join(op(code, fmt, v) for code, fmt, v in ops if v)
    r += optional((15, 'B', rng[2]), (3, 'i', price))
    if area:
        r += op(7, 'b', area[0]) + op(8, 'B', area[1])
    r += optional((10, 'h', mp), (11, 'B', use), (20, 'h', hp), (73, 'h', anim), (23, 'h', atk),
                  (24, 'h', df), (25, 'h', mag))
    r += op(71, 'h', icon[0]) + op(72, 'B', icon[1])
    return r + END


def items():
    # Item flags: 0x100 weapon/physical, 0x800 magic, 0x1000 ranged, 8 = harms the target (the
    # value is negated and a damage number pops up), 1 = heals
    return {
        1: item(0x100 | 8, 10, rng=(1, 1, 0)),                                    # bare attack
        IT_POTION: item(1, 11, price=10, rng=(0, 1, 0), area=(0, 0), use=1, hp=30, anim=TALK_EFFECT),
        IT_SWORD: item(0x100 | 8, 12, price=50, rng=(1, 1, 0), atk=5),
        IT_ARMOUR: item(0x200, 13, price=40, rng=(0, 0, 0), df=3),
        IT_FIRE: item(0x800 | 8, 14, rng=(2, 3, 0), area=(0, 0), mp=4, mag=10, anim=TALK_EFFECT),
        IT_BOW: item(0x100 | 0x1000 | 8, 15, price=60, rng=(2, 3, 2), atk=4),
        IT_CLAW: item(0x100 | 8, 16, rng=(1, 1, 0), atk=2),
        IT_STAFF: item(0x100 | 8, 17, price=30, rng=(1, 1, 0), atk=1),
        IT_HEAL: item(0x800 | 1, 18, rng=(2, 2, 0), area=(0, 0), mp=3, hp=20, anim=TALK_EFFECT),
    }


def shop_list(ids):
    return b''.join(s16(1) + s32(i) for i in ids) + END


def shops():
    return {1: shop_list([IT_POTION, IT_SWORD, IT_ARMOUR, IT_BOW, IT_STAFF]),
            2: shop_list([IT_POTION, IT_ARMOUR])}


def skills():
    # list 1 (the Hero's class): Fire from level 1 and Heal at level 2, both in list 1 (spells, as the
    # class columns give them), so a level-up keeps both and shows Heal as the new-level entry
    return {1: shorts(10, 1, 1, IT_FIRE) + shorts(10, 2, 1, IT_HEAL) + END}


# ---------------------------------------------------------------------------------------------
# messages (msg1.bin: ids 0..127)
# ---------------------------------------------------------------------------------------------
MSG_B1_START, MSG_CAMP, MSG_B2_START = 20, 21, 22


def messages():
    return {
        1: '序章%N邊境的村莊遭到盜賊襲擊。%N年輕的劍士帶著同伴出發了。',
        2: '製作人員%N%N企劃：開發團隊%N程式：開發團隊%N美術：暫代圖%N%N感謝遊玩',
        5: '操作說明%N方向鍵移動游標，A 鍵確定，B 鍵取消。%P選單鍵打開系統選單。',
        10: '攻擊', 11: '藥草：回復 30 HP', 12: '鐵劍：攻擊 +5', 13: '皮甲：防禦 +3',
        14: '火球：魔法攻擊', 15: '短弓：遠距離攻擊', 16: '爪', 17: '木杖', 18: '治癒：回復 20 HP',
        MSG_B1_START: '擊退盜賊！（或堅守到第三回合）',
        MSG_CAMP: '營地。可以在商店買東西，整理裝備後出發。',
        MSG_B2_START: '狼群來襲！',
    }


# ---------------------------------------------------------------------------------------------
# talks.dat
# ---------------------------------------------------------------------------------------------
class Script:
    """Builds one talks.dat script with labels; jump targets are absolute offsets in the file."""

    def __init__(self):
        self.ops = []          # (bytes or ('jump', opcode, prefix, label))
        self.labels = {}

    def raw(self, *b):
        self.ops.append(bytes(b))
        return self

    def cmd(self, code, payload=b''):
        self.ops.append(s16(code) + payload)
        return self

    def label(self, name):
        self.labels[name] = sum(1 for _ in self.ops)
        self.ops.append(('label', name))
        return self

    def jump_if(self, code, flag, name):
        self.ops.append(('jump', s16(code) + u8(flag) + b'\0', name))
        return self

    def goto(self, name):
        self.ops.append(('jump', s16(1), name))
        return self

    def build(self, base):
        pos = base
        where = {}
        for o in self.ops:
            if isinstance(o, tuple) and o[0] == 'label':
                where[o[1]] = pos
            elif isinstance(o, tuple):
                pos += len(o[1]) + 4
            else:
                pos += len(o)
        out = bytearray()
        for o in self.ops:
            if isinstance(o, tuple) and o[0] == 'label':
                continue
            if isinstance(o, tuple):
                out += o[1] + s32(where[o[2]])
            else:
                out += o
        return bytes(out)


def count_le(team_pow, n, flag):  # cmd 16: visible units of team 2**team_pow <= n -> flag
    return s16(16) + bytes([team_pow, n]) + s16(flag)


def round_ge(r, flag):            # cmd 17
    return s16(17) + bytes([r]) + s16(flag)


def battle_check(win_flag, lose_flag, round_flag, win_cmd):
    s = Script()
    s.ops.append(count_le(2, 0, win_flag))
    s.ops.append(round_ge(2, round_flag))
    s.ops.append(count_le(0, 0, lose_flag))
    s.jump_if(2, lose_flag, 'lose')
    s.jump_if(2, win_flag, 'win')
    s.jump_if(2, round_flag, 'win')
    s.cmd(32767)
    s.label('win')
    s.ops.append(win_cmd)
    s.cmd(32767)
    s.label('lose')
    s.cmd(32)
    s.cmd(32767)
    return s


def depart_script():
    # The camp map (stage flag 2) runs the system menu itself; its Depart starts this talk
    # (stage column c10): the next battle's opening line, then stage 2 (scene 30).
    s = Script()
    s.cmd(40, bytes([0, MSG_B2_START, 0]))   # message box, speaker 0
    s.cmd(41)                                 # wait for it to close
    s.cmd(31, bytes([2, 0]))
    s.cmd(32767)
    return s


def effect_script():
    # A skill's or item's effect (item op 73): one effect with a hit trigger on each target, then
    # a few yielding no-ops (cmd 34 adds 0) while it plays and hits.
    s = Script()
    s.cmd(95, s16(620) + bytes([0, 1]))
    for _ in range(10):
        s.cmd(34, bytes([0]))
    s.cmd(32767)
    return s


TALK_EFFECT = 5


def talks():
    scripts = {
        TALK_EFFECT: effect_script(),
        # battle 1: win -> the camp's shop lists 1 and 2 (system menu item 1), stage 1 via scene 200
        2: battle_check(1, 2, 3, s16(38) + bytes([1]) + s16(39) + bytes([2]) + s16(31) + bytes([1, 1])),
        3: depart_script(),
        4: battle_check(4, 5, 6, s16(33)),                      # battle 2: win -> credits
    }
    n = 256
    out = bytearray(2 * n)
    body = bytearray(END)                                       # id 0 / unused ids -> end
    offs = {}
    for tid, sc in sorted(scripts.items()):
        base = 2 * n + len(body)
        offs[tid] = base
        body += sc.build(base)
    for t in range(n):
        struct.pack_into('<h', out, 2 * t, offs.get(t, 2 * n))
    return bytes(out + body)


# ---------------------------------------------------------------------------------------------
# misc.dat
# ---------------------------------------------------------------------------------------------
def misc():
    import os
    frame = [0] * 28
    frame[9] = int(os.environ.get('LOGO', '1'))
    frame[10] = 4
    frame[15] = 0
    frame[16] = -1
    frame[17] = -1
    frame[27] = 10
    stages = [
        stage_row(number=1, map_id=1, units=1, cam_x=4, cam_y=4, reward=1, icons=0, flags=0, c9=0, c10=2),
        stage_row(number=2, map_id=2, units=2, cam_x=3, cam_y=4, reward=0, icons=0, flags=2, c9=0, c10=3),
        stage_row(number=3, map_id=3, units=3, cam_x=3, cam_y=7, reward=2, icons=0, flags=0, c9=0, c10=4),
    ]
    # GameView.initGame reads reward columns 0 (exp, shared by the allies) and 1 (gold) as plain
    # unsigned shorts, so they are stored as they are (not inverted as gen.reward_row does)
    plain = lambda exp, gold, items=(0, 0, 0), counts=(0, 0, 0): shorts(exp, gold, *items, *counts)
    rewards = [plain(0, 0), plain(60, 200, items=(IT_POTION, IT_BOW, 0), counts=(2, 1, 0)), plain(60, 300)]
    return misc_dat(stages=stages, rewards=rewards, classes=classes(), frame_data=frame,
                    icons=[shorts(3, 3, 3, 4)],  # the situation panel's two conditions: sheet 3 frames 3, 4
                    portraits=[shorts(PORTRAIT + k if k in PORTRAITS else 5, 0) for k in range(16)])


def files():
    im = dict(gen.images())
    im.update(images())
    bins = {}
    for iid, png in im.items():
        bins.setdefault((iid >> 7) + 1, {})[iid & 127] = png
    out = {
        'misc.dat': misc(),
        'color.dat': gen.color_dat({}),
        'item.dat': offset_table_file(items(), 'H'),
        'shops.dat': offset_table_file(shops(), 'H'),
        'skill.dat': offset_table_file(skills(), 'h'),
        'lv.dat': offset_table_file({}, 'H', empty=gen.lv_block()),
        'ai.dat': offset_table_file({}, 'h', empty=shorts(8) + u8(100) + shorts(50) + u8(100) + END),
        'msg1.bin': message_bin(messages()),
        'maps.dat': maps_dat(),
        'talks.dat': talks(),
        'ACT1.bin': act1(),
        'ACT5.bin': act5(),
    }
    for k in (2, 3, 4, 6, 7, 8):
        out['ACT%d.bin' % k] = act_plain()
    for k in (1, 2, 3):
        out['image%d.bin' % k] = image_bin(bins.get(k, {}))
    for mid, data in maps().items():
        out['map/%d.map' % mid] = data
    out.update(pak())
    for cid, (w, h, col, word) in CHR.items():
        if cid in CHR_ALT:
            alt = CHR_ALT[cid]
            out['pak/%d.chr' % cid] = chr_file(chr_stack(w, h, col, word, alt), w, h,
                                               alt=[frames for _, _, frames in alt])
            continue
        out['pak/%d.chr' % cid] = chr_file(solid(w, h, col, word), w, h)
    return out, im
