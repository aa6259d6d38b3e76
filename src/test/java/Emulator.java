import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game as the host does: MicroEmulator starts GameMidlet from the built classes,
 * headless, in this process (record stores in memory). Fields of GameScreen are read and set
 * through the class that the emulator loaded.
 */
final class Emulator
{
    /**
     * Key codes as the emulated device sends them; keyDown is indexed by code + 50, so FIRE (-5)
     * is keyDown[45].
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static Displayable screen;

    private Emulator()
    {
    }

    static void start() throws Exception
    {
        // Loads GameMidlet from target/classes, so the main classes must be built before the tests
        // run; the 240x320 size matches paint().
        Headless.main( new String[] { "--resizableDevice", "240", "320", "--appclasspath", "target/classes", "GameMidlet" } );
        // Up to 100 polls 100 ms apart, about 10 s; screen stays null if the MIDlet never shows
        // one.
        for( int i = 0; i < 100 && screen == null; i++ )
        {
            Thread.sleep( 100 );
            screen = display().getCurrent();
        }
    }

    /** Starts the game and leaves the intro with a key once its first page is up: the root menu. */
    static void startAtMenu() throws Exception
    {
        start();
        waitFor( "introStarted", Boolean.TRUE );
        key( FIRE );
        waitFor( "introActive", Boolean.FALSE );
        waitFor( "menuDepth", Integer.valueOf( 0 ) );
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * Reads a field on the host's event thread, between two paints: painting a menu borrows
     * selectedRow as its loop index, so a read from another thread can see a row that is not chosen.
     */
    static Object get( String name ) throws Exception
    {
        Field field = field( name );
        FutureTask<Object> read = new FutureTask<Object>( () -> field.get( null ) );
        display().getDisplay().callSerially( read );
        // A stuck event thread makes this fail after 10 s instead of hanging the run.
        return read.get( 10, TimeUnit.SECONDS );
    }

    static void set( String name, Object value ) throws Exception
    {
        // Writes from the test thread directly, unlike get, which reads on the event thread.
        field( name ).set( null, value );
    }

    static String text( int index ) throws Exception
    {
        return ( ( String[] )get( "textTable" ) )[index];
    }

    private static Field field( String name ) throws Exception
    {
        // Only static fields declared on GameScreen itself: get and set pass null as the object.
        Field field = screen.getClass().getDeclaredField( name );
        field.setAccessible( true );
        return field;
    }

    /** Presses and releases a key, then gives the game loop time to handle it. */
    static void key( int code ) throws Exception
    {
        display().keyPressed( code );
        Thread.sleep( 120 );
        display().keyReleased( code );
        // The game loop empties its key queue (eventCount = 0) only after it has handled the
        // frame's keys; a key sent before that is lost, so the next key waits for it. A loop
        // that read the idle time just before the key came may sleep on frameLock for up to 10 s
        // after keyPressed's notify: it is woken again, as keyPressed wakes it.
        Object lock = get( "frameLock" );
        // At most 200 checks 50 ms apart (10 s); eventCount is compared boxed because get returns
        // an Object.
        for( int i = 0; i < 200 && !Integer.valueOf( 0 ).equals( get( "eventCount" ) ); i++ )
        {
            synchronized( lock )
            {
                lock.notifyAll();
            }
            Thread.sleep( 50 );
        }
        settle();
        // A release that comes as the loop empties its queue is lost the same way, and the key
        // would stay held (a walk that goes on): it is released again.
        for( int i = 0; i < 5 && ( ( boolean[] )get( "keyDown" ) )[code + 50]; i++ )
        {
            display().keyReleased( code );
            settle();
        }
    }

    /** Waits for the game loop to finish two more frames (currentTime moves on each), at most 4 s. */
    static void settle() throws Exception
    {
        for( int frame = 0; frame < 2; frame++ )
        {
            Object time = get( "currentTime" );
            // Up to 40 polls of 50 ms per frame, so 2 s each and 4 s for both; a stalled clock
            // just ends the wait.
            for( int i = 0; i < 40 && time.equals( get( "currentTime" ) ); i++ )
            {
                Thread.sleep( 50 );
            }
        }
    }

    /**
     * Presses a key until the game shows its effect, as a player presses again: the game's key
     * queue (filled by keyPressed, emptied by the game loop without a lock) can drop a key that
     * comes in while the loop empties it.
     */
    static void press( int code, Callable<Boolean> effect ) throws Exception
    {
        // At most five presses, each followed by up to 2 s (40 x 50 ms) of checks before pressing
        // again.
        for( int i = 0; i < 5; i++ )
        {
            key( code );
            for( int j = 0; j < 40; j++ )
            {
                if( effect.call().booleanValue() )
                {
                    settle();
                    return;
                }
                Thread.sleep( 50 );
            }
        }
        throw new AssertionError( "key " + code + " had no effect" );
    }

    /** Waits up to ten seconds for a field to hold a value. */
    static boolean waitFor( String name, Object value ) throws Exception
    {
        return waitUntil( () -> value.equals( get( name ) ) );
    }

    /** Waits up to ten seconds; true once the condition holds. */
    static boolean waitUntil( Callable<Boolean> condition ) throws Exception
    {
        // 500 polls of 20 ms make the ten seconds; the caller must assert the returned value
        // itself.
        for( int i = 0; i < 500; i++ )
        {
            if( condition.call().booleanValue() )
            {
                return true;
            }
            Thread.sleep( 20 );
        }
        return false;
    }

    static int integer( String name ) throws Exception
    {
        return ( ( Integer )get( name ) ).intValue();
    }

    /** Record 1 of one of the suite's record stores, read from the test thread; null if there is none. */
    static byte[] record( String store ) throws Exception
    {
        try
        {
            // false: no store is created, so a missing one ends in the catch and returns null.
            RecordStore rs = RecordStore.openRecordStore( store, false );
            try
            {
                // Record ids start at 1, so this is the store's first record.
                return rs.getRecord( 1 );
            }
            finally
            {
                // Closed in finally so every open is matched by a close even when getRecord
                // throws.
                rs.closeRecordStore();
            }
        }
        catch( RecordStoreNotFoundException e )
        {
            return null;
        }
    }

    /** Writes record 1 of a record store of the suite (a new store is made). */
    static void putRecord( String store, byte[] data ) throws Exception
    {
        try
        {
            // Deleting first means the record added below gets id 1, the one record() reads; a
            // missing store is not an error.
            RecordStore.deleteRecordStore( store );
        }
        catch( RecordStoreNotFoundException e )
        {
        }
        RecordStore rs = RecordStore.openRecordStore( store, true );
        rs.addRecord( data, 0, data.length );
        rs.closeRecordStore();
    }

    /** Ends the game thread as the MIDlet's destroyApp does (GameScreen.stop(): the options are saved). */
    static void stopGame() throws Exception
    {
        Thread thread = ( Thread )get( "gameThread" );
        // stop is found on the class the emulator loaded and called as a static method.
        screen.getClass().getMethod( "stop" ).invoke( null );
        Object lock = get( "frameLock" );
        // Wakes a loop waiting on frameLock, so it sees the stop at once instead of after its
        // wait.
        synchronized( lock )
        {
            lock.notifyAll();
        }
        // Waits 5 s at most; a thread still alive after that does not fail here.
        thread.join( 5000 );
    }

    /**
     * Starts the stopped game again as a new launch: the once-only start-up guards are cleared,
     * so run() reads "ropt" again and the first menu reads the progress stores, then the intro is
     * left as in startAtMenu().
     */
    static void relaunchAtMenu() throws Exception
    {
        set( "startedPainting", Boolean.FALSE );
        set( "gameDataLoaded", Boolean.FALSE );
        set( "introStarted", Boolean.FALSE );
        set( "menuDepth", Integer.valueOf( -1 ) );
        // The start-up guards are cleared above before the thread starts, so its run() sees them
        // unset; GameScreen itself is the thread's Runnable.
        Thread thread = new Thread( ( Runnable )screen );
        set( "gameThread", thread );
        thread.start();
        waitFor( "introStarted", Boolean.TRUE );
        key( FIRE );
        waitFor( "introActive", Boolean.FALSE );
        waitFor( "menuDepth", Integer.valueOf( 0 ) );
    }

    /** Reads a member of the object that a field of GameScreen holds, e.g. get( "player", "posX" ). */
    static Object get( String name, String member ) throws Exception
    {
        return member( get( name ), member );
    }

    /** Sets a member of the object that a field of GameScreen holds. */
    static void set( String name, String member, Object value ) throws Exception
    {
        setMember( get( name ), member, value );
    }

    /** Reads a member of an object the game holds (its player, an actor, a sprite). */
    static Object member( Object object, String name ) throws Exception
    {
        // Finds only fields declared on the object's own class, not inherited ones.
        Field field = object.getClass().getDeclaredField( name );
        field.setAccessible( true );
        return field.get( object );
    }

    static void setMember( Object object, String name, Object value ) throws Exception
    {
        Field field = object.getClass().getDeclaredField( name );
        field.setAccessible( true );
        field.set( object, value );
    }

    /** The host hides the game by showing another screen (as an incoming call does), then waits. */
    static void hide() throws Exception
    {
        // Any other Displayable hides the game; this empty Canvas draws nothing.
        display().setCurrent( new javax.microedition.lcdui.Canvas()
        {
            protected void paint( javax.microedition.lcdui.Graphics g )
            {
            }
        } );
        // 500 ms for the host to deliver hideNotify; nothing confirms that it has.
        Thread.sleep( 500 );
    }

    /** The host shows the game again, then waits for its showNotify (the host sends it from its event thread). */
    static void show() throws Exception
    {
        display().setCurrent( screen );
        // blockInput going false is taken as the sign that showNotify has run.
        waitFor( "blockInput", Boolean.FALSE );
    }

    /** Paints one requested frame of the game into an image first filled with a colour. */
    static javax.microedition.lcdui.Image paint( int colour ) throws Exception
    {
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage( 240, 320 );
        javax.microedition.lcdui.Graphics g = image.getGraphics();
        g.setColor( colour );
        g.fillRect( 0, 0, 240, 320 );
        set( "paintRequested", Boolean.TRUE );
        // paint is called on the test thread, after paintRequested is set, rather than through a
        // host repaint.
        screen.getClass().getMethod( "paint", javax.microedition.lcdui.Graphics.class ).invoke( screen, g );
        return image;
    }
}
