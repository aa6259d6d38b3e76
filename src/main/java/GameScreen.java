import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable
{
    private static short[][] palettes;
    private static boolean loaded = false;
    private static byte pixelBytes[] = new byte[58680];
    private static int buf[];
    private static Image imgs[] = new Image[373];
    private static int frameTransforms[] = new int[373];
    private static int bufferWidth, bufferHeight;
    private static int transformBuf[];
    /**
     * Proportional bold in small, medium and large sizes. plainFont is system plain small.
     */
    private static Font mainFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL );
    private static Font mediumFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
    private static Font largeFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE );
    private static Font plainFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
    private static int fontIndex;
    private static int lastFontID = -1;
    private static int lastFontFrame = -1;
    private static Graphics lastFontGraphics = null;
    private static int regionX, regionY, regionWidth, regionHeight;
    private static int frameTick;
    private static int currentTime;
    private static int playTime;
    private static int frameDelta;
    private static boolean blink;
    private static int lastBlinkTime;
    private static boolean timerFlag;
    private static int rawTime;
    private static int prevTime;
    private static int stampCount;
    private static int avgFrameTime;
    private static int timeBase;
    private static int[] frameStamps = new int[4];
    private static byte[] options;
    private static byte[] headerBytes;
    private static short[] gameConstants;
    private static int[] cursorIndexes;
    private static boolean startedPainting;
    private static boolean startupLoaded;
    private static boolean busy;
    private static int busyDotCount;
    private static DataInputStream resourceIn;
    private static String[] textTable = new String[147];
    private static int[] eventKeys = new int[20];
    private static boolean[] keyDown = new boolean[110];
    private static boolean[] eventPressed = new boolean[20];
    private static int eventCount = 0;
    private static boolean keyEventArrived;
    private static Graphics screenGraphics;
    private static boolean paintRequested = false;
    private static boolean paintDone;
    private static ByteArrayOutputStream byteBuffer;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream byteSource;
    private static DataInputStream dataIn;
    private static boolean levelInProgress;
    private static boolean stageRunning;
    private static boolean loadingPaint;
    public static boolean blockInput;
    private static boolean redrawNeeded;
    private static GameMidlet app;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int lastKeyTime;
    private static Object frameLock = new Object();
    private static boolean menuDrawn;
    private static boolean exitRequested;
    private static boolean introActive;
    private static boolean confirmShown;
    private static boolean introStarted;
    private static boolean gameDataLoaded;
    private static int confirmItem;
    private static String message;
    private static int[] menuStack = new int[5];
    private static int[] menuRowStack = new int[5];
    private static int[] menuItems = new int[23];
    private static int menuDepth;
    private static int selectedRow;
    private static int rowCount;
    private static int menuType;
    private static int firstVisibleRow;
    private static int bestScore;
    private static int cameraTargetY;
    private static int visibleRows;
    private static int highlightY;
    private static int actionCode;
    private static int scrollPos;
    private static int scrollStart;
    private static int animDuration;
    private static int animStartTime;
    private static int animDistance;
    private static int scrollVelocity;
    private static int scrollStepTime;
    private static int pendingSlot;
    private static int savedPosition;
    private static int savedSlot;
    private static String layoutString;
    private static short[] textRuns = new short[2400];
    private static short[] lineTops = new short[400];
    private static short[] imageRuns = new short[200];
    private static int textRunCount;
    private static int imageRunCount;
    private static int pageTotal;
    private static int breakCount;
    private static int viewHeight;
    private static int contentHeight;
    private static int layoutKey;
    private static int savedLayoutKey;
    private static int linesPerPage;
    private static int pageCount;
    private static int lastPage;
    private static int savedFontId;
    private static int savedWrapWidth;
    private static int savedViewHeight;
    private static String savedText;
    private static boolean savedCenterFirstLine;
    private static int savedBoxX;
    private static int savedBoxY;
    private static int savedBoxWidth;
    private static int savedBoxHeight;
    private static int savedTextX;
    private static int savedTextY;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int textOriginX;
    private static int textOriginY;
    private static int maxLineWidth;
    private static int textFontId;
    private static int currentPage;
    private static boolean laidOut;
    private static short[][] blockTable;
    private static int[] entryFields = new int[12];
    private static int cachedFrame;
    private static short[] cachedIndices;
    private static short[] entryHeap;
    private static Random random;
    private static boolean loadingLevel;
    private static boolean levelInfoPending;
    private static int currentLevel;
    private static int lastSelected;
    private static int fadeLevel;
    private static int menuStartTime;
    private static int previousMenu;
    private static int currentMenu;
    private static int[] levelInfo;
    private static byte levelFlags[];
    private static boolean levelRequested;
    private static boolean screenDone;
    private static boolean hasNextLevel;
    private static int[] collected;
    private static int bonusTakenLevels;
    private static int menuState;
    private static int menuTimeout;
    private static short[] playerAnimFrames;
    private static Sprite sprites[];
    private static Actor probeContact;
    private static Player player;
    private static Actor actors[];
    private static int[] tileFlagOffsets;
    private static int[] cellFlags;
    private static int[] surfaceClass;
    private static int[] dragTable;
    private static int[] surfaceSpeedLimits;
    private static int[] scaleTable;
    private static int[] surfaceSlopes;
    private static int[] tileTypeFlags;
    private static Entity[] entities;
    private static int entityCount;
    private static byte collisionMap[];
    private static int waveEnemy;
    private static int lastWaveEnemy;
    private static int nextWaveTime;
    private static Actor rampContact;
    private static EffectData[] ropePoints;
    private static int ropeCount;
    private static int ropeTick;
    private static int lastGrabbedRope;
    private static int heldRope;
    private static int swingPhaseOffset;
    private static boolean cellDirty;
    private static Projectile[] projectiles;
    private static int nextSpawnTime;
    private static int introPageTime;
    private static int introPage;
    private static int[] actionTable;
    private static int[] activeIndex;
    private static int[] actionTimer;
    private static int inputFlags;
    private static int checkpointIndex;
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
    private static int mapCols;
    private static int mapRows;
    private static int startTileX;
    private static int startTileY;
    private static int doorX;
    private static int doorY;
    private static int[] itemSpots;
    private static int itemSpotsLeft;
    private static int bonusX;
    private static int bonusY;
    private static int[] coinSlots;
    private static int waterLevel;
    private static short[] columnTop;
    private static int backgroundId;
    private static int timeLimit;
    private static int goalX;
    private static int goalY;
    private static int shownScore;
    private static int hudTop;
    private static int lastThrottleTime;
    private static int throttleCount;
    private static boolean bonusTaken;
    private static int bonusTakenTime;
    private static byte[] pickupStates;
    private static int coinsCollected;
    private static int lastPickupTime;
    private static int goalCount;
    private static int activeSwitch;
    private static boolean skipFirstDecoration;
    private static int[] collectedIds;
    private static int collectedCount;
    private static int resultStartTime;
    private static int animStart;
    private static int resultStep;
    private static boolean resultShown;
    private static String resultText;
    private static int[] rewardItems;
    private static int helpPage;
    private static int killCount;
    private static int sfxCount;
    private static int scrollLock;
    private static int invulnerableUntil;
    private static int score;
    private static boolean doorOpen;
    private static int goalReachedTime;
    private static int gameState;
    private static int phaseDeadline;
    private static int levelTime;
    private static boolean underWater;
    private static boolean timeWarning;
    private static boolean mapLoaded;
    private static String messageText;
    private static int messageIndex;
    private static int eventTime;
    private static int shownEvents;
    private static int clock;
    private static int tickCount;
    private static int tickBacklog;
    private static short[] sineTable;
    private static boolean abortRequested;
    private static int[] screenStack;
    private static int stackTop;
    private static boolean introSeen;

    /**
     * Walks buf row by row and writes each pixel to its mirrored spot in transformBuf. Both
     * buffers must hold bufferWidth * bufferHeight ints. ydelta undoes the row walk: with xmirror
     * alone, the write position ends a row at -1 relative to that row's start, and 2 * width moves
     * it to the last pixel of the next row. With both flags it just walks backwards, which is a
     * 180 degree turn.
     */
    private static void mirror( boolean xmirror, boolean ymirror )
    {
        int base = 0;
        int xdelta = 1;
        int ydelta = 0;
        int index = 0;
        if( xmirror )
        {
            base += bufferWidth - 1;
            xdelta = -1;
            if( !ymirror )
            {
                ydelta = bufferWidth << 1;
            }
        }
        if( ymirror )
        {
            base += bufferWidth * (bufferHeight - 1);
            if( !xmirror )
            {
                ydelta = -bufferWidth << 1;
            }
        }
        for( int i = 0; i < bufferHeight; ++i )
        {
            for( int j = 0; j < bufferWidth; ++j )
            {
                transformBuf[base] = buf[index];
                base += xdelta;
                ++index;
            }
            base += ydelta;
        }
    }

    /**
     * Fills transformBuf as a w-by-h source turned into an h-wide, w-tall image, so each output
     * row is bufferHeight long. With neither flag it transposes. cw turns clockwise, ccw turns
     * counter-clockwise, and both together give the anti-transpose. Example for cw with w=3 and
     * h=2: the pixel at source row 0, column 0 lands at output index 1, the right end of the first
     * output row.
     */
    private static void rotate( boolean cw, boolean ccw )
    {
        int base = 0;
        int ydelta = bufferHeight;
        int xdelta = -bufferWidth * bufferHeight + 1;
        int index = 0;
        if( cw && ccw )
        {
            base += bufferWidth * bufferHeight - 1;
            ydelta = -bufferHeight;
            xdelta = bufferHeight * bufferWidth - 1;
        }
        else if( cw )
        {
            base += bufferHeight - 1;
            xdelta = -bufferHeight * bufferWidth - 1;
        }
        else if( ccw )
        {
            base += bufferHeight * (bufferWidth - 1);
            ydelta = -bufferHeight;
            xdelta = bufferHeight * bufferWidth + 1;
        }

        for( int i = 0; i < bufferHeight; ++i )
        {
            for( int j = 0; j < bufferWidth; ++j )
            {
                transformBuf[base] = buf[index];
                base += ydelta;
                ++index;
            }
            base += xdelta;
        }
    }

    // Transformed copies follow their base frame; a transform code of 15 ends the list.
    private static int findFrame( int id, int transform )
    {
        // The scan returns i + 1 as soon as frameTransforms[i] matches t, which is the copy with
        // that transform. If no copy matches, it stops on the 15 marker and returns that slot,
        // which is the last copy.
        int i = gameConstants[id + 43];
        if( transform != 0 )
        {
            int t2;
            do
            {
                if( ( t2 = frameTransforms[i] ) == 15 )
                {
                    return i;
                }
                ++i;
            }
            while( t2 != transform );
            return i;
        }
        return i;
    }

    private static int getFrameHeight( int id )
    {
        final int i = findFrame( id, 0 );
        if( imgs[i] == null )
        {
            return 0;
        }
        return imgs[i].getHeight();
    }

    private static int getFrameWidth( int id )
    {
        final int i = findFrame( id, 0 );
        if( imgs[i] == null )
        {
            return 0;
        }
        return imgs[i].getWidth();
    }

    private static void loadSpriteSheet( int id )
    {
        int i = gameConstants[id + 39];
        if( !loaded )
        {
            try
            {
                openResource( "p", 0L );
                // Bytes are signed in Java, so adding 256 gives the count as 0 to 255.
                int paletteCount = resourceIn.readByte();
                if( paletteCount < 0 )
                {
                    paletteCount += 256;
                }
                palettes = new short[paletteCount][];
                for( int j = 0; j < paletteCount; ++j )
                {
                    int colorCount = resourceIn.readByte();
                    if( colorCount < 0 )
                    {
                        colorCount += 256;
                    }
                    palettes[j] = new short[colorCount];
                    // Entry 0 is never read and stays 0. Index 0 is drawn transparent, so its
                    // colour is never used.
                    for( int colorIndex = 1; colorIndex < colorCount; ++colorIndex )
                    {
                        palettes[j][colorIndex] = resourceIn.readShort();
                    }
                }

                // This is set only after the whole palette file is read, so a failed read is tried
                // again on the next call.
                loaded = true;
            }
            catch( Exception _ex ) { }
        }

        // A sheet counts as loaded when its first slot holds an image. unloadSprites clears the
        // same range so it loads again later.
        if( imgs[i] != null )
        {
            return;
        }

        try
        {
            openResource( "g" + id, 0L );
            // Slots run from gameConstants[id + 39] up to, but not including, gameConstants[id +
            // 40]. Each call consumes one base frame and its copies.
            while( i < gameConstants[id + 40] )
            {
                // Lets the loading screen repaint between frames of a large sheet.
                throttleFrame( 2, i );
                i = loadImageFrames( i );
            }

            closeResourceStream();
            return;
        }
        catch( Exception _ex )
        {
            return;
        }
    }

    private static void unloadSprites( int id )
    {
        for( int i = gameConstants[id + 39]; i < gameConstants[id + 40]; ++i )
        {
            imgs[i] = null;
        }

    }

    private static int loadImageFrames( int id )
    {
        try
        {
            int width = resourceIn.readUnsignedShort();
            int height = resourceIn.readUnsignedShort();
            int paletteId = resourceIn.readUnsignedByte();
            // 255 marks raw 32-bit ARGB pixels, any other value is a palette index
            int rowBytes = paletteId == 255 ? width << 2 : width;
            // The stream holds one byte per pixel for palette frames and four for raw frames.
            // Either way the data must fit in the 58680 bytes of pixelBytes, so a raw 120x120 frame
            // (57600 bytes) fits.
            readFully( 0, rowBytes * height, pixelBytes );
            boolean hasAlpha = false;
            buf = new int[width * height];
            bufferWidth = width;
            bufferHeight = height;
            transformBuf = buf;
            int pixelIndex;
            if( paletteId == 255 )
            {
                hasAlpha = true;
                for( pixelIndex = 0; pixelIndex < width * height; pixelIndex++ )
                {
                    // Raw pixels are stored as B, G, R, A bytes. The masks strip the sign
                    // extension of each byte.
                    buf[pixelIndex] = (pixelBytes[( pixelIndex << 2 ) + 3] << 24) & 0xff000000 | pixelBytes[( pixelIndex << 2 ) + 2] << 16 & 0x00ff0000 | pixelBytes[( pixelIndex << 2 ) + 1] << 8 & 0x0000ff00 | pixelBytes[( pixelIndex << 2 ) + 0] << 0 & 0x000000ff;
                }

            }
            else
            {
                for( pixelIndex = 0; pixelIndex < width * height; pixelIndex++ )
                {
                    int colorIndex = pixelBytes[pixelIndex] & 0xff;
                    int rgb565 = palettes[paletteId][colorIndex];
                    buf[pixelIndex] = 0;
                    if( colorIndex != 0 )
                    {

                        // Expands RGB565 into opaque ARGB. The masks also drop the sign bits of
                        // negative shorts. Example: 0xF800 becomes 0xFFF80000.
                        buf[pixelIndex] = (rgb565 << 3) & 0xf8 | (rgb565 << 5) & 0xfc00 | (rgb565 << 8) & 0xf80000 | 0xff000000;

                    }
                    else
                    {
                        hasAlpha = true;
                    }
                }
            }
            // The alpha flag is always set for raw frames, and for palette frames only when some
            // pixel uses index 0.
            imgs[id] = Image.createRGBImage( buf, width, height, hasAlpha );
            int pixelCount = width * height;
            int copyCount = resourceIn.readByte();

            // Only the low 4 bits count copies, so a frame has at most 15 transformed copies. The
            // value 15 itself also serves as the end marker.
            copyCount &= 15;
            if( copyCount > 0 )
            {
                for( int copyIndex = 0; copyIndex < copyCount; copyIndex++ )
                {
                    // A fresh buffer for each copy, because createRGBImage is handed this array.
                    transformBuf = new int[pixelCount];
                    byte transformCode;
                    // Codes 1, 3, 6 and 7 swap width and height, so the copy is built with the
                    // dimensions exchanged.
                    boolean swapsSize = ( transformCode = resourceIn.readByte() ) == 1 || transformCode == 3 || transformCode == 7 || transformCode == 6;
                    switch( transformCode )
                    {
                        case 1:
                            rotate( true, false );
                            break;

                        case 2:
                            mirror( true, true );
                            break;

                        case 3:
                            rotate( false, true );
                            break;

                        case 4:
                            mirror( true, false );
                            break;

                        case 5:
                            mirror( false, true );
                            break;

                        case 6:
                            rotate( false, false );
                            break;

                        case 7:
                            rotate( true, true );
                            break;

                        default:
                            break;
                    }

                    if( !swapsSize )
                    {
                        imgs[id + 1] = Image.createRGBImage( transformBuf, width, height, hasAlpha );
                    }
                    else
                    {
                        imgs[id + 1] = Image.createRGBImage( transformBuf, height, width, hasAlpha );
                    }
                    // The code is stored one slot before the copy it describes: frameTransforms[k]
                    // names the transform of imgs[k + 1]. findFrame relies on this offset.
                    frameTransforms[id] = transformCode;
                    id++;
                    transformBuf = null;
                }

                // The end marker goes on the last copy's own slot. Base frames with no copies
                // never get a marker.
                frameTransforms[id] = 15;
            }
        }
        catch( Exception _ex )
        {
        }
        buf = null;
        // Returns the next free slot, past the base frame and all its copies. loadSpriteSheet
        // chains calls on this value.
        return id + 1;
    }

    private static void drawFrame( int imgID, int x, int y, int anchor, int flip )
    {
        int w = getFrameWidth( imgID );
        int h = getFrameHeight( imgID );
        // Rotated copies have swapped dimensions, so the anchor is worked out on the swapped size
        // to match the image actually drawn.
        if( (flip == 1) || (flip == 3) || (flip == 6) || (flip == 7) )
        {
            int temp = w;
            w = h;
            h = temp;
        }

        int x1 = x - getAnchorX( anchor, w );
        int y1 = y - getAnchorY( anchor, h );

        int i = findFrame( imgID, flip );
        // The position is already anchored by hand, so the image is drawn top-left.
        screenGraphics.drawImage( imgs[i], x1, y1, 0 );
    }

    private static int getAnchorX( int anchor, int w )
    {
        // These bits match the Graphics anchors HCENTER (1), RIGHT (8), VCENTER (2) and BOTTOM
        // (32).
        if( (anchor & 1) != 0 )
        {
            return w >> 1;
        }
        else if( (anchor & 8) != 0 )
        {
            return w;
        }
        else
        {
            return 0;
        }
    }

    private static int getAnchorY( int anchor, int h )
    {
        if( (anchor & 2) != 0 )
        {
            return h >> 1;
        }
        else if( (anchor & 32) != 0 )
        {
            return h;
        }
        else
        {
            return 0;
        }
    }

    private static void drawText( int aFont, String aString, int aX, int aY, int anAnchor )
    {
        Graphics g = screenGraphics;
        int vFontId = aFont & 127;
        // The font is set again when the Graphics, the frame or the font id changes.
        if( ( ( lastFontGraphics != g ) || ( lastFontFrame != frameTick ) ) || ( lastFontID != vFontId ) )
        {
            lastFontGraphics = g;
            lastFontFrame = frameTick;
            lastFontID = vFontId;
            g.setFont( getFont( vFontId ) );
        }
        int vColor = screenGraphics.getColor();
        screenGraphics.setColor( 0 );
        // flag 1024 draws a black outline behind the text
        if( ( aFont & 1024 ) != 0 )
        {
            screenGraphics.drawString( aString, aX - 1, aY, anAnchor );
            screenGraphics.drawString( aString, aX, aY - 1, anAnchor );
            screenGraphics.drawString( aString, aX + 1, aY, anAnchor );
            screenGraphics.drawString( aString, aX, aY + 1, anAnchor );
        }
        screenGraphics.setColor( vColor );
        screenGraphics.drawString( aString, aX, aY, anAnchor );
    }

    private static int getTextWidth( int vFontId, String vText )
    {
        Font vFont = getFont( vFontId );
        return vFont.stringWidth( vText );
    }

    private static Font getFont( int aFontID )
    {
        int i = aFontID & 127;
        switch( i )
        {
            case 0:
                return mainFont;
            case 1:
                return mediumFont;
            case 2:
                return largeFont;
            case 16:
                return plainFont;
        }
        return null;
    }

    private static int getFontHeight( int aFontID )
    {
        int i = aFontID & 127;
        switch( i )
        {
            case 0:
                return mainFont.getHeight();
            case 1:
                return mediumFont.getHeight();
            case 2:
                return largeFont.getHeight();
            case 16:
                return plainFont.getHeight();
        }

        // Ids other than 0, 1, 2 and 16 give -1.
        return -1;
    }

    private static void setClipRect( int x, int y, int w, int h )
    {
        regionX = x;
        regionY = y;
        regionWidth = w;
        regionHeight = h;
        applyClip();
    }

    private static void applyClip()
    {
        screenGraphics.setClip( regionX, regionY, regionWidth, regionHeight );
    }

    private static void drawHLine( int x1, int y, int x2 )
    {
        if( x2 < x1 )
        {
            int i = x1;
            x1 = x2;
            x2 = i;
        }
        screenGraphics.fillRect( x1, y, x2 - x1, 1 );
    }

    private static void fillTriangle( int x1, int y1, int x2, int y2, int x3, int y3 )
    {
        int i;
        if( y2 < y1 )
        {
            i = y2;
            y2 = y1;
            y1 = i;
            i = x2;
            x2 = x1;
            x1 = i;
        }
        if( y3 < y2 )
        {
            i = y3;
            y3 = y2;
            y2 = i;
            i = x3;
            x3 = x2;
            x2 = i;
        }
        if( y2 < y1 )
        {
            i = y2;
            y2 = y1;
            y1 = i;
            i = x2;
            x2 = x1;
            x1 = i;
        }
        // Vertices are now sorted by y. Triangles lying wholly above row 0 or below row 320 are
        // skipped.
        if( ( y3 < 0 ) || ( y1 > 320 ) )
        {
            return;
        }
        int dx1 = 0;
        int dx2 = 0;
        int dx3 = 0;
        int dy1 = 0;
        // Edge steps are 8.8 fixed point; (x2 - x1) is subtracted before the shift. Example: going
        // from x 0 to x 10 over 20 rows adds 128 per row, half a pixel. This loop fills the upper
        // half between edges 1-2 and 1-3.
        for( int dy2 = y2 - y1; dy1 < dy2; ++dy1 )
        {
            drawHLine( x1 + ( dx1 >> 8 ), y1 + dy1, x1 + ( dx2 >> 8 ) );
            dx1 += ( x2 - x1 << 8 ) / dy2;
            dx2 += ( x3 - x1 << 8 ) / ( y3 - y1 );
        }

        dy1 = 0;
        // The lower half reuses dx2, so the long edge 1-3 carries on without a break. No divisor
        // here can be zero, because each loop runs only when its dy is positive, and then y3 - y1
        // is positive too.
        for( int dy2 = y3 - y2; dy1 < dy2; ++dy1 )
        {
            drawHLine( x2 + ( dx3 >> 8 ), y2 + dy1, x1 + ( dx2 >> 8 ) );
            dx3 += ( x3 - x2 << 8 ) / dy2;
            dx2 += ( x3 - x1 << 8 ) / ( y3 - y1 );
        }

    }

    private static void resetTimer()
    {
        frameTick = 0;
        stampCount = 0;
        frameDelta = 0;
        playTime = 0;
        timerFlag = false;
        // Times are kept relative to timeBase so they fit in an int.
        currentTime = (int)System.currentTimeMillis() - timeBase;
        for( int i = 0; i < 4; i++ )
        {
            frameStamps[i] = 0;
        }

        blink = true;
        lastBlinkTime = 0;
    }

    private static void updateTimer()
    {
        frameTick++;
        prevTime = currentTime;
        rawTime = (int)System.currentTimeMillis() - timeBase;
        int delta2 = rawTime - prevTime;
        for( int i = 0; i < 3; i++ )
        {
            frameStamps[i] = frameStamps[i + 1];
        }

        frameStamps[3] = rawTime;
        if( stampCount < 4 )
        {
            stampCount++;
        }

        if( stampCount > 1 )
        {
            // Averages the frame time over up to the last three intervals. Example: stamps 100,
            // 130, 160 and 200 give (200 - 100) / 3 = 33.
            avgFrameTime = ( rawTime - ( frameStamps[4 - stampCount] ) ) / ( stampCount - 1 );
        }
        else
        {
            avgFrameTime = 0;
        }

        frameDelta = currentTime;
        currentTime += avgFrameTime;
        // Moves the smoothed clock a quarter of the way toward the real time. Example: at 1033
        // with a real time of 1045, it steps 3, to 1036.
        int newDelta = ( rawTime - currentTime ) >> 2;
        currentTime += newDelta;
        frameDelta = currentTime - frameDelta;
        // A clock jump of more than a second is treated as a 10 ms step, so a pause or clock
        // change does not dump one huge step into the game.
        if( ( delta2 < -1000 ) || ( delta2 > 1000 ) )
        {
            frameDelta = 10;
        }

        if( frameDelta < 0 )
        {
            frameDelta = 0;
        }

        if( stageRunning )
        {
            playTime += frameDelta;
        }

        // Toggles blink once more than 300 ms have passed since the last toggle.
        if( ( currentTime - lastBlinkTime ) > 300 )
        {
            blink = !blink;
            lastBlinkTime = currentTime;
        }

    }

    private static void saveOptions()
    {
        writeRecord( "ropt", options );
    }

    private static void throttleFrame( int a1, int a2 )
    {
        if( !startedPainting )
        {
            return;
        }

        updateTimer();
        // If the clock went backwards, this forces a repaint on this call.
        if( lastThrottleTime > currentTime )
        {
            lastThrottleTime = currentTime - 1000;
        }
        // Waits for a repaint at most once every 200 ms while loading.
        if( ( currentTime - lastThrottleTime ) > 200 )
        {
            waitForPaint();
            lastThrottleTime = currentTime;
            throttleCount++;
        }
    }

    public final void hideNotify()
    {
        if( introActive && !confirmShown )
        {
            // Fakes a key press to bring up the pause menu when the screen is hidden in game.
            instance.keyPressed( gameConstants[18] - 50 );
        }
        if( stageRunning )
        {
            // initScreen clears exitRequested before the game loop sees stageRunning cleared, so the loop
            // cannot take a stale exitRequested as "leave the menu" and go back into the stage.
            initScreen();
            stageRunning = false;
        }
        blockInput = true;
    }

    public final void showNotify()
    {
        resetKeys();
        redrawNeeded = true;
        if( introActive && !confirmShown )
        {
            instance.keyPressed( gameConstants[18] - 50 );
        }
        blockInput = false;
    }

    private static byte[] readRecord( String storeName )
    {
        RecordStore rs = null;
        byte[] record = null;
        try
        {
            // Without create, a missing store throws, and the method returns null. Data always
            // lives in record 1.
            rs = RecordStore.openRecordStore( storeName, false );
            record = rs.getRecord( 1 );
        }
        catch( Exception exception )
        {
        }
        try
        {
            if( rs != null )
            {
                rs.closeRecordStore();
            }
        }
        catch( Exception exception1 )
        {
        }
        return record;
    }

    private static boolean writeRecord( final String storeName, final byte[] data )
    {
        RecordStore rs = null;
        boolean success = true;
        try
        {
            // If opening fails, rs stays null and the write step below throws and is caught, so
            // false is returned.
            rs = RecordStore.openRecordStore( storeName, true );
        }
        catch( Exception ex )
        {
            success = false;
        }
        try
        {
            // The first add into a new store gets record id 1, and later writes overwrite it.
            if( rs.getNumRecords() == 0 )
            {
                rs.addRecord( data, 0, data.length );
            }
            else
            {
                rs.setRecord( 1, data, 0, data.length );
            }
        }
        catch( Exception ex2 )
        {
            success = false;
        }
        try
        {
            if( rs != null )
            {
                rs.closeRecordStore();
            }
        }
        catch( Exception ex3 )
        {
        }
        return success;
    }

    private static void deleteRecordStore( String storeName )
    {
        try
        {
            RecordStore.deleteRecordStore( storeName );
        }
        catch( Exception _ex )
        {
        }
    }

    private static void deleteAllRecords()
    {
        // Deletes every store of this suite, ignoring failures, and then ends the midlet.
        final String[] stores = RecordStore.listRecordStores();
        for( int i = 0; stores != null && i < stores.length; i++ )
        {
            try
            {
                RecordStore.deleteRecordStore( stores[i] );
            }
            catch( Exception _ex )
            {
            }
        }
        destroyMidlet();
    }


    private static void closeResourceStream()
    {
        if( resourceIn != null )
        {
            try
            {
                resourceIn.close();
            }
            catch( Exception exception )
            {
            }
            resourceIn = null;
        }
    }

    private static void openResource( final String name, final long offset )
    {
        try
        {
            throttleFrame( 4, ( int )offset );
            // resourceIn is shared, so the previous resource is closed before a new one replaces
            // it.
            closeResourceStream();
            long n = offset;
            final InputStream resourceAsStream = instance.getClass().getResourceAsStream( "/" + name );
            final DataInputStream dataInputStream = new DataInputStream( resourceAsStream );
            // skip may skip fewer bytes than asked, so it repeats until the offset is reached.
            while( n > 0L )
            {
                n -= dataInputStream.skip( n );
            }
            resourceIn = dataInputStream;
        }
        catch( Exception _ex )
        {
        }
    }


    /**
     * DataInputStream.read may return fewer bytes than asked for, so the loop keeps reading until
     * all `length` bytes have arrived at buffer[offset..].
     */
    private static void readFully(int offset, int length, byte[] buffer) {
        try {
            while (length > 0) {
                int read = resourceIn.read(buffer, offset, length);
                length -= read;
                offset += read;
            }
        } catch (Throwable _ex) {
            // Any failure is passed to rethrowUnchecked and its result is thrown, so callers do
            // not have to declare IOException.
            throw rethrowUnchecked(_ex);
        }
    }

    /**
     * Throws the same throwable again without a throws clause, so a caller's catch (IOException)
     * still catches an IOException from readFully. The return type only lets callers write
     * `throw rethrowUnchecked(t)`.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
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
            openResource("b" + resourceId, offset);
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
     * A string group runs from gameConstants[33 + index] up to, but not including, gameConstants[34 +
     * index].
     */
    private static void clearStrings(int index) {
        for (int i = gameConstants[33 + index]; i < gameConstants[33 + index + 1]; i++) {
            textTable[i] = null;
        }
    }

    private static void loadStrings(int index) {
        // Loading is skipped when the group's first entry is already set, so clearStrings must run
        // before a group can be reloaded.
        if (textTable[gameConstants[33 + index]] != null) {
            return;
        }
        try {
            // cursorIndexes[index] is the position of this group inside resource "l"; strings are
            // read in order with readUTF.
            openResource("l", cursorIndexes[index]);
            for (int i = gameConstants[33 + index]; i < gameConstants[33 + index + 1]; i++) {
                textTable[i] = resourceIn.readUTF();
            }
            closeResourceStream();
        } catch (Exception ex) {
            return;
        }
    }

    private static String replacePlaceholder(String text, String replacement, int index) {
        // Only the first "%<index>" is replaced, e.g. ("%1 pts", "5", 1) gives "5 pts".
        String key = "%" + index;
        int pos;
        if ((pos = text.indexOf(key)) == -1) {
            return text;
        }
        return text.substring(0, pos) + replacement + text.substring(pos + key.length(), text.length());
    }

    /**
     * Clears all 110 key states and empties the event queue.
     */
    private static void resetKeys() {
        eventCount = 0;
        for (int i = 0; i < 110; i++) {
            keyDown[i] = false;
        }
    }

    public final void keyPressed(int keyCode) {
        // Records the time of the last key press for the 10-second idle check in run() and wakes a
        // loop waiting on frameLock.
        lastKeyTime = (int) System.currentTimeMillis();
        synchronized (frameLock) {
            frameLock.notifyAll();
        }
        // Only key codes from -50 to 59 are kept; adding 50 maps them to the 0..109 slots of
        // keyDown, e.g. -7 becomes 43.
        if (keyCode + 50 >= 110 || keyCode < -50) {
            return;
        }
        // keyEventArrived tells the redraw wait in run() that a key event arrived during the wait.
        keyEventArrived = true;
        // The queue holds at most 19 pending events; when it is full, all pending events and key
        // states are dropped.
        if (eventCount >= 19) {
            resetKeys();
        }
        keyCode += 50;
        eventKeys[eventCount] = keyCode;
        eventPressed[eventCount] = true;
        eventCount++;
    }

    public final void keyReleased(int keyCode) {
        // Same range check and queue as keyPressed, but a release does not reset the idle timer or
        // wake the loop.
        if (keyCode + 50 >= 110 || keyCode < -50) {
            return;
        }
        keyEventArrived = true;
        if (eventCount >= 19) {
            resetKeys();
        }
        keyCode += 50;
        eventKeys[eventCount] = keyCode;
        eventPressed[eventCount] = false;
        eventCount++;
    }

    // Codes of 65536 and above name a key group: the high half is the count, the low half the start in gameConstants.
    private static boolean isKeyHeld(int keyIndex) {
        // E.g. 131086 is 2 << 16 | 14, so it checks gameConstants[14] and gameConstants[15]; group
        // members of 110 and above are ignored.
        if (keyIndex >= 65536) {
            for (int i = 0; i < keyIndex >> 16; i++) {
                short key;
                if ((key = gameConstants[(keyIndex & 0xffff) + i]) < 110 && keyDown[key]) {
                    return true;
                }
            }
            return false;
        }
        if (keyIndex < 110) {
            return keyDown[keyIndex];
        }
        return false;
    }

    private static boolean keyMatches(int keyCode, int code) {
        // Codes below 65536 compare directly with the shifted key code; larger codes use the group
        // encoding described above isKeyHeld.
        if (code < 65536) {
            return keyCode == code;
        }
        for (int i = 0; i < code >> 16; i++) {
            if (gameConstants[(code & 0xffff) + i] == keyCode) {
                return true;
            }
        }
        return false;
    }

    private void refreshView() {
        // paintDone stays false until paint completes, and paintRequested lets exactly one paint draw;
        // serviceRepaints blocks until that paint has run.
        paintDone = false;
        paintRequested = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics graphics) {
        lastFontID = -1;
        // Repaints not requested through refreshView draw nothing.
        if (!paintRequested) {
            return;
        }
        paintRequested = false;
        screenGraphics = graphics;
        if (loadingPaint) {
            if (busy) {
                String dots = textTable[18];
                // Appends 1 to 3 dots, cycling on each paint.
                for (int i = 0; i < 1 + busyDotCount % 3; i++) {
                    dots = dots + '.';
                }
                busyDotCount++;
                int textWidth;
                // The box is measured with three dots so its size stays the same while the dots
                // change; its width is text width plus a quarter, e.g. 80 gives 100.
                int boxWidth = (textWidth = getTextWidth(0, textTable[18] + "...")) + (textWidth >> 2);
                int height = mainFont.getHeight();
                int boxY = 160 - (height >> 1) - height;
                screenGraphics.setColor(0);
                // A black copy shifted 1 left and 2 down is drawn first as a shadow, then the box
                // is centered on x 120 and is two lines high.
                screenGraphics.fillRect(120 - (boxWidth >> 1) - 1, boxY + 2, boxWidth, height << 1);
                screenGraphics.setColor(5906440);
                screenGraphics.fillRect(120 - (boxWidth >> 1), boxY, boxWidth, height << 1);
                screenGraphics.setColor(14384434);
                screenGraphics.drawRect(120 - (boxWidth >> 1), boxY, boxWidth, height << 1);
                drawText(0, dots, 120 - (getTextWidth(0, textTable[18] + "...") >> 1), 160, Graphics.BOTTOM | Graphics.LEFT);
                // The busy box is drawn once; later paints with loadingPaint set show the title.
                busy = false;
            } else {
                drawTitle();
            }
        } else if (!stageRunning) {
            renderScreen();
        } else {
            redrawCurrent();
        }
        // Marks the frame as finished for the threads spinning on paintDone.
        paintDone = true;
    }

    private static void waitForPaint() {
        // When a paint is already pending (paintDone false), this returns at once without waiting.
        if (!paintDone) {
            return;
        }
        redrawNeeded = false;
        loadingPaint = true;
        instance.refreshView();
        while (true) {
            try {
                Thread.yield();
            } catch (Exception ex) {
            }
            // Spins until paint sets paintDone, so the busy box or title is on screen before the
            // caller continues.
            if (paintDone) {
                break;
            }
        }
        loadingPaint = false;
    }

    public final void run() {
        startedPainting = false;
        paintDone = true;
        pendingSlot = 0;
        startAnimation(0, 0);
        scrollPos = 0;
        scrollStepTime = 0;
        animStartTime = 0;
        layoutString = null;
        try {
            // Resource "i" starts with 4 bytes, then 434 shorts for gameConstants, then 79 ints for
            // cursorIndexes, in that order.
            openResource("i", 0L);
            headerBytes = new byte[4];
            readFully(0, 4, headerBytes);
            gameConstants = new short[434];
            for (int i = 0; i < 434; i++) {
                gameConstants[i] = resourceIn.readShort();
            }
            cursorIndexes = new int[79];
            for (int i = 0; i < 79; i++) {
                cursorIndexes[i] = resourceIn.readInt();
            }
            closeResourceStream();
        } catch (IOException ex) {
        }
        // startedPainting makes the setup below run only once, even if run() is started again.
        if (!startedPainting) {
            timeBase = (int) System.currentTimeMillis();
            currentTime = 0;
            rawTime = 0;
            prevTime = 0;
            resetTimer();
            // A saved "ropt" record is used only if it is exactly 5 bytes long.
            if ((options = readRecord("ropt")) == null || options.length != 5) {
                options = new byte[5];
                for (int i = 0; i < 5; i++) {
                    options[i] = 0;
                }
                options[0] = 1;
            }
            introActive = true;
            bestScore = -1;
            introStarted = false;
            gameDataLoaded = false;
            cameraTargetY = -1;
            highlightY = -1;
            confirmShown = false;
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
            collected = new int[15];
            // E.g. a font height of 20 gives 200; a height of 30 would give 140, which is raised
            // to 160.
            if ((sfxCount = 320 - getFontHeight(1024) * 6) < 160) {
                sfxCount = 160;
            }
            loadStrings(0);
            startedPainting = true;
            loadSpriteSheet(0);
            startupLoaded = true;
        }
        levelInProgress = false;
        stageRunning = false;
        loadingPaint = false;
        redrawNeeded = false;
        busy = false;
        blockInput = false;
        initScreen();
        resetKeys();
        mainLoop:
        while (true) {
            if (gameThread == null) {
                return;
            }
            menuDrawn = false;
            do {
                // When blockInput is set, input and updates stop and the thread only sleeps in 100
                // ms steps until gameThread is cleared.
                if (!blockInput) {
                    updateTimer();
                    // Queued events are applied in arrival order, so a press and release of the
                    // same key in one frame are both handled.
                    for (int slot = 0; slot < eventCount; slot++) {
                        int key = eventKeys[slot];
                        if (eventPressed[slot]) {
                            keyDown[key] = true;
                            if (pendingSlot != 0) {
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
                            if (!stageRunning) {
                                int code = key;
                                if (!exitRequested) {
                                    if (confirmShown) {
                                        if (keyMatches(code, 262162)) {
                                            handleMenuAction(11, 1);
                                        }
                                        if (keyMatches(code, 43)) {
                                            handleMenuAction(12, 1);
                                        }
                                        if (keyMatches(code, 131086) && --actionCode < 0) {
                                            actionCode = 0;
                                        }
                                        if (keyMatches(code, 131088) && ++actionCode >= pageCount - 1) {
                                            actionCode = pageCount - 1;
                                        }
                                    } else if (introActive) {
                                        if (introStarted && keyMatches(code, 327704)) {
                                            introActive = false;
                                            clearStrings(1);
                                            initScreen();
                                            resetKeys();
                                        }
                                    } else {
                                        switch (menuType) {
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
                                                    blink = true;
                                                    lastBlinkTime = currentTime;
                                                    if ((selectedRow += step) < 0) {
                                                        selectedRow = rowCount - 1;
                                                    }
                                                    if (selectedRow >= rowCount) {
                                                        selectedRow = 0;
                                                    }
                                                    // Each slot has a 4-short record starting at
                                                    // gameConstants[278]; the third short is the skip flag,
                                                    // e.g. slot 3 reads gameConstants[292].
                                                    if (gameConstants[278 + (menuItems[selectedRow] << 2) + 2] == 0) {
                                                        step = 0;
                                                    }
                                                }
                                                int slotId = menuItems[selectedRow];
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
                                                int tier = menuStack[menuDepth];
                                                int keyCode = code;
                                                int pressed = 0;
                                                if (keyMatches(keyCode, 262152) || keyMatches(keyCode, 44) || keyMatches(keyCode, 131084)) {
                                                    pressed = 1;
                                                }
                                                if (tier == 8) {
                                                    if (keyMatches(keyCode, 262152) && (!levelInProgress || !stageRunning && levelInProgress)) {
                                                        popMenu();
                                                    }
                                                } else if (pressed != 0 || keyMatches(keyCode, 43)) {
                                                    setPendingSlot(0, true);
                                                    popMenu();
                                                }
                                                if (!keyMatches(code, 131086) && !keyMatches(code, 131088)) {
                                                    // These continue statements skip the check for key
                                                    // 43 below.
                                                    continue;
                                                }
                                                blink = true;
                                                lastBlinkTime = currentTime;
                                                continue;
                                            }
                                            default:
                                                break;
                                        }
                                        if (keyMatches(code, 43)) {
                                            if (menuDepth == 0) {
                                                if (levelInProgress) {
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
                        } else if (keyDown[key]) {
                            keyDown[key] = false;
                        }
                    }
                    eventCount = 0;
                    if (gameThread == null) {
                        return;
                    }
                    if (pendingSlot != 0 && (pendingSlot & 1) != 0) {
                        // Held keys scroll at 48 units per millisecond of frameDelta, only while
                        // no scroll animation runs and there is room in that direction.
                        if (isKeyHeld(131086) && !isScrollAnimating() && (currentPage > 0 || scrollPos > 0)) {
                            advanceAnimation(-frameDelta * 48);
                        }
                        if (isKeyHeld(131088) && !isScrollAnimating() && currentPage < pageTotal - 1) {
                            advanceAnimation(frameDelta * 48);
                        }
                    }
                    if (stageRunning) {
                        int fin;
                        if (!abortRequested) {
                            // advances the stage in fixed 32 ms steps
                            tickBacklog += frameDelta < 150 ? frameDelta : 150;
                            int startTick = tickCount;
                            boolean changed;
                            while (true) {
                                if (tickBacklog < 32) {
                                    changed = startTick != tickCount;
                                    break;
                                }
                                clock += 32;
                                tickCount++;
                                tickBacklog -= 32;
                                // When handleKeyEvent(0) returns true, stepping stops and no
                                // redraw is requested for this frame.
                                if (handleKeyEvent(0)) {
                                    changed = false;
                                    break;
                                }
                            }
                            redrawNeeded = changed;
                            fin = 1;
                        } else {
                            fin = 0;
                        }
                        // fin is 0 only once abortRequested is set; then the level ends and the menu is
                        // rebuilt.
                        if (fin == 0) {
                            if (gameThread == null) {
                                return;
                            }
                            endLevel();
                            resetTimer();
                            levelInProgress = false;
                            stageRunning = false;
                            redrawNeeded = false;
                            initScreen();
                            resetKeys();
                        }
                    } else if (!updateGame()) {
                        if (gameThread == null) {
                            return;
                        }
                        redrawNeeded = false;
                        stageRunning = true;
                        // The first time, a level is started; after that, the saved layout and
                        // view values are restored.
                        if (!levelInProgress) {
                            clearStrings(2);
                            message = null;
                            resetTimer();
                            levelInProgress = true;
                            startLevel();
                        } else if (savedText != null) {
                            layoutText(savedLayoutKey, savedFontId, savedText, savedWrapWidth, savedViewHeight, false, savedCenterFirstLine);
                            boxX = savedBoxX;
                            boxY = savedBoxY;
                            boxWidth = savedBoxWidth;
                            boxHeight = savedBoxHeight;
                            textOriginX = savedTextX;
                            textOriginY = savedTextY;
                            pendingSlot = savedSlot;
                        }
                        resetKeys();
                    }
                    if (gameThread == null) {
                        return;
                    }
                    advanceScroll();
                    if (redrawNeeded) {
                        instance.refreshView();
                        // Waits until paint has finished and a whole yield has passed with no new
                        // key event.
                        do {
                            keyEventArrived = false;
                            try {
                                Thread.yield();
                            } catch (Exception ex) {
                            }
                        } while (!paintDone || keyEventArrived);
                        redrawNeeded = false;
                    } else {
                        if (gameThread == null) {
                            return;
                        }
                        try {
                            Thread.yield();
                        } catch (Exception ex) {
                        }
                    }
                    boolean idle = !stageRunning & menuDrawn;
                    // lastKeyTime holds the time of the last key press, cut to int.
                    boolean timedOut = lastKeyTime + 10000 < (int) System.currentTimeMillis();
                    // sleeps until a key press when idle for more than 10 seconds
                    if (idle & timedOut) {
                        // keyPressed calls notifyAll on frameLock, so a key press ends this wait
                        // early; otherwise it lasts at most 10 seconds.
                        synchronized (frameLock) {
                            try {
                                frameLock.wait(10000L);
                            } catch (Exception ex) {
                                lastKeyTime = (int) System.currentTimeMillis();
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
        app.destroyApp(false);
    }

    private static void initScreen() {
        // While introActive is set, only string group 1 is loaded and no menu is pushed.
        if (introActive) {
            loadStrings(1);
            return;
        }
        exitRequested = false;
        menuDepth = -1;
        if (levelInProgress) {
            if (cameraTargetY == -1) {
                pushMenu(2);
                return;
            }
            pushMenu(cameraTargetY);
            cameraTargetY = -1;
        } else {
            loadStrings(2);
            // gameDataLoaded makes the setup below run once; later calls only push the menus.
            if (!gameDataLoaded) {
                menuState = 0;
                levelInfoPending = false;
                loadingLevel = false;
                loadBlock(0, 15099);
                loadBlock(2, 9622);
                loadBlock(3, 77);
                loadBlock(1, 181);
                fadeLevel = -1;
                menuStartTime = 0;
                levelRequested = false;
                screenDone = false;
                loadProgress();
                // 702 bytes from offset 5848 of "b13" give 351 shorts.
                playerAnimFrames = loadShortArray(13, 5848, 702, null);
                sprites = new Sprite[1];
                initAnimations();
                // Both tables are 276 bytes, giving 69 ints each.
                levelInfo = loadIntArray(11, 0, 276, null);
                rewardItems = loadIntArray(12, 0, 276, null);
                gameDataLoaded = true;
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
        if (introActive) {
            if (!confirmShown) {
                if (!introStarted) {
                    prepareView(1024, textTable[26], 0, 0, 240, 320, 0, 0, 15, true);
                    introPageTime = currentTime;
                    introStarted = true;
                }
                // shows the next page every 3 seconds, then simulates the key that leaves this screen
                int page;
                // A page lasts 3000 ms; introPage keeps the last page, so each page is shown only
                // once, and after 18 seconds a key press is made on every frame.
                if ((page = (currentTime - introPageTime) / 3000) > 5) {
                    // keyPressed adds 50 again, so the queued code is gameConstants[18].
                    instance.keyPressed(gameConstants[18] - 50);
                } else if (page != introPage && page != 0) {
                    // Page 0 shows textTable[26]; pages 1 to 5 show textTable[20] to
                    // textTable[24].
                    prepareView(1024, textTable[page + 20 - 1], 0, 0, 240, 320, 0, 0, 15, true);
                }
                introPage = page;
            }
            redrawNeeded = true;
            return true;
        }
        if (exitRequested) {
            return false;
        }
        // Keeps selectedRow inside the visible window of `visibleRows` rows starting at firstVisibleRow, e.g.
        // visibleRows 5 and row 7 give firstVisibleRow 3; visibleRows must be at least 1.
        while (firstVisibleRow > selectedRow) {
            firstVisibleRow--;
        }
        while (firstVisibleRow + visibleRows <= selectedRow) {
            firstVisibleRow++;
        }
        updateScrollOffset();
        if (menuStack[menuDepth] == 8) {
            clearStrings(4);
            popMenu();
        } else if (!levelInProgress) {
            // State 1 changes to 2 after 42 seconds and state 3 changes to 2 after 1.2 seconds,
            // both counted from menuTimeout.
            if (menuState == 1 && currentTime - menuTimeout >= 42000) {
                menuState = 2;
            } else if (menuState == 3 && currentTime - menuTimeout >= 1200) {
                menuState = 2;
            }
        }
        redrawNeeded = true;
        return true;
    }



	/** Handles the confirm dialog of an item. */
	private static boolean beginTransition(final int i)
	{
		// Each menu item is four shorts at 278 + item*4: type, value, state, text id. Only type-1
		// values here open a confirmation dialog; every other value lets the caller proceed.
		final short dialogType = gameConstants[278 + (i << 2) + 1];

		if (confirmShown) return true;

		switch (dialogType)
		{
			case 1:
				confirmShown = true;
				// The item that asked for confirmation and the current slot are kept so that items
				// 11 and 12 can run it or cancel and restore the slot.
				confirmItem = i;
				savedPosition = pendingSlot;
				message = replacePlaceholder(
					textTable[3],
					textTable[gameConstants[278 + (i << 2) + 3]],
					1
				);

				int textH = menuStack[menuDepth] == 0 ? 6 : 12;
				prepareView(1024, "\u0016" + message, 19, textH, 202, 264 - textH, 0, 0, 15, false);

				setPendingSlot(-1, false);
				actionCode = 0;
				return false;
		}

		return true;
	}


	private static void handleMenuAction(final int item, final int action)
	{
		final short m = gameConstants[278 + (item << 2)];
		final short v = gameConstants[278 + (item << 2) + 1];

		if (m == 1 && action == 1)
		{
			pushMenu(v);
		}

		if (m == 4 && action == 1)
		{
			// Toggle options flip between 0 and 1 and are saved immediately.
			options[v] = (byte)(1 - options[v]);
			saveOptions();

			// Switching option 0 on gives a vibrate(200) as feedback.
			if (v == 0 && options[0] != 0)
			{
				vibrate(200);
			}
		}

		if (m == 5)
		{
			// Sliders run 0..64 in steps of one bar segment (8): left lowers, right raises, and
			// select switches off, or from 0 to the full bar, as its soft-key label says.
			if (action == 1) options[v] = (byte)(options[v] != 0 ? 0 : 64);
			if (action == 2) options[v] = (byte)Math.max(0, options[v] - 8);
			if (action == 3) options[v] = (byte)Math.min(64, options[v] + 8);
			saveOptions();
		}

		// Action
		if (m == 2 && action == 1)
		{
			if (!beginTransition(item)) return;

			switch (item)
			{
				case 8:
					exitRequested = true;
					break;
				case 5:
					destroyMidlet();
					break;
				case 10:
					popMenu();
					break;
				case 11:
					// At this point confirmShown is still true, so the nested call's beginTransition
					// returns true at once and the confirmed item's action runs instead of
					// reopening the dialog; confirmShown must be cleared only afterwards.
					handleMenuAction(confirmItem, 1);
					confirmShown = false;
					setPendingSlot(savedPosition, false);
					break;
				case 12:
					confirmShown = false;
					setPendingSlot(savedPosition, false);
					break;
				case 7:
					deleteAllRecords();
					break;
			}
		}

		if (m == 3 && action == 1)
		{
			if (!beginTransition(item)) return;

			if (item >= 16 && item <= 38)
			{
				// Items 16..38 select levels 0..22. levelInfo holds three ints per level: index 1 is
				// the background and index 2 a time limit in seconds, stored here in milliseconds.
				currentLevel = item - 16;
				hasNextLevel = false;

				if (!hasNextLevel)
				{
					backgroundId = levelInfo[currentLevel * 3 + 1];
					timeLimit = levelInfo[currentLevel * 3 + 2] * 1000;

					// A negative limit is normalised to -1.
					if (timeLimit < 0)
					{
						timeLimit = -1;
					}

					setPendingSlot(0, true);
					saveOptions();
					exitRequested = true;
					levelRequested = true;
					introSeen = false;
				}
			}

			if (item == 9)
			{
				saveOptions();
				finishStage();
				exitRequested = true;
				menuTimeout = currentTime;
			}

			// Deletes all records
			if (item == 7)
			{
				// Wiping progress clears both record stores and the in-memory flags, then saves
				// the reset state and goes back to level 20.
				deleteRecordStore("tzlevels");
				deleteRecordStore("tzbugs");

				for (int index = 0; index < levelFlags.length; index++)
				{
					levelFlags[index] = 0;
				}

				// Only the first 15 entries of collected are cleared.
				for (int index = 0; index < 15; index++)
				{
					collected[index] = 0;
				}

				bonusTakenLevels = 0;
				saveProgress();
				currentLevel = 20;
				lastSelected = 20;
				fadeLevel = -1;
				options[3] = 20;
				saveOptions();
				popMenu();
			}


		}
	}

	private static void layoutMenu()
	{
		final int   screen   = menuStack[menuDepth];
		final short menuBase = gameConstants[screen + 269];

		menuType = gameConstants[menuBase + 206];
		rowCount = 0;
		firstVisibleRow = 0;
		setPendingSlot(0, false);

		int h = getFontHeight(1024);
		if (menuType == 5) h = getFontHeight(0);

		// Visible rows = (264 - top margin) / row height; the margin is 6 on the root menu and 12
		// elsewhere. With height 20 on the root menu: 258 / 20 = 12 rows.
		visibleRows = (264 - (menuStack[menuDepth] == 0 ? 6 : 12)) / h;

		// Keeps firstVisibleRow within the bounds
		while (firstVisibleRow > selectedRow) firstVisibleRow--;
		while (firstVisibleRow + visibleRows <= selectedRow) firstVisibleRow++;

		if (menuType == 5)
		{
			visibleRows = (264 - (menuStack[menuDepth] == 0 ? 6 : 12)) / getFontHeight(0);
		}
		else
		{
			visibleRows = (264 - (menuStack[menuDepth] == 0 ? 6 : 12)) / getFontHeight(1024);
		}
		if (menuType == 0 || menuType == 5)
		{
			int firstSelectable = -1;

			for (int i = 3; i < gameConstants[206 + menuBase + 2] + 3; i++)
			{
				final short item;

				// Entries of -1 and items in state 2 are hidden; state 0 is selectable, and state
				// 1 is shown dimmed but cannot be chosen.
				if ((item = gameConstants[206 + menuBase + i]) == -1) continue;
				if (gameConstants[278 + (item << 2) + 2] == 2) continue;

				menuItems[rowCount] = item;

				// Finds the first selectable item
				if (firstSelectable == -1 && gameConstants[278 + (item << 2) + 2] == 0) firstSelectable = rowCount;

				rowCount++;
			}

			// If the restored row lands on a non-selectable item, the first selectable one is used
			// instead; with none, the row is kept.
			if (gameConstants[278 + (menuItems[selectedRow] << 2) + 2] != 0 && firstSelectable > -1)
			{
				selectedRow = firstSelectable;
			}
		}
		else if (menuType == 1)
		{
			String text = "";
			final short kind = gameConstants[206 + menuBase + 2];
			final short textId = gameConstants[206 + menuBase + 3];

			if (kind == 1)
			{
				text = textTable[textId];

				if (screen == 3) text = text + "\n\n" + textTable[84];
			}

			prepareView(1024, text, 19, menuStack[menuDepth] == 0 ? 6 : 12, 202, 264 - (menuStack[menuDepth] == 0 ? 6 : 12), 0, 0, 15, false);
			setPendingSlot(-1, false);
			rowCount++;
		}
		else if (menuType == 2)
		{
			buildMenu(screen);
		}

		setAction(screen);
		updateScrollOffset();
	}

	private static void pushMenu(final int screen)
	{
		// menuDepth is the depth of the menu stack: menuStack holds the screen ids and
		// menuRowStack the selected row of each level. Both have five entries, so at most five
		// levels fit.
		if (menuDepth >= 0)
		{
			menuRowStack[menuDepth] = selectedRow;
		}

		menuDepth++;
		menuStack[menuDepth] = screen;
		selectedRow = 0;
		layoutMenu();
	}

	private static void popMenu()
	{
		menuDepth--;
		// Returns to the row that was selected when this level was left.
		selectedRow = menuRowStack[menuDepth];
		layoutMenu();
	}

	// ------------------------------------------------------------------------
	// Menu drawing

	private static int measureMenuHeight()
	{
		if (menuType != 0 && menuType != 5) return 0;

		int h = getFontHeight(1024);
		if (menuType == 5) h = getFontHeight(0);

		int y = rowCount * h;

		if (y > 264 - (menuStack[menuDepth] == 0 ? 6 : 12)) y = 264 - (menuStack[menuDepth] == 0 ? 6 : 12);

		return y;
	}

	private static int measureLongestLabel()
	{
		if (menuType != 0 && menuType != 5) return 0;

		int textW = 0;
		// selectedRow is borrowed as the loop index and restored before returning.
		final int saved = selectedRow;

		for (int i = 0; i < rowCount; i++)
		{
			selectedRow = i;

			final int size = 1024;
			final int offset = menuItems[selectedRow] << 2;

			final short v = gameConstants[278 + offset + 1];
			final StringBuffer s = new StringBuffer();

			s.append(textTable[gameConstants[278 + offset + 3]]);

			int w = 0;

			if (gameConstants[offset + 278] == 4)
			{
				s.append(" : ");

				if (options[v] != 0)
				{
					s.append(textTable[9]);
				}
				else
				{
					s.append(textTable[10]);
				}

				w = getTextWidth(size, s.toString());
			}
			else if (gameConstants[offset + 278] == 5)
			{
				s.append(" : ");
				final int pbw = 60;
				w = getTextWidth(size, s.toString()) + pbw + 2 + 3;

				// room for the arrows at the sides
				int h = getFontHeight(size) >> 1;
				// Arrow width is half the font height, forced odd: a height of 16 gives 8, which
				// becomes 9.
				if ((h & 1) == 0) h++;
				w += h * 2;
			}
			else
			{
				w = getTextWidth(size, s.toString());
			}

			if (w > textW) textW = w;
		}

		selectedRow = saved;
		return textW;
	}

	private static void updateScrollOffset()
	{
		if (menuType != 0 && menuType != 5)
		{
			highlightY = -1;
			return;
		}

		int h = getFontHeight(1024);
		if (menuType == 5) h = getFontHeight(0);

		// Example: top 6, height 20, five items (100 px) in a 258 px area are centred by (258 -
		// 100) >> 1 = 79, so row 2 sits at 6 + 40 + 79 = 125. This matches the rowY used when
		// drawing.
		highlightY = (menuStack[menuDepth] == 0 ? 6 : 12) + (selectedRow - firstVisibleRow) * h;
		final int totalH = rowCount * h;
		if (totalH < 264 - (menuStack[menuDepth] == 0 ? 6 : 12)) highlightY += ((264 - (menuStack[menuDepth] == 0 ? 6 : 12)) - totalH) >> 1;

		// No highlight is drawn while a dialog covers the menu.
		if (confirmShown) highlightY = -1;
	}

	private static void drawScrollArrows(boolean up, boolean down)
	{
		if (busy) return;

		int x1 = 120;
		int x2 = 120;
		int y1 = menuStack[menuDepth] == 0 ? 6 : 12;
		int y2 = 264;

		// In a dialog or on screen 8, the arrows follow the dialog box instead of the list area.
		if (levelInProgress || menuStack[menuDepth] == 8)
		{
			x1 = x2 = boxX + (boxWidth >> 1);
			y1 = boxY;
			y2 = boxY + boxHeight;
		}

		// Does not draw outside the screen
		if (y1 < 23) y1 = 23;
		if (y2 > 297) y2 = 297;

		if (up)
		{
			drawFrame(0, x1, y1,     Graphics.BOTTOM | Graphics.HCENTER, 1);
		}
		if (down)
		{
			drawFrame(0, x2, y2,     Graphics.TOP | Graphics.HCENTER, 3);
		}
	}

	private static int mapKeyToSlot(final int keyCode)
	{
		int r;

		switch (keyCode)
		{
			case 1:
			case 4:
			case 6:
			case 25:
			case 81:
				r = 1;
				break;
			case 2:
				r = 3;
				break;
			case 5:
			case 8:
				r = 2;
				break;
			case 7:
				r = 4;
				break;
			default:
				r = -1;
				break;
		}

		return r;
	}

	private static void drawSoftKeys(int left, int right)
	{
		if (busy) return;

		int leftFrame = -1;
		int rightFrame = -1;

		// The high 16 bits give the icon frame directly
		if (left != -1 && (left >> 16) != 0) leftFrame = (left >> 16) - 1;
		if (right != -1 && (right >> 16) != 0) rightFrame = (right >> 16) - 1;
		if (leftFrame == -1) leftFrame = mapKeyToSlot(left & 0xffff);
		if (rightFrame == -1) rightFrame = mapKeyToSlot(right & 0xffff);
		if (leftFrame != -1)
		{
			drawFrame(leftFrame, 2, 318, Graphics.BOTTOM | Graphics.LEFT, 0);
			left = -1;
		}
		if (rightFrame != -1)
		{
			drawFrame(rightFrame, 238, 318, Graphics.BOTTOM | Graphics.RIGHT, 0);
			right = -1;
		}
		fontIndex = 0;
		screenGraphics.setColor(0xffa000);

		if (left != -1)
		{
			drawText(1024, textTable[left], 3, 319, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (right != -1)
		{
			drawText(1024, textTable[right], 237, 319, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	private static void renderScreen()
	{
		setClipRect(0, 0, 240, 320);

		if (confirmShown)
		{
			drawMenuBackground();
			final int textY = textOriginY;
			screenGraphics.setColor(0xffa000);
			paintText(1024, textOriginX, textY, scrollPos >> 10);
			boolean up = false;
			boolean down = false;

			if (currentPage > 0 || scrollPos > 0) up = true;

			if (currentPage < pageTotal - 1) down = true;
			drawScrollArrows(up, down);
			drawSoftKeys(1, 2);
			return;
		}

		if (introActive)
		{
			screenGraphics.setColor(0x5a1c00);
			screenGraphics.fillRect(0, 0, 240, 320);
			screenGraphics.setColor(0xffa000);
			paintText(textFontId, textOriginX, textOriginY, scrollPos >> 10);
			drawSoftKeys(-1, -1);
			return;
		}

		menuDrawn = true;
		drawMenuBackground();
		int rowY = menuStack[menuDepth] == 0 ? 6 : 12;

		int leftLabel = -1;
		boolean up = false;
		boolean down = false;
		int rightLabel;

		// The right soft key is label 5 inside a submenu, otherwise 8 or 7 depending on levelInProgress.
		if (menuDepth > 0)
		{
			rightLabel = 5;
		}
		else if (levelInProgress)
		{
			rightLabel = 8;
		}
		else
		{
			rightLabel = 7;
		}

		switch (menuType)
		{
			case 0:
			{
				final int totalH = rowCount * getFontHeight(1024);
				if (totalH < 264 - (menuStack[menuDepth] == 0 ? 6 : 12)) rowY = (menuStack[menuDepth] == 0 ? 6 : 12) + ((264 - (menuStack[menuDepth] == 0 ? 6 : 12)) >> 1) - (totalH >> 1);

				for (int i = firstVisibleRow; i < rowCount && i - firstVisibleRow < visibleRows; i++)
				{
					final int offset = menuItems[i] << 2;
					final short type = gameConstants[offset + 278];
					final short value = gameConstants[278 + offset + 1];
					final short state = gameConstants[278 + offset + 2];
					final short textId = gameConstants[278 + offset + 3];
					String label = textTable[textId];
					int color = 0xffa000;

					if (type == 4)
					{
						label += " : ";
						if (options[value] == 1)
							label += textTable[9];
						else
							label += textTable[10];
					}
					int textX = 120;

					if (type == 5)
					{
						label += " : ";
						final int width = getTextWidth(1024, label);
						final int barX = 120 - ((width + 60) >> 1) + width;
						textX = barX - (width >> 1);
						drawProgressBar(barX, rowY, 60, getFontHeight(1024), options[value]);
					}

					// Disabled items stay dimmed even when selected, and they set no left soft
					// key.
					if (state == 1)
					{
						color = 0xaa4000;
					}
					else if (i == selectedRow)
					{
						color = 0xff0000;
						if (type == 4)
							leftLabel = 6;
						else if (type == 5)
							leftLabel = 9 + (options[value] != 0 ? 1 : 0);
						else
							leftLabel = 4;
					}
					fontIndex = 0;
					screenGraphics.setColor(color);
					drawText(1024, label, textX, rowY, Graphics.TOP | Graphics.HCENTER);

					// Arrows at the sides of the selected adjustable item
					if ((type == 5 || type == 6) && i == selectedRow)
					{
						final int labelW = getTextWidth(1024, textTable[gameConstants[278 + ((offset >> 2) << 2) + 3]] + ((type == 5) ? " : " : ""));
						final int itemW = labelW + ((type == 5) ? 60 : 1) + 2 + 3;

						if (!busy)
						{
							final int centerY = rowY + (getFontHeight(1024) >> 1);
							final int h = getFontHeight(1024) >> 1;
							final int halfW = itemW >> 1;
							int leftX = 120 - halfW;
							int rightX = halfW + 120;
							// Arrows pressed against a screen edge blink with blink.
							final int arrowW = (h & 1) != 0 ? h : h + 1;

							boolean clipped = false;

							if (leftX - arrowW < 0)
							{
								leftX = arrowW;
								clipped = true;
							}

							if (rightX + arrowW >= 240)
							{
								rightX = 240 - arrowW;
								clipped = true;
							}

							// Arrows pressed against the edge blink
							if (!clipped || blink)
							{
								screenGraphics.setColor(0xffa000);
								fillTriangle(leftX - 1, centerY - h, leftX - arrowW, centerY, leftX - 1, centerY + h);
								fillTriangle(rightX + 1, centerY - h, rightX + arrowW, centerY, rightX + 1, centerY + h);
							}
						}
					}
					rowY += getFontHeight(1024);
				}

				// Draws the navigation buttons
				if (firstVisibleRow > 0)
					up = true;

				if (firstVisibleRow < rowCount - visibleRows)
					down = true;
				drawScrollArrows(up, down);
				drawSoftKeys(leftLabel, rightLabel);
				break;
			}

			case 1:
			{
				screenGraphics.setColor(0xffa000);
				paintText(1024, 19, boxY, scrollPos >> 10);
				boolean scrollUp = false;
				boolean scrollDown = false;

				if (currentPage > 0 || scrollPos > 0) scrollUp = true;
				if (currentPage < pageTotal - 1) scrollDown = true;

				drawScrollArrows(scrollUp, scrollDown);
				drawSoftKeys(-1, rightLabel);
				break;
			}

			case 2:
			{
				final int screen = menuStack[menuDepth];

				if (screen == 8)
				{
					drawPlayfield();
				}
				else if (screen == 6)
				{
					screenGraphics.setColor(0x000000);
					screenGraphics.fillRect(0, 0, 240, 320);
					screenGraphics.setColor(0xffa000);
					drawPanel(0, 0, 240, 320, false);
					int titleY = getFontHeight(1024) << 1;
					drawColoredText(1024, textTable[61], 120, titleY, Graphics.BOTTOM | Graphics.HCENTER, 0xffa000);
					screenGraphics.setColor(0xffa000);
					paintText(textFontId, textOriginX, textOriginY, scrollPos >> 10);
					drawSoftKeys(-1, 5);
				}
				else if (screen == 7)
				{
					screenGraphics.setColor(0x000000);
					screenGraphics.fillRect(0, 0, 240, 320);
					screenGraphics.setColor(0xffa000);
					drawPanel(0, 0, 240, 320, false);
					int titleY = getFontHeight(1024) << 1;
					drawColoredText(1024, textTable[60], 120, titleY, Graphics.BOTTOM | Graphics.HCENTER, 0xffa000);
					screenGraphics.setColor(0xffa000);
					paintText(textFontId, textOriginX, textOriginY, scrollPos >> 10);
					boolean scrollUp = false;
					boolean scrollDown = false;

					if (currentPage > 0 || scrollPos > 0) scrollUp = true;

					if (currentPage < pageTotal - 1) scrollDown = true;

					drawScrollArrows(scrollUp, scrollDown);
					drawSoftKeys(-1, 5);
				}

				// The extra soft keys are drawn only on screen 5. The left key appears only if the
				// current level is unlocked.
				if (!stageRunning && levelInProgress || menuStack[menuDepth] == 8 || menuStack[menuDepth] != 5) break;

				drawSoftKeys(isLevelUnlocked(currentLevel) ? 4 : -1, 5);
				break;
			}

			case 5:
			{
				final int h = getFontHeight(0);
				final int totalH = rowCount * h;
				if (totalH < 264 - (menuStack[menuDepth] == 0 ? 6 : 12)) rowY = (menuStack[menuDepth] == 0 ? 6 : 12) + ((264 - (menuStack[menuDepth] == 0 ? 6 : 12)) >> 1) - (totalH >> 1);

				for (int i = firstVisibleRow; i < rowCount && i - firstVisibleRow < visibleRows; i++)
				{
					final int offset = menuItems[i] << 2;
					final short type = gameConstants[offset + 278];
					final short state = gameConstants[278 + offset + 2];

					if (state != 1 && i == selectedRow)
					{
						if (type != 4 && type != 5)
							leftLabel = 4;
						else
							leftLabel = 6;
					}
					// Rendering also commits the highlighted level to currentLevel and options[3],
					// so the selection changes as soon as it is drawn.
					final int item = offset >> 2;
					final int itemY = rowY;

					if (menuItems[selectedRow] == item)
					{
						currentLevel = item - 16;
						options[3] = (byte)currentLevel;
						screenGraphics.setColor(0xff0000);
					}
					else if (gameConstants[278 + (item << 2) + 2] != 0)
					{
						screenGraphics.setColor(0xaa4000);
					}
					else
					{
						screenGraphics.setColor(0xffa000);
					}

					// Items 16..35 are numbered 1..20 with text 54; items from 36 restart at 1
					// with text 50.
					if (item - 16 < 20)
						drawText(1024, replacePlaceholder(textTable[54], (item - 16 + 1) + "", 1), 120, itemY, Graphics.TOP | Graphics.HCENTER);
					else
						drawText(1024, replacePlaceholder(textTable[50], (item - 16 - 20 + 1) + "", 1), 120, itemY, Graphics.TOP | Graphics.HCENTER);
					rowY += getFontHeight(0);
				}
				if (firstVisibleRow > 0)
					up = true;
				if (firstVisibleRow < rowCount - visibleRows)
					down = true;
				drawScrollArrows(up, down);
				drawSoftKeys(leftLabel, rightLabel);
				break;
			}

			default:
				break;
		}
	}


	private static void drawProgressBar(final int rx, final int y, final int w, final int h, final int i)
	{
		// Bar width in 8.8 fixed point split into 8 segments. With w = 60, each step is 7 px,
		// filled 6 px wide to leave a gap.
		final int step = (w << 8) / 8;
		final int hm = 8 * i;

		for (int k = 0; k < 8; k++)
		{
			// Segment k is lit when (8 * i) >> 6 > k, so every 8 units of the value light one more
			// segment: i = 16 lights segments 0 and 1.
			if (hm >> 6 > k)
				screenGraphics.setColor(0xffffffff);
			else
				screenGraphics.setColor(0xff444444);
			screenGraphics.fillRect(rx + k * (step >> 8), y + 1, (step >> 8) - 1, h - 2);
		}
	}

	private static boolean isScrollAnimating()
	{
		// Returns true while currentTime is still before animStartTime + animDuration.
		return animStartTime + animDuration > currentTime;
	}


	private static void startAnimation(final int duration, final int distance)
	{
		// The scroll position at the start is kept in scrollStart.
		scrollStart = scrollPos;
		animStartTime = currentTime;
		animDistance = distance;
		animDuration = duration;
		scrollVelocity = 0;
	}

	private static void advanceAnimation(final int velocity)
	{
		scrollVelocity += velocity;
		animDistance = 0;
	}

	private static void clampScroll()
	{
		if (scrollPos < 0)
		{
			scrollPos = 0;
		}
		else if (scrollPos > lineTops[pageTotal - 1] << 10)
		{
			// Scroll positions are fixed point with 10 fractional bits, so scrollPos >> 10 is the
			// text line. The limit is the start of the last page, so pageTotal must be at least 1.
			scrollPos = lineTops[pageTotal - 1] << 10;
		}
	}


    private static void advanceScroll() {
        if (layoutString == null)
            return;
        if ((animStartTime + animDuration > currentTime) && (animDuration != 0)) {
            // eased motion over animDuration
            int raw = currentTime - animStartTime;
            // Symmetric ease-in and ease-out. With animDuration 250 (half 125), elapsed 0 gives 0,
            // 62 gives 30 and 125 gives 125, so motion is slow at both ends and fastest in the
            // middle.
            int halfDuration = animDuration >> 1;
            int centered = (raw - halfDuration);
            int magnitude = (centered < 0) ? -centered : centered;
            int shrunkHalf = halfDuration - magnitude;
            int squared = shrunkHalf * shrunkHalf;
            int dampened = squared / halfDuration;
            int offset = halfDuration - dampened;
            int signedOffset = (centered < 0) ? -offset : offset;
            int easedOffset = signedOffset + halfDuration;
            // scrollPos stays in 10-bit fixed point and animDistance is the total distance. easedOffset
            // * animDistance must fit an int, which allows about 8380 pixels of travel at a 250 ms
            // duration.
            scrollPos = scrollStart + (easedOffset * animDistance) / animDuration;
            return;
        }
        if (scrollVelocity != 0) {
            scrollStepTime += frameDelta;
            // Inertial scroll runs in 10 ms steps. Each step multiplies the step size by 920/1024,
            // giving 1024, 920, 826 and so on, and stops once it drops below 10, under 1/100
            // pixel.
            while (scrollStepTime > 10) {
                scrollPos = (scrollStart = (scrollPos + scrollVelocity));
                scrollVelocity = (scrollVelocity * 920) >> 10;
                if (scrollVelocity > (-10) && scrollVelocity < 10)
                    scrollVelocity = 0;
                clampScroll();
                scrollStepTime -= 10;
            }
        } else {
            // Motion finished: settle exactly on the start plus the total distance.
            scrollPos = scrollStart + animDistance;
        }
        clampScroll();
        // Picks the line whose top is at or above the scroll pixel and whose successor is below
        // it, so lineTops[pageTotal] must be set. If no line matches, currentPage keeps its
        // value.
        for (int p = 0; p < pageTotal; p++) {
            if ((lineTops[p] <= (scrollPos >> 10)) && (lineTops[p + 1] > (scrollPos >> 10))) {
                currentPage = p;
                return;
            }
        }
    }

    /**
     * keep also records the slot in savedSlot.
     */
    private static void setPendingSlot(int slot, boolean keep) {
        if (keep)
            savedSlot = slot;
        pendingSlot = slot;
    }

    /**
     * Lays out text in wrapWidth-wide lines, filling textRuns, imageRuns and the line tops in
     * lineTops, relative to the text origin. maxHeight is the visible height used to find the
     * last scroll stop. centerFirstLine starts the first line centered. Offsets and coordinates are stored as
     * shorts, so text length and laid-out height must stay within 32767.
     */
    private static void layoutText(int layoutId, int fontId, String text, int wrapWidth, int maxHeight, boolean remember, boolean centerFirstLine) {
        currentPage = 0;
        breakCount = 0;
        resetKeys();
        scrollPos = 0;
        startAnimation(0, 0);

        int startTick = (int) System.currentTimeMillis();
        laidOut = false;
        if (remember) {
            savedLayoutKey = layoutId;
            savedFontId = fontId;
            savedWrapWidth = wrapWidth;
            savedViewHeight = maxHeight;
            savedText = text;
            savedCenterFirstLine = centerFirstLine;
        }
        layoutKey = layoutId;

        layoutString = text;
        viewHeight = maxHeight;

        textRunCount = 0;
        pageTotal = 0;
        maxLineWidth = 0;
        int runCount = 0;
        int p = 0;
        int itemX = 0;
        int lineY = 0;
        int fontHeight = getFontHeight(fontId);
        int spaceWidth = getTextWidth(fontId, " ");
        int rowHeight = 0;
        // Alignment of the line being built: 0 left, 1 right, 2 centered. align holds the one
        // requested for the next line.
        int breakIdx = centerFirstLine ? 2 : 0;
        lineTops[0] = 0;
        int pageIdx = 1;
        int x = 0;
        int lineRight = wrapWidth;
        int spriteCount = 0;
        int floatLeft = 0;
        int floatRight = wrapWidth;
        int maxY = -1;
        int imgCenterStart = 0;
        int imgAlignStart = 0;
        int segWidth = 0;
        int textCenterStart = 0;
        boolean alignChange = false;
        int textAlignStart = 0;
        int lineStart = 0;
        int lineEnd = 0;
        int align = breakIdx;
        int hintLength = text.length();

        while (p < hintLength) {
            // Runs only when levelInProgress or stageRunning is false. The cast applies to the long difference,
            // so cutting startTick to int does not change the elapsed time. Every 250 ms the
            // layout marks itself busy and lets a paint through.
            if ((!levelInProgress || !stageRunning && levelInProgress) && (int) (System.currentTimeMillis() - startTick) > 250) {
                busy = true;
                waitForPaint();
                startTick = (int) System.currentTimeMillis();
            }

            char ch = text.charAt(p);
            p++;
            boolean newline = false;
            boolean wrap = false;
            switch (ch) {
                case '\n':
                    // Below a floating image the next line starts under it: lineY becomes maxY
                    // once rowHeight is added back.
                    if (lineY < maxY - rowHeight)
                        lineY = maxY - rowHeight;
                    maxY = -1;
                    newline = true;
                    wrap = true;
                    break;
                case 19:
                case 25:
                case 27:
                case 28: {
                    // control code followed by a decimal argument and ':'
                    int seg = p - 1;
                    int num = 0;
                    // The argument must end with ':', because the scan has no other stop.
                    for (; text.charAt(p) != ':'; p++)
                        num = num * 10 + (text.charAt(p) - 48);
                    p++;
                    if (ch != 25 && ch != 28) {
                        if (ch == 27) {
                            // Color codes are stored beyond 16383 so paintText can tell them from
                            // font codes, which must stay below 16383. Both are negative, so they
                            // never look like a text start offset.
                            textRuns[runCount++] = (short) -(num + 1 + 16383);
                            break;
                        }
                        textRuns[runCount++] = (short) -(num + 1);
                        fontId = fontForCode(num);
                        spaceWidth = getTextWidth(fontId, " ");
                        fontHeight = getFontHeight(fontId);
                        // A font change before anything is on the line sets the row height to the
                        // new font's.
                        if (x == lineStart)
                            rowHeight = fontHeight;
                        break;
                    }
                    int widthHeight = inlineImageSize(num);
                    // Size comes packed as width in the high 16 bits and height in the low 16.
                    int w = (widthHeight >> 16) & 0xffff;
                    int h = widthHeight & 0xffff;
                    if (ch == 25) {
                        // image inside the line
                        itemX = x;
                        // An image that would pass the right edge rewinds to its control code and
                        // is laid out again on the next line. One wider than the whole line is
                        // placed anyway, so layout still advances.
                        if ((x += w) > lineRight && wrapWidth >= w) {
                            x = itemX;
                            p = seg;
                            newline = true;
                            break;
                        }
                        imageRuns[spriteCount++] = (short) num;
                        imageRuns[spriteCount++] = (short) itemX;
                        imageRuns[spriteCount++] = (short) lineY;
                        imageRuns[spriteCount++] = (short) h;
                        if (rowHeight < h)
                            rowHeight = h;
                        lineEnd = x;
                        if (p == hintLength)
                            newline = true;
                        break;
                    }
                    if (x == 0) {
                        // floating image at the start of a line
                        switch (breakIdx) {
                            case 0:
                                itemX = 0;
                                floatLeft = w;
                                x = w;
                                break;
                            case 1: {
                                int right = wrapWidth - w;
                                itemX = right;
                                floatRight = right;
                                lineRight = right;
                                break;
                            }
                            case 2:
                                itemX = (wrapWidth - w) / 2;
                                rowHeight = h;
                                newline = true;
                                wrap = true;
                                // A centered float takes the whole row. Extra line tops every
                                // fontHeight inside it let scrolling stop within the image:
                                // fontHeight 12 and h 40 add tops at +12, +24 and +36.
                                for (int y = fontHeight; y < h; y += fontHeight) {
                                    lineTops[pageIdx] = (short) (lineY + y);
                                    pageIdx++;
                                }
                                break;
                            default:
                                break;
                        }
                        lineStart = x;
                        // Lines stay narrowed by the float until lineY passes its bottom plus a
                        // 2-pixel gap.
                        maxY = lineY + h + 2;
                        imageRuns[spriteCount++] = (short) num;
                        imageRuns[spriteCount++] = (short) itemX;
                        imageRuns[spriteCount++] = (short) lineY;
                        imageRuns[spriteCount++] = (short) h;
                        // Moves both start marks past the float, so the per-line alignment and
                        // centering leave it where it was placed.
                        imgCenterStart = spriteCount;
                        imgAlignStart = spriteCount;
                        break;
                    }
                    // Not at the left margin: end the line and read this control code again on the
                    // fresh line.
                    newline = true;
                    wrap = true;
                    p = seg;
                    break;
                }
                case 20:
                case 21:
                case 22:
                    alignChange = true;
                    align = ch - 20;
                    // Switching from right to left in centerFirstLine mode, or away from centered, ends a
                    // line that already has content.
                    if (centerFirstLine && breakIdx == 1 && align == 0 && x > lineStart)
                        newline = true;
                    if (breakIdx == 2 && align != 2 && x > lineStart)
                        newline = true;
                    break;
                case 23:
                case 24:
                case 26:
                    // Control codes with no meaning here are skipped.
                    break;
                case '\t':
                case ' ':
                    // A tab counts as a space. Space before the first item on a line is dropped,
                    // and a run of spaces counts once.
                    if (x > lineStart)
                        x += spaceWidth;
                    while (p < hintLength && text.charAt(p) == ' ')
                        p++;
                    break;
                default: {
                    p--;
                    int start = p;
                    int safeEnd = -1;
                    int avail = lineRight - x;
                    boolean breakAfter = false;
                    int floatWidth = floatRight - floatLeft;
                    // A segment grows across spaces until it overflows or meets a newline, tab,
                    // control code or the end. One text run may therefore hold several words, with
                    // the spaces measured by the font.
                    for (; p <= hintLength; p++) {
                        int term = p == hintLength ? -1 : text.charAt(p);
                        if (term == ' ' || term == '\n' || term == '\t' || term >= 19 && term <= 28 || term == -1) {
                            int wordWidth = getTextWidth(fontId, text.substring(start, p));
                            if (wordWidth > avail) {
                                // Cut at the last word that fit. If the overflow would fit on a
                                // full-width line, end this line right after the cut.
                                if (safeEnd >= 0) {
                                    p = safeEnd;
                                    if (term == ' ' && wordWidth - segWidth < floatWidth)
                                        breakAfter = true;
                                    break;
                                }
                                // A word that fits an empty line but not the space left moves
                                // whole to the next line.
                                if (avail < floatWidth && wordWidth < floatWidth) {
                                    p = start;
                                    newline = true;
                                    break;
                                }
                                // word longer than the line: split it by characters
                                p = start + 1;
                                int partWidth = getTextWidth(fontId, text.substring(start, p));
                                int fitWidth = partWidth;
                                for (; partWidth < avail; partWidth = getTextWidth(fontId, text.substring(start, p))) {
                                    p++;
                                    fitWidth = partWidth;
                                }
                                segWidth = fitWidth;
                                // The loop stops one character past the fit. If not even one
                                // character fits, the line breaks when that character fits an
                                // empty line. Otherwise one character is taken anyway, so p always
                                // advances.
                                if (start == --p) {
                                    if (partWidth < floatWidth) {
                                        newline = true;
                                        break;
                                    }
                                    p++;
                                    segWidth = getTextWidth(fontId, text.substring(start, p));
                                }
                                break;
                            }
                            safeEnd = p;
                            segWidth = wordWidth;
                            if (term != ' ') {
                                // Trailing spaces are left out of the width. The loop stops at
                                // start at the latest, since the segment begins with a non-space.
                                for (; text.charAt(p - 1) == ' '; p--) {
                                }
                                int trimmedWidth = 0;
                                if (p > start)
                                    trimmedWidth = getTextWidth(fontId, text.substring(start, p));
                                segWidth = trimmedWidth;
                                break;
                            }
                        }
                    }

                    if (!newline) {
                        itemX = x;
                        lineEnd = x += segWidth;
                        textRuns[runCount++] = (short) start;
                        textRuns[runCount++] = (short) (p - start);
                        textRuns[runCount++] = (short) itemX;
                        textRuns[runCount++] = (short) lineY;
                        textRuns[runCount++] = (short) segWidth;
                        textRuns[runCount++] = (short) fontHeight;
                        if (breakAfter)
                            newline = true;
                        if (rowHeight < fontHeight)
                            rowHeight = fontHeight;
                    }
                    break;
                }
            }

            // Reaching the end always flushes the last line.
            if (p == hintLength)
                newline = true;

            if (alignChange || newline) {
                if (maxLineWidth < x)
                    maxLineWidth = x;
                // Non-left lines shift their items right by the free space: all of it for right
                // alignment, half rounded up for centering, so 15 free pixels move them by 8.
                // Control codes take one slot, text runs six and images four.
                if (breakIdx != 0) {
                    int dx = lineRight - lineEnd;
                    if (breakIdx == 2)
                        dx = (dx + 1) / 2;
                    while (textAlignStart < runCount) {
                        if (textRuns[textAlignStart] >= 0) {
                            textRuns[textAlignStart + 2] += dx;
                            textAlignStart += 6;
                            continue;
                        }
                        textAlignStart++;
                    }
                    for (; imgAlignStart < spriteCount; imgAlignStart += 4)
                        imageRuns[imgAlignStart + 1] += dx;

                    if (breakIdx == 1) {
                        maxLineWidth = lineRight;
                        x = lineStart;
                        lineRight = lineStart + dx;
                    } else if (align == 1) {
                        x = lineEnd;
                    } else {
                        x = lineStart;
                        lineRight -= lineEnd;
                    }
                } else {
                    // Left-aligned lines need no shift, so the start marks just move past them.
                    textAlignStart = runCount;
                    imgAlignStart = spriteCount;
                }
                lineStart = x;
                alignChange = false;
                breakIdx = align;
            }

            if (newline) {
                // center the finished line's items vertically
                while (textCenterStart < runCount) {
                    if (textRuns[textCenterStart] >= 0) {
                        // Items shorter than the row are centered in it: a 12-pixel run in a
                        // 20-pixel row moves down 4.
                        textRuns[textCenterStart + 3] += (rowHeight - textRuns[textCenterStart + 5]) / 2;
                        textCenterStart += 6;
                        continue;
                    }
                    textCenterStart++;
                }
                for (; imgCenterStart < spriteCount; imgCenterStart += 4)
                    imageRuns[imgCenterStart + 2] += (rowHeight - imageRuns[imgCenterStart + 3]) / 2;

                lineY += rowHeight;
                rowHeight = fontHeight;
                // Full width returns only once the line is below the float's bottom. Otherwise the
                // float margins apply again.
                if (lineY > maxY) {
                    x = 0;
                    lineRight = wrapWidth;
                    floatLeft = 0;
                    floatRight = wrapWidth;
                } else {
                    x = floatLeft;
                    lineRight = floatRight;
                }
                lineStart = x;
                lineEnd = x;
                lineTops[pageIdx] = (short) lineY;
                pageIdx++;
            }
        }

        // Adds line tops below the last float so scrolling can reach its bottom.
        while (lineY <= maxY) {
            lineY += fontHeight;
            lineTops[pageIdx] = (short) lineY;
            pageIdx++;
        }
        contentHeight = lineY;
        textRunCount = runCount;
        imageRunCount = spriteCount;
        breakCount = pageIdx;
        // Finds the last scroll stop: the earliest line from which the rest fits in maxHeight.
        // With tops 0, 12, 24, 36, 48 and maxHeight 24, pageTotal becomes 3 and the last stop is
        // the top at 24. When everything fits, pageTotal stays 1.
        while (pageIdx > 1) {
            pageIdx--;
            if (lineTops[breakCount - 1] - lineTops[pageIdx - 1] > maxHeight) {
                pageIdx++;
                break;
            }
        }

        pageTotal = pageIdx;
        laidOut = true;
        busy = false;
    }

    /**
     * Draws the laid-out runs at (left, top), scrolled up by scrollY pixels. Drawing is clipped to
     * the box and horizontally to 0..240, and the previous clip and color are restored at the end.
     */
    private static void paintText(int fontId, int left, int top, int scrollY) {
        if (!laidOut) {
            return;
        }
        int color = screenGraphics.getColor();
        int baseFont = fontId;
        int idx = 0;
        int oldClipX = regionX;
        int oldClipY = regionY;
        int oldClipWidth = regionWidth;
        int oldClipHeight = regionHeight;
        int clipRight = oldClipX + oldClipWidth;
        int clipBottom = oldClipY + oldClipHeight;
        int boxTop = top - 1;
        int boxBottom = boxTop + boxHeight - (textOriginY - boxY << 1) + 2;
        int newX = oldClipX < 0 ? 0 : oldClipX;
        int newY = boxTop > oldClipY ? boxTop : oldClipY;
        setClipRect(newX, newY, (240 < clipRight ? 240 : clipRight) - newX, (boxBottom < clipBottom ? boxBottom : clipBottom) - newY);
        // Runs are in layout order, so drawing stops at the first run below the view. Control
        // codes are replayed in the same order, so font and color match the layout.
        while (idx < textRunCount) {
            if (textRuns[idx] >= 0) {
                int y = textRuns[idx + 3] - scrollY;
                // Visible when any part lies between 0 and the visible height viewHeight.
                if (y > -textRuns[idx + 5] && y <= viewHeight) {
                    int drawY = y + top;
                    int drawX = left + textRuns[idx + 2];
                    short start = textRuns[idx];
                    drawText(fontId, layoutString.substring(start, start + textRuns[idx + 1]), drawX, drawY, Graphics.TOP | Graphics.LEFT);
                } else if (y >= 0) {
                    break;
                }
                idx += 6;
                continue;
            }

            int code = -textRuns[idx] - 1;
            if (code < 16383) {
                // Code 0 returns to the font passed in. Color code 0 returns to the color current
                // at entry.
                fontId = code == 0 ? baseFont : fontForCode(code);
            } else {
                code -= 16383;
                int newColor;
                if (code == 0) {
                    newColor = color;
                } else if (code == 1) {
                    newColor = 16752640;
                } else if (code == 2) {
                    newColor = 16777024;
                } else if (code == 3) {
                    newColor = 16716066;
                } else if (code != 4) {
                    if (code == 5) {
                        newColor = 11157504;
                    } else if (code != 6) {
                        if (code == 7) {
                            newColor = 16754174;
                        } else if (code == 8) {
                            newColor = 16716066;
                        } else if (code == 9) {
                            newColor = 7262214;
                        } else if (code == 10) {
                            newColor = 16777024;
                        } else if (code == 11) {
                            newColor = 11157504;
                        } else {
                            newColor = 16777215;
                        }
                    } else {
                        newColor = 16777215;
                    }
                } else {
                    newColor = 16777215;
                }
                screenGraphics.setColor(newColor);
            }
            idx++;
        }

        for (int img = 0; img < imageRunCount; img += 4) {
            int y = imageRuns[img + 2] - scrollY;
            if (y >= -imageRuns[img + 3] && y < viewHeight) {
                int drawX = left + imageRuns[img + 1];
                short kind = imageRuns[img];
                int drawY = y + top;
                if (kind != 1) {
                    if (kind >= 2 && kind <= 4) {
                        int entry;
                        int count;
                        if ((count = countKind(entry = rewardKind(kind - 2, currentLevel))) > 0) {
                            int points = pointsFor(entry);
                            drawText(1024, count + "x" + points, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                        }
                    } else if (kind != 5) {
                        if (kind == 10) {
                            drawSprite(8195, 0, drawX, drawY, 20, 0);
                        } else if (kind > 10 && kind < 1000) {
                            int frame;
                            if ((frame = inlineIconFrame(kind)) > 0) {
                                drawFrame(frame, drawX, drawY, 20, 0);
                            }
                            if (frame == 90) {
                                drawFrame(87, drawX + 9, drawY + 9, 3, 0);
                            }
                        } else if (kind == 3000
                                && (bonusTakenLevels & 1 << fadeLevel) != 0) {
                            drawSprite(24578, 0, drawX, drawY, 1024, 0);
                        }
                    }
                }
            } else if (y >= 0) {
                break;
            }
        }

        setClipRect(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        screenGraphics.setColor(color);
    }

    /**
     * Lays out text for a padded box, then places the box and the text. alignFlags bits 1 and 2
     * narrow the box toward the widest line. Bits 4 and 8 shrink it vertically to the text, but
     * only when the text fits on one page.
     */
    private static void prepareView(int style, String text, int x, int y, int width, int height, int padX, int padY, int alignFlags, boolean remember) {
        int innerHeight = height - (padY << 1);
        int innerWidth = width - (padX << 1);
        int fontId = 1024;
        layoutText(-1, fontId, text, innerWidth - 2, innerHeight, remember, true);
        if ((linesPerPage = innerHeight / getFontHeight(fontId)) < 1) {
            linesPerPage = 1;
        }
        pageCount = 1;
        // Counts pages of viewHeight height into pageCount, using currentPage as scratch for each
        // page's first line. currentPage is reset to 0 below.
        for (int line = 1; line < breakCount; line++) {
            if (lineTops[line] - lineTops[currentPage] >= viewHeight) {
                currentPage = line - 1;
                pageCount++;
            }
        }
        lastPage = pageTotal - 1;

        boxX = x + padX;
        boxY = y + padY;
        boxWidth = width - (padX << 1);
        boxHeight = height - (padY << 1);
        textOriginX = boxX;
        textOriginY = boxY;
        int textHeight = contentHeight;
        if (textHeight < boxHeight) {
            // Text shorter than the box is centered in it: 50 pixels of text in an 80-pixel box
            // start 15 lower.
            textOriginY += boxHeight - textHeight >> 1;
        }

        if (alignFlags != 0) {
            if (pageCount == 1) {
                int spare = height - (padY << 1) - textHeight;
                if ((alignFlags & 4) != 0 && (alignFlags & 8) != 0) {
                    boxY += spare >> 1;
                    boxHeight -= spare;
                } else if ((alignFlags & 4) != 0) {
                    boxY = textOriginY = boxY + boxHeight - textHeight;
                    boxHeight = textHeight;
                } else if ((alignFlags & 8) != 0) {
                    textOriginY = boxY;
                    boxHeight = textHeight;
                }
            }
            int spare = width - (padX << 1) - maxLineWidth;
            if ((alignFlags & 1) != 0 && (alignFlags & 2) != 0) {
                boxX += spare >> 1;
                boxWidth -= spare;
            } else if ((alignFlags & 1) != 0) {
                boxX += spare >> 1;
                boxWidth -= spare >> 1;
            } else if ((alignFlags & 2) != 0) {
                boxWidth -= spare >> 1;
            }
        }
        // Padding is added back so the box includes it.
        boxX -= padX;
        boxY -= padY;
        boxWidth += padX << 1;
        boxHeight += padY << 1;
        textFontId = 1024;
        currentPage = 0;
        // remember keeps a copy of the final box and text origin.
        if (remember) {
            savedBoxX = boxX;
            savedBoxY = boxY;
            savedBoxWidth = boxWidth;
            savedBoxHeight = boxHeight;
            savedTextX = textOriginX;
            savedTextY = textOriginY;
        }
    }

    /**
     * Key 2 moves to the next line top and key 4 to the previous one, each with a 250 ms motion.
     * false means the end was reached and nothing moved.
     */
    private static boolean handleKey(int key) {
        if (key == 4) {
            // Pressing 4 while part way into a line and not moving first returns to the top of
            // the current line.
            if ((scrollPos & 0x3ff) != 0) {
                if (!isScrollAnimating()) {
                    startAnimation(250, -(scrollPos - lineTops[currentPage] * 1024));
                    return true;
                }
            }
        }
        if (key == 2 && ++currentPage > lastPage) {
            currentPage = lastPage;
            return false;
        }
        if (key == 4 && --currentPage < 0) {
            currentPage = 0;
            return false;
        }
        startAnimation(250, lineTops[currentPage] * 1024 - scrollPos);
        return true;
    }

    /**
     * Moves forward to the last line whose top is within viewHeight of the current top, stopping at
     * lastPage. If that leaves the page unchanged, it still advances one line. With tops 0, 12,
     * 24, 36 and viewHeight 24 it moves from 0 to the line at 24. Returns false when no further
     * line exists.
     */
    private static boolean nextPage(int can) {
        int startScore = lineTops[currentPage];
        int nextPage = currentPage + 1;
        while (true) {
            if (nextPage >= breakCount)
                return false;
            int deltaScore = lineTops[nextPage] - startScore;
            if (deltaScore > viewHeight)
                break;
            if (nextPage > lastPage)
                break;
            nextPage++;
        }

        nextPage--;
        if (currentPage != nextPage)
            currentPage = nextPage;
        else
            currentPage++;
        startAnimation(500, lineTops[currentPage] * 1024 - scrollPos);

        return true;
    }

    /**
     * Moves the text origin to (x, y) and shifts the box by the same amount.
     */
    private static void moveTextTo(int x, int y) {
        int dx = x - textOriginX;
        int dy = y - textOriginY;
        textOriginX = x;
        textOriginY = y;

        boxX += dx;
        boxY += dy;
    }

    /**
     * Each of the four blocks loads once from resource "k" plus the index. The array is assigned
     * before reading, so any later call for that index returns at once. Exceptions end the load
     * silently.
     */
    private static void loadBlock(int index, int count) {
        try {
            if (blockTable == null) {
                blockTable = new short[4][];
            }
            if (blockTable[index] != null) {
                return;
            }
            blockTable[index] = new short[count + 1];
            openResource("k" + index, 0L);
            for (int i = 0; i < count; i++) {
                blockTable[index][i] = resourceIn.readShort();
            }
            closeResourceStream();
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Bits 13 and up of ref select the block and the low 13 bits a slot. The entry at slot + 1 is
     * an offset, and the word lies 3 past it (4 in getEntryHeight). ref 0x2005 reads block 1,
     * entry 6. The block must already be loaded.
     */
    private static short getEntryWidth(int ref) {
        int block = ref >>> 13;
        return blockTable[block][3 + blockTable[block][(ref & 0x1FFF) + 1]];
    }

    private static short getEntryHeight(int ref) {
        int block = ref >>> 13;
        return blockTable[block][4 + blockTable[block][(ref & 0x1FFF) + 1]];
    }

	
	/* Builds, per 120x160 cell, the list of entries touching that cell (counted in the first pass, filled in the second) */
	private static void buildTileIndex(int id){
		short[] level = blockTable[id >>> 13];
		int index, levelWidth, levelHeight;
		
		short[] cellLists = null;
		int len, entry, stride, type, mask, state;
		int i, j, m, offset;
		int startX, startY, tidx, x0, y0, x1, y1;
		int temp;
		
		entryHeap = new short[2000];
		
		for(j = 0; j < 2; j++){
			index = level[(id & 8191) + 1];
			len = level[index++];
	
			index += 2;
			levelWidth = level[index++];
			levelWidth = (levelWidth + 120 - 1) / 120;
			levelHeight = level[index++];
			levelHeight = (levelHeight + 160 - 1) / 160;
	
			// Turns the per-cell counts into start offsets placed after a header of cell count + 1
			// slots, then shifts them up one slot. Example: counts 2, 0, 1 give starts 4, 6, 6 and
			// a 7-slot array.
			if(j != 0){
				offset = levelWidth * levelHeight + 1;
				
				for(i = 0; i < levelWidth * levelHeight; i++){
					type = cellLists[i];
					cellLists[i] = (short)offset;
					offset += type;
				}
				
				short[] shifted = new short[ offset ];
				shifted[ 0 ] = cellLists[ 0 ];
				
				for(i = 0; i < levelWidth * levelHeight; i++){
					 shifted[ i + 1 ] = cellLists[ i ];
				}
				
				cellLists = shifted;
			}
			else {
				cellLists = new short[levelWidth * levelHeight];
			}
	
			do {
				entry = index++;
				stride = level[entry] & 16383;
	
				if(stride == 0){
					break;
				}
	
				for(m = 0; m < len; m++){
					index = entry + 1;
					if(len > 1){
						state = level[index++];
					}
					else {
						state = 0;
					}
	
					mask = state;
	
					// Bit i of the state mask chooses the layout of field i. When clear, one value
					// is shared by all states; when set, there are len values, one per state.
					for(i = 0, offset = stride & 255; i < offset; i++, mask >>= 1){
						if((mask & 1) == 0){
							entryFields[i] = level[index++];
						}
						else {
							entryFields[i] = level[index + m];
							index += len;
						}
					}
	
					x0 = entryFields[0];
					y0 = entryFields[1];
	
					switch(stride >> 8){
						case 0:
						case 2:
							x1 = entryFields[3];
							y1 = entryFields[4];
							break;
						case 1:
							// A frame value of -1 draws nothing, so it takes no cell.
							if(entryFields[2] == -1){
								continue;
							}
	
							x1 = getFrameWidth(entryFields[2] >> 3);
							y1 = getFrameHeight(entryFields[2] >> 3);
	
							// Transforms whose bit is set in 0xCA (1, 3, 6, 7) swap width and
							// height. The frame is then centred on the stored point.
							if(((1 << (entryFields[2] & 7)) & 0xCA) != 0){
								temp = x1;
								x1 = y1;
								y1 = temp;
							}
	
							x0 -= x1 >> 1;
							y0 -= y1 >> 1;
	
							break;
						// Kinds above 2 cover the whole level and so land in every cell list.
						default:
							x1 = getEntryWidth(id);
							y1 = getEntryHeight(id);
							x0 = y0 = 0;
							break;
					}
	
					x1 += x0;
					y1 += y0;
	
					// Entries starting at negative coordinates or reaching past the stored level
					// width or height are left out of the index.
					if((x0 < 0) || (y0 < 0) || (x1 > getEntryWidth(id)) || (y1 > getEntryHeight(id))){
						continue;
					}
	
					x0 /= 120;
					y0 /= 160;
					x1 = (x1 + 120 - 1) / 120;
					y1 = (y1 + 160 - 1) / 160;
	
					for(startY = y0; startY < y1; startY++){
						// Only every third cell and the last cell of the covered range are marked.
						// paintSprite scans three cells per axis, and any such window touching the
						// range contains a marked cell. Duplicates are dropped when popping.
						if(((startY - y0) % 3 != 0) && (startY != (y1 - 1))){
							continue;
						}
	
						for(startX = x0; startX < x1; startX++){
							if(((startX - x0) % 3 != 0) && (startX != (x1 - 1))){
								continue;
							}
	
							if(j == 0){
								cellLists[startY * levelWidth + startX]++;
							}
							else {
								// Slot cell + 1 serves as the write cursor for that cell. Once
								// filled it equals the cell's end, which is the next cell's start,
								// so slots c and c + 1 bound cell c. For counts 2, 0, 1 the header
								// ends as 4, 6, 6, 7.
								tidx = cellLists[startY * levelWidth + startX + 1];
								cellLists[tidx] = (short)entry;
	
								cellLists[startY * levelWidth + startX + 1]++;
							}
						}
					}
				}
			}
			while(true);
		}
		
		// Stored as id + 1 so that 0 means nothing is cached, since id 0 is valid.
		cachedFrame = id + 1;
		cachedIndices = cellLists;
	}
	
	private static void drawSprite(int id, int state, int x, int y, int anchor, int flip){
		paintSprite(id, 0, state, 65536, x, y, anchor, flip);
	}

	private static void paintSprite(int id, int stateA, int stateB, int weight, int x, int y, int anchor, int flip){
		short[] level;
		int i, index, levelWidth, levelHeight;
		
		short[] cellLists = null;
		int len, stride, kind, mask, state, heapSize;
		int j, offset, o0, o1, o2, o3;
		int startX, startY, endX, endY, tidx, x0, y0;
		int temp;
		int tempR0, tempG0, tempB0;
		boolean trigger;

		// Swaps the two states so the weight stays at or below 32768 and stateA is the nearer state.
		// drawSprite passes 65536, so it draws state `state` with weight 0.
		if(weight > 32767){
			temp = stateA;
			stateA = stateB;
			stateB = temp;

			weight = (65536 - weight);
		}

		level = blockTable[id >>> 13];
		index = level[(id & 0x1FFF) + 1];
		len = level[index++];

		// Anchor 1024 uses the stored origin; with flip 4 the origin is mirrored against the
		// width.
		if(anchor != 1024){
			x -= getAnchorX(anchor, getEntryWidth(id));
			y -= getAnchorY(anchor, getEntryHeight(id));
		}
		else {
			x -= (flip != 4 ? level[index] : (level[index + 2] - level[index]));
			y -= level[index + 1];
		}

		// Nothing is drawn when the bounding box lies fully outside the 240x320 screen.
		if(x >= 240 || y >= 320 || (x + level[index + 2]) <= 0 || (y + level[index + 3]) <= 0){
			return;
		}

		heapSize = 0;

		/* Collect the visible cells' entries into a min-heap so they are drawn in order */
		if((id + 1) == cachedFrame){
			cellLists = cachedIndices;
			levelWidth = (level[index + 2] + 120 - 1) / 120;
			levelHeight = (level[index + 3] + 160 - 1) / 160;
			
			endY = -y / 160 + 3;
			
			// An unaligned 240x320 view spans at most three 120x160 cells per axis, hence the + 3.
			for(i = -y / 160; i < endY; i++){
				endX = -x / 120 + 3;
				for(j = -x / 120; j < endX; j++){
					if(j < 0 || i < 0 || j >= levelWidth || i >= levelHeight){
						continue;
					}

					offset = i * levelWidth + j;

					for(tidx = cellLists[offset]; tidx < cellLists[offset + 1]; tidx++){
						o0 = cellLists[tidx];
						o1 = heapSize++;
						o2 = (o1 - 1) >> 1;
					do {
						if(o1 != 0){ o3 = entryHeap[o2]; if(o3 > o0){
							entryHeap[o1] = (short)o3;
							o1 = o2;
							o2 = ((o2 - 1) >> 1);
						}
						else { break; } } else { break; }
					}	while(true);
	
						entryHeap[o1] = (short)o0;
					}
				}
			}
	
			// The sentinel sits just past the last heap slot, so the child comparison at j + 1
			// never reads a stale value. Entry indices must stay below 32767.
			entryHeap[heapSize] = 32767;
		}

		// Skips the origin and size words, so the uncached path reads entries in sequence from
		// here.
		index += 4;

		do {
			if(cellLists != null){
				index = entryHeap[0];

				if(index == 32767){
					return;
				}

				/* Pop every copy of this entry off the heap */
				do {
					// Sifts down without shrinking heapSize. The smaller child moves up each step,
					// and the vacated leaf gets the sentinel, which orders after every real entry.
					for(i = 0, j = 2 * i + 1; j < heapSize; i = j, j = 2 * i + 1){
						if(entryHeap[j] > entryHeap[j + 1]){
							j++;
						}

						entryHeap[i] = entryHeap[j];
					}

					entryHeap[i] = 32767;
				}
				while(entryHeap[0] == index);
			}
			
			stride = level[index++];

			if(stride == 0){
				return;
			}

			if(len > 1){
				state = level[index++];
			}
			else {
				state = 0;
			}

			mask = state;

			// The field count must stay at 6 or below, since the second set is stored at offset 6
			// of the 12-slot array.
			for(i = 0, offset = stride & 255; i < offset; i++, mask >>= 1){
				if((mask & 1) == 0){
					entryFields[i + 6] = entryFields[i] = level[index++];
				}
				else {
					entryFields[i] = level[index + stateA];
					entryFields[i + 6] = level[index + stateB];
					index += len;
				}
			}

			o1 = entryFields[2];
			o2 = entryFields[8];

			/* Blend the two RGB565 colours and expand to RGB888 */
			tempR0 = (o1 & 63488) * (65536 - weight) + (o2 & 63488) * weight >>> 13;
			tempG0 = (o1 & 2016) * (65536 - weight) + (o2 & 2016) * weight >>> 17;
			tempB0 = ((o1 & 31) * (65536 - weight) + (o2 & 31) * weight);

			// Scales each channel to 8 bits: red and blue by 33/4, green by 65/16. So 31 and 63
			// map to 255, and 0xFFFF gives 0xFFFFFF. Red sits at bit 27 before shifting and can
			// set the sign bit, hence the unsigned shift.
			screenGraphics.setColor(
				33 * tempR0 & ((255 << 16)) |
				65 * tempG0 & ((255 << 8)) |
				33 * tempB0 >>> 18 & 0xFF
			);

			// Entries with bit 14 set only change the colour, which stays in effect for the
			// following entries.
			if((stride & 16384) == 16384){
				continue;
			}

			trigger = (stride & 32768) == 32768;

			kind = stride & 16383;

			for(j = 0; j < 6; j++){
				temp = ((((entryFields[j + 6] - entryFields[j]) * weight) + 32768) >> 16);
				// Slots 0 to 5 get the interpolated values, rounded to nearest. Slots 6 to 11 end
				// up holding the stateA values, so slot 8 read later comes from the nearer state.
				entryFields[j + 6] = entryFields[j];
				entryFields[j] += temp;
			}
			
			if(trigger){
				if(!introActive && (!levelInProgress || (stackTop >= 0 && stackTop < 16 ? screenStack[stackTop] : 0) != 2) && (levelInProgress || menuStack[menuDepth] == 8) && id == 0){
					o1 = entryFields[8] >> 3;
					
					if((sprites[0].busyUntil > clock && ((o1 >= 28 && o1 <= 30) || (o1 >= 12 && o1 <= 15) || (o1 >= 16 && o1 <= 18) || (o1 >= 80 && o1 <= 82)))){
						// Setting field 8 to -1 makes case 1 skip drawing this entry.
						entryFields[8] = -1;
					}
					
					if(o1 >= 68 && o1 <= 72){
						sprites[0].tagX = entryFields[0];
						sprites[0].tagY = entryFields[1];
					}
					
					if(player.carrying){
						if((o1 >= 36 && o1 <= 40)){
							entryFields[8] = (672 | (entryFields[8] & 0x04));
						}
						
						if(o1 >= 24 && o1 <= 26){
							entryFields[8] = -1;
						}
					}
				}
			}

			x0 = entryFields[0];
			y0 = entryFields[1];

			if(flip == 4){
				switch(kind >> 8){
					case 0:
						x0 = - x0 - entryFields[3];
						break;
					case 1:
						if(entryFields[8] == -1){
							continue;
						}
						
						j = getFrameWidth(entryFields[8] >> 3);
						
						if(((1 << (entryFields[8] & 7)) & 0xCA) != 0){
							j = getFrameHeight(entryFields[8] >> 3);
						}
						
						x0 = - x0 - (j & 1);
						entryFields[8] ^= ((entryFields[8] - 1) & 2) == 0 ? 7 : 4;
						
						break;
					case 3:
						x0 = -x0;
					default:
						break;
				}

				x0 += getEntryWidth(id);
			}

			x0 += x;
			y0 += y;

			switch(kind >> 8){
				case 0:
					screenGraphics.fillRect(x0, y0, entryFields[3], entryFields[4]);
					break;
				case 2:
				{
					j = getFrameHeight(entryFields[2] >> 3);
					i = getFrameWidth(entryFields[2] >> 3);

					if(((1 << (entryFields[2] & 7)) & 0xCA) != 0){
						temp = j;
						j = i;
						i = temp;
					}

					int left, top, right, bottom;

					left = x0;
					top = y0;
					right = x0 + entryFields[3];
					bottom = y0 + entryFields[4];

					if(left < regionX){
						left = regionX;
					}

					if(top < regionY){
						top = regionY;
					}

					if(right > (regionWidth + regionX)){
						right = (regionWidth + regionX);
					}

					if(bottom > (regionHeight + regionY)){
						bottom = (regionHeight + regionY);
					}

					// Clips to the intersection of the rectangle and the current clip; applyClip
					// afterwards restores it.
					screenGraphics.setClip(
						left,
						top,
						right - left,
						bottom - top
					);

					endX = x0 + entryFields[3];
					endY = y0 + entryFields[4];

					// Moves a negative start forward by whole tiles so the tiling keeps its phase.
					// For example, x0 = -250 with tile width 100 becomes -50.
					if(x0 < 0){
						x0 -= (x0 / i) * i;
					}

					if(y0 < 0){
						y0 -= (y0 / j) * j;
					}

					if(endX > 240){
						endX = 240;
					}

					if(endY > 320){
						endY = 320;
					}

					for(startY = y0; startY < endY; startY += j){
						for(startX = x0; startX < endX; startX += i){
							drawFrame(entryFields[2] >> 3, startX, startY, 0, entryFields[2] & 7);
						}
					}

					applyClip();
					break;
				}
				case 1:
					if(entryFields[8] == -1){
						continue;
					}

					drawFrame(entryFields[8] >> 3, x0, y0, 3, entryFields[8] & 7);
					break;
			}
		} while(true);
	}
	
	private static int nextRandom(){
		if(random == null){
			random = new Random();
		}
		
		// Clearing the sign bit gives a value from 0 to 2^31 - 1.
		return random.nextInt() & 0x7FFFFFFF;
	}
	
	private static int absValue(int value){
		// Integer.MIN_VALUE comes back unchanged and still negative.
		return (value < 0 ? -value : value);
	}
	
	private static int readSavedScore(){
		int sum = 0;
		// Bytes 20 to 23 hold the value big-endian; 0x01020304 is stored as 1, 2, 3, 4.
		for(int i = 0; i < 4; i++){
			sum <<= 8;
			sum |= levelFlags[20 + i] & 255;
		}
		
		return sum;
	}
	
	private static void writeSavedScore(int value){
		for(int i = 0; i < 4; i++){
			levelFlags[23 - i] = (byte)value;
			value >>= 8;
		}
	}
	
	private static void saveProgress(){
		writeRecord("tzlevels", levelFlags);

		// Record layout is the 15 collected counters, then bonusTakenLevels, each a big-endian int,
		// 64 bytes in all; loadProgress reads them in the same order. Errors are dropped so the
		// options are still saved.
		try{
			byteBuffer = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(byteBuffer);
			
			for(int i = 0; i < 15; i++){
				dataOut.writeInt(collected[i]);
			}
			
			dataOut.writeInt(bonusTakenLevels);
			byte[] data = byteBuffer.toByteArray();
			
			byteBuffer = null;
			dataOut = null;
			
			writeRecord("tzbugs", data);
		}
		catch(Exception ex){
		}

		saveOptions();
	}
	
	private static void loadProgress(){
		byte[] data = readRecord("tzbugs");
		
		if(data != null){
			// A short record throws midway. The counters already read are kept, and bonusTakenLevels
			// is left unchanged.
			try{
				byteSource = new ByteArrayInputStream(data);
				dataIn = new DataInputStream(byteSource);
				
				for(int i = 0; i < 15; i++){
					collected[i] = dataIn.readInt();
				}
				
				bonusTakenLevels = dataIn.readInt();
				
				byteSource = null;
				dataIn = null;
			}
			catch(Exception ex){
			}
		}
		
		levelFlags = readRecord("tzlevels");
		
		// Any record not exactly 29 bytes long is replaced by zeros, and the saved level is reset
		// to 20.
		if(levelFlags == null ||
			levelFlags.length != 29){
			levelFlags = new byte[29];
			
			for(int i = 0; i < levelFlags.length; i++){
				levelFlags[i] = 0;
			}

			writeRecord("tzlevels", levelFlags);
			options[3] = 20;
			saveOptions();
		}
		
		score = readSavedScore();
		currentLevel = lastSelected = options[3];
	}

	private static boolean isLevelUnlocked(int level){
		// Level 0 and levels 20 to 22 are always open. Level n in 1..19 needs a positive flag byte
		// at n - 1, so a negative byte counts as locked.
		return (level < 1 || level >= 20 || levelFlags[level - 1] > 0);
	}

	private static void setAction(int menu){
		int i;

		if(menu == 5){
			for(i = 0; i < 23; i++){
				// Writes the lock flag of each of the 23 levels into every fourth slot from 344 to
				// 432.
				gameConstants[278 + ((i + 16) << 2) + 2] = (short)(isLevelUnlocked(i) ? 0 : 1);
			}
			
			// Rows 0 to 2 hold levels 20 to 22, followed by levels 0 to 19.
			if(currentLevel < 20){
				selectedRow = (currentLevel + 3);
			}
			else {
				selectedRow = (currentLevel - 20);
			}
		}
		
		if(menu == 2){
			screenDone = true;
		}
		
		gameConstants[308] = (short)(levelInProgress ? 2 : 0);
		previousMenu = currentMenu;
		currentMenu = menu;
		
		if(menu == 8){
			if(helpPage == 22){
				helpPage = 23;
			}
			else if(helpPage == 21){
				helpPage = 24;
			}
			else {
				helpPage = 25;
			}

			showHelpPage(helpPage);
		}
		else if(menu == 0){
			if(levelRequested){
				if(hasNextLevel){
					hasNextLevel = false;

					lastSelected = currentLevel;
					currentLevel++;
					
					// Wraps the level number into 0..22.
					if(currentLevel < 0){
						currentLevel = 22;
					}
					
					if(currentLevel >= 23){
						currentLevel = 0;
					}
					
					if(menuStack[menuDepth] == 5){
						if(currentLevel < 20){
							selectedRow = (currentLevel + 3);
						}
						else {
							selectedRow = (currentLevel - 20);
						}
					}

					options[3] = (byte)currentLevel;
				}

				levelRequested = false;
				menuState = 3;
				pushMenu(5);
			}
			else if ((previousMenu == 6 || previousMenu == 7)) {
				menuState = 1;
				menuTimeout = (currentTime - (50 * 1000));
			}
			else if (menuState == 0) {
				menuState = 1;
				menuTimeout = (currentTime - (50 * 1000));
			}
		}
	}

	private static void buildMenu(int which){
		int i;
		int diamonds = 0;

		fadeLevel = -1;
		
		if(which == 7){
			String s1 = textTable[80];

			int l = 0;

			// Counts the levels whose flag byte has bit 0 set.
			for(int j = 0; j < 20; j++){
				if((levelFlags[j] & 1) != 0){
					l++;
				}
			}
			
			s1 = replacePlaceholder(s1, "" + l, 1);

			/* Number of set bits */
			int v = bonusTakenLevels;

			// Example: bonusTakenLevels 0b1011 gives 3.
			v = v - ((v >> 1) & 0x55555555);
			v = (v & 0x33333333) + ((v >> 2) & 0x33333333);
			v = (v + (v >> 4)) & 0xF0F0F0F;

			s1 = replacePlaceholder(s1, "" + ((v * 0x1010101) >> 24), 2);

			s1 = replacePlaceholder(s1, "" + readSavedScore(), 3);

			prepareView(1024, s1, 0, (getFontHeight(0) + (getFontHeight(1024) * 2)), 240, (320 - ((getFontHeight(0) * 2) + (getFontHeight(1024) * 2))), 4, 4, 0, true);

			setPendingSlot(-1, true);

			menuStartTime = currentTime;
		}

		if(which == 6){
			String s1 = "";

			for(i = 0; i < 15; i++){
				diamonds = 0;

				// Only a positive counter selects code 6 instead of 5, while allCollected
				// accepts any nonzero counter.
				if(collected[i] > 0){
					diamonds = 1;
				}

				String entry = replacePlaceholder(textTable[77], "\u001b" + (diamonds + 5) + ':', 1);
				entry = replacePlaceholder(entry, "" + textTable[62 + i], 2);
				
				entry = replacePlaceholder(entry, "\u0019" + (1000 + i) + ':', 3);
				entry = replacePlaceholder(entry, "\u0019" + (2000 + i) + ':', 4);
				
				s1 = s1 + entry + "\n\n";
			}

			// The extra text is added only while some of the 15 counters is zero.
			if(!allCollected()){
				s1 = s1 + textTable[78];
			}

			prepareView(1024, s1, 0, (getFontHeight(0) + (getFontHeight(1024) * 2)), 240, (320 - (getFontHeight(0) + (getFontHeight(1024) * 2))), 4, 4, 0, true);
			setPendingSlot(-1, true);

			menuStartTime = currentTime;
		}
	}

	private static boolean allCollected(){
		boolean complete = true;

		for(int i = 0; i < 15; i++){
			if(collected[i] == 0){
				complete = false;
				
				break;
			}
		}

		return complete;
	}

	private static void drawMenuBackground(){
		redrawNeeded = false;

		// Mode 8 skips the background and the panels altogether.
		if(menuStack[menuDepth] == 8){
			return;
		}

		screenGraphics.setColor(16751382);
		screenGraphics.fillRect(0, 0, 240, 320);

		if((menuType == 1) || (menuType == 4)){
			// The panel top is 6 in mode 0 and 12 otherwise, and its height shrinks to match, so
			// it always ends at 264.
			drawPanel(19, (menuStack[menuDepth] == 0 ? 6 : 12), 202, 264 - (menuStack[menuDepth] == 0 ? 6 : 12), true);
		}

		if(confirmShown){
			drawPanel(boxX, boxY, boxWidth, boxHeight, true);
		}
		else {
			if(((menuType == 5) || (menuType == 0)) && !confirmShown){
				drawPanel((120 - (measureLongestLabel() >> 1)), ((264 - (menuStack[menuDepth] == 0 ? 6 : 12)) >> 1) + (menuStack[menuDepth] == 0 ? 6 : 12) - (measureMenuHeight() >> 1), measureLongestLabel(), measureMenuHeight(), true);
			}
		}
	}


	// Evaluates the numbered game condition used by scripted events
	private static boolean checkCondition(int condition) {
		// Ids come from scripted data; 51 and any unknown id give false. Cases 5 to 8 test
		// inputFlags bits 0x20, 0x10, 1 and 2. Throughout, player.facingRight chooses mask 2304 and
		// otherwise 4608.
		switch (condition) {
			case 0:
				return true;
			case 1:
				return isGrounded(player);
			case 2:
				return actors[2].hit && isGrounded(player);
			case 3:
				return actors[0].hit && (actors[0].tile == 1 || actors[0].tile == 21);
			case 4:
				return !actors[2].hit;
			case 5:
				return (inputFlags & 0x20) != 0;
			case 6:
				return (inputFlags & 0x10) != 0;
			case 7:
				return (inputFlags & 1) != 0;
			case 8:
				return (inputFlags & 2) != 0;
			case 9:
				return hasFlag(1);
			case 10:
				return isTileFlagSet(getTileType(0), 1) && isTileFlagSet(getTileType(32), 3);
			case 11:
				return isTileFlagSet(getTileType(0), 252);
			case 12:
				{
					boolean result = false;
					// && binds tighter than ||, so each actor is tested on its own: active and not
					// matching kind 1.
					if (actors[2].hit && !isBitSet(actors[2].kind, 1) || actors[0].hit && !isBitSet(actors[0].kind, 1)) {
						result = true;
					}
					return result;
				}
			case 13:
				return actors[2].hit && !isBitSet(actors[2].kind, 98305) || actors[0].hit && !isBitSet(actors[0].kind, 98305);
			case 14:
				{
					boolean result = false;
					// The sum must sit within one step of a 1024 boundary, as 0, 1 or 1023. Java's
					// % leaves a negative remainder for a negative sum, which also passes the
					// first test.
					if ((getTileType(32) == 5 || getTileType(32) == 6 || getTileType(32) == 23 || getTileType(32) == 13 || getTileType(32) == 14)
							&& ((player.posX + player.offX) % 1024 < 2 || (player.posX + player.offX) % 1024 > 1022)) {
						result = true;
					}
					return result;
				}
			case 15:
				return !isTileFlagSet(getTileType(160), player.facingRight ? 2304 : 4608);
			case 16:
				return getTileType(160) == 17 || getTileType(160) == 18 || !isTileFlagSet(getTileType(160), player.facingRight ? 2304 : 4608);
			case 17:
				{
					boolean result = false;
					if (actors[0].hit && (!player.facingRight && actors[0].kind == 12 && (actors[0].tile == 6 || actors[0].tile == 23)
							|| player.facingRight && actors[0].kind == 11 && (actors[0].tile == 5 || actors[0].tile == 23))) {
						result = true;
					}
					return result;
				}
			case 18:
				{
					boolean result = false;
					if (actors[0].hit && (!player.facingRight && actors[0].kind == 12 && actors[0].tile == 14
							|| player.facingRight && actors[0].kind == 11 && actors[0].tile == 13)) {
						result = true;
					}
					return result;
				}
			case 19:
				{
					boolean result = false;
					if (actors[0].hit && (!player.facingRight && actors[0].kind == 12 && actors[0].tile == 13
							|| player.facingRight && actors[0].kind == 11 && actors[0].tile == 14)) {
						result = true;
					}
					return result;
				}
			case 20:
				{
					boolean result = false;
					if (actors[0].hit && (!player.facingRight && actors[0].kind == 12 && (actors[0].tile == 6 || actors[0].tile == 23)
							|| player.facingRight && actors[0].kind == 11 && (actors[0].tile == 5 || actors[0].tile == 23))) {
						result = true;
					}
					// Returns the exact inverse of case 17.
					return !result;
				}
			case 21:
				{
					boolean result = false;
					if (actors[2].hit && (player.facingRight ? actors[2].tile == 17 : actors[2].tile == 18)
							&& (getTileType(32) == 17 || getTileType(32) == 5 || getTileType(32) == 18 || getTileType(32) == 6)) {
						result = true;
					}
					return result;
				}
			case 22:
				{
					boolean result = false;
					// Expects 18 when facing right and 17 when facing left.
					if (getTileType(33) == 18 - (player.facingRight ? 1 : 0)) {
						result = true;
					}
					return result;
				}
			case 23:
				return actors[player.groundSide].hit && isBitSet(actors[player.groundSide].kind, player.facingRight ? 2304 : 4608);
			case 24:
				return actors[player.groundSide].kind == 1 && (getTileType(0) == 15 || getTileType(0) == 16);
			case 25:
				return actors[2].hit;
			case 26:
				return !actors[player.groundSide].isFront && isGrounded(player);
			case 27:
				return getTileType(16) != 17 && getTileType(16) != 18;
			case 28:
				return getTileType(16) == 17 || getTileType(16) == 18;
			case 29:
				return getTileType(32) == 17 || getTileType(32) == 18;
			case 30:
				return getTileType(0) != 17 && getTileType(0) != 5 && getTileType(0) != 18 && getTileType(0) != 6;
			case 31:
				return getTileType(0) != 5 && getTileType(0) != 6 && getTileType(0) != 17 && getTileType(0) != 18 && (getTileType(9) == 5 || getTileType(9) == 6);
			case 32:
				return actors[player.groundSide].hit;
			case 33:
				return actors[2].hit && actors[2].tile == 20;
			case 34:
				return getTileType(0) == 20;
			case 35:
				return !actors[player.groundSide].isFront && isGrounded(player) && getTileType(0) != 20;
			case 36:
				return actors[0].hit && actors[0].tile == 19;
			case 37:
				return getTileType(32) != 19;
			case 38:
				return absValue(player.prevVelX) > 2560;
			case 39:
				return actionTimer[0] < 300;
			case 40:
				return absValue(player.prevVelY) > 6750;
			case 41:
				return absValue(player.prevVelY) > 10200;
			case 42:
				return actors[player.groundSide].tile == 13 || actors[player.groundSide].tile == 14;
			case 43:
				{
					boolean result = false;
					if (isTileFlagSet(getTileType(1), 2) || isTileFlagSet(getTileType(5), 2)) {
						result = true;
					}
					return !result;
				}
			case 44:
				{
					boolean result = false;
					if (actors[2].hit && (actors[2].kind == 9 - (player.facingRight ? 1 : 0) || actors[2].kind == 21) && isTileFlagSet(getTileType(128), 98305)
							&& isTileFlagSet(getTileType(129), 98305)) {
						result = true;
					}
					return result;
				}
			case 45:
				return getTileType(0) == 13 || getTileType(0) == 14 || getTileType(0) == 25 || getTileType(0) == 26;
			case 46:
				{
					boolean result = false;
					if (probePlayerMove(player, player.velY * 400 / 1024, 400) && isBitSet(probeContact.kind, 6912) && isTileFlagSet(getTileType(192), player.facingRight ? 2304 : 4608)
							|| actors[player.groundSide].hit && isBitSet(actors[player.groundSide].kind, player.facingRight ? 2304 : 4608)
							&& (isTileFlagSet(getTileType(128), player.facingRight ? 2304 : 4608) || isTileFlagSet(getTileType(129), player.facingRight ? 2304 : 4608))) {
						result = true;
					}
					return result;
				}
			case 47:
				{
					boolean result = false;
					if (actors[player.groundSide].hit && (actors[player.groundSide].kind == 8 || actors[player.groundSide].kind == 9)
							&& !isTileFlagSet(getTileType(129), player.facingRight ? 2304 : 4608) && !isTileFlagSet(getTileType(128), player.facingRight ? 2304 : 4608)) {
						result = true;
					}
					return result;
				}
			case 48:
				return isTileFlagSet(getTileType(528), player.facingRight ? 2304 : 4608) && !isTileFlagSet(getTileType(528), 6144);
			case 49:
				return isTileFlagSet(getTileType(544), player.facingRight ? 2304 : 4608);
			case 50:
				return isTileFlagSet(getTileType(129), player.facingRight ? 2304 : 4608) || isTileFlagSet(getTileType(2049), player.facingRight ? 2304 : 4608);
			case 51:
				return false;
			case 52:
				return player.groundSpeed != 0;
			case 53:
				return !player.scripted;
			default:
				return false;
		}
	}

	// Integer approximation of the length of the vector (dx, dy)
	private static int approxDistance(int dx, int dy) {
		if (dx < 0) {
			dx = -dx;
		}
		if (dy < 0) {
			dy = -dy;
		}
		int lower;
		int upper;
		if (dx < dy) {
			lower = dx;
			upper = dy;
		} else {
			lower = dy;
			upper = dx;
		}
		// Both legs are weighted in 1/1024 units and shifted back down. For dx 3, dy 4: 3 * 441 +
		// 4 * 1007 = 5351, minus 4 * 40 = 5191, and 5191 >> 10 gives 5. Legs in the millions
		// overflow the weighted sum.
		int result = lower * 441 + upper * 1007;
		// The upper * 40 correction applies only while the longer leg is under 16 times the
		// shorter.
		if (upper < lower << 4) {
			result -= (upper << 5) + (upper << 3);
		}
		return result >> 10;
	}

	private static void drawColoredText(int fontId, String text, int x, int y, int anchor, int color) {
		screenGraphics.setColor(color);
		drawText(1024, text, 120, y, Graphics.BOTTOM | Graphics.HCENTER);
	}

	// Draws a beveled panel, optionally enlarged by a 12 pixel border
	private static void drawPanel(int x, int y, int width, int height, boolean withBorder) {
		int color = screenGraphics.getColor();
		// The border grows the panel by 12 pixels per side, so width and height each gain 24.
		if (withBorder) {
			x -= 12;
			y -= 12;
			width += 24;
			height += 24;
		}
		screenGraphics.setColor(5905408);
		setClipRect(0, 0, 240, 320);
		screenGraphics.fillRect(x, y, width, height);
		screenGraphics.setColor(4004903);
		screenGraphics.fillRect(x, y + height - 2, width, 2);
		screenGraphics.fillRect(x + width - 2, y, 2, height);
		screenGraphics.fillRect(x + 4, y + 2, width - 4, 2);
		screenGraphics.fillRect(x + 2, y + 4, 2, height - 4);
		screenGraphics.setColor(14646578);
		screenGraphics.fillRect(x, y, width, 2);
		screenGraphics.fillRect(x, y, 2, height);
		screenGraphics.fillRect(x + 4, y + height - 4, width - 6, 2);
		screenGraphics.fillRect(x + width - 4, y + 4, 2, height - 6);
		// The caller's color comes back, but the clip stays at the full screen set above.
		screenGraphics.setColor(color);
	}

	private static int drawWrappedText(int fontId, String text, int x, int y, int width, int height) {
		return layoutWrappedText(1024, text, x, y, width, height, true);
	}

	private static int wrappedTextHeight(int fontId, String text, int width) {
		return layoutWrappedText(1024, text, 0, 0, width, 0, false);
	}

	// Lays out word-wrapped text centered in the box; draws it only when draw is set
	private static int layoutWrappedText(int fontId, String text, int x, int y, int width, int height, boolean draw) {
		int lineHeight = getFontHeight(fontId);
		int textHeight;
		if (draw) {
			setClipRect(x, y, width, height);
			textHeight = wrapLines(fontId, text, x + (width >> 1), y, width, lineHeight, true);
			// The clip goes back to the full 240 by 320 screen, not to what the caller had set.
			setClipRect(0, 0, 240, 320);
		} else {
			textHeight = wrapLines(fontId, text, x + (width >> 1), y, width, lineHeight, false);
		}
		// Returns the bottom edge, not the height. wrappedTextHeight passes y 0, so its result is
		// the height alone.
		return y + textHeight;
	}

	// Splits the text at spaces so each line fits the width; returns the total height
	private static int wrapLines(int fontId, String text, int centerX, int y, int width, int lineHeight, boolean draw) {
		// The scan runs from the end, so each line keeps the most words that fit. If no space
		// gives a fitting prefix, the whole remainder becomes one line and may run past the width.
		// Recursion goes one level per line.
		if (getTextWidth(fontId, text) >= width) {
			// i stops above 0, so a leading space is never a split point. With repeated spaces,
			// the next line can begin with a space.
			for (int i = text.length() - 1; i > 0; i--) {
				if (text.charAt(i) == ' ') {
					String line = text.substring(0, i);
					if (getTextWidth(fontId, line) < width) {
						if (draw) {
							// Anchor 17 is HCENTER | TOP, so centerX is the middle of each line.
							drawText(fontId, line, centerX, y, Graphics.TOP | Graphics.HCENTER);
						}
						return wrapLines(fontId, text.substring(i + 1), centerX, y + lineHeight, width, lineHeight, draw) + lineHeight;
					}
				}
			}
		}
		if (draw) {
			drawText(fontId, text, centerX, y, Graphics.TOP | Graphics.HCENTER);
		}
		return lineHeight;
	}

	private static void addScore(int delta) {
		// Floors at zero with no upper bound.
		if ((score += delta) < 0) {
			score = 0;
		}
	}

	private static int scaledLengthSquared(int dx, int dy) {
		// Each leg is quartered before squaring, so the result is about one sixteenth of the true
		// square and overflows later. For dx 8, dy 4 it gives 4 + 1 = 5.
		return (dx >> 2) * (dx >> 2) + (dy >> 2) * (dy >> 2);
	}

	/**
	 * Estimates length as (2 * longer + shorter) * 15 / 32. For dx 3, dy 4: (3 + 8) * 15 = 165,
	 * and 165 >> 5 gives 5.
	 */
	private static int quickDistance(int dx, int dy) {
		if (dx < 0) {
			dx = -dx;
		}
		if (dy < 0) {
			dy = -dy;
		}
		if (dx < dy) {
			return (dx + dy + dy) * 15 >> 5;
		}
		return (dx + dx + dy) * 15 >> 5;
	}

	private static int clamp(int value, int min, int max) {
		if (value < min) {
			return min;
		}
		if (value > max) {
			return max;
		}
		return value;
	}

	private static int min(int first, int second) {
		if (second < first) {
			return second;
		}
		return first;
	}

	// Linear interpolation from start to end as step goes from 0 to total
	private static int lerp(int start, int end, int step, int total) {
		if (step < 0) {
			return start;
		}
		if (step > total) {
			return end;
		}
		// total must be positive: step 0 with total 0 reaches a division by zero. For start 0, end
		// 100, step 1, total 4 the result is 25.
		return (start * (total - step) + end * step) / total;
	}

	// Quadratic ease-out interpolation from start to end
	private static int easeOut(int start, int end, int step, int total) {
		if (step < 0) {
			return start;
		}
		if (step > total) {
			return end;
		}
		// The weight on end is step * (2 - step / total) in 8.8 fixed point, so the curve starts
		// fast and flattens. With start 0, end 100, total 4, steps 1, 2 and 4 give 25, 75 and 100.
		return (start * (total - (step * (-(step << 8) / total + 512) >> 8)) + end * (step * (-(step << 8) / total + 512) >> 8)) / total;
	}

	// Quadratic interpolation whose curve is shaped by the given 16.16 slope
	private static int easeCurve(int start, int end, int step, int total, int slope) {
		if (step < 0) {
			return start;
		}
		if (step > total) {
			return end;
		}
		int negSlope;
		// The weight on end reaches about total at the last step. Slope 0 gives the same curve as
		// easeOut. Slope -65536 gives coefficient 0 and offset 65536, a straight line like lerp.
		int coefficient = ((negSlope = -slope) - 65536) / total;
		int offset = 131072 - negSlope;
		return (start * (total - (step * (coefficient * step + offset) >> 16)) + end * (step * (coefficient * step + offset) >> 16)) / total;
	}

	private static void initAnimations() {
		// Fills only sprites[0], so sprites must already hold a slot. prevFrame -1 is also the
		// value updateAnimation sets when a blend finishes.
		sprites[0] = new Sprite();
		sprites[0].frameCount = 1;
		sprites[0].prevFrameCount = 1;
		sprites[0].prevFrame = -1;
		sprites[0].hitEnabled = true;
	}

	// Records the previous animation state when the frame has changed
	private static void commitFrameChange(int previousFrame) {
		if (sprites[0].frame != previousFrame) {
			sprites[0].prevFrame = previousFrame;
			sprites[0].prevAnimId = sprites[0].animId;
			sprites[0].prevFrameCount = sprites[0].frameCount;
			// For these modes the anchor is the player position at the change, with the offset
			// only if the animation was relative.
			if (sprites[0].mode == 4 || sprites[0].mode == 7 || sprites[0].mode == 3 || sprites[0].mode == 8) {
				sprites[0].anchorX = player.renderX + (sprites[0].relative ? player.renderOffX : 0);
				sprites[0].anchorY = player.renderY + (sprites[0].relative ? player.renderOffY : 0);
			}
			// wasRelative must be copied before relative takes the player's value; the anchor
			// above reads the old relative for the same reason.
			sprites[0].wasRelative = sprites[0].relative;
			sprites[0].relative = player.attached;
		}
	}

	// Advances the player animation by the elapsed time
	private static void updateAnimation(int elapsed) {
		int previousFrame = sprites[0].frame;
		// This combination freezes the animation completely, including the turn handling below.
		if (activeIndex[0] == 71 && sprites[0].mode == 1) {
			return;
		}
		if (sprites[0].busyUntil - clock < 310 && sprites[0].attacking) {
			sprites[0].attacking = false;
		}
		// Modes 0, 1, 2, 9 and 10 never advance elapsed; they only fade blend below.
		if (sprites[0].mode != 0 && sprites[0].mode != 1 && sprites[0].mode != 9 && sprites[0].mode != 2 && sprites[0].mode != 10) {
			if (sprites[0].mode == 6) {
				sprites[0].elapsed -= elapsed;
			} else if (sprites[0].mode == 8) {
				// Runs at half speed when the player is still and at full speed once |speed * 500
				// >> 10| reaches 1700, near speed 3482.
				sprites[0].elapsed += elapsed * (absValue(player.groundSpeed * 500 >> 10) + 1700) / 3400;
			} else {
				sprites[0].elapsed += elapsed;
			}
		}
		if (sprites[0].mode != 4 && sprites[0].mode != 7) {
			if (sprites[0].mode != 3 && sprites[0].mode != 5 && sprites[0].mode != 6 && sprites[0].mode != 8) {
				if (sprites[0].mode == 1 || sprites[0].mode == 2 || sprites[0].mode == 9 || sprites[0].mode == 0 || sprites[0].mode == 10) {
					// Blend is not clamped here. Starting from 0, the eighth call passes 255 and
					// clears the pending frame.
					sprites[0].blend += 32;
					if (sprites[0].blend > 255) {
						sprites[0].prevFrame = -1;
					}
				}
			} else {
				// Rows of car are 14 entries wide and entry 8 holds flags. Animation 123 wins over
				// both flags, and 0x200 wins over 0x400.
				int frameRate = 13;
				if (sprites[0].animId == 123) {
					frameRate = 4;
				} else if ((actionTable[activeIndex[0] * 14 + 8] & 0x200) != 0) {
					frameRate = 15;
				} else if ((actionTable[activeIndex[0] * 14 + 8] & 0x400) != 0) {
					frameRate = 10;
				}
				// elapsed * rate / 1000 is a frame position with 10 fraction bits: the integer
				// part is the frame, the top 8 fraction bits the blend. Rate 13 and elapsed 100000
				// give 1300, so frame 1 and blend 69.
				sprites[0].frame = sprites[0].elapsed * frameRate / 1000 >> 10;
				sprites[0].blend = sprites[0].elapsed * frameRate / 1000 >> 2 & 0xff;
				if (sprites[0].mode == 6) {
					sprites[0].blend = 255 - sprites[0].blend;
				}
			}
		} else {
			// duration must be nonzero for modes 4 and 7.
			sprites[0].frame = sprites[0].elapsed * sprites[0].frameCount / sprites[0].duration >> 10;
			if (sprites[0].mode == 7) {
				sprites[0].frame = sprites[0].frameCount - sprites[0].frame - 1;
			}
			sprites[0].blend = sprites[0].elapsed * sprites[0].frameCount / sprites[0].duration >> 2 & 0xff;
		}
		// Mode 4 holds on the last frame. Mode 7 counts down from frameCount - 1 and holds on
		// frame 0.
		if (sprites[0].mode == 4 && sprites[0].frame >= sprites[0].frameCount) {
			sprites[0].frame = sprites[0].frameCount - 1;
			sprites[0].prevFrame = sprites[0].frame;
		} else if (sprites[0].mode != 3 && sprites[0].mode != 8) {
			if (sprites[0].mode == 5 || sprites[0].mode == 6) {
				while (sprites[0].frame < 0) {
					sprites[0].frame += sprites[0].frameCount;
				}
				// A frameCount of 0 skips the modulo, which would divide by zero.
				if (sprites[0].frameCount > 0) {
					sprites[0].frame %= sprites[0].frameCount;
				}
			} else if (sprites[0].mode == 7 && sprites[0].frame < 0) {
				sprites[0].frame = 0;
				sprites[0].prevFrame = 0;
			}
		} else if (sprites[0].frameCount > 0) {
			sprites[0].frame %= sprites[0].frameCount;
		}
		// Runs before the turn handling, which then overrides prevAnimId, pendingFrame and
		// prevFrameCount.
		commitFrameChange(previousFrame);
		// Switch to the mirrored animation when the player turns around
		if (player.facingRight == sprites[0].mirrored) {
			// mirrored equals !facingLeft while in sync. Animation 200 maps to itself.
			if (sprites[0].prevAnimId == 281) {
				sprites[0].prevAnimId = 292;
			} else if (sprites[0].prevAnimId == 294) {
				sprites[0].prevAnimId = 304;
			} else if (sprites[0].prevAnimId == 173) {
				sprites[0].prevAnimId = 182;
			} else if (sprites[0].prevAnimId == 200) {
				sprites[0].prevAnimId = 200;
			} else if (sprites[0].prevAnimId == 47) {
				sprites[0].prevAnimId = 304;
			}
			sprites[0].prevFrame = 0;
			sprites[0].prevFrameCount = 1;
			sprites[0].mirrored = !player.facingRight;
		}
		// Clamping after the frame is computed keeps elapsed from staying negative between calls,
		// so mode 6 cannot count back past zero.
		if (sprites[0].elapsed < 0) {
			sprites[0].elapsed = 0;
		}
	}


  private static void drawPlayerLayer() {
    int remaining;
    // while the countdown runs, skip drawing in half of each 256-tick period
    if ((remaining = invulnerableUntil - clock) > 0 && (remaining & 255) < 127) { return; }
    int x = player.renderX; int y = player.renderY;
    if (player.attached) { x += player.renderOffX; y += player.renderOffY; }
    boolean faceRight = player.facingRight;
    // With flag 4096 the drawn facing is flipped whenever player and sprite facing disagree.
    if ((actionTable[(activeIndex[0]*14)+8]&4096) != 0 && player.facingRight != sprites[0].mirrored) faceRight = !faceRight;
    boolean blend = false;
    if (sprites[0].prevFrame != -1 && (actionTable[(activeIndex[0]*14)+8]&32) == 0) blend = true;
    // prevFrameCount and frameCount must be nonzero or the modulo throws ArithmeticException.
    short frameA = playerAnimFrames[(sprites[0].prevFrame%sprites[0].prevFrameCount)+sprites[0].prevAnimId];
    short frameB = playerAnimFrames[(sprites[0].frame%sprites[0].frameCount)+sprites[0].animId];
    if (blend && sprites[0].wasRelative != sprites[0].relative && (actionTable[(activeIndex[0]*14)+8]&65536) == 0) {
      // Linear blend with blend in 0..256: 256 keeps x, 0 gives targetX. For example blend 64, x
      // 1000 and targetX 2000 give (64000+384000)>>8 = 1750.
      x = ((x*sprites[0].blend)+(sprites[0].anchorX*(256-sprites[0].blend)))>>8;
      y = ((y*sprites[0].blend)+(sprites[0].anchorY*(256-sprites[0].blend)))>>8;
    }
    paintSprite(0, frameA, frameB, blend?(sprites[0].blend<<8):0xffff,
      ((x<<5)>>10)-((cameraX<<5)>>10), ((y<<5)>>10)-((cameraY<<5)>>10),
      1024, faceRight?0:4);
    if (sprites[0].busyUntil > clock) {
      // Grows from 0 toward 9 as the bubble runs out: 420 ticks left gives 0, 210 gives 4, 1 gives
      // 8.
      int size = (420-(sprites[0].busyUntil-clock))*9/420;
      int headX = blockTable[0][1+blockTable[0][1]];
      if (!faceRight) { sprites[0].tagX = getEntryWidth(0)-sprites[0].tagX;
        headX = getEntryWidth(0)-headX; }
      short headY = blockTable[0][2+blockTable[0][1]];
      drawSprite(1, size, (((x-cameraX)<<5)>>10)+sprites[0].tagX-headX,
        (((y-cameraY)<<5)>>10)+sprites[0].tagY-headY, 1024,
        faceRight?0:4);
    }
  }

  private static int updatePlayer() {
    int stopped = 0;
    // Input accumulates here. Line 164 clears it on an action change unless flag 64 is set.
    player.heldKeys |= inputFlags;
    player.prevVelX = player.velX; player.prevVelY = player.velY;
    if (player.onRope) {
      player.velX = (player.facingRight ? 3800 : -3800); player.velY = -3800;
      player.posX = player.ropeX; player.posY = player.ropeY-1536;
      player.renderOffX = player.offX; player.renderOffY = player.offY;
      player.renderX = player.posX; player.renderY = player.posY;
      // Step is actionTimer[0] when it is 1..31, otherwise 32. For example 10 gives 10, and 0 or
      // 40 gives 32.
      checkTriggers((actionTimer[0] > 0 && actionTimer[0] < 32 ? actionTimer[0] : 32));
      if ((inputFlags&15) != 0) {
        player.onRope = false;
        initSegment(0, heldRope); heldRope = -1; player.posY += 1536;
        if (isKeyHeld(131074) || (player.facingRight&&isKeyHeld(131076)) ||
          (!player.facingRight&&isKeyHeld(131078))) {
          // velX is ±3800 here, so this yields 0 when facing right and -1 when facing left.
          player.velX = ((player.velX>=0)?1:0)-1; player.velY = 0;
          changeAction(17);
        } else { changeAction(77); } }
      return 32; } 
    updateWheelContacts(player);
    boolean freeFall = false;
    int prevX = player.posX, prevY = player.posY;
    if (!actors[0].hit && !actors[1].hit && !actors[2].hit) {
      if (!player.scripted && isGrounded(player)) {
        // Slope is in 1/1024 units. Slope 512 over a 2048-unit run raises posY by 1024.
        int slope = (surfaceSlopes[player.attached?actors[0].kind:actors[2].kind]);
        int targetX = (player.attached?(actors[0].contactX+actors[0].nudgeX-player.offX)-player.pushX:(actors[2].contactX+actors[2].nudgeX));
        int targetY = (player.attached?(actors[0].contactY+actors[0].nudgeY-player.offY)-player.pushY:(actors[2].contactY+actors[2].nudgeY));
        if (player.attached && (actors[player.groundSide].kind==11 || actors[player.groundSide].kind==12 ||
          actors[0].kind==8 || actors[0].kind==9)) {
          player.posY += player.boostY+(player.velY>>5); player.posX = targetX;
        } else {
          player.posX += player.boostX+(player.velX>>5);
          player.posY = ((slope*(player.posX-targetX))>>10)+targetY;
        }
        player.offX += player.pushX; player.offY += player.pushY;
        player.groundSide = (player.attached?0:2); }
      else { freeFall = true; } }
    else { boolean move = true;
      // Actor 0 wins when actor 2 is inactive or has a lower order. On equal order it wins only
      // while onLeft is false.
      if (actors[0].hit && (!actors[2].hit || actors[0].distSq<actors[2].distSq ||
        (!player.attached && actors[0].distSq==actors[2].distSq))) {
        if (actors[0].kind != 0) {
        if (actors[0].kind == 15 || actors[0].kind == 16) {
          player.posX = actors[0].contactX+actors[0].nudgeX-player.offX;
          player.posY = actors[0].contactY+actors[0].nudgeY-player.offY;
          move = false; }
        else { player.groundSide = 0;
          player.posX = actors[player.groundSide].contactX+
            actors[player.groundSide].nudgeX-player.offX;
          player.posY = actors[player.groundSide].contactY+
            actors[player.groundSide].nudgeY-player.offY;
          actors[2].kind = 0; } }
        else { freeFall = true; move = false; } }
      else if (actors[2].hit && ((isGrounded(player)&&(!actors[1].hit||
        actors[2].distSq<actors[1].distSq)) ||
        (!isGrounded(player)))) {
        if (actors[2].kind != 0) { player.groundSide = 2;
          player.posX = actors[player.groundSide].contactX+
            actors[player.groundSide].nudgeX;
          player.posY = actors[player.groundSide].contactY+
            actors[player.groundSide].nudgeY;
          actors[0].kind = 0; }
        else { freeFall = true; move = false; } }
      else { player.groundSide = 1;
        player.posX = actors[player.groundSide].contactX+
          actors[player.groundSide].nudgeX-(player.offX/2);
        player.posY = actors[player.groundSide].contactY+
          actors[player.groundSide].nudgeY-(player.offY/2);
        actors[2].kind = 0; actors[0].kind = 0; }
      if (move) {
      if (actors[player.groundSide].kind == 17 ||
        actors[player.groundSide].kind == 14 ||
        actors[player.groundSide].kind == 9 ||
        actors[player.groundSide].kind == 8 ||
        actors[player.groundSide].kind == 12 ||
        actors[player.groundSide].kind == 11) {
        // Projects velocity onto the surface tangent (-dirY, dirX), a unit vector scaled by 1024,
        // and keeps only that component.
        int turned = ((player.velX*-(actors[player.groundSide].normalY) +
          player.velY*(actors[player.groundSide].normalX))>>10);
        player.velX = -turned*(actors[player.groundSide].normalY)>>10;
        player.velY = turned*(actors[player.groundSide].normalX)>>10;
        player.groundSpeed = -player.groundSpeed; }
      else { player.velX = (player.groundSpeed*-(actors[player.groundSide].normalY))>>10;
        player.velY = (0+player.groundSpeed*actors[player.groundSide].normalX)>>10; } } }
    if (freeFall) { 
      // Airborne motion advances by velocity/32 per tick.
      player.posX += player.boostX+((player.velX<<5)>>10);
      player.posY += player.boostY+((player.velY<<5)>>10);
      player.offX += player.pushX; player.offY += player.pushY; }
    // While scripted, the offset absorbs the move so posX+offX and posY+offY stay fixed.
    if (player.scripted) { player.offX -= player.posX-prevX;
      player.offY -= player.posY-prevY; }
    player.boostX = 0; player.boostY = 0; player.pushX = 0; player.pushY = 0;
    if (isGrounded(player)) player.fade = 65536;
    int flags = actionTable[(activeIndex[0]*14)+8];
    int steps = (actionTimer[0] > 0 && actionTimer[0] < 32 ? actionTimer[0] : 32);
    // repeat while the current action has no duration and chains to a next one
    while (true) { if (checkTriggers(steps)) {
      flags = actionTable[(activeIndex[0]*14)+8];
      // Facing locked by the previous action is flipped on entry to the next, unless that action
      // has flag 2048.
      if (player.lockedFacing && (flags&2048) == 0)
        player.facingRight = !player.facingRight;
      player.lockedFacing = ((actionTable[(activeIndex[0]*14)+8]&16)!=0);
      player.heldKeys = (((actionTable[(activeIndex[0]*14)+8]&64)!=0)?
        player.heldKeys: 0);
      applyAction(player, actionTable[(activeIndex[0]*14)+9]);
      setupMotion(player, actionTable[(activeIndex[0]*14)+2],
        actionTable[(activeIndex[0]*14)+3],
        actionTable[(activeIndex[0]*14)+4],
        actionTable[(activeIndex[0]*14)+5],
        actionDuration(activeIndex[0]));
      player.attached = ((actionTable[(activeIndex[0]*14)+8]&1)!=0); }
      // Both ramp up to 65536 and stay clamped there. From 0, ramp takes 103 ticks and fade takes
      // 187 ticks.
      player.ramp += 640;
      if (player.ramp > 65536) player.ramp = 65536;
      player.fade += 352;
      if (player.fade > 65536) player.fade = 65536;
      updateTransition(player, player.actionValue);
      updateMotion(player, player.motionKind);
      advanceTimer(player);
      // Flag 2, or leaving the ground without flag 4, drops both side contacts.
      if ((flags&2) != 0 || ((flags&4) == 0 && !isGrounded(player))) {
        actors[0].kind = 0; actors[2].kind = 0;
        stopped = 1; }
      int dvx = player.moveX;
      int dvy = player.moveY+(stopped!=0?(player.gravity>>5):0);
      if (isGrounded(player)) { int speed =
          (approxDistance(player.velX, player.velY));
        int idx = (surfaceClass[actors[player.groundSide].kind]);
        int dirIdx = ((player.velY>0)?1:0);
        // Picks one of two table entries by whether the player is moving down, then scales it by
        // 3400/1024.
        int limit = (surfaceSpeedLimits[idx+(1-dirIdx)]*3400)>>10;
        // The positive dot product means the input pushes along the current velocity.
        if (((player.velX*player.moveX+player.velY*player.moveY)>>10)>0) {
        if (speed > limit) {
          int drag = dragTable[surfaceClass[actors[player.groundSide].kind]>>1];
          dvx -= (drag*player.velX)/speed;
          dvy -= (drag*player.velY)/speed; } 
        else { int scale = min(speed/(limit/12), 11);
          dvx = (dvx*scaleTable[scale])>>10;
          dvy = (dvy*scaleTable[scale])>>10; } } }
      player.velX += dvx; player.velY += dvy;
      // Comparing squares avoids a square root unless the cap is hit. The squares fit in an int
      // while each component stays under about 32768.
      if (isGrounded(player)) { int maxSpeed =
          (actors[player.groundSide].normalY==-1024?3400:
          (absValue(actors[player.groundSide].normalX)==1024?5250:4000));
        int speedSq;
        if ((speedSq = player.velX*player.velX+player.velY*player.velY) >
          maxSpeed*maxSpeed) { int len =
          (integerSqrt(speedSq));
          player.velX = (player.velX*maxSpeed)/len;
          player.velY = (player.velY*maxSpeed)/len; } }
      else if (player.velY > 17300) player.velY = 17300;
      player.groundSpeed = player.velX;
      if (!player.lockedFacing) player.facingRight = 
        (player.scripted?player.facingRight:(player.velX>0?true:(player.velX<0?false:
        player.facingRight)));
      if ((flags&2048)!=0 && !player.lockedFacing)
        player.facingRight = !player.facingRight;
      player.renderOffX = player.offX; player.renderOffY = player.offY;
      player.renderX = player.posX; player.renderY = player.posY;
      // Tile column renderX>>10 must lie inside columnTop. Sinking more than two tiles below the
      // column top snaps the player up and starts action 8.
      int groundY = ((columnTop[player.renderX>>10])<<10);
      if (player.renderY+player.renderOffY > groundY+2048) {
        player.posY = groundY-2048; player.renderY = groundY-2048;
        changeAction(8); }
      if (actionDuration(activeIndex[0])==0 && (actionTable[(activeIndex[0]*14)+1] != -1))
        continue;
      break; }
    return 32;
  }

  private static void applyAction(Player pl, int action) {
    pl.actionValue = action; pl.anchorY = 0; pl.boostX = 0; pl.boostY = 0; pl.pushX = 0; pl.pushY = 0;
    boolean useFirst = (actors[player.groundSide].isFront);
    int sumX = pl.posX+(useFirst?pl.offX:0);
    int sumY = pl.posY+(useFirst?pl.offY:0);
    if ((useFirst?actors[0].kind:actors[2].kind) != 0) {
      sumX -= (useFirst?actors[0].nudgeX:actors[2].nudgeX);
      sumY -= (useFirst?actors[0].nudgeY:actors[2].nudgeY); }
    // For action 25 the offset is added again on top of the first addition.
    if (action == 25) { sumX += pl.offX; sumY += pl.offY; }
    int tileX = tileIndex(sumX, 10,
      !pl.facingRight);
    int tileY = (sumY>>10);
    if (action == 2) {
      tileX += pl.facingRight?1:-1; tileY += 1; }
    else if (action == 23) { tileX += pl.facingRight?1:-1; }
    else if (action == 27) tileX += pl.facingRight?1:0; 
    else if (action == 25) tileY += 1;
    int baseX = (tileX<<10); int baseY = (tileY<<10);
    switch (action) {
      case 0: case 4: case 25: pl.scripted = true;
        // Places the player one unit outside the tile edge on the side being faced.
        if (action == 0) { pl.offX = pl.facingRight?(baseX-1-pl.posX):(baseX+1024+1-pl.posX);
          pl.offY = baseY+1-pl.posY; }
        else { pl.offX = 0; pl.offY = -1536; pl.posX = pl.facingRight?(baseX-1):(baseX+1024+1); 
          pl.posY = baseY+1536+1; }
        positionPlayerSprite(pl.facingRight, baseX, baseY);
        return;
      case 1: pl.posY += 3; actors[2].kind = 0; actors[0].kind = 0;
        return;
      case 2: case 5: pl.scripted = true; pl.offX = 0; pl.offY = -1536;
        pl.posX = (pl.facingRight?(baseX-1):(baseX+1024+1)); pl.posY = baseY+1536+1;
        positionPlayerSprite(pl.facingRight, baseX, baseY);
        return;
      case 3: pl.scripted = true; return;
      case 6: pl.posX += pl.offX; pl.posY += pl.offY; pl.offX = 0; pl.offY = -10;
        return;
      case 7: pl.offX = 0; pl.offY = -10; return;
      case 8: pl.anchorY = pl.posY; pl.scripted = true; return;
      case 9: pl.scripted = true; pl.offX = 0; pl.offY = -1536; pl.posX = pl.facingRight?(baseX+768-1):(baseX+256+1);
        pl.posY = baseY+1536+1;
        return;
      case 10: return;
      case 11: pl.posX += pl.offX; pl.posY += pl.offY+1536; pl.offX = 0;
        pl.offY = -1536; return;
      case 13: pl.posY -= 384; pl.offY += 384; return;
      case 14: pl.boostX = pl.facingRight?192:-192; pl.boostY = 96;
        pl.offX -= pl.facingRight?192:-192; pl.offY -= 96; return;
      case 15: positionPlayerSprite(pl.facingRight, baseX, baseY); return;
      case 16: return;
      case 17: return;
      case 18: pl.scripted = true; pl.offX = 0; pl.offY = -1536; pl.posX = pl.facingRight?(baseX-1):(baseX+1024+1);
        pl.posY = baseY+1536;
        positionPlayerSprite(pl.facingRight, baseX, baseY);
        return;
      case 19: pl.posY -= 64; return;
      case 20: pl.scripted = true; pl.offX = 0; int rem;
        // rem is the position inside the tile. Between 32 and 992 the anchor shifts: 256 when rem
        // is 512 or more, 768 below that facing right, -256 below that facing left.
        if ((rem = (pl.posX&1023)) > 32 && rem < 992) {
          int shift = 768;
          if (rem >= 512) shift = 256;
          if (rem < 512 && !pl.facingRight) shift = -(1024-shift);
          positionPlayerSprite(pl.facingRight, baseX-shift, baseY);
          return; } 
        positionPlayerSprite(pl.facingRight, baseX, baseY); return;
      case 21: case 22: pl.scripted = true; pl.offX = 0;
        if (action == 21) pl.posY += 512;
        else if (action == 22) pl.posY = baseY+1536;
        actors[0].contactX = pl.posX; actors[0].contactY = pl.offY; actors[0].nudgeX = 0;
        actors[0].normalX = pl.facingRight?1024:-1024; actors[0].normalY = 0;
        // Gives kind 8 when facing right and 9 when facing left.
        actors[0].kind = 9-(pl.facingRight?1:0);
        return;
      case 23: pl.scripted = true; pl.offX = 0; pl.posX = pl.facingRight?(baseX-1):(baseX+1024+1);
        positionPlayerSprite(pl.facingRight, baseX, baseY);
        return;
      case 24: pl.offY = -1536; pl.posY = baseY+1536;
        // Nudges one unit when exactly on the tile edge or a full tile or more away.
        if (absValue(pl.posX-baseX) >= 1024 || absValue(pl.posX-baseX) == 0) 
          pl.posX += pl.facingRight?1:-1;
        tryVerticalStep(actors[0], baseX, baseY, 0, 1024, 0, 0, false);
        actors[2].kind = 0;
        return;
      case 26: case 27: if (action == 27) pl.posX = baseX; pl.scripted = false;
        pl.posY = baseY; tryVerticalStep(actors[2], baseX, baseY, 0, 0, 1024, 0, true);
        actors[0].kind = 0;
        return;
      case 29: pl.offY = -1536; pl.posY += 1536; pl.posX += pl.facingRight?1024:-1024;
        pl.scripted = false;
        actors[2].kind = 0; actors[0].kind = 0;
        return;
      case 30: pl.posX = baseX+(pl.facingRight?1:1023); pl.scripted = false;
        pl.posY = baseY-2; tryVerticalStep(actors[2], pl.posX, baseY-2, 0, 0, 1024, 0, true);
        actors[0].kind = 0;
        return;
    }
    pl.offX = 0; pl.offY = -1536; pl.scripted = false;
  }

  private static void updateTransition(Player pl, int type) { boolean nearMid = false;
    // True only in the one 32-step tick that crosses half the duration. For example, with duration
    // 100 it is true at elapsed 32.
    if (pl.elapsed <= pl.duration/2 && pl.elapsed+32>pl.duration/2) nearMid = true;
    boolean near = nearMid;
    switch (type) {
      case 8: if (pl.elapsed == pl.duration) pl.posY = pl.anchorY-1536-1; 
        return;
      case 12: if (near) {
          pl.boostY = -160; pl.offY += 160; } break;
      case 16: case 17: if (pl.elapsed >= pl.duration) return;
        // Type 16 sweeps indices 0..127 and type 17 sweeps 128..255, with duration required to be
        // nonzero.
        int angleIdx = (type==16?(128*pl.elapsed)/pl.duration:
        128+(128*pl.elapsed)/pl.duration);
        pl.pushX = -pl.offX+(((pl.facingRight?1536:-1536)*
          sineTable[angleIdx&511])>>10);
        // Reads a quarter of the 512-entry period ahead. The push moves the offset onto an arc of
        // radius 1536.
        pl.pushY = -pl.offY-((1536*sineTable[(angleIdx+128)&511])>>10);
        return; }
  }

  private static void setupMotion(Player pl, int kind, int arg1, int arg2,
    int arg3, int duration) {
    pl.motionKind = kind; pl.motionArg1 = arg1; pl.motionArg2
      = arg2; pl.motionArg3 = arg3; pl.duration = duration;
    pl.elapsed = 0; pl.targetVel = 0; switch (kind) {
      case 1: pl.targetVel = (pl.facingRight?100:-100);
        // Rate is the velocity gap times 1024 over the duration, so duration 0 throws. Target 100,
        // velX -924 and duration 64 give 16384.
        pl.slope = (((pl.targetVel-pl.velX)<<10)/pl.duration);
        pl.startVel = pl.velX;
        return;
      case 4: int newArg = 0;
        // Leaves arg2 non-positive: a positive value is negated, anything else becomes 0.
        if (pl.motionArg2 > 0) newArg = -pl.motionArg2;
        pl.motionArg2 = newArg;
        return;
      case 5: pl.slope = 1536;
        return;
      case 13: pl.slope = pl.velX;
        pl.startVel = pl.velY;
        return;
      // Overrides the duration passed in.
      case 19: pl.duration = 1000;
        return;
    }
  }



    /**
     * Both desired and move values are cleared first, so a case that sets nothing leaves the body
     * still. Velocities and directions use 1024 as 1.0.
     */
    private static void updateMotion(Player body, int action) {
        boolean done2 = false;
        body.desiredVx = 0;
        body.moveX = 0;
        body.desiredVy = 0;
        body.moveY = 0;
        boolean firstStep = false;
        switch (action) {
            case 4:
            case 9:
            case 10:
            case 21:
                firstStep = body.elapsed == 0;
                break;
            case 13:
            case 22:
                // True only on the step whose 32-unit timer window holds mode, timer <= mode <
                // timer + 32; with mode 100 it fires at timer 96.
                firstStep = body.elapsed <= body.motionArg3 &&
                    body.elapsed + 32 > body.motionArg3;
                break;
        }
        switch (action) {
            case 0:
            case 15:
                if (body.elapsed == 0) {
                    int speedSq = action == 15
                        ? 1505536
                        : body.velX * body.velX + body.velY * body.velY;
                    int minSpeed = body.motionArg1;
                    int accel = body.motionArg2;
                    // Scales the current speed by accel/1024, never going below speed.
                    int launch = (integerSqrt(speedSq) * accel) >> 10;
                    if (launch < minSpeed) {
                        launch = minSpeed;
                    }
                    // charge and jumpPower use 65536 as 1.0, so a jumpPower of 32768 halves the
                    // launch.
                    int power = action == 15
                        ? (launch * body.fade) >> 16
                        : (launch * body.ramp) >> 16;
                    if (action == 15) {
                        body.fade -= 9050;
                    }
                    // Raised after power is computed, so the floor only affects later jumps.
                    if (action == 0 && body.ramp < 35000) {
                        body.ramp = 35000;
                    }
                    if (body.motionArg3 == 1) {
                        // Each direction pair is close to 1024 long (265² + 989² and 658² + 784²
                        // are both about 1024²), so power sets the speed and mode only changes the
                        // angle.
                        body.desiredVx = ((body.facingRight ? 0x109 : -0x109) * power) >> 10;
                        body.desiredVy = -((power * 0x3dd) >> 10);
                    } else {
                        body.desiredVx = ((body.facingRight ? 0x292 : -0x292) * power) >> 10;
                        body.desiredVy = -((power * 0x310) >> 10);
                    }
                    if (action == 15 && body.velY > 0) {
                        body.desiredVy += (body.velY * 0x1f4) >> 10;
                        body.desiredVy -= 0x64;
                    }
                    // Clearing the old velocity makes the launch replace it instead of adding to
                    // it.
                    body.velX = 0;
                    body.velY = 0;
                }
                break;
            case 1:
                if (body.elapsed < body.duration) {
                    int start = body.startVel + body.slope * body.elapsed;
                    // The change in origin + slope * timer over the next 32 timer units, divided
                    // by 1024.
                    body.desiredVx = ((body.startVel + body.slope * min(body.elapsed + 32, body.duration)) - start) >> 10;
                } else {
                    // At the end the motion is cancelled, and done2 keeps the projection below
                    // from overwriting it.
                    body.moveX = -body.velX;
                    body.moveY = -body.velY;
                    done2 = true;
                }
                break;
            case 2:
                if (body.elapsed == 0) {
                    body.velY = 0;
                    body.velX = 0;
                    body.desiredVx = body.facingRight ? body.motionArg1 : -body.motionArg1;
                }
                break;
            case 4:
                if (firstStep) {
                    int fallSpeed = body.velY;
                    int reach = ((body.velY * body.velY) >> 10) + 17600 * body.motionArg2;
                    body.desiredVx = body.facingRight ? body.motionArg1 : -body.motionArg1;
                    body.desiredVy = -fallSpeed - (integerSqrt(fallSpeed * fallSpeed - reach));
                }
                break;
            case 5:
                if (body.elapsed == 0) {
                    // Spreads speed and slope over the action, so duration must not be 0. The stop
                    // below relies on advanceTimer clamping timer to exactly duration.
                    body.desiredVx = ((body.facingRight ? body.motionArg1 : -body.motionArg1) << 10) / body.duration;
                    body.desiredVy = (-body.slope << 10) / body.duration;
                } else if (body.elapsed == body.duration) {
                    body.desiredVx = -body.velX;
                    body.desiredVy = -body.velY;
                }
                break;
            case 6:
                if (body.elapsed == 0) {
                    body.desiredVx = -body.velX;
                    body.desiredVy = -body.velY;
                }
                break;
            case 7:
                // Scales vx by speed/1024: vx 800 with speed 512 gives desiredVx -400, leaving
                // 400.
                body.desiredVx = -body.velX + (body.velX * body.motionArg1 >> 10);
                break;
            case 8:
                body.desiredVx = body.facingRight
                    ? body.motionArg1 - absValue(body.velX)
                    : absValue(body.velX) - body.motionArg1;
                break;
            case 9:
                if (firstStep) {
                    body.velY = 0;
                    body.desiredVx = body.facingRight ? body.motionArg1 : -body.motionArg1;
                    body.desiredVy = body.motionArg2;
                }
                break;
            case 10:
                if (firstStep) {
                    // Given as a change from the current velocity, so the result is exactly speed
                    // and accel.
                    body.desiredVx = (body.facingRight ? body.motionArg1 : -body.motionArg1) - body.velX;
                    body.desiredVy = body.motionArg2 - body.velY;
                }
                break;
            case 13:
                if (body.elapsed < body.motionArg3 && !firstStep) {
                    body.desiredVx = -body.velX;
                    body.desiredVy = -body.velY - (player.gravity >> 5);
                } else if (firstStep) {
                    body.desiredVx = body.facingRight ? body.motionArg1 : -body.motionArg1;
                    body.desiredVy = body.motionArg2;
                }
                break;
            case 14:
                if (body.elapsed == 0) {
                    // Moves each speed halfway toward speed or accel: |vx| 400 with speed 200
                    // gives 100 before the facing sign.
                    body.desiredVx = (absValue(body.velX) - ((absValue(body.velX) + body.motionArg1) >> 1))
                        * (body.facingRight ? -1 : 1);
                    body.desiredVy = absValue(body.velY) - ((absValue(body.velY) + body.motionArg2) >> 1);
                }
                break;
            case 16:
                if (body.elapsed == 0) {
                    body.desiredVx = body.facingRight ? 256 : -256;
                    body.desiredVy = 0;
                }
                break;
            case 17:
                if (body.elapsed == 0) {
                    body.desiredVx = -body.velX;
                }
                if (body.velY > body.motionArg2) {
                    body.desiredVy = body.motionArg2 - body.velY;
                    if (body.desiredVy < -body.motionArg1) {
                        body.desiredVy = -body.motionArg1;
                    }
                }
                break;
            case 18:
                if (body.elapsed == 0) {
                    body.desiredVx = -body.velX;
                }
                break;
            case 19:
                if (body.elapsed > 100) {
                    // Each full 100 timer units gives one speed step and the rest carries over;
                    // timer 230 gives 2 steps and leaves 30, while exactly 100 waits.
                    int steps = body.elapsed / 100;
                    body.desiredVx = steps * (body.facingRight ? body.motionArg1 : -body.motionArg1);
                    body.elapsed -= steps * 100;
                }
                break;
            case 21:
                if (firstStep) {
                    body.desiredVx = body.facingRight ? body.motionArg1 : -body.motionArg1;
                    body.desiredVy = body.motionArg2;
                    // rotate the desired velocity onto the surface under the player
                    int xFromVx = (-actors[player.groundSide].normalY * body.desiredVx) >> 10;
                    int yFromVx = (actors[player.groundSide].normalX * body.desiredVx) >> 10;
                    int xFromVy = (actors[player.groundSide].normalX * body.desiredVy) >> 10;
                    int yFromVy = (actors[player.groundSide].normalY * body.desiredVy) >> 10;
                    // Subtracting the current velocity makes the move land exactly on the rotated
                    // target; done2 skips the projection below.
                    body.moveX = xFromVx + xFromVy - body.velX;
                    body.moveY = yFromVx + yFromVy - body.velY;
                    done2 = true;
                }
                break;
            case 22:
                if (firstStep) {
                    body.desiredVx = body.motionArg1 - body.velX;
                    body.desiredVy = body.motionArg2 - body.velY;
                }
                break;
        }
        if (!done2) {
            // Actions 19 and up follow the player's surface and do nothing without one; lower
            // actions apply the desired velocity directly. On flat ground, dir (0, -1024), moveX
            // equals desiredVx and moveY is -desiredVy.
            if (actors[player.groundSide].kind != 0 && action >= 19) {
                int xFromVx = (-actors[player.groundSide].normalY * body.desiredVx) >> 10;
                int yFromVx = (actors[player.groundSide].normalX * body.desiredVx) >> 10;
                int xFromVy = (actors[player.groundSide].normalX * body.desiredVy) >> 10;
                int yFromVy = (actors[player.groundSide].normalY * body.desiredVy) >> 10;
                body.moveX = xFromVx + xFromVy;
                body.moveY = yFromVx + yFromVy;
            } else if (action < 19) {
                body.moveX = body.desiredVx;
                body.moveY = body.desiredVy;
            }
        }
    }

    private static void advanceTimer(Player body) {
        // Steps 32 units and stops at duration, so checks for timer == duration are reached
        // exactly.
        body.elapsed = (body.elapsed + 32) > body.duration ? body.duration : (body.elapsed + 32);
    }

    /**
     * When grounded only the front contact actors[0] is checked; otherwise the rear contact
     * actors[2] counts if it has any surface but 17, 9 or 8.
     */
    private static boolean isGrounded(Player body) {
        if (body.attached) {
            return false
                || actors[0].kind == 12
                || actors[0].kind == 11
                || actors[0].kind == 9
                || actors[0].kind == 8
                || actors[0].kind == 17;
        } else {
            return false
                || actors[2].kind != 0
                && actors[2].kind != 17
                && actors[2].kind != 9
                && actors[2].kind != 8;
        }
    }

    /**
     * actors[2], [1] and [0] trace from the rear corner, the centre and the far corner of the body
     * to where vx/32 and vy/32 would carry them.
     */
    private static void updateWheelContacts(Player body) {
        int nextX = body.posX + body.boostX + (body.velX >> 5);
        int nextY = body.posY + body.boostY + (body.velY >> 5);
        // Field 8 of the active 14-int actionTable row: bit 8 turns all traces off, 0x80 traces
        // only the front wheel when grounded or only the rear one otherwise, and 0x100 adds a
        // further probe.
        if ((actionTable[activeIndex[0] * 14 + 8] & 8) == 0) {
            int spanX = body.offX + body.pushX;
            int spanY = body.offY + body.pushY;
            int halfX = spanX / 2;
            int halfY = spanY / 2;
            boolean checkFront = true;
            if ((actionTable[activeIndex[0] * 14 + 8] & 0x80) == 0) {
                actors[2].hit = traceMove(actors[2], body.posX, body.posY, nextX, nextY, !body.attached, true, false, body.facingRight);
                actors[1].hit = traceMove(actors[1], body.posX + body.offX / 2, body.posY + body.offY / 2, nextX + halfX, nextY + halfY, false, false, true, body.facingRight);
                actors[0].hit = !body.scripted && traceMove(actors[0], body.posX + body.offX, body.posY + body.offY, nextX + spanX, nextY + spanY, body.attached, false, false, body.facingRight);
            } else if (body.attached) {
                actors[2].hit = false;
                actors[1].hit = false;
                actors[0].hit = !body.scripted && traceMove(actors[0], body.posX + body.offX, body.posY + body.offY, nextX + spanX, nextY + spanY, true, false, false, body.facingRight);
            } else {
                actors[2].hit = traceMove(actors[2], body.posX, body.posY, nextX, nextY, true, true, false, body.facingRight);
                actors[1].hit = false;
                actors[0].hit = false;
                checkFront = false;
            }
            if ((actionTable[activeIndex[0] * 14 + 8] & 0x100) != 0 && !actors[0].hit && !body.scripted && checkFront) {
                // The extra probe reaches 32 units further in the facing direction and only counts
                // on surface 11 or 12 and off tile 1.
                actors[0].hit = traceMove(actors[0], body.posX + body.offX, body.posY + body.offY, nextX + spanX + (body.facingRight ? 32 : -32), nextY + spanY, body.attached, false, false, body.facingRight);
                if ((actors[0].hit && actors[0].kind != 11 && actors[0].kind != 12) || actors[0].tile == 1) {
                    actors[0].hit = false;
                }
            }
        } else {
            actors[2].hit = false;
            actors[1].hit = false;
            actors[0].hit = false;
        }
        // distSq is refreshed only on a hit, so a missed trace keeps its previous value.
        if (actors[2].hit) {
            int dx = body.posX - actors[2].contactX;
            int dy = body.posY - actors[2].contactY;
            actors[2].distSq = dx * dx + dy * dy;
        }
        if (actors[1].hit) {
            int dx = body.posX + body.offX / 2 - actors[1].contactX;
            int dy = body.posY + body.offY / 2 - actors[1].contactY;
            actors[1].distSq = dx * dx + dy * dy;
        }
        if (actors[0].hit) {
            int dx = body.posX + body.offX - actors[0].contactX;
            int dy = body.posY + body.offY - actors[0].contactY;
            actors[0].distSq = dx * dx + dy * dy;
        }
    }

    /**
     * Walks the segment cell by cell over 1024-unit tiles and stops at the first cell that yields
     * a contact, writing it into contact; returns false if none does.
     */
    private static boolean traceMove(Actor contact, int startX, int startY, int endX, int endY, boolean checkSurface, boolean rearWheel, boolean middleWheel, boolean facingRight) {
        int curX = startX;
        int curY = startY;
        int rowCrossX = startX;
        int rowCrossY = startY;
        int colCrossX = startX;
        int colCrossY = startY;
        int deltaX = endX - startX;
        int deltaY = endY - startY;
        int stepX = deltaX >= 0 ? 0x400 : -0x400;
        int stepY = deltaY >= 0 ? 0x400 : -0x400;
        int prevCol = tileIndex(startX, 10, deltaX > 0);
        // Each division by deltaY or deltaX only runs when that delta is nonzero; when start
        // equals end the loop never runs and the trace returns false.
        if (deltaY != 0) {
            rowCrossY = roundToTile(startY, 10, deltaY > 0);
            rowCrossX = startX + (deltaX * (rowCrossY - startY)) / deltaY;
        }
        if (deltaX != 0) {
            colCrossX = roundToTile(startX, 10, deltaX > 0);
            colCrossY = startY + (deltaY * (colCrossX - startX)) / deltaX;
        }
        while (curX != endX || curY != endY) {
            boolean crossRow = false;
            boolean crossCol = false;
            int prevX = curX;
            int prevY = curY;
            // step to the nearest grid line crossed by the segment
            if (deltaX == 0 || deltaY != 0 && absValue(startX - rowCrossX) <= absValue(startX - colCrossX) && absValue(startY - rowCrossY) <= absValue(startY - colCrossY)) {
                curX = rowCrossX;
                curY = rowCrossY;
                crossRow = true;
            }
            if (deltaY == 0 || deltaX != 0 && absValue(startX - rowCrossX) >= absValue(startX - colCrossX) && absValue(startY - rowCrossY) >= absValue(startY - colCrossY)) {
                curX = colCrossX;
                curY = colCrossY;
                crossCol = true;
            }
            rowCrossY = crossRow ? rowCrossY + stepY : rowCrossY;
            rowCrossX = crossRow ? startX + (deltaX * (rowCrossY - startY)) / deltaY : rowCrossX;
            colCrossX = crossCol ? colCrossX + stepX : colCrossX;
            colCrossY = crossCol ? startY + (deltaY * (colCrossX - startX)) / deltaX : colCrossY;
            // Clamps the last step to the end point so the walk stops there instead of passing it.
            if (absValue(curX - startX) > absValue(deltaX) || absValue(curY - startY) > absValue(deltaY)) {
                curX = endX;
                curY = endY;
            }
            // At a corner the lane row comes from the previous point, so the cell beside the old
            // row is tested before the diagonal cell.
            int laneY = crossRow && crossCol ? prevY : curY;
            boolean found = false;
            boolean handled = false;
            int col = tileIndex(curX, 10, deltaX > 0);
            int row = tileIndex(curY, 10, deltaY > 0);
            int cellX = col << 10;
            // The rear wheel re-reads its surface only on entering a new column or while on tile
            // 13 or 14; the other wheels re-read it on every step.
            if (checkSurface && (rearWheel && (col != prevCol || contact.tile == 13 || contact.tile == 14) || !rearWheel) && contact.kind != 0) {
                int moveRow = row;
                int dx = curX - cellX;
                if (rearWheel) {
                    int rampOffset = 0;
                    if (contact.kind != 0
                        && contact.kind != 17
                        && contact.kind != 11
                        && contact.kind != 12
                        && contact.kind != 13
                        && contact.kind != 14
                        && contact.kind != 15
                        && contact.kind != 16) {
                        // Surfaces outside this list read a later block of cellFlags, 22 entries
                        // per surface number; surface 3, for example, starts at offset 66.
                        rampOffset = 22 * contact.kind;
                    }
                    int headTile = tileAt(col, moveRow);
                    int midTile = tileAt(col, moveRow + 1);
                    // A negative tileAt result is read as tile 0 so the tileFlagOffsets lookup
                    // stays in range.
                    headTile = headTile >= 0 ? headTile : 0;
                    midTile = midTile >= 0 ? midTile : 0;
                    int headFlags = cellFlags[rampOffset + tileFlagOffsets[headTile]];
                    int midFlags = cellFlags[rampOffset + tileFlagOffsets[midTile]];
                    int headType = (headFlags & (deltaX > 0 ? 1 : 4)) != 0
                        ? cellFlags[rampOffset + tileFlagOffsets[headTile] + 1]
                        : 0;
                    int midType = (midFlags & (deltaX > 0 ? 2 : 8)) != 0
                        ? cellFlags[rampOffset + tileFlagOffsets[midTile] + 1]
                        : 0;
                    int surfType;
                    int surfTile;
                    // The head cell is used unless it is type 8 while moving right, type 9 while
                    // moving left, or the cell below has no type; otherwise the cell one row down
                    // is used and moveRow follows it.
                    if (deltaX > 0 && headType == 8 || deltaX < 0 && headType == 9 || midType == 0) {
                        surfType = headType;
                        surfTile = headTile;
                    } else {
                        surfType = midType;
                        surfTile = midTile;
                        moveRow++;
                    }
                    // In the outer quarter of tiles 13, 14 and 26 (dx under 256 or over 768 of
                    // 1024) the wheel is snapped to a flat surface at the bottom of the row, with
                    // dir pointing straight up.
                    if ((surfTile == 14 || surfTile == 26) && dx > 768 || (surfTile == 13 || surfTile == 26) && dx < 256) {
                        contact.contactX = (col << 10) + dx;
                        contact.contactY = (moveRow << 10) + 1024;
                        contact.nudgeX = 0;
                        contact.nudgeY = -1;
                        contact.normalX = 0;
                        contact.normalY = -1024;
                        contact.kind = 1;
                        contact.tile = surfTile;
                        contact.tileCol = col;
                        contact.tileRow = moveRow;
                        handled = true;
                    } else if (contact.kind != surfType || headFlags != 0 && midFlags != 0) {
                        int surfX = col << 10;
                        int surfY = moveRow << 10;
                        // Shifts the ramp sample 4 units along the direction of motion.
                        int nudge = deltaX > 0 ? 4 : -4;
                        switch (surfType) {
                            case 0:
                                contact.kind = 0;
                                break;

                            case 1:
                                tryVerticalStep(contact, surfX, surfY, dx, 0, 1024, 0, true);
                                break;

                            case 6:
                                tryRampStep(contact, surfX, surfY, dx + nudge, 0, dx + nudge, 1024, 1024, false);
                                break;

                            case 7:
                                tryRampStep(contact, surfX, surfY, dx + nudge, 0, dx + nudge, 1024, 1024, true);
                                break;

                            case 10:
                                tryVerticalStep(contact, surfX, surfY, dx, 0, 1024, 512, true);
                                break;

                            default:
                                break;
                        }
                        // Types 8 and 9 leave tile and handled as they were, so the cell test
                        // below decides the hit.
                        if (surfType != 8 && surfType != 9) {
                            contact.tile = surfTile;
                            contact.tileCol = col;
                            contact.tileRow = moveRow;
                            handled = true;
                        }
                    }
                } else {
                    int tile1 = 0;
                    int tile2 = 0;
                    if (contact.kind != 8 && contact.kind != 9) {
                        if (contact.kind == 17) {
                            tile1 = tileAt(col, moveRow);
                        }
                    } else {
                        tile1 = tileAt(col + (facingRight ? 1 : -1), moveRow);
                        tile2 = tileAt(col + (facingRight ? 1 : -1), moveRow + 1);
                    }
                    // Unless one of these tile patterns keeps the current surface, the contact
                    // loses its surface and the plain cell test takes over.
                    if (((tile1 != 5 || tile2 != 17) && tile1 != 17 || contact.kind != 8)
                        && ((tile1 != 6 || tile2 != 18) && tile1 != 18 || contact.kind != 9)
                        && (tile1 != 19 || contact.kind != 17)) {
                        contact.kind = 0;
                        handled = true;
                    }
                }
            }
            // A surface dropped to 0 above still falls through to this cell test, so handled alone
            // does not end the search.
            if (!handled || contact.kind == 0) {
                // test the lane cell first, then the cell at the current point
                while (true) {
                    col = tileIndex(curX, 10, deltaX > 0);
                    int laneRow = tileIndex(laneY, 10, deltaY > 0);
                    int laneCellX = col << 10;
                    int laneCellY = laneRow << 10;
                    int laneTile = tileAt(col, laneRow);
                    if (canMoveDirection(contact, laneCellX, laneCellY, prevX - laneCellX, prevY - laneCellY, curX - laneCellX, laneY - laneCellY, laneTile, checkSurface, rearWheel, middleWheel)) {
                        contact.tile = laneTile;
                        contact.tileCol = col;
                        contact.tileRow = laneRow;
                        found = true;
                    }
                    if (found || laneY == curY) {
                        break;
                    }
                    laneY = curY;
                }
            }
            if (found || handled) {
                return true;
            }
            prevCol = col;
        }
        return false;
    }


    // Tests the segment (fromX, fromY) -> (toX, toY), local to the tile at (originX, originY),
    // against the edges of the given tile type and stores the first hit in contact.
    private static boolean canMoveDirection(Actor contact, int originX, int originY, int fromX, int fromY, int toX,
                                            int toY, int tileType, boolean solid, boolean attached, boolean locked) {
        // Each case tries its edges in a fixed order and stops at the first hit, so contact holds
        // the earliest listed edge, not the nearest one. The try methods write contact only when
        // they return true.
        switch (tileType) {
        case 1:
            if (!tryVerticalStep(contact, originX, originY, fromX, fromY, toY, 0, true)
                    && !tryVerticalStep(contact, originX, originY, fromX, fromY, toY, 1024, false)
                    && !tryWallStep(contact, originX, originY, fromX, fromY, toX, 0, true)
                    && !tryWallStep(contact, originX, originY, fromX, fromY, toX, 1024, false))
                break;
            return true;

        case 2:
            if (!solid && !locked || !tryWallStep(contact, originX, originY, fromX, fromY, toX, 0, true))
                break;
            return true;

        case 3:
            if (!solid && !attached || !tryVerticalStep(contact, originX, originY, fromX, fromY, toY, 0, true))
                break;
            return true;

        case 4:
            if (!solid && !locked || !tryWallStep(contact, originX, originY, fromX, fromY, toX, 1024, false))
                break;
            return true;

        case 5:
            if (solid && tryVerticalStep(contact, originX, originY, fromX, fromY, toY, 0, true)
                    || !attached && !locked
                            && tryWallSlide(contact, originX, originY, fromX, fromY, toX, toY, 512, 511, false)
                    || solid && tryWallStep(contact, originX, originY, fromX, fromY, toX, 0, true))
                return true;
            break;

        case 6:
            if (solid && tryVerticalStep(contact, originX, originY, fromX, fromY, toY, 0, true)
                    || !attached && !locked
                            && tryWallSlide(contact, originX, originY, fromX, fromY, toX, toY, 512, 511, true)
                    || solid && tryWallStep(contact, originX, originY, fromX, fromY, toX, 1024, false))
                return true;
            break;

        case 7:
            if (solid && tryRampStep(contact, originX, originY, fromX, fromY, toX, toY, 1024, false))
                return true;
            break;

        case 8:
            if (solid && tryRampStep(contact, originX, originY, fromX, fromY, toX, toY, 1024, true))
                return true;
            break;

        case 13:
            if (!attached && !locked
                    && (tryWallSlide(contact, originX, originY, fromX, fromY, toX, toY, 256, 511, false)
                            || tryDiagonalStep(contact, originX, originY, fromX, fromY, toX, toY, 256, 511, 768,
                                    true)))
                return true;
            if (!tryWallStep(contact, originX, originY, fromX, fromY, toX, 0, true)
                    && !tryWallStep(contact, originX, originY, fromX, fromY, toX, 256, false)
                    && !tryLedgeStep(contact, originX, originY, fromX, fromY, toY, 256, 0, true)
                    && !tryLedgeStep(contact, originX, originY, fromX, fromY, toY, 256, 0, false))
                break;
            return true;

        case 14:
            if (!attached && !locked
                    && (tryWallSlide(contact, originX, originY, fromX, fromY, toX, toY, 256, 511, true)
                            || tryDiagonalStep(contact, originX, originY, fromX, fromY, toX, toY, 256, 511, 768,
                                    false)))
                return true;
            if (!tryWallStep(contact, originX, originY, fromX, fromY, toX, 1024, false)
                    && !tryWallStep(contact, originX, originY, fromX, fromY, toX, 768, true)
                    && !tryLedgeStep(contact, originX, originY, fromX, fromY, toY, 256, 768, true)
                    && !tryLedgeStep(contact, originX, originY, fromX, fromY, toY, 256, 768, false))
                break;
            return true;

        case 17:
            if (solid && tryWallStep(contact, originX, originY, fromX, fromY, toX, 0, true))
                return true;
            break;

        case 18:
            if (solid && tryWallStep(contact, originX, originY, fromX, fromY, toX, 1024, false))
                return true;
            break;

        case 19:
            if (!attached && !locked && tryVerticalStep(contact, originX, originY, fromX, fromY, toY, 0, false)
                    || !attached && !locked
                            && tryVerticalStep(contact, originX, originY, fromX, fromY, toY, 0, true)
                    || solid && tryVerticalStep(contact, originX, originY, fromX, fromY, toY, 0, true))
                return true;
            break;

        case 20:
            if (solid && attached && tryVerticalStep(contact, originX, originY, fromX, fromY, toY, 0, true))
                return true;
            break;

        case 21:
            if (!tryVerticalStep(contact, originX, originY, fromX, fromY, toY, 256, false)
                    && !tryVerticalStep(contact, originX, originY, fromX, fromY, toY, 0, true)
                    && !tryHalfStep(contact, originX, originY, fromX, fromY, toX, 256, true)
                    && !tryHalfStep(contact, originX, originY, fromX, fromY, toX, 256, false))
                break;
            return true;

        case 22:
            if (!attached && !locked) {
                // crossing the vertical middle line of the tile
                boolean crossed;
                // A move that starts and ends exactly on 512 takes this first branch and gets kind
                // 15.
                if (fromX <= 512 && toX >= 512) {
                    contact.contactX = originX + 512;
                    contact.contactY = originY + (fromY + toY) / 2;
                    contact.nudgeX = 1;
                    contact.nudgeY = 0;
                    contact.normalX = -1024;
                    contact.normalY = 0;
                    contact.kind = 15;
                    crossed = true;
                } else if (fromX >= 512 && toX <= 512) {
                    contact.contactX = originX + 512;
                    contact.contactY = originY + (fromY + toY) / 2;
                    contact.nudgeX = -1;
                    contact.nudgeY = 0;
                    contact.normalX = 1024;
                    contact.normalY = 0;
                    contact.kind = 16;
                    crossed = true;
                } else {
                    crossed = false;
                }
                if (crossed)
                    return true;
            }
            break;

        default:
            break;
        }
        return false;
    }

    // Crossing of the horizontal line lineY.
    private static boolean tryVerticalStep(Actor contact, int originX, int originY, int x, int fromY, int toY,
                                           int lineY, boolean fromAbove) {
        int sign = fromAbove ? 1 : -1;
        if (fromY == toY && toY == lineY && lineY == 0 && fromAbove)
            return false;
        // A move that starts or ends exactly on the line counts, but a purely horizontal move
        // never does.
        if (fromY != toY && sign * fromY <= sign * lineY && sign * toY >= sign * lineY) {
            contact.contactX = originX + x;
            contact.contactY = originY + lineY;
            contact.nudgeX = 0;
            // dir and normal point against the motion, with the normal 1024 long.
            contact.nudgeY = -sign;
            contact.normalX = 0;
            contact.normalY = (-sign) << 10;
            // Kind 1 means landing on the tile top, 10 landing on another horizontal line, 17 a
            // hit from below.
            contact.kind = fromAbove ? lineY != 0 ? 10 : 1 : 17;
            return true;
        } else {
            return false;
        }
    }

    // Crossing of the vertical line lineX.
    private static boolean tryWallStep(Actor contact, int originX, int originY, int fromX, int y, int toX,
                                       int lineX, boolean fromLeft) {
        int sign = fromLeft ? 1 : -1;
        if (fromX != toX && sign * fromX <= sign * lineX && sign * toX >= sign * lineX) {
            contact.contactX = originX + lineX;
            contact.contactY = originY + y;
            contact.nudgeX = -sign;
            contact.nudgeY = 0;
            contact.normalX = (-sign) << 10;
            contact.normalY = 0;
            // Gives 8 from the left and 9 from the right. tryHalfStep uses the same kinds, so
            // callers cannot tell the two apart.
            contact.kind = 9 - (fromLeft ? 1 : 0);
            return true;
        }
        return false;
    }

    // Crossing of a horizontal edge that only spans 256 units starting at left.
    private static boolean tryLedgeStep(Actor contact, int originX, int originY, int x, int fromY, int toY,
                                        int width, int left, boolean fromAbove) {
        int sign = fromAbove ? 1 : -1;
        int lineY = fromAbove ? 0 : 1024;
        if (fromY == toY)
            return false;
        if (sign * fromY > sign * lineY || sign * toY < sign * lineY)
            return false;
        // The ledge spans left to left + 256 inclusive, so both end points still hit.
        if (x < left || x > left + 256)
            return false;
        contact.contactX = originX + x;
        contact.contactY = originY + lineY;
        contact.nudgeX = 0;
        contact.nudgeY = -sign;
        contact.normalX = 0;
        contact.normalY = (-sign) << 10;
        // Gives 13 from above and 14 from below.
        contact.kind = 14 - (fromAbove ? 1 : 0);
        return true;
    }

    // Crossing of a tile side limited to the upper 256 units of the tile.
    private static boolean tryHalfStep(Actor contact, int originX, int originY, int fromX, int y, int toX,
                                       int limit, boolean fromLeft) {
        int sign = fromLeft ? 1 : -1;
        int lineX = fromLeft ? 0 : 1024;
        // Sides are only solid for y up to 256.
        if (y > 256 || fromX == toX)
            return false;
        if (sign * fromX <= sign * lineX && sign * toX >= sign * lineX) {
            contact.contactX = originX + lineX;
            contact.contactY = originY + y;
            contact.nudgeX = -sign;
            contact.nudgeY = 0;
            contact.normalX = (-sign) << 10;
            contact.normalY = 0;
            contact.kind = 9 - (fromLeft ? 1 : 0);
            return true;
        } else {
            return false;
        }
    }

    // Crossing of a 45 degree slope.
    private static boolean tryRampStep(Actor contact, int originX, int originY, int fromX, int fromY, int toX,
                                       int toY, int size, boolean rising) {
        int sign = rising ? -1 : 1;
        int edge = rising ? 1024 : 0;
        // The slope runs along y = 1024 - x seen from the edge side; a start already past it or
        // below the tile bottom (fromY > 1024) gives no hit.
        if (fromY > 1024 || sign * fromX > sign * edge + (1024 - fromY))
            return false;
        // Only a move that ends on or past the slope, or below the tile bottom, counts as a
        // crossing.
        if (toY < 1024 && sign * toX < sign * edge + (1024 - toY))
            return false;
        // The contact x is the midpoint of the move; the contact y is derived from that x.
        contact.contactX = originX + (toX + fromX) / 2;
        contact.contactY = originY - (toX + fromX) / 2 * sign - (edge - 1024);
        contact.nudgeX = 0;
        contact.nudgeY = -2;
        // 102400 / 141 is 1024 / 1.41, so both normal parts are 726 and the normal of the 45
        // degree slope has a length of about 1024, the same as the axis normals elsewhere.
        contact.normalX = sign * -102400 / 141;
        contact.normalY = -726;
        contact.kind = 6 + (rising ? 1 : 0);
        return true;
    }

    // Contact with the outer side of the tile while in its upper half.
    private static boolean tryWallSlide(Actor contact, int originX, int originY, int fromX, int fromY, int toX,
                                        int toY, int reach, int limit, boolean fromRight) {
        int sign = fromRight ? -1 : 1;
        // First rule: the move starts exactly on the outer side (x 0 or 1024) in the upper half
        // and moves sideways.
        if (fromY < 511 && fromX != toX && (!fromRight && fromX == 0 || fromRight && fromX == 1024)) {
            contact.contactX = originX + (fromRight ? 1024 : 0);
            contact.contactY = originY + fromY;
            contact.nudgeX = -sign;
            contact.nudgeY = -1;
            contact.normalX = (-sign) << 10;
            contact.normalY = 0;
            contact.kind = 11 + (fromRight ? 1 : 0);
            return true;
        }
        // Second rule: the move starts on the top edge within reach of the outer side and moves
        // vertically.
        if (fromY == 0 && fromY != toY && (!fromRight && fromX < reach || fromRight && fromX > 1024 - reach)) {
            contact.contactX = originX + (fromRight ? 1024 : 0);
            contact.contactY = originY;
            contact.nudgeX = -sign;
            contact.nudgeY = -1;
            contact.normalX = 0;
            contact.normalY = -1024;
            contact.kind = 11 + (fromRight ? 1 : 0);
            return true;
        } else {
            return false;
        }
    }

    // Contact with the inner edge at x = 256 or x = 768.
    private static boolean tryDiagonalStep(Actor contact, int originX, int originY, int fromX, int fromY, int toX,
                                           int toY, int leftEdge, int limit, int rightEdge, boolean fromRight) {
        int sign = fromRight ? -1 : 1;
        // Standing on the top edge beyond the inner edge puts the contact one unit into the tile
        // at x 768 or 256.
        if (fromY == 0 && (!fromRight && fromX >= 768 && fromX < 1024 || fromRight && fromX > 0 && fromX <= 256)) {
            contact.contactX = originX + (fromRight ? 256 : 768);
            contact.contactY = originY + 1;
            contact.nudgeX = -sign;
            contact.nudgeY = 0;
            contact.normalX = 0;
            contact.normalY = -1024;
            contact.kind = 11 + (fromRight ? 1 : 0);
            return true;
        }
        // The y where the move meets the inner edge is estimated from the slope of the move and
        // must lie above 511.
        if ((!fromRight && fromX <= 768 && toX >= 768 || fromRight && fromX >= 256 && toX <= 256) &&
                (fromX == toX ? fromY
                        : (toY - fromY) / (toX - fromX) * (fromRight ? 256 - fromX : 768 - fromX) + fromY) < 511) {
            contact.contactX = originX + (fromRight ? 256 : 768);
            contact.contactY = originY + fromY + (fromY < 1024 ? 1 : 0);
            contact.nudgeX = -sign;
            contact.nudgeY = 0;
            contact.normalX = (-sign) << 10;
            contact.normalY = 0;
            contact.kind = 11 + (fromRight ? 1 : 0);
            return true;
        } else {
            return false;
        }
    }

    private static int roundToTile(int value, int bits, boolean roundUp) {
        if (roundUp)
            return ((value - 1 >> 10) + 1) << 10;
        else
            return (value >> 10) << 10;
    }

    private static int tileIndex(int value, int bits, boolean exclusive) {
        // A coordinate exactly on a tile boundary belongs to the lower tile here: 2048 gives 1
        // instead of 2.
        if (exclusive)
            return value - 1 >> 10;
        else
            return value >> 10;
    }

    // Returns the type of the tile next to the player selected by the bits of mask, or -1 outside the map.
    private static int getTileType(int mask) {
        boolean ignoreOffset = (mask & 0x10) != 0;
        boolean forceOffset = (mask & 0x20) != 0;
        boolean useSprite = (mask & 0x40) != 0;
        // The player offset is added when attached unless bit 0x10 is set, or whenever bit 0x20 is
        // set.
        int x = player.posX + (player.attached && !ignoreOffset || forceOffset ? player.offX : 0);
        int y = player.posY + (player.attached && !ignoreOffset || forceOffset ? player.offY : 0);
        // 0x200 looks 5 units ahead of the facing side, 0x400 half a tile ahead.
        if ((mask & 0x200) != 0)
            x += player.facingRight ? 5 : -5;
        if ((mask & 0x400) != 0)
            x += player.facingRight ? 512 : -512;
        int dx = (mask & 1) != 0 ? 1 : (mask & 2) != 0 ? -1 : 0;
        int dy = (mask & 4) != 0 ? 1 : (mask & 8) != 0 ? -1 : 0;
        // The vertical step is mirrored by the sign of velocityY; bits 0x80 and 0x100 replace it
        // with -1 or 1, and 0x800 moves two rows further up.
        int rowOffset = player.velY > 0 ? dy : -dy;
        if ((mask & 0x80) != 0)
            rowOffset = -1;
        else if ((mask & 0x100) != 0)
            rowOffset = 1;
        else if ((mask & 0x800) != 0)
            rowOffset -= 2;
        if (useSprite) {
            int tileX = probeContact.tileCol + dx;
            int tileY = probeContact.tileRow + rowOffset;
            if (tileX >= 0 && tileY >= 0 && tileX < mapCols && tileY < mapRows) {
                short tile = mapTiles[tileY * mapCols + tileX];
                // Sprite lookups report tile values above 26, except 43, as 0.
                return tile <= 26 || tile == 43 ? tile : 0;
            }
            return -1;
        }
        // With a current contact, its dir is subtracted so the probe starts just behind the
        // contact point.
        if ((player.attached ? actors[0].kind : actors[2].kind) != 0) {
            x -= player.attached ? actors[0].nudgeX : actors[2].nudgeX;
            y -= player.attached ? actors[0].nudgeY : actors[2].nudgeY;
        }
        int column = tileIndex(x, 10, !player.facingRight) + (player.facingRight ? dx : -dx);
        int row = tileIndex(y, 10, player.velY > 0) + rowOffset;
        if (column >= 0 && column < mapCols && row >= 0 && row < mapRows) {
            return tileAt(column, row);
        }
        return -1;
    }

    private static boolean probePlayerMove(Player p, int dy, int unused) {
        // The previous contact is cleared so a kind left from an earlier move is not read as a new
        // hit.
        probeContact.kind = 0;
        int x = p.posX;
        int y = p.posY;
        // Horizontal advance is 400/1024 of velocityX, e.g. a velocityX of 1024 moves 400 units.
        int targetX = x + ((p.velX * 400) >> 10);
        int targetY = y + dy;
        if (p.attached) {
            x += p.offX;
            y += p.offY;
            targetX += p.offX;
            targetY += p.offY;
        }
        return traceMove(probeContact, x, y, targetX, targetY, true, p.attached, false, p.facingRight);
    }

    private static boolean hasFlag(int index) {
        return (player.heldKeys & 1) != 0 && inputFlags == 0;
    }

    private static void positionPlayerSprite(boolean fromLeft, int x, int y) {
        // From the left this gives kind 8 at x, from the right kind 9 at x + 1024; actors[2] is
        // left with no contact.
        if (fromLeft)
            tryWallStep(actors[0], x, y, 0, 0, 1024, 0, true);
        else
            tryWallStep(actors[0], x, y, 1024, 0, 0, 1024, false);
        actors[2].kind = 0;
    }

    /**
     * Bit-by-bit integer square root rounded down, e.g. 10 gives 3. The first bit 1 << 28 covers
     * every non-negative int; negative input gives 0.
     */
    private static int integerSqrt(int value) {
        int root = 0;
        for (int bit = 1 << 28; bit != 0; bit >>= 2) {
            int candidate = root + bit;
            root >>= 1;
            if (candidate <= value) {
                value -= candidate;
                root += bit;
            }
        }

        return root;
    }

    private static boolean isTileFlagSet(int index, int mask) {
        // An index outside tileTypeFlags reads as flags 1, so a mask with bit 1 reports true there.
        int flags = index >= 0 && index < tileTypeFlags.length ? tileTypeFlags[index] : 1;
        return (flags & mask) != 0;
    }

    private static boolean isBitSet(int bit, int value) {
        return (value & (1 << bit)) != 0;
    }

    // The map is 256 cells wide; x and y are in fixed point with 10 fractional bits.
    private static int getMapCell(int x, int y) {
        // y >> 2 & ~0xff equals (y >> 10) * 256, the row start. Example: x = 3 * 1024 + 500 and y
        // = 2 * 1024 + 700 give 3 + 512 = 515.
        int index = (x >> 10) + (y >> 2 & ~0xff);
        // 14080 cells are 55 rows of 256; reads outside return 0 and writes outside are dropped.
        if (index >= 0 && index < 14080)
            return collisionMap[index];
        else
            return 0;
    }

    private static void setMapCell(int x, int y, int value) {
        int index = (x >> 10) + (y >> 2 & ~0xff);
        if (index >= 0 && index < 14080)
            collisionMap[index] = (byte) value;
    }

    private static int spawnEntity(int owner, int category, int kind, int x, int y, int rangeX, int rangeY,
                                   int extra, int power, int leaderIndex, boolean pinned, boolean attached,
                                   int tag) {
        Entity bullet = new Entity();
        bullet.active = true;
        // Kind 8 starts 128 units, an eighth of a tile, higher.
        if (kind == 8)
            y -= 128;
        bullet.moveType = category;
        bullet.type = kind;
        bullet.x = x;
        bullet.y = y;
        bullet.vx = rangeX;
        bullet.vy = rangeY;
        // -6 + r % 13 adds -6..6 for a non-negative r; a zero range stays zero.
        if (rangeX != 0)
            bullet.vx += -6 + nextRandom() % 13;
        if (rangeY != 0)
            bullet.vy += -6 + nextRandom() % 13;
        // baseRangeX keeps the jittered value.
        bullet.baseSpeed = bullet.vx;
        bullet.gravity = extra;
        bullet.usesRamps = pinned;
        // Every category except 2 marks its start cell in the map with 1.
        if (category != 2) {
            setMapCell(bullet.x, bullet.y, 1);
        }
        int speedIndex = -1;
        switch (kind) {
            case 1:
                speedIndex = 0;
                break;

            case 5:
                speedIndex = 1;
                break;

            case 7:
                speedIndex = 2;
                break;

            case 8:
                speedIndex = 3;
                break;

            case 9:
                speedIndex = 4;
                break;

            case 10:
                speedIndex = 5;
                break;

            case 11:
                speedIndex = 6;
                break;

            default:
                break;
        }
        bullet.width = 0;
        if (speedIndex != -1) {
            int speed;
            switch (speedIndex) {
                case 0:
                    speed = 75;
                    break;

                case 1:
                    speed = 21;
                    break;

                case 2:
                    speed = 57;
                    break;

                case 3:
                    speed = 32;
                    break;

                case 4:
                    speed = 19;
                    break;

                case 5:
                    speed = 17;
                    break;

                case 6:
                    speed = 53;
                    break;

                default:
                    speed = 0;
                    break;
            }
            // Table values are in 1/32 of a tile: 75 gives 75 * 1024 / 32 = 2400.
            bullet.width = (speed << 10) / 32;
        }
        bullet.timer = nextRandom() % 3000;
        bullet.animTimer = 0;
        if (category == 5)
            bullet.timer = nextRandom() % 10000;
        bullet.counter = 0;
        bullet.value = power;
        bullet.parent = leaderIndex;
        bullet.facingRight = false;
        bullet.state = 0;
        if (kind == 3) {
            // Kind 3 waits a fixed 60000 instead of a random delay.
            bullet.timer = 60000;
            if (currentLevel == 5)
                bullet.value = 5;
        }
        bullet.lastX = bullet.x;
        bullet.lastY = bullet.y;
        bullet.tag = tag;
        // Attached bullets get attachIndex -2; the others get -1 for both parent and attach index.
        if (attached) {
            bullet.minX = -2;
        } else {
            bullet.maxX = -1;
            bullet.minX = -1;
        }
        // The returned index stays valid only until removeEntity shifts the array.
        entities[entityCount++] = bullet;
        return entityCount - 1;
    }

    private static void removeEntity(int index) {
        entityCount--;
        // Order is kept, so every bullet above index moves down by one.
        for (int i = index; i < entityCount; i++)
            entities[i] = entities[i + 1];

        // Leader indices above the removed slot are lowered to keep pointing at the same bullet.
        for (int i = 0; i < entityCount; i++)
            if (entities[i].parent > index)
                entities[i].parent--;

    }

    private static void updateBullet(Entity bullet) {
        int moveX = 0;
        int moveY = 0;
        if (bullet.parent != -1) {
            Entity leader = entities[bullet.parent];
            // nextRandom() & 2047 is 0..2047 for any sign, so the target lies within -1024..1023
            // of the leader.
            moveX = (leader.x - 1024) + (nextRandom() & 2047);
            moveY = (leader.y - 1024) + (nextRandom() & 2047);
        }
        int distance = 400 + nextRandom() % 800;
        // moveState cycles 1 -> 2 -> 0: state 1 heads for targetX/targetY with a fixed distance of
        // 400, state 2 reuses the stored move.
        if (bullet.state == 1) {
            bullet.state = 2;
            moveX = bullet.targetX;
            moveY = bullet.targetY;
            distance = 400;
        } else if (bullet.state == 2) {
            bullet.state = 0;
            // When the player center is within the same measure of (1024, 1024) from the bullet, a
            // charge is consumed.
            if (scaledLengthSquared(
                    ((player.renderX + (player.renderOffX >> 1)) - bullet.x),
                    ((player.renderY + (player.renderOffY >> 1)) - bullet.y)) < scaledLengthSquared(1024, 1024)) {
                hurtPlayer();
            }
            moveX = bullet.moveX;
            moveY = bullet.moveY;
            distance = scaledLengthSquared(moveX, moveY) >> 16;
        }
        // The last two positions are kept, previous before last.
        bullet.previousX = bullet.lastX;
        bullet.previousY = bullet.lastY;
        bullet.lastX = bullet.x;
        bullet.lastY = bullet.y;
        bullet.moveX = moveX;
        bullet.moveY = moveY;
        // The wait before the next move grows with the length of the move.
        bullet.counter = bullet.timer + distance;
    }


	private static void updateActor(int index, int elapsed) {
		Entity actor = entities[index];
		actor.timer += elapsed;
		actor.animTimer += elapsed;
		boolean wasFacingRight = actor.facingRight;
		if (actor.type == 1) {
			int dx = player.renderX + (player.renderOffX >> 1) - actor.x;
			int dy = player.renderY + (player.renderOffY >> 1) - actor.y;
			if (actor.state == 2) {
				if (actor.timer >= 500) {
					actor.state = 1;
					actor.timer = 0;
				}
			} else if (actor.state == 1 && actor.timer > 500 && dx < 1800 && dx > -1800 && dy < 2500 && dy > -2500 && player.facingRight != actor.facingRight) {
				actor.state = 2;
				hurtPlayer();
				actor.timer = 0;
			} else if (actor.state != 2 && dy > -2048 && dy < 0 && dx < 2500 && dx > -2500) {
				if (actor.state != 1) {
					actor.timer = 0;
				}
				actor.state = 1;
				if (actor.vx != 0) {
					// Keeps the last nonzero patrol speed so line 79 can resume it.
					actor.baseSpeed = actor.vx;
				}
				actor.vx = 0;
				boolean facing = false;
				if (dx > 0) {
					facing = true;
				}
				actor.facingRight = facing;
			} else if (actor.state != 0) {
				actor.state = 0;
				actor.vx = actor.baseSpeed;
			}
		}
		switch (actor.type) {
			case 3:
			case 4:
				// Spawners release their whole brood at once
				if (activeIndex[0] != 3 && (currentLevel == 5 || actor.counter == 0 && actor.timer >= 15000)) {
					int rainX;
					int rainY;
					if (currentLevel == 5) {
						rainX = viewLeft;
						rainY = viewTop;
					} else {
						rainX = actor.x;
						rainY = actor.y;
					}
					while (actor.counter < actor.value) {
						// Children take this spawner's index as parent and land within -512..511
						// of the centre on each axis.
						int spawned = spawnEntity(2, 8, 5, rainX - 512 + (nextRandom() & 1023), rainY - 512 + (nextRandom() & 1023), 0, 0, 0, 0, index, false, false, 0);
						updateBullet(entities[spawned]);
						actor.counter++;
					}
				}
				break;
			default:
				break;
		}
		if (actor.type == 8) {
			if (actor.state >= 0) {
				int dx = player.renderX + (player.renderOffX >> 1) - actor.x;
				int dy = player.renderY + (player.renderOffY >> 1) - actor.y;
				if (actor.state == 3 && dx > -768 && dx < 768 && dy > -2048 && dy < 0) {
					hurtPlayer();
				} else if (scaledLengthSquared(dx, dy) < scaledLengthSquared(1500, 3072) && dy < 0) {
					if (actor.state != 3) {
						actor.timer = 0;
					}
					actor.state = 3;
				} else if (actor.state == 3) {
					actor.state = 2;
					actor.timer = 0;
				} else if (actor.state == 1 && actor.timer >= 500) {
					actor.state = 2;
					actor.timer = 0;
				} else if (actor.state == 0 && scaledLengthSquared(dx, dy) < scaledLengthSquared(2048, 3072) && dy < 0) {
					actor.state = 1;
					actor.timer = 0;
				} else if (actor.state == 2 && scaledLengthSquared(dx, dy) > scaledLengthSquared(4096, 4096)) {
					actor.state = 0;
					actor.timer = 0;
				}
			}
		}
		if (actor.type == 2) {
			int dx = player.renderX + (player.renderOffX >> 1) - actor.x;
			int dy = player.renderY + (player.renderOffY >> 1) - actor.y;
			// Extra draws only advance the random sequence; their values are discarded.
			if ((nextRandom() & 3) == 0) {
				nextRandom();
				nextRandom();
			}
			if (scaledLengthSquared(dx, dy) < scaledLengthSquared(512, 1024)) {
				player.shakeUntil = clock + 5000;
			}
		}
		if (actor.moveType != 0) {
			// Clears this actor's occupancy cell before moving and re-marks it at the new position
			// below. The default case returns with the cell still cleared and no gravity applied;
			// moveType 2 never re-marks.
			setMapCell(actor.x, actor.y, 0);
			switch (actor.moveType) {
			case 1:
			case 2:
				// minX of -1 means unbounded, and the walk does not bounce.
				if (actor.minX != -1) {
					if (actor.x + actor.vx < actor.minX + (actor.width >> 1)) {
						actor.x = actor.minX + (actor.width >> 1);
						actor.vx = -actor.vx;
					}
					if (actor.x + actor.vx > actor.maxX - (actor.width >> 1)) {
						actor.x = actor.maxX - (actor.width >> 1);
						actor.vx = -actor.vx;
					}
				}
				if (actor.type == 7 && actor.timer > 4000) {
					actor.timer = nextRandom() & 1023;
				}
				break;
			case 3:
				if (actor.timer < 500) {
					if (actor.minX != -1) {
						if (actor.x + actor.vx < actor.minX + (actor.width >> 1)) {
							actor.x = actor.minX + (actor.width >> 1);
							actor.vx = -actor.vx;
						} else if (actor.x + actor.vx > actor.maxX - (actor.width >> 1)) {
							actor.x = actor.maxX - (actor.width >> 1);
							actor.vx = -actor.vx;
						} else if (actor.facingRight) {
							actor.vx = actor.baseSpeed > 0 ? actor.baseSpeed : -actor.baseSpeed;
						} else {
							actor.vx = actor.baseSpeed > 0 ? -actor.baseSpeed : actor.baseSpeed;
						}
					} else {
						actor.vx = -70;
					}
				} else if (actor.timer > 3000) {
					actor.timer = nextRandom() & 127;
				} else {
					actor.vx = 0;
				}
				break;
			case 5:
				// Fires once, on the step where timer crosses 2750: with elapsed 32, a timer of
				// 2760 came from 2728.
				if (currentLevel != 15 && actor.timer >= 2750 && actor.timer - elapsed < 2750) {
					boolean facing = false;
					if ((nextRandom() & 1) == 0) {
						facing = true;
					}
					actor.facingRight = facing;
				}
				if (actor.timer > 3000) {
					actor.vx = actor.facingRight ? 80 : -80;
					actor.vy = -250;
					actor.timer = 0;
				}
				break;
			case 8:
				switch (actor.state) {
				case 0:
					if (currentLevel != 5) {
						int dx = player.renderX + (player.renderOffX >> 1) - actor.x;
						int dy = player.renderY + (player.renderOffY >> 1) - actor.y;
						// 16777216 is 4096 squared; the state-1 test below uses 1000 squared.
						boolean closeBelow = actor.timer > 3000 && dy > 0 && (long) dx * dx + (long) dy * dy < 16777216;
						// parent is -1 once the spawner is destroyed, which sends the drone
						// straight to the chase state.
						if (closeBelow || actor.parent == -1) {
							actor.state = 1;
							actor.timer = 0;
							break;
						}
						// Wander around the parent, picking a new spot every second
						if (actor.counter <= actor.timer) {
							Entity parent = entities[actor.parent];
							actor.targetX = parent.x + (nextRandom() & 1023) - 512;
							actor.targetY = parent.y + (nextRandom() & 1023) - 512;
							actor.counter = actor.timer + 1000;
						}
						int toTargetX = actor.targetX - actor.x;
						int toTargetY = actor.targetY - actor.y;
						// 120/128 damping: vx 100 becomes 93 before the steering term is added.
						actor.vx = actor.vx * 120 >> 7;
						actor.vx += toTargetX >> 6;
						actor.vy = actor.vy * 120 >> 7;
						actor.vy += toTargetY >> 6;
						if (actor.timer < 1000) {
							actor.vy -= 5;
						}
					} else {
						actor.state = 1;
						actor.timer = 0;
					}
					break;
				case 1: {
					// Aims at a point 2048 ahead of where the player faces, not at the player.
					int dx = player.renderX + (player.renderOffX >> 1) + (player.facingRight ? 2048 : -2048) - actor.x;
					int dy = player.renderY + (player.renderOffY >> 1) - 64 - actor.y;
					long distance = (long) dx * dx + (long) dy * dy;
					if (distance < 1000000) {
						actor.targetX = player.renderX + (player.renderOffX >> 1);
						actor.targetY = player.renderY + (player.renderOffY >> 1) - 512;
						actor.state = 2;
						actor.timer = 0;
						// This -500 is clamped to -126 at the end of this same step.
						actor.vy = -500;
					} else {
						actor.vx = (actor.vx * 122 >> 7) + (dx >> 9);
						actor.vy = (actor.vy * 122 >> 7) + (dy >> 9);
					}
					break;
				}
				case 2: {
					int dx = player.renderX + (player.renderOffX >> 1) - actor.x;
					int dy = player.renderY + (player.renderOffY >> 1) - 800 - actor.y;
					int distance = dx * dx + dy * dy;
					// The >= 0 test rejects squared sums that wrapped negative on int overflow;
					// 262144 is 512 squared.
					if (distance >= 0 && distance < 262144 && actor.vy > 60) {
						hurtPlayer();
						actor.state = 0;
						break;
					}
					int toTargetX = actor.targetX - actor.x;
					int toTargetY = actor.targetY - actor.y;
					int targetDistance = toTargetX * toTargetX + toTargetY * toTargetY;
					if (targetDistance >= 262144 && actor.timer <= 2500) {
						if (actor.timer < 800) {
							actor.vx = actor.vx * 95 >> 7;
							// Factor 195/128 grows vy each frame (-100 becomes -153, then -15
							// more), so the swoop speeds up until the clamp below stops it.
							actor.vy = (actor.vy * 195 >> 7) - 15;
						} else {
							actor.vx = (actor.vx * 95 >> 7) + (toTargetX >> 5);
							actor.vy = (actor.vy * 95 >> 7) + (toTargetY >> 5);
						}
					} else {
						actor.state = 0;
						actor.timer = 0;
						actor.counter = 0;
					}
					break;
				}
				default:
					break;
				}
				if (actor.vx < -126) {
					actor.vx = -126;
				} else if (actor.vx > 126) {
					actor.vx = 126;
				}
				if (actor.vy < -126) {
					actor.vy = -126;
				} else if (actor.vy > 126) {
					actor.vy = 126;
				}
				break;
			default:
				return;
			}
			actor.vy += actor.gravity;
			if (actor.usesRamps) {
				// rampContact is a shared scratch object, so its flags are reset before every ramp
				// probe.
				rampContact.hit = false;
				rampContact.isFront = false;
				rampContact.kind = 0;
				boolean movingRight = false;
				if (actor.vx > 0) {
					movingRight = true;
				}
				if (traceMove(rampContact, actor.x, actor.y, actor.x + actor.vx, actor.y + actor.vy, true, true, false, movingRight)) {
					actor.x = rampContact.contactX;
					actor.y = rampContact.contactY;
					actor.vx = 0;
					actor.vy = 0;
				}
			}
			// Full move only into an empty cell; otherwise x still advances, with a 1 in 4 chance
			// of reversing first.
			if (getMapCell(actor.x + actor.vx, actor.y + actor.vy) == 0) {
				actor.x += actor.vx;
				actor.y += actor.vy;
			} else {
				if ((nextRandom() & 3) == 0) {
					actor.vx = -actor.vx;
				}
				actor.x += actor.vx;
			}
			if (currentLevel == 5) {
				if (actor.x > 66560 && actor.y > 22528) {
					actor.x -= actor.vx;
					actor.y -= actor.vy;
				}
			}
			if (actor.vx != 0) {
				boolean facing = false;
				if (actor.vx > 0) {
					facing = true;
				}
				actor.facingRight = facing;
			}
			// Restart the animation whenever facing flips.
			if (actor.facingRight != wasFacingRight) {
				actor.animTimer = 0;
			}
			if (actor.moveType != 2) {
				setMapCell(actor.x, actor.y, 1);
			}
		}
	}

	private static void updateEntities(int delta) {
		// Stage 15 runs a four-enemy cycle. waveEnemy >= 0 means one is alive, and
		// nextWaveTime holds the clock time for the next spawn.
		if (currentLevel == 15 && activeIndex[0] != 3) {
			if (waveEnemy >= 0) {
				for (int i = 0; i < entityCount; i++) {
					if (entities[i].active) {
						Entity actor = entities[i];
						if (actor.x > 19456 && actor.x < 20480) {
							player.state = 1;
							hurtPlayer();
							removeEntity(i);
							nextWaveTime = clock + 3000;
							waveEnemy = -1;
							return;
						}
					}
				}
			} else if (clock > nextWaveTime) {
				// Spawn the next of four enemies in turn
				nextWaveTime = clock + 2000;
				// & 3 wraps the cycle 0..3; lastWaveEnemy remembers the last one spawned.
				waveEnemy = (lastWaveEnemy + 1) & 3;
				lastWaveEnemy = waveEnemy;
				switch (waveEnemy) {
				case 0:
					spawnEntity(2, 3, 11, 39936, 29695, -50, 0, 0, 0, -1, false, false, -1);
					break;
				case 1:
					spawnEntity(2, 1, 1, 2048, 29695, 50, 0, 0, 0, -1, false, false, 0);
					break;
				case 2:
					spawnEntity(2, 5, 2, 36864, 25599, 0, 0, 20, 0, -1, true, false, 0);
					break;
				case 3:
					spawnEntity(2, 1, 5, 1024, 20479, 50, 18, 0, 0, -1, false, false, 0);
					break;
				default:
					break;
				}
			}
		}
		for (int i = 0; i < entityCount; i++) {
			if (entities[i].active) {
				Entity actor = entities[i];
				int dx = player.renderX - actor.x;
				int dy = player.renderY - actor.y;
				// Only actors within 7680 by 10240 of the player are stepped, unless a listed
				// exception applies. The step is a fixed 32, not delta.
				if (waveEnemy >= 0 || actor.moveType == 8 || currentLevel == 5 || (absValue(dx) < 7680 && absValue(dy) < 10240)) {
					updateActor(i, 32);
					if (gameState == 1) {
						boolean hit = false;
						if (sprites[0].busyUntil > clock && sprites[0].attacking) {
							actor = entities[i];
							int offsetX = actor.x - player.renderX;
							int offsetY = actor.y - player.renderY;
							// The hit zone reaches 512 behind the player, and the radius is
							// compared against 1280 on both axes.
							if (((player.facingRight && offsetX > -1024 / 2) || (!player.facingRight && offsetX < 1024 / 2)) && (scaledLengthSquared(offsetX, offsetY) < scaledLengthSquared(1024 + 256, 1024 + 256))) {
								// Type 8 is not removed: it goes to state -1, returns at 445
								// before removeEntity, and is hidden in drawActors.
								if (actor.type == 8 && actor.state >= 0) {
									actor.state = -1;
									actor.timer = 0;
									hit = true;
								} else if (actor.state != -1) {
									hit = true;
								}
							}
						}
						if (hit) {
							nextWaveTime = clock + 3000;
							waveEnemy = -1;
							setMapCell(actor.x, actor.y, 0);
							if (actor.type == 9) {
								collectedIds[collectedCount] = actor.value;
								collectedCount++;
								lastPickupTime = clock;
								if (currentLevel == 17 && actor.value == 14) {
									recordCoin();
								}
								addScore(pointsFor(actor.value));
								showEvent(4);
							} else {
								sprites[0].hitEnabled = true;
								if (actor.type == 3 || actor.type == 4) {
									// A destroyed spawner releases four more children, then
									// orphans all of them so no parent points at the freed slot.
									for (int j = 0; j < 4; j++) {
										int spawned = spawnEntity(2, 8, 5, actor.x - 512 + (nextRandom() & 1023), actor.y - 512 + (nextRandom() & 1023), 0, 0, 0, 0, i, false, false, 0);
										updateBullet(entities[spawned]);
										actor.counter++;
									}
									for (int j = 0; j < entityCount; j++) {
										if (j != i && entities[j].parent == i) {
											entities[j].parent = -1;
										}
									}
									skipFirstDecoration = false;
								}
								// Killing a child lowers its parent's count and restarts its
								// timer.
								if (actor.type == 5 && actor.parent >= 0 && entities[actor.parent].active && entities[actor.parent].counter > 0) {
									entities[actor.parent].counter--;
									entities[actor.parent].timer = 0;
								}
								
								if (actor.type == 10) {
									addScore(50);
									recordCoin();
								}
								if (entities[i].type != 7) {
									addScore(entities[i].type == 7 ? 0 : 50);
								}
								// Hitting type 7 damages the player instead.
								if (entities[i].type == 7) {
									hurtPlayer();
								}
							}
							if (entities[i].type == 8) {
								addScore(50);
								sprites[0].attacking = false;
								return;
							}
							// Returning here means at most one actor is hit per call.
							removeEntity(i);
							sprites[0].attacking = false;
							return;
						}
					}
				}
			}
		}
		if (!sprites[0].hitEnabled) {
			sprites[0].hitEnabled = true;
		}
	}

	private static void drawActors() {
		for (int i = 0; i < entityCount; i++) {
			if (entities[i].active) {
				Entity actor = entities[i];
				// World coordinates to screen pixels
				int screenX = actor.x - cameraX << 5 >> 10;
				int screenY = actor.y - cameraY << 5 >> 10;
				switch (actor.type) {
				case 1:
					drawFrame(91, screenX, screenY + 10, 33, !actor.facingRight ? 4 : 0);
					break;
				case 2:
					drawFrame(92, screenX, screenY, 33, actor.facingRight ? 4 : 0);
					break;
				case 3:
				case 4:
					// Spawners are not drawn on stage 5, where they release from the scroll
					// corner.
					if (currentLevel != 5) {
						drawFrame(93, screenX, screenY, 3, 0);
					}
					break;
				case 5:
					drawFrame(94, screenX, screenY, 3, actor.facingRight ? 4 : 0);
					break;
				case 7:
					drawFrame(95, screenX, screenY, 33, !actor.facingRight ? 4 : 0);
					break;
				case 8:
					if (actor.state != -1) {
						drawFrame(96, screenX, screenY + 16, 33, 0);
					}
					break;
				case 9:
					drawFrame(97, screenX, screenY - 32, 3, actor.facingRight ? 4 : 0);
					break;
				case 10:
					drawFrame(98, screenX, screenY - 32, 3, 0);
					break;
				case 11:
					drawFrame(99, screenX, screenY, 33, !actor.facingRight ? 4 : 0);
					break;
				default:
					break;
				}
			}
		}
	}


    // physics
    private static void updateRopes() {
        for (int i = 0; i < ropeCount; i++) {
            boolean attached = (i == heldRope);
            int _i = i << 3;
            // Particle 0 is never integrated, so its fields hold rope data: c = length, d = grab
            // distance, e = squared segment length, f = tick the swing started, g = hook state.
            EffectData cell = ropePoints[_i];
            if (!attached && cell.y + cell.prevX < viewTop && cell.y > viewBottom) continue;
            if (attached) {
                int v = cell.prevY;
                if (v < 1024) v = 1024;
                // Swing phase grows with the ticks since cell.f, and faster for longer grab
                // distances. v is floored to 1024, so the factor is at least 21. Example: 100
                // ticks gives 16384*21*100/100000 = 344.
                int segmentAngle = (16384 * (20 + (v >> 10))) * (ropeTick - cell.swingStart) / 100000;
                // + binds tighter than &, so both sums wrap to the 512-step table. 128 is a
                // quarter turn, where the offset below points straight down. swingPhaseOffset 256 shifts
                // the phase by half a turn.
                int angle = 128 + (sineTable[swingPhaseOffset + segmentAngle & 0x1ff] * 65 >> 10) & 0x1ff;
                // the rope's second point follows the swing and the player hangs from it
                int dist = sineTable[angle] * cell.prevY;
                dist >>= 10;
                int angle2 = angle + 128 & 0x1ff;
                int dx = dist;
                int dy = (-sineTable[angle2] * cell.prevY >> 10);
                player.ropeX = ropePoints[_i + 1].x = cell.x + dy;
                player.ropeY = ropePoints[_i + 1].y = cell.y + dx;
                // offset to match the player's sprite to the cell
                player.ropeY += 1536;
                int oldframeIdx = sprites[0].frame;
                // Seven frames per 256 phase steps. Frame 6 hands over to action 72 instead of
                // being shown.
                sprites[0].frame = ((segmentAngle + 128) * 7 >> 8) % 7;
                if (sprites[0].frame >= 6 && activeIndex[0] != 72) {
                    changeAction(72);
                } else {
                    // sub-frame position within the swing animation
                    sprites[0].blend = (segmentAngle + 128) * 7 & 0xff;
                    if (activeIndex[0] != 72) updateFacing();
                    if (sprites[0].frame != oldframeIdx) sprites[0].prevFrame = oldframeIdx;
                    commitFrameChange(oldframeIdx);
                }
                // Moves the grab point 180 units per tick until it is 128 short of the rope's end.
                if (cell.prevY < cell.prevX - 128) {
                    cell.prevY += 180;
                    if (cell.prevY > cell.prevX - 128) cell.prevY = cell.prevX - 128;
                    // Only the rope below the grab point (c - d), plus half a tile, is shared by
                    // the seven segments.
                    cell.segLenSq = ((cell.prevX - cell.prevY + 512) / 7);
                    cell.segLenSq *= cell.segLenSq;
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
                EffectData p = ropePoints[_i + j];
                int x = p.x;
                int y = p.y;
				// 127/128 damping
                p.x += ((p.x - p.prevX) * 127) >> 7;
                p.y += ((p.y - p.prevY) * 127) >> 7;
				// apply gravity of 30
                p.y += 30;
                p.prevX = x;
                p.prevY = y;
            }
			// satisfy constraints (contraint = particle has the desired distance from its prior)
            for (int j = 0; j < 5; j++) {
                int _cutoff = cell.segLenSq;
                boolean firstHookedCell = true;
                for (int k = attached ? 2 : 1; k < 8; k++) {
                    if (k == 7) {
                        // The hook end uses a fixed squared length of 1 << 18, which is 512 units
                        // or half a tile, whatever the rope's length.
                        _cutoff = 1 << 17 << 1;
                    }
                    EffectData p1 = ropePoints[_i + k - 1];
                    EffectData p2 = ropePoints[_i + k];
                    // pull both particles towards the other to satisfy the constraint
                    int diffX = p2.x - p1.x;
                    int diffY = p2.y - p1.y;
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
                        p2.x += offsetX << 1;
                        p2.y += offsetY << 1;
                    } else {
                        p1.x -= offsetX;
                        p1.y -= offsetY;
                        p2.x += offsetX;
                        p2.y += offsetY;
                    }
                }
            }
        }
        ropeTick++;

        if (gameState != 1 || player.onRope) return;
        if (isGrounded(player)) {
            // Touching ground clears lastGrabbedRope, so the rope just left can be grabbed again. Until
            // then the loop below skips it.
            lastGrabbedRope = -1;
            return;
        }

        int playerX = player.renderX + player.renderOffX;
        int playerY = player.renderY + player.renderOffY;
        int i = 0;
        // i counts ropes and _i is each rope's first particle. Every path through the body must
        // advance i by hand.
        for (int _i = 0; i < ropeCount; _i += 8) {
            if (lastGrabbedRope == i) {
                i++;
                continue;
            }
            EffectData cell = ropePoints[_i];
            int dy = playerY - cell.y;
            // The player must be at least a quarter tile below the anchor and a quarter tile above
            // the rope's end.
            if (dy < 256 || dy > cell.prevX - 256) {
                i++;
                continue;
            }
            int j = 0;
            for (int index2 = _i; j < 7; j++, index2++) {
                // Tests the midpoint of each of the seven segments against a box of ±512 by ±768.
                int cellX = ropePoints[index2].x + ropePoints[index2 + 1].x >> 1;
                int cellY = ropePoints[index2].y + ropePoints[index2 + 1].y >> 1;
                if (absValue(playerX - cellX) < 512 && absValue(playerY - cellY) < 768) {
                    // In hook state 1, while sprites[0].k <= clock, the end snaps to the player
                    // and costs a charge with no grab. Otherwise the state becomes 2 and the grab
                    // goes ahead.
                    if (cell.hookState == 1) {
                        if (sprites[0].busyUntil <= clock) {
                            ropePoints[_i + 8 - 1].x = playerX;
                            ropePoints[_i + 8 - 1].y = playerY + 512;
                            // drawRope shows the alternate hook frame while f is ahead of
                            // ropeTick, here for 30 ticks.
                            cell.swingStart = ropeTick + 30;
                            hurtPlayer();
                            return;
                        }
                        cell.hookState = 2;
                        addScore(50);
                    }
                    heldRope = i;
                    lastGrabbedRope = i;
                    // The grab distance becomes dy - 512. dy is at least 256 here, so
                    // initSegment's straightening branch is never taken from this call.
                    initSegment(dy, i);
                    player.onRope = true;
                    player.ropeX = playerX;
                    player.ropeY = playerY + 1536;
                    // Leftward motion (q < 0) starts the swing half a turn out of phase.
                    swingPhaseOffset = player.velX < 0 ? 256 : 0;
                    if (activeIndex[0] != 71 && activeIndex[0] != 72) {
                        applyAction(player, -1);
                        player.attached = false;
                        changeAction(71);
                        commitFrameChange(-1);
                        resetKeys();
                        cellDirty = true;
                    }
                    showEvent(1);
                    return;
                }
            }
            i++;
        }
    }

    // updates the player's orientation to match
    // the swing direction of the rope
    private static void updateFacing() {
        if (heldRope == -1) return;
        int v = ropePoints[heldRope << 3].prevY;
        if (v < 1024) v = 1024;
        int segmentAngle = (16384 * (20 + (v >> 10))) * (ropeTick - ropePoints[heldRope << 3].swingStart) / 100000;
        // Facing is true only while the phase lies strictly between 0 and 255.
        player.facingRight = (segmentAngle + 128 + swingPhaseOffset & 0x1ff) > 0 && (segmentAngle + 128 + swingPhaseOffset & 0x1ff) < 255;
    }

    // adds a rope: {anchor x, anchor y, length, hook state}, coordinates in tiles
    private static void addRope(int anchorX, int anchorY, int length, int hookState) {
        int index2 = ropeCount << 3;
        // tile coordinates to fixed-point chain positions, the rope hangs straight down
        for (int j = 0; j < 8; j++) {
            // A tile is 1024 units, and +511 centres the rope in its tile. The previous position
            // equals the current one, so the rope starts at rest.
            ropePoints[index2 + j].x = (anchorX << 10) + 512 - 1;
            // Particles are spaced length/8 apart, so the last one starts at 7/8 of the length.
            // Example: length 4 gives y offsets 0, 512, ..., 3584.
            ropePoints[index2 + j].y = (anchorY << 10) + j * (length << 10) / 8;
            ropePoints[index2 + j].prevX = ropePoints[index2 + j].x;
            ropePoints[index2 + j].prevY = ropePoints[index2 + j].y;
            ropePoints[index2 + j].hookState = hookState;
        }
        // [0] = origin, also holds the rope's length and state
        ropePoints[index2].prevX = length << 10;
        ropePoints[index2].prevY = 0;
        // squared segment length used by the constraint solver
        ropePoints[index2].segLenSq = ((ropePoints[index2].prevX - ropePoints[index2].prevY) / 7);
        ropePoints[index2].segLenSq *= ropePoints[index2].segLenSq;
        ropePoints[index2].swingStart = ropeTick;
        ropePoints[index2].hookState = hookState;
        if (ropeCount < 15) {
            ropeCount++;
        }
    }

    // make chain snap towards
    // the hook latching point
    private static void initSegment(int prevState, int cellIdx) {
        if (cellIdx < 0) return;
        int index2 = cellIdx << 3;
        ropePoints[index2].prevY = prevState - 512;
        ropePoints[index2].segLenSq = ((ropePoints[index2].prevX - ropePoints[index2].prevY) / 7);
        ropePoints[index2].segLenSq *= ropePoints[index2].segLenSq;
        ropePoints[index2].swingStart = ropeTick;
        if (prevState == 0) {
            int x1 = ropePoints[index2].x;
            int y1 = ropePoints[index2].y;
            int x2 = ropePoints[index2 + 7].x;
            int y2 = ropePoints[index2 + 7].y;
            for (int j = 1; j < 7; j++) {
                ropePoints[index2 + j].x = ropePoints[index2 + j].prevX = x1 + (x2 - x1) * j / 8;
                ropePoints[index2 + j].y = ropePoints[index2 + j].prevY = y1 + (y2 - y1) * j / 8;
            }
        }
    }

    private static void drawRope() {
        for (int index2 = 0; index2 < ropeCount << 3; index2 += 8) {
            if (!(ropePoints[index2].x + ropePoints[index2].prevX < viewLeft) && !(ropePoints[index2].x - ropePoints[index2].prevX > viewRight)) {
                // Ropes whose span lies outside the band between viewTop and viewBottom are not
                // drawn.
                if (ropePoints[index2].y + ropePoints[index2].prevX < viewTop || ropePoints[index2].y > viewBottom) continue;
                // Subtraction binds before the shifts, so (world - camera) / 32 gives pixels and a
                // tile is 32 pixels.
                int x1 = ropePoints[index2].x - cameraX << 5 >> 10;
                int y1 = ropePoints[index2].y - cameraY << 5 >> 10;
                for (int j = 1; j < 8; j++) {
                    int x2 = ropePoints[index2 + j].x - cameraX << 5 >> 10;
                    int y2 = ropePoints[index2 + j].y - cameraY << 5 >> 10;
                    screenGraphics.setColor(11796274);
                    screenGraphics.drawLine(x1, y1, x2, y2);
                    x1 = x2;
                    y1 = y2;
                }
                drawFrame(131, ropePoints[index2].x - cameraX << 5 >> 10, ropePoints[index2].y - cameraY << 5 >> 10, 3, 0);
                switch (ropePoints[index2].hookState) {
                    case 0:
                        drawFrame(103, ropePoints[index2 + 8 - 1].x - cameraX << 5 >> 10, ropePoints[index2 + 8 - 1].y - cameraY << 5 >> 10, 3, 0);
                        break;

                    case 1: {
                        int animOffset = 0;
                        if (ropePoints[index2].swingStart > ropeTick) animOffset = 1;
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


    private static void updateProjectiles() {
        for (int i = 0; i < 5; i++) {
            if (!projectiles[i].active) continue;
            if (projectiles[i].expireTime < clock) {
                projectiles[i].active = false;
                continue;
            }
            int oldx = projectiles[i].x;
            int oldy = projectiles[i].y;
            int drag = 254;
            // Velocity keeps 254/256 each tick, then e and f are added as per-tick acceleration.
            projectiles[i].x += (((projectiles[i].x - projectiles[i].prevX) * drag) >> 8) + projectiles[i].accelX;
            projectiles[i].y += (((projectiles[i].y - projectiles[i].prevY) * drag) >> 8) + projectiles[i].accelY;
            projectiles[i].prevX = oldx;
            projectiles[i].prevY = oldy;
        }
        for (int i = 0; i < 5; i++) {
            if (!projectiles[i].active) continue;
            if (projectiles[i].x > mapCols << 10 || projectiles[i].y > mapRows << 10) {
                projectiles[i].active = false;
                continue;
            }
            if ((activeIndex[0] == 16) || invulnerableUntil != -1) continue;
            if (absValue(projectiles[i].x - player.renderX) < 512
                    && absValue(projectiles[i].y - (player.renderY - 1024)) < 800) {
                projectiles[i].active = false;

                hurtPlayer();
            }
        }
    }

    private static void drawProjectiles() {
        for (int i = 0; i < 5; i++) {
            if (!projectiles[i].active) continue;
            drawFrame(120,
                    projectiles[i].x - (cameraX + 3840) + 3840 << 5 >> 10,
                    projectiles[i].y - (cameraY + 5120) + 5120 << 5 >> 10,
                    3, 0);
        }
    }


    private static int fontForCode(int type) {
        switch (type) {
            case 1:
                return 1024;
            case 2:
                // Integer.MIN_VALUE + 1024.
                return -2147482624;
        }
        return 1 << 10;
    }

    private static int inlineIconFrame(int type) {
        if (type == 24) return 90;
        return 6;
    }

    private static int inlineImageSize(int code) {
        if (code == 1) return 0;
        if ((code >= 2 && code <= 4) || (code >= 3001 && code < 4000)) return 0;
        if (code == 5) return 0;
        if (code == 10) return getEntryWidth(8195) << 16 | getEntryHeight(8195);
        if (code > 10 && code < 100) {
            int index = inlineIconFrame(code);
            // inlineIconFrame is always positive, so codes 11..99 pack the width in the high 16
            // bits and height + 5 in the low 16.
            if (index > 0) return (getFrameWidth(index) << 16) | (getFrameHeight(index) + 5);
        } else if (code >= 1000 && code < 2000)
            return 0;
        return 0;
    }

    private static int actionDuration(int type) {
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
                showEvent(2);
                break;
            case 15:
                inputFlags |= 1;
                break;
            case 77:
                inputFlags |= 0x20;
                break;
            case 79:
                showEvent(5);
                break;
        }
        activeIndex[0] = type;
        // isAllowed reads actionTimer[0], so the timer must be set before the checks below.
        actionTimer[0] = actionDuration(type);
        if (!isAllowed(type)) {
            sprites[0].busyUntil = 0;
        }
        if ((actionTable[activeIndex[0] * 14 + 8] & 0x8000) != 0) {
            // This runs after actionDuration, so a derived duration uses v from before this reset.
            player.v = player.u;
        }
        if (actionTable[activeIndex[0] * 14 + 6] != -1) {
            int spriteIdx = actionTable[activeIndex[0] * 14 + 6];
            int actionSpeed = actionTimer[0];
            int interp = actionTable[activeIndex[0] * 14 + 7];
            sprites[0].mode = interp;
            sprites[0].duration = actionSpeed;
            sprites[0].frameCount = playerAnimFrames[spriteIdx];
            sprites[0].animId = spriteIdx + 1;
            if (!(sprites[0].mode == 0 || sprites[0].mode == 5 || sprites[0].mode == 6)) {
                sprites[0].frame = 0;
                sprites[0].elapsed = 0;
                sprites[0].mirrored = !player.facingRight;
            }
            if (sprites[0].mode == 1 || sprites[0].mode == 2 || sprites[0].mode == 9) {
                if (!(sprites[0].mode == 9 || sprites[0].mode == 10)) {
                    sprites[0].blend = 0;
                }
                if (sprites[0].relative == player.attached) {
                    sprites[0].anchorX = player.renderX + (sprites[0].relative ? player.renderOffX : 0);
                    sprites[0].anchorY = player.renderY + (sprites[0].relative ? player.renderOffY : 0);
                }
            }
            if (sprites[0].mode == 2 || sprites[0].mode == 10) {
                sprites[0].frame = (sprites[0].frameCount << 10) - 1;
            }
            sprites[0].relative = (actionTable[activeIndex[0] * 14 + 8] & 1) != 0;
            if ((actionTable[activeIndex[0] * 14 + 8] & 0x2000) != 0) {
                sprites[0].prevFrame = -1;
            }
            // reset frame index on orientation change to prevent buggy animation
            if ((actionTable[activeIndex[0] * 14 + 8] & 0x4000) != 0) {
                if (sprites[0].relative != sprites[0].wasRelative) {
                    sprites[0].prevFrame = -1;
                }
            }
            if (sprites[0].busyUntil > clock && !isAllowed(activeIndex[0])) {
                sprites[0].busyUntil = 0;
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
                    if (checkCondition(triggerA & 0xff)
                            && ((val = triggerA >> 8) == 0 || checkCondition(val & 0xff)
                            && ((val >>= 8) == 0 || checkCondition(val & 0xff)
                            && ((val >>= 8) == 0 || checkCondition(val & 0xff))))) {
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
        // targetCameraX and targetCameraY keep the requested position from before clamping.
        targetCameraX = x;
        cameraX = x;
        targetCameraY = y;
        cameraY = y;
        cameraVelocityY = 0;
        cameraVelocityX = 0;
        // 7680 by 10240 units is 240 by 320 pixels at 32 units per pixel. Y is limited only from
        // above.
        cameraX = clamp(cameraX, 0, (mapCols << 10) - 7680);
        cameraY = cameraY > (mapRows << 10) - 10240 ? (mapRows << 10) - 10240 : cameraY;
    }


    private static void loadLevel(int levelIndex, int skipCount) {
        short[] data;
        if (levelIndex < 9) {
            byte[] bytes;
            // Each level has three consecutive cursorIndexes entries from index 13. Levels below 9
            // are stored as bytes and widened to short with sign extension, so the -1 and -2
            // markers survive.
            data = new short[(bytes = loadResource(cursorIndexes[13 + levelIndex * 3], cursorIndexes[13 + (levelIndex * 3 + 1)], cursorIndexes[13 + (levelIndex * 3 + 2)], null)).length];
            for (int i = 0; i < bytes.length; i++) {
                data[i] = bytes[i];
            }
        } else {
            data = loadShortArray(cursorIndexes[13 + levelIndex * 3], cursorIndexes[13 + (levelIndex * 3 + 1)], cursorIndexes[13 + (levelIndex * 3 + 2)], null);
        }
        // Holds 40 (x, y, kind) triples; -1 in the x entry marks a free or taken slot.
        coinSlots = new int[120];
        for (int i = 0; i < coinSlots.length; i++) {
            coinSlots[i] = -1;
        }
        mapCols = data[0];
        mapRows = data[1];
        if (currentLevel == 1) {
            waterLevel = 38144;
        } else if (currentLevel == 4 || currentLevel == 5) {
            waterLevel = 22528;
        } else if (currentLevel >= 18 && currentLevel < 20) {
            waterLevel = 20480;
        } else {
            // Positions use 10 fractional bits (1024 per tile). A map 20 tiles high gives (20 + 1)
            // << 10 = 21504.
            waterLevel = (mapRows + 1) << 10;
        }
        itemSpots = new int[10];
        mapTiles = new short[mapCols * mapRows];
        // tile map is stored run-length encoded as (count - 1, value) pairs
        int pos = 2;
        int cell = 0;
        do {
            int run = data[pos++] + 1;
            short value = data[pos++];
            while (--run >= 0) {
                mapTiles[cell++] = value;
            }
        } while (cell < mapCols * mapRows);
        short segCount = data[pos++];
        for (int seg = 0; seg < segCount; seg++) {
            addRope(data[pos++], data[pos++], data[pos++], 0);
        }
        // skip the entries of earlier start points, each terminated by -1
        int scan = pos;
        while (skipCount > 0) {
            if (data[scan++] == -1) {
                skipCount--;
            }
        }
        startTileX = data[scan++];
        startTileY = data[scan++];
        doorX = -1;
        doorY = -1;
        // A -2 here means there is no roll/result pair, and both values stay -1.
        if (data[scan] != -2) {
            doorX = data[scan++];
            doorY = data[scan++];
        } else {
            scan++;
        }
        for (int k = 0; k < itemSpots.length; k++) {
            itemSpots[k] = -1;
        }
        int n = 0;
        // At most 10 values (5 x,y pairs) fit; a longer list overflows itemSpots.
        while (data[scan] != -2) {
            itemSpots[n++] = data[scan++];
        }
        scan++;
        // This is one less than the number of pairs: six values give 3 pairs and a count of 2, and
        // an empty list gives -1.
        itemSpotsLeft = (n >> 1) - 1;
        bonusY = -1;
        bonusX = -1;
        int[] spots = new int[10];
        int spotCount = 0;
        while (data[scan] != -2) {
            spots[spotCount++] = data[scan++];
        }
        scan++;
        // A bonus spot is placed only while this level's bit in bonusTakenLevels is clear.
        if (spotCount > 0 && (bonusTakenLevels & 1 << currentLevel) == 0) {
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
                                mapTiles[yy * mapCols + px] = 1;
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
                for (int e = 0; e < entityCount; e++) {
                    Entity actor;
                    if ((actor = entities[e]).minX == -2) {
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
                columnTop = new short[mapCols];
                for (int row = mapRows - 1; row >= 0; row--) {
                    for (int col = 0; col < mapCols; col++) {
                        short tileType;
                        switch (tileType = mapTiles[row * mapCols + col]) {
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
                    addRope(ax >> 10, ay >> 10, data[scan++] + 1, 1);
                    continue;
                case 1:
                case 2:
                    {
                        // The first kind of each pair moves left (negative speed), and the second
                        // moves right.
                        spawnEntity(2, 1, 1, ax, ay, kindCode == 1 ? -25 : 25, 0, 0, 0, -1, false, true, 0);
                        continue;
                    }
                case 3:
                case 4:
                    {
                        spawnEntity(0, 0, 3, ax + 512, ay, 0, 0, 0, data[scan++], -1, false, false, -1);
                        continue;
                    }
                case 5:
                    {
                        spawnEntity(2, 5, 2, ax, ay - 512, 0, 0, 20, 0, -1, true, false, 0);
                        continue;
                    }
                case 6:
                    {
                        spawnEntity(2, 0, 8, ax + 512, ay, 0, 0, 0, 0, -1, false, false, -1);
                        continue;
                    }
                case 7:
                case 8:
                    {
                        spawnEntity(1, 3, 11, ax, ay, kindCode == 7 ? -50 : 50, 0, 0, 0, -1, false, true, -1);
                        continue;
                    }
                case 9:
                    {
                        spawnEntity(0, 2, 9, ax, ay, (nextRandom() & 1) == 0 ? -35 : 35, 0, 0, data[scan++], -1, false, true,
                                -1);
                        continue;
                    }
                case 10:
                    {
                        spawnEntity(0, 2, 10, ax, ay, (nextRandom() & 1) == 0 ? -35 : 35, 0, 0, 0, -1, false, true, -1);
                        continue;
                    }
                case 11:
                case 12:
                    {
                        spawnEntity(1, 1, 7, ax, ay, kindCode == 11 ? -15 : 15, 0, 0, 0, -1, false, true, 0);
                        continue;
                    }
            }
        }
    }

    /**
     * Called by setupScreen(1) once goalX and goalY hold the stage's goal point in pixels (set
     * only on stages 2, 3 and 11, 0 elsewhere). No code reads anything it could place there, so
     * it places nothing.
     */
    private static void setupStageObjects() {
    }

    private static int tileAt(int x, int y) {
        if (x >= 0 && y >= 0 && x < mapCols && y < mapRows) {
            return mapTiles[y * mapCols + x];
        } else {
            // Off-map reads return -1, which differs from the empty tile 0.
            return -1;
        }
    }

    private static void updateScoreDisplay() {
        // Eases toward the target by 28/256 of the gap per call and snaps once within half a tile
        // (512). A gap of 10240 moves 1120.
        int target = score << 10;
        if (shownScore < target) {
            if (target - shownScore < 512) {
                shownScore = target;
            } else {
                shownScore = shownScore + ((target - shownScore) * 28 >> 8);
            }
        } else if (shownScore > target) {
            if (target - shownScore > -512) {
                shownScore = target;
            } else {
                shownScore = shownScore + ((target - shownScore) * 28 >> 8);
            }
        }
        // The HUD slides down from -51 and stays at 0 from levelTime 512 on; at 256 ticks it
        // sits at -26.
        if ((hudTop = (levelTime * 51 >> 9) - 51) > 0) {
            hudTop = 0;
        }
    }

    private static void drawHud() {
        int elapsed;
        // The label shows for 8192 ms, starting 1000 ms after goalReachedTime. Label 140 shows in the
        // first 4096 ms and label 141 in the second.
        if (goalReachedTime != -1 && goalCount != 0 && (elapsed = clock - goalReachedTime - 1000) >= 0 && elapsed < 8192) {
            int rel = elapsed;
            String label = textTable[140];
            if (rel >= 4096) {
                label = textTable[141];
            }
            int labelWidth = wrappedTextHeight(1024, label, 202);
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
            screenGraphics.setColor(16777215);
            drawWrappedText(1024, label, 19, rowY, 202, labelWidth);
        }

        screenGraphics.setColor(5905408);
        screenGraphics.fillRect(0, 0, 240, hudTop + 20 + 2);

        if (timeLimit > 0) {
            int remaining;
            int ratio;

            // Time left in 1/1024 units, clamped at 0. With half the time gone, ratio is 512 and
            // the bar is 60 of 120 px. The timeLimit > 0 test keeps the division safe.
            if ((ratio = ((remaining = timeLimit - levelTime) << 10) / timeLimit) < 0) {
                ratio = 0;
            }

            int barY = hudTop + (4 + getFontHeight(1024));
            screenGraphics.setColor(3355426);
            screenGraphics.fillRect(60, barY, 120, 5);
            screenGraphics.setColor(16776994);
            screenGraphics.fillRect(60, barY, 120 * ratio >> 10, 5);
        }

        if (bonusTaken) {
            int blinkDelta;
            // The bonus icon blinks 256 ms on and 256 ms off for the first 1500 ms, then stays on.
            if (((blinkDelta = clock - bonusTakenTime) > 1500) || ((blinkDelta >> 8 & 1) == 0)) {
                drawFrame(7, 216, hudTop + 4 - 1, 17, 0);
            }
        }

        int ammoCount = player.lives;
        int extra = 0;
        // While the post-hit cooldown runs, one extra life icon flickers, standing for the life
        // just lost.
        if (invulnerableUntil > clock) {
            if ((invulnerableUntil - clock & 0xff) < 127) {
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

        String scoreText = "" + (shownScore >> 10);
        int textX = 120 - (getTextWidth(1024, scoreText) >> 1);

        screenGraphics.setColor(16754174);
        drawText(1024, scoreText, textX, hudTop + 2, Graphics.TOP | Graphics.LEFT);

        drawText(1024, coinsCollected + "/" + goalCount, 0, 320, Graphics.BOTTOM | Graphics.LEFT);

        if ((waveEnemy >= 0) && (nextWaveTime > clock)) {
            drawPanel(0, 4, 240, 60, false);

            String menuStr = textTable[91 + waveEnemy];
            int textX2 = 120;

            setClipRect(0, 0, 240, 320);
            // text wider than the screen sways from side to side
            if (getTextWidth(1024, menuStr) > 240) {
                int shift = getTextWidth(1024, menuStr) + 2 - 240 >> 1;
                textX2 = 120 - (sineTable[currentTime >> 4 & 0x1ff] * shift >> 10);
            }
            drawText(1024, menuStr, textX2, 24, Graphics.TOP | Graphics.HCENTER);

            setClipRect(0, 0, 240, 320);
        }
    }

    private static void drawTitle() {
        int scale = 0;
        final int topY = loadingLevel ? 80 : 106;
        int w;
        int unit;
        int bottomY;
        int dots;

        if (!startupLoaded) {
            screenGraphics.setColor(16751382);
            screenGraphics.fillRect(0, 0, 240, 320);
        } else {
            scale = 1024;
            w = getTextWidth(1024, textTable[18] + "...") + 30;
            unit = getFontHeight(1024) / 3;
            bottomY = getFontHeight(1024) + unit;

            screenGraphics.setColor(16751382);
            screenGraphics.fillRect(0, 0, 240, 320);
            if (loadingLevel) {
                // The view text is laid out once, and the flag is then cleared so later frames
                // only repaint it.
                if (levelInfoPending) {
                    StringBuffer buffer = new StringBuffer();
                    // The level number line is shown only below level 20.
                    if (currentLevel < 20) {
                        buffer.append(replacePlaceholder(textTable[54], "" + (currentLevel + 1), 1));
                        buffer.append('\n');
                    }
                    buffer.append(textTable[levelInfo[currentLevel * 3]]);
                    prepareView(1024, buffer.toString(), 0, topY + bottomY, 240, 320 - (topY + bottomY), 12, 0, 8, true);
                    levelInfoPending = false;
                }

                drawPanel(120 - maxLineWidth / 2 - 6, topY, maxLineWidth + 12, bottomY + boxHeight, true);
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
                titleStr = titleStr + '.';
            }
            screenGraphics.setColor(16777024);
            // The text is centred on the width of the title plus one dot, so it does not jitter as
            // dots are added.
            drawText(scale, titleStr, 120 - getTextWidth(scale, textTable[18] + '.') / 2, topY, Graphics.TOP | Graphics.LEFT);
            if (loadingLevel) {
                screenGraphics.setColor(16752640);
                paintText(textFontId, textOriginX, textOriginY, scrollPos >> 10);
            }
        }
    }

    private static int countKind(int kind) {
        int count = 0;

        for (int idx = 0; idx < collectedCount; idx++) {
            if (collectedIds[idx] == kind) {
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
        int tileX = player.renderX + (player.renderOffX >> 1) >> 10;
        int tileY = player.renderY + (player.renderOffY >> 1) >> 10;
        int leftX = player.renderX >> 10;
        int topY = player.renderY >> 10;
        int slot;

        // Negative rows would index outside mapTiles.
        if (tileY < 0 || topY < 0) {
            return;
        }
        if (doorOpen && gameState == 1) {
            int dist;
            int hit = 0;
            if (tileX == doorX) {
                // A hit needs the player in one of the three rows ending at doorY, in
                // column doorX.
                if ((dist = doorY - tileY) >= 0 && dist < 3) {
                    hit = 1;
                }
            } else if (leftX == doorX && (dist = doorY - topY) >= 0 && dist < 3) {
                hit = 1;
            }
            if (hit != 0) {
                changeAction(3);
                applyAction(player, actionTable[activeIndex[0] * 14 + 9]);
                setupMotion(player, actionTable[activeIndex[0] * 14 + 2], actionTable[activeIndex[0] * 14 + 3], actionTable[activeIndex[0] * 14 + 4],
                        actionTable[activeIndex[0] * 14 + 5], actionDuration(activeIndex[0]));
                // State 3 lasts 800 ms from this point.
                gameState = 3;
                phaseDeadline = clock + 800;
                return;
            }
        }
        // While attacking, slot 0 is skipped. A slot is cleared when hit, so each pickup counts
        // once.
        slot = skipFirstDecoration ? 1 : 0;
        while (slot < 5) {
            int px;
            if ((px = itemSpots[slot << 1]) != -1) {
                int py = itemSpots[(slot << 1) + 1];
                if (tileX == px && tileY == py || leftX == px && topY == py) {
                    itemSpots[slot << 1] = -1;
                    itemSpotsLeft--;
                    if (currentLevel == 14) {
                        player.carrying = true;
                    }
                    addScore(50);
                    recordCoin();
                }
            }
            slot++;
        }
        if (!bonusTaken) {
            // The bonus spot covers its own tile and the tile above it.
            if (bonusX == tileX && (bonusY == tileY || bonusY - 1 == tileY) || bonusX == leftX && (bonusY == topY || bonusY - 1 == topY)) {
                bonusTaken = true;
                addScore(250);
                bonusTakenTime = clock;
                showEvent(3);
            }
        }
        if (mapTiles[tileY * mapCols + tileX] == 43) {
            hurtPlayer();
        }
        if (sprites[0].busyUntil > clock && sprites[0].attacking) {
            // Probes half a tile ahead in the facing direction, and reaches 1524 units either side
            // of an item's centre.
            int offs = player.facingRight ? 512 : -512;
            int probeX = player.renderX + offs + (player.renderOffX >> 1);
            int probeY = player.renderY + (player.renderOffY >> 1) >> 10;
            int probeX2 = player.renderX + offs;
            int probeY2 = player.renderY >> 10;
            for (int i = 0; i < 120; i += 3) {
                int cx;
                if ((cx = coinSlots[i]) != -1) {
                    int cy = coinSlots[i + 1];
                    int ck = coinSlots[i + 2];
                    if (absValue(probeX - ((cx << 10) + 512)) < 1524 && probeY == cy || absValue(probeX2 - ((cx << 10) + 512)) < 1524
                            && probeY2 == cy) {
                        if (ck < 2) {
                            // The index is the count before recordCoin increments it.
                            pickupStates[coinsCollected] = (byte) ck;
                            if (ck == 0) {
                                addScore(50);
                                recordCoin();
                            }
                        } else {
                            // Clears both cells that loadLevel made solid for a kind-2 entry.
                            mapTiles[cy * mapCols + cx] = 0;
                            mapTiles[(cy - 1) * mapCols + cx] = 0;
                        }
                        coinSlots[i] = -1;
                        sprites[0].attacking = false;
                        // Only one item is taken per call.
                        return;
                    }
                }
            }
        }
    }

    private static void showStageResult() {
        resultShown = true;
        // Only resultStep 0 uses the template. Otherwise the level and name replacements run on an
        // empty string.
        switch (resultStep) {
            case 0:
                resultText = replacePlaceholder(textTable[96], "" + score, 3);
                break;
            default:
                resultText = "";
                break;
        }
        resultText = replacePlaceholder(replacePlaceholder(resultText, "" + (currentLevel + 1), 1),
                textTable[levelInfo[currentLevel * 3]], 2);
        prepareView(1024, resultText, 12, 12, 240 - 12 * 2, 320 - 12 * 2, 0, 0, 12, true);
        setPendingSlot(-1, true);
    }

    private static int rewardKind(int col, int row) {
        // Row-major with 3 columns; (col 2, row 1) reads index 5.
        return rewardItems[row * 3 + col];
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
        if (doorOpen && goalCount > 0) {
            text = textTable[116];
        } else {
            // textTable has 147 entries, so this needs currentLevel below 30.
            text = textTable[117 + currentLevel];
        }
        prepareView(1024, text, 12, 12, 240 - 12 * 2, 320 - 12 * 2, 12, 6, 12, true);
        setPendingSlot(-1, true);
    }

    private static void showHelpPage(int index) {
        helpPage = index;
        // The strings are loaded before the table entry is read.
        loadStrings(4);
        prepareView(1024, textTable[index + 117], 0, 0, 240, 320 - (getFontHeight(0) << 1), 4, 4, 0, true);
        setPendingSlot(-1, true);
    }

    private static void drawPlayfield() {
        drawPanel(0, 0, 240, 320, false);
        paintText(textFontId, textOriginX, textOriginY, scrollPos >> 10);
        boolean hasPrev = false;
        // The back arrow also shows when scrolled within the first page.
        if (currentPage > 0 || scrollPos > 0) {
            hasPrev = true;
        }
        boolean hasNext = false;
        if (currentPage < pageTotal - 1) {
            hasNext = true;
        }
        drawScrollArrows(hasPrev, hasNext);
        drawSoftKeys(25, 5);
    }

    private static void failLevel() {
        if (player.carrying) {
            player.carrying = false;
        }
        gameState = 2;
        phaseDeadline = clock + 2000;
    }

    private static void hurtPlayer() {
        // Acts only when invulnerableUntil is -1. Further calls, such as while standing on tile 43, cost
        // no life until it is -1 again.
        if (invulnerableUntil == -1 && player.lives > 0) {
            vibrate(100);
            invulnerableUntil = clock + 1500;
            player.lives--;
            // Running out of lives starts state 2 with a 2000 ms deadline.
            if (player.lives <= 0) {
                failLevel();
            }
        }
    }

    
    /**
     * Called with key 0 once per tick and with a non-zero key for each input. Key calls only set
     * flags or change state, and they return before the per-tick simulation below.
     */
    private static void updateLevel(final int key) {
        switch (key) {
            case 1: {
                if (gameState != 0 && gameState != 4) {
                    lastPickupTime = clock - 3000;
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
                inputFlags |= 8 + (player.facingRight ? 32 : 16);
                break;
            }
            case 4: {
                inputFlags |= 4 + (player.facingRight ? 16 : 32);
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
                coinsCollected = goalCount;
                bonusTaken = true;
                for (int i = 0; i < entityCount; ++i) {
                    if (entities[i].active) {
                        final Entity object = entities[i];
                        if (object.type == 9) {
                            collectedIds[collectedCount] = object.value;
                            collectedCount++;
                        }
                    }
                }
                pushState(5);
                return;
            }
            case 9: {
                player.state = 1;
                hurtPlayer();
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
                initCamera(player.posX - 3840, player.posY - 5120);
            }
        }
        else if (gameState == 0) {
            if (key != 0) {
                changeAction(2);
                applyAction(player, actionTable[activeIndex[0] * 14 + 9]);
                setupMotion(player, actionTable[activeIndex[0] * 14 + 2], actionTable[activeIndex[0] * 14 + 3], actionTable[activeIndex[0] * 14 + 4], actionTable[activeIndex[0] * 14 + 5], actionDuration(activeIndex[0]));
                gameState = 1;
            }
            return;
        }
        // The attack key is 7 or the direction key the player is facing. An attack sets busyUntil
        // 420 ahead, and the next one needs clock past busyUntil + 50, so attacks start at least
        // 471 clock units apart.
        boolean attack = key == 7 || (key == 4 && player.facingRight) || (key == 3 && !player.facingRight);
        if (attack && isAllowed(activeIndex[0]) && sprites[0].busyUntil + 50 < clock) {
            sprites[0].busyUntil = clock + 420;
            sprites[0].attacking = true;
            sprites[0].hitEnabled = false;
        }
        // Everything below runs only on the per-tick call.
        if (key != 0) {
            return;
        }
        if (clock >= invulnerableUntil) {
            invulnerableUntil = -1;
        }
        if (gameState == 1) {
            // Level time advances a fixed 32 per tick, and the warning turns on once less than
            // 30000 remain.
            levelTime += 32;
            if (!timeWarning && timeLimit - levelTime < 30000) {
                timeWarning = true;
            }
            if (currentLevel != 15) {
                // goalReachedTime is set only on the first tick the score reaches the target; -1 means
                // not reached yet. On these levels a timeLimit of -1 means no limit.
                if (coinsCollected == goalCount && goalReachedTime == -1) {
                    goalReachedTime = clock;
                    doorOpen = true;
                }
                if (levelTime > timeLimit && timeLimit != -1) {
                    failLevel();
                }
            }
            else if (levelTime > timeLimit) {
                changeAction(3);
                applyAction(player, actionTable[activeIndex[0] * 14 + 9]);
                setupMotion(player, actionTable[activeIndex[0] * 14 + 2], actionTable[activeIndex[0] * 14 + 3], actionTable[activeIndex[0] * 14 + 4], actionTable[activeIndex[0] * 14 + 5], actionDuration(activeIndex[0]));
                gameState = 3;
                phaseDeadline = clock + 2500;
                return;
            }
        }
        // After the 2500 delay, levels below 20 go to state 5. From level 20 on, the level number
        // minus 20 selects event 10 onward, shown through state 9, whose pop sets hasNextLevel.
        if (gameState == 3 && phaseDeadline < clock) {
            if (currentLevel < 20) {
                pushState(5);
                return;
            }
            final int ending = currentLevel - 20;
            writeSavedScore(score);
            saveProgress();
            messageIndex = ending + 10;
            eventTime = clock;
            pushState(9);
            return;
        }
        // showEvent sets eventTime 500 ahead, so a queued event opens 500 clock units after it is
        // queued.
        if (messageIndex >= 0 && eventTime < clock) {
            pushState(8);
            return;
        }
        if (gameState == 2 && phaseDeadline < clock) {
            pushState(4);
            return;
        }
        // camera leads in the direction of the player's movement
        // World units are 1024 per tile and 32 per pixel, so 3840 and 5120 are half of the 240x320
        // screen. A velocity of 7464 shifts the view by half a screen width, and larger leads are
        // clamped.
        final int offsetX = player.velX * 3840 / 7464;
        final int offsetY = player.velY * 5120 / 7464;
        int leadX = clamp(offsetX, -3840, 3840);
        int leadY = clamp(offsetY, -5888, 5888);
        if (player.shakeUntil > clock) {
            int shakeStrength;
            // Shake strength is a 0..1024 factor. It stays full while at least 2500 remain, then
            // falls linearly to 0. For example, 1250 left gives (1250<<10)/5000<<1 = 512.
            if ((shakeStrength = (player.shakeUntil - clock << 10) / 5000 << 1) > 1024) {
                shakeStrength = 1024;
            }
            // The 512-entry sine table spans ±1024. The shake therefore reaches ±1920 units (60
            // px) horizontally and ±2560 (80 px) vertically, and it replaces the movement lead.
            // The +127 index shift is about a quarter period, so the two axes move out of phase.
            leadX = ((sineTable[clock >> 1 & 0x1FF] * shakeStrength >> 10) * 240 >> 12 << 10) / 32;
            leadY = ((sineTable[(clock >> 1) + 127 & 0x1FF] * shakeStrength >> 10) * 320 >> 12 << 10) / 32;
        }
        else if (activeIndex[0] == 71 || activeIndex[0] == 72) {
            leadY = 2560;
        }
        leadY -= 640;
        final int viewX = player.renderX - 3840 + leadX;
        final int viewY = player.renderY - 5888 + leadY;
        // X is clamped to the map on both sides; Y is clamped only against the bottom edge.
        targetCameraX = clamp(viewX, 0, (mapCols << 10) - 7680);
        targetCameraY = (viewY > (mapRows << 10) - 10240) ? ((mapRows << 10) - 10240) : viewY;
        final boolean outsideIntro = gameState != 4;
        final int capScale = 32768;
        final int gapX = targetCameraX - cameraX;
        final int gapY = targetCameraY - cameraY;
        // The camera follows like a spring. Each tick its velocity gains delta*400/65536
        // (delta*520/65536 vertically), capped at an eighth of the gap horizontally and a
        // sixteenth vertically. For a horizontal gap of 8000, that is +48 per tick with a cap of
        // 1000. capScale is 1.0 in 15-bit fixed point, so it leaves the cap unchanged. Shaking makes
        // the spring 16 times stiffer, and action 71 makes it twice as stiff.
        final int capX = (gapX >> 3) * capScale >> 15;
        final int capY = (gapY >> 3) * capScale >> 15;
        final int signX = (gapX < 0) ? -1 : 1;
        final int signY = (gapY < 0) ? -1 : 1;
        int stiffX = 400;
        int stiffY = 520;
        if (player.shakeUntil > clock) {
            stiffX = 6400;
            stiffY = 8320;
        }
        else if (activeIndex[0] == 71) {
            stiffX = 800;
            stiffY = 1040;
        }
        cameraVelocityX = clamp(cameraVelocityX + (gapX * stiffX >> 16), -capX * signX, capX * signX);
        cameraVelocityY = clamp(cameraVelocityY + (gapY * stiffY >> 16), -capY * signY >> 1, capY * signY >> 1);
        cameraX += cameraVelocityX;
        cameraY += cameraVelocityY;
        if (outsideIntro) {
            // Outside the intro, the camera is also held within 1920 units horizontally and 2560
            // vertically of its player-centred position, bounding how far the spring can lag.
            cameraX = clamp(cameraX, player.renderX - 3840 - 1920, player.renderX - 3840 + 1920);
            cameraY = clamp(cameraY, player.renderY - 5120 - 512 - 2560, player.renderY - 5120 - 512 + 2560);
        }
        // Map clamping runs last, so it overrides the player bounds. The view rectangle is one
        // screen: 7680 by 10240 units.
        cameraX = clamp(cameraX, 0, (mapCols << 10) - 7680);
        viewTop = cameraY = (cameraY > (mapRows << 10) - 10240) ? ((mapRows << 10) - 10240) : cameraY;
        viewBottom = cameraY + 10240;
        viewLeft = cameraX;
        viewRight = cameraX + 7680;
        updatePlayer();
        updateRopes();
        if (gameState != 2) {
            updateProjectiles();
        }
        updateAnimation(32768);
        if (entityCount > 0) {
            updateEntities(32);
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
            if (player.posY > waterLevel + 2048) {
                if (currentLevel != 4 && currentLevel != 5) {
                    hurtPlayer();
                    if (!underWater) {
                        underWater = true;
                    }
                }
                else if (player.posX >= 1024 && player.posX < 54272) {
                    hurtPlayer();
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
                if (!projectiles[i].active) {
                    projectiles[i].active = true;
                    kk = i;
                    break;
                }
                ++i;
            }
            final int i2 = kk;
            if (kk >= 0) {
                final Projectile projectile;
                (projectile = projectiles[i2]).prevX = k2;
                projectile.prevY = j;
                projectile.x = k2;
                projectile.y = j;
                projectile.expireTime = Integer.MAX_VALUE;
                projectile.accelY = 3;
                projectile.accelX = 2 + (nextRandom() & 0x3);
            }
            nextSpawnTime = clock + 2000 + nextRandom() % 1000;
        }
        checkCollisions();
        updateScoreDisplay();
    }
    
    /**
     * b adds the overlay: the start prompt in state 0, otherwise the HUD.
     */
    private static void paintLevel(final boolean showOverlay) {
        int waterVisible = 0;
        // Converts the surface to screen pixels (units / 32). The water overlay is drawn only when
        // the surface is above the bottom edge.
        if (waterLevel - cameraY << 5 >> 10 < 320) {
            waterVisible = 1;
        }
        if (stageRunning && player.shakeUntil > clock) {
            // flashPhase runs 0..2048 from the ±1024 sine, fading red and blue out while green fades in.
            final int flashPhase = sineTable[currentTime & 0x1FF] + 1024;
            final int flashColor = lerp(255, 0, flashPhase, 2048) << 16 | lerp(0, 255, flashPhase, 2048) << 8 | lerp(255, 0, flashPhase, 2048) & 0xFF;
            screenGraphics.setColor(flashColor);
        }
        else if (currentLevel < 8) {
            screenGraphics.setColor(5749711);
        }
        else if (currentLevel < 11) {
            screenGraphics.setColor(-288768);
        }
        else if (currentLevel < 12) {
            // timeUsed is the used fraction of the time limit on a 0..1024 scale, and timeUsed>>2 turns it
            // into a 0..256 weight.
            int timeUsed;
            if ((timeUsed = (levelTime << 10) / timeLimit) > 1024) {
                timeUsed = 1024;
            }
            // blend the sky colour as the level time runs out
            final int skyColorA = (16318464 * (256 - (timeUsed >> 2)) + 2031764 * (timeUsed >> 2) & ~0xFF00FF
                    | 20224 * (256 - (timeUsed >> 2)) + 5376 * (timeUsed >> 2) & 0xFF0000) >> 8;
            final int skyColorB = (16711680 * (256 - (timeUsed >> 2)) + 10420382 * (timeUsed >> 2) & ~0xFF00FF
                    | 58368 * (256 - (timeUsed >> 2)) + 256 * (timeUsed >> 2) & 0xFF0000) >> 8;
            screenGraphics.setColor(((skyColorA & 0xFF00FF) * 129 + (skyColorB & 0xFF00FF) * 127 & ~0xFF00FF
                    | (skyColorA & 0xFF00) * 129 + (skyColorB & 0xFF00) * 127 & 0xFF0000) >> 8);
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
                paintSprite(backgroundId, 0, 1, (sineTable[clock >> 3 & 0x1FF] * sineTable[126 + clock & 0x1FF] >> 5) + 32768, -(cameraX << 5 >> 10), -(cameraY << 5 >> 10), 1024, 0);
            }
            else if (currentLevel == 15) {
                drawSprite(backgroundId, 2, -(cameraX << 5 >> 10), -(cameraY << 5 >> 10), 1024, 0);
            }
            else {
                drawSprite(backgroundId, 0, -(cameraX << 5 >> 10), -(cameraY << 5 >> 10), 1024, 0);
            }
        }
        int hopPhase;
        // The bounce cycle is 2048 long: the first 1024 is rest, then hopPhase runs 0..1023. The sine
        // index hopPhase>>1 covers one full period. Taking the absolute value and scaling by (1024 -
        // hopPhase)/1024 gives two hops that decay from 32 px.
        if ((hopPhase = currentTime % 2048 - 1024) < 0) {
            hopPhase = 0;
        }
        int hopHeight;
        if ((hopHeight = (sineTable[hopPhase >> 1 & 0x1FF] << 5) * (1024 - hopPhase) >> 10 >> 10) < 0) {
            hopHeight = -hopHeight;
        }
        // decorations holds five (x, y) tile pairs, with x = -1 marking an empty slot. The +16
        // centres the frame in its 32 px tile, and slot 0 is skipped when skipFirstDecoration is
        // set.
        for (int spot = skipFirstDecoration ? 1 : 0; spot < 5; ++spot) {
            int x;
            if ((x = itemSpots[spot << 1]) != -1) {
                final int y = itemSpots[(spot << 1) + 1];
                final int screenX = (x << 5) + 16 - (cameraX << 5 >> 10);
                final int screenY = (y << 5) + 32 + 8 - (cameraY << 5 >> 10);
                int frameId;
                switch (currentLevel) {
                    case 2: {
                        frameId = ((spot == 0) ? 6 : (spot + 5));
                        break;
                    }
                    case 3: {
                        frameId = 6;
                        break;
                    }
                    case 4: {
                        frameId = spot + 6;
                        break;
                    }
                    case 6: {
                        frameId = 6;
                        break;
                    }
                    case 7: {
                        frameId = 6;
                        break;
                    }
                    case 8: {
                        frameId = 6;
                        break;
                    }
                    case 10: {
                        frameId = 6;
                        break;
                    }
                    case 13: {
                        frameId = 6;
                        break;
                    }
                    case 14: {
                        frameId = 84;
                        break;
                    }
                    case 18: {
                        switch (spot) {
                            case 0: {
                                frameId = 6;
                                break;
                            }
                            case 1: {
                                frameId = 6;
                                break;
                            }
                            case 2: {
                                frameId = 6;
                                break;
                            }
                            case 3: {
                                frameId = 6;
                                break;
                            }
                            case 4: {
                                frameId = 6;
                                break;
                            }
                            default: {
                                frameId = 0;
                                break;
                            }
                        }
                        break;
                    }
                    default: {
                        frameId = 0;
                        break;
                    }
                }
                drawFrame(frameId, screenX, screenY - hopHeight, 33, 0);
            }
        }
        // The bonus item bobs ±5 px and is hidden once it is taken.
        final int bonusBob = sineTable[clock >> 2 & 0x1FF] * 5 >> 10;
        if (!bonusTaken && bonusX != -1) {
            drawFrame(7, (bonusX << 5) + 16 - (cameraX << 5 >> 10), bonusBob + ((bonusY << 5) - (cameraY << 5 >> 10)) + 10, 3, 0);
        }
        // pickups holds 40 triples of tile x, tile y and type; x = -1 marks an empty slot.
        for (int slot = 0; slot < 120; slot += 3) {
            final int tileX;
            if ((tileX = coinSlots[slot]) != -1) {
                final int tileY = coinSlots[slot + 1];
                final int screenX = (tileX << 5) + 16 - (cameraX << 5 >> 10);
                int screenY = (tileY << 5) + 32 + 6 - (cameraY << 5 >> 10);
                switch (coinSlots[slot + 2]) {
                    case 0: {
                        if (currentLevel == 16) {
                            drawFrame(6, screenX, screenY, 33, 0);
                            break;
                        }
                        drawSprite(8194, 0, screenX, screenY, 1024, 0);
                        break;
                    }
                    case 1: {
                        drawFrame(6, screenX, screenY, 33, 0);
                        break;
                    }
                    case 2: {
                        screenY -= 10;
                        final int dx = tileX - (player.posX >> 10);
                        final int dy = tileY - (player.posY >> 10);
                        // This is the squared distance in whole tiles. Below 12, the wobble
                        // amplitude (12 - d)/4 ranges from 0 to 3. The mixed product then moves
                        // the frame up to 4 px sideways and 1 px vertically.
                        final int distSq = dx * dx + dy * dy;
                        // Type 2 draws two frames stacked 32 px apart.
                        for (int piece = 0; piece < 2; ++piece) {
                            int wobbleX = 0;
                            int wobbleY = 0;
                            // wobble when the player is close
                            if (distSq < 12) {
                                final int wobbleAmp = (12 - distSq << 5) / 32 / 4;
                                wobbleX = (sineTable[clock * 5 + slot * 60 * 3 + piece * 125 * 3 & 0x1FF] * wobbleAmp >> 10);
                                wobbleY = (sineTable[clock * 3 + slot * 109 * 3 + piece * 143 & 0x1FF] * wobbleAmp >> 10);
                                wobbleX *= wobbleY;
                                wobbleX /= 2;
                                wobbleY /= 3;
                            }
                            drawFrame(130, screenX + wobbleX, screenY + wobbleY, 3, 0);
                            screenY -= 32;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
        final int doorScreenX = (doorX << 5) - (cameraX << 5 >> 10);
        final int doorScreenY = (doorY << 5) + 32 - 8 - (cameraY << 5 >> 10);
        // The door uses image 8197 instead of 8196 while doorOpen is set.
        drawSprite(((doorOpen ? 1 : 0) + 8196), 0, doorScreenX, doorScreenY, 1024, 0);
        drawRope();
        drawActors();
        if (gameState == 4) {
            // Intro pan: the start point is the player's clamped view pushed 10 tiles (10240
            // units) toward the map centre, along the unit vector (toMidX, toMidY)/midDist at 1024 scale. It
            // eases back to the player view over 4000 clock units, then state 0 follows.
            final int viewX = clamp(player.posX - 3840, 0, (mapCols << 10) - 7680);
            final int viewY = (player.posY - 5120 > (mapRows << 10) - 10240) ? ((mapRows << 10) - 10240) : (player.posY - 5120);
            final int mapMidX = mapCols << 9;
            final int mapMidY = mapRows << 9;
            final int toMidX = mapMidX - viewX;
            final int toMidY = mapMidY - viewY;
            final int midDist = quickDistance(toMidX, toMidY);
            final int panOffsetX = (toMidX << 10) / midDist * 10;
            final int panOffsetY = (toMidY << 10) / midDist * 10;
            initCamera(easeOut(viewX + panOffsetX, viewX, clock, 4000), easeOut(viewY + panOffsetY, viewY, clock, 4000));
            if (clock > 4000) {
                gameState = 0;
            }
        }
        // scrollLock is reset on every frame the player is drawn. In state 2 the player is not
        // drawn.
        if (gameState != 2) {
            scrollLock = 0;
            drawPlayerLayer();
        }
        drawProjectiles();
        // Water is filled after actors and effects so it covers everything below the surface. On
        // levels 4 and 5 it is clipped to a 1694 px strip starting at world x 0. The surface waves
        // ±3 px and never starts above the top edge.
        if (waterVisible != 0) {
            screenGraphics.setColor(255);
            int clipX = 0;
            int clipWidth = 240;
            if (currentLevel == 4 || currentLevel == 5) {
                clipX = (-cameraX << 5 >> 10);
                clipWidth = 1694;
            }
            int surfaceY;
            if ((surfaceY = (waterLevel - cameraY << 5 >> 10) + (sineTable[clock / 3 & 0x1FF] * 3 >> 10)) < 0) {
                surfaceY = 0;
            }
            setClipRect(clipX, 0, clipWidth, 320);
            screenGraphics.setColor((currentLevel < 18) ? 3843203 : 1420727);
            screenGraphics.fillRect(0, surfaceY, 240, 320);
            setClipRect(0, 0, 240, 320);
        }
        if (showOverlay) {
            if (gameState == 0) {
                final int promptHeight = wrappedTextHeight(1024, textTable[115], 120);
                drawPanel(60, 32, 120, promptHeight, true);
                screenGraphics.setColor(16777215);
                drawWrappedText(1024, textTable[115], 60, 32, 120, promptHeight);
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
    private static void showEvent(final int eventId) {
        if ((shownEvents & 1 << eventId) == 0x0) {
            messageIndex = eventId;
            shownEvents |= 1 << eventId;
            eventTime = clock + 500;
        }
    }
    
    private static void closeEvent() {
        // Cleared before the menu returns, so the per-tick check in updateLevel does not reopen
        // the same event.
        messageIndex = -1;
        setPendingSlot(0, true);
    }
    
    /**
     * Empties the stack first, so the new state becomes the only entry, at index 1, with its clock
     * at index 0. Unlike pushState, clock is not reset here.
     */
    private static void setScene(final int screen) {
        while (stackTop > 0) {
            popState();
        }
        stackTop = 0;
        screenStack[0] = clock;
        screenStack[++stackTop] = screen;
        setupScreen(screen);
    }
    
    /**
     * Each push stores two entries, the current clock and then the new state id. So
     * screenStack[stackTop] is always the active state, and the slot below it holds the clock
     * to restore. Zeroing clock makes every deadline in the pushed state count from its entry.
     */
    private static void pushState(final int screen) {
        screenStack[++stackTop] = clock;
        screenStack[++stackTop] = screen;
        clock = 0;
        setupScreen(screen);
    }
    
    /**
     * Pops one state id and then its saved clock on each pass. Some states unwind further: 5 keeps
     * looping, and 4 and 9 recurse, so one call can remove several entries. State 1 drops every
     * level array and object reference so the level data can be garbage-collected.
     */
    private static void popState() {
        while (true) {
            final int n = screenStack[stackTop--];
            clock = screenStack[stackTop--];
            switch (n) {
                case 1: {
                    player = null;
                    actors[0] = null;
                    actors = null;
                    probeContact = null;
                    scaleTable = null;
                    tileFlagOffsets = null;
                    cellFlags = null;
                    surfaceSlopes = null;
                    surfaceClass = null;
                    dragTable = null;
                    surfaceSpeedLimits = null;
                    tileTypeFlags = null;
                    activeIndex = null;
                    actionTimer = null;
                    actionTable = null;
                    mapTiles = null;
                    itemSpots = null;
                    coinSlots = null;
                    mapCols = -1;
                    mapRows = -1;
                    columnTop = null;
                    pickupStates = null;
                    collectedIds = null;
                    cachedIndices = null;
                    entryHeap = null;
                    mapLoaded = false;
                    for (int j = 0; j < 120; ++j) {
                        ropePoints[j] = null;
                    }
                    ropePoints = null;
                    finishStage();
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
                    setPendingSlot(0, true);
                    return;
                }
                case 8: {
                    closeEvent();
                    return;
                }
                case 9: {
                    closeEvent();
                    hasNextLevel = true;
                    popState();
                    return;
                }
                default: {
                    return;
                }
            }
        }
    }


    private static void setupScreen(final int screen) {
        switch (screen) {
            case 1: {
                mapLoaded = false;
                if (backgroundId >= 0 && mapLoaded) {
                    cachedIndices = null;
                    entryHeap = null;
                    buildTileIndex(backgroundId);
                }
                ropePoints = new EffectData[120];
                for (int i = 0; i < 120; ++i) {
                    ropePoints[i] = new EffectData();
                    final EffectData effect = ropePoints[i];
                    effect.swingStart = 0;
                    effect.segLenSq = 0;
                    effect.prevY = 0;
                    effect.prevX = 0;
                    effect.y = 0;
                    effect.x = 0;
                    effect.hookState = 0;
                }
                ropeCount = 0;
                ropeTick = 0;
                // -1 in both head and tail marks the effect list as empty.
                heldRope = -1;
                lastGrabbedRope = -1;
                cellDirty = false;
                loadBlock(3, 77);
                if (currentLevel < 20) {
                    // Stages 0 to 19 map to a pair plus a variant, e.g. stage 7 gives (3, 1).
                    // Stages 20 and up use pair 0 with variant stage - 18, e.g. stage 22 gives (0,
                    // 4).
                    loadLevel(currentLevel >> 1, currentLevel & 1);
                }
                else {
                    loadLevel(0, currentLevel - 20 + 2);
                }
                if (backgroundId >= 0) {
                    buildTileIndex(backgroundId);
                    mapLoaded = true;
                }
                if (currentLevel != 2 && currentLevel != 3) {
                    if (currentLevel == 11) {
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
                activeIndex = new int[1];
                actionTimer = new int[1];
                activeIndex[0] = 0;
                actionTimer[0] = 0;
                inputFlags = 0;
                checkpointIndex = 0;
                actionTable = loadIntArray(13, 0, 5848, null);
                scaleTable = loadIntArray(14, 0, 48, null);
                tileFlagOffsets = loadIntArray(15, 0, 256, null);
                cellFlags = loadIntArray(16, 0, 968, null);
                surfaceSlopes = loadIntArray(17, 0, 72, null);
                surfaceClass = loadIntArray(18, 0, 72, null);
                dragTable = loadIntArray(19, 0, 16, null);
                surfaceSpeedLimits = loadIntArray(20, 0, 32, null);
                tileTypeFlags = loadIntArray(21, 0, 108, null);
                player = new Player();
                actors = new Actor[3];
                actors[0] = new Actor();
                actors[1] = new Actor();
                actors[2] = new Actor();
                killCount = 0;
                player.lives = 3;
                player.state = 0;
                actors[2].hit = false;
                actors[2].isFront = false;
                actors[2].kind = 0;
                actors[1].hit = false;
                actors[1].isFront = false;
                actors[1].kind = 0;
                actors[0].hit = false;
                actors[0].isFront = true;
                actors[0].kind = 0;
                player.motionKind = 0;
                player.gravity = 8800;
                player.scripted = false;
                player.targetVel = 0;
                player.slope = 0;
                player.offX = 0;
                player.offY = -1536;
                // Positions use 1024 units per tile, and the player starts one tile below the
                // start tile. The spawn fields copy this state for respawning.
                player.posX = startTileX << 10;
                player.posY = (startTileY << 10) + 1024;
                player.renderX = player.posX;
                player.renderY = player.posY;
                player.renderOffX = player.offX;
                player.renderOffY = player.offY;
                player.velX = 0;
                player.velY = 0;
                player.elapsed = 0;
                player.duration = 0;
                player.shakeUntil = 0;
                player.anchorY = 0;
                player.heldKeys = 0;
                player.facingRight = true;
                player.lockedFacing = false;
                player.motionArg1 = 0;
                player.groundSide = 0;
                player.groundSpeed = 0;
                player.pushX = 0;
                player.pushY = 0;
                player.boostX = 0;
                player.boostY = 0;
                player.motionArg2 = 0;
                player.motionArg3 = 0;
                player.prevVelX = 0;
                player.prevVelY = 0;
                player.moveX = 0;
                player.moveY = 0;
                player.startVel = 0;
                // 65536 is 1.0 in 16.16 fixed point.
                player.ramp = 65536;
                player.fade = 65536;
                player.attached = false;
                player.ropeX = 0;
                player.ropeY = 0;
                player.v = 0;
                player.carrying = false;
                player.onRope = false;
                player.actionValue = -1;
                // 0x3404 has bits 2, 10, 12 and 13 set, so the player starts without control on
                // those stages.
                if ((1 << currentLevel & 0x3404) != 0) {
                    player.facingRight = false;
                }
                changeAction(3);
                probeContact = new Actor();
                bonusTaken = false;
                pickupStates = new byte[40];
                coinsCollected = 0;
                goalCount = 0;
                // 0x24080 covers stages 7, 14 and 17. The next mask, 0x5355d, covers 0, 2, 3, 4,
                // 6, 8, 10, 12, 13, 16 and 18. Any stage not listed, other than 22, keeps
                // goalCount 0.
                if ((1 << currentLevel & 0x24080) != 0) {
                    goalCount = 1;
                }
                else if ((1 << currentLevel & 0x5355d) != 0) {
                    goalCount = 5;
                }
                else if (currentLevel == 22) {
                    goalCount = 3;
                }
                // Starts 3000 before time zero, so a check on time since the last pickup already
                // sees 3000 elapsed.
                lastPickupTime = -3000;
                collectedIds = new int[30];
                for (int i = 0; i < 30; ++i) {
                    collectedIds[i] = -1;
                }
                collectedCount = 0;
                skipFirstDecoration = currentLevel == 4;
                activeSwitch = -1;
                // The camera sits 3840 units left of and 5120 units above the player, i.e. 3.75
                // and 5 tiles.
                initCamera(player.posX - 3840, player.posY - 5120);
                // The saved score, converted to the 1024-unit scale for shownScore.
                score = readSavedScore();
                shownScore = score << 10;
                tickBacklog = 0;
                clock = 0;
                tickCount = 0;
                goalReachedTime = -1;
                // Bits 1, 5, 9, 11 and 19 are set, so auto-scroll is on for those stages only.
                // Java masks the shift count to five bits, so stage numbers must stay below 32 for
                // these masks to mean anything.
                doorOpen = (1 << currentLevel & 0x80a22) != 0;
                // Stage 0 gets hint 0, stage 2 gets -33 and every other stage gets -1.
                int hint = 0;
                if (currentLevel != 0) {
                    hint = currentLevel == 2 ? -33 : -1;
                }
                shownEvents = hint;
                invulnerableUntil = -1;
                gameState = 4;
                levelTime = 0;
                messageIndex = -1;
                underWater = false;
                // A track of -1 means the stage has no music.
                timeWarning = timeLimit == -1;
                return;
            }
            case 2: {
                showHelpPage(currentLevel);
                return;
            }
            case 4: {
                animStart = playTime;
                vibrate(100);
                return;
            }
            case 5: {
                int slot = 0;
                while (true) {
                    // each stage has up to three reward slots; a negative entry means none
                    final int base = currentLevel * 3;
                    int rewardCount = 0;
                    if (rewardItems[base] >= 0) {
                        ++rewardCount;
                    }
                    if (rewardItems[base + 1] >= 0) {
                        ++rewardCount;
                    }
                    if (rewardItems[base + 2] >= 0) {
                        ++rewardCount;
                    }
                    if (slot >= rewardCount) {
                        levelFlags[currentLevel] |= 1;
                        writeSavedScore(score);
                        // Backdating the start by 250 skips the slide-in phase that drawScreen
                        // runs while elapsed < 250, so the first results frame already uses the
                        // second animation.
                        resultStartTime = currentTime - 250;
                        if (bonusTaken) {
                            bonusTakenLevels |= 1 << currentLevel;
                        }
                        saveProgress();
                        // Stage 19 is the only stage with no next stage.
                        hasNextLevel = currentLevel != 19;
                        resultShown = false;
                        resultStep = 0;
                        animStart = clock;
                        showStageResult();
                        return;
                    }
                    int item;
                    int amount;
                    // An item is added only when its amount is positive, so the slot's flag bit
                    // stays clear for a zero or negative amount.
                    if ((amount = countKind(item = rewardKind(slot, currentLevel))) > 0) {
                        collected[item] += amount;
                        levelFlags[currentLevel] |= 1 << (slot + 1);
                    }
                    ++slot;
                }
            }
            case 6: {
                drawHelp();
                return;
            }
            case 7: {
                screenDone = false;
                stageRunning = false;
                initScreen();
                return;
            }
            case 8:
            case 9: {
                // Indices below 10 fill the template texts[99] from a pair of texts, e.g. index 3
                // uses texts[106] and texts[107]. Higher indices use a single text, e.g. 12 gives
                // texts[114].
                if (messageIndex < 10) {
                    messageText = textTable[99];
                    messageText = replacePlaceholder(messageText, textTable[100 + (messageIndex << 1)], 1);
                    messageText = replacePlaceholder(messageText, textTable[101 + (messageIndex << 1)], 2);
                }
                else {
                    messageText = textTable[102 + messageIndex];
                }
                prepareView(1024, messageText, 0, 0, 240, 320, 4, 4, 15, true);
                setPendingSlot(-1, true);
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
                paintLevel(active);
                return;
            }
            case 2: {
                drawPlayfield();
                return;
            }
            case 4: {
                int panelHeight = getFontHeight(1024) * 6;
                int panelTop;
                // The panel is six lines tall, centred and raised by one line. If that puts it
                // above the screen, it is pinned to the top and shrunk to 320 minus one line.
                if ((panelTop = (320 - panelHeight >> 1) - getFontHeight(1024)) < 0) {
                    panelTop = 0;
                    panelHeight = 320 - getFontHeight(1024);
                }
                int margin;
                // Horizontal slack around the prompt is clamped between 0 and two line heights.
                // Halving it for x keeps the panel centred.
                if ((margin = 240 - getTextWidth(1024, textTable[142]) - (getFontHeight(1024) << 1)) < 0) {
                    margin = 0;
                }
                else if (margin > getFontHeight(1024) << 1) {
                    margin = getFontHeight(1024) << 1;
                }
                drawPanel(margin >> 1, panelTop, 240 - margin, panelHeight, false);
                final int titleY = panelTop + panelHeight / 3 - getFontHeight(1024) / 2;
                screenGraphics.setColor(16716066);
                final String title = textTable[143];
                final int elapsed = playTime - animStart;
                final int baseY = titleY;
                final int targetY = titleY;
                int letterX = 120 - getTextWidth(1024, title) / 2;
                final int length = title.length();
                for (int i = 0; i < length; ++i) {
                    final String letter = title.substring(i, i + 1);
                    // pseudo-random start delay per letter
                    final int seed = i * 231 + 123;
                    final int hash = seed << 13 ^ seed;
                    final int delay = (hash * (hash * hash * 15731 + 789221) + 1376312589 & 0x7fffffff) % 670;
                    drawText(1024, letter, letterX,
                            baseY + easeCurve(targetY - baseY, 0, elapsed - delay, 150, 65536), Graphics.TOP | Graphics.LEFT);
                    letterX += getTextWidth(1024, letter);
                }
                final int promptY = panelTop + panelHeight - panelHeight / 3 - getFontHeight(1024) / 2;
                screenGraphics.setColor(7262214);
                drawText(1024, textTable[142], 120, promptY, Graphics.TOP | Graphics.HCENTER);
                setClipRect(0, 0, 240, 320);
                drawSoftKeys(1, 2);
                return;
            }
            case 5: {
                int elapsed;
                // The box slides in from x = -240 over 250 time units. After that the results text
                // is laid out on demand, since resultShown is cleared whenever resultStep
                // advances.
                if ((elapsed = currentTime - resultStartTime) < 250) {
                    moveTextTo(lerp(120 - (boxWidth >> 1), -240, elapsed, 250), boxY);
                }
                else {
                    if (!resultShown) {
                        showStageResult();
                    }
                    moveTextTo(easeCurve(240, 120 - (boxWidth >> 1), elapsed - 250, 400, 32768), boxY);
                }
                drawPanel(boxX, boxY - 6, boxWidth, boxHeight + 12, false);
                // scrollPos uses 1024 units per step, so it is shifted down before drawing.
                paintText(textFontId, textOriginX, textOriginY, scrollPos >> 10);
                final boolean canScrollUp = currentPage > 0 || scrollPos > 0;
                final boolean canScrollDown = currentPage < pageTotal - 1;
                drawScrollArrows(canScrollUp, canScrollDown);
                drawSoftKeys(25, -1);
                return;
            }
            case 6:
            case 8:
            case 9: {
                drawPanel(boxX, boxY, boxWidth, boxHeight, false);
                paintText(textFontId, textOriginX, textOriginY, scrollPos >> 10);
                final boolean canScrollUp = currentPage > 0 || scrollPos > 0;
                final boolean canScrollDown = currentPage < pageTotal - 1;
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
        if (stackTop >= 0) {
            final int screen = screenStack[stackTop];
            switch (screen) {
                case 1: {
                    updateLevel(key);
                    break;
                }
                case 2: {
                    // Keys 1 and 7 act as confirm and key 2 as back or skip. Key 10 rebuilds the
                    // current layout.
                    if (key != 1 && key != 7) {
                        if (key != 0) {
                            if (key == 10) {
                                showHelpPage(helpPage);
                                break;
                            }
                            if (key == 2) {
                                setPendingSlot(0, true);
                                finishStage();
                            }
                        }
                        break;
                    }
                    // Confirm turns pages first. Only on the last page does the intro give way to
                    // the stage screen.
                    if (currentPage < pageTotal - 1) {
                        nextPage(1);
                        break;
                    }
                    setPendingSlot(0, true);
                    popState();
                    pushState(1);
                    break;
                }
                case 4: {
                    if (key != 1 && key != 7) {
                        if (key == 2) {
                            popState();
                        }
                        break;
                    }
                    // A retry tears the level down before rebuilding it, because startLevel
                    // replaces screenStack and every pool. gameState and the camera are set
                    // afterwards so they override what startLevel leaves.
                    endLevel();
                    startLevel();
                    gameState = 0;
                    initCamera(player.renderX - 3840, player.renderY - 5120);
                    break;
                }
                case 5: {
                    if (key != 1 && key != 7) {
                        if (key == 10) {
                            prepareView(1024, resultText, 12, 12, 216, 296, 0, 0, 12, true);
                        }
                        break;
                    }
                    boolean close;
                    if (currentPage < pageTotal - 1) {
                        nextPage(1);
                        close = resultStep >= 2;
                    }
                    else if (resultStep >= 2) {
                        menuTimeout = currentTime;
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
                        popState();
                    }
                    break;
                }
                case 6:
                case 8:
                case 9: {
                    if (key != 1 && key != 7) {
                        if (key == 2) {
                            popState();
                            break;
                        }
                        switch (screen) {
                            case 6: {
                                if (key == 10) {
                                    drawHelp();
                                }
                                break;
                            }
                            case 8: {
                                if (key == 10) {
                                    prepareView(1024, messageText, 0, 0, 240, 320, 4, 4, 15, true);
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        break;
                    }
                    if (currentPage < pageTotal - 1) {
                        nextPage(1);
                        break;
                    }
                    // On the last page confirm is handled as key 2, which pops the screen.
                    handleKeyEvent(2);
                    break;
                }
                case 7: {
                    // The title screen ignores keys until screenDone is set.
                    if (screenDone) {
                        popState();
                    }
                    break;
                }
                default: {
                    // Screen ids with no case of their own close on confirm.
                    if (key != 1 && key != 7) {
                        break;
                    }
                    popState();
                    break;
                }
            }
            // The result is false only while the screen just handled is still on top.
            if (stackTop >= 0 && screenStack[stackTop] == screen) {
                return false;
            }
        }
        return true;
    }

    private static void startLevel() {
        setPendingSlot(0, true);
        loadStrings(3);
        tickCount = 0;
        clock = 0;
        tickBacklog = 0;
        levelInfoPending = true;
        // loadingLevel stays true while sprite sets and pools are built and the first screen is
        // pushed.
        loadingLevel = true;
        abortRequested = false;
        loadSpriteSheet(1);
        loadSpriteSheet(2);
        collisionMap = new byte[14080];
        entities = new Entity[100];
        rampContact = new Actor();
        for (int i = 0; i < 14080; ++i) {
            collisionMap[i] = 0;
        }
        for (int i = 0; i < 100; ++i) {
            entities[i] = new Entity();
            entities[i].active = false;
        }
        entityCount = 0;
        nextWaveTime = -1;
        lastWaveEnemy = -1;
        waveEnemy = -1;
        projectiles = new Projectile[5];
        for (int i = 0; i < 5; ++i) {
            projectiles[i] = new Projectile();
            projectiles[i].active = false;
        }
        nextSpawnTime = 0;
        screenStack = new int[16];
        stackTop = 0;
        if (currentLevel < 20) {
            // Stages below 20 show the intro (screen 2) only on the first run, because introSeen
            // stays true afterwards. Stages 20 and up go straight to screen 1 with screen 6
            // (the level text) pushed on top.
            pushState(2 - (introSeen ? 1 : 0));
        }
        else {
            pushState(1);
            pushState(6);
        }
        loadingLevel = false;
        introSeen = true;
    }

    private static void endLevel() {
        // Screens are popped while screenStack still exists, and it is nulled only after stackTop
        // reaches 0.
        while (stackTop > 0) {
            popState();
        }
        screenStack = null;
        for (int i = 0; i < 5; ++i) {
            projectiles[i] = null;
        }
        projectiles = null;
        rampContact = null;
        for (int i = 0; i < 100; ++i) {
            entities[i] = null;
        }
        entities = null;
        collisionMap = null;
        clearStrings(3);
        unloadSprites(1);
        unloadSprites(2);
    }

    private static void finishStage() {
        // Stops at stackTop 1, keeping the base entry and the first screen above it.
        // abortRequested is left for the level loop to act on.
        while (stackTop > 1) {
            popState();
        }
        abortRequested = true;
    }

    private static void redrawCurrent() {
        if (stackTop > 1) {
            // the stack holds screen ids paired with their saved timers; redraw the ones below the top
            final int savedTimer = clock;
            // Even indices hold a screen id and the next index holds that screen's saved timer.
            // Each lower screen is drawn with its own timer, then the clip is reset so it cannot
            // narrow the next one.
            for (int i = 2; i < stackTop; i += 2) {
                clock = screenStack[i + 1];
                drawScreen(screenStack[i], false);
                setClipRect(0, 0, 240, 320);
            }
            // The live timer is restored before the top screen draws, so only the top screen uses
            // the current value.
            clock = savedTimer;
        }
        drawScreen(screenStack[stackTop], true);
    }

    public GameScreen() {
        // false keeps GameCanvas key events delivered to keyPressed and similar callbacks.
        super(false);
        ScreenHolder.attach(this);
    }

    public GameScreen(final GameMidlet application) {
        super(false);
        ScreenHolder.attach(this);
        app = application;
        instance = this;
        this.setFullScreenMode(true);
        // The thread is created here but not started.
        gameThread = new Thread(this);
    }
}
