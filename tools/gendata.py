#!/usr/bin/env python3
"""Writes the game's data files (the jar resources) into src/main/resources.

The output is committed beside this script; run it again after changing a table here:
    python3 tools/gendata.py
Every file is big-endian, as the game reads it with DataInputStream. The art is missing, so every
image is a blank placeholder of one plain colour.
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

# ---------------------------------------------------------------------------------------------
# Keys. The game stores MIDP key code + 50. MicroEmulator sends: up -1, down -2, left -3,
# right -4, fire -5, left soft -6, right soft -7, and the digits as '0'..'9'.
UP, DOWN, LEFT, RIGHT, FIRE, LSK, RSK = (c + 50 for c in (-1, -2, -3, -4, -5, -6, -7))


def digit(d):
    return ord(str(d)) + 50


KEY_GROUPS = [                    # indexTable[0..32], group by group
    (UP, digit(2)),               # 0-1   in play: up
    (DOWN, digit(8)),             # 2-3   in play: down, held: let go of a rope
    (LEFT, digit(4)),             # 4-5   in play: handleKeyEvent(3), which walks right when facing
    (RIGHT, digit(6)),            # 6-7   in play: handleKeyEvent(4)    left; so left is 3, right 4
    (LSK, LSK, LSK, LSK),         # 8-11  in play: objective screen; closes stage pop-ups
    (FIRE, digit(5)),             # 12-13 in play: attack; confirms stage pop-ups
    (UP, digit(2)),               # 14-15 menus and texts: up
    (DOWN, digit(8)),             # 16-17 menus and texts: down
    (FIRE, digit(5), LSK, LSK),   # 18-21 menus: select, dialog: yes; [18] is also the "skip" key
    (FIRE, digit(5)),             # 22-23 not read
    (FIRE, digit(5), LSK, RSK, RSK),  # 24-28 leave the intro pages
    (LEFT, digit(4)),             # 29-30 menus: left on an option row
    (RIGHT, digit(6)),            # 31-32 menus: right on an option row
]

# ---------------------------------------------------------------------------------------------
# Strings (resource l): 147 strings; group 0 (always loaded) holds 0..143.
STAGE_NAMES = ["Meadow", "Pond", "Old Oak", "Oak Roots", "Flower Bed", "Flooded Bed", "Stone Wall",
               "Wall Top", "Orchard", "Falling Fruit", "Hedge", "Sunset Hedge", "Shed", "Shed Roof",
               "Windmill", "Beehive", "Well", "Cellar", "Marsh", "Deep Marsh",
               "Bonus Hill", "Bonus Cave", "Bonus Sky"]
SPECIES = ["Ladybird", "Beetle", "Cricket", "Ant", "Bee", "Butterfly", "Dragonfly", "Moth",
           "Firefly", "Grasshopper", "Snail", "Spider", "Wasp", "Weevil", "Golden Scarab"]
WHITE = "\x1b4:"   # colour code 4 (white) for texts drawn over the level
MENU_TEXT = {       # menu labels and pages, in the free indices
    11: "Play", 12: "Options", 13: "Help", 14: "Collection", 15: "Statistics", 16: "Reset progress",
    17: "Exit", 19: "Vibration", 51: "Sound", 52: "Volume", 53: "Back", 55: "Continue",
    56: "Quit level", 57: "Yes", 58: "No",
    59: "Walk with left and right, jump with up, crouch with down and swing with 5 or fire.\n"
        "Collect the items to open the door, then walk through it before the time runs out.\n\n"
        "Ropes: jump at a rope to grab it; up or forward leaps off, down or back lets go.\n\n"
        "Enemies: swing at them with 5 or fire. Each hit you take costs a life; after a hit "
        "you are safe for a moment.\n\n"
        "Golden items: each level hides one. Find it to add its bug to your collection.\n\n"
        "The left soft key shows what the level asks of you. The right soft key opens the "
        "game menu, where you can go on, change the options, read this help or quit the level.",
}
TEXTS = {
    1: "OK", 2: "No", 3: "%1?", 4: "OK", 5: "Back", 6: "OK", 7: "Exit", 8: "Back",
    9: "On", 10: "Off", 18: "Loading",
    26: "A long way from home...", 20: "The storm carried a little bug far away.",
    21: "Its friends are scattered all over the garden.", 22: "Find them and bring them home.",
    23: "Mind the traps and the time.", 24: "Good luck!", 25: "OK",
    50: "Bonus %1", 54: "Level %1", 60: "Statistics", 61: "Collection",
    77: "%1%2%3%4", 78: "Some bugs are still missing.",
    80: "Levels completed: %1\nGolden items: %2\nScore: %3", 81: "OK", 84: "Press back to return.",
    91: WHITE + "Watch out!", 92: WHITE + "Here they come!", 93: WHITE + "Keep going!",
    94: WHITE + "Almost there!",
    96: WHITE + "Level %1\n%2\n\nScore: %3",
    99: WHITE + "%1\n\n%2",
    115: "Press a key", 116: WHITE + "All items found: go to the door!",
    140: WHITE + "All items found!", 141: WHITE + "Go to the door!", 142: "Press 5 to try again",
    143: "GAME OVER",
}
HINTS = {          # hint events (showEvent) of the stage: title and text
    1: ("Rope", "Press forward or up to leap off, back or down to drop."),
    2: ("Jump", "Walk and jump to reach the platforms. Press down on one to drop through."),
    3: ("Golden item", "A rare find: it shows at the top right."),
    4: ("Bug caught", "Swing the net with 5 or fire to catch bugs for your collection."),
    5: ("Crouch", "Press up to stand again."),
}
for e, (title, text) in HINTS.items():
    TEXTS[100 + 2 * e], TEXTS[101 + 2 * e] = title, text
for e in range(10):                                      # hint events 0..9: title and text
    TEXTS.setdefault(100 + 2 * e, "Hint %d" % (e + 1))
    TEXTS.setdefault(101 + 2 * e, "Look around for something new.")
for s, t in enumerate(["The end of the hill.", "The end of the cave.", "The end of the sky."]):
    TEXTS[112 + s] = WHITE + t                           # endings of stages 20..22
for s in range(23):                                      # per-stage help
    TEXTS[117 + s] = WHITE + "Find the items and reach the door of %s." % STAGE_NAMES[s]
TEXTS[117] += ("\n\nWalk with left and right,\njump with up,\ncrouch with down,\nswing with 5 or fire.\n\n"
               "The door opens once\nevery item is found.\nMind the time bar at the top\nand your lives beside it.\n\n"
               "During play the left soft key\nshows this text again,\nthe right soft key\nopens the game menu.\n\n"
               "Catch the bugs you meet:\nthey wait for you\nin the collection.\n\nGood luck!")   # long enough to page
for s, name in enumerate(STAGE_NAMES):
    TEXTS[27 + s] = name
for i, name in enumerate(SPECIES):
    TEXTS[62 + i] = name
TEXTS.update(MENU_TEXT)
STRINGS = [TEXTS.get(i, "") for i in range(147)]
GROUP_STARTS = [0, 144, 145, 146, 146, 147]              # string groups 0..4

# ---------------------------------------------------------------------------------------------
# Menus. Items: id -> (type, value, state, text). Types: 1 submenu, 2 system action, 3 game action,
# 4 toggle, 5 slider. Value 1 on types 2 and 3 asks for confirmation first.
ITEMS = {
    0: (1, 5, 0, 11),      # Play: the level list
    1: (1, 1, 0, 12),      # Options
    2: (1, 3, 0, 13),      # Help
    3: (1, 6, 0, 14),      # Collection
    4: (1, 7, 0, 15),      # Statistics
    5: (2, 1, 0, 17),      # Exit (asks first)
    6: (4, 0, 0, 19),      # Vibration on/off
    7: (3, 1, 0, 16),      # Reset progress (asks first; hidden in a game)
    8: (2, 0, 0, 55),      # Continue the game
    9: (3, 1, 0, 56),      # Quit the level (asks first)
    10: (2, 0, 0, 53),     # Back
    11: (2, 0, 0, 57),     # dialog: yes
    12: (2, 0, 0, 58),     # dialog: no
    13: (4, 1, 0, 51),     # Sound on/off
    14: (5, 4, 0, 52),     # Volume slider
}
for k in range(23):
    ITEMS[16 + k] = (3, 0, 0, 54 if k < 20 else 50)    # levels 0..22
SCREENS = [                # screen id -> record (type, unused, count or kind, items or text)
    (0, [0, 0, 6, 0, 1, 2, 3, 4, 5]),                   # 0 root
    (1, [0, 0, 5, 6, 13, 14, 7, 10]),                   # 1 options; reset pops back, so not at the root
    (2, [0, 0, 4, 8, 1, 2, 9]),                         # 2 in-game root
    (3, [1, 0, 1, 59]),                                 # 3 help page
    (4, None),                                          # 4 not used: shares the help page
    (5, [5, 0, 23] + [36, 37, 38] + list(range(16, 36))),  # 5 level list
    (6, [2, 0, 0]),                                     # 6 collection
    (7, [2, 0, 0]),                                     # 7 statistics
    (8, [2, 0, 0]),                                     # 8 message page
]

# ---------------------------------------------------------------------------------------------
# Art: one palette, one sprite sheet (g0) of plain-coloured frames (sheets g1 and g2 are empty).
# Each frame carries the seven transformed copies, so every flip resolves to a copy of its own.
PALETTE = [0xFFFF, 0xF800, 0x07E0, 0x001F, 0xFFE0, 0xF81F, 0x07FF, 0xFD20, 0x8410, 0x8200,
           0xFEA0, 0x4208, 0xA145, 0x2589, 0xB81F]
WHITE_I, RED, GREEN, BLUE, YELLOW, MAGENTA, CYAN, ORANGE, GREY, BROWN, GOLD, DARK, RUST, TEAL, \
    PURPLE = range(1, 16)
IMAGES = [        # (image ids, width, height, palette colour)
    ([0], 12, 6, WHITE_I),                 # scroll arrow
    ([1], 14, 14, GREEN),                  # soft key: OK
    ([2], 14, 14, ORANGE),                 # soft key: back
    ([3], 14, 14, RED),                    # soft key: no
    ([4], 14, 14, MAGENTA),                # soft key: exit
    ([6], 16, 16, YELLOW), ([8], 16, 16, CYAN), ([9], 16, 16, PURPLE), ([10], 16, 16, TEAL),
    ([84], 16, 16, RUST),                  # items
    ([7], 16, 16, GOLD),                   # golden bonus item
    ([85], 10, 10, RED),                   # life
    ([86], 8, 8, GREY),                    # HUD corner
    ([87, 90], 8, 8, GREY),                # inline text images
    ([91], 24, 24, RED), ([92], 24, 24, MAGENTA), ([93], 24, 24, BROWN), ([94], 12, 12, ORANGE),
    ([95], 24, 24, PURPLE), ([96], 24, 24, DARK), ([97], 20, 20, YELLOW), ([98], 24, 24, BLUE),
    ([99], 24, 24, RUST),                  # actors
    ([100, 101, 102], 8, 8, BROWN), ([103, 131], 6, 6, GREY),   # rope hook, end and anchor
    ([120], 12, 12, DARK),                 # falling projectile
    ([130], 32, 32, BROWN),                # breakable block
]

# ---------------------------------------------------------------------------------------------
# Stage tables. b11: name text, background block (-1 none), time limit in seconds.
STAGES = [(27 + s, 2 << 13, 180) for s in range(23)]   # background: k2 slot 0, the level
# b12: per level up to three bug species whose catches the results screen counts into the collection
# (a slot -1 ends the list); the bonus levels 20..22 have no results screen.
REWARDS = [(s % 15, (s + 7) % 15, -1) for s in range(20)] + [(-1, -1, -1)] * 3

# b13: action table (104 rows of 14 ints, then 6 spare) and 351 animation shorts.
# The player is drawn from block 0 slot 0, whose states are: 0 stand, 1 and 2 walk, 3 crouch,
# 4 jump, 5 hang. An animation sequence is a count followed by that many states.
ANIMATION = [0] * 351
ANIM_STAND, ANIM_WALK, ANIM_CROUCH, ANIM_JUMP, ANIM_HANG = 0, 2, 5, 7, 9
ANIMATION[0:11] = [1, 0, 2, 1, 2, 1, 3, 1, 4, 1, 5]

# Action ids. 0, 2, 3, 8, 17, 71, 72 and 77 are named by the code (start, play start, goal, snapped
# back onto the ground, rope drop, swing, end of swing, rope leap); entering 10 shows hint 2 and
# entering 79 hint 5. Attacks start only in the actions isAllowed lists (0, 2, 14, ...).
START, STAND, GOAL, SUNK, WALK, ROPE_DROP, TURN, FALL, AIR_FWD, AIR_TURN, DROP = \
    0, 2, 3, 8, 14, 17, 18, 20, 21, 22, 23
JUMP, ROPE_SWING, ROPE_END, ROPE_LEAP, CROUCH = 10, 71, 72, 77, 79
# Conditions (checkCondition): 1 on the ground, 5 back pressed, 6 forward pressed, 7 up pressed,
# 8 down pressed, 11 the tile under the feet has a flag of b21 & 252 (a platform), 23 a wall in
# front, 52 moving. A trigger's condition word holds up to four of them, low byte first.
GROUNDED, BACK, FWD, UP_KEY, DOWN_KEY, ON_PLATFORM, WALL_AHEAD, MOVING = 1, 5, 6, 7, 8, 11, 23, 52


def cond(*ids):
    word = 0
    for n, c in enumerate(ids):
        word |= c << (8 * n)
    return word


TRIGGERS = {      # trigger lists, checked in order: (conditions, next action)
    "stand": [(cond(UP_KEY, GROUNDED), JUMP), (cond(DOWN_KEY, ON_PLATFORM), DROP),
              (cond(DOWN_KEY), CROUCH), (cond(FWD), WALK), (cond(BACK), TURN)],
    "walk": [(cond(UP_KEY, GROUNDED), JUMP), (cond(DOWN_KEY, ON_PLATFORM), DROP),
             (cond(DOWN_KEY), STAND), (cond(BACK), TURN), (cond(WALL_AHEAD), STAND)],
    "fall": [(cond(GROUNDED, MOVING), WALK), (cond(GROUNDED), STAND), (cond(FWD), AIR_FWD),
             (cond(BACK), AIR_TURN)],
    "air": [(cond(GROUNDED), WALK), (cond(BACK), AIR_TURN)],
    "crouch": [(cond(UP_KEY), STAND), (cond(FWD), WALK), (cond(BACK), TURN)],
}
TRIGGER_BASE = 96 * 14            # rows 96..103 are never entered: they hold the trigger lists
TRIGGER_AT = {}
_lists = []
for _name, _list in TRIGGERS.items():
    TRIGGER_AT[_name] = TRIGGER_BASE + len(_lists)
    _lists += [len(_list)] + [v for pair in _list for v in pair]
NO_MOTION, SLIDE_TO_STOP, STOP, RUN, LEAP, STOP_X = 3, 7, 6, 8, 9, 18   # motion kinds (updateMotion)
NONE = -1


def row(duration, follow, motion, arg1, arg2, anim, mode, flags, apply=NONE, triggers=None):
    """One action: duration in clock units (a tick is 32; 0 goes on to the follow-up in the same tick),
    follow-up, motion kind and arguments, animation and its mode, flags (2 leave the ground, 32 no
    blend, 0x800 turn round), applyAction argument, trigger list."""
    return [duration, follow, motion, arg1, arg2, 0, anim, mode, flags, apply, NONE,
            TRIGGER_AT[triggers] if triggers else NONE, 0, 0]


STAND_ROW = row(1000, NONE, SLIDE_TO_STOP, 600, 0, ANIM_STAND, 0, 0, triggers="stand")
ACTIONS = [STAND_ROW] * 104                       # any other id behaves as standing
ACTIONS[START] = STAND_ROW
ACTIONS[STAND] = STAND_ROW                        # stand; brakes to a stop
ACTIONS[GOAL] = row(1000, NONE, STOP, 0, 0, ANIM_STAND, 0, 0, apply=3)    # intro and door: held
ACTIONS[WALK] = row(1000, NONE, RUN, 2400, 0, ANIM_WALK, 8, 0, triggers="walk")   # walk on
ACTIONS[TURN] = row(0, WALK, STOP, 0, 0, NONE, 0, 0x800)          # stop, turn round, walk back
ACTIONS[JUMP] = row(0, FALL, LEAP, 0, -8400, ANIM_JUMP, 0, 2)     # leave the ground upwards
ACTIONS[FALL] = row(1000, NONE, NO_MOTION, 0, 0, ANIM_JUMP, 0, 0, triggers="fall")  # in the air
ACTIONS[SUNK] = ACTIONS[FALL]
ACTIONS[AIR_FWD] = row(1000, NONE, RUN, 2400, 0, ANIM_JUMP, 0, 0, triggers="air")  # steer in the air
ACTIONS[AIR_TURN] = row(0, AIR_FWD, STOP_X, 0, 0, NONE, 0, 0x800)  # turn round in the air
ACTIONS[DROP] = row(0, FALL, NO_MOTION, 0, 0, ANIM_JUMP, 0, 2, apply=1)   # down through a platform
ACTIONS[CROUCH] = row(1500, STAND, STOP, 0, 0, ANIM_CROUCH, 0, 0, triggers="crouch")
ACTIONS[ROPE_SWING] = row(1000, NONE, NO_MOTION, 0, 0, ANIM_HANG, 1, 32)  # frames set by the rope
ACTIONS[ROPE_END] = row(320, ROPE_SWING, NO_MOTION, 0, 0, ANIM_HANG, 1, 32)
ACTIONS[ROPE_DROP] = row(0, FALL, NO_MOTION, 0, 0, ANIM_JUMP, 0, 0)  # let go holding down or back
ACTIONS[ROPE_LEAP] = row(0, FALL, NO_MOTION, 0, 0, ANIM_JUMP, 0, 0)  # let go: leap off
ACTION_INTS = [v for r in ACTIONS for v in r] + [0] * 6
ACTION_INTS[TRIGGER_BASE:TRIGGER_BASE + len(_lists)] = _lists

# Physics. Tiles: 0 empty, 1 solid, 3 one-way platform, 43 hazard (passable).
# b15: each tile's entry (flags, surface type) in a 22-int block of b16; b16 has one block per
# ground contact kind. Flags: 1/4 usable as the cell at the feet moving right/left, 2/8 usable as
# the cell below; surface type 8 lets the cell test decide (a wall stops, a floor carries on).
TILE_ENTRY = {0: 0, 1: 2, 3: 4}
SURFACE_BLOCK = [0, 0, 15, 8, 10, 8] + [0] * 16
PHYSICS = {           # b14..b21, in ints
    14: [1024] * 6 + [960, 896, 832, 768, 704, 640],   # acceleration by speed (12ths of the limit)
    15: [TILE_ENTRY.get(t, 0) for t in range(64)],
    16: SURFACE_BLOCK * 11,
    17: [0] * 6 + [-1024, 1024] + [0] * 10,          # slope by contact kind: 6, 7 the 45-degree ramps
    18: [0] * 6 + [2, 2, 4, 4] + [0] * 8,            # contact kind -> pair in b20 (ground, ramp, wall)
    19: [256, 320, 384, 384],                        # drag above the speed limit
    20: [1024, 1024, 1200, 800, 1024, 1024, 1024, 1024],  # speed limit x 3400/1024: down, level
    21: [0, 2, 0, 6] + [0] * 23,                     # condition flags: 2 solid, 4 platform
}

# ---------------------------------------------------------------------------------------------
# One level serves all ten level triples (L 0..8 byte-encoded in b0, L 9 short-encoded in b1).
# Map: '#' solid, '=' one-way platform (jump up through it, down drops through), '^' thorns
# (passable, cost a life), '.' empty. The player starts on the floor at the left; the door is at
# the right. Platforms are 3 tiles apart: a jump rises about 3.5 tiles.
MAP = [
    "############################",
    "#..........................#",
    "#..........................#",
    "#..........................#",
    "#..........................#",
    "#......====................#",
    "#..........................#",
    "#..........................#",
    "#..====..........=====.....#",
    "#..........................#",
    "#..........^...............#",
    "############################",
]
TILES = {".": 0, "#": 1, "=": 3, "^": 43}
TILE_COLOURS = {"#": 0x8200, "=": 0xC380, "^": 0xF800}
ROPES = [(14, 1, 7)]                              # x, y, length in tiles: reached by a jump
VARIANT = [
    3, 10,                                        # player start tile
    26, 10,                                       # door, also the exit
    8, 10, 5, 7, 9, 4, 23, 10, -2,                # items: floor, platforms, floor
    20, 7, -2,                                    # golden item spot: the right platform
    1, 17, 10, 9, 24, 10, 0, -2,                  # spawns: a walker, a bug (species 0)
    6, 10, -2,                                    # pickups: taken with a swing
    -2,                                           # (read and ignored)
    -2,                                           # breakable pillars
]


def level_values():
    values = [len(MAP[0]), len(MAP)]
    cells = [TILES[c] for row in MAP for c in row]
    i = 0
    while i < len(cells):                         # run-length pairs (count - 1, tile)
        n = 1
        while i + n < len(cells) and cells[i + n] == cells[i] and n < 128:
            n += 1
        values += [n - 1, cells[i]]
        i += n
    values.append(len(ROPES))
    for rope in ROPES:
        values += list(rope)
    for v in range(5):                            # level 0 has five variants, the others two
        values += VARIANT + ([-1] if v < 4 else [])
    return values


# Vector blocks: k0 player and bubble; k1 pickup, text icon, door, open door; k3 results image.
EMPTY = [1, 0, 0, 1, 1, 0]


def rect(ox, oy, w, h, colour):
    """A record of one state with one filled rectangle, origin (ox, oy)."""
    return [1, ox, oy, w, h, 0x0005, 0, 0, colour, w, h, 0]


def map_record():
    """The level's look, drawn as its background: one rectangle per run of equal tiles in a row."""
    entries = []
    for y, row in enumerate(MAP):
        x = 0
        while x < len(row):
            n = 1
            while x + n < len(row) and row[x + n] == row[x]:
                n += 1
            if row[x] != ".":
                top, h = {"#": (0, 32), "=": (0, 8), "^": (20, 12)}[row[x]]
                entries += [0x0005, 32 * x, 32 * y + top, TILE_COLOURS[row[x]], 32 * n, h]
            x += n
    return [1, 0, 0, 32 * len(MAP[0]), 32 * len(MAP)] + entries + [0]


