import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static, so there is one game state per process, shared by every instance.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static short[][] levelTiles;
    private static boolean loaded = false;
    private static int[] cellFlags;
    private static Font fontLarge = Font.getFont(64, 1, 16);
    private static Font font = Font.getFont(0, 0, 8);
    private static int fontIndex;
    private static int selectedIndex = -1;
    private static int clipY;
    private static int frameTick;
    private static int currentTime;
    private static int level2;
    private static int frameCount;
    private static byte[] randomBytes;
    private static int[] cursorIndexes;
    private static boolean paused;
    private static int timer;
    private static String[] textTable = new String[147];
    private static boolean[] flagTable = new boolean[110];
    private static Graphics graphics2;
    private static boolean musicOn;
    private static boolean flagM2;
    private static boolean autoScroll;
    private static int cameraTargetY;
    private static int ammo;
    private static int highlightY;
    private static int actionCode;
    private static int gravity;
    private static int playerY;
    private static int animDuration;
    private static int anchorPos;
    private static int animLimit;
    private static int animProgress;
    private static int pageTotal;
    private static int dialogHeight;
    private static int cameraX3;
    private static int cameraY3;
    private static int maxLineWidth;
    private static int cameraZoom;
    private static int currentPage;
    private static int[] dialogLines = new int[12];
    private static boolean bossSpawned;
    private static boolean cheatEnabled;
    private static int currentLevel;
    private static int[] enemyX;
    private static int completedCount;
    private static Sprite[] sprites;
    private static Player player;
    private static Actor2[] actors2;
    private static int spriteCount;
    private static int activeMenuIndex;
    private static int dialogFlags;
    private static int[] actionTable;
    private static int[] activeIndex;
    private static short[] collisionMap;
    private static int mapWidth2;
    private static int mapHeight2;
    private static int battleTurn;
    private static int battleDamage;
    private static int battleRoll;
    private static int battleResult;
    private static int[] battleStats;
    private static int encounterCount;
    private static int bonusX;
    private static int bonusY;
    private static int[] coinSlots;
    private static int cameraLimit;
    private static short[] columnTop;
    private static int timeLimit;
    private static int cameraPos;
    private static int hudTop;
    private static boolean exitReached;
    private static int hazardStartTime;
    private static byte[] coinTaken;
    private static int coinsCollected;
    private static int lastPickupTime;
    private static int baseTick;
    private static boolean attacking;
    private static int[] animFrames;
    private static int animIndex;
    private static int animCount;
    private static boolean messageShown;
    private static String helpText;
    private static int[] actionCounts;
    private static int pendingAction;
    private static int bombReadyAt;
    private static int angleIndex;
    private static boolean bonusActive;
    private static int cursorAnim;
    private static int gameState;
    private static int phaseDeadline;
    private static int elapsedTicks;
    private static int clock;
    private static short[] sineTable;

    private static void loadLevel(int levelIndex, int skipCount) {
        short[] data;
        if (levelIndex < 9) {
            byte[] bytes;
            // Each level has three consecutive cursorIndexes entries from index 13. Levels below 9
            // are stored as bytes and widened to short with sign extension, so the -1 and -2
            // markers survive.
            data = new short[(bytes = loadResource(cursorIndexes[13 + levelIndex * 3], cursorIndexes[13 + (levelIndex * 3 + 1)], cursorIndexes[13 + (levelIndex * 3 + 2)], (byte[]) null)).length];
            for (int i = 0; i < bytes.length; i++) {
                data[i] = bytes[i];
            }
        } else {
            data = loadShortArray(cursorIndexes[13 + levelIndex * 3], cursorIndexes[13 + (levelIndex * 3 + 1)], cursorIndexes[13 + (levelIndex * 3 + 2)], (short[]) null);
        }
        // Holds 40 (x, y, kind) triples; -1 in the x entry marks a free or taken slot.
        coinSlots = new int[120];
        for (int i = 0; i < coinSlots.length; i++) {
            coinSlots[i] = -1;
        }
        mapWidth2 = data[0];
        mapHeight2 = data[1];
        if (currentLevel == 1) {
            cameraLimit = 38144;
        } else if (currentLevel == 4 || currentLevel == 5) {
            cameraLimit = 22528;
        } else if (currentLevel >= 18 && currentLevel < 20) {
            cameraLimit = 20480;
        } else {
            // Positions use 10 fractional bits (1024 per tile). A map 20 tiles high gives (20 + 1)
            // << 10 = 21504.
            cameraLimit = (mapHeight2 + 1) << 10;
        }
        battleStats = new int[10];
        collisionMap = new short[mapWidth2 * mapHeight2];
        // tile map is stored run-length encoded as (count - 1, value) pairs
        int pos = 2;
        int cell = 0;
        do {
            int run = data[pos++] + 1;
            short value = data[pos++];
            while (--run >= 0) {
                collisionMap[cell++] = value;
            }
        } while (cell < mapWidth2 * mapHeight2);
        short segCount = data[pos++];
        for (int seg = 0; seg < segCount; seg++) {
            addSegment(data[pos++], data[pos++], data[pos++], 0);
        }
        // skip the entries of earlier start points, each terminated by -1
        int scan = pos;
        while (skipCount > 0) {
            if (data[scan++] == -1) {
                skipCount--;
            }
        }
        battleTurn = data[scan++];
        battleDamage = data[scan++];
        battleRoll = -1;
        battleResult = -1;
        // A -2 here means there is no roll/result pair, and both values stay -1.
        if (data[scan] != -2) {
            battleRoll = data[scan++];
            battleResult = data[scan++];
        } else {
            scan++;
        }
        for (int k = 0; k < battleStats.length; k++) {
            battleStats[k] = -1;
        }
        int n = 0;
        // At most 10 values (5 x,y pairs) fit; a longer list overflows battleStats.
        while (data[scan] != -2) {
            battleStats[n++] = data[scan++];
        }
        scan++;
        // This is one less than the number of pairs: six values give 3 pairs and a count of 2, and
        // an empty list gives -1.
        encounterCount = (n >> 1) - 1;
        bonusY = -1;
        bonusX = -1;
        int[] spots = new int[10];
        int spotCount = 0;
        while (data[scan] != -2) {
            spots[spotCount++] = data[scan++];
        }
        scan++;
        // A bonus spot is placed only while this level's bit in completedCount is clear.
        if (spotCount > 0 && (completedCount & 1 << currentLevel) == 0) {
            int pick = nextRandom() % (spotCount >> 1);
            bonusX = spots[pick << 1];
            bonusY = spots[(pick << 1) + 1];
        }
        while (true) {
            if (data[scan] == -2) {
                scan++;
                int coinIdx = 0;
                // Three x,y lists follow, each ending in -2. Kind 1 is read but not stored. Kind 2
                // also makes its own tile and the one above solid. Kinds 0 and 2 share coinSlots
                // as (x, y, kind) triples.
                for (int kind = 0; kind < 3; kind++) {
                    while (data[scan] != -2) {
                        short px = data[scan++];
                        short py = data[scan++];
                        if (kind == 2) {
                            for (int yy = py; yy > py - 2; yy--) {
                                collisionMap[yy * mapWidth2 + px] = 1;
                            }
                        }
                        if (kind != 1) {
                            coinSlots[coinIdx] = px;
                            coinSlots[coinIdx + 1] = py;
                            coinSlots[coinIdx + 2] = kind;
                            coinIdx += 3;
                        }
                    }
                    scan++;
                }
                // actors marked with -2 get their walking range from the floor below them
                for (int e = 0; e < spriteCount; e++) {
                    Actor2 actor;
                    if ((actor = actors2[e]).minX == -2) {
                        int startX = actor.x;
                        int startY = actor.y;
                        // Walks along the row while the tile is empty (0) and the tile below is
                        // not. tileAt returns -1 off the map, which stops both walks at the edges.
                        // minX ends on the last walkable tile, while maxX ends on the first tile
                        // that fails the test.
                        actor.minX = actor.maxX = startX >> 10;
                        while (tileAt(actor.minX - 1, startY >> 10) == 0 && tileAt(actor.minX - 1, (startY >> 10) + 1) != 0) {
                            actor.minX--;
                        }
                        while (tileAt(actor.maxX, startY >> 10) == 0 && tileAt(actor.maxX, (startY >> 10) + 1) != 0) {
                            actor.maxX++;
                        }
                        // Converts the tile bounds back to the 10-bit fixed-point units used for
                        // positions.
                        actor.minX <<= 10;
                        actor.maxX <<= 10;
                    }
                }
                // For each column, this holds the largest row index that has a solid-type tile (1,
                // 3, 5, 6, 7, 8). It stays 0 when the column has none.
                columnTop = new short[mapWidth2];
                for (int row = mapHeight2 - 1; row >= 0; row--) {
                    for (int col = 0; col < mapWidth2; col++) {
                        short tileType;
                        switch (tileType = collisionMap[row * mapWidth2 + col]) {
                            case 1:
                            case 3:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                                if (row > columnTop[col]) {
                                    columnTop[col] = (short) row;
                                }
                                break;
                        }
                    }
                }
                return;
            }
            // Spawn entries are (kind, x, y) plus one extra value for kinds 0, 3, 4 and 9. An
            // unknown kind reads nothing extra, and the loop goes on to the next entry.
            short kindCode = data[scan++];
            int ax = data[scan++] << 10;
            // Adding 1023 puts the spawn point on the bottom edge of its tile; for y = 3, ay =
            // 4095.
            int ay = (data[scan++] << 10) + 1023;
            switch (kindCode) {
                case 0:
                    // The extra value is length - 1, added as a mode-1 segment.
                    addSegment(ax >> 10, ay >> 10, data[scan++] + 1, 1);
                    continue;
                case 1:
                case 2:
                    {
                        // The first kind of each pair moves left (negative speed), and the second
                        // moves right.
                        spawnBullet(2, 1, 1, ax, ay, (kindCode == 1 ? -1 : 1) < 0 ? -25 : 25, 0, 0, 0, -1, false, true, 0);
                        continue;
                    }
                case 3:
                case 4:
                    {
                        spawnBullet(0, 0, 3, ax + 512, ay, 0, 0, 0, data[scan++], -1, false, false, -1);
                        continue;
                    }
                case 5:
                    {
                        spawnBullet(2, 5, 2, ax, ay - 512, 0, 0, 20, 0, -1, true, false, 0);
                        continue;
                    }
                case 6:
                    {
                        spawnBullet(2, 0, 8, ax + 512, ay, 0, 0, 0, 0, -1, false, false, -1);
                        continue;
                    }
                case 7:
                case 8:
                    {
                        spawnBullet(1, 3, 11, ax, ay, (kindCode == 7 ? -1 : 1) < 0 ? -50 : 50, 0, 0, 0, -1, false, true, -1);
                        continue;
                    }
                case 9:
                    {
                        spawnBullet(0, 2, 9, ax, ay, ((nextRandom() & 1) == 0 ? -1 : 1) < 0 ? -35 : 35, 0, 0, data[scan++], -1, false, true,
                                -1);
                        continue;
                    }
                case 10:
                    {
                        spawnBullet(0, 2, 10, ax, ay, ((nextRandom() & 1) == 0 ? -1 : 1) < 0 ? -35 : 35, 0, 0, 0, -1, false, true, -1);
                        continue;
                    }
                case 11:
                case 12:
                    {
                        spawnBullet(1, 1, 7, ax, ay, (kindCode == 11 ? -1 : 1) < 0 ? -15 : 15, 0, 0, 0, -1, false, true, 0);
                        continue;
                    }
            }
        }
    }

    private static int tileAt(int x, int y) {
        if (x >= 0 && y >= 0 && x < mapWidth2 && y < mapHeight2) {
            return collisionMap[y * mapWidth2 + x];
        } else {
            // Off-map reads return -1, which differs from the empty tile 0.
            return -1;
        }
    }

    private static void updateCamera() {
        // Eases toward the target by 28/256 of the gap per call and snaps once within half a tile
        // (512). A gap of 10240 moves 1120.
        int target = angleIndex << 10;
        if (cameraPos < target) {
            if (target - cameraPos < 512) {
                cameraPos = target;
            } else {
                cameraPos = cameraPos + ((target - cameraPos) * 28 >> 8);
            }
        } else if (cameraPos > target) {
            if (target - cameraPos > -512) {
                cameraPos = target;
            } else {
                cameraPos = cameraPos + ((target - cameraPos) * 28 >> 8);
            }
        }
        // The HUD slides down from -51 and stays at 0 from elapsedTicks 512 on; at 256 ticks it
        // sits at -26.
        if ((hudTop = (elapsedTicks * 51 >> 9) - 51) > 0) {
            hudTop = 0;
        }
    }

    private static void drawHud() {
        int elapsed;
        // The label shows for 8192 ms, starting 1000 ms after cursorAnim. Label 140 shows in the
        // first 4096 ms and label 141 in the second.
        if (cursorAnim != -1 && baseTick != 0 && (elapsed = clock - cursorAnim - 1000) >= 0 && elapsed < 8192) {
            int rel = elapsed;
            String label = textTable[140];
            if (rel >= 4096) {
                label = textTable[141];
            }
            int labelWidth = measureWrappedHeight(1024, label, 202);
            int xOff;
            // In each 4096 ms half, the first 512 ms slide the label in and the last 512 ms slide
            // it out, with a sine wobble. In between it rests at a fixed offset.
            if (rel % 4096 < 512) {
                int step;
                xOff = (step = (labelWidth << 1) * (rel % 4096 % 512) / 512 - labelWidth)
                        + (labelWidth / 2 * sineTable[511 - (rel % 4096 % 512 & 0x1ff)] >> 10);
            } else if (rel % 4096 >= 3584) {
                int step;
                xOff = (step = labelWidth - labelWidth * 2 * (rel % 4096 % 512) / 512) + (labelWidth / 2 * sineTable[rel % 4096 % 512 & 0x1ff] >> 10);
            } else {
                xOff = labelWidth;
            }
            int rowY = 4 + 2 + getFontHeight(1024) + 5 + xOff;
            drawPanel(19, rowY, 202, labelWidth, false);
            graphics2.setColor(16777215);
            drawCenteredText(1024, label, 19, rowY, 202, labelWidth);
        }

        graphics2.setColor(5905408);
        getFontHeight(1024);
        graphics2.fillRect(0, 0, 240, hudTop + 20 + 2);

        if (timeLimit > 0) {
            int remaining;
            int ratio;

            // Time left in 1/1024 units, clamped at 0. With half the time gone, ratio is 512 and
            // the bar is 60 of 120 px. The timeLimit > 0 test keeps the division safe.
            if ((ratio = ((remaining = timeLimit - elapsedTicks) << 10) / timeLimit) < 0) {
                ratio = 0;
            }

            final int ratioCopy = ratio;
            int barY = hudTop + (4 + getFontHeight(1024));
            graphics2.setColor(3355426);
            graphics2.fillRect(60, barY, 120, 5);
            graphics2.setColor(16776994);
            graphics2.fillRect(60, barY, 120 * ratioCopy >> 10, 5);
        }

        if (exitReached) {
            int blinkDelta;
            // The exit icon blinks 256 ms on and 256 ms off for the first 1500 ms, then stays on.
            if (((blinkDelta = clock - hazardStartTime) > 1500) || ((blinkDelta >> 8 & 1) == 0)) {
                drawFrame(7, 216, hudTop + 4 - 1, 17, 0);
            }
        }

        int ammoCount = player.lives;
        int extra = 0;
        // While the post-hit cooldown runs, one extra life icon flickers, standing for the life
        // just lost.
        if (bombReadyAt > clock) {
            if ((bombReadyAt - clock & 0xff) < 127) {
                extra = 1;
            }
        }
        int shown = ammoCount + extra;
        // At most three icons are drawn, whatever the count.
        for (int slot = 0; 3 > slot; slot++) {
            int x = 4 + slot * 20;
            final int topY = hudTop;
            if (shown > slot) {
                drawFrame(85, x, topY, 20, 0);
            }
        }

        String scoreText = new StringBuffer().append(cameraPos >> 10).toString();
        int textY = hudTop + 2;
        int one = 1;
        int textTopY = textY;
        int textCenterX = 120;
        String scoreStr = scoreText;
        int textX = 120 - (getTextWidth(1024, scoreStr) >> one);

        graphics2.setColor(16754174);
        drawText(1024, scoreStr, textX, textTopY, 20);

        drawText(1024, new StringBuffer().append(coinsCollected).append('/').append(baseTick).toString(), 0, 320, 36);

        if ((activeMenuIndex >= 0) && (dialogFlags > clock)) {
            drawPanel(0, 4, 240, 60, false);

            String menuText = textTable[91 + activeMenuIndex];
            int pad0 = 0;
            int pad1 = 0;
            int w240 = 240;
            int pad2 = 0;
            int line17 = 17;
            int line24 = 24;
            int textX2 = 120;
            String menuStr = menuText;
            int scale = 1024;

            setClipRect(0, 0, 240, 320);
            // text wider than the screen sways from side to side
            if (getTextWidth(1024, menuStr) > 240) {
                int shift = getTextWidth(1024, menuStr) + 2 - 240 >> 1;
                textX2 = 120 + -(0 + (sineTable[currentTime >> 4 & 0x1ff] * shift >> 10));
            }
            drawText(1024, menuStr, textX2, 24, 17);

            setClipRect(0, 0, 240, 320);
        }
    }

    private static void drawTitle() {
        int scale = 0;
        final int topY = bossSpawned ? 80 : 106;
        int w;
        int unit;
        int bottomY;
        int dots;

        if (!paused) {
            graphics2.setColor(16751382);
            graphics2.fillRect(0, 0, 240, 320);
        } else {
            scale = 1024;
            w = getTextWidth(1024, new StringBuffer().append(textTable[18]).append("...").toString()) + 30;
            unit = getFontHeight(1024) / 3;
            bottomY = getFontHeight(1024) + unit;

            graphics2.setColor(16751382);
            graphics2.fillRect(0, 0, 240, 320);
            if (bossSpawned) {
                // The view text is laid out once, and the flag is then cleared so later frames
                // only repaint it.
                if (cheatEnabled) {
                    StringBuffer buffer = new StringBuffer();
                    // The level number line is shown only below level 20.
                    if (currentLevel < 20) {
                        buffer.append(replacePlaceholder(textTable[54], new StringBuffer().append(currentLevel + 1).toString(), 1));
                        buffer.append('\n');
                    }
                    buffer.append(textTable[enemyX[currentLevel * 3]]);
                    prepareView(1024, buffer.toString(), 0, topY + bottomY, 240, 320 - (topY + bottomY), 12, 0, 8, true);
                    cheatEnabled = false;
                }

                drawPanel(120 - maxLineWidth / 2 - 6, topY, maxLineWidth + 12, bottomY + dialogHeight, true);
            } else {
                drawPanel(120 - w / 2, topY, w, bottomY, true);
            }
        }

        if (textTable[18] == null) {
            return;
        } else {
            String titleStr = textTable[18];
            // Adds 0 to 3 dots, changing every 256 ms.
            for (dots = 0; dots < (currentTime >> 8 & 3); dots++) {
                titleStr = new StringBuffer().append(titleStr).append('.').toString();
            }
            graphics2.setColor(16777024);
            // The text is centred on the width of the title plus one dot, so it does not jitter as
            // dots are added.
            drawText(scale, titleStr, 120 - getTextWidth(scale, new StringBuffer().append(textTable[18]).append('.').toString()) / 2, topY, 20);
            if (bossSpawned) {
                graphics2.setColor(16752640);
                paintText(cameraZoom, cameraX3, cameraY3, gravity >> 10);
            }
        }
    }

    private static int countKind(int kind) {
        int count = 0;

        for (int idx = 0; idx < animIndex; idx++) {
            if (animFrames[idx] == kind) {
                count++;
            }
        }
        return count;
    }

    private static void recordCoin() {
        coinsCollected++;
        // lastPickupTime moves only if more than 3000 ms have passed since it last moved, so it
        // marks the start of a pickup run.
        if (clock - lastPickupTime > 3000) {
            lastPickupTime = clock;
        }
    }

    private static void checkCollisions() {
        // Collisions are tested at two points: the tile under the player's centre and the tile at
        // the top-left corner.
        int tileX = player.x + (player.width >> 1) >> 10;
        int tileY = player.y + (player.height >> 1) >> 10;
        int leftX = player.x >> 10;
        int topY = player.y >> 10;
        int slot;

        // Negative rows would index outside collisionMap.
        if (tileY < 0 || topY < 0) {
            return;
        }
        if (bonusActive && gameState == 1) {
            int dist;
            int hit = 0;
            if (tileX == battleRoll) {
                // A hit needs the player in one of the three rows ending at battleResult, in
                // column battleRoll.
                if ((dist = battleResult - tileY) >= 0 && dist < 3) {
                    hit = 1;
                }
            } else if (leftX == battleRoll && (dist = battleResult - topY) >= 0 && dist < 3) {
                hit = 1;
            }
            if (hit != 0) {
                changeAction(3);
                applyAction(player, actionTable[activeIndex[0] * 14 + 9]);
                setupMotion(player, actionTable[activeIndex[0] * 14 + 2], actionTable[activeIndex[0] * 14 + 3], actionTable[activeIndex[0] * 14 + 4],
                        actionTable[activeIndex[0] * 14 + 5], getSpawnTime(activeIndex[0]));
                // State 3 lasts 800 ms from this point.
                gameState = 3;
                phaseDeadline = clock + 800;
                return;
            }
        }
        // While attacking, slot 0 is skipped. A slot is cleared when hit, so each pickup counts
        // once.
        slot = attacking ? 1 : 0;
        while (slot < 5) {
            int px;
            if ((px = battleStats[slot << 1]) != -1) {
                int py = battleStats[(slot << 1) + 1];
                if (tileX == px && tileY == py || leftX == px && topY == py) {
                    battleStats[slot << 1] = -1;
                    encounterCount--;
                    if (currentLevel == 14) {
                        player.itemFlag = true;
                    }
                    advanceCooldown(50);
                    recordCoin();
                }
            }
            slot++;
        }
        if (!exitReached) {
            // The exit spot covers its own tile and the tile above it.
            if (bonusX == tileX && (bonusY == tileY || bonusY - 1 == tileY) || bonusX == leftX && (bonusY == topY || bonusY - 1 == topY)) {
                exitReached = true;
                advanceCooldown(250);
                hazardStartTime = clock;
                queueEvent(3);
            }
        }
        if (collisionMap[tileY * mapWidth2 + tileX] == 43) {
            consumeCharge();
        }
        if (sprites[0].activeUntil > clock && sprites[0].active) {
            // Probes half a tile ahead in the facing direction, and reaches 1524 units either side
            // of an item's centre.
            int offs = player.facingRight ? 512 : -512;
            int probeX = player.x + offs + (player.width >> 1);
            int probeY = player.y + (player.height >> 1) >> 10;
            int probeX2 = player.x + offs;
            int probeY2 = player.y >> 10;
            for (int i = 0; i < 120; i += 3) {
                int cx;
                if ((cx = coinSlots[i]) != -1) {
                    int cy = coinSlots[i + 1];
                    int ck = coinSlots[i + 2];
                    if (absValue(probeX - ((cx << 10) + 512)) < 1524 && probeY == cy || absValue(probeX2 - ((cx << 10) + 512)) < 1524
                            && probeY2 == cy) {
                        if (ck < 2) {
                            // The index is the count before recordCoin increments it.
                            coinTaken[coinsCollected] = (byte) ck;
                            if (ck == 0) {
                                advanceCooldown(50);
                                recordCoin();
                            }
                        } else {
                            // Clears both cells that loadLevel made solid for a kind-2 entry.
                            collisionMap[cy * mapWidth2 + cx] = 0;
                            collisionMap[(cy - 1) * mapWidth2 + cx] = 0;
                        }
                        coinSlots[i] = -1;
                        sprites[0].active = false;
                        // Only one item is taken per call.
                        return;
                    }
                }
            }
        }
    }

    private static void showStageIntro() {
        messageShown = true;
        // Only animCount 0 uses the template. Otherwise the level and name replacements run on an
        // empty string.
        switch (animCount) {
            case 0:
                helpText = replacePlaceholder(helpText = textTable[96], new StringBuffer().append(angleIndex).toString(), 3);
                break;
            default:
                helpText = "";
                break;
        }
        helpText = replacePlaceholder(helpText = replacePlaceholder(helpText, new StringBuffer().append(currentLevel + 1).toString(), 1),
                textTable[enemyX[currentLevel * 3]], 2);
        prepareView(1024, helpText, 12, 12, 240 - 12 * 2, 320 - 12 * 2, 0, 0, 12, true);
        setPendingSlot(-1, true);
    }

    private static int tableValue(int col, int row) {
        // Row-major with 3 columns; (col 2, row 1) reads index 5.
        return actionCounts[row * 3 + col];
    }

    private static int pointsFor(int kind) {
        switch (kind) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                return 10;
            case 5:
            case 6:
            case 7:
            case 8:
                return 25;
            case 9:
            case 10:
                return 50;
            case 11:
            case 12:
            case 13:
                return 100;
            case 14:
                return 250;
            // Unknown kinds score 0.
            default:
                return 0;
        }
    }

    private static void drawHelp() {
        String text;
        if (bonusActive && baseTick > 0) {
            text = textTable[116];
        } else {
            // textTable has 147 entries, so this needs currentLevel below 30.
            text = textTable[117 + currentLevel];
        }
        prepareView(1024, text, 12, 12, 240 - 12 * 2, 320 - 12 * 2, 12, 6, 12, true);
        setPendingSlot(-1, true);
    }

    private static void showMenuEntry(int index) {
        pendingAction = index;
        // The strings are loaded before the table entry is read.
        loadStrings(4);
        prepareView(1024, textTable[index + 117], 0, 0, 240, 320 - (getFontHeight(0) << 1), 4, 4, 0, true);
        setPendingSlot(-1, true);
    }

    private static void drawPlayfield() {
        drawPanel(0, 0, 240, 320, false);
        paintText(cameraZoom, cameraX3, cameraY3, gravity >> 10);
        boolean hasPrev = false;
        // The back arrow also shows when scrolled within the first page.
        if (currentPage > 0 || gravity > 0) {
            hasPrev = true;
        }
        boolean hasNext = false;
        if (currentPage < pageTotal - 1) {
            hasNext = true;
        }
        drawScrollArrows(hasPrev, hasNext);
        drawSoftKeys(25, 5);
    }

    private static void beginPhaseTwo() {
        if (player.itemFlag) {
            player.itemFlag = false;
        }
        gameState = 2;
        phaseDeadline = clock + 2000;
    }

    private static void consumeCharge() {
        // Acts only when bombReadyAt is -1. Further calls, such as while standing on tile 43, cost
        // no life until it is -1 again.
        if (bombReadyAt == -1 && player.lives > 0) {
            vibrate(100);
            bombReadyAt = clock + 1500;
            player.lives--;
            // Running out of lives starts state 2 with a 2000 ms deadline.
            if (player.lives <= 0) {
                beginPhaseTwo();
            }
        }
    }
}
