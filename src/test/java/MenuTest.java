/*
 * Drives the menus as a player would: choose moves the cursor down to an item and presses FIRE,
 * press repeats a key until an int field shows its effect, and the assert helpers poll fields or
 * record bytes because a key is handled on a later frame of the game loop. The tests share one
 * launch and run in name order, j02 first and j28 last, so later tests read options and progress
 * that earlier ones saved. backToRootMenu runs before each test and soft-keys out of whatever was
 * left open.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start-up and menu jobs, played in one game session in this order: the intro, then the
 * menus from the root menu, a restart, and exit last. The launch is LaunchTest's.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class MenuTest
{
    /**
     * Item ids as menuItems holds them, compared with the item under selectedRow.
     */
    private static final int PLAY = 0, OPTIONS = 1, HELP = 2, COLLECTION = 3, STATISTICS = 4, EXIT = 5, VIBRATION = 6,
            RESET = 7, SOUND = 13, VOLUME = 14;

    @BeforeClass
    public static void launch() throws Exception
    {
        Emulator.start();
    }

    /** Waits for the menu that lists the item, moves the cursor down to its row and selects it. */
    private static void choose( int item ) throws Exception
    {
        // Waits up to 2 s for the current menu's first rowCount rows to list the item.
        for( int i = 0; i < 40 && !listed( item ); i++ )
        {
            Thread.sleep( 50 );
        }
        // At most ten DOWN presses; after each it waits up to 2 s for selectedRow to change, so a
        // dropped key just costs one more pass of the outer loop.
        for( int i = 0; i < 10 && ( ( int[] )Emulator.get( "menuItems" ) )[Emulator.integer( "selectedRow" )] != item; i++ )
        {
            int row = Emulator.integer( "selectedRow" );
            Emulator.key( Emulator.DOWN );
            for( int j = 0; j < 40 && Emulator.integer( "selectedRow" ) == row; j++ )
            {
                Thread.sleep( 50 );
            }
        }
        // Fails here rather than pressing FIRE on a wrong row.
        assertEquals( item, ( ( int[] )Emulator.get( "menuItems" ) )[Emulator.integer( "selectedRow" )] );
        Emulator.key( Emulator.FIRE );
    }

    private static boolean listed( int item ) throws Exception
    {
        int[] rows = ( int[] )Emulator.get( "menuItems" );
        // rowCount is read again on each pass, since the menu can change while the loop runs.
        for( int row = 0; row < Emulator.integer( "rowCount" ); row++ )
        {
            if( rows[row] == item )
            {
                return true;
            }
        }
        return false;
    }

    /** Waits for the game to reach the state: a key is handled on the game loop's next frame. */
    private static void assertState( String name, int value ) throws Exception
    {
        // The result of waitFor is not checked; if the wait timed out, the assertEquals names the
        // field and its value.
        Emulator.waitFor( name, Integer.valueOf( value ) );
        assertEquals( name, value, Emulator.integer( name ) );
    }

    private static void press( int code, String name, int value ) throws Exception
    {
        // Repeats the key up to five times until the field reads the value.
        Emulator.press( code, () -> Emulator.integer( name ) == value );
    }

    private static void assertMenu( int id ) throws Exception
    {
        // Polls up to 2 s for the id on top of menuStack.
        for( int i = 0; i < 40 && menu() != id; i++ )
        {
            Thread.sleep( 50 );
        }
        assertEquals( id, menu() );
    }

    private static void assertRecordByte( String store, int index, int value ) throws Exception
    {
        // Reads the store again on each pass from the test thread, since the write comes a frame
        // or more after the key.
        for( int i = 0; i < 40 && Emulator.record( store )[index] != value; i++ )
        {
            Thread.sleep( 50 );
        }
        assertEquals( store, value, Emulator.record( store )[index] );
    }

    /** Each job starts at the root menu, whatever the last one left open. */
    @Before
    public void backToRootMenu() throws Exception
    {
        // Soft-keys back at most five times, only once the text table is loaded and the intro is
        // over, and only while a submenu or a confirmation is open. At the root with nothing shown
        // it stops, because the right soft key there asks to exit, as j28 shows.
        for( int i = 0; i < 5 && Emulator.get( "textTable" ) != null && !Boolean.TRUE.equals( Emulator.get( "introActive" ) )
                && ( Emulator.integer( "menuDepth" ) > 0 || Boolean.TRUE.equals( Emulator.get( "confirmShown" ) ) ); i++ )
        {
            Emulator.key( Emulator.RIGHT_SOFT );
        }
        // Lets the frame of the last key finish before the test starts.
        Thread.sleep( 300 );
    }

    private static int menu() throws Exception
    {
        // The menu shown is the id at menuDepth in menuStack.
        return ( ( int[] )Emulator.get( "menuStack" ) )[Emulator.integer( "menuDepth" )];
    }

    @Test
    public void j02IntroPagesFollowEachOtherAndAKeyLeavesThemForTheRootMenu() throws Exception
    {
        // The intro opens on text 26 and moves on to text 20 by itself; only then does FIRE leave
        // it.
        assertTrue( Emulator.waitFor( "introStarted", Boolean.TRUE ) );
        assertEquals( Emulator.text( 26 ), Emulator.get( "savedText" ) );
        assertTrue( Emulator.waitFor( "savedText", Emulator.text( 20 ) ) );
        Emulator.key( Emulator.FIRE );
        assertTrue( Emulator.waitFor( "introActive", Boolean.FALSE ) );
        assertTrue( Emulator.waitFor( "gameDataLoaded", Boolean.TRUE ) );
        // Six rows mark the root menu as built after the game data loaded.
        assertTrue( Emulator.waitFor( "rowCount", Integer.valueOf( 6 ) ) );
        assertState( "menuDepth", 0 );
        assertMenu( 0 );
    }

    @Test
    public void j03MenuCursorWrapsSelectsGoesBackAndALongListScrolls() throws Exception
    {
        // From row 0, UP wraps to the last row and DOWN wraps back to row 0.
        press( Emulator.UP, "selectedRow", Emulator.integer( "rowCount" ) - 1 );
        press( Emulator.DOWN, "selectedRow", 0 );
        press( Emulator.DOWN, "selectedRow", 1 );
        // FIRE on row 1 opens menu 1 one level deep.
        press( Emulator.FIRE, "menuDepth", 1 );
        assertMenu( 1 );
        // Going back leaves the cursor on the row that was chosen, OPTIONS.
        press( Emulator.RIGHT_SOFT, "menuDepth", 0 );
        Thread.sleep( 300 );
        assertEquals( OPTIONS, ( ( int[] )Emulator.get( "menuItems" ) )[Emulator.integer( "selectedRow" )] );
        press( Emulator.UP, "selectedRow", 0 );
        choose( PLAY );
        assertMenu( 5 );
        // PLAY's list is longer than the window: the first visible row is still above the last
        // full window, so the list can scroll down.
        assertTrue( "down arrow", Emulator.integer( "firstVisibleRow" ) < Emulator.integer( "rowCount" ) - Emulator.integer( "visibleRows" ) );
        Emulator.key( Emulator.RIGHT_SOFT );
        assertState( "menuDepth", 0 );
    }

    @Test
    public void j04GuardedEntryAsksAndNoKeepsWhileYesRuns() throws Exception
    {
        ( ( byte[] )Emulator.get( "levelFlags" ) )[0] = 1;
        choose( OPTIONS );
        choose( RESET );
        assertTrue( Emulator.waitFor( "confirmShown", Boolean.TRUE ) );
        assertEquals( Emulator.text( 16 ) + "?", Emulator.get( "message" ) );
        // The right soft key answers no, so the flag must stay 1.
        Emulator.key( Emulator.RIGHT_SOFT );
        assertTrue( Emulator.waitFor( "confirmShown", Boolean.FALSE ) );
        assertEquals( 1, ( ( byte[] )Emulator.get( "levelFlags" ) )[0] );
        // The first FIRE selects RESET again and asks once more; the second answers yes, the flag
        // is cleared and the menu returns to the root.
        Emulator.key( Emulator.FIRE );
        Emulator.key( Emulator.FIRE );
        assertTrue( Emulator.waitFor( "confirmShown", Boolean.FALSE ) );
        assertEquals( 0, ( ( byte[] )Emulator.get( "levelFlags" ) )[0] );
        assertState( "menuDepth", 0 );
    }

    @Test
    public void j05TextPageScrollsLineByLineAndWhileTheKeyIsHeld() throws Exception
    {
        choose( HELP );
        assertMenu( 3 );
        assertState( "currentPage", 0 );
        press( Emulator.DOWN, "currentPage", 1 );
        press( Emulator.DOWN, "currentPage", 2 );
        press( Emulator.UP, "currentPage", 1 );
        Emulator.display().keyPressed( Emulator.DOWN );
        Thread.sleep( 1500 );
        Emulator.display().keyReleased( Emulator.DOWN );
        Thread.sleep( 300 );
        assertTrue( Emulator.integer( "currentPage" ) > 2 );
        Emulator.key( Emulator.RIGHT_SOFT );
        assertState( "menuDepth", 0 );
    }

    @Test
    public void j22CollectionMarksTheCaughtBugsAndScrolls() throws Exception
    {
        ( ( int[] )Emulator.get( "collected" ) )[1] = 1;
        choose( COLLECTION );
        assertMenu( 6 );
        String page = ( String )Emulator.get( "savedText" );
        // The page is one string of texts 62 to 78, each led by an escape code and a number; these
        // checks fix its start, one inner entry and its end.
        assertTrue( page.startsWith( "\u001b5:" + Emulator.text( 62 ) ) );
        assertTrue( page.indexOf( "\u001b6:" + Emulator.text( 63 ) ) > 0 );
        assertTrue( page.endsWith( Emulator.text( 78 ) ) );
        Emulator.key( Emulator.DOWN );
        assertState( "currentPage", 1 );
        Emulator.key( Emulator.RIGHT_SOFT );
        assertState( "menuDepth", 0 );
        ( ( int[] )Emulator.get( "collected" ) )[1] = 0;
    }

    @Test
    public void j23StatisticsCountFinishedLevelsAndGoldenItems() throws Exception
    {
        // The expected text fixes the counts for these values: flags 1, 3 and 2 give 2 levels
        // completed, and bonusTakenLevels 5 gives 2 golden items.
        byte[] levels = ( byte[] )Emulator.get( "levelFlags" );
        levels[0] = 1;
        levels[3] = 3;
        levels[4] = 2;
        Emulator.set( "bonusTakenLevels", Integer.valueOf( 5 ) );
        choose( STATISTICS );
        assertMenu( 7 );
        assertEquals( "Levels completed: 2\nGolden items: 2\nScore: 0", Emulator.get( "savedText" ) );
        // The left soft key also leaves this page.
        Emulator.key( Emulator.LEFT_SOFT );
        assertState( "menuDepth", 0 );
    }

    @Test
    public void j24VibrationToggleIsSavedAtOnce() throws Exception
    {
        choose( OPTIONS );
        choose( VIBRATION );
        // Entering VIBRATION toggles it at once: byte 0 of ropt becomes 0 and options[0] follows;
        // FIRE on the same row toggles it back to 1.
        assertRecordByte( "ropt", 0, 0 );
        assertEquals( 0, ( ( byte[] )Emulator.get( "options" ) )[0] );
        Emulator.key( Emulator.FIRE );
        assertRecordByte( "ropt", 0, 1 );
        Emulator.key( Emulator.RIGHT_SOFT );
    }

    @Test
    public void j25SoundTogglesAndTheVolumeSliderMovesWithinItsBarAndIsSaved() throws Exception
    {
        choose( OPTIONS );
        choose( SOUND );
        // SOUND toggles byte 1 of ropt to 1.
        assertRecordByte( "ropt", 1, 1 );
        choose( VOLUME );
        // The volume, byte 4, starts at 64 and moves in steps of 8: RIGHT at 64 keeps 64, LEFT
        // gives 56, FIRE sets 0, LEFT at 0 keeps 0 and RIGHT gives 8.
        assertRecordByte( "ropt", 4, 64 );
        Emulator.key( Emulator.RIGHT );
        assertRecordByte( "ropt", 4, 64 );
        Emulator.key( Emulator.LEFT );
        assertRecordByte( "ropt", 4, 56 );
        Emulator.key( Emulator.FIRE );
        assertRecordByte( "ropt", 4, 0 );
        Emulator.key( Emulator.LEFT );
        assertRecordByte( "ropt", 4, 0 );
        Emulator.key( Emulator.RIGHT );
        assertRecordByte( "ropt", 4, 8 );
        Emulator.key( Emulator.RIGHT_SOFT );
    }

    @Test
    public void j26ResetProgressEmptiesTheStoresAndPreselectsTheFirstBonusLevel() throws Exception
    {
        ( ( int[] )Emulator.get( "collected" ) )[2] = 4;
        Emulator.set( "bonusTakenLevels", Integer.valueOf( 3 ) );
        ( ( byte[] )Emulator.get( "levelFlags" ) )[0] = 1;
        choose( OPTIONS );
        choose( RESET );
        // FIRE answers yes to the question RESET asks.
        Emulator.key( Emulator.FIRE );
        // Both progress stores are rewritten as zeros, 29 and 64 bytes, and byte 3 of ropt becomes
        // 20.
        assertArrayEquals( new byte[29], Emulator.record( "tzlevels" ) );
        assertArrayEquals( new byte[64], Emulator.record( "tzbugs" ) );
        assertRecordByte( "ropt", 3, 20 );
        assertState( "menuDepth", 0 );
    }

    @Test
    public void j27OptionsAndProgressComeBackAfterARestart() throws Exception
    {
        choose( OPTIONS );
        // VIBRATION goes from 1, as j24 left it, to 0, to be checked after the restart.
        choose( VIBRATION );
        Emulator.key( Emulator.RIGHT_SOFT );
        // These stores are read only at the relaunch: level 0 finished, and four-byte entries 3
        // and 15 of tzbugs whose last bytes are 2 and 8.
        byte[] levels = new byte[29];
        levels[0] = 1;
        Emulator.putRecord( "tzlevels", levels );
        byte[] bugs = new byte[64];
        bugs[3 * 4 + 3] = 2;
        bugs[15 * 4 + 3] = 8;
        Emulator.putRecord( "tzbugs", bugs );
        // stop saves the options; nulling the arrays proves that the relaunch loads them again.
        Emulator.stopGame();
        Emulator.set( "options", null );
        Emulator.set( "levelFlags", null );
        Emulator.relaunchAtMenu();
        assertEquals( 0, ( ( byte[] )Emulator.get( "options" ) )[0] );
        assertEquals( 1, ( ( byte[] )Emulator.get( "levelFlags" ) )[0] );
        // The last bytes of tzbugs entries 3 and 15 come back as collected[3] = 2 and
        // bonusTakenLevels = 8.
        assertEquals( 2, ( ( int[] )Emulator.get( "collected" ) )[3] );
        assertState( "bonusTakenLevels", 8 );
        // currentLevel comes back as 20, the byte 3 of ropt that j26 wrote.
        assertState( "currentLevel", 20 );
        choose( PLAY );
        // One UP puts the cursor on row 4, which holds item 17.
        Emulator.key( Emulator.UP );
        assertState( "selectedRow", 4 );
        assertEquals( 17, ( ( int[] )Emulator.get( "menuItems" ) )[4] );
        Emulator.key( Emulator.RIGHT_SOFT );
    }

    @Test
    public void j28ExitAsksFirstThenEndsTheGame() throws Exception
    {
        Thread thread = ( Thread )Emulator.get( "gameThread" );
        // At the root the right soft key asks to exit, with text 17 and a question mark.
        Emulator.key( Emulator.RIGHT_SOFT );
        assertTrue( Emulator.waitFor( "confirmShown", Boolean.TRUE ) );
        assertEquals( Emulator.text( EXIT + 12 ) + "?", Emulator.get( "message" ) );
        // Only a press is sent: yes ends the game thread, and key() would wait on a loop that no
        // longer runs.
        Emulator.display().keyPressed( Emulator.FIRE );
        thread.join( 5000 );
        assertFalse( thread.isAlive() );
        assertNull( Emulator.get( "gameThread" ) );
    }
}
