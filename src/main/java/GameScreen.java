import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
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
    private static byte mData[] = new byte[58680];
    private static int buf[];
    private static Image imgs[] = new Image[373];
    private static int frameTransforms[] = new int[373];
    private static int bufferWidth, bufferHeight;
    private static int transformBuf[];
    /**
     * Proportional bold in small, medium and large sizes. font4 is system plain small.
     */
    private static Font mainFont = Font.getFont( 64, 1, 8 );
    private static Font font2 = Font.getFont( 64, 1, 0 );
    private static Font font3 = Font.getFont( 64, 1, 16 );
    private static Font font4 = Font.getFont( 0, 0, 8 );
    private static int fontState;
    private static int lastFontID = -1;
    private static int lastG = -1;
    private static Graphics graphics = null;
    private static int regionX, regionY, regionWidth, regionHeight;
    private static int frameTick;
    private static int currentTime;
    private static int playTime;
    private static int fps;
    private static boolean blink;
    private static int oldBlinkTIme;
    private static boolean timerFlag;
    private static int bestScore2;
    private static int levelProgress;
    private static int fpsCnt;
    private static int avgFrameTime;
    private static int lastX;
    private static int[] debugTimers = new int[4];
    private static byte[] mOptionsData;
    private static byte[] mRandomData;
    private static short[] gameConstants;
    private static int[] stateTable;
    private static boolean mStartedPainting;
    private static boolean paused;
    private static boolean mIsLoading;
    private static int m_loadingScreenPasses;
    private static DataInputStream m_jarInput;
    private static String[] texts = new String[147];
    private static int[] slotValues = new int[20];
    private static boolean[] flags = new boolean[110];
    private static boolean[] slotFlags = new boolean[20];
    private static int menuIndex = 0;
    private static boolean menuOpen;
    private static Graphics graphics2;
    private static boolean laidOut = false;
    private static boolean mFramePainted;
    private static ByteArrayOutputStream mEncodingData;
    private static DataOutputStream mEncoder;
    private static ByteArrayInputStream mPreviousData;
    private static DataInputStream mDecoder;
    private static boolean mDebugger;
    private static boolean mMusic;
    private static boolean mSound;
    public static boolean mBlockInput;
    private static boolean autoScroll;
    private static GameMidlet main;
    public static Thread t_midlet;
    private static GameScreen instance;
    private static int runState;
    private static Object lock = new Object();
    private static boolean screenReady;
    private static boolean repaintPending;
    private static boolean inGame;
    private static boolean pauseMenuShown;
    private static boolean exitPending;
    private static boolean resumePending;
    private static int eT;
    private static String message;
    private static int[] entryValues = new int[5];
    private static int[] entryTypes = new int[5];
    private static int[] stats = new int[23];
    private static int cursorX;
    private static int cursorY;
    private static int selection;
    private static int listTop;
    private static int listSize;
    private static int pageIndex;
    private static int itemCount;
    private static int textOffset;
    private static int textLines;
    private static int lineHeight;
    private static int scrollPos;
    private static int scrollMax;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    private static int popupTimer;
    private static int popupState;
    private static int titleState;
    private static int titleTimer;
    private static String statusText;
    private static short[] mapData = new short[2400];
    private static short[] layerData = new short[400];
    private static short[] objectData = new short[200];
    private static int mapWidth;
    private static int mapHeight;
    private static int tileWidth;
    private static int tileHeight;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int cameraX;
    private static int cameraY;
    private static int targetX;
    private static int targetY;
    private static int shakeX;
    private static int shakeY;
    private static String levelName;
    private static boolean levelReady;
    private static int levelIndex;
    private static int levelCount;
    private static int stageIndex;
    private static int waveIndex;
    private static int waveTimer;
    private static int spawnTimer;
    private static int spawnCount;
    private static int enemyCount;
    private static int killCount;
    private static int score;
    private static int lives;
    private static int energy;
    private static int bonusTimer;
    private static int comboCount;
    private static int comboTimer;
    private static boolean gameOver;
    private static short[][] animations;
    private static int[] keyStates = new int[12];
    private static int lastKey;
    private static short[] frameTable;
    private static short[] sequenceTable;
    private static Random mRandom;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static int heroX;
    private static int heroY;
    private static int heroSpeedX;
    private static int heroSpeedY;
    private static int heroState;
    private static int heroTimer;
    private static int[] collisionBox;
    private static byte npcFlags[];
    private static boolean onGround;
    private static boolean jumping;
    private static boolean falling;
    private static int[] triggerList;
    private static int triggerCount;
    private static int triggerIndex;
    private static int triggerTimer;
    private static short[] tileFlags;
    private static Sprite m_monsters[];
    private static Actor m_monster;
    private static Player m_hero;
    private static Actor m_seq_monsters[];
    private static int[] shotX;
    private static int[] shotY;
    private static int[] shotSpeedX;
    private static int[] shotSpeedY;
    private static int[] shotType;
    private static int[] shotTimer;
    private static int[] shotOwner;
    private static int[] shotState;
    private static Entity[] entities;
    private static int entityCount;
    private static byte mItemsData[];
    private static int itemIndex;
    private static int itemX;
    private static int itemY;
    private static Actor m_boss;
    private static Element[] elements;
    private static int elementCount;
    private static int elementIndex;
    private static int doorX;
    private static int doorY;
    private static int doorState;
    private static boolean doorOpen;
    private static Block[] blocks;
    private static int blockCount;
    private static int blockIndex;
    private static int blockTimer;
    private static int[] effectX;
    private static int[] effectY;
    private static int[] effectTimer;
    private static int effectCount;
    private static int fadeLevel;
    private static int fadeSpeed;
    private static int fadeTarget;
    private static int flashTimer;
    private static int flashColor;
    private static int hudX;
    private static int hudY;
    private static int hudWidth;
    private static int hudHeight;
    private static int hudState;
    private static int hudTimer;
    private static short[] hudData;
    private static int bestScore;
    private static int totalScore;
    private static int bonusScore;
    private static int timeBonus;
    private static int levelTime;
    private static int levelTimer;
    private static int[] scoreDigits;
    private static int dialogX;
    private static int dialogY;
    private static int dialogLines;
    private static int[] dialogLineStarts;
    private static int dialogPage;
    private static short[] dialogData;
    private static int dialogIndex;
    private static int dialogTimer;
    private static int typeTimer;
    private static int typeCount;
    private static int loadStep;
    private static int loadTotal;
    private static int lastThrottleTime;
    private static int throttleCount;
    private static boolean loadFinished;
    private static int soundIndex;
    private static byte[] mPlayerData;
    private static int mSoundDelay;
    private static int mSoundVolume;
    private static int mFrameTime;
    private static int mHideAnim;
    private static boolean pendingCancel;
    private static int[] levelIds;
    private static int mCampaignState;
    private static int mAnimOffset;
    private static int unlockedCount;
    private static int selectedLevel;
    private static boolean mLevelLoaded;
    private static String mPendingSound;
    private static int[] unlockFlags;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuItemHeight;
    private static int menuTop;
    private static int menuCount;
    private static boolean menuScrolling;
    private static int optionIndex;
    private static int optionCount;
    private static int optionValue;
    private static int optionTimer;
    private static boolean messageShown;
    private static boolean bSound;
    private static boolean vibrate;
    private static String promptText;
    private static int promptX;
    private static int promptY;
    private static int promptWidth;
    private static int promptHeight;
    private static int promptState;
    private static int promptTimer;
    private static short[] bonusTable;
    private static boolean bonusActive;
    private static int[] bonusValues;
    private static int bonusCount;
    private static boolean demoMode;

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
    private static int findFrame( int id, int t )
    {
        // The scan returns i + 1 as soon as frameTransforms[i] matches t, which is the copy with
        // that transform. If no copy matches, it stops on the 15 marker and returns that slot,
        // which is the last copy.
        int i = gameConstants[id + 43];
        if( t != 0 )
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
            while( t2 != t );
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
                int i1 = m_jarInput.readByte();
                if( i1 < 0 )
                {
                    i1 += 256;
                }
                palettes = new short[i1][];
                for( int j = 0; j < i1; ++j )
                {
                    int l = m_jarInput.readByte();
                    if( l < 0 )
                    {
                        l += 256;
                    }
                    palettes[j] = new short[l];
                    // Entry 0 is never read and stays 0. Index 0 is drawn transparent, so its
                    // colour is never used.
                    for( int l2 = 1; l2 < l; ++l2 )
                    {
                        palettes[j][l2] = m_jarInput.readShort();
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
            int i1 = m_jarInput.readUnsignedShort();
            int j1 = m_jarInput.readUnsignedShort();
            int l1 = m_jarInput.readUnsignedByte();
            // 255 marks raw 32-bit ARGB pixels, any other value is a palette index
            int i2 = l1 == 255 ? i1 << 2 : i1;
            // The stream holds one byte per pixel for palette frames and four for raw frames.
            // Either way the data must fit in the 58680 bytes of mData, so a raw 120x120 frame
            // (57600 bytes) fits.
            readFully( 0, i2 * j1, mData );
            boolean flag = false;
            buf = new int[i1 * j1];
            bufferWidth = i1;
            bufferHeight = j1;
            transformBuf = buf;
            int k6;
            if( l1 == 255 )
            {
                flag = true;
                for( k6 = 0; k6 < i1 * j1; k6++ )
                {
                    // Raw pixels are stored as B, G, R, A bytes. The masks strip the sign
                    // extension of each byte.
                    buf[k6] = (mData[( k6 << 2 ) + 3] << 24) & 0xff000000 | mData[( k6 << 2 ) + 2] << 16 & 0x00ff0000 | mData[( k6 << 2 ) + 1] << 8 & 0x0000ff00 | mData[( k6 << 2 ) + 0] << 0 & 0x000000ff;
                }

            }
            else
            {
                for( k6 = 0; k6 < i1 * j1; k6++ )
                {
                    int j5 = mData[k6] & 0xff;
                    int j6 = palettes[l1][j5];
                    buf[k6] = 0;
                    if( j5 != 0 )
                    {

                        // Expands RGB565 into opaque ARGB. The masks also drop the sign bits of
                        // negative shorts. Example: 0xF800 becomes 0xFFF80000.
                        buf[k6] = (j6 << 3) & 0xf8 | (j6 << 5) & 0xfc00 | (j6 << 8) & 0xf80000 | 0xff000000;

                    }
                    else
                    {
                        flag = true;
                    }
                }
            }
            // The alpha flag is always set for raw frames, and for palette frames only when some
            // pixel uses index 0.
            imgs[id] = Image.createRGBImage( buf, i1, j1, flag );
            int k2 = i1 * j1;
            int l4 = m_jarInput.readByte();

            // Only the low 4 bits count copies, so a frame has at most 15 transformed copies. The
            // value 15 itself also serves as the end marker.
            l4 &= 15;
            if( l4 > 0 )
            {
                for( int k4 = 0; k4 < l4; k4++ )
                {
                    // A fresh buffer for each copy, because createRGBImage is handed this array.
                    transformBuf = new int[k2];
                    byte b1;
                    // Codes 1, 3, 6 and 7 swap width and height, so the copy is built with the
                    // dimensions exchanged.
                    boolean flag1 = ( b1 = m_jarInput.readByte() ) == 1 || b1 == 3 || b1 == 7 || b1 == 6;
                    switch( b1 )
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

                    if( !flag1 )
                    {
                        imgs[id + 1] = Image.createRGBImage( transformBuf, i1, j1, flag );
                    }
                    else
                    {
                        imgs[id + 1] = Image.createRGBImage( transformBuf, j1, i1, flag );
                    }
                    // The code is stored one slot before the copy it describes: frameTransforms[k]
                    // names the transform of imgs[k + 1]. findFrame relies on this offset.
                    frameTransforms[id] = b1;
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
        graphics2.drawImage( imgs[i], x1, y1, 0 | 0 );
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
        Graphics g = graphics2;
        int vFontId = aFont & 127;
        int vOldId = vFontId & 127;
        // The font is set again when the Graphics, the frame or the font id changes.
        if( ( ( graphics != g ) || ( lastG != frameTick ) ) || ( lastFontID != vOldId ) )
        {
            graphics = g;
            lastG = frameTick;
            lastFontID = vOldId;
            g.setFont( getFont( vOldId ) );
        }
        int vColor = 0;
        vColor = graphics2.getColor();
        graphics2.setColor( 0 );
        // flag 1024 draws a black outline behind the text
        if( ( aFont & 1024 ) != 0 )
        {
            graphics2.drawString( aString, aX - 1, aY, anAnchor );
            graphics2.drawString( aString, aX, aY - 1, anAnchor );
            graphics2.drawString( aString, aX + 1, aY, anAnchor );
            graphics2.drawString( aString, aX, aY + 1, anAnchor );
        }
        graphics2.setColor( vColor );
        graphics2.drawString( aString, aX, aY, anAnchor );
    }

    private static int getTextWidth( int vFontId, String vText )
    {
        Font vFont = getFont( vFontId );
        return vFont.stringWidth( vText );
    }

    private static Font getFont( int aFontID )
    {
        Font vFont = null;
        int i = aFontID & 127;
        switch( i )
        {
            case 0:
                return mainFont;
            case 1:
                return font2;
            case 2:
                return font3;
            case 16:
                return font4;
        }
        return vFont;
    }

    private static int getFontHeight( int aFontID )
    {
        int i = aFontID & 127;
        switch( i )
        {
            case 0:
                return mainFont.getHeight();
            case 1:
                return font2.getHeight();
            case 2:
                return font3.getHeight();
            case 16:
                return font4.getHeight();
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
        graphics2.setClip( regionX, regionY, regionWidth, regionHeight );
    }

    private static void drawHLine( int x1, int y, int x2 )
    {
        if( x2 < x1 )
        {
            int i = x1;
            x1 = x2;
            x2 = i;
        }
        graphics2.fillRect( x1, y, x2 - x1, 1 );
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
        fpsCnt = 0;
        fps = 0;
        playTime = 0;
        timerFlag = false;
        // Times are kept relative to lastX so they fit in an int.
        currentTime = (int)System.currentTimeMillis() - lastX;
        for( int i = 0; i < 4; i++ )
        {
            debugTimers[i] = 0;
        }

        blink = true;
        oldBlinkTIme = 0;
    }

    private static void updateTimer()
    {
        frameTick++;
        levelProgress = currentTime;
        bestScore2 = (int)System.currentTimeMillis() - lastX;
        int delta2 = bestScore2 - levelProgress;
        for( int i = 0; i < 3; i++ )
        {
            debugTimers[i] = debugTimers[i + 1];
        }

        debugTimers[3] = bestScore2;
        if( fpsCnt < 4 )
        {
            fpsCnt++;
        }

        if( fpsCnt > 1 )
        {
            // Averages the frame time over up to the last three intervals. Example: stamps 100,
            // 130, 160 and 200 give (200 - 100) / 3 = 33.
            avgFrameTime = ( bestScore2 - ( debugTimers[4 - fpsCnt] ) ) / ( fpsCnt - 1 );
        }
        else
        {
            avgFrameTime = 0;
        }

        fps = currentTime;
        currentTime += avgFrameTime;
        // Moves the smoothed clock a quarter of the way toward the real time. Example: at 1033
        // with a real time of 1045, it steps 3, to 1036.
        int newDelta = ( bestScore2 - currentTime ) >> 2;
        currentTime += newDelta;
        fps = currentTime - fps;
        // A clock jump of more than a second is treated as a 10 ms step, so a pause or clock
        // change does not dump one huge step into the game.
        if( ( delta2 < -1000 ) || ( delta2 > 1000 ) )
        {
            fps = 10;
        }

        if( fps < 0 )
        {
            fps = 0;
        }

        if( mMusic )
        {
            playTime += fps;
        }

        // Toggles blink once more than 300 ms have passed since the last toggle.
        if( ( currentTime - oldBlinkTIme ) > 300 )
        {
            blink = !blink;
            oldBlinkTIme = currentTime;
        }

    }

    private static void saveOptions()
    {
        writeRecord( "ropt", mOptionsData );
    }

    private static void throttleFrame( int a1, int a2 )
    {
        if( !mStartedPainting )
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
        if( inGame && !pauseMenuShown )
        {
            // Fakes a key press to bring up the pause menu when the screen is hidden in game.
            instance.keyPressed( gameConstants[18] - 50 );
        }
        if( mMusic )
        {
            mMusic = false;
            initScreen();
        }
        mBlockInput = true;
    }

    public final void showNotify()
    {
        resetKeys();
        autoScroll = true;
        if( inGame && !pauseMenuShown )
        {
            instance.keyPressed( gameConstants[18] - 50 );
        }
        mBlockInput = false;
    }

    private static byte[] readRecord( String a1 )
    {
        RecordStore rs = null;
        byte[] abyte0 = null;
        try
        {
            // Without create, a missing store throws, and the method returns null. Data always
            // lives in record 1.
            rs = RecordStore.openRecordStore( a1, false );
            abyte0 = rs.getRecord( 1 );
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
        return abyte0;
    }

    private static boolean writeRecord( final String a1, final byte[] data )
    {
        RecordStore rs = null;
        boolean success = true;
        try
        {
            // If opening fails, rs stays null and the write step below throws and is caught, so
            // false is returned.
            rs = RecordStore.openRecordStore( a1, true );
        }
        catch( Exception ex )
        {
            success = false;
        }
        try
        {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bos.write( data, 0, data.length );
            byte[] abyte1 = bos.toByteArray();
            // The first add into a new store gets record id 1, and later writes overwrite it.
            if( rs.getNumRecords() == 0 )
            {
                rs.addRecord( abyte1, 0, abyte1.length );
            }
            else
            {
                rs.setRecord( 1, abyte1, 0, abyte1.length );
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

    private static void deleteRecordStore( String a1 )
    {
        try
        {
            RecordStore.deleteRecordStore( a1 );
        }
        catch( Exception _ex )
        {
        }
    }

    private static void deleteAllRecords()
    {
        // Deletes every store of this suite, ignoring failures, and then ends the midlet.
        final String[] stores = RecordStore.listRecordStores();
        for( int i = 0; i < stores.length; i++ )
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
        if( m_jarInput != null )
        {
            try
            {
                m_jarInput.close();
            }
            catch( Exception exception )
            {
            }
            m_jarInput = null;
        }
    }

    private static void openResource( final String a1, final long a2 )
    {
        try
        {
            throttleFrame( 4, ( int )a2 );
            // m_jarInput is shared, so the previous resource is closed before a new one replaces
            // it.
            closeResourceStream();
            long n = a2;
            final InputStream resourceAsStream = instance.getClass().getResourceAsStream( "/" + a1 );
            final DataInputStream dataInputStream = new DataInputStream( resourceAsStream );
            // skip may skip fewer bytes than asked, so it repeats until the offset is reached.
            while( n > 0L )
            {
                n -= dataInputStream.skip( n );
            }
            m_jarInput = dataInputStream;
        }
        catch( Exception _ex )
        {
        }
    }

}
