import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;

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
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static Displayable screen;

    private Emulator()
    {
    }

    static void start() throws Exception
    {
        Headless.main( new String[] { "--resizableDevice", "240", "320", "--appclasspath", "target/classes", "GameMidlet" } );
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
        waitFor( "flagS2", Boolean.TRUE );
        key( FIRE );
        waitFor( "inGame", Boolean.FALSE );
        waitFor( "cameraX4", Integer.valueOf( 0 ) );
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Object get( String name ) throws Exception
    {
        return field( name ).get( null );
    }

    static void set( String name, Object value ) throws Exception
    {
        field( name ).set( null, value );
    }

    static String text( int index ) throws Exception
    {
        return ( ( String[] )get( "textTable" ) )[index];
    }

    private static Field field( String name ) throws Exception
    {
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
        Thread.sleep( 200 );
    }

    /** Waits up to ten seconds for a field to hold a value. */
    static boolean waitFor( String name, Object value ) throws Exception
    {
        for( int i = 0; i < 200; i++ )
        {
            if( value.equals( get( name ) ) )
            {
                return true;
            }
            Thread.sleep( 50 );
        }
        return false;
    }

    /** Reads a member of the object that a field of GameScreen holds, e.g. get( "player", "posX" ). */
    static Object get( String name, String member ) throws Exception
    {
        Object holder = get( name );
        Field field = holder.getClass().getDeclaredField( member );
        field.setAccessible( true );
        return field.get( holder );
    }

    /** Sets a member of the object that a field of GameScreen holds. */
    static void set( String name, String member, Object value ) throws Exception
    {
        Object holder = get( name );
        Field field = holder.getClass().getDeclaredField( member );
        field.setAccessible( true );
        field.set( holder, value );
    }

    /** The host hides the game by showing another screen (as an incoming call does), then waits. */
    static void hide() throws Exception
    {
        display().setCurrent( new javax.microedition.lcdui.Canvas()
        {
            protected void paint( javax.microedition.lcdui.Graphics g )
            {
            }
        } );
        Thread.sleep( 500 );
    }

    /** The host shows the game again, then waits. */
    static void show() throws Exception
    {
        display().setCurrent( screen );
        Thread.sleep( 500 );
    }

    /** Paints one requested frame of the game into an image first filled with a colour. */
    static javax.microedition.lcdui.Image paint( int colour ) throws Exception
    {
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage( 240, 320 );
        javax.microedition.lcdui.Graphics g = image.getGraphics();
        g.setColor( colour );
        g.fillRect( 0, 0, 240, 320 );
        set( "imageLoaded", Boolean.TRUE );
        screen.getClass().getMethod( "paint", javax.microedition.lcdui.Graphics.class ).invoke( screen, g );
        return image;
    }
}
