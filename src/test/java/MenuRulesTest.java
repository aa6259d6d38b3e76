/*
 * Checks menu rules in one session started once at the root menu, reaching GameScreen through
 * Emulator's reflection and Stage calls. The name order matters: the records test stops and
 * relaunches the game, and the wipe, which ends the game thread, must come after every test that
 * needs it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules the menu jobs rest on: the key groups, the fallbacks for damaged records, text layout
 * and the wipe. The tests run in name order, the wipe, which ends the game, last.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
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
        // Entry 18 must equal one of entries 24 to 28, the group the test name says the intro skip
        // reads.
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
        // Stopping first matters: stop saves the options, which would overwrite the damaged ropt
        // written next.
        Emulator.stopGame();
        // Three bytes where five are read back.
        Emulator.putRecord( "ropt", new byte[] { 0, 1, 1 } );
        Emulator.putRecord( "tzlevels", new byte[10] );
        // Eight bytes, two four-byte values whose last bytes are 7 and 2; the third value is
        // missing and must read as 0.
        Emulator.putRecord( "tzbugs", new byte[] { 0, 0, 0, 7, 0, 0, 0, 2 } );
        Emulator.relaunchAtMenu();
        // Gives the first menu time to read the stores and write the fallbacks back.
        Thread.sleep( 300 );
        // The short ropt is replaced by the defaults 1, 0, 0, 20, 0, and the ten-byte tzlevels by
        // 29 zero bytes.
        assertArrayEquals( new byte[] { 1, 0, 0, 20, 0 }, Emulator.record( "ropt" ) );
        assertArrayEquals( new byte[29], Emulator.record( "tzlevels" ) );
        int[] collected = ( int[] )Emulator.get( "collected" );
        assertEquals( 7, collected[0] );
        assertEquals( 2, collected[1] );
        assertEquals( 0, collected[2] );
    }

    @Test
    public void textLayoutTakesATabAsASpaceAndSkipsControlCodesWithNoMeaning() throws Exception
    {
        // The loop is paused so layoutText runs on the test thread alone and textRuns is read
        // before a frame can lay out other text.
        Stage.pause();
        Stage.call( "layoutText", 0, 0, "\tA\tB\u0017C", 200, 100, false, false );
        Stage.resume();
        // Read as three runs of six shorts: [0] the first character index, [2] x, [4] width. B's
        // run starts at index 3 with a gap after A's run (the tab counts as a space), and C's run
        // at index 5 starts exactly where B's ends, so the code 0x17 takes no width.
        short[] runs = ( short[] )Emulator.get( "textRuns" );
        assertEquals( 18, Emulator.integer( "textRunCount" ) );
        assertEquals( 0, runs[2] );
        assertEquals( 3, runs[6] );
        assertTrue( runs[8] > runs[2] + runs[4] );
        assertEquals( 5, runs[12] );
        assertEquals( runs[8] + runs[10], runs[14] );
    }

    @Test
    public void wipeEndsTheGameEvenWhenNoStoreIsLeft() throws Exception
    {
        Thread thread = ( Thread )Emulator.get( "gameThread" );
        // Every store is removed first, so the wipe finds nothing to delete and must still end the
        // game.
        for( String store : RecordStore.listRecordStores() )
        {
            RecordStore.deleteRecordStore( store );
        }
        Stage.call( "deleteAllRecords" );
        thread.join( 5000 );
        assertFalse( thread.isAlive() );
        assertNull( Emulator.get( "gameThread" ) );
    }
}
