import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static short[][] shortTables;
    private static byte[] packedData = new byte[58680];

    private static int[] cellFlags;
    private static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static Font fontMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static Font fontLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int lastFontIndex = -1;
    private static int selectedIndex = -1;
    private static Graphics graphics = null;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int frameTick;
    private static int currentTime;
    private static int level2;
    private static int frameDelta;
    private static boolean blinkState;
    private static int blinkTime;
    private static int bestScore2;
    private static int levelProgress;
    private static int lastX;
    private static byte[] options;
    private static byte[] randomBytes;
    private static short[] indexTable;
    private static int[] cursorIndexes;
    private static boolean hasMoreLevels;
    private static boolean paused;
    private static boolean busy;
    private static int timer;
    private static DataInputStream dataStream;
    private static String[] textTable = new String[147];
    private static int[] inventory = new int[20];
    private static boolean[] flagTable = new boolean[110];
    private static boolean[] flagArray = new boolean[20];
    private static int menuIndex = 0;
    private static boolean gameOver2;
    private static Graphics graphics2;
    private static boolean imageLoaded = false;
    private static boolean dirty;
    private static boolean flagK2;
    private static boolean musicOn;
    private static boolean flagM2;
    public static boolean debugMode;
    private static boolean autoScroll;
    private static GameMidlet currentScene;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int levelCount;
    private static Object frameLock = new Object();
    private static boolean flagO2;
    private static boolean flagP2;
    private static boolean cheatDisabled;
    private static boolean dialogOpen;
    private static boolean flagS2;
    private static boolean flagT2;
    private static String message;
    private static int[] highScores = new int[5];
    private static int[] indexArray = new int[23];
    private static int cameraX4;
    private static int selectedRow;
    private static int countdown;
    private static int anchorX;
    private static int anchorY;
    private static int bestScore;
    private static int cameraTargetY;
    private static int ammo;
    private static int highlightY;
    private static int actionCode;
    private static int gravity;
    private static int anchorPos;
    private static int sceneTimer;
    private static int pendingSlot;
    private static int savedPosition;
    private static int savedSlot;
    private static String hintText;
    private static int pageTotal;
    private static int level;
    private static int speedX;
    private static int angle;
    private static int damage;
    private static int coins;
    private static String labelText;
    private static boolean wrapped;
    private static int kills;
    private static int savedViewY;
    private static int itemCount;
    private static int mapWidth;
    private static int mapHeight;
    private static int mapOffsetX;
    private static int dialogX;
    private static int cameraX2;
    private static int cameraY2;
    private static int dialogHeight;
    private static int cameraX3;
    private static int cameraY3;
    private static int currentPage;
    private static boolean bossSpawned;
    private static boolean cheatEnabled;
    private static int fadeLevel;
    private static int menuStartTime;
    private static int[] enemyX;
    private static boolean exitRequested;
    private static boolean introShown;
    private static int[] levelCounters;
    private static int menuState;
    private static int menuTimeout;
    private static short[] bossAttackTable;
    private static Sprite[] sprites;
    private static int projTimer;
    private static int projSpeed;
    private static int[] actionCounts;
    private static int sfxCount;
    private static int clock;
    private static int stateTick2;
    private static int stateFlag;
    private static short[] sineTable;
    private static boolean stageDone;

    /**
     * DataInputStream.read may return fewer bytes than asked for, so the loop keeps reading until
     * all `length` bytes have arrived at buffer[offset..].
     */
    private static void readFully(int offset, int length, byte[] buffer) {
        try {
            while (length > 0) {
                int read = dataStream.read(buffer, offset, length);
                length -= read;
                offset += read;
            }
        } catch (Throwable _ex) {
            // Any failure is passed to rethrowUnchecked and its result is thrown, so callers do
            // not have to declare IOException.
            throw rethrowUnchecked(_ex);
        }
    }

    private static byte[] loadResource(int resourceId, int offset, int length, byte[] unused) {
        // The array is sized before the stream is opened, so the caller always gets `length`
        // bytes; bytes never read stay zero.
        byte[] data = new byte[length];
        try {
            // keeps the IOException handler valid when the stream helpers declare no checked exceptions
            if (false) {
                throw (IOException) null;
            }
            // The resource name is "b" followed by the decimal id, e.g. id 13 gives "b13".
            openResource((new StringBuffer("b")).append(resourceId).toString(), offset);
            readFully(0, length, data);
            closeResourceStream();
        } catch (IOException ex) {
        }
        return data;
    }

    private static int[] loadIntArray(int resourceId, int offset, int length, int[] unused) {
        // Reads big-endian 32-bit values; `length` is in bytes and must be a multiple of 4 (276
        // bytes give 69 ints, and bytes 00 00 01 02 give 258).
        int[] result = new int[length >> 2];
        byte[] raw = loadResource(resourceId, 0, length, null);
        for (int i = 0; i < length; i += 4) {
            result[i >> 2] = ((raw[i] & 0xff) << 24) + ((raw[i + 1] & 0xff) << 16) + ((raw[i + 2] & 0xff) << 8) + (raw[i + 3] & 0xff);
        }
        return result;
    }

    private static short[] loadShortArray(int resourceId, int offset, int length, short[] unused) {
        // Reads big-endian signed 16-bit values; `length` must be even (702 bytes give 351 shorts,
        // and bytes FF FE give -2).
        short[] result = new short[length >> 1];
        byte[] raw = loadResource(resourceId, offset, length, null);
        for (int i = 0; i < length; i += 2) {
            result[i >> 1] = (short) (((raw[i] & 0xff) << 8) + (raw[i + 1] & 0xff));
        }
        return result;
    }

    private static void vibrate(int duration) {
        // options[0] non-zero turns vibration on; run() sets it to 1 when no valid saved options
        // exist.
        if (options[0] != 0) {
            GameMidlet.display.vibrate(duration);
        }
    }

    /**
     * A string group runs from indexTable[33 + index] up to, but not including, indexTable[34 +
     * index].
     */
    private static void clearStrings(int index) {
        for (int i = indexTable[33 + index]; i < indexTable[33 + index + 1]; i++) {
            textTable[i] = null;
        }
    }

    private static void loadStrings(int index) {
        // Loading is skipped when the group's first entry is already set, so clearStrings must run
        // before a group can be reloaded.
        if (textTable[indexTable[33 + index]] != null) {
            return;
        }
        try {
            // cursorIndexes[index] is the position of this group inside resource "l"; strings are
            // read in order with readUTF.
            openResource("l", cursorIndexes[index]);
            for (int i = indexTable[33 + index]; i < indexTable[33 + index + 1]; i++) {
                textTable[i] = dataStream.readUTF();
            }
            closeResourceStream();
        } catch (Exception ex) {
            return;
        }
    }

    private static String replacePlaceholder(String text, String replacement, int index) {
        // Only the first "%<index>" is replaced, e.g. ("%1 pts", "5", 1) gives "5 pts".
        String key = (new StringBuffer("%")).append(index).toString();
        int pos;
        if ((pos = text.indexOf(key)) == -1) {
            return text;
        }
        String result;
        return (result = (new StringBuffer()).append(text.substring(0, pos)).append(replacement).append(text.substring(pos + key.length(), text.length())).toString());
    }

    /**
     * Clears all 110 key states and empties the event queue.
     */
    private static void resetKeys() {
        menuIndex = 0;
        for (int i = 0; i < 110; i++) {
            flagTable[i] = false;
        }
    }

    public final void keyPressed(int keyCode) {
        // Records the time of the last key press for the 10-second idle check in run() and wakes a
        // loop waiting on frameLock.
        levelCount = (int) System.currentTimeMillis();
        synchronized (frameLock) {
            frameLock.notifyAll();
        }
        int high = 0;
        // Only key codes from -50 to 59 are kept; adding 50 maps them to the 0..109 slots of
        // flagTable, e.g. -7 becomes 43.
        if (keyCode + 50 >= 110) {
            high = 1;
        }
        int low = 0;
        if (keyCode < -50) {
            low = 1;
        }
        if ((high | low) != 0) {
            return;
        }
        // gameOver2 tells the redraw wait in run() that a key event arrived during the wait.
        gameOver2 = true;
        // The queue holds at most 19 pending events; when it is full, all pending events and key
        // states are dropped.
        if (menuIndex >= 19) {
            resetKeys();
        }
        keyCode += 50;
        inventory[menuIndex] = keyCode;
        flagArray[menuIndex] = true;
        menuIndex++;
    }

    public final void keyReleased(int keyCode) {
        // Same range check and queue as keyPressed, but a release does not reset the idle timer or
        // wake the loop.
        int high = 0;
        if (keyCode + 50 >= 110) {
            high = 1;
        }
        int low = 0;
        if (keyCode < -50) {
            low = 1;
        }
        if ((high | low) != 0) {
            return;
        }
        gameOver2 = true;
        if (menuIndex >= 19) {
            resetKeys();
        }
        keyCode += 50;
        inventory[menuIndex] = keyCode;
        flagArray[menuIndex] = false;
        menuIndex++;
    }

    // Codes of 65536 and above name a key group: the high half is the count, the low half the start in indexTable.
    private static boolean isKeyHeld(int keyIndex) {
        // E.g. 131086 is 2 << 16 | 14, so it checks indexTable[14] and indexTable[15]; group
        // members of 110 and above are ignored.
        if (keyIndex >= 65536) {
            for (int i = 0; i < keyIndex >> 16; i++) {
                short key;
                if ((key = indexTable[(keyIndex & 0xffff) + i]) < 110 && flagTable[key]) {
                    return true;
                }
            }
            return false;
        }
        if (keyIndex < 110) {
            return flagTable[keyIndex];
        }
        return false;
    }

    private static boolean keyMatches(int keyCode, int code) {
        // Codes below 65536 compare directly with the shifted key code; larger codes use the group
        // encoding described above isKeyHeld.
        if (code < 65536) {
            boolean matched = false;
            if (keyCode == code) {
                matched = true;
            }
            return matched;
        }
        for (int i = 0; i < code >> 16; i++) {
            if (indexTable[(code & 0xffff) + i] == keyCode) {
                return true;
            }
        }
        return false;
    }

    private void refreshView() {
        // dirty stays false until paint completes, and imageLoaded lets exactly one paint draw;
        // serviceRepaints blocks until that paint has run.
        dirty = false;
        imageLoaded = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics graphics) {
        lastFontIndex = -1;
        // Repaints not requested through refreshView draw nothing.
        if (!imageLoaded) {
            return;
        }
        imageLoaded = false;
        graphics2 = graphics;
        if (flagM2) {
            if (busy) {
                String dots = textTable[18];
                // Appends 1 to 3 dots, cycling on each paint.
                for (int i = 0; i < 1 + timer % 3; i++) {
                    dots = (new StringBuffer()).append(dots).append('.').toString();
                }
                timer++;
                int textWidth;
                // The box is measured with three dots so its size stays the same while the dots
                // change; its width is text width plus a quarter, e.g. 80 gives 100.
                int boxWidth = (textWidth = getTextWidth(0, new StringBuffer().append(textTable[18]).append("...").toString())) + (textWidth >> 2);
                int height = boldFont.getHeight();
                int boxY = 160 - (height >> 1) - height;
                graphics2.setColor(0);
                // A black copy shifted 1 left and 2 down is drawn first as a shadow, then the box
                // is centered on x 120 and is two lines high.
                graphics2.fillRect(120 - (boxWidth >> 1) - 1, boxY + 2, boxWidth, height << 1);
                graphics2.setColor(5906440);
                graphics2.fillRect(120 - (boxWidth >> 1), boxY, boxWidth, height << 1);
                graphics2.setColor(14384434);
                graphics2.drawRect(120 - (boxWidth >> 1), boxY, boxWidth, height << 1);
                drawText(0, dots, 120 - (getTextWidth(0, new StringBuffer().append(textTable[18]).append("...").toString()) >> 1), 160, 36);
                // The busy box is drawn once; later paints with flagM2 set show the title.
                busy = false;
            } else {
                drawTitle();
            }
        } else if (!musicOn) {
            renderScreen();
        } else {
            redrawCurrent();
        }
        // Marks the frame as finished for the threads spinning on dirty.
        dirty = true;
    }

    private static void waitForPaint() {
        // When a paint is already pending (dirty false), this returns at once without waiting.
        if (!dirty) {
            return;
        }
        autoScroll = false;
        flagM2 = true;
        instance.refreshView();
        while (true) {
            try {
                Thread.yield();
            } catch (Exception ex) {
            }
            // Spins until paint sets dirty, so the busy box or title is on screen before the
            // caller continues.
            if (dirty) {
                break;
            }
        }
        flagM2 = false;
    }

    public final void run() {
        hasMoreLevels = false;
        dirty = true;
        pendingSlot = 0;
        startAnimation(0, 0);
        gravity = 0;
        sceneTimer = 0;
        anchorPos = 0;
        hintText = null;
        try {
            // Resource "i" starts with 4 bytes, then 434 shorts for indexTable, then 79 ints for
            // cursorIndexes, in that order.
            openResource("i", 0L);
            randomBytes = new byte[4];
            readFully(0, 4, randomBytes);
            indexTable = new short[434];
            for (int i = 0; i < 434; i++) {
                indexTable[i] = dataStream.readShort();
            }
            cursorIndexes = new int[79];
            for (int i = 0; i < 79; i++) {
                cursorIndexes[i] = dataStream.readInt();
            }
            closeResourceStream();
        } catch (IOException ex) {
        }
        // hasMoreLevels makes the setup below run only once, even if run() is started again.
        if (!hasMoreLevels) {
            lastX = (int) System.currentTimeMillis();
            currentTime = 0;
            bestScore2 = 0;
            levelProgress = 0;
            resetTimer();
            // A saved "ropt" record is used only if it is exactly 5 bytes long.
            if ((options = readRecord("ropt")) == null || options.length != 5) {
                options = new byte[5];
                for (int i = 0; i < 5; i++) {
                    options[i] = 0;
                }
                options[0] = 1;
            }
            cheatDisabled = true;
            bestScore = -1;
            flagS2 = false;
            flagT2 = false;
            cameraTargetY = -1;
            highlightY = -1;
            dialogOpen = false;
            int seedA = 1;
            int seedB = 10;
            // 512-step sine table scaled by 1024, built with a second-order recurrence
            short[] wave = new short[512];
            // The recurrence keeps values scaled by 2^30; 2147321946 / 2^30 is 2·cos(2π/512), and
            // the shift by 20 brings results to the 1024 scale.
            long prev = 1073741824L;
            long cur = 1073660973L;
            // The first loop fills indices 128..255 (from 1024 down), the second 257..384 and the
            // third 385..511 and 0..127; wave[256] keeps its initial 0, wave[0] becomes 0 and
            // wave[384] becomes -1024.
            wave[128] = 1024;
            wave[129] = 1023;
            for (int i = 2; i < 128; i++) {
                long next = (cur * 2147321946L >> 30) - prev;
                wave[i + 128 & 0x1ff] = (short) (next >> 20);
                prev = cur;
                cur = next;
            }
            for (int i = 127; i >= 0; i--) {
                wave[384 - i & 0x1ff] = (short) (-wave[i + 128 & 0x1ff]);
            }
            // The third loop reads only indices 129..383, which are already filled, and never
            // writes there.
            for (int i = 255; i > 0; i--) {
                wave[i + 384 & 0x1ff] = (short) (-wave[i + 128 & 0x1ff]);
            }
            sineTable = wave;
            levelCounters = new int[15];
            // E.g. a font height of 20 gives 200; a height of 30 would give 140, which is raised
            // to 160.
            if ((sfxCount = 320 - getFontHeight(1024) * 6) < 160) {
                sfxCount = 160;
            }
            loadStrings(0);
            hasMoreLevels = true;
            loadSpriteSheet(0);
            paused = true;
        }
        flagK2 = false;
        musicOn = false;
        flagM2 = false;
        autoScroll = false;
        busy = false;
        debugMode = false;
        initScreen();
        resetKeys();
        mainLoop:
        while (true) {
            if (gameThread == null) {
                return;
            }
            flagO2 = false;
            do {
                // When debugMode is set, input and updates stop and the thread only sleeps in 100
                // ms steps until gameThread is cleared.
                if (!debugMode) {
                    updateTimer();
                    // Queued events are applied in arrival order, so a press and release of the
                    // same key in one frame are both handled.
                    for (int slot = 0; slot < menuIndex; slot++) {
                        int key = inventory[slot];
                        if (flagArray[slot]) {
                            flagTable[key] = true;
                            if (pendingSlot != 0) {
                                if (pendingSlot == 0) {
                                    continue;
                                }
                                int code = key;
                                int handled;
                                // When bit 0 of pendingSlot is set, groups 131086 and 131088 go to
                                // handleKey and skip the menu and stage handlers.
                                if ((pendingSlot & 1) == 1) {
                                    if (keyMatches(code, 131086)) {
                                        handleKey(4);
                                        handled = 1;
                                    } else if (keyMatches(code, 131088)) {
                                        handleKey(2);
                                        handled = 1;
                                    } else {
                                        handled = 0;
                                    }
                                } else {
                                    handled = 0;
                                }
                                if (handled != 0) {
                                    continue;
                                }
                            }
                            if (!musicOn) {
                                int code = key;
                                if (!flagP2) {
                                    if (dialogOpen) {
                                        if (keyMatches(code, 262162)) {
                                            handleMenuAction(11, 1);
                                        }
                                        if (keyMatches(code, 43)) {
                                            handleMenuAction(12, 1);
                                        }
                                        if (keyMatches(code, 131086) && --actionCode < 0) {
                                            actionCode = 0;
                                        }
                                        if (keyMatches(code, 131088) && ++actionCode >= speedX - 1) {
                                            actionCode = speedX - 1;
                                        }
                                    } else if (cheatDisabled) {
                                        if (flagS2 && keyMatches(code, 327704)) {
                                            cheatDisabled = false;
                                            clearStrings(1);
                                            initScreen();
                                            resetKeys();
                                        }
                                    } else {
                                        switch (anchorX) {
                                            case 0:
                                            case 5: {
                                                int step = 0;
                                                if (keyMatches(code, 131086)) {
                                                    step = -1;
                                                }
                                                if (keyMatches(code, 131088)) {
                                                    step = 1;
                                                }
                                                // moves the cursor, skipping rows whose flag is set
                                                while (step != 0) {
                                                    blinkState = true;
                                                    blinkTime = currentTime;
                                                    if ((selectedRow += step) < 0) {
                                                        selectedRow = countdown - 1;
                                                    }
                                                    if (selectedRow >= countdown) {
                                                        selectedRow = 0;
                                                    }
                                                    short slotFlag;
                                                    // Each slot has a 4-short record starting at
                                                    // indexTable[278]; the third short is the skip flag,
                                                    // e.g. slot 3 reads indexTable[292].
                                                    if ((slotFlag = indexTable[278 + ((indexArray[selectedRow] << 2) + 2)]) == 0) {
                                                        step = 0;
                                                    }
                                                }
                                                int slotId = indexArray[selectedRow];
                                                if (!keyMatches(code, 262162) && !keyMatches(code, 131101)
                                                        && !keyMatches(code, 131103)) {
                                                    break;
                                                }
                                                // 262162 gives action 1, 131101 gives 2 and 131103
                                                // gives 3.
                                                int action = 1;
                                                if (!keyMatches(code, 262162)) {
                                                    if (keyMatches(code, 131101)) {
                                                        action = 2;
                                                    } else if (keyMatches(code, 131103)) {
                                                        action = 3;
                                                    }
                                                }
                                                handleMenuAction(slotId, action);
                                                break;
                                            }
                                            case 2: {
                                                int tier = highScores[cameraX4];
                                                int keyCode = code;
                                                int pressed = 0;
                                                if (keyMatches(keyCode, 262152) || keyMatches(keyCode, 44) || keyMatches(keyCode, 131084)) {
                                                    pressed = 1;
                                                }
                                                int pressedAny = pressed;
                                                if (tier == 8) {
                                                    int unusedKey = keyCode;
                                                    if (keyMatches(keyCode, 262152) && (!flagK2 || !musicOn && flagK2)) {
                                                        popMenu();
                                                    }
                                                } else if (pressedAny != 0 || keyMatches(keyCode, 43)) {
                                                    setPendingSlot(0, true);
                                                    popMenu();
                                                }
                                                if (!keyMatches(code, 131086) && !keyMatches(code, 131088)) {
                                                    // These continue statements skip the check for key
                                                    // 43 below.
                                                    continue;
                                                }
                                                blinkState = true;
                                                blinkTime = currentTime;
                                                continue;
                                            }
                                            default:
                                                break;
                                        }
                                        if (keyMatches(code, 43)) {
                                            if (cameraX4 == 0) {
                                                if (flagK2) {
                                                    handleMenuAction(8, 1);
                                                } else {
                                                    handleMenuAction(5, 1);
                                                }
                                            } else {
                                                handleMenuAction(10, 1);
                                            }
                                        }
                                    }
                                }
                            } else {
                                int code = key;
                                if (keyMatches(key, 131076)) {
                                    handleKeyEvent(3);
                                } else if (keyMatches(code, 131078)) {
                                    handleKeyEvent(4);
                                } else if (keyMatches(code, 131072)) {
                                    handleKeyEvent(5);
                                } else if (keyMatches(code, 131074)) {
                                    handleKeyEvent(6);
                                } else if (keyMatches(code, 131084)) {
                                    handleKeyEvent(7);
                                } else if (!keyMatches(code, 44) && !keyMatches(code, 262152)) {
                                    if (keyMatches(code, 43)) {
                                        handleKeyEvent(2);
                                    }
                                } else {
                                    handleKeyEvent(1);
                                }
                            }
                        } else if (flagTable[key]) {
                            flagTable[key] = false;
                        }
                    }
                    menuIndex = 0;
                    if (gameThread == null) {
                        return;
                    }
                    if (pendingSlot != 0 && (pendingSlot & 1) != 0) {
                        // Held keys scroll at 48 units per millisecond of frameDelta, only while
                        // the animation is still running and there is room in that direction.
                        if (isKeyHeld(131086) && !isAnimationDone() && (currentPage > 0 || gravity > 0)) {
                            advanceAnimation(-frameDelta * 48);
                        }
                        if (isKeyHeld(131088) && !isAnimationDone() && currentPage < pageTotal - 1) {
                            advanceAnimation(frameDelta * 48);
                        }
                    }
                    if (musicOn) {
                        int fin;
                        if (!stageDone) {
                            // advances the stage in fixed 32 ms steps
                            stateFlag += frameDelta < 150 ? frameDelta : 150;
                            int startTick = stateTick2;
                            boolean changed;
                            while (true) {
                                if (stateFlag < 32) {
                                    changed = false;
                                    if (startTick != stateTick2) {
                                        changed = true;
                                    }
                                    break;
                                }
                                clock += 32;
                                stateTick2++;
                                stateFlag -= 32;
                                // When handleKeyEvent(0) returns true, stepping stops and no
                                // redraw is requested for this frame.
                                if (handleKeyEvent(0)) {
                                    changed = false;
                                    break;
                                }
                            }
                            autoScroll = changed;
                            fin = 1;
                        } else {
                            fin = 0;
                        }
                        // fin is 0 only once stageDone is set; then the level ends and the menu is
                        // rebuilt.
                        if (fin == 0) {
                            if (gameThread == null) {
                                return;
                            }
                            endLevel();
                            resetTimer();
                            flagK2 = false;
                            musicOn = false;
                            autoScroll = false;
                            initScreen();
                            resetKeys();
                        }
                    } else if (!updateGame()) {
                        if (gameThread == null) {
                            return;
                        }
                        autoScroll = false;
                        musicOn = true;
                        // The first time, a level is started; after that, the saved layout and
                        // view values are restored.
                        if (!flagK2) {
                            clearStrings(2);
                            message = null;
                            resetTimer();
                            flagK2 = true;
                            startLevel();
                        } else if (labelText != null) {
                            layoutText(level, angle, labelText, damage, coins, false, wrapped);
                            dialogX = kills;
                            cameraX2 = savedViewY;
                            cameraY2 = itemCount;
                            dialogHeight = mapWidth;
                            cameraX3 = mapHeight;
                            cameraY3 = mapOffsetX;
                            pendingSlot = savedSlot;
                        }
                        resetKeys();
                    }
                    if (gameThread == null) {
                        return;
                    }
                    advanceScroll();
                    if (autoScroll) {
                        instance.refreshView();
                        // Waits until paint has finished and a whole yield has passed with no new
                        // key event.
                        do {
                            gameOver2 = false;
                            try {
                                Thread.yield();
                            } catch (Exception ex) {
                            }
                        } while (!dirty || gameOver2);
                        autoScroll = false;
                    } else {
                        if (gameThread == null) {
                            return;
                        }
                        try {
                            Thread.yield();
                        } catch (Exception ex) {
                        }
                    }
                    boolean idle = !musicOn & flagO2;
                    boolean timedOut = false;
                    // levelCount holds the time of the last key press, cut to int.
                    if (levelCount + 10000 < (int) System.currentTimeMillis()) {
                        timedOut = true;
                    }
                    // sleeps until a key press when idle for more than 10 seconds
                    if (idle & timedOut) {
                        // keyPressed calls notifyAll on frameLock, so a key press ends this wait
                        // early; otherwise it lasts at most 10 seconds.
                        synchronized (frameLock) {
                            try {
                                frameLock.wait(10000L);
                            } catch (Exception ex) {
                                levelCount = (int) System.currentTimeMillis();
                            }
                        }
                    }
                    continue mainLoop;
                }
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {
                }
            } while (gameThread != null);
            return;
        }
    }

    public static void stop() {
        // run() returns at its next gameThread check.
        gameThread = null;
        saveOptions();
    }

    private static void destroyMidlet() {
        GameMidlet midlet;
        (midlet = currentScene).destroyApp(false);
    }

    private static void initScreen() {
        // While cheatDisabled is set, only string group 1 is loaded and no menu is pushed.
        if (cheatDisabled) {
            loadStrings(1);
            return;
        }
        flagP2 = false;
        cameraX4 = -1;
        if (flagK2) {
            if (cameraTargetY == -1) {
                pushMenu(2);
                return;
            }
            pushMenu(cameraTargetY);
            cameraTargetY = -1;
        } else {
            loadStrings(2);
            // flagT2 makes the setup below run once; later calls only push the menus.
            if (!flagT2 && !flagT2) {
                menuState = 0;
                cheatEnabled = false;
                bossSpawned = false;
                initCounter(0, 15099);
                initCounter(2, 9622);
                initCounter(3, 77);
                initCounter(1, 181);
                fadeLevel = -1;
                menuStartTime = 0;
                exitRequested = false;
                introShown = false;
                resetProgress();
                // 702 bytes from offset 5848 of "b13" give 351 shorts.
                bossAttackTable = loadShortArray(13, 5848, 702, null);
                sprites = new Sprite[1];
                initSprites();
                // Both tables are 276 bytes, giving 69 ints each.
                enemyX = loadIntArray(11, 0, 276, null);
                actionCounts = loadIntArray(12, 0, 276, null);
                flagT2 = true;
            }
            pushMenu(0);
            // A bestScore of -1 means there is no second menu to push.
            if (bestScore != -1) {
                pushMenu(bestScore);
                bestScore = -1;
            }
        }
    }

    private static boolean updateGame() {
        if (cheatDisabled) {
            if (!dialogOpen) {
                if (!flagS2) {
                    showMessageBox(1024, textTable[26], 0, 0, 240, 320, 0, 0, 15, true);
                    projTimer = currentTime;
                    flagS2 = true;
                }
                // shows the next page every 3 seconds, then simulates the key that leaves this screen
                int page;
                // A page lasts 3000 ms; projSpeed keeps the last page, so each page is shown only
                // once, and after 18 seconds a key press is made on every frame.
                if ((page = (currentTime - projTimer) / 3000) > 5) {
                    // keyPressed adds 50 again, so the queued code is indexTable[18].
                    instance.keyPressed(indexTable[18] - 50);
                } else if (page != projSpeed && page != 0) {
                    // Page 0 shows textTable[26]; pages 1 to 5 show textTable[20] to
                    // textTable[24].
                    showMessageBox(1024, textTable[page + 20 - 1], 0, 0, 240, 320, 0, 0, 15, true);
                }
                projSpeed = page;
            }
            autoScroll = true;
            return true;
        }
        if (flagP2) {
            return false;
        }
        // Keeps selectedRow inside the visible window of `ammo` rows starting at anchorY, e.g.
        // ammo 5 and row 7 give anchorY 3; ammo must be at least 1.
        while (anchorY > selectedRow) {
            anchorY--;
        }
        while (anchorY + ammo <= selectedRow) {
            anchorY++;
        }
        updateMenu();
        if (highScores[cameraX4] == 8) {
            clearStrings(4);
            popMenu();
        } else if (!flagK2) {
            // State 1 changes to 2 after 42 seconds and state 3 changes to 2 after 1.2 seconds,
            // both counted from menuTimeout.
            if (menuState == 1 && currentTime - menuTimeout >= 42000) {
                menuState = 2;
            } else if (menuState == 3 && currentTime - menuTimeout >= 1200) {
                menuState = 2;
            }
        }
        autoScroll = true;
        return true;
    }
}
