#!/usr/bin/env python3
"""Writes the game's resource pack src/main/resources/13.

All numbers are little-endian. The pack: u16 count, (count + 1) u32 offsets from
the end of the offset table, then the entries (an entry may be empty).

    0        tables, each a u16 count and its elements: shapeOffsets (s16 x, y
             pairs), palette (s32 colours), bulletTypes (s16 sprite numbers),
             the font's glyph map (s16, Sprite.loadGlyphMap), paths (s16 records:
             keyCount, then tick, x, y per key) and hints (u16 length + UTF-8)
    1..7     level records; level n is entry levelEntries[n] (Actor), so 1, 2 and 3 here
    8..14    tile map of level entry e at 7 + e: u16 cols, u16 rows, a byte per
             16 x 16 tile (0 empty, 25 solid, 26 ladder, 27 and 28 slopes rising
             right and left)
    15..36   sprite i (Game.sprites[i]) at 15 + i, in the format of Sprite.load
    37..68   sound s at 37 + s, WAV

Level records are the ones Actor.decodeEntity reads (kind byte first, lengths in
RECORD_LENGTHS) and 6-byte level objects [30][type][a s16][b s16] that
Game.decodeCommand reads. All sprites are placeholders: coloured boxes, with
marker points and attack boxes where Actor and Game ask for them.

Run:  python3 data/make_pack.py      (writes the pack, then checks it)
"""
import math
import os
import struct

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources', '13')

ENTRY_COUNT = 69
SPRITE_BASE = 15          # sprite i is entry 15 + i
SOUND_BASE = 37           # sound s is entry 37 + s
TILE = 16


# ---------------------------------------------------------------- writer ---

class Writer:
    """Little-endian byte writer."""

    def __init__(self):
        self.buf = bytearray()

    def u8(self, v):
        assert 0 <= v <= 255, v
        self.buf += struct.pack('<B', v)

    def s8(self, v):
        self.buf += struct.pack('<b', v)

    def u16(self, v):
        self.buf += struct.pack('<H', v)

    def s16(self, v):
        self.buf += struct.pack('<h', v)

    def u32(self, v):
        self.buf += struct.pack('<I', v)

    def s32(self, v):
        self.buf += struct.pack('<i', v)

    def raw(self, b):
        self.buf += b

    def __len__(self):
        return len(self.buf)

    def data(self):
        return bytes(self.buf)


# ---------------------------------------------------------------- sprites ---

# Sprite flags (Sprite.load)
F_IMAGES = 8              # image modules draw from pixel data (with F_PALETTE)
F_WIDE = 1024             # piece offsets, boxes and bounds are 16-bit
F_BOXES = 32768           # box data per composed frame
F_PALETTE = 0x1000000     # palettes and pixel data follow the animations

# Module types
M_IMAGE = 0
M_RECT = 254              # filled rectangle, ARGB colour
M_MARKER = 253            # marker point (invisible), Sprite.getAnchorPoints

PALETTE_FORMAT = 21781    # 16-bit colours, bit 15 = opaque
RLE = 10225               # byte > 127: run of (byte - 128) x palette[next]; else one pixel


def rect(x, y, w, h, argb):
    return ('rect', x, y, w, h, argb)


def mark(x, y):
    return ('mark', x, y)


