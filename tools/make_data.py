# Stands in for the game's data files: writes placeholder data (one-colour images, tiny MIDI tunes,
# a short story on two maps and two packs) into src/main/resources/.
# Run from the repo root: python3 tools/make_data.py. The readers named are GameScreen methods
# (Monster reads the character sprites and tables 5 and 6).
import os, struct, zlib

OUT = 'src/main/resources/'


def be(n):  # 4-byte big-endian int
    return struct.pack('>I', n)


def L(b):  # body with its 4-byte big-endian length in front (readBigEndianInt)
    return be(len(b)) + b


def utf(s):  # DataInputStream.readUTF: 2-byte big-endian length, then the (modified) UTF-8 bytes
    b = s.encode()
    return struct.pack('>H', len(b)) + b


def block(entries):  # seekEntry: count byte, then id byte, 2-byte LE length, body; ids 1, 2, ...
    if isinstance(entries, list):
        entries = dict(enumerate(entries, 1))
    return bytes([len(entries)]) + b''.join(bytes([i]) + struct.pack('<H', len(e)) + e for i, e in entries.items())


def png(w, h, rgb, inside=None):  # Image.createImage: PNG, RGBA, one colour; inside(x, y) False = clear
    a = bytes([rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, 255])
    rows = b''.join(b'\0' + b''.join(a if inside is None or inside(x, y) else b'\0' * 4 for x in range(w)) for y in range(h))
    chunk = lambda t, d: be(len(d)) + t + d + be(zlib.crc32(t + d))
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0)) + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b'')


def diamond(w, h):  # mask of the diamond inscribed in w x h
    return lambda x, y: abs(2 * x + 1 - w) * h + abs(2 * y + 1 - h) * w <= w * h


def midi(notes):  # Manager.createPlayer(stream, "audio/midi"): format 0, one track
    t = b''.join(bytes([0, 0x90, n, 80, 48, 0x80, n, 0]) for n in notes) + b'\0\xff\x2f\0'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + L(t)


def imgs(lst):  # loadImageArray: 4-byte count, then each image as 4-byte length + PNG (big-endian)
    return be(len(lst)) + b''.join(L(p) for p in lst)


# ---- map geometry: every map is 16 x 20 units (384 x 240 px); cells are local (p, q), 0-15 ----
W, H = 16, 20
G = 24 * W  # mapPixelWidth, the tile grid offset


def t(p, q):  # local cell -> tile (tile), chosen so the 16 x 16 floor diamond fills the map
    return (G - 6 + p, 10 + q)


def px(p, q):  # isoToScreen: the cell's point on the map in pixels
    a, b = t(p, q)
    return (12 * (G + b - a), 6 * (a + b - G))


def bit(p, q):  # canMoveTo: index of the cell's walk flag
    a, b = t(p, q)
    r = a + b + 1 - G
    return r * W + (r >> 1) + b - (r >> 1)


def wall(c, s=0):  # a 24 x 30 block standing on the cell
    return (*px(*c), s, -12, -25)


def flat(c, s):  # a flat 24 x 12 mark on the cell; its point lies 30 px up so it stays under actors
    return (px(*c)[0], px(*c)[1] - 30, s, -12, 29)


