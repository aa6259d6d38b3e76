/*
 * Checks the launch alone: the emulator shows a GameScreen, its game thread runs and the intro's
 * first page, text 26, is laid out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LaunchTest
{
    @Test
    public void midletShowsGameScreenRunsItsThreadAndLaysOutTheFirstIntroPage() throws Exception
    {
        Emulator.start();
        assertEquals( "GameScreen", Emulator.screen.getClass().getName() );
        // The thread must be alive at once, before the intro is up.
        assertTrue( ( ( Thread )Emulator.get( "gameThread" ) ).isAlive() );
        assertTrue( Emulator.waitFor( "introStarted", Boolean.TRUE ) );
        assertEquals( Emulator.text( 26 ), Emulator.get( "savedText" ) );
        assertEquals( Boolean.TRUE, Emulator.get( "introActive" ) );
    }
}