class SpriteBuilder:
    """Modules, composed frames (pieces + boxes), animation frames, animations."""

    def __init__(self, boxes=True):
        self.flags = F_WIDE | (F_BOXES if boxes else 0)
        self.modules = []         # (type, argb, w, h)
        self.frames = []          # (pieces, boxes); piece = (module, x, y)
        self.frame_ids = {}
        self.anims = []           # [(frame, ms, dx, dy)]
        self.palette = None       # list of 16-bit colours
        self.pixels = None        # RLE data per module

    def module(self, mtype, w, h, argb=0):
        key = (mtype, argb, w, h)
        if key not in self.modules:
            self.modules.append(key)
        return self.modules.index(key)

    def _pieces(self, parts):
        pieces = []
        for p in parts:
            if p[0] == 'rect':
                _, x, y, w, h, argb = p
                pieces.append((self.module(M_RECT, w, h, argb), x, y))
            elif p[0] == 'mark':
                pieces.append((self.module(M_MARKER, 0, 0), p[1], p[2]))
            else:                                   # ('image', module, x, y)
                pieces.append((p[1], p[2], p[3]))
        return tuple(pieces)

    def frame(self, parts, boxes=()):
        """Composed frame from rect/mark parts; identical frames are shared."""
        key = (self._pieces(parts), tuple(boxes))
        if key not in self.frame_ids:
            self.frame_ids[key] = len(self.frames)
            self.frames.append(key)
        return self.frame_ids[key]

    def set_frame(self, index, parts, boxes=()):
        """Puts a composed frame at a fixed index (empty frames fill any hole)."""
        while len(self.frames) <= index:
            self.frames.append(((), ()))
        self.frames[index] = (self._pieces(parts), tuple(boxes))

    def anim(self, frames):
        """frames: [(composed frame, ms)] or [(frame, ms, dx, dy)]."""
        self.anims.append([tuple(f) + (0, 0) if len(f) == 2 else tuple(f) for f in frames])
        return len(self.anims) - 1

    def _bounds(self, pieces):
        if not pieces:
            return 0, 0, 0, 0
        x0 = min(x for _, x, _ in pieces)
        y0 = min(y for _, _, y in pieces)
        x1 = max(x + self.modules[m][2] for m, x, _ in pieces)
        y1 = max(y + self.modules[m][3] for m, _, y in pieces)
        return x0, y0, x1 - x0, y1 - y0

    def data(self):
        w = Writer()
        w.u8(0)
        w.u8(0)                         # two format bytes, not read by Sprite.load
        w.u32(self.flags)
        w.u16(len(self.modules))
        for mtype, argb, mw, mh in self.modules:
            w.u8(mtype)
            if mtype == M_RECT:
                w.u32(argb)
            w.u8(mw)                    # 8-bit sizes (flag 16 clear)
            w.u8(mh)
        pieces = [p for f in self.frames for p in f[0]]
        w.u16(len(pieces))
        for m, x, y in pieces:
            w.u8(m & 255)
            w.s16(x)
            w.s16(y)
            w.u8((m >> 8 & 3) << 6)
        if self.flags & F_BOXES:
            boxes = [b for f in self.frames for b in f[1]]
            w.u16(len(boxes))
            for b in boxes:
                for v in b:
                    w.s16(v)
        w.u16(len(self.frames))
        first = 0
        for f_pieces, f_boxes in self.frames:
            w.u8(len(f_pieces))
            w.u8(0)
            w.u16(first)
            if self.flags & F_BOXES:
                w.u8(len(f_boxes))
            first += len(f_pieces)
        for f_pieces, _ in self.frames:            # bounds (flag 4096 clear)
            for v in self._bounds(f_pieces):
                w.s16(v)
        tiles = [t for a in self.anims for t in a]
        w.u16(len(tiles))
        for frame, ms, dx, dy in tiles:
            assert frame < 1024 and 0 < ms <= 255
            w.u8(frame & 255)
            w.u8(ms)
            w.s8(dx)
            w.s8(dy)
            w.u8((frame >> 8 & 3) << 6)
        w.u16(len(self.anims))
        first = 0
        for a in self.anims:
            assert 0 < len(a) < 256
            w.u8(len(a))
            w.u8(0)
            w.u16(first)
            first += len(a)
        if self.flags & F_PALETTE:
            w.u16(PALETTE_FORMAT)
            w.u8(1)                                 # one palette
            w.u8(len(self.palette))
            for c in self.palette:
                w.u16(c)
            w.u16(RLE)
            for d in self.pixels:                   # one block per module, 16-bit size
                w.s16(len(d))
                w.raw(d)
        return w.data()


def shade(argb, f):
    """The colour with its RGB scaled by f, kept opaque."""
    r, g, b = (argb >> 16) & 255, (argb >> 8) & 255, argb & 255
    return 0xFF000000 | min(255, int(r * f)) << 16 | min(255, int(g * f)) << 8 | min(255, int(b * f))


WHITE = 0xFFFFFFFF
LOOP_MS = 150             # looping animations: 2 frames of 150 ms
ONCE_MS = 80              # one-shot animations: 1 frame of 80 ms (attacks: 2 frames)