def player_record():
    """The player: 16x48 with the feet at the origin; states 0 stand, 1-2 walk, 3 crouch, 4 jump,
    5 hang. A red body, a white eye on the side faced, and a tag entry (image 68, drawn as nothing)
    that places the net in front of the chest."""
    body_x, body_y, body_h = [0, 1, -1, 0, 0, 0], [0, 2, 0, 16, -4, 0], [48, 46, 48, 32, 44, 48]
    eye_y = [8, 10, 8, 22, 4, 4]
    return ([6, 8, 48, 16, 48,
             0x0005, 0x13] + body_x + body_y + [0xF800, 16] + body_h +
            [0x0005, 0x02, 10] + eye_y + [0xFFFF, 4, 4] +
            [0x8303, 0, 18, 24, 68 << 3, 0])


NET = [9, 0, 8, 24, 16, 0x0005, 0x08, 0, 0, 0x07FF, 3, 6, 9, 12, 15, 18, 21, 24, 24, 16, 0]  # swing
BLOCKS = {
    0: [player_record(), NET],
    1: [EMPTY, EMPTY, rect(4, 14, 8, 8, 0xFFE0), rect(0, 0, 8, 8, 0x07E0), rect(0, 40, 32, 48, 0x8200),
        rect(0, 40, 32, 48, 0x07E0)],
    2: [map_record()],
    3: [EMPTY, EMPTY, EMPTY],
}

