import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
    private static short[][] shortTables;
    private static boolean ready = false;
    private static Font font = Font.getFont(0, 0, 8);
    private static int fontIndex;
    private static int lastFontIndex = -1;
    private static int selectedIndex = -1;
    private static int clipY;
    private static int clipHeight;
    private static int currentTime;
    private static int blinkTime;
    private static int levelProgress;
    private static int frameCount;
    private static int scrollOffset;
    private static byte[] resourceData;
    private static int resourceLength;
    private static String[] textTable = new String[147];
    private static boolean[] flagTable = new boolean[110];
    private static int menuIndex = 0;
    private static Graphics screenGraphics;
    private static ByteArrayOutputStream byteOut;
    private static DataOutputStream dataOut;
    private static DataInputStream dataIn;
    private static boolean flashEnabled;
    private static boolean soundEnabled;
    private static int levelCount;
    private static int bonusCount;
    private static int[] indexArray = new int[23];
    private static int selectedRow;
    private static int selectedColumn;
    private static int anchorX;
    private static int anchorY;
    private static int bestScore;
    private static int ammo;
    private static int lives;
    private static int menuTop;
    private static int menuBottom;
    private static int scrollPosition;
    private static int scrollLimit;
    private static int sceneTimer;
    private static short[] imageRuns = new short[200];
    private static int loadStep;
    private static short[] primaryData;
    private static short[] secondaryData;
    private static int currentLevel;
    private static boolean gameOver;
    private static Sprite[] sprites;
    private static Actor activeSprite;
    private static Player player;
    private static Actor[] actors;
    private static int[] frameTable;
    private static int[] itemPrices;
    private static int[] itemSlots;
    private static int[] dragTable;
    private static int[] flagValues;
    private static int[] scaleTable;
    private static int[] questIds;
    private static int[] extraTable;
    private static WorldObject[] objects;
    private static int objectCount;
    private static byte[] mapData;
    private static EffectData[] cells;
    private static Projectile[] projectiles;
    private static int nextSpawnTime;
    private static int[] actionTable;
    private static int[] activeIndex;
    private static int[] actionTimer;
    private static int inputFlags;
    private static int cameraX;
    private static int cameraY;
    private static int targetCameraX;
    private static int targetCameraY;
    private static int cameraVelocityX;
    private static int cameraVelocityY;
    private static int viewTop;
    private static int viewBottom;
    private static int viewLeft;
    private static int viewRight;
    private static short[] mapTiles;
    private static int mapWidth;
    private static int mapHeight;
    private static int doorX;
    private static int doorY;
    private static int[] decorations;
    private static int exitX;
    private static int exitY;
    private static int[] pickups;
    private static int waterLevel;
    private static short[] mapLayer;
    private static int backgroundId;
    private static int timeLimit;
    private static boolean levelComplete;
    private static byte[] mapFlags;
    private static int score;
    private static int savedClock;
    private static int targetScore;
    private static boolean skipFirstDecoration;
    private static int[] collectedIds;
    private static int collectedCount;
    private static int scrollLock;
    private static int bombReadyAt;
    private static int sceneIndex;
    private static boolean bonusActive;
    private static int finishTime;
    private static int gameState;
    private static int phaseDeadline;
    private static int levelTime;
    private static boolean underWater;
    private static boolean timeWarning;
    private static boolean levelLoaded;
    private static int pendingEvent;
    private static int eventTime;
    private static int shownEvents;
    private static int clock;
    private static short[] sineTable;
    private static int[] actionStack;
    private static int actionDepth;
    
    /**
     * Called with key 0 once per tick and with a non-zero key for each input. Key calls only set
     * flags or change state, and they return before the per-tick simulation below.
     */
    private static void updateLevel(final int key) {
        switch (key) {
            case 1: {
                if (gameState != 0 && gameState != 4) {
                    savedClock = clock - 3000;
                    pushState(6);
                    return;
                }
                break;
            }
            case 2: {
                pushState(7);
                return;
            }
            case 3: {
                // Bits 4 and 8 record the absolute direction, while 16 and 32 depend on facing.
                // Key 3 sets 16 when facing normally and 32 when mirrored, and key 4 does the
                // reverse.
                inputFlags |= 8 + (player.mirrored ? 32 : 16);
                break;
            }
            case 4: {
                inputFlags |= 4 + (player.mirrored ? 16 : 32);
                break;
            }
            case 5: {
                inputFlags |= 1;
                break;
            }
            case 6: {
                inputFlags |= 2;
                break;
            }
            case 8: {
                // Forces completion: the score is set to the target, and the ids of all active
                // type-9 objects are appended to collectedIds, which must have room for them.
                score = targetScore;
                levelComplete = true;
                for (int i = 0; i < objectCount; ++i) {
                    if (objects[i].active) {
                        final WorldObject object = objects[i];
                        if (object.type == 9) {
                            collectedIds[collectedCount] = object.id;
                            collectedCount++;
                        }
                    }
                }
                pushState(5);
                return;
            }
            case 9: {
                player.state = 1;
                killPlayer();
                return;
            }
            default: {
                break;
            }
        }
        // Any key during the intro pan (state 4) skips it and snaps the camera to the player. In
        // state 0 any key starts play, and state 0 returns even for key 0, so nothing is simulated
        // until a key is pressed.
        if (gameState == 4) {
            if (key != 0) {
                gameState = 0;
                setCamera(player.x - 3840, player.y - 5120);
            }
        }
        else if (gameState == 0) {
            if (key != 0) {
                playSound(2);
                applyAnimation(player, actionTable[activeIndex[0] * 14 + 9]);
                applyHitbox(player, actionTable[activeIndex[0] * 14 + 2], actionTable[activeIndex[0] * 14 + 3], actionTable[activeIndex[0] * 14 + 4], actionTable[activeIndex[0] * 14 + 5], hitboxFlags(activeIndex[0]));
                gameState = 1;
            }
            return;
        }
        boolean b = false;
        // The attack key is 7 or the direction key the player is facing. An attack sets busyUntil
        // 420 ahead, and the next one needs clock past busyUntil + 50, so attacks start at least
        // 471 clock units apart.
        if (key == 7 || (key == 4 && player.mirrored) || (key == 3 && !player.mirrored)) {
            b = true;
        }
        if (b && canAttack(activeIndex[0]) && sprites[0].busyUntil + 50 < clock) {
            sprites[0].busyUntil = clock + 420;
            sprites[0].playing = true;
            sprites[0].finished = false;
        }
        // Everything below runs only on the per-tick call.
        if (key != 0) {
            return;
        }
        if (clock >= bombReadyAt) {
            bombReadyAt = -1;
        }
        if (gameState == 1) {
            // Level time advances a fixed 32 per tick, and the warning turns on once less than
            // 30000 remain.
            levelTime += 32;
            if (!timeWarning && timeLimit - levelTime < 30000) {
                timeWarning = true;
            }
            if (currentLevel != 15) {
                // finishTime is set only on the first tick the score reaches the target; -1 means
                // not reached yet. On these levels a timeLimit of -1 means no limit.
                if (score == targetScore && finishTime == -1) {
                    finishTime = clock;
                    bonusActive = true;
                }
                if (levelTime > timeLimit && timeLimit != -1) {
                    onTimeUp();
                }
            }
            else if (levelTime > timeLimit) {
                playSound(3);
                applyAnimation(player, actionTable[activeIndex[0] * 14 + 9]);
                applyHitbox(player, actionTable[activeIndex[0] * 14 + 2], actionTable[activeIndex[0] * 14 + 3], actionTable[activeIndex[0] * 14 + 4], actionTable[activeIndex[0] * 14 + 5], hitboxFlags(activeIndex[0]));
                gameState = 3;
                phaseDeadline = clock + 2500;
                return;
            }
        }
        // After the 2500 delay, levels below 20 go to state 5. From level 20 on, the level number
        // minus 20 selects event 10 onward, shown through state 9, whose pop sets gameOver.
        if (gameState == 3 && phaseDeadline < clock) {
            if (currentLevel < 20) {
                pushState(5);
                return;
            }
            final int ending = currentLevel - 20;
            prepareScene(sceneIndex);
            startScene();
            pendingEvent = ending + 10;
            eventTime = clock;
            pushState(9);
            return;
        }
        // showEvent sets eventTime 500 ahead, so a queued event opens 500 clock units after it is
        // queued.
        if (pendingEvent >= 0 && eventTime < clock) {
            pushState(8);
            return;
        }
        if (gameState == 2 && phaseDeadline < clock) {
            pushState(4);
            return;
        }
        // camera leads in the direction of the player's movement
        final Player current = player;
        // World units are 1024 per tile and 32 per pixel, so 3840 and 5120 are half of the 240x320
        // screen. A velocity of 7464 shifts the view by half a screen width, and larger leads are
        // clamped.
        final int offsetX = current.velocityX * 3840 / 7464;
        final int offsetY = current.velocityY * 5120 / 7464;
        int n2 = clamp(offsetX, -3840, 3840);
        int n3 = clamp(offsetY, -5888, 5888);
        if (player.shakeUntil > clock) {
            int n4;
            // Shake strength is a 0..1024 factor. It stays full while at least 2500 remain, then
            // falls linearly to 0. For example, 1250 left gives (1250<<10)/5000<<1 = 512.
            if ((n4 = (player.shakeUntil - clock << 10) / 5000 << 1) > 1024) {
                n4 = 1024;
            }
            // The 512-entry sine table spans ±1024. The shake therefore reaches ±1920 units (60
            // px) horizontally and ±2560 (80 px) vertically, and it replaces the movement lead.
            // The +127 index shift is about a quarter period, so the two axes move out of phase.
            n2 = ((sineTable[clock >> 1 & 0x1FF] * n4 >> 10) * 240 >> 12 << 10) / 32;
            n3 = ((sineTable[(clock >> 1) + 127 & 0x1FF] * n4 >> 10) * 320 >> 12 << 10) / 32;
        }
        else if (activeIndex[0] == 71 || activeIndex[0] == 72) {
            n3 = 2560;
        }
        n3 -= 640;
        final int k = current.centerX;
        final int l = current.centerY;
        final int n8 = k - 3840 + n2;
        final int n9 = l - 5888 + n3;
        // X is clamped to the map on both sides; Y is clamped only against the bottom edge.
        targetCameraX = clamp(n8, 0, (mapWidth << 10) - 7680);
        targetCameraY = (n9 > (mapHeight << 10) - 10240) ? ((mapHeight << 10) - 10240) : n9;
        final boolean b2 = gameState != 4;
        final int n10 = 32768;
        final int n11 = targetCameraX - cameraX;
        final int n12 = targetCameraY - cameraY;
        // The camera follows like a spring. Each tick its velocity gains delta*400/65536
        // (delta*520/65536 vertically), capped at an eighth of the gap horizontally and a
        // sixteenth vertically. For a horizontal gap of 8000, that is +48 per tick with a cap of
        // 1000. n10 is 1.0 in 15-bit fixed point, so it leaves the cap unchanged. Shaking makes
        // the spring 16 times stiffer, and action 71 makes it twice as stiff.
        final int n13 = (n11 >> 3) * n10 >> 15;
        final int n14 = (n12 >> 3) * n10 >> 15;
        final int n15 = (n11 < 0) ? -1 : 1;
        final int n16 = (n12 < 0) ? -1 : 1;
        int n17 = 400;
        int n18 = 520;
        if (player.shakeUntil > clock) {
            n17 = 6400;
            n18 = 8320;
        }
        else if (activeIndex[0] == 71) {
            n17 = 800;
            n18 = 1040;
        }
        cameraVelocityX = clamp(cameraVelocityX + (n11 * n17 >> 16), -n13 * n15, n13 * n15);
        cameraVelocityY = clamp(cameraVelocityY + (n12 * n18 >> 16), -n14 * n16 >> 1, n14 * n16 >> 1);
        cameraX += cameraVelocityX;
        cameraY += cameraVelocityY;
        if (b2) {
            // Outside the intro, the camera is also held within 1920 units horizontally and 2560
            // vertically of its player-centred position, bounding how far the spring can lag.
            cameraX = clamp(cameraX, player.centerX - 3840 - 1920, player.centerX - 3840 + 1920);
            cameraY = clamp(cameraY, player.centerY - 5120 - 512 - 2560, player.centerY - 5120 - 512 + 2560);
        }
        // Map clamping runs last, so it overrides the player bounds. The view rectangle is one
        // screen: 7680 by 10240 units.
        cameraX = clamp(cameraX, 0, (mapWidth << 10) - 7680);
        viewTop = cameraY = (cameraY > (mapHeight << 10) - 10240) ? ((mapHeight << 10) - 10240) : cameraY;
        viewBottom = cameraY + 10240;
        viewLeft = cameraX;
        viewRight = cameraX + 7680;
        updatePlayer();
        updateActors();
        if (gameState != 2) {
            updateProjectiles();
        }
        updateParticles(32768);
        if (objectCount > 0) {
            updateObjects(32);
        }
        // Cleared after the updates, so flags set by a key apply for a single tick.
        inputFlags = 0;
        // On level 1 the surface rises 7 units a tick, since larger y is deeper. On levels 4 and 5
        // it stays put and only drowns between x 1024 and 54272. The player is killed on every
        // tick spent more than 2048 units (two tiles) below the surface.
        if (gameState == 1 && (currentLevel == 1 || currentLevel == 4 || currentLevel == 5) && waterLevel > 0) {
            if (currentLevel != 4 && currentLevel != 5) {
                waterLevel -= 7;
            }
            if (player.y > waterLevel + 2048) {
                if (currentLevel != 4 && currentLevel != 5) {
                    killPlayer();
                    if (!underWater) {
                        underWater = true;
                    }
                }
                else if (player.x >= 1024 && player.x < 54272) {
                    killPlayer();
                    if (!underWater) {
                        underWater = true;
                    }
                }
            }
            else {
                underWater = false;
            }
        }
        if (currentLevel == 9 && activeIndex[0] != 3 && nextSpawnTime < clock && activeIndex[0] != 74) {
            final int left = viewLeft;
            final int top = viewTop;
            final int j = top;
            final int k2 = left;
            int i = 0;
            int kk;
            // find a free projectile slot
            while (true) {
                if (i >= 5) {
                    kk = -1;
                    break;
                }
                if (!projectiles[i].inUse) {
                    projectiles[i].inUse = true;
                    kk = i;
                    break;
                }
                ++i;
            }
            final int i2 = kk;
            if (kk >= 0) {
                final Projectile projectile;
                (projectile = projectiles[i2]).startX = k2;
                projectile.startY = j;
                projectile.x = k2;
                projectile.y = j;
                projectile.expireTime = Integer.MAX_VALUE;
                projectile.kind = 3;
                projectile.speed = 2 + (nextRandom() & 0x3);
            }
            nextSpawnTime = clock + 2000 + nextRandom() % 1000;
        }
        updatePickups();
        updateTimers();
    }
    
    /**
     * b adds the overlay: the start prompt in state 0, otherwise the HUD.
     */
    private static void paintLevel(final boolean b) {
        int i = 0;
        // Converts the surface to screen pixels (units / 32). The water overlay is drawn only when
        // the surface is above the bottom edge.
        if (waterLevel - cameraY << 5 >> 10 < 320) {
            i = 1;
        }
        if (flashEnabled && player.shakeUntil > clock) {
            // i2 runs 0..2048 from the ±1024 sine, fading red and blue out while green fades in.
            final int i2 = sineTable[currentTime & 0x1FF] + 1024;
            final int j2 = lerp(255, 0, i2, 2048) << 16 | lerp(0, 255, i2, 2048) << 8 | lerp(255, 0, i2, 2048) & 0xFF;
            screenGraphics.setColor(j2);
        }
        else if (currentLevel < 8) {
            screenGraphics.setColor(5749711);
        }
        else if (currentLevel < 11) {
            screenGraphics.setColor(-288768);
        }
        else if (currentLevel < 12) {
            // l2 is the used fraction of the time limit on a 0..1024 scale, and l2>>2 turns it
            // into a 0..256 weight.
            int l2;
            if ((l2 = (levelTime << 10) / timeLimit) > 1024) {
                l2 = 1024;
            }
            // blend the sky colour as the level time runs out
            final int j2 = (16318464 * (256 - (l2 >> 2)) + 2031764 * (l2 >> 2) & ~0xFF00FF
                    | 20224 * (256 - (l2 >> 2)) + 5376 * (l2 >> 2) & 0xFF0000) >> 8;
            final int i4 = (16711680 * (256 - (l2 >> 2)) + 10420382 * (l2 >> 2) & ~0xFF00FF
                    | 58368 * (256 - (l2 >> 2)) + 256 * (l2 >> 2) & 0xFF0000) >> 8;
            screenGraphics.setColor(((j2 & 0xFF00FF) * 129 + (i4 & 0xFF00FF) * 127 & ~0xFF00FF
                    | (j2 & 0xFF00) * 129 + (i4 & 0xFF00) * 127 & 0xFF0000) >> 8);
        }
        else if (currentLevel < 18) {
            screenGraphics.setColor(18290);
        }
        else {
            screenGraphics.setColor(4372950);
        }
        screenGraphics.fillRect(0, 0, 240, 320);
        if (backgroundId != -1) {
            if (currentLevel == 14) {
                // Backgrounds scroll 1:1 with the camera. Level 14 also varies a sine-driven
                // argument to drawImageRotated.
                drawImageRotated(backgroundId, 0, 1, (sineTable[clock >> 3 & 0x1FF] * sineTable[126 + clock & 0x1FF] >> 5) + 32768, -(cameraX << 5 >> 10), -(cameraY << 5 >> 10), 1024, 0);
            }
            else if (currentLevel == 15) {
                drawImage(backgroundId, 2, -(cameraX << 5 >> 10), -(cameraY << 5 >> 10), 1024, 0);
            }
            else {
                drawImage(backgroundId, 0, -(cameraX << 5 >> 10), -(cameraY << 5 >> 10), 1024, 0);
            }
        }
        int k3;
        // The bounce cycle is 2048 long: the first 1024 is rest, then k3 runs 0..1023. The sine
        // index k3>>1 covers one full period. Taking the absolute value and scaling by (1024 -
        // k3)/1024 gives two hops that decay from 32 px.
        if ((k3 = currentTime % 2048 - 1024) < 0) {
            k3 = 0;
        }
        int l2;
        if ((l2 = (sineTable[k3 >> 1 & 0x1FF] << 5) * (1024 - k3) >> 10 >> 10) < 0) {
            l2 = -l2;
        }
        // decorations holds five (x, y) tile pairs, with x = -1 marking an empty slot. The +16
        // centres the frame in its 32 px tile, and slot 0 is skipped when skipFirstDecoration is
        // set.
        for (int l3 = skipFirstDecoration ? 1 : 0; l3 < 5; ++l3) {
            int x;
            if ((x = decorations[l3 << 1]) != -1) {
                final int y = decorations[(l3 << 1) + 1];
                final int n3 = (x << 5) + 16 - (cameraX << 5 >> 10);
                final int n4 = (y << 5) + 32 + 8 - (cameraY << 5 >> 10);
                int n5;
                switch (currentLevel) {
                    case 2: {
                        n5 = ((l3 == 0) ? 6 : (l3 + 5));
                        break;
                    }
                    case 3: {
                        n5 = 6;
                        break;
                    }
                    case 4: {
                        n5 = l3 + 6;
                        break;
                    }
                    case 6: {
                        n5 = 6;
                        break;
                    }
                    case 7: {
                        n5 = 6;
                        break;
                    }
                    case 8: {
                        n5 = 6;
                        break;
                    }
                    case 10: {
                        n5 = 6;
                        break;
                    }
                    case 13: {
                        n5 = 6;
                        break;
                    }
                    case 14: {
                        n5 = 84;
                        break;
                    }
                    case 18: {
                        switch (l3) {
                            case 0: {
                                n5 = 6;
                                break;
                            }
                            case 1: {
                                n5 = 6;
                                break;
                            }
                            case 2: {
                                n5 = 6;
                                break;
                            }
                            case 3: {
                                n5 = 6;
                                break;
                            }
                            case 4: {
                                n5 = 6;
                                break;
                            }
                            default: {
                                n5 = 0;
                                break;
                            }
                        }
                        break;
                    }
                    default: {
                        n5 = 0;
                        break;
                    }
                }
                drawFrame(n5, n3, n4 - l2, 33, 0);
            }
        }
        // The exit bobs ±5 px and is hidden once the level is complete.
        final int n6 = sineTable[clock >> 2 & 0x1FF] * 5 >> 10;
        if (!levelComplete && exitX != -1) {
            drawFrame(7, (exitX << 5) + 16 - (cameraX << 5 >> 10), n6 + ((exitY << 5) - (cameraY << 5 >> 10)) + 10, 3, 0);
        }
        // pickups holds 40 triples of tile x, tile y and type; x = -1 marks an empty slot.
        for (int n7 = 0; n7 < 120; n7 += 3) {
            final int tileX;
            if ((tileX = pickups[n7]) != -1) {
                final int n8 = pickups[n7 + 1];
                final int n9 = (tileX << 5) + 16 - (cameraX << 5 >> 10);
                int n10 = (n8 << 5) + 32 + 6 - (cameraY << 5 >> 10);
                switch (pickups[n7 + 2]) {
                    case 0: {
                        if (currentLevel == 16) {
                            drawFrame(6, n9, n10, 33, 0);
                            break;
                        }
                        drawImage(8194, 0, n9, n10, 1024, 0);
                        break;
                    }
                    case 1: {
                        drawFrame(6, n9, n10, 33, 0);
                        break;
                    }
                    case 2: {
                        n10 -= 10;
                        final int n11 = tileX - (player.x >> 10);
                        final int n12 = n8 - (player.y >> 10);
                        // This is the squared distance in whole tiles. Below 12, the wobble
                        // amplitude (12 - d)/4 ranges from 0 to 3. The mixed product then moves
                        // the frame up to 4 px sideways and 1 px vertically.
                        final int n13 = n11 * n11 + n12 * n12;
                        // Type 2 draws two frames stacked 32 px apart.
                        for (int n14 = 0; n14 < 2; ++n14) {
                            int n15 = 0;
                            int n16 = 0;
                            // wobble when the player is close
                            if (n13 < 12) {
                                final int n17 = (12 - n13 << 5) / 32 / 4;
                                n15 = (sineTable[clock * 5 + n7 * 60 * 3 + n14 * 125 * 3 & 0x1FF] * n17 >> 10);
                                n16 = (sineTable[clock * 3 + n7 * 109 * 3 + n14 * 143 & 0x1FF] * n17 >> 10);
                                n15 *= n16;
                                n15 /= 2;
                                n16 /= 3;
                            }
                            drawFrame(130, n9 + n15, n10 + n16, 3, 0);
                            n10 -= 32;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
        final int n18 = (doorX << 5) - (cameraX << 5 >> 10);
        final int n19 = (doorY << 5) + 32 - 8 - (cameraY << 5 >> 10);
        // The door uses image 8197 instead of 8196 while bonusActive is set.
        drawImage(((bonusActive ? 1 : 0) + 8196), 0, n18, n19, 1024, 0);
        drawObjects();
        drawActors();
        if (gameState == 4) {
            // Intro pan: the start point is the player's clamped view pushed 10 tiles (10240
            // units) toward the map centre, along the unit vector (n24, n25)/n26 at 1024 scale. It
            // eases back to the player view over 4000 clock units, then state 0 follows.
            final int n20 = clamp(player.x - 3840, 0, (mapWidth << 10) - 7680);
            final int n21 = (player.y - 5120 > (mapHeight << 10) - 10240) ? ((mapHeight << 10) - 10240) : (player.y - 5120);
            final int n22 = mapWidth << 9;
            final int n23 = mapHeight << 9;
            final int n24 = n22 - n20;
            final int n25 = n23 - n21;
            final int n26 = distance(n24, n25);
            final int n27 = (n24 << 10) / n26 * 10;
            final int n28 = (n25 << 10) / n26 * 10;
            setCamera(easeLerp(n20 + n27, n20, clock, 4000), easeLerp(n21 + n28, n21, clock, 4000));
            if (clock > 4000) {
                gameState = 0;
            }
        }
        // scrollLock is reset on every frame the player is drawn. In state 2 the player is not
        // drawn.
        if (gameState != 2) {
            scrollLock = 0;
            drawPlayer();
        }
        drawEffects();
        // Water is filled after actors and effects so it covers everything below the surface. On
        // levels 4 and 5 it is clipped to a 1694 px strip starting at world x 0. The surface waves
        // ±3 px and never starts above the top edge.
        if (i != 0) {
            screenGraphics.setColor(255);
            int kk = 0;
            int jj = 240;
            if (currentLevel == 4 || currentLevel == 5) {
                kk = (-cameraX << 5 >> 10);
                jj = 1694;
            }
            int ll;
            if ((ll = (waterLevel - cameraY << 5 >> 10) + (sineTable[clock / 3 & 0x1FF] * 3 >> 10)) < 0) {
                ll = 0;
            }
            setClip(kk, 0, jj, 320);
            screenGraphics.setColor((currentLevel < 18) ? 3843203 : 1420727);
            screenGraphics.fillRect(0, ll, 240, 320);
            setClip(0, 0, 240, 320);
        }
        if (b) {
            if (gameState == 0) {
                final int n29 = measureText(1024, textTable[115], 120);
                drawPanel(60, 32, 120, n29, true);
                screenGraphics.setColor(16777215);
                drawText(1024, textTable[115], 60, 32, 120, n29);
                drawSoftKeys(4, -1);
            }
            else {
                drawHud();
            }
            drawFrame(86, 237, 319, 40, 0);
        }
    }
    
    /**
     * Each event id is shown at most once, tracked by bits of shownEvents, so ids must lie in
     * 0..31. Java masks the shift count, so 32 would reuse bit 0. The event opens 500 after the
     * current clock.
     */
    private static void showEvent(final int n) {
        if ((shownEvents & 1 << n) == 0x0) {
            pendingEvent = n;
            shownEvents |= 1 << n;
            eventTime = clock + 500;
        }
    }
    
    private static void closeEvent() {
        // Cleared before the menu returns, so the per-tick check in updateLevel does not reopen
        // the same event.
        pendingEvent = -1;
        showMenu(0, true);
    }
    
    /**
     * Empties the stack first, so the new state becomes the only entry, at index 1, with its clock
     * at index 0. Unlike pushState, clock is not reset here.
     */
    private static void setScene(final int n) {
        while (actionDepth > 0) {
            popState();
        }
        actionStack[(actionDepth = 0)] = clock;
        actionStack[++actionDepth] = n;
        enterState(n);
    }
    
    /**
     * Each push stores two entries, the current clock and then the new state id. So
     * actionStack[actionDepth] is always the active state, and the slot below it holds the clock
     * to restore. Zeroing clock makes every deadline in the pushed state count from its entry.
     */
    private static void pushState(final int n) {
        actionStack[++actionDepth] = clock;
        actionStack[++actionDepth] = n;
        clock = 0;
        enterState(n);
    }
    
    /**
     * Pops one state id and then its saved clock on each pass. Some states unwind further: 5 keeps
     * looping, and 4 and 9 recurse, so one call can remove several entries. State 1 drops every
     * level array and object reference so the level data can be garbage-collected.
     */
    private static void popState() {
        while (true) {
            final int n = actionStack[actionDepth--];
            clock = actionStack[actionDepth--];
            switch (n) {
                case 1: {
                    player = null;
                    for (int i = 0; i < 1; ++i) {
                        actors[0] = null;
                    }
                    actors = null;
                    activeSprite = null;
                    scaleTable = null;
                    frameTable = null;
                    itemPrices = null;
                    questIds = null;
                    itemSlots = null;
                    dragTable = null;
                    flagValues = null;
                    extraTable = null;
                    activeIndex = null;
                    actionTimer = null;
                    actionTable = null;
                    mapTiles = null;
                    decorations = null;
                    pickups = null;
                    mapWidth = -1;
                    mapHeight = -1;
                    mapLayer = null;
                    mapFlags = null;
                    collectedIds = null;
                    primaryData = null;
                    secondaryData = null;
                    levelLoaded = false;
                    for (int j = 0; j < 120; ++j) {
                        cells[j] = null;
                    }
                    cells = null;
                    freeLevelResources();
                    return;
                }
                case 2: {
                    clearStrings(4);
                    return;
                }
                case 4: {
                    popState();
                    return;
                }
                case 5: {
                    continue;
                }
                case 6: {
                    showMenu(0, true);
                    return;
                }
                case 8: {
                    closeEvent();
                    return;
                }
                case 9: {
                    closeEvent();
                    gameOver = true;
                    popState();
                    return;
                }
                default: {
                    return;
                }
            }
        }
    }
}
