import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
    extends GameCanvas
    implements Runnable
{
    private static short[][] shortTables;
    private static boolean dataLoaded = false;
    private static byte[] resourceData = new byte[58680];
    private static int[] resourceOffsets = new int[373];
    private static int[] intTable;
    /**
     * In MIDP terms this is FACE_PROPORTIONAL, STYLE_BOLD and SIZE_LARGE, and the next line is
     * FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
     */
    private static Font titleFont = Font.getFont(64, 1, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int keyStates;
    private static int pressedKey = -1;
    private static int repeatKey = -1;
    private static int viewLeft;
    private static int viewTop;
    private static int viewRight;
    private static int viewBottom;
    private static int frameDelay;
    private static int currentTime;
    private static int frameTick;
    private static boolean paused;
    private static int menuSelection;
    private static int menuScroll;
    private static int[] keyBuffer = new int[4];
    private static String[] texts = new String[147];
    private static int screenMode = 0;
    private static Graphics graphics;
    private static ByteArrayInputStream byteInput;
    private static DataInputStream dataInput;
    private static boolean loadingDone;
    private static boolean running;
    private static GameApp app;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int offsetX;
    private static int offsetY;
    private static int scrollOffset;
    private static int shakeX;
    private static int shakeY;
    private static int shakeTime;
    private static int fadeLevel;
    private static int fadeTarget;
    private static int fadeSpeed;
    private static int flashTime;
    private static int pageCount;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int textX;
    private static int textY;
    private static int textId;
    private static int currentPage;
    private static int[] keyCodes = new int[12];
    private static short[] mapLayer;
    private static short[] mapAttributes;
    private static boolean levelLoading;
    private static boolean needsRedraw;
    private static int stage;
    private static byte[] stageFlags;
    private static boolean screenDone;
    private static boolean hasNextStage;
    private static int[] inventory;
    private static int collectedMask;
    private static int finishTime;
    private static Actor tempActor;
    private static Player player;
    private static Actor[] playerSlots;
    private static int[] spriteTable;
    private static int[] frameTable;
    private static int[] enemyTable;
    private static int[] itemTable;
    private static int[] soundTable;
    private static int[] paletteTable;
    private static int[] spawnTable;
    private static int[] animTable;
    private static Actor2[] particles;
    private static int particleCount;
    private static byte[] collisionMap;
    private static int targetIndex;
    private static int focusIndex;
    private static int hoverIndex;
    private static Actor spareActor;
    private static EffectData[] effects;
    private static int effectCount;
    private static int effectCursor;
    private static int effectHead;
    private static int effectTail;
    private static boolean effectsFrozen;
    private static Projectile[] projectiles;
    private static int projectileCount;
    private static int[] tileTable;
    private static int[] checkpointX;
    private static int[] checkpointY;
    private static int checkpointCount;
    private static int checkpointIndex;
    private static int startTileX;
    private static int startTileY;
    private static int mapResource;
    private static int musicTrack;
    private static int goalX;
    private static int goalY;
    private static int scrollPosition;
    private static boolean allCollected;
    private static byte[] pickupStates;
    private static int pickupCount;
    private static int lastPickupTime;
    private static int goalCount;
    private static int activeSwitch;
    private static boolean specialStage;
    private static int[] triggerIds;
    private static int triggerCount;
    private static int resultStartTime;
    private static int animStart;
    private static int resultStep;
    private static boolean resultShown;
    private static String infoText;
    private static int[] stageRewards;
    private static int introStage;
    private static int killCount;
    private static int hurtSource;
    private static int scrollLimit;
    private static boolean autoScroll;
    private static int heldItem;
    private static int respawnPhase;
    private static int timeBonus;
    private static boolean bossDefeated;
    private static boolean silent;
    private static boolean mapLoaded;
    private static String messageText;
    private static int messageIndex;
    private static int hintIndex;
    private static int screenTimer;
    private static int elapsedTime;
    private static int pauseTime;
    private static short[] waveTable;
    private static boolean abortRequested;
    private static int[] screenStack;
    private static int stackTop;
    private static boolean introSeen;

    private static void setupScreen(final int screen) {
        switch (screen) {
            case 1: {
                mapLoaded = false;
                if (mapResource >= 0 && mapLoaded) {
                    mapLayer = null;
                    mapAttributes = null;
                    loadMap(mapResource);
                }
                effects = new EffectData[120];
                for (int i = 0; i < 120; ++i) {
                    effects[i] = new EffectData();
                    final EffectData effect = effects[i];
                    effect.frame = 0;
                    effect.life = 0;
                    effect.speedY = 0;
                    effect.speedX = 0;
                    effect.y = 0;
                    effect.x = 0;
                    effect.type = 0;
                }
                effectCount = 0;
                effectCursor = 0;
                // -1 in both head and tail marks the effect list as empty.
                effectTail = -1;
                effectHead = -1;
                effectsFrozen = false;
                setProgress(3, 77);
                if (stage < 20) {
                    // Stages 0 to 19 map to a pair plus a variant, e.g. stage 7 gives (3, 1).
                    // Stages 20 and up use pair 0 with variant stage - 18, e.g. stage 22 gives (0,
                    // 4).
                    loadStageData(stage >> 1, stage & 1);
                }
                else {
                    loadStageData(0, stage - 20 + 2);
                }
                if (mapResource >= 0) {
                    loadMap(mapResource);
                    mapLoaded = true;
                }
                if (stage != 2 && stage != 3) {
                    if (stage == 11) {
                        goalX = 70656;
                        goalY = 4608;
                    }
                }
                else {
                    goalX = 69600;
                    goalY = 4992;
                }
                // Shifting left 5 and then arithmetic right 10 divides by 32 as long as the value
                // fits in 27 bits, so 70656 becomes 2208 and 4608 becomes 144. Higher bits are
                // lost.
                goalX = goalX << 5 >> 10;
                goalY = goalY << 5 >> 10;
                setupStageObjects();
                checkpointX = new int[1];
                checkpointY = new int[1];
                for (int i = 0; i < 1; ++i) {
                    checkpointX[0] = 0;
                    checkpointY[0] = 0;
                }
                checkpointCount = 0;
                checkpointIndex = 0;
                tileTable = loadTable(13, 0, 5848, (int[])null);
                paletteTable = loadTable(14, 0, 48, (int[])null);
                spriteTable = loadTable(15, 0, 256, (int[])null);
                frameTable = loadTable(16, 0, 968, (int[])null);
                spawnTable = loadTable(17, 0, 72, (int[])null);
                enemyTable = loadTable(18, 0, 72, (int[])null);
                itemTable = loadTable(19, 0, 16, (int[])null);
                soundTable = loadTable(20, 0, 32, (int[])null);
                animTable = loadTable(21, 0, 108, (int[])null);
                player = new Player();
                (playerSlots = new Actor[3])[0] = new Actor();
                playerSlots[1] = new Actor();
                playerSlots[2] = new Actor();
                killCount = 0;
                player.lives = 3;
                player.state = 0;
                playerSlots[2].active = false;
                playerSlots[2].visible = false;
                playerSlots[2].state = 0;
                playerSlots[1].active = false;
                playerSlots[1].visible = false;
                playerSlots[1].state = 0;
                playerSlots[0].active = false;
                playerSlots[0].visible = true;
                playerSlots[0].state = 0;
                player.stateTimer = 0;
                player.energy = 8800;
                player.hurt = false;
                player.frame = 0;
                player.frameTimer = 0;
                player.speedX = 0;
                player.speedY = -1536;
                // Positions use 1024 units per tile, and the player starts one tile below the
                // start tile. The spawn fields copy this state for respawning.
                player.x = startTileX << 10;
                player.y = (startTileY << 10) + 1024;
                player.spawnX = player.x;
                player.spawnY = player.y;
                player.spawnSpeedX = player.speedX;
                player.spawnSpeedY = player.speedY;
                player.accelX = 0;
                player.accelY = 0;
                player.jumpTimer = 0;
                player.fallTimer = 0;
                player.invincibleTimer = 0;
                player.attackTimer = 0;
                player.comboCount = 0;
                player.controllable = true;
                player.facingLeft = false;
                player.groundTimer = 0;
                player.platformIndex = 0;
                player.platformOffset = 0;
                player.pushX = 0;
                player.pushY = 0;
                player.knockbackX = 0;
                player.knockbackY = 0;
                player.slideTimer = 0;
                player.dashTimer = 0;
                player.spinAngle = 0;
                player.spinSpeed = 0;
                player.rotation = 0;
                player.rotationSpeed = 0;
                player.squash = 0;
                // 65536 is 1.0 in 16.16 fixed point.
                player.scaleX = 65536;
                player.scaleY = 65536;
                player.ducking = false;
                player.duckTimer = 0;
                player.climbTimer = 0;
                player.idleTimer = 0;
                player.carrying = false;
                player.shielded = false;
                player.heldObject = -1;
                // 0x3404 has bits 2, 10, 12 and 13 set, so the player starts without control on
                // those stages.
                if ((1 << stage & 0x3404) != 0) {
                    player.controllable = false;
                }
                setPlayerMode(3);
                tempActor = new Actor();
                allCollected = false;
                pickupStates = new byte[40];
                pickupCount = 0;
                goalCount = 0;
                // 0x24080 covers stages 7, 14 and 17. The next mask, 0x5355d, covers 0, 2, 3, 4,
                // 6, 8, 10, 12, 13, 16 and 18. Any stage not listed, other than 22, keeps
                // goalCount 0.
                if ((1 << stage & 0x24080) != 0) {
                    goalCount = 1;
                }
                else if ((1 << stage & 0x5355d) != 0) {
                    goalCount = 5;
                }
                else if (stage == 22) {
                    goalCount = 3;
                }
                // Starts 3000 before time zero, so a check on time since the last pickup already
                // sees 3000 elapsed.
                lastPickupTime = -3000;
                triggerIds = new int[30];
                for (int i = 0; i < 30; ++i) {
                    triggerIds[i] = -1;
                }
                triggerCount = 0;
                specialStage = stage == 4;
                activeSwitch = -1;
                // The camera sits 3840 units left of and 5120 units above the player, i.e. 3.75
                // and 5 tiles.
                setCamera(player.x - 3840, player.y - 5120);
                // scrollLimit is assigned first, then converted to the 1024-unit scale for
                // scrollPosition.
                scrollPosition = (scrollLimit = computeScrollLimit()) << 10;
                pauseTime = 0;
                screenTimer = 0;
                elapsedTime = 0;
                heldItem = -1;
                // Bits 1, 5, 9, 11 and 19 are set, so auto-scroll is on for those stages only.
                // Java masks the shift count to five bits, so stage numbers must stay below 32 for
                // these masks to mean anything.
                autoScroll = (1 << stage & 0x80a22) != 0;
                // Stage 0 gets hint 0, stage 2 gets -33 and every other stage gets -1.
                int hint = 0;
                if (stage != 0) {
                    hint = stage == 2 ? -33 : -1;
                }
                hintIndex = hint;
                hurtSource = -1;
                respawnPhase = 4;
                timeBonus = 0;
                messageIndex = -1;
                bossDefeated = false;
                // A track of -1 means the stage has no music.
                silent = musicTrack == -1;
                return;
            }
            case 2: {
                showStageIntro(stage);
                return;
            }
            case 4: {
                animStart = frameTick;
                startFade(100);
                return;
            }
            case 5: {
                int slot = 0;
                while (true) {
                    // each stage has up to three reward slots; a negative entry means none
                    final int base = stage * 3;
                    int rewardCount = 0;
                    if (stageRewards[base] >= 0) {
                        ++rewardCount;
                    }
                    if (stageRewards[base + 1] >= 0) {
                        ++rewardCount;
                    }
                    if (stageRewards[base + 2] >= 0) {
                        ++rewardCount;
                    }
                    if (slot >= rewardCount) {
                        stageFlags[stage] |= 1;
                        setScroll(scrollLimit);
                        // Backdating the start by 250 skips the slide-in phase that drawScreen
                        // runs while elapsed < 250, so the first results frame already uses the
                        // second animation.
                        resultStartTime = currentTime - 250;
                        if (allCollected) {
                            collectedMask |= 1 << stage;
                        }
                        storeProgress();
                        // Stage 19 is the only stage with no next stage.
                        hasNextStage = stage != 19;
                        resultShown = false;
                        resultStep = 0;
                        animStart = screenTimer;
                        showResults();
                        return;
                    }
                    int item;
                    int amount;
                    // An item is added only when its amount is positive, so the slot's flag bit
                    // stays clear for a zero or negative amount.
                    if ((amount = rewardAmount(item = rewardItem(slot, stage))) > 0) {
                        inventory[item] += amount;
                        stageFlags[stage] |= 1 << (slot + 1);
                    }
                    ++slot;
                }
            }
            case 6: {
                prepareStageSelect();
                return;
            }
            case 7: {
                screenDone = false;
                loadingDone = false;
                prepareTitle();
                return;
            }
            case 8:
            case 9: {
                // Indices below 10 fill the template texts[99] from a pair of texts, e.g. index 3
                // uses texts[106] and texts[107]. Higher indices use a single text, e.g. 12 gives
                // texts[114].
                if (messageIndex < 10) {
                    messageText = texts[99];
                    messageText = fillPlaceholder(messageText, texts[100 + (messageIndex << 1)], 1);
                    messageText = fillPlaceholder(messageText, texts[101 + (messageIndex << 1)], 2);
                }
                else {
                    messageText = texts[102 + messageIndex];
                }
                layoutText(1024, messageText, 0, 0, 240, 320, 4, 4, 15, true);
                setMusic(-1, true);
                return;
            }
            default: {
                break;
            }
        }
    }

    private static void drawScreen(final int screen, final boolean active) {
        switch (screen) {
            case 1: {
                drawStage(active);
                return;
            }
            case 2: {
                drawStageIntro();
                return;
            }
            case 4: {
                int panelHeight = fontHeight(1024) * 6;
                int panelTop;
                // The panel is six lines tall, centred and raised by one line. If that puts it
                // above the screen, it is pinned to the top and shrunk to 320 minus one line.
                if ((panelTop = (320 - panelHeight >> 1) - fontHeight(1024)) < 0) {
                    panelTop = 0;
                    panelHeight = 320 - fontHeight(1024);
                }
                int margin;
                // Horizontal slack around the prompt is clamped between 0 and two line heights.
                // Halving it for x keeps the panel centred.
                if ((margin = 240 - textWidth(1024, texts[142]) - (fontHeight(1024) << 1)) < 0) {
                    margin = 0;
                }
                else if (margin > fontHeight(1024) << 1) {
                    margin = fontHeight(1024) << 1;
                }
                drawPanel(margin >> 1, panelTop, 240 - margin, panelHeight, false);
                final int titleY = panelTop + panelHeight / 3 - fontHeight(1024) / 2;
                graphics.setColor(16716066);
                final String title = texts[143];
                final int elapsed = frameTick - animStart;
                final int baseY = titleY;
                final int targetY = titleY;
                int letterX = 120 - textWidth(1024, title) / 2;
                final int length = title.length();
                for (int i = 0; i < length; ++i) {
                    final String letter = title.substring(i, i + 1);
                    // pseudo-random start delay per letter
                    final int seed = i * 231 + 123;
                    final int hash = seed << 13 ^ seed;
                    final int delay = (hash * (hash * hash * 15731 + 789221) + 1376312589 & 0x7fffffff) % 670;
                    drawString(1024, letter, letterX,
                            baseY + animateTo(targetY - baseY, 0, elapsed - delay, 150, 65536), 20);
                    letterX += textWidth(1024, letter);
                }
                final int promptY = panelTop + panelHeight - panelHeight / 3 - fontHeight(1024) / 2;
                graphics.setColor(7262214);
                textWidth(1024, texts[142]);
                drawString(1024, texts[142], 120, promptY, 17);
                setClip(0, 0, 240, 320);
                drawSoftKeys(1, 2);
                return;
            }
            case 5: {
                int elapsed;
                // The box slides in from x = -240 over 250 time units. After that the results text
                // is laid out on demand, since resultShown is cleared whenever resultStep
                // advances.
                if ((elapsed = currentTime - resultStartTime) < 250) {
                    setTextPosition(slideIn(120 - (boxWidth >> 1), -240, elapsed, 250), boxY);
                }
                else {
                    if (!resultShown) {
                        showResults();
                    }
                    setTextPosition(animateTo(240, 120 - (boxWidth >> 1), elapsed - 250, 400, 32768), boxY);
                }
                drawPanel(boxX, boxY - 6, boxWidth, boxHeight + 12, false);
                // scrollOffset uses 1024 units per step, so it is shifted down before drawing.
                drawTextBox(textId, textX, textY, scrollOffset >> 10);
                final boolean canScrollUp = currentPage > 0 || scrollOffset > 0;
                final boolean canScrollDown = currentPage < pageCount - 1;
                drawScrollArrows(canScrollUp, canScrollDown);
                drawSoftKeys(25, -1);
                return;
            }
            case 6:
            case 8:
            case 9: {
                drawPanel(boxX, boxY, boxWidth, boxHeight, false);
                drawTextBox(textId, textX, textY, scrollOffset >> 10);
                final boolean canScrollUp = currentPage > 0 || scrollOffset > 0;
                final boolean canScrollDown = currentPage < pageCount - 1;
                drawScrollArrows(canScrollUp, canScrollDown);
                drawSoftKeys(25, -1);
                break;
            }
            default: {
                break;
            }
        }
    }

    // returns true when the top screen changed or no screen is open
    private static boolean handleKeyEvent(final int key) {
        boolean changed = false;
        if (stackTop >= 0) {
            final int screen = screenStack[stackTop];
            switch (screen) {
                case 1: {
                    handleStageKey(key);
                    break;
                }
                case 2: {
                    // Keys 1 and 7 act as confirm and key 2 as back or skip. Key 10 rebuilds the
                    // current layout.
                    if (key != 1 && key != 7) {
                        if (key != 0) {
                            if (key == 10) {
                                showStageIntro(introStage);
                                break;
                            }
                            if (key == 2) {
                                setMusic(0, true);
                                finishStage();
                            }
                        }
                        break;
                    }
                    // Confirm turns pages first. Only on the last page does the intro give way to
                    // the stage screen.
                    if (currentPage < pageCount - 1) {
                        turnPage(1);
                        break;
                    }
                    setMusic(0, true);
                    popScreen();
                    pushScreen(1);
                    break;
                }
                case 4: {
                    if (key != 1 && key != 7) {
                        if (key == 2) {
                            popScreen();
                        }
                        break;
                    }
                    // A retry tears the level down before rebuilding it, because startLevel
                    // replaces screenStack and every pool. respawnPhase and the camera are set
                    // afterwards so they override what startLevel leaves.
                    endLevel();
                    startLevel();
                    respawnPhase = 0;
                    setCamera(player.spawnX - 3840, player.spawnY - 5120);
                    break;
                }
                case 5: {
                    if (key != 1 && key != 7) {
                        if (key == 10) {
                            layoutText(1024, infoText, 12, 12, 216, 296, 0, 0, 12, true);
                        }
                        break;
                    }
                    boolean close;
                    if (currentPage < pageCount - 1) {
                        turnPage(1);
                        close = resultStep >= 2;
                    }
                    else if (resultStep >= 2) {
                        finishTime = currentTime;
                        close = true;
                    }
                    else {
                        if (++resultStep == 1) {
                            ++resultStep;
                        }
                        if (resultStep == 2) {
                            ++resultStep;
                        }
                        resultStartTime = currentTime;
                        resultShown = false;
                        close = resultStep >= 2;
                    }
                    if (close) {
                        popScreen();
                    }
                    break;
                }
                case 6:
                case 8:
                case 9: {
                    if (key != 1 && key != 7) {
                        if (key == 2) {
                            popScreen();
                            break;
                        }
                        switch (screen) {
                            case 6: {
                                if (key == 10) {
                                    prepareStageSelect();
                                }
                                break;
                            }
                            case 8: {
                                if (key == 10) {
                                    layoutText(1024, messageText, 0, 0, 240, 320, 4, 4, 15, true);
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        break;
                    }
                    if (currentPage < pageCount - 1) {
                        turnPage(1);
                        break;
                    }
                    // On the last page confirm is handled as key 2, which pops the screen.
                    handleKeyEvent(2);
                    break;
                }
                case 7: {
                    // The title screen ignores keys until screenDone is set.
                    if (screenDone) {
                        popScreen();
                    }
                    break;
                }
                default: {
                    // Screen ids with no case of their own close on confirm.
                    if (key != 1 && key != 7) {
                        break;
                    }
                    popScreen();
                    break;
                }
            }
            // The result is false only while the screen just handled is still on top.
            if (stackTop >= 0 && screenStack[stackTop] == screen) {
                return changed;
            }
        }
        changed = true;
        return changed;
    }

    private static void startLevel() {
        setMusic(0, true);
        loadBank(3);
        elapsedTime = 0;
        screenTimer = 0;
        pauseTime = 0;
        needsRedraw = true;
        // levelLoading stays true while sprite sets and pools are built and the first screen is
        // pushed.
        levelLoading = true;
        abortRequested = false;
        loadSpriteSet(1);
        loadSpriteSet(2);
        collisionMap = new byte[14080];
        particles = new Actor2[100];
        spareActor = new Actor();
        for (int i = 0; i < 14080; ++i) {
            collisionMap[i] = 0;
        }
        for (int i = 0; i < 100; ++i) {
            particles[i] = new Actor2();
            particles[i].active = false;
        }
        particleCount = 0;
        hoverIndex = -1;
        focusIndex = -1;
        targetIndex = -1;
        projectiles = new Projectile[5];
        for (int i = 0; i < 5; ++i) {
            projectiles[i] = new Projectile();
            projectiles[i].active = false;
        }
        projectileCount = 0;
        (screenStack = new int[16])[0] = 0;
        stackTop = 0;
        if (stage < 20) {
            // Stages below 20 show the intro (screen 2) only on the first run, because introSeen
            // stays true afterwards. Stages 20 and up go straight to screen 1 with screen 6
            // queued.
            pushScreen(2 - (introSeen ? 1 : 0));
        }
        else {
            pushScreen(1);
            queueScreen(6);
        }
        levelLoading = false;
        introSeen = true;
    }

    private static void endLevel() {
        // Screens are popped while screenStack still exists, and it is nulled only after stackTop
        // reaches 0.
        while (stackTop > 0) {
            popScreen();
        }
        screenStack = null;
        for (int i = 0; i < 5; ++i) {
            projectiles[i] = null;
        }
        projectiles = null;
        spareActor = null;
        for (int i = 0; i < 100; ++i) {
            particles[i] = null;
        }
        particles = null;
        collisionMap = null;
        unloadBank(3);
        unloadSpriteSet(1);
        unloadSpriteSet(2);
    }

    private static void finishStage() {
        // Stops at stackTop 1, keeping the base entry and the first screen above it.
        // abortRequested is left for the level loop to act on.
        while (stackTop > 1) {
            popScreen();
        }
        abortRequested = true;
    }

    private static void redrawCurrent() {
        if (stackTop > 1) {
            // the stack holds screen ids paired with their saved timers; redraw the ones below the top
            final int savedTimer = screenTimer;
            // Odd indices hold a screen id and the next index holds that screen's saved timer.
            // Each lower screen is drawn with its own timer, then the clip is reset so it cannot
            // narrow the next one.
            for (int i = 1; i < stackTop; i += 2) {
                screenTimer = screenStack[i + 1];
                drawScreen(screenStack[i], false);
                setClip(0, 0, 240, 320);
            }
            // The live timer is restored before the top screen draws, so only the top screen uses
            // the current value.
            screenTimer = savedTimer;
        }
        drawScreen(screenStack[stackTop], true);
    }

    public GameScreen() {
        // false keeps GameCanvas key events delivered to keyPressed and similar callbacks.
        super(false);
        ScreenHolder.attach(this);
    }

    public GameScreen(final GameApp application) {
        super(false);
        ScreenHolder.attach(this);
        app = application;
        instance = this;
        this.setFullScreenMode(true);
        // The thread is created here but not started.
        gameThread = new Thread(this);
    }
}
