import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game the way the host does: MicroEmulator loads GameMidlet from the built classes,
 * headless and in this process.
 */
public class LaunchTest
{
    @Test
    public void midletShowsGameScreenAndStartsItsThread() throws Exception
    {
        Headless.main( new String[] { "--resizableDevice", "240", "320", "--appclasspath", "target/classes", "GameMidlet" } );
        Displayable current = null;
        for( int i = 0; i < 100 && current == null; i++ )
        {
            Thread.sleep( 100 );
            current = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        }
        assertEquals( "GameScreen", current.getClass().getName() );
        java.lang.reflect.Field field = current.getClass().getField( "gameThread" );
        Thread thread = ( Thread )field.get( null );
        assertTrue( thread.isAlive() );
    }
}
