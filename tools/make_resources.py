#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources (not part of the jar build itself).

statics.dat (the tables Midtown.loadStatics reads, in its order), strings.txt, credits.txt,
placeholder art (each image one flat colour or transparent, sized for the code; the tile strips
one flat colour per tile), silent sounds, the map level01.map and the race files race_D_LL.asc.
Run from the project root: python3 tools/make_resources.py
"""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def out_path(name):
    path = os.path.join(OUT, name.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    return path


# ---------------------------------------------------------------- images

def png(name, width, height, colour=None, tiles=None, tile=16):
    """colour: 0xAARRGGBB (None = transparent); tiles: a colour per 16 px column of a strip."""
    rows = []
    for _ in range(height):
        row = bytearray([0])
        for x in range(width):
            c = tiles[x // tile] if tiles is not None else colour
            c = 0 if c is None else c
            row += bytes([(c >> 16) & 255, (c >> 8) & 255, c & 255, (c >> 24) & 255])
        rows.append(bytes(row))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))

    with open(out_path(name), 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n')
        f.write(chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0)))
        f.write(chunk(b'IDAT', zlib.compress(b''.join(rows), 9)))
        f.write(chunk(b'IEND', b''))


ROAD, PAVEMENT, STEPS, BUILDING = 1, 17, 18, 100
UNDERPASS, PLAZA = 160, 161          # layer tiles of layer 0: id - 160 = 0 and 1


def tile_colour(tile_id):
    if tile_id == 0:
        return 0xFF000000
    if tile_id <= 16:
        return 0xFF505058
    if tile_id == STEPS:
        return 0xFFC8C8A0
    if tile_id <= 75:
        return 0xFFB4B4B4
    return 0xFF8B5A2B


OPAQUE = 0xFF000000
IMAGES = {  # index: (width, height, colour) ; None colour = transparent
    0: (160, 80, 0xFF2050A0), 1: (160, 80, 0xFFA02020), 2: (160, 80, 0xFF20A050),
    3: (240, 320, 0xFF283850),
    4: (54, 18, 0xFFD02020), 5: (54, 18, 0xFF2040D0), 6: (54, 18, 0xFF20B040), 7: (54, 18, 0xFFE0C020),
    20: (16, 16, 0xFF000000), 21: (16, 16, None),
    22: (33, 16, 0xFF40C040), 23: (24, 11, 0xFFFFFFFF), 24: (60, 14, 0xFF202020),
    25: (80, 11, 0xFFFFFFFF), 26: (8, 10, 0xFFFFFFFF), 27: (54, 48, 0xFF3070F0),
    28: (15, 26, 0xFF00E000), 29: (31, 19, 0xFF00E0E0), 30: (31, 19, 0xFFE000E0),
    31: (36, 12, 0xFFF08020), 32: (64, 32, 0xFF909090), 33: (14, 14, 0xFF00E000),
    34: (38, 19, 0xFFFFFF00), 35: (240, 166, 0xFF183048), 36: (360, 80, 0xFF507090),
    37: (8, 8, 0xFF102040), 38: (16, 16, 0xFF000000), 39: (64, 16, 0xFF303030),
    40: (64, 16, 0xFFFFE040), 41: (80, 48, 0xFFD02020), 42: (80, 48, 0xFF2040D0),
    43: (80, 48, 0xFF20B040), 44: (80, 48, 0xFFE0C020), 45: (120, 80, 0xFF202060),
    46: (120, 80, 0xFF806020), 47: (240, 320, 0xFF102840), 49: (60, 24, 0xFFF0A000),
    50: (48, 16, 0xFF4080C0), 51: (96, 24, 0xFFE0B000), 52: (5, 5, 0xFFFFFF00),
    53: (22, 8, 0x80000000), 54: (16, 16, 0xFF000000), 55: (16, 16, 0xFF000000),
    56: (16, 16, 0xFF000000), 57: (240, 26, 0xFF203060), 58: (24, 18, 0xFFE8E8E8),
}
# 8..15 are tinted copies made in code, 48 is made from 47: their paths point at the sources.
SHARED = {8: 4, 9: 5, 10: 6, 11: 7, 12: 4, 13: 5, 14: 6, 15: 7, 48: 47}


def image_path(i):
    return '/img/%02d.png' % SHARED.get(i, i)


def write_images():
    for i, (w, h, c) in IMAGES.items():
        png(image_path(i), w, h, c)
    png(image_path(16), 160 * 16, 16, tiles=[tile_colour(t) for t in range(160)])
    layer = [0xFF606078, 0xFFA0C0A0] + [0xFF808080] * 94
    for i in (17, 18, 19):
        png(image_path(i), 96 * 16, 16, tiles=layer)


# ---------------------------------------------------------------- sounds

def write_sounds():
    # Standard MIDI file, format 0, one track holding only its end a beat later: silent.
    track = b'\x60\xff\x2f\x00'
    midi = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track
    for name in ('MidtownMenu.mid', 'start.mid', 'win.mid', 'lose.mid', 'checkpoint.mid'):
        with open(out_path(name), 'wb') as f:
            f.write(midi)
    # AMR narrow band: the magic line, then NO_DATA frames (20 ms each): silent.
    for name in ('drift.amr', 'crash.amr'):
        with open(out_path(name), 'wb') as f:
            f.write(b'#!AMR\n' + b'\x7c' * 25)


# ---------------------------------------------------------------- texts

T = {
    1: 'Press any key', 2: 'Story', 3: 'Checkpoints', 4: 'Race', 5: 'Stats', 6: 'Options',
    7: 'Credits', 8: 'Exit', 16: 'Midtown - street racing after dark', 17: 'Select',
    22: 'OK', 23: 'Retry', 24: 'GO!', 25: 'Paused', 26: 'Quit', 27: 'Back', 30: 'Locked',
    31: 'Options', 32: 'Pos', 33: 'Player', 34: 'CP', 36: 'Loading...', 37: 'Get ready',
    41: 'Help', 42: 'Keys 1-9 type your name, 0 deletes', 43: 'On', 44: 'Off', 45: 'Resume',
    48: 'Choose your car', 59: 'Unlocked!', 60: 'A new car is waiting in the garage.',
    61: 'A new series of races is open.', 62: 'Do you really want to quit?', 69: 'Best times',
    72: 'Total', 75: 'Time', 76: 'Best',
    121: 'Midtown (c) 2026', 122: 'Win races to open new tracks, new cars and new series.',
}
MENU_ROWS = [9, 10, 11, 12, 13, 14]
T.update(zip(MENU_ROWS, ['Story', 'Race', 'Checkpoints', 'Stats', 'Options', 'Credits']))
OPTION_ROWS = [18, 19, 20, 21]
T.update(zip(OPTION_ROWS, ['Name', 'Sound', 'Vibration', 'Help']))
PANEL_TEXTS = [28, 29]
T.update(zip(PANEL_TEXTS, ['Night shift', 'Day shift']))
MAP_NAMES = [35, 46, 47]
T.update(zip(MAP_NAMES, ['Downtown', 'Harbour', 'Hills']))
HELP_BEFORE = [38, 39, 40, 15]
T.update(zip(HELP_BEFORE, [
    'Night shift: reach the green marks before your rival. Up drives, down brakes, left and right steer.',
    'Day shift: pick up at one mark, drop off at the next, before the clock runs out.',
    'Checkpoints: cross every green line, in any order, before the time is up.',
    'Race: cross the checkpoints in order and beat your rivals to the line.']))
RANKING = [49, 50, 51, 52, 53, 54, 55]
KEY_NAMES = ['Up/2: ', 'Down/8: ', 'Left/4: ', 'Right/6: ', '0: ', '*: ', '#: ']
T.update(zip(RANKING, ['accelerate', 'brake, reverse', 'steer left', 'steer right', 'handbrake',
                       'pause', 'minimap']))
STAT_LABELS = [56, 57, 58, 0]
T.update(zip(STAT_LABELS, ['Speed', 'Acceleration', 'Handling', 'Grip']))
CAR_NAMES = [63, 64, 65, 66]
T.update(zip(CAR_NAMES, ['Runabout', 'Coupe', 'Roadster', 'Muscle']))
CHECK_MESSAGES = [67, 68, 70, 71]
T.update(zip(CHECK_MESSAGES, ['Got it!', 'Well done!', 'Checkpoint!', 'Checkpoint!']))
WON_TITLES = [73, 74, 77, 78]
T.update(zip(WON_TITLES, ['Job done!', 'Job done!', 'All found!', 'You win!']))
LOST_TITLES = [79, 79, 80, 80]
T.update({79: 'Too late!', 80: 'You lost!'})
for d, series in enumerate(['Night', 'Day', 'Hunt', 'Circuit']):
    for t in range(4):
        T[81 + 4 * d + t] = '%s %d' % (series, t + 1)
STORY = [('before the night shift', 'after a good night', 'after a bad night'),
         ('before the day shift', 'after a good day', 'after a bad day')]
for i, base in enumerate((97, 105, 113)):
    for d in (0, 1):
        for stage in range(4):
            T[base + 4 * d + stage] = ('Story page %d, %s. The city is quiet and the streets are '
                                       'wide open; the boss wants the job done fast and clean.'
                                       % (stage + 1, STORY[d][i]))


def write_texts():
    assert len(T) == 123 and sorted(T) == list(range(123)), sorted(set(range(123)) - set(T))
    with open(out_path('strings.txt'), 'w', encoding='latin-1', newline='') as f:
        f.write(''.join(T[i] + '\r\n' for i in range(123)))
    lines = []
    for head, names in [('Midtown', ['A phone racing game']), ('Code', ['The Midtown team']),
                        ('Tracks', ['Downtown']), ('Cars', ['Runabout', 'Coupe', 'Roadster',
                                                           'Muscle']),
                        ('Thanks', ['Everyone who drove through the night'])]:
        lines += ['$' + head] + names + ['']
    lines += [''] * (71 - len(lines)) + ['$The end']
    assert len(lines) == 72
    with open(out_path('credits.txt'), 'w', encoding='latin-1', newline='') as f:
        f.write(''.join(l + '\r\n' for l in lines))


# ---------------------------------------------------------------- statics.dat

class Out:
    def __init__(self):
        self.b = bytearray()

    def shorts(self, a):
        self.b += struct.pack('>h%dh' % len(a), len(a), *a)

    def ints(self, a):
        self.b += struct.pack('>h%di' % len(a), len(a), *a)

    def bytes_(self, a):
        self.b += struct.pack('>h%db' % len(a), len(a), *a)

    def strings(self, a):
        self.b += struct.pack('>h', len(a))
        for s in a:
            e = s.encode('utf-8')
            self.b += struct.pack('>H', len(e)) + e

    def int_matrix(self, m):
        self.b += struct.pack('>h', len(m))
        for a in m:
            self.ints(a)

    def byte_matrix(self, m):
        self.b += struct.pack('>h', len(m))
        for a in m:
            self.bytes_(a)


def write_statics():
    o = Out()
    tile_overlays = [-1] * 160
    tile_overlays[BUILDING] = 500                       # roof edge frame 0 of the overlay strip
    o.shorts(tile_overlays)                                # MapRenderer.overlayFrames
    layer_overlays = [0] + [-1] * 95                       # the underpass is drawn over the cars
    for _ in range(3):
        o.shorts(layer_overlays)                           # tileSet0..2
    for _ in range(4):
        o.ints([0])                                        # skipped
    # menu sheet (57) and label sheet (58) rectangles {x, y, w, h}
    o.ints([0, 0, 6, 18])                                  # leftCapRect (58)
    o.ints([6, 0, 6, 18])                                  # rightCapRect (58)
    o.ints([12, 0, 12, 18])                                # midFillRect (58)
    o.ints([0, 0, 240, 6])                                 # wideBarRect
    o.ints([0, 6, 10, 20])                                 # rowLeftRect
    o.ints([10, 6, 10, 20])                                # rowMidRect
    o.ints([20, 6, 10, 20])                                # rowRightRect
    o.ints([30, 6, 10, 20])                                # selLeftRect
    o.ints([40, 6, 10, 20])                                # selMidRect
    o.ints([50, 6, 10, 20])                                # selRightRect
    o.ints([0])                                            # skipped
    o.int_matrix([[0, 0, 120, 80], [120, 0, 120, 80], [240, 0, 120, 80]])   # trackPictureRects (36)
    o.ints([60, 6, 12, 18])                                # leftIconRect
    o.ints([72, 6, 12, 18])                                # rightIconRect
    o.ints([84, 6, 6, 18])                                 # endIconRect
    o.ints([0, 0, 16, 16])                                 # cellRect (50)
    o.ints([16, 0, 16, 16])                                # cellSelRect (50)
    o.ints([32, 0, 16, 16])                                # cellDimRect (50)
    o.ints([90, 6, 8, 18])                                 # dimLeftRect
    o.ints([98, 6, 8, 18])                                 # dimMidRect
    o.ints([106, 6, 12, 12])                               # stripRect
    o.ints([118, 6, 12, 12])                               # rowCellRect
    o.int_matrix([[24 * d, 0, 24, 24] for d in range(4)])  # medalRects (51)
    o.byte_matrix([[1, 0], [1, -1], [0, -1], [-1, -1], [-1, 0], [-1, 1], [0, 1], [1, 1]])  # headingSteps
    o.byte_matrix([[1, 2, 3, 4]] * 4)                      # rawGrid: race_D_0T.asc
    o.int_matrix([[9000, 12000, 11000, 18000], [6000, 7000, 8000, 15000]])   # stats (defaults)
    o.int_matrix([[5, 6, 8, 7], [7, 7, 7, 6], [9, 8, 6, 6], [12, 10, 5, 8]])  # carStats
    o.int_matrix([[7000000, 90000, 128, 190, 170],         # carHandling: maxSpeed, acceleration,
                  [8000000, 100000, 140, 180, 160],        # turnRate, traction, bounce
                  [9000000, 110000, 150, 170, 150],
                  [10000000, 120000, 160, 160, 140]])
    o.strings(['Nightowl', 'Rita', 'Vince', 'Sunny'])      # racerNames
    o.strings(KEY_NAMES)                                   # rankingNames
    o.strings([image_path(i) for i in range(59)])          # ImageLoader.imagePaths
    o.int_matrix([[0, 0, 1024, 1024]] * 3)                 # TileMap.shadowBounds
    o.int_matrix([[0, -20] if t == STEPS else [0, 0] for t in range(17, 76)])   # pavementOffsets
    o.ints([1, 1, 1])                                      # firstWalkable: first walkable id - 160
    o.ints([1, 1, 1])                                      # lastWalkable: last walkable id - 160
    for _ in range(3):
        o.int_matrix([[0, 0]])                             # layerOffsets0, layerOffsets1, layerOffsets2
    o.ints([0, 0, 0])                                      # roadTileCounts: 160 is road
    o.ints(MENU_ROWS)                                      # mainMenuTexts
    o.ints([20000, 23000, 26000, 29000])                   # PathFollower.speedTable
    o.ints([500, 600, 700, 800])                           # turnTable
    o.ints([256, 240, 220, 190, 160, 130, 110, 90, 80])    # curveTable
    o.ints(RANKING)                                        # rankingTexts
    o.ints(CHECK_MESSAGES)                                 # checkpointTexts
    o.ints(LOST_TITLES)                                    # lostTexts
    o.ints(OPTION_ROWS)                                    # optionTexts
    o.ints(PANEL_TEXTS)                                    # trackPanelTexts
    o.ints(STAT_LABELS)                                    # carStatTexts
    o.ints(MAP_NAMES)                                      # trackNameTexts
    o.ints(WON_TITLES)                                     # wonTexts
    o.ints(HELP_BEFORE)                                    # raceHelpTexts
    o.ints([4, 3])                                         # statsHeaderTexts: stats[0] is Race, stats[1] Checkpoints
    o.ints(CAR_NAMES)                                      # carNameTexts
    o.ints([int(16 * math.sqrt(n)) for n in range(256)])   # sqrtTable
    sizes = [11, 8, 7]
    for part in ([12] * 11, [12] * 11, [0] * 11, [0] * 11, None, [0] * 11):
        # Sprites.frameWidths, frameHeights, frameOffsetX, frameOffsetY, frameSourceX (by type), frameSourceY
        o.byte_matrix([[12 * t] * sizes[t] if part is None else part[:sizes[t]] for t in range(3)])
    o.byte_matrix([[15, 8, 0, 11, 0, 16]] * 11)            # TrackObjects.knockedFrames (image 32)
    o.ints([round(256 * math.cos(2 * math.pi * k / 64)) for k in range(64)])   # Vehicle2.cosTable
    o.ints([round(256 * math.sin(2 * math.pi * k / 64)) for k in range(64)])   # Vehicle2.sinTable
    o.ints([round(256 * math.cos(2 * math.pi * i / 16)) for i in range(16)])   # dxTable
    o.ints([round(256 * math.sin(2 * math.pi * i / 16)) for i in range(16)])   # dyTable
    with open(out_path('statics.dat'), 'wb') as f:
        f.write(o.b)


# ---------------------------------------------------------------- the map

W = H = 64                      # tiles of 16 px
LINES = [104, 504, 904]         # road centre lines (x of the vertical, y of the horizontal roads)
BLOCKS = W * 16 // 256 + 1


def road_band(c):
    return any(l - 24 <= c * 16 + 8 < l + 24 for l in LINES)


def build_tiles():
    tiles = [[BUILDING] * W for _ in range(H)]
    lo, hi = LINES[0] - 24, LINES[-1] + 24
    for y in range(H):
        for x in range(W):
            px, py = x * 16 + 8, y * 16 + 8
            if (road_band(y) and lo <= px < hi) or (road_band(x) and lo <= py < hi):
                tiles[y][x] = ROAD
    for y in range(H):
        for x in range(W):
            if tiles[y][x] == BUILDING and any(
                    0 <= y + dy < H and 0 <= x + dx < W and tiles[y + dy][x + dx] == ROAD
                    for dx in (-1, 0, 1) for dy in (-1, 0, 1)):
                tiles[y][x] = PAVEMENT
    for x in range(10, 16):     # raised steps on the pavement north of the top road
        tiles[4][x] = STEPS
    for x in range(40, 46):     # a plaza (layer tile) south of the top road
        tiles[8][x] = PLAZA
    for y in range(40, 43):     # an underpass on the right road
        for x in range(54, 59):
            if tiles[y][x] == ROAD:
                tiles[y][x] = UNDERPASS
    return tiles


def wall_flags(tiles):
    """Each building tile names the free sides a car is pushed out through: 1 top, 2 right,
    4 bottom, 8 left; buildings with no free side are solid all round (15)."""
    flags = [[0] * W for _ in range(H)]
    for y in range(H):
        for x in range(W):
            if tiles[y][x] != BUILDING:
                continue
            f = 0
            for bit, dx, dy in ((1, 0, -1), (2, 1, 0), (4, 0, 1), (8, -1, 0)):
                if 0 <= y + dy < H and 0 <= x + dx < W and tiles[y + dy][x + dx] != BUILDING:
                    f |= bit
            flags[y][x] = f or 15
    return flags


def block_list(records, fmt):
    """records: (x, y, *rest) in pixels; returns the block list bytes and the records in the
    order the game reads (and numbers) them."""
    data = bytearray()
    ordered = []
    for by in range(BLOCKS):
        for bx in range(BLOCKS):
            inside = [r for r in records if r[0] // 256 == bx and r[1] // 256 == by]
            data += struct.pack('>b', len(inside))
            for r in inside:
                data += struct.pack('>BB' + fmt, r[0] - bx * 256, r[1] - by * 256, *r[2:])
                ordered.append(r)
    return data, ordered


# checkpoint lines across the road, in file order (the race files' path indices)
CHECKPOINTS = [
    (404, 64, 404, 144), (864, 304, 944, 304), (864, 704, 944, 704), (704, 864, 704, 944),
    (304, 864, 304, 944), (64, 704, 144, 704), (64, 304, 144, 304), (204, 64, 204, 144),
    (304, 464, 304, 544), (464, 704, 544, 704), (704, 464, 704, 544), (464, 304, 544, 304),
]

# traffic: right-hand lanes between neighbouring junctions; the direction code d is the lane's
# light phase directions = (8 - d) & 7 read by the game: east 4, west 0, south 6, north 2
DIR_CODE = {(1, 0): 4, (-1, 0): 0, (0, 1): 2, (0, -1): 6}


def lanes_and_junctions():
    junctions = [(x, y) for y in LINES for x in LINES]
    lanes = []                  # (start x, start y, end x, end y, ux, uy)
    for a in junctions:
        for b in junctions:
            dx, dy = b[0] - a[0], b[1] - a[1]
            if (dx == 0) == (dy == 0) or abs(dx + dy) != 400:
                continue
            ux, uy = (dx > 0) - (dx < 0), (dy > 0) - (dy < 0)
            # keep right: the lane lies 16 px to the right of the centre line
            ox, oy = -uy * 16, ux * 16
            sx, sy = a[0] + ux * 32 + ox, a[1] + uy * 32 + oy
            ex, ey = b[0] - ux * 32 + ox, b[1] - uy * 32 + oy
            lanes.append((sx, sy, ex, ey, ux, uy))
    return junctions, lanes


def write_map():
    tiles = build_tiles()
    flags = wall_flags(tiles)
    m = bytearray(struct.pack('>hhhh', 19789, 3, W, H))
    m += bytes(255 - tiles[y][x] for y in range(H) for x in range(W))
    m += bytes(48 + flags[y][x] for y in range(H) for x in range(W))

    # pedestrian starts: pavement tiles, at most 10 in one 336 px cell
    starts, per_cell = [], {}
    for y in range(H):
        for x in range(W):
            cell = (x * 16 // 336, y * 16 // 336)
            if tiles[y][x] == PAVEMENT and (x + 2 * y) % 11 == 0 and per_cell.get(cell, 0) < 8:
                per_cell[cell] = per_cell.get(cell, 0) + 1
                starts.append((x, y))
    m += struct.pack('>h', len(starts)) + b''.join(struct.pack('>bb', x, y) for x, y in starts)

    # objects to knock over, on the pavement beside the roads
    objects = [(x * 16 + 8, y * 16 + 8, i % 3) for i, (x, y) in enumerate(
        [(20, 8), (26, 8), (50, 4), (8, 20), (8, 44), (54, 24), (33, 20), (20, 33), (44, 29),
         (40, 58), (14, 54), (58, 48)])]
    data, _ = block_list(objects, 'b')
    m += struct.pack('>h', len(objects)) + data

    m += struct.pack('>h', len(CHECKPOINTS))
    for c in CHECKPOINTS:
        m += struct.pack('>hhhh', *c)

    junctions, lanes = lanes_and_junctions()
    records = [(sx, sy, ((abs(ex - sx) + abs(ey - sy)) << 3) | DIR_CODE[(ux, uy)])
               for sx, sy, ex, ey, ux, uy in lanes]
    data, ordered = block_list(records, 'h')
    m += struct.pack('>h', len(lanes)) + data
    number = {}
    for index, r in enumerate(ordered):
        number[(r[0], r[1])] = index
    lane_index = [number[(l[0], l[1])] for l in lanes]

    # junctions: the lanes ending there come in, the lanes starting there go out
    parts = []
    for j in junctions:
        incoming = [lane_index[i] for i, l in enumerate(lanes)
                    if abs(l[2] - j[0]) <= 48 and abs(l[3] - j[1]) <= 48]
        outgoing = [lane_index[i] for i, l in enumerate(lanes)
                    if abs(l[0] - j[0]) <= 48 and abs(l[1] - j[1]) <= 48]
        k = max(len(incoming), len(outgoing))
        incoming += [-1] * (k - len(incoming))
        outgoing += [-1] * (k - len(outgoing))
        parts.append((incoming, outgoing))
    m += struct.pack('>hh', len(junctions), sum(len(p[0]) for p in parts))
    for incoming, outgoing in parts:
        m += struct.pack('>b', len(incoming))
        m += b''.join(struct.pack('>h', i + 1) for i in incoming)
        m += b''.join(struct.pack('>h', o + 1) for o in outgoing)

    # traffic lights: one at the end of every lane, on the kerb at its right
    lights = []
    for i, (sx, sy, ex, ey, ux, uy) in enumerate(lanes):
        j = min(range(len(junctions)), key=lambda n: abs(junctions[n][0] - ex) + abs(junctions[n][1] - ey))
        lights.append((ex - uy * 14, ey + ux * 14 + 7, j, (8 - DIR_CODE[(ux, uy)]) & 7))
    data, _ = block_list(lights, 'Bb')
    m += struct.pack('>h', len(lights)) + data

    # route nodes every 100 px along the road centre lines, joined along each road
    nodes = sorted({(a, b) for l in LINES for a in range(104, 905, 100) for b in [l]} |
                   {(l, b) for l in LINES for b in range(104, 905, 100)})
    data, ordered = block_list(nodes, '')
    index = {n: i for i, n in enumerate(ordered)}
    links = [(index[n], index[(n[0] + 100, n[1])]) for n in nodes if (n[0] + 100, n[1]) in index] + \
            [(index[n], index[(n[0], n[1] + 100)]) for n in nodes if (n[0], n[1] + 100) in index]
    m += struct.pack('>h', len(nodes)) + data
    m += struct.pack('>h', len(links)) + b''.join(struct.pack('>BB', a, b) for a, b in links)
    m += struct.pack('>h', 0)
    with open(out_path('level01.map'), 'wb') as f:
        f.write(m)


# ---------------------------------------------------------------- race files

GRID = [(170, 92, 0), (170, 116, 0), (140, 92, 0), (140, 116, 0), (110, 92, 0)]
RING = [0, 1, 2, 3, 4, 5, 6, 7]
RACES = {  # (difficulty, track): consumeMode, traffic, time limit, opponents' speed levels, path
    (0, 1): (0, 4, 0, [1], [0, 1, 2]),
    (0, 2): (0, 6, 0, [1], [0, 11, 9, 3]),
    (0, 3): (0, 8, 0, [2], [8, 10, 2, 4]),
    (0, 4): (0, 10, 0, [3], RING),
    (1, 1): (0, 4, 120, [], [0, 1]),
    (1, 2): (0, 6, 150, [], [0, 2, 4, 6]),
    (1, 3): (0, 8, 180, [], [11, 10, 9, 8]),
    (1, 4): (0, 10, 240, [], [0, 3, 11, 5, 2, 7]),
    (2, 1): (0, 0, 120, [], [8, 9, 10, 11]),
    (2, 2): (0, 6, 150, [], [0, 2, 4, 6]),
    (2, 3): (1, 8, 180, [1, 2], [1, 3, 5, 7, 8, 10]),
    (2, 4): (1, 10, 300, [2, 3], list(range(12))),
    (3, 1): (1, 0, 0, [1, 1, 2], RING),
    (3, 2): (1, 6, 0, [1, 2, 2], [0, 1, 10, 8, 6, 7]),
    (3, 3): (0, 10, 0, [2, 2, 3], [0, 11, 9, 3, 4, 5, 6, 7]),
    (3, 4): (1, 12, 0, [2, 3, 3], RING + RING),
}


def write_races():
    for (d, t), (consume, traffic, limit, opponents, path) in RACES.items():
        px, py, heading = GRID[0]
        lines = ['1 %d %d 0' % (d, consume), '%d %d %d' % (traffic, limit, len(opponents)),
                 '%d %d %d' % (px, py, heading)]
        lines += ['%d %d %d %d' % (GRID[i + 1] + (s,)) for i, s in enumerate(opponents)]
        lines += ['%d %s' % (len(path), ' '.join(map(str, path)))]
        with open(out_path('race_%d_%02d.asc' % (d, t)), 'w', newline='') as f:
            f.write('\n'.join(lines) + '\n')


if __name__ == '__main__':
    write_images()
    write_sounds()
    write_texts()
    write_statics()
    write_map()
    write_races()