# ---------------------------------------------------------------------------------------------
def s16(values):
    return b"".join(struct.pack(">h", v) for v in values)


def s32(values):
    return b"".join(struct.pack(">i", v) for v in values)


def utf(s):
    data = s.encode("utf-8")
    return struct.pack(">H", len(data)) + data


def frame(w, h, colour):
    return struct.pack(">HHB", w, h, 0) + bytes([colour]) * (w * h) + bytes([7, 1, 2, 3, 4, 5, 6, 7])


def block(records):
    words = [len(records)]
    offset = 1 + len(records)
    for r in records:
        words.append(offset)
        offset += len(r)
    for r in records:
        words += r
    return s16([w - 65536 if w > 32767 else w for w in words])


def main():
    files = {}
    strings = [utf(s) for s in STRINGS]
    offsets = [sum(len(s) for s in strings[:i]) for i in range(148)]
    files["l"] = b"".join(strings)

    index = [k for group in KEY_GROUPS for k in group]
    assert len(index) == 33
    index += GROUP_STARTS
    slots = 8 * len(IMAGES)
    index += [0, slots, slots, slots]             # sheet 0 holds every frame; sheets 1, 2 empty
    image_slot = [0] * 163
    for n, (ids, _, _, _) in enumerate(IMAGES):
        for i in ids:
            image_slot[i] = 8 * n
    index += image_slot
    records, starts = [], []
    for screen, record in SCREENS:
        if record is None:
            starts.append(starts[3])
            continue
        starts.append(len(records))
        records += record
    assert len(records) == 63, len(records)
    index += records + starts
    for i in range(39):
        index += list(ITEMS.get(i, (0, 0, 2, 0)))
    assert len(index) == 434
    level = level_values()
    cursors = [offsets[GROUP_STARTS[k]] for k in range(5)] + [0] * 8
    for L in range(10):
        cursors += [1, 0, 2 * len(level)] if L == 9 else [0, 0, len(level)]
    cursors += [0] * (79 - len(cursors))
    files["i"] = bytes(4) + s16(index) + s32(cursors)
    files["b0"] = bytes(v & 0xFF for v in level)
    files["b1"] = s16(level)

    files["p"] = bytes([1, len(PALETTE) + 1]) + s16([c - 65536 if c > 32767 else c for c in PALETTE])
    files["g0"] = b"".join(frame(w, h, c) for _, w, h, c in IMAGES)
    files["g1"] = files["g2"] = b""                # sheets 1 and 2 hold no frames
    for b, recs in BLOCKS.items():
        files["k%d" % b] = block(recs)

    files["b11"] = s32([v for s in STAGES for v in s])
    files["b12"] = s32([v for r in REWARDS for v in r])
    files["b13"] = s32(ACTION_INTS) + s16(ANIMATION)
    for res, ints in PHYSICS.items():
        files["b%d" % res] = s32(ints)

    os.makedirs(OUT, exist_ok=True)
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main()