def map_(exits, walls, objs, npcs, items, bg, tile, ws=0):
    """loadMap: sizes; exits; bounds; colour; tiles; objects; walk bits; actors; items."""
    m = struct.pack('<HHB', W, H, len(exits))
    for (p, q), to, site, d in exits:  # tile x, y; target map, its exit row, step direction
        m += struct.pack('<HHBBB', *t(p, q), to, site, d)
    m += struct.pack('<HHHHI', *t(0, 0), *t(15, 15), bg) + bytes([tile, 255])
    objs = [wall(c, ws) for c in walls] + objs
    m += bytes([len(objs)])
    for x, y, s, dx, dy in objs:  # object: point, depth extents, one part (offset, no turn, sprite)
        m += struct.pack('<HHBBB', x, y, 12, 12, 1) + struct.pack('<bbBB', dx, dy, 0, s)
    n = H * (2 * W + 1) + W
    flags = bytearray((n + 7) // 8)
    for p in range(16):
        for q in range(16):
            if (p, q) not in walls:
                flags[bit(p, q) >> 3] |= 1 << (bit(p, q) & 7)
    m += flags + bytes([len(npcs)])
    for var, c0, c2, face, kind, data in npcs:  # variant, two waypoint corners, facing, sprite kind
        m += bytes([var]) + struct.pack('<4H', *t(*c0), *t(*c2)) + bytes([face, kind]) + data
    m += bytes([len(items)])
    for c, item in items:
        m += struct.pack('<HHB', *t(*c), item)
    return L(m)


# ---- script assembler: runScript operand widths (b = 1 byte, h = 2 bytes LE, s = readUTF) ----
F = {1: 'h', 16: 'b', 17: 'bbbbhh', 18: 'bbhhbsb', 19: 'bbbh', 20: '', 21: 'bbs', 22: 'bbhh', 23: '',
     24: 'bbbb', 25: 'bb', 26: 'bhh', 27: 'bbb', 28: 'bb', 29: 'bb', 30: 'bb', 31: 'b', 32: 'bh',
     33: 'bh', 34: 'bh', 35: 'bh', 36: 'bh', 37: 'bbhh', 38: 'hhb', 39: 'b', 40: 'bb', 41: '',
     42: 'b', 43: 'bbhh', 44: 'bb', 45: 'b', 46: 'bh', 47: 'bbb', 48: 'bbb', 49: 'h', 50: 's', 51: '',
     52: 'bhh', 53: 'b', 54: '', 55: 's', 100: 'b', 101: 'b', 188: 'b', 189: '', 190: ''}


def asm(*cmds):  # tuples (command, operands...); a tile pair is written as two operands
    out = b''
    for op, *a in cmds:
        a = [v for x in a for v in (x if isinstance(x, tuple) else (x,))]
        out += bytes([op])
        for f, v in zip(F[op], a):
            out += utf(v) if f == 's' else struct.pack('<B' if f == 'b' else '<H', v & (255 if f == 'b' else 0xffff))
    return out


def when(op, counter, value, body):  # command 1 gives the length that 34 / 35 / 46 skip when false
    return asm((1, len(body)), (op, counter, value)) + body


def scripts(code):  # skipSection: 4-byte big-endian offsets from the table start, then the code
    n = max(code) + 1
    table, body = b'', b''
    for i in range(n):
        table += be(4 * n + len(body) if i in code else 0)
        body += code.get(i, b'')
    return table + body


def stats(team, i, atk, spi, body, agi, luck, level):  # command 19 on states 6-10 and 13, then 40
    return [(19, team, i, 6, atk), (19, team, i, 7, spi), (19, team, i, 8, body), (19, team, i, 9, agi),
            (19, team, i, 10, luck), (19, team, i, 13, level), (40, team, i)]


def pack_start(n, tail):  # script 101 of a pack: keep the party (slots 0, 1), go to the pack's map 20
    return asm((47, 0, 0, 0), (47, 0, 1, 1), (31, 0), (16, 20),
               (18, 0, 0, t(3, 3), 1, '阿明', 0), (48, 0, 0, 0),
               (18, 0, 1, t(12, 4), 1, '小紅', 0), (48, 0, 1, 1), (19, 0, 1, 1, 1), (25, 0, 0),
               (21, 255, 255, '第%d章：新的地方。' % n), *tail, (20,))


def compress(data):  # decompress: 2-byte LE length, then per byte a 0 flag bit and 8 bits, lowest first
    bits = [v for b in data for v in [0] + [b >> i & 1 for i in range(8)]]
    out = bytearray((len(bits) + 7) // 8)
    for i, v in enumerate(bits):
        out[i >> 3] |= v << (i & 7)
    return struct.pack('<HH', len(out), len(data)) + out  # openResource reads the first length


def src4(records):  # unpackResourcePack: 4 bytes, 5 big-endian record offsets, records (length + bytes)
    d, offs = b'', []
    for r in records:
        offs.append(24 + len(d))
        d += L(r)
    d = b'\0' * 4 + b''.join(be(o) for o in offs) + d
    return d + b'\0' * (5120 - len(d))


def chars(colours):  # Monster: one kind = 4 x 4 frames of 24 x 32
    return [png(96, 128, c) for c in colours]


# ---- image.pak (loadPakImage; entry k body = length + block of images, each length + PNG) ----
MARK = 1  # map sprites: 0 wall, 1 mark, 2 glow, 3 item spot
image_pak = block([L(block([L(p) for p in lst])) for lst in [
    chars([0x3060ff, 0xff60a0, 0x20c0c0, 0x40c040, 0xc0a020, 0x804020, 0xa040c0, 0x60ff60]),  # 1 kinds 0-7
    [png(24, 30, 0x906040), png(16, 12, 0xffd000), png(24, 12, 0x80ffff, diamond(24, 12)),
     png(24, 12, 0xff4040, diamond(24, 12))],  # 2 map sprites
    [png(48, 24, 0x508040 + 0x1010 * i, diamond(48, 24)) for i in range(11)],  # 3 tilesets
    [png(96, 24, 0xff4000 + 0x1810 * i) for i in range(9)],  # 4 effect strips, 4 frames of 24 x 24
    [png(12, 8, 0xffff00) if i == 2 else png(16, 16, 0x808080) for i in range(11)],  # 5 interface
]])

# ---- data.pak ----
# tables block (readResourceEntry(260), readIntTable, readString)
skills = bytes([0, 0, 0x12, 0, 4, 15, 5,  # 0 fire: effect strip, mode, 1 row 2 columns, one target,
                1, 0, 0x12, 1, 4, 12, 8])  # 4 frames, power, MP;  1 storm: all targets
items = struct.pack('<24H', 1, 10, 50, 20,  2, 30, 2, 2,  14, 40, 0, 3,  15, 60, 0, 5,  16, 80, 6, 0,  17, 50, 1, 2)
monsters = struct.pack('<28H', 5, 9, 0, 12, 3, 1, 0, 0, 1, 0, 0, 0, 0, 0,  # 0: kind 5, no spell, drops potion
                       6, 7, 10, 10, 2, 1, 0xffff, 0, 2, 1, 1, 0, 0, 0)  # 1: kind 6, spell 1
names = lambda *s: b''.join(utf(x) for x in s)
tables = block([L(skills), L(names('火球', '風暴')), L(items),
                L(names('藥水', '力量丹', '頭巾', '布衣', '木劍', '披風')), L(monsters), L(names('山賊', '狐妖'))])

TALK = '我每天在這條路上走來走去。左下的出口通往原野，小心那裡的山賊。'
map0 = map_(exits=[((15, 8), 1, 0, 1)],  # to map 1, beside its exit row 0, one step p+1
            walls=[(8, 1), (8, 2), (8, 3), (8, 4), (8, 5)], objs=[flat((3, 10), 3)],
            npcs=[(1, (5, 9), (8, 12), 1, 3, utf(TALK)),  # talker, patrols a square
                  (2, (11, 3), (11, 3), 1, 4, bytes([6, 0, 1, 2, 3, 4, 5]))],  # shop
            items=[((3, 10), 0)], bg=0x102010, tile=0)
map1 = map_(exits=[((0, 8), 0, 0, 2)],  # back to map 0, one step p-1
            walls=[(4, 4), (5, 4), (6, 4)], objs=[flat((12, 4), 2), flat((12, 12), 2)],
            npcs=[(0, (8, 8), (8, 8), 3, 5, bytes([0, 1, 255]) + struct.pack('<HH', 76, 0)),  # battle
                  (1, (2, 12), (2, 12), 1, 3, utf('左邊亮光處好像有人。'))],
            items=[], bg=0x201010, tile=1)

HERO = t(3, 3)
script = {
    0: asm((54,), (53, 0), (16, 0),  # new game
           (18, 0, 0, HERO, 1, '阿明', 0), *stats(0, 0, 12, 10, 20, 5, 3, 1), (19, 0, 0, 12, 14), (27, 0, 0, 0),
           (18, 0, 1, t(3, 2), 1, '小紅', 0), (19, 0, 1, 1, 1), (43, 0, 1, t(12, 4)),
           *stats(0, 1, 8, 14, 15, 4, 5, 1), (27, 0, 1, 1),
           (28, 0, 3), (28, 1, 1), (28, 2, 1), (28, 3, 1), (28, 4, 1), (28, 5, 1), (30, 0, 1), (49, 100),
           (25, 0, 0), (18, 2, 2, t(4, 3), 1, '嚮導', 3),
           (21, 2, 2, '歡迎來到小村。村裡有商店，路上有人巡邏，地上還有東西可以撿。'
                      '東邊的原野上有山賊出沒。你的同伴小紅先一步去了東邊，快去找她吧！'),
           (21, 0, 0, '好，我這就出發。'),
           (22, 0, 0, t(3, 6)), (23,), (24, 0, 0, 3, 0), (23,), (42, 1), (41,), (37, 0, 4, t(3, 6)),
           (38, px(12, 12)[0] - 8, px(12, 12)[1] - 12, MARK), (38, 0, 0, MARK), (52, 1, 100, 100), (39, 1),
           (22, 2, 2, t(4, 8)), (44, 2, 2), (29, 2, 2),
           (17, 0, 1, 1, 0, t(12, 12)), (17, 1, 2, 2, 1, 0, 1),  # rules: cell on map 0, the ally on map 1
           (189,), (190,), (21, 255, 255, '先去看看下方的黃色標記。'), (20,)),
    1: asm((45, 0), (21, 0, 0, '有妖怪！'), (31, 1),  # rule 0: a scripted battle
           (18, 1, 7, t(0, 0), 3, '小妖', 0), *stats(1, 0, 8, 5, 10, 2, 1, 1), (19, 1, 0, 11, 0), (27, 1, 0, 1),
           (26, 1, 76, 0), (21, 0, 0, '打贏了！'), (101, 3), (21, 255, 255, '去左下的出口吧。'), (20,)),
    2: asm((45, 1), (21, 0, 1, '你終於來了！可是出口已經被封住了。'),  # rule 1: the ally, exits shut
           (50, '出口被封住了，走不出去。'), (17, 2, 1, 4, 1, t(12, 12)), (20,)),
    3: asm((36, 1, 0), (32, 1, 5), (33, 1, 2))  # sub-script: counters and conditions
    + when(34, 1, 2, asm((49, 50), (21, 255, 255, '獲得五十兩。')))
    + when(35, 1, 9, asm((28, 0, 1)))
    + when(46, 1, 4, asm((21, 255, 255, '這句不會出現。'))) + asm((20,)),
    4: asm((45, 2), (51,), (21, 255, 255, '封印解開了，前往第二章。'), (188, 2), (100, 101)),  # rule 2
}
tunes = [[60, 64, 67, 72], [57, 60, 64, 57], [72, 76, 79], [62, 65, 69], [64, 67, 71]]  # 0 title, 1 battle, 2 win, 3-4 packs
data_pak = block({2: L(block([map0, map1])), 3: L(scripts(script)), 4: L(tables), 5: L(block([L(midi(n)) for n in tunes]))})


def pack(n, colour, tail, more):  # records: 1 sprites from kind 17, 2 map sprites from 57, 3 none, 4 maps, 5 scripts
    m = map_(exits=[((0, 8), 0, 0, 2)], walls=[(9, 2), (9, 3)], objs=[flat((12, 12), 2)], ws=57,
             npcs=[(1, (6, 6), (6, 6), 1, 17, utf('這裡是第%d個資源包的地方。' % n))], items=[], bg=colour, tile=1 + n)
    return src4([block([L(p) for p in chars([colour | 0x808080])]), block([L(png(24, 30, colour | 0x404040))]), b'\0',
                 compress(block([m])), compress(scripts({101: pack_start(n, tail), **more}))])


files = {
    'image.pak': image_pak, 'data.pak': data_pak,
    '1.src4': pack(1, 0x102040, [], {}),
    '2.src4': pack(2, 0x402010, [(17, 3, 1, 102, 20, t(12, 12))],
                   {102: asm((45, 3), (21, 0, 0, '終於走到了盡頭。'), (55, '全劇終'))}),
    '2.png': png(120, 20, 0x603010), '3.png': png(120, 80, 0x603010), '8.png': png(120, 80, 0x704020),
    'state.png': png(110, 40, 0x402008), 'word240.png': png(240, 600, 0x202020),
    'logo1.png': png(160, 60, 0x2040a0), 'logo2.png': png(160, 60, 0xa04020),
    'Title240.png': png(200, 100, 0xc08020), 'menu/Title240.png': png(200, 100, 0xc08020),
    'titleBg.png': png(240, 340, 0x4080c0), 'big1.png': png(86, 110, 0x806040), 'big2.png': png(86, 110, 0xffc060),
    'softstar240.png': png(100, 30, 0x404040),
    'menu.img': imgs([png(18, 18, 0xffff00 if i % 2 else 0x808080) for i in range(8)]),  # icons: normal, lit
    'bird.img': imgs([png(24, 16, 0x202020) for i in range(10)]),
}
for name, data in files.items():
    os.makedirs(os.path.dirname(OUT + name), exist_ok=True)
    open(OUT + name, 'wb').write(data)
