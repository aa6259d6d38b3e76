import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static short[][] levelTiles;
    private static boolean loaded = false;
    private static int[] cellFlags;
    private static Font font = Font.getFont(0, 0, 8);
    private static int selectedIndex = -1;
    private static int animTimer;
    private static int bossWaitTimer;
    private static int clipX;
    private static int clipWidth;
    private static int clipHeight;
    private static int frameDelta;
    private static boolean paused;
    private static int timer;
    private static String[] textTable = new String[147];
    private static int[] inventory = new int[20];
    private static Graphics graphics;
    private static boolean imageLoaded = false;
    private static boolean dirty;
    private static ByteArrayOutputStream byteBuffer;
    private static boolean auxFlag;
    private static boolean musicOn;
    public static boolean debugMode;
    private static int[] hookPositions = new int[5];
    private static int[] indexArray = new int[23];
    private static int selectedRow;
    private static int countdown;
    private static int anchorX;
    private static int anchorY;
    private static int bestScore;
    private static int animProgress;
    private static short[] bossAttackTable;
    private static Sprite[] sprites;
    private static Player player;
    private static EffectData[] cells;
    private static int cellCount;
    private static int cellCursor;
    private static int cellTarget;
    private static int cellSource;
    private static int effectType;
    private static boolean cellDirty;
    private static Projectile[] projectiles;
    private static int[] actionTable;
    private static int[] activeIndex;
    private static int[] actionTimer;
    private static int flags;
    private static int cameraX;
    private static int cameraY;
    private static int flashColor;
    private static int fadeTime;
    private static int fadeTarget;
    private static int pauseTime;
    private static int maxScrollY;
    private static int introStep;
    private static int minScrollX;
    private static int maxScrollX;
    private static short[] collisionMap;
    private static int mapWidth2;
    private static int mapHeight2;
    private static int bombReadyAt;
    private static int gameState;
    private static int clock;
    private static short[] sineTable;

    // physics
    private static void updatePhysics() {
        for (int i = 0; i < cellCount; i++) {
            boolean attached = (i == cellSource);
            int _i = i << 3;
            // Particle 0 is never integrated, so its fields hold rope data: c = length, d = grab
            // distance, e = squared segment length, f = tick the swing started, g = hook state.
            EffectData cell = cells[_i];
            if (!attached && cell.b + cell.c < maxScrollY && cell.b > introStep) continue;
            if (attached) {
                int v = cell.d;
                if (v < 1024) v = 1024;
                // Swing phase grows with the ticks since cell.f, and faster for longer grab
                // distances. v is floored to 1024, so the factor is at least 21. Example: 100
                // ticks gives 16384*21*100/100000 = 344.
                int segmentAngle = (16384 * (20 + (v >> 10))) * (cellCursor - cell.f) / 100000;
                // + binds tighter than &, so both sums wrap to the 512-step table. 128 is a
                // quarter turn, where the offset below points straight down. effectType 256 shifts
                // the phase by half a turn.
                int angle = 128 + (sineTable[effectType + segmentAngle & 0x1ff] * 65 >> 10) & 0x1ff;
                // the rope's second point follows the swing and the player hangs from it
                int dist = sineTable[angle] * cell.d;
                dist >>= 10;
                int angle2 = angle + 128 & 0x1ff;
                int dx = dist;
                int dy = (-sineTable[angle2] * cell.d >> 10);
                player.O = cells[_i + 1].a = cell.a + dy;
                player.P = cells[_i + 1].b = cell.b + dx;
                // offset to match the player's sprite to the cell
                player.P += 1536;
                int oldframeIdx = sprites[0].b;
                // Seven frames per 256 phase steps. Frame 6 hands over to action 72 instead of
                // being shown.
                sprites[0].b = ((segmentAngle + 128) * 7 >> 8) % 7;
                if (sprites[0].b >= 6 && activeIndex[0] != 72) {
                    changeAction(72);
                } else {
                    // sub-frame position within the swing animation
                    sprites[0].j = (segmentAngle + 128) * 7 & 0xff;
                    if (activeIndex[0] != 72) updateFacing();
                    if (sprites[0].b != oldframeIdx) sprites[0].f = oldframeIdx;
                    setSpriteState(oldframeIdx);
                }
                // Moves the grab point 180 units per tick until it is 128 short of the rope's end.
                if (cell.d < cell.c - 128) {
                    cell.d += 180;
                    if (cell.d > cell.c - 128) cell.d = cell.c - 128;
                    // Only the rope below the grab point (c - d), plus half a tile, is shared by
                    // the seven segments.
                    cell.e = ((cell.c - cell.d + 512) / 7);
                    cell.e *= cell.e;
                } else {
                    // 80..176 is within 48 steps of straight down. cellDirty is set again only
                    // inside 112..144 and is cleared once outside the wider band.
                    if (angle >= 80 && angle <= 176) {
                        if (!cellDirty && angle > 112 && angle < 144) {
                            cellDirty = true;
                        }
                    } else {
                        cellDirty = false;
                    }
                }
            }
            // verlet (position-based) integration + ropes
            for (int j = attached ? 2 : 1; j < 8; j++) {
                EffectData p = cells[_i + j];
                int x = p.a;
                int y = p.b;
				// 127/128 damping
                p.a += ((p.a - p.c) * 127) >> 7;
                p.b += ((p.b - p.d) * 127) >> 7;
				// apply gravity of 30
                p.b += 30;
                p.c = x;
                p.d = y;
            }
			// satisfy constraints (contraint = particle has the desired distance from its prior)
            for (int j = 0; j < 5; j++) {
                int _cutoff = cell.e;
                boolean firstHookedCell = true;
                for (int k = attached ? 2 : 1; k < 8; k++) {
                    if (k == 7) {
                        // The hook end uses a fixed squared length of 1 << 18, which is 512 units
                        // or half a tile, whatever the rope's length.
                        _cutoff = 1 << 17 << 1;
                    }
                    EffectData p1 = cells[_i + k - 1];
                    EffectData p2 = cells[_i + k];
                    // pull both particles towards the other to satisfy the constraint
                    int diffX = p2.a - p1.a;
                    int diffY = p2.b - p1.b;
                    int diff = diffX * diffX + diffY * diffY;
                    // A zero gap with a zero rest length would make diff >> 1 zero below, so that
                    // segment is skipped.
                    if (diff + _cutoff <= 1) continue;

                    diff += _cutoff;
                    // Square-root-free correction: offset = diff * (L²/(d²+L²) - 1/2), with L² =
                    // _cutoff and d² the squared gap. It is zero at rest length and points inward
                    // when stretched. Example: d² = L² gives 1/2 - 1/2 = 0.
                    int offsetX = diffX * (_cutoff >> 1) / (diff >> 1) - (diffX >> 1);
                    int offsetY = diffY * (_cutoff >> 1) / (diff >> 1) - (diffY >> 1);
                    // The first solved segment starts at a pinned particle (the anchor, or the
                    // player's point while attached), so only p2 moves, by the whole correction.
                    if (firstHookedCell) {
                        firstHookedCell = false;
                        p2.a += offsetX << 1;
                        p2.b += offsetY << 1;
                    } else {
                        p1.a -= offsetX;
                        p1.b -= offsetY;
                        p2.a += offsetX;
                        p2.b += offsetY;
                    }
                }
            }
        }
        cellCursor++;

        if (gameState != 1 || player.e_2) return;
        if (isGrounded(player)) {
            // Touching ground clears cellTarget, so the rope just left can be grabbed again. Until
            // then the loop below skips it.
            cellTarget = -1;
            return;
        }

        int playerX = player.o + player.m;
        int playerY = player.p + player.n;
        int i = 0;
        // i counts ropes and _i is each rope's first particle. Every path through the body must
        // advance i by hand.
        for (int _i = 0; i < cellCount; _i += 8) {
            if (cellTarget == i) {
                i++;
                continue;
            }
            EffectData cell = cells[_i];
            int dy = playerY - cell.b;
            // The player must be at least a quarter tile below the anchor and a quarter tile above
            // the rope's end.
            if (dy < 256 || dy > cell.c - 256) {
                i++;
                continue;
            }
            int j = 0;
            for (int index2 = _i; j < 7; j++, index2++) {
                // Tests the midpoint of each of the seven segments against a box of ±512 by ±768.
                int cellX = cells[index2].a + cells[index2 + 1].a >> 1;
                int cellY = cells[index2].b + cells[index2 + 1].b >> 1;
                if (absValue(playerX - cellX) < 512 && absValue(playerY - cellY) < 768) {
                    // In hook state 1, while sprites[0].k <= clock, the end snaps to the player
                    // and costs a charge with no grab. Otherwise the state becomes 2 and the grab
                    // goes ahead.
                    if (cell.g == 1) {
                        if (sprites[0].k <= clock) {
                            cells[_i + 8 - 1].a = playerX;
                            cells[_i + 8 - 1].b = playerY + 512;
                            // drawRope shows the alternate hook frame while f is ahead of
                            // cellCursor, here for 30 ticks.
                            cell.f = cellCursor + 30;
                            consumeCharge();
                            return;
                        }
                        cell.g = 2;
                        advanceCooldown(50);
                    }
                    cellSource = i;
                    cellTarget = i;
                    // The grab distance becomes dy - 512. dy is at least 256 here, so
                    // initSegment's straightening branch is never taken from this call.
                    initSegment(dy, i);
                    player.e_2 = true;
                    player.O = playerX;
                    player.P = playerY + 1536;
                    // Leftward motion (q < 0) starts the swing half a turn out of phase.
                    effectType = player.q < 0 ? 256 : 0;
                    if (activeIndex[0] != 71 && activeIndex[0] != 72) {
                        applyAction(player, -1);
                        player.c_2 = false;
                        changeAction(71);
                        setSpriteState(-1);
                        resetKeys();
                        cellDirty = true;
                    }
                    queueEvent(1);
                    return;
                }
            }
            i++;
        }
    }

    // updates the player's orientation to match
    // the swing direction of the rope
    private static void updateFacing() {
        if (cellSource == -1) return;
        int v = cells[cellSource << 3].d;
        if (v < 1024) v = 1024;
        int segmentAngle = (16384 * (20 + (v >> 10))) * (cellCursor - cells[cellSource << 3].f) / 100000;
        // Facing is true only while the phase lies strictly between 0 and 255.
        player.b_2 = (segmentAngle + 128 + effectType & 0x1ff) > 0 && (segmentAngle + 128 + effectType & 0x1ff) < 255;
    }

    // adds a rope: {anchor x, anchor y, length, hook state}, coordinates in tiles
    private static void addSegment(int anchorX, int anchorY, int length, int hookState) {
        int index2 = cellCount << 3;
        // tile coordinates to fixed-point chain positions, the rope hangs straight down
        for (int j = 0; j < 8; j++) {
            // A tile is 1024 units, and +511 centres the rope in its tile. The previous position
            // equals the current one, so the rope starts at rest.
            cells[index2 + j].a = (anchorX << 10) + 512 - 1;
            // Particles are spaced length/8 apart, so the last one starts at 7/8 of the length.
            // Example: length 4 gives y offsets 0, 512, ..., 3584.
            cells[index2 + j].b = (anchorY << 10) + j * (length << 10) / 8;
            cells[index2 + j].c = cells[index2 + j].a;
            cells[index2 + j].d = cells[index2 + j].b;
            cells[index2 + j].g = hookState;
        }
        // [0] = origin, also holds the rope's length and state
        cells[index2].c = length << 10;
        cells[index2].d = 0;
        // squared segment length used by the constraint solver
        cells[index2].e = ((cells[index2].c - cells[index2].d) / 7);
        cells[index2].e *= cells[index2].e;
        cells[index2].f = cellCursor;
        cells[index2].g = hookState;
        if (cellCount < 15) {
            cellCount++;
        }
    }

    // make chain snap towards
    // the hook latching point
    private static void initSegment(int prevState, int cellIdx) {
        if (cellIdx < 0) return;
        int index2 = cellIdx << 3;
        cells[index2].d = prevState - 512;
        cells[index2].e = ((cells[index2].c - cells[index2].d) / 7);
        cells[index2].e *= cells[index2].e;
        cells[index2].f = cellCursor;
        if (prevState == 0) {
            int x1 = cells[index2].a;
            int y1 = cells[index2].b;
            int x2 = cells[index2 + 7].a;
            int y2 = cells[index2 + 7].b;
            for (int j = 1; j < 7; j++) {
                cells[index2 + j].a = cells[index2 + j].c = x1 + (x2 - x1) * j / 8;
                cells[index2 + j].b = cells[index2 + j].d = y1 + (y2 - y1) * j / 8;
            }
        }
    }

    private static void drawRope() {
        for (int index2 = 0; index2 < cellCount << 3; index2 += 8) {
            if (!(cells[index2].a + cells[index2].c < minScrollX) && !(cells[index2].a - cells[index2].c > maxScrollX)) {
                // Ropes whose span lies outside the band between maxScrollY and introStep are not
                // drawn.
                if (cells[index2].b + cells[index2].c < maxScrollY || cells[index2].b > introStep) continue;
                // Subtraction binds before the shifts, so (world - camera) / 32 gives pixels and a
                // tile is 32 pixels.
                int x1 = cells[index2].a - cameraX << 5 >> 10;
                int y1 = cells[index2].b - cameraY << 5 >> 10;
                for (int j = 1; j < 8; j++) {
                    int x2 = cells[index2 + j].a - cameraX << 5 >> 10;
                    int y2 = cells[index2 + j].b - cameraY << 5 >> 10;
                    graphics.setColor(11796274);
                    graphics.drawLine(x1, y1, x2, y2);
                    x1 = x2;
                    y1 = y2;
                }
                drawFrame(131, cells[index2].a - cameraX << 5 >> 10, cells[index2].b - cameraY << 5 >> 10, 3, 0);
                switch (cells[index2].g) {
                    case 0:
                        drawFrame(103, cells[index2 + 8 - 1].a - cameraX << 5 >> 10, cells[index2 + 8 - 1].b - cameraY << 5 >> 10, 3, 0);
                        break;

                    case 1: {
                        int animOffset = 0;
                        if (cells[index2].f > cellCursor) animOffset = 1;
                        drawFrame(100 + animOffset, x1, y1, 17, 0);
                        break;
                    }

                    case 2:
                        drawFrame(102, x1, y1, 17, 0);
                        break;
                }
            }
        }
    }


    private static void updateBullets() {
        for (int i = 0; i < 5; i++) {
            if (!projectiles[i].a_2) continue;
            if (projectiles[i].g < clock) {
                projectiles[i].a_2 = false;
                continue;
            }
            int oldx = projectiles[i].a;
            int oldy = projectiles[i].b;
            int drag = 254;
            // Velocity keeps 254/256 each tick, then e and f are added as per-tick acceleration.
            projectiles[i].a += (((projectiles[i].a - projectiles[i].c) * drag) >> 8) + projectiles[i].e;
            projectiles[i].b += (((projectiles[i].b - projectiles[i].d) * drag) >> 8) + projectiles[i].f;
            projectiles[i].c = oldx;
            projectiles[i].d = oldy;
        }
        for (int i = 0; i < 5; i++) {
            if (!projectiles[i].a_2) continue;
            if (projectiles[i].a > mapWidth2 << 10 || projectiles[i].b > mapHeight2 << 10) {
                projectiles[i].a_2 = false;
                continue;
            }
            if ((activeIndex[0] == 16) || bombReadyAt != -1) continue;
            if (absValue(projectiles[i].a - player.o) < 512
                    && absValue(projectiles[i].b - (player.p - 1024)) < 800) {
                projectiles[i].a_2 = false;

                consumeCharge();
            }
        }
    }

    private static void drawBullets() {
        for (int i = 0; i < 5; i++) {
            if (!projectiles[i].a_2) continue;
            drawFrame(120,
                    projectiles[i].a - (cameraX + 3840) + 3840 << 5 >> 10,
                    projectiles[i].b - (cameraY + 5120) + 5120 << 5 >> 10,
                    3, 0);
        }
    }


    private static int getLimitForType(int type) {
        switch (type) {
            case 1:
                return 1024;
            case 2:
                // Integer.MIN_VALUE + 1024.
                return -2147482624;
        }
        return 1 << 10;
    }

    private static int getDelayForType(int type) {
        if (type == 24) return 90;
        return 6;
    }

    private static int getCommandCode(int code) {
        if (code == 1) return 0;
        if ((code >= 2 && code <= 4) || (code >= 3001 && code < 4000)) return 0;
        if (code == 5) return 0;
        if (code == 10) return readMetaWord(8195) << 16 | readMetaWordOffset(8195);
        if (code > 10 && code < 100) {
            int index = getDelayForType(code);
            // getDelayForType is always positive, so codes 11..99 pack the width in the high 16
            // bits and height + 5 in the low 16.
            if (index > 0) return (getFrameWidth(index) << 16) | (getFrameHeight(index) + 5);
        } else if (code >= 1000 && code < 2000)
            return 0;
        return 0;
    }

    private static int getSpawnTime(int type) {
        // actionTable rows are 14 ints: 0 duration, 1 timeout follow-up, 6 sprite index or -1, 7
        // sprite mode, 8 flag bits, 10 next row searched for triggers, 11 offset of the trigger
        // list.
        int index = type * 14;
        int val = actionTable[index];
        if (val >= 0) return val;
        // A negative duration is derived from player.v. Example: v = 800 gives 200.
        return 100 + (player.v >> 3);
    }

    private static void changeAction(int type) {
        switch (type) {
            case 10:
                queueEvent(2);
                break;
            case 15:
                flags |= 1;
                break;
            case 77:
                flags |= 0x20;
                break;
            case 79:
                queueEvent(5);
                break;
        }
        activeIndex[0] = type;
        // isAllowed reads actionTimer[0], so the timer must be set before the checks below.
        actionTimer[0] = getSpawnTime(type);
        if (!isAllowed(type)) {
            sprites[0].k = 0;
        }
        if ((actionTable[activeIndex[0] * 14 + 8] & 0x8000) != 0) {
            // This runs after getSpawnTime, so a derived duration uses v from before this reset.
            player.v = player.u;
        }
        if (actionTable[activeIndex[0] * 14 + 6] != -1) {
            int spriteIdx = actionTable[activeIndex[0] * 14 + 6];
            int actionSpeed = actionTimer[0];
            int interp = actionTable[activeIndex[0] * 14 + 7];
            int animIdx = spriteIdx;
            int actionTiming = actionSpeed;
            sprites[0].d = interp;
            sprites[0].o = actionTiming;
            sprites[0].a = bossAttackTable[animIdx];
            sprites[0].c = animIdx + 1;
            if (!(sprites[0].d == 0 || sprites[0].d == 5 || sprites[0].d == 6)) {
                sprites[0].b = 0;
                sprites[0].n = 0;
                sprites[0].a_2 = !player.b_2;
            }
            if (sprites[0].d == 1 || sprites[0].d == 2 || sprites[0].d == 9) {
                if (!(sprites[0].d == 9 || sprites[0].d == 10)) {
                    sprites[0].j = 0;
                }
                if (sprites[0].e_2 == player.c_2) {
                    sprites[0].h = player.o + (sprites[0].e_2 ? player.m : 0);
                    sprites[0].i = player.p + (sprites[0].e_2 ? player.n : 0);
                }
            }
            if (sprites[0].d == 2 || sprites[0].d == 10) {
                sprites[0].b = (sprites[0].a << 10) - 1;
            }
            sprites[0].e_2 = (actionTable[activeIndex[0] * 14 + 8] & 1) != 0;
            if ((actionTable[activeIndex[0] * 14 + 8] & 0x2000) != 0) {
                sprites[0].f = -1;
            }
            // reset frame index on orientation change to prevent buggy animation
            if ((actionTable[activeIndex[0] * 14 + 8] & 0x4000) != 0) {
                if (sprites[0].e_2 != sprites[0].d_2) {
                    sprites[0].f = -1;
                }
            }
            if (sprites[0].k > clock && !isAllowed(activeIndex[0])) {
                sprites[0].k = 0;
            }
        }
        if (type == 71) updateFacing();
    }

    /**
     * Evaluates trigger conditions and transitions to matching actions.
     * Returns true if an action transition occurred, false otherwise.
     */
    private static boolean checkTriggers(int delta) {
        // Evaluate completion triggers
        for (int i = activeIndex[0]; i != -1; ) {
            int isOdd = actionTable[i * 14 + 10];
            int j = actionTable[i * 14 + 11];
            if (j != -1) {
                // The trigger list holds a count, then pairs of condition word and target action.
                int trigIdx = actionTable[j];
                for (int k = 0; k < trigIdx; k++) {
                    int triggerA = actionTable[j + (k << 1) + 1];
                    int val;
                    // up to four condition bytes, all of which must hold
                    if (evaluateCondition(triggerA & 0xff)
                            && ((val = triggerA >> 8) == 0 || evaluateCondition(val & 0xff)
                            && ((val >>= 8) == 0 || evaluateCondition(val & 0xff)
                            && ((val >>= 8) == 0 || evaluateCondition(val & 0xff))))) {
                        changeAction(actionTable[j + (k << 1) + 2]);
                        return true;
                    }
                }
            }
            i = isOdd;
        }
        // on timeout, move on to the action's follow-up
        if (actionTimer[0] != -1) {
            // -1 means no timeout. On expiry the timer becomes -2, so it fires only once. Example:
            // 5 left with delta 8 gives -2.
            actionTimer[0] = actionTimer[0] - delta >= 0 ? actionTimer[0] - delta : -2;
            if (actionTimer[0] == -2 && actionTable[activeIndex[0] * 14 + 1] != -1) {
                changeAction(actionTable[activeIndex[0] * 14 + 1]);
                return true;
            }
        }
        return false;
    }

    private static boolean isAllowed(int type) {
        switch (type) {
            case 0:
            case 2:
            case 9:
            case 8:
            case 14:
            case 17:
            case 18:
            case 19:
            case 32:
            case 35:
            case 36:
            case 64:
            case 67:
            case 68:
            case 75:
                return true;

            case 5:
                return actionTimer[0] > 90;

            case 15:
                return actionTimer[0] < 300;

            case 16:
                return actionTimer[0] < 500;
        }
        return false;
    }

    private static void initCamera(int x, int y) {
        // flashColor and fadeTime keep the requested position from before clamping.
        flashColor = x;
        cameraX = x;
        fadeTime = y;
        cameraY = y;
        pauseTime = 0;
        fadeTarget = 0;
        // 7680 by 10240 units is 240 by 320 pixels at 32 units per pixel. Y is limited only from
        // above.
        cameraX = clamp(cameraX, 0, (mapWidth2 << 10) - 7680);
        cameraY = cameraY > (mapHeight2 << 10) - 10240 ? (mapHeight2 << 10) - 10240 : cameraY;
    }

}