def actor_sheet(colour, count, body, loops=(), attacks=(), attack_box=None, markers=None,
                shapes=None, shots=(), two_frames=(), extra=None, timings=None):
    """An actor sheet with animations 0 .. count-1.

    body        (x, y, w, h) rectangle relative to the actor's position
    loops       animations played looping: 2 frames of LOOP_MS
    attacks     2 frames of ONCE_MS, each with box 0 = attack_box
    markers     {animation: (x, y)}: a marker point in every frame
    shapes      {animation: (x, y, w, h)} replacing body
    shots       animations drawn as a small 6 x 6 box centred on the position
    two_frames  one-shot animations that get 2 frames
    extra       {animation: [parts]} added to every frame
    timings     {animation: (ms, ...)} frame times replacing the above
    others      one-shot: 1 frame of ONCE_MS
    """
    markers = markers or {}
    shapes = shapes or {}
    extra = extra or {}
    timings = timings or {}
    s = SpriteBuilder()
    for a in range(count):
        if a in shots:
            c = shade(colour, 1.6)
            s.anim([(s.frame([rect(-3, -3, 6, 6, c)]), 100),
                    (s.frame([rect(-2, -2, 4, 4, c)]), 100)])
            continue
        x, y, bw, bh = shapes.get(a, body)
        face = rect(x + bw - 6, y + 2, 4, 4, WHITE)      # shows which way the actor faces
        if a in attacks:
            n, ms = 2, ONCE_MS
        elif a in loops:
            n, ms = 2, LOOP_MS
        elif a in two_frames:
            n, ms = 2, ONCE_MS
        else:
            n, ms = 1, ONCE_MS
        times = timings.get(a, (ms,) * n)
        frames = []
        for k, ms in enumerate(times):
            parts = [rect(x, y, bw, bh, shade(colour, 1.0 - 0.2 * k)), face]
            boxes = ()
            if a in attacks:
                bx, by, abw, abh = attack_box
                parts.append(rect(bx, by + abh // 2 - 2, abw, 4, WHITE))   # the "blade"
                boxes = (attack_box,)
            parts += extra.get(a, [])
            if a in markers:
                parts.append(mark(*markers[a]))
            frames.append((s.frame(parts, boxes), ms))
        s.anim(frames)
    return s


def player_sheet():
    """Sprite 0: the player (kind 7) and the shooter ship (kind 47, animations 0..9)."""
    loops = {0, 1, 2, 3, 4,                    # idle, 0 + mode
             20, 21, 22, 27, 28, 29, 32, 34,   # ladder, fall, hang loops
             44, 45, 72, 73, 74, 75, 77, 83, 84, 99, 116}
    attacks = {58, 59, 60, 61, 62, 63, 64, 65}  # states 23 (58), 30 (59..61), 33 (61 + mode)
    hand = (12, -40)                           # hand / muzzle: shot (55), grappling hand (66..71)
    muzzle = (0, -68)                          # the ship's gun (kind 47 fires from 0..9)
    markers = {a: muzzle for a in range(10)}
    markers.update({a: hand for a in (24, 55, 66, 67, 68, 69, 70, 71)})
    crouch = (-12, -32, 24, 32)
    shapes = {42: crouch, 43: crouch, 45: crouch, 49: crouch}
    return actor_sheet(0xFF3060FF, 117, (-10, -68, 20, 68), loops=loops, attacks=attacks,
                       attack_box=(4, -64, 34, 64), markers=markers, shapes=shapes,
                       shots={101}, timings={55: (120, 100)})  # state 24 fires on frame 0 only: it outlasts a frame


def grabber_sheet(colour):
    """Sprites 1 and 13: kind 8. Animation 2 carries the arm's marker; frame 9 is the hook."""
    s = actor_sheet(colour, 8, (-10, -20, 20, 20), loops={0}, two_frames={2, 5},
                    markers={2: (8, -16)})
    s.set_frame(9, [rect(-4, -4, 8, 8, shade(colour, 1.5))])     # drawn at the arm's end
    return s


def thrower_sheet():
    """Sprite 2: kind 9. 17 throws (marker), 20 is its shot."""
    return actor_sheet(0xFF40C040, 21, (-10, -24, 20, 24), loops={15, 16}, two_frames={17},
                       markers={17: (8, -20)}, shots={20})


def grabbing_enemy_sheet():
    """Sprite 3: kind 26, a 50 x 20 box."""
    return actor_sheet(0xFFE08020, 17, (-25, -20, 50, 20), loops={0, 1, 7, 8, 13, 14, 16})


def launcher_sheet():
    """Sprite 4: kind 22, a 24 x 12 pad."""
    return actor_sheet(0xFF20C0C0, 7, (-12, -12, 24, 12), loops={0, 3})


def soldier_sheet():
    """Sprite 14: kinds 40 (0..7), 41 (8..11), 42 (12..18) and their shots 34, 36."""
    loops = {0, 1, 5, 8, 9, 12, 13, 14, 15, 16, 17, 18}
    crouch = (-9, -24, 18, 24)
    markers = {2: (10, -30), 6: (10, -16), 10: (10, -36),
               14: (12, -30), 15: (12, -34), 16: (12, -38), 17: (12, -26), 18: (12, -22)}
    return actor_sheet(0xFFE03030, 40, (-9, -42, 18, 42), loops=loops, attacks={7, 11},
                       attack_box=(4, -40, 40, 30), markers=markers,
                       shapes={5: crouch, 6: crouch}, shots={34, 36})


def boss_sheet():
    """Sprite 21: kind 92. Actor reads the beam hotspot of composed frame `animator.frame`
    (0 or 1), so the idle frames 0 and 1 carry it too; frame 42 is the body box, tall enough
    for the gun's shots (54 px above the shooter's feet)."""
    body = (-16, -64, 32, 64)
    beam = (12, -30)
    s = actor_sheet(0xFFC00060, 20, body, loops={0, 1, 19},
                    markers={a: beam for a in (0, 5, 6, 7, 8, 9)})
    assert len(s.frames) <= 42
    s.set_frame(42, [rect(*body, 0xFFC00060)])
    return s


def follower_sheet():
    """Sprite 8: kind 46, 24 x 24 centred."""
    return actor_sheet(0xFFA0A0FF, 1, (-12, -12, 24, 24), loops={0})


def turret_sheet():
    """Sprite 9: kind 48. 0..7 aim in sector d (angle d * 32 + 16), 8..15 fire, 16 death."""
    extra, markers = {}, {}
    for d in range(8):
        a = 2 * math.pi * (d * 32 + 16) / 256
        tx, ty = round(12 * math.cos(a)), round(12 * math.sin(a))
        barrel = [rect(tx - 2, ty - 2, 4, 4, WHITE)]
        extra[d] = extra[d + 8] = barrel
        markers[d + 8] = (tx, ty)
    return actor_sheet(0xFF808000, 17, (-10, -10, 20, 20), loops=set(range(8)),
                       two_frames=set(range(8, 16)), markers=markers, extra=extra)


def prop_sheet():
    """Sprite 10: kind 57, 0 idle, 1 destroyed (the level record names them)."""
    return actor_sheet(0xFFA06030, 2, (-10, -20, 20, 20), loops={0}, two_frames={1})


EFFECT_COLOURS = [0xFFFFFFFF, 0xFFFF4040, 0xFFFFA020, 0xFFFFFF40, 0xFF40FF40, 0xFF40FFFF,
                  0xFF4080FF, 0xFFC040FF]


def effects_sheet():
    """Sprite 7: effects 0..17, 2 short frames of a small box each."""
    s = SpriteBuilder()
    for a in range(18):
        c = EFFECT_COLOURS[a % len(EFFECT_COLOURS)]
        s.anim([(s.frame([rect(-4, -4, 8, 8, c)]), 60),
                (s.frame([rect(-6, -6, 12, 12, shade(c, 0.7))]), 60)])
    return s


def shots_sheet():
    """Sprite 15: shots, bullets and drops, animations 0..10 (looping)."""
    s = SpriteBuilder()
    for a in range(11):
        c = EFFECT_COLOURS[(a + 3) % len(EFFECT_COLOURS)]
        s.anim([(s.frame([rect(-3, -3, 6, 6, c)]), 100),
                (s.frame([rect(-2, -2, 4, 4, shade(c, 0.8))]), 100)])
    return s


# ---- tiles ----

T_EMPTY, T_SOLID, T_LADDER, T_SLOPE_R, T_SLOPE_L = 0, 25, 26, 27, 28
TILE_CODES = 29


def rgb555(r, g, b, opaque=True):
    return (0x8000 if opaque else 0) | (r >> 3) << 10 | (g >> 3) << 5 | (b >> 3)


def rle(indices):
    """Compression 10225 of a list of palette indices (all < 128)."""
    out = bytearray()
    i = 0
    while i < len(indices):
        n = 1
        while i + n < len(indices) and indices[i + n] == indices[i] and n < 127:
            n += 1
        out += bytes([indices[i]]) if n == 1 else bytes([128 + n, indices[i]])
        i += n
    return bytes(out)


def tile_sheet():
    """Sprite 5: composed frame t draws tile code t at (0, 0)."""
    s = SpriteBuilder(boxes=False)
    s.flags |= F_PALETTE | F_IMAGES
    s.palette = [rgb555(0, 0, 0, opaque=False),  # 0 transparent
                 rgb555(139, 90, 43),            # 1 brown: solid
                 rgb555(230, 200, 40),           # 2 yellow: ladder
                 rgb555(128, 128, 128)]          # 3 grey: slopes
    n = TILE
    images = {
        T_SOLID: [1] * (n * n),
        T_LADDER: [2] * (n * n),
        # rising to the right: solid from the bottom-left to the top-right diagonal
        T_SLOPE_R: [3 if x >= n - 1 - y else 0 for y in range(n) for x in range(n)],
        # rising to the left: solid from the top-left to the bottom-right diagonal
        T_SLOPE_L: [3 if x <= y else 0 for y in range(n) for x in range(n)],
    }
    s.pixels = []
    module_of = {}
    for code, pix in images.items():
        module_of[code] = len(s.modules)
        s.modules.append((M_IMAGE, 0, n, n))
        s.pixels.append(rle(pix))
    for t in range(TILE_CODES):
        parts = [('image', module_of[t], 0, 0)] if t in module_of else []
        s.set_frame(t, parts)
    for t in range(TILE_CODES):                  # animation t shows tile t
        s.anim([(t, 100)])
    return s


# ---- font ----

# 3 x 5 glyphs, one octal digit per row (4 = left, 2 = middle, 1 = right column).
# Lower case letters use the upper case shapes.
GLYPHS = {
    '!': '22202', '"': '55000', '#': '57575', '$': '36236', '%': '51245', '&': '25253',
    "'": '22000', '(': '12221', ')': '42224', '*': '05250', '+': '02720', ',': '00024',
    '-': '00700', '.': '00002', '/': '11244', '0': '75557', '1': '26227', '2': '71747',
    '3': '71317', '4': '55711', '5': '74717', '6': '74757', '7': '71122', '8': '75757',
    '9': '75717', ':': '02020', ';': '02024', '<': '12421', '=': '07070', '>': '42124',
    '?': '71302', '@': '75747', 'A': '25755', 'B': '65656', 'C': '34443', 'D': '65556',
    'E': '74647', 'F': '74644', 'G': '34553', 'H': '55755', 'I': '72227', 'J': '11152',
    'K': '55655', 'L': '44447', 'M': '57755', 'N': '65555', 'O': '25552', 'P': '65644',
    'Q': '25563', 'R': '65655', 'S': '34216', 'T': '72222', 'U': '55557', 'V': '55552',
    'W': '55775', 'X': '55255', 'Y': '55222', 'Z': '71247', '[': '64446', '\\': '44211',
    ']': '31113', '^': '25000', '_': '00007', '`': '42000', '{': '32623', '|': '22222',
    '}': '62326', '~': '00360',
}
FONT_SCALE = 2            # a glyph pixel is 2 x 2
FONT_ADVANCE = 8
SPACE_ADVANCE = 6
FONT_ASCENT = 2           # line height = ascent + 14
GLYPH_SLOTS = 64          # hash slots of the glyph map (code % 64)


def font_sheet():
    """Sprite 6: composed frame c - 32 is the glyph of ASCII c (32..126).
    Piece 0 of each frame is a marker whose x is the advance width. Frame 0 (space)
    also holds the metrics read by loadGlyphMap: topOffset = -y(piece 0) = 0,
    ascent = y(piece 2) - y(piece 1)."""
    s = SpriteBuilder(boxes=False)
    s.set_frame(0, [mark(SPACE_ADVANCE, 0), mark(0, 0), mark(0, FONT_ASCENT)])
    for code in range(33, 127):
        rows = GLYPHS[chr(code).upper()]
        parts = [mark(FONT_ADVANCE, 0)]
        for r, digit in enumerate(rows):
            bits = [(int(digit) >> (2 - c)) & 1 for c in range(3)]
            c = 0
            while c < 3:                              # one rectangle per run of pixels
                if bits[c]:
                    e = c
                    while e < 3 and bits[e]:
                        e += 1
                    parts.append(rect(c * FONT_SCALE, r * FONT_SCALE,
                                      (e - c) * FONT_SCALE, FONT_SCALE, WHITE))
                    c = e
                else:
                    c += 1
        s.set_frame(code - 32, parts)
    for f in range(len(s.frames)):                    # one animation per glyph
        s.anim([(f, 100)])
    return s


def glyph_map():
    """The short[] for Sprite.loadGlyphMap: [slots, (code, frame) per slot, then
    (slot, pairs, (code, frame) x pairs) for codes that share a slot]."""
    slots = [[] for _ in range(GLYPH_SLOTS)]
    for code in range(32, 127):
        slots[code % GLYPH_SLOTS].append((code, code - 32))
    out = [GLYPH_SLOTS]
    for entries in slots:
        out += list(entries[0]) if entries else [-1, 1]
    for i, entries in enumerate(slots):
        if len(entries) > 1:
            out += [i, len(entries) - 1]
            for code, frame in entries[1:]:
                out += [code, frame]
    return out


def map_glyph(table, code):
    """Python copy of Sprite.mapGlyph over the table (for the self-check)."""
    count = table[0]
    slot = code % count
    if table[1 + 2 * slot] == code:
        return table[2 + 2 * slot]
    i = 1 + 2 * count
    while i < len(table):
        target, pairs = table[i], table[i + 1]
        for p in range(pairs):
            c, f = table[i + 2 + 2 * p], table[i + 3 + 2 * p]
            if target == slot and c == code:
                return f
        i += 2 + 2 * pairs
    return 1


# ---------------------------------------------------------------- tables ---

PATHS = [
    # path 0: kind 46, a small loop over 100 ticks (view coordinates)
    [(0, 160, 60), (25, 200, 100), (50, 160, 140), (75, 120, 100), (100, 160, 60)],
    # path 1: kind 48, 64 pixels right and back (offsets from its p3, p4)
    [(0, 0, 0), (50, 64, 0), (100, 0, 0)],
]

HINTS = ['Hint %d' % i for i in range(20)]
HINTS[16] = 'Press 5 to break free when grabbed!'

PALETTE = [0x000000, 0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF00FF, 0x00FFFF,
           0x808080, 0xC0C0C0, 0x800000, 0x008000, 0x000080, 0x808000, 0x800080, 0x008080,
           0xFF8000, 0x80FF00, 0x0080FF, 0xFF0080, 0x8000FF, 0x00FF80, 0x404040, 0xA0A0A0,
           0xF8D8B0, 0x603010, 0x3060FF, 0xE03030, 0x40C040, 0xE08020, 0x20C0C0, 0xC00060,
           0xFFFFC0, 0xFFFF00, 0xFFC000, 0xC0FFFF, 0x102040, 0x204080, 0xFFE0E0, 0xE0FFE0]
assert len(PALETTE) == 40 and PALETTE[33] == 0xFFFF00

BULLET_TYPES = [15, 15, 15, 15, 15, 15]          # Game.sprites index of each shot sheet
SHAPE_OFFSETS = [0, 0] * 12                      # (x, y) per shape


def tables_entry():
    w = Writer()
    w.u16(len(SHAPE_OFFSETS))
    for v in SHAPE_OFFSETS:
        w.s16(v)
    w.u16(len(PALETTE))
    for v in PALETTE:
        w.s32(v)
    w.u16(len(BULLET_TYPES))
    for v in BULLET_TYPES:
        w.s16(v)
    gm = glyph_map()
    w.u16(len(gm))
    for v in gm:
        w.s16(v)
    flat = []
    for keys in PATHS:
        flat.append(len(keys))
        for k in keys:
            flat += k
    w.u16(len(flat))
    for v in flat:
        w.s16(v)
    w.u16(len(HINTS))
    for h in HINTS:
        b = h.encode('utf-8')
        w.u16(len(b))
        w.raw(b)
    return w.data()


# ---------------------------------------------------------------- sounds ---

def silent_wav(seconds=0.1, rate=8000):
    """PCM 8-bit mono, all samples at the midpoint 128."""
    n = int(seconds * rate)
    fmt = struct.pack('<HHIIHH', 1, 1, rate, rate, 1, 8)
    return (b'RIFF' + struct.pack('<I', 4 + 8 + len(fmt) + 8 + n) + b'WAVE'
            + b'fmt ' + struct.pack('<I', len(fmt)) + fmt
            + b'data' + struct.pack('<I', n) + b'\x80' * n)


SOUNDS = [2, 16, 20, 28]


# ---------------------------------------------------------------- maps ---

class TileMap:
    def __init__(self, cols, rows):
        self.cols, self.rows = cols, rows
        self.t = bytearray(cols * rows)

    def fill(self, c0, r0, c1, r1, code):
        """Columns c0..c1 and rows r0..r1, both included."""
        for r in range(r0, r1 + 1):
            for c in range(c0, c1 + 1):
                self.t[r * self.cols + c] = code

    def at(self, c, r):
        return self.t[r * self.cols + c]

    def data(self):
        w = Writer()
        w.u16(self.cols)
        w.u16(self.rows)
        w.raw(bytes(self.t))
        return w.data()


# ---------------------------------------------------------------- levels ---

RECORD_LENGTHS = {7: 7, 8: 21, 9: 13, 22: 13, 26: 10, 40: 10, 41: 10, 42: 10,
                  46: 17, 47: 7, 48: 12, 57: 12, 92: 11, 30: 6}

OBJ_ANCHOR, OBJ_ROPE, OBJ_PLATFORM_H, OBJ_PLATFORM_V, OBJ_CHECKPOINT, OBJ_WAKE_ROW, OBJ_MOVE_DOWN, OBJ_START_MODE = 1, 2, 3, 4, 5, 6, 7, 8


class Level:
    """Level records, one writer per kind; lengths match Actor.decodeEntity."""

    def __init__(self):
        self.w = Writer()
        self.group = 0
        self.placed = []          # (name, kind, x, y) for the report and the checks

    def _start(self, kind, name=None, x=None, y=None, grounded=False):
        self.mark = len(self.w)
        self.kind = kind
        self.w.u8(kind)
        if kind != 30:
            self.w.s16(self.group)
            self.group += 1
        if name:
            self.placed.append((name, kind, x, y, grounded))

    def _end(self):
        assert len(self.w) - self.mark == RECORD_LENGTHS[self.kind], self.kind

    def _xy(self, x, y):
        self.w.s16(x)
        self.w.s16(y)

    def ship(self):
        self._start(47, 'ship (the player: no kind 7)', 120, 240)
        self._xy(0, 0)
        self._end()

    def player(self, x, y):
        self._start(7, 'player start', x, y, True)
        self._xy(x, y)
        self._end()

    def grabber(self, x, y, type_, p5=0):
        self._start(8, 'grabber kind 8 type %d' % type_, x, y, True)
        self._xy(x, y)
        self.w.u8(type_)
        for p in (0, 0, p5, 0, 0, 0):           # p3..p8 (p5 is shifted left by 4)
            self.w.s16(p)
        self.w.u8(0)                            # p9
        self._end()

    def thrower(self, x, y, w, h, face_left):
        self._start(9, 'thrower kind 9 (patrol box %d x %d)' % (w, h), x, y, True)
        self._xy(x, y)
        self.w.s16(w)
        self.w.s16(h)
        self.w.u8(0)
        self.w.u8(1 if face_left else 0)
        self._end()

    def launcher(self, x, y, vx, vy, delay=-1):
        self._start(22, 'launcher kind 22 (vx %d, vy %d)' % (vx, vy), x, y, True)
        self._xy(x, y)
        self.w.s16(vx)
        self.w.s16(vy)
        self.w.s16(delay)
        self._end()

    def grabbing_enemy(self, x, y, rng):
        self._start(26, 'grabbing enemy kind 26 (range %d)' % rng, x, y, True)
        self._xy(x, y)
        self.w.s16(rng)
        self.w.u8(0)
        self._end()

    def soldier(self, kind, x, y, rng, p4=0):
        self._start(kind, 'enemy kind %d (range %d)' % (kind, rng), x, y, True)
        self._xy(x, y)
        self.w.s16(rng)
        self.w.u8(p4)
        self._end()

    def follower(self, path, sprite, wake_row, p10=0, p11=0, p5=0, p6=0, p7=-1, p8=10, p9=0):
        self._start(46, 'follower kind 46 (path %d, wakes at row %d)' % (path, wake_row))
        self.w.s16(p10)
        self.w.s16(p11)
        self.w.s16(0)
        self.w.s8(path)
        self.w.u8(p5)
        self.w.s8(p6)
        self.w.u8(0)
        self.w.u8(sprite)
        self.w.s8(p7)
        self.w.s8(p8)
        self.w.u8(p9)
        self._end()
        self.obj(OBJ_WAKE_ROW, wake_row, 0)

    def turret(self, x, y, path, sprite, hp=20):
        name = 'turret kind 48 (%s)' % ('fires' if path < 0 else 'path %d' % path)
        self._start(48, name, x, y)
        self._xy(x, y)                          # p3, p4: where it is drawn
        self.w.s8(path)
        self.w.u8(0)
        self.w.u8(sprite)
        self.w.u8(0)                            # p5
        self.w.u8(hp)                           # p6
        self._end()
        self.obj(OBJ_MOVE_DOWN, 0, 0)           # files it in the actor grid where it is

    def prop(self, x, y, sprite, anim=0, death_anim=1, hp=16):
        self._start(57, 'prop kind 57', x, y, True)
        self._xy(x, y)
        self.w.u8(anim)
        self.w.u8(0)
        self.w.u8(sprite)
        self.w.u8(death_anim)
        self.w.u8(hp)
        self._end()

    def boss(self, x, y, w, h):
        self._start(92, 'boss kind 92 (moves %d x %d)' % (w, h), x, y, True)
        self._xy(x, y)
        self.w.s16(w)
        self.w.s16(h)
        self._end()

    def obj(self, type_, a, b, name=None):
        self._start(30, name, a, b)
        self.w.u8(type_)
        self.w.s16(a)
        self.w.s16(b)
        self._end()

    def data(self):
        return self.w.data()


def level1():
    """120 x 30 tiles. The main floor's surface is row 22 (y = 352)."""
    m = TileMap(120, 30)
    FLOOR = 22
    m.fill(0, FLOOR, 119, 29, T_SOLID)              # floor along the bottom
    m.fill(0, 0, 0, 29, T_SOLID)                    # left wall
    m.fill(119, 0, 119, 29, T_SOLID)                # right wall (boss area)
    m.fill(14, 20, 15, 21, T_SOLID)                 # low wall, 32 px (x 224..255)
    m.fill(22, 21, 44, 21, T_SOLID)                 # step up to y 336 (x 352..719)
    for i in range(3):                              # slope up x 480..527, down x 592..639
        m.fill(30 + i, 20 - i, 30 + i, 20 - i, T_SLOPE_R)
        m.fill(30 + i, 21 - i, 30 + i, 21, T_SOLID)
        m.fill(37 + i, 18 + i, 37 + i, 18 + i, T_SLOPE_L)
        m.fill(37 + i, 19 + i, 37 + i, 21, T_SOLID)
    m.fill(33, 18, 36, 21, T_SOLID)                 # plateau y 288 (x 528..591)
    m.fill(46, 12, 62, 12, T_SOLID)                 # higher floor y 192 (x 736..1007)
    m.fill(50, 12, 50, 21, T_LADDER)                # ladder up to it (x 800..815)
    m.fill(68, 16, 73, 16, T_SOLID)                 # floating block y 256..271 (x 1088..1183)
    m.fill(80, FLOOR, 91, 25, T_EMPTY)              # gap (x 1280..1471) to the lower area y 416
    m.fill(91, FLOOR, 91, 25, T_LADDER)             # ladder out of the lower area (x 1456..1471)
    m.fill(86, 11, 86, 11, T_SOLID)                 # block the rope hangs from

    lv = Level()
    lv.player(72, 352)
    lv.grabber(560, 288, 0)                         # on the plateau
    lv.launcher(680, 336, 120, 420)                 # throws the player toward the higher floor
    lv.grabber(760, 192, 5, p5=4)                   # on the higher floor
    lv.grabbing_enemy(880, 352, 96)                 # under the higher floor
    lv.thrower(920, 192, 64, -48, face_left=True)   # on the higher floor
    lv.prop(1000, 352, 10)
    lv.obj(OBJ_PLATFORM_V, 1032, 248, 'vertical platform (48 x 8, y 248..344)')
    lv.soldier(40, 1110, 352, 96)                   # under the floating block
    lv.obj(OBJ_ANCHOR, 1232, 200, 'anchor')
    lv.obj(OBJ_PLATFORM_H, 1296, 352, 'horizontal platform (48 x 8, x 1296..1392)')
    lv.obj(OBJ_ROPE, 1384, 192, 'swing rope (96 long)')
    lv.soldier(41, 1320, 416, 96)                   # in the lower area
    lv.obj(OBJ_CHECKPOINT, 1520, 352, 'checkpoint')
    lv.soldier(42, 1600, 352, 64)
    lv.boss(1680, 352, 160, 0)                      # boss area x 1600..1903
    return m, lv


def level2():
    """60 x 20 tiles, floor surface row 17 (y = 272). The player has the gun; the gun fires
    54 px above the feet, so the soldier stands on a block 32 px high where the shots reach it."""
    m = TileMap(60, 20)
    m.fill(0, 17, 59, 19, T_SOLID)
    m.fill(0, 0, 0, 19, T_SOLID)
    m.fill(59, 0, 59, 19, T_SOLID)
    m.fill(22, 15, 31, 16, T_SOLID)                 # block y 240..271 (x 352..511)
    lv = Level()
    lv.obj(OBJ_START_MODE, 1, 0, 'start mode 1: the player has the gun')
    lv.player(48, 272)
    lv.soldier(40, 432, 240, 64)
    lv.boss(700, 272, 160, 0)
    return m, lv


def level3():
    """The shooter stage: 15 x 80 tiles (240 x 1280), one screen wide. The ship (kind 47) is the
    player, in screen space; the view starts at the bottom and scrolls up. Turrets and the
    followers' wake rows are in level pixels, the followers' paths in screen pixels."""
    m = TileMap(15, 80)
    for r in range(2, 80, 10):                      # blocks at the sides show the scrolling
        m.fill(0, r, 0, r + 1, T_SOLID)
        m.fill(14, r + 5, 14, r + 6, T_SOLID)
    lv = Level()
    lv.ship()
    lv.follower(0, 8, wake_row=58)
    lv.turret(60, 1060, -1, 9)                      # in view at the start; one at a time after it
    lv.turret(180, 800, -1, 9)
    lv.follower(0, 8, wake_row=40, p6=100)
    lv.turret(60, 560, -1, 9)
    lv.turret(40, 320, 1, 9)                        # moves on path 1
    lv.turret(200, 120, -1, 9)
    return m, lv


# ---------------------------------------------------------------- pack ---

SPRITES = {
    0: player_sheet, 1: lambda: grabber_sheet(0xFFB040E0), 2: thrower_sheet,
    3: grabbing_enemy_sheet, 4: launcher_sheet, 5: tile_sheet, 6: font_sheet,
    7: effects_sheet, 8: follower_sheet, 9: turret_sheet, 10: prop_sheet,
    13: lambda: grabber_sheet(0xFF8040A0), 14: soldier_sheet, 15: shots_sheet, 21: boss_sheet,
}


def container(entries):
    w = Writer()
    w.u16(len(entries))
    off = 0
    for e in entries:
        w.u32(off)
        off += len(e)
    w.u32(off)
    for e in entries:
        w.raw(e)
    return w.data()


def build():
    entries = [b''] * ENTRY_COUNT
    entries[0] = tables_entry()
    levels = {1: level1(), 2: level2(), 3: level3()}
    for n, (m, lv) in levels.items():
        entries[n] = lv.data()                       # levelEntries[1] = 1, levelEntries[2] = 2
        entries[7 + n] = m.data()
    sheets = {i: make() for i, make in SPRITES.items()}
    for i, s in sheets.items():
        entries[SPRITE_BASE + i] = s.data()
    for s in SOUNDS:
        entries[SOUND_BASE + s] = silent_wav()
    return container(entries), levels, sheets


# ---------------------------------------------------------------- checks ---

def read_container(pack):
    count = struct.unpack_from('<H', pack, 0)[0]
    offs = struct.unpack_from('<%dI' % (count + 1), pack, 2)
    base = 2 + 4 * (count + 1)
    assert offs[0] == 0 and offs[-1] == len(pack) - base
    assert all(a <= b for a, b in zip(offs, offs[1:]))
    return [pack[base + a:base + b] for a, b in zip(offs, offs[1:])]


def walk_records(data):
    kinds, pos = [], 0
    while pos < len(data):
        kind = data[pos]
        assert kind in RECORD_LENGTHS, 'unknown kind %d at %d' % (kind, pos)
        kinds.append(kind)
        pos += RECORD_LENGTHS[kind]
    assert pos == len(data), 'records overrun the entry'
    return kinds


def stands_on_floor(mapdata, x, y):
    cols, rows = struct.unpack_from('<HH', mapdata, 0)
    tiles = mapdata[4:]
    below = tiles[(y // TILE) * cols + x // TILE]
    above = tiles[((y - 1) // TILE) * cols + x // TILE]
    return y % TILE == 0 and below == T_SOLID and above in (T_EMPTY, T_LADDER)


def check(pack):
    entries = read_container(pack)
    assert len(entries) == ENTRY_COUNT
    for n in (1, 2, 3):
        kinds = walk_records(entries[n])
        assert (7 in kinds and 92 in kinds) != (n == 3)
        if n == 1:
            for k in (8, 9, 22, 26, 40, 41, 42, 57, 92):
                assert k in kinds, k
        if n == 3:
            assert kinds[0] == 47 and kinds.count(48) >= 4 and 7 not in kinds
            i = kinds.index(46)
            assert kinds[i + 1] == 30 and entries[n][sum(RECORD_LENGTHS[k] for k in kinds[:i + 1]) + 1] == 6
        print('level %d: %d records, %d bytes: %s' % (n, len(kinds), len(entries[n]), kinds))
    for n in range(4, 8):
        assert not entries[n]
    for i in SPRITES:
        assert entries[SPRITE_BASE + i], 'sprite %d empty' % i
    for s in SOUNDS:
        assert entries[SOUND_BASE + s][:4] == b'RIFF'
    gm = glyph_map()
    for code in range(32, 127):
        assert map_glyph(gm, code) == code - 32
    print('pack: %d entries, %d bytes; sprites %s; sounds %s' %
          (len(entries), len(pack), sorted(SPRITES), SOUNDS))


def main():
    pack, levels, sheets = build()
    os.makedirs(os.path.dirname(OUT), exist_ok=True)
    with open(OUT, 'wb') as f:
        f.write(pack)
    with open(OUT, 'rb') as f:
        check(f.read())
    for n, (m, lv) in levels.items():
        mapdata = m.data()
        for name, kind, x, y, grounded in lv.placed:
            if grounded:
                assert stands_on_floor(mapdata, x, y), (n, name, x, y)
    for i, s in sorted(sheets.items()):
        print('sprite %2d: %3d animations, %3d composed frames, %2d modules, %5d bytes'
              % (i, len(s.anims), len(s.frames), len(s.modules), len(s.data())))
    for n, (m, lv) in levels.items():
        print('level %d map %d x %d tiles (%d x %d px)' % (n, m.cols, m.rows, m.cols * TILE, m.rows * TILE))
        for name, kind, x, y, _ in lv.placed:
            where = 'x %5d  y %5d' % (x, y) if x is not None else '(view coordinates)'
            print('   %-45s %s' % (name, where))


if __name__ == '__main__':
    main()
