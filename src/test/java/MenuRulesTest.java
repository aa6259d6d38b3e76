import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the menu jobs rest on: the key groups, and the fallbacks for damaged records. */
public class MenuRulesTest
{
    @BeforeClass
    public static void launch() throws Exception
    {
        Emulator.startAtMenu();
    }

    @Test
    public void introSkipGroupHoldsTheKeyThatTheIntroAndShowNotifySend() throws Exception
    {
        short[] keys = ( short[] )Emulator.get( "gameConstants" );
        boolean found = false;
        for( int i = 24; i <= 28; i++ )
        {
            found |= keys[i] == keys[18];
        }
        assertTrue( found );
    }

    @Test
    public void damagedRecordsFallBackToDefaultsAndAreWrittenAgain() throws Exception
    {
        Emulator.stopGame();
        Emulator.putRecord( "ropt", new byte[] { 0, 1, 1 } );
        Emulator.putRecord( "tzlevels", new byte[10] );
        Emulator.putRecord( "tzbugs", new byte[] { 0, 0, 0, 7, 0, 0, 0, 2 } );
        Emulator.relaunchAtMenu();
        Thread.sleep( 300 );
        assertArrayEquals( new byte[] { 1, 0, 0, 20, 0 }, Emulator.record( "ropt" ) );
        assertArrayEquals( new byte[29], Emulator.record( "tzlevels" ) );
        int[] collected = ( int[] )Emulator.get( "collected" );
        assertEquals( 7, collected[0] );
        assertEquals( 2, collected[1] );
        assertEquals( 0, collected[2] );
    }
}
