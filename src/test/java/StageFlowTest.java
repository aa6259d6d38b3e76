import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * The stage flow, job by job, in one run of the game: each test starts and ends in the level list
 * (the first one opens it from the root menu), so they run in name order.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class StageFlowTest
{
    @BeforeClass
    public static void startAtMenu() throws Exception
    {
        Emulator.startAtMenu();
    }

    @Test
    public void j06LevelListShowsLockedLevelsDimmedSkipsThemAndStartsTheChosenLevel() throws Exception
    {
        // FIRE on the root menu's first row opens the level list.
        Emulator.press( Emulator.FIRE, () -> inList() );
        // Level 0 and the last bonus level are open, while level 1 is dimmed until level 0 is
        // finished.
        assertEquals( 0, itemState( 0 ) );
        assertEquals( 1, itemState( 1 ) );
        assertEquals( 0, itemState( 22 ) );
        // The list opens on currentLevel 20, the first bonus level, which pick maps to row 0.
        assertEquals( 20, Emulator.integer( "currentLevel" ) );
        // UP from row 0 wraps to row 22 and then skips the dimmed rows up to row 3 (level 0). Rows
        // 4-22 hold levels 1-19, all locked at this point.
        Emulator.press( Emulator.UP, () -> Emulator.integer( "selectedRow" ) == 3 );
        // DOWN from row 3 skips the dimmed rows 4-22 and wraps back to row 0.
        Emulator.press( Emulator.DOWN, () -> Emulator.integer( "selectedRow" ) == 0 );
        pick( 0 );
        assertEquals( 0, Emulator.integer( "currentLevel" ) );
        // Choosing level 0 opens its intro, stage screen 2.
        assertEquals( 2, top() );
        // The right soft key backs out of the intro to the list.
        Emulator.press( Emulator.RIGHT_SOFT, () -> inList() );
    }

    @Test
    public void j07IntroTextOfTheLevelPagesThenStartsAndBackLeavesToTheLevelList() throws Exception
    {
        pick( 0 );
        assertEquals( 2, top() );
        // The intro's saved text must equal entry 117 of the game's texts.
        assertEquals( Emulator.text( 117 ), Emulator.get( "savedText" ) );
        // The paging check below needs more than one page.
        assertTrue( Emulator.integer( "pageTotal" ) > 1 );
        // FIRE turns the page and stays on the intro.
        Emulator.press( Emulator.FIRE, () -> Emulator.integer( "currentPage" ) > 0 );
        assertEquals( 2, top() );
        Emulator.press( Emulator.RIGHT_SOFT, () -> inList() );
        // Leaving from a later page still returns to the list without starting the stage.
        assertEquals( Boolean.FALSE, Emulator.get( "stageRunning" ) );
        // start pages to the end, so the level begins; quit then leaves it. This covers the other
        // way out of the intro.
        start( 0 );
        quit();
    }

    @Test
    public void j08CameraPanThenPressAKeyThenPlay() throws Exception
    {
        start( 0 );
        // After the intro, gameState 4 is the camera pan.
        assertEquals( 4, gameState() );
        // FIRE skips the pan to gameState 0, the wait for a key.
        Emulator.press( Emulator.FIRE, () -> gameState() == 0 );
        // The skip must come while the clock is still under 4000.
        assertTrue( Emulator.integer( "clock" ) < 4000 );
        Thread.sleep( 300 );
        // Without a key press, the prompt state must hold.
        assertEquals( 0, gameState() );
        // Only a second FIRE starts play, gameState 1.
        Emulator.press( Emulator.FIRE, () -> gameState() == 1 );
        quit();
    }

    @Test
    public void j15ObjectiveScreenDuringPlayPagesAndClosesBackToPlay() throws Exception
    {
        play( 0 );
        // The left soft key in play opens the objective screen, 6, with the same text as the
        // intro.
        Emulator.press( Emulator.LEFT_SOFT, () -> top() == 6 );
        assertEquals( Emulator.text( 117 ), Emulator.get( "savedText" ) );
        Object levelTime = Emulator.get( "levelTime" );
        // Paging the objective must not move the level time, because play is held beneath it.
        Emulator.press( Emulator.FIRE, () -> Emulator.integer( "currentPage" ) > 0 );
        assertEquals( levelTime, Emulator.get( "levelTime" ) );
        Emulator.press( Emulator.RIGHT_SOFT, () -> top() == 1 );
        // Closing the objective returns to play with pendingSlot reading 0.
        assertEquals( 0, Emulator.integer( "pendingSlot" ) );
        Thread.sleep( 200 );
        // After 200 ms of play, the level time must have moved on.
        assertFalse( levelTime.equals( Emulator.get( "levelTime" ) ) );
        quit();
    }

    @Test
    public void j16InGameMenuOnTheRightSoftKeyResumesAndQuitsToTheMenus() throws Exception
    {
        play( 0 );
        // The right soft key in play opens the in-game menu (menu 2), shows stage screen 7 and
        // stops the stage.
        Emulator.press( Emulator.RIGHT_SOFT, () -> inGameMenu() );
        assertEquals( Boolean.FALSE, Emulator.get( "stageRunning" ) );
        assertEquals( 7, top() );
        // The right soft key on that menu resumes play.
        Emulator.press( Emulator.RIGHT_SOFT, () -> top() == 1 );
        assertTrue( Emulator.waitFor( "stageRunning", Boolean.TRUE ) );
        assertEquals( 1, gameState() );
        quit();
        // Quitting must also clear levelInProgress.
        assertEquals( Boolean.FALSE, Emulator.get( "levelInProgress" ) );
    }

    @Test
    public void j17HidingOrPausingTheGameOpensThePauseMenuAndBlocksInputUntilShownOrResumed() throws Exception
    {
        play( 0 );
        // Hiding the canvas must block input, stop the stage and open the in-game menu.
        Emulator.hide();
        assertEquals( Boolean.TRUE, Emulator.get( "blockInput" ) );
        assertEquals( Boolean.FALSE, Emulator.get( "stageRunning" ) );
        assertEquals( 2, menu() );
        int row = Emulator.integer( "selectedRow" );
        Object time = Emulator.get( "currentTime" );
        // Calls keyPressed directly on the game screen rather than through Emulator.press, to
        // check that a key is ignored while the canvas is hidden.
        Emulator.screen.getClass().getMethod( "keyPressed", int.class ).invoke( Emulator.screen, Integer.valueOf( Emulator.DOWN ) );
        Thread.sleep( 300 );
        assertEquals( time, Emulator.get( "currentTime" ) );
        // Neither the time nor the cursor may change while input is blocked.
        assertEquals( row, Emulator.integer( "selectedRow" ) );
        Emulator.show();
        // Showing the canvas lifts the block but leaves the menu and its cursor as they were.
        assertEquals( Boolean.FALSE, Emulator.get( "blockInput" ) );
        assertEquals( row, Emulator.integer( "selectedRow" ) );
        // Input works again: DOWN moves the cursor by one row.
        Emulator.press( Emulator.DOWN, () -> Emulator.integer( "selectedRow" ) == row + 1 );
        Emulator.press( Emulator.RIGHT_SOFT, () -> top() == 1 );
        assertTrue( Emulator.waitFor( "stageRunning", Boolean.TRUE ) );
        // MicroEmulator's window, minimised and restored, pauses the MIDlet and starts it again.
        MIDletAccess midlet = MIDletBridge.getMIDletAccess( MIDletBridge.getCurrentMIDlet() );
        // pauseApp alone must open the in-game menu.
        midlet.pauseApp();
        assertTrue( inGameMenu() );
        // The row at the moment of pausing; the DOWN after startApp must move on from here.
        int paused = Emulator.integer( "selectedRow" );
        Object levelTime = Emulator.get( "levelTime" );
        Object x = Emulator.get( "player", "posX" ), y = Emulator.get( "player", "posY" );
        Thread.sleep( 300 );
        // Over 300 ms with the app paused, the level time and the player's position must stay put.
        assertEquals( levelTime, Emulator.get( "levelTime" ) );
        assertEquals( x, Emulator.get( "player", "posX" ) );
        assertEquals( y, Emulator.get( "player", "posY" ) );
        midlet.startApp();
        // After startApp, the menu must take input again.
        Emulator.press( Emulator.DOWN, () -> Emulator.integer( "selectedRow" ) == paused + 1 );
        Emulator.press( Emulator.RIGHT_SOFT, () -> top() == 1 );
        assertTrue( Emulator.waitFor( "stageRunning", Boolean.TRUE ) );
        quit();
    }

    @Test
    public void j19GameOverRetryRestartsTheLevelAndGiveUpReturnsToTheMenus() throws Exception
    {
        play( 0 );
        // Running out of time brings up the game-over screen.
        timeUp();
        // On game over, FIRE retries: stage screen 1 returns in gameState 0, with lives back at 3.
        Emulator.press( Emulator.FIRE, () -> top() == 1 );
        assertEquals( 0, gameState() );
        assertEquals( Integer.valueOf( 3 ), Emulator.get( "player", "lives" ) );
        // A second FIRE starts play again.
        Emulator.press( Emulator.FIRE, () -> gameState() == 1 );
        timeUp();
        // The right soft key on game over gives up and returns to the list, with level 0 still
        // current.
        Emulator.press( Emulator.RIGHT_SOFT, () -> inList() );
        assertEquals( Boolean.FALSE, Emulator.get( "stageRunning" ) );
        assertEquals( 0, Emulator.integer( "currentLevel" ) );
    }

    @Test
    public void j20FinishingALevelShowsTheResultsSavesAndUnlocksTheNextLevel() throws Exception
    {
        play( 0 );
        // Level 1 is still dimmed before level 0 is finished.
        assertEquals( 1, itemState( 1 ) );
        // Setting the item count to goalCount meets the level's goal without collecting anything.
        Emulator.set( "coinsCollected", Emulator.get( "goalCount" ) );
        toExit();
        // Placing the player on the door must end the level with the results screen, 5.
        assertTrue( Emulator.waitUntil( () -> top() == 5 ) );
        // Text 96 holds the placeholders %1, %2 and %3. Filled in with 1, text 27 and the score,
        // it must match the saved text.
        String results = Emulator.text( 96 ).replace( "%1", "1" ).replace( "%2", Emulator.text( 27 ) );
        assertEquals( results.replace( "%3", String.valueOf( Emulator.get( "score" ) ) ), Emulator.get( "savedText" ) );
        byte[] saved = javax.microedition.rms.RecordStore.openRecordStore( "tzlevels", false ).getRecord( 1 );
        // Bit 0 of the first byte of record 1 in the "tzlevels" store must be set once level 0 is
        // finished.
        assertEquals( 1, saved[0] & 1 );
        Emulator.press( Emulator.FIRE, () -> inList() );
        assertEquals( Boolean.FALSE, Emulator.get( "stageRunning" ) );
        // FIRE closes the results into the list, with level 1 current on row 4 (1 + 3). Level 1 is
        // now open and level 2 still dimmed.
        assertEquals( 1, Emulator.integer( "currentLevel" ) );
        assertEquals( 4, Emulator.integer( "selectedRow" ) );
        assertEquals( 0, itemState( 1 ) );
        assertEquals( 1, itemState( 2 ) );
    }

    @Test
    public void j21BonusLevelShowsItsTextAtOnceAndItsEndingThenSelectsTheNextBonusLevel() throws Exception
    {
        pick( 20 );
        // A bonus level skips the intro and shows its text at once, on screen 6, with text 137.
        assertEquals( 6, top() );
        assertEquals( Emulator.text( 137 ), Emulator.get( "savedText" ) );
        // FIRE closes the text; the next two FIREs skip the pan and start play, as in play().
        Emulator.press( Emulator.FIRE, () -> top() == 1 );
        Emulator.press( Emulator.FIRE, () -> gameState() == 0 );
        Emulator.press( Emulator.FIRE, () -> gameState() == 1 );
        // The door of this bonus level must open without any item being collected.
        assertTrue( Emulator.waitFor( "doorOpen", Boolean.TRUE ) );
        toExit();
        // Reaching the door ends with screen 9 and text 112, in place of the results.
        assertTrue( Emulator.waitUntil( () -> top() == 9 ) );
        assertEquals( Emulator.text( 112 ), Emulator.get( "savedText" ) );
        Emulator.press( Emulator.FIRE, () -> inList() );
        assertEquals( Boolean.FALSE, Emulator.get( "stageRunning" ) );
        // Back in the list, the next bonus level, 21, is current on row 1 (21 - 20).
        assertEquals( 21, Emulator.integer( "currentLevel" ) );
        assertEquals( 1, Emulator.integer( "selectedRow" ) );
    }

    /** In the level list: moves the cursor to the level's row and selects it (a stage screen opens). */
    static void pick( int level ) throws Exception
    {
        // Rows 0-2 hold levels 20-22 and rows 3-22 hold levels 0-19. For example, level 0 maps to
        // row 3 and level 21 to row 1.
        int row = level < 20 ? level + 3 : level - 20;
        // Takes at most 23 steps, one per row.
        for( int i = 0; i < 23 && Emulator.integer( "selectedRow" ) != row; i++ )
        {
            // The effect check is always true, so press never sends a second DOWN that would move
            // the cursor two rows.
            Emulator.press( Emulator.DOWN, () -> true );
        }
        // Any stage screen on top (top() above 0) shows the choice was taken.
        Emulator.press( Emulator.FIRE, () -> top() > 0 );
    }

    /** Picks the level and pages through its intro: the level starts with its camera pan. */
    static void start( int level ) throws Exception
    {
        pick( level );
        while( top() == 2 )
        {
            int page = Emulator.integer( "currentPage" );
            // Each FIRE must turn the page or leave the intro. Waiting on the page index keeps it
            // to one press per page.
            Emulator.press( Emulator.FIRE, () -> top() != 2 || Emulator.integer( "currentPage" ) != page );
        }
        // Ends on stage screen 1, the level, with its pan running.
        assertEquals( 1, top() );
    }

    /** Starts the level, skips the pan and starts play. */
    static void play( int level ) throws Exception
    {
        start( level );
        // The first FIRE skips the pan to the prompt (0), and the second starts play (1).
        Emulator.press( Emulator.FIRE, () -> gameState() == 0 );
        Emulator.press( Emulator.FIRE, () -> gameState() == 1 );
    }

    /** Quits the level through the in-game menu (its last row, confirmed) back to the level list. */
    static void quit() throws Exception
    {
        // The in-game menu must open with its cursor on row 0.
        Emulator.press( Emulator.RIGHT_SOFT, () -> inGameMenu() && Emulator.integer( "selectedRow" ) == 0 );
        // UP from row 0 wraps to row 3, the last row.
        Emulator.press( Emulator.UP, () -> Emulator.integer( "selectedRow" ) == 3 );
        // The first FIRE asks for confirmation, and the second confirms and unloads the level.
        Emulator.press( Emulator.FIRE, () -> Boolean.TRUE.equals( Emulator.get( "confirmShown" ) ) );
        Emulator.press( Emulator.FIRE, () -> inList() );
        assertEquals( Boolean.FALSE, Emulator.get( "levelInProgress" ) );
    }

    /** Puts the player on the level's exit, as walking there would. */
    static void toExit() throws Exception
    {
        // Shifting left by 10 turns a tile number into position units, 1024 per tile. Adding 512
        // centres x in the door's tile; for example, doorX 26 gives 26 × 1024 + 512 = 27136.
        int x = ( Emulator.integer( "doorX" ) << 10 ) + 512;
        // Adding 1024 puts y on the lower edge of the door's tile row.
        int y = ( Emulator.integer( "doorY" ) << 10 ) + 1024;
        Emulator.set( "player", "posX", Integer.valueOf( x ) );
        // Sets the render copies as well, so the player's stored and drawn positions agree.
        Emulator.set( "player", "renderX", Integer.valueOf( x ) );
        Emulator.set( "player", "posY", Integer.valueOf( y ) );
        Emulator.set( "player", "renderY", Integer.valueOf( y ) );
    }

    /** Lets the level's time run out and waits for the game-over screen. */
    static void timeUp() throws Exception
    {
        // Setting the time to the limit makes it run out straight away.
        Emulator.set( "levelTime", Emulator.get( "timeLimit" ) );
        assertTrue( Emulator.waitUntil( () -> top() == 4 ) );
    }

    /** The stage screen on top of the stack (-1 when there is none). */
    static int top() throws Exception
    {
        // StageRulesTest shows that the stack holds clock and id pairs with stackTop on an id, so
        // the entry at stackTop is a screen id.
        int[] stack = ( int[] )Emulator.get( "screenStack" );
        int index = Emulator.integer( "stackTop" );
        return stack == null || index < 0 ? -1 : stack[index];
    }

    static int gameState() throws Exception
    {
        return Emulator.integer( "gameState" );
    }

    /** The menu on top of the menu stack (-1 when there is none). */
    static int menu() throws Exception
    {
        int depth = Emulator.integer( "menuDepth" );
        // A menuDepth below 0 means no menu is open.
        return depth < 0 ? -1 : ( ( int[] )Emulator.get( "menuStack" ) )[depth];
    }

    /** The menus show the level list, no level is loaded. */
    static boolean inList() throws Exception
    {
        // Menu 5 is the level list. Both flags false means no level is running or loaded under it.
        return menu() == 5 && Boolean.FALSE.equals( Emulator.get( "stageRunning" ) ) && Boolean.FALSE.equals( Emulator.get( "levelInProgress" ) );
    }

    /** The menus show the in-game menu over a loaded level. */
    static boolean inGameMenu() throws Exception
    {
        // Menu 2 is the in-game menu; j17 also reaches it when the canvas is hidden or the app is
        // paused.
        return menu() == 2 && Boolean.FALSE.equals( Emulator.get( "stageRunning" ) ) && Boolean.TRUE.equals( Emulator.get( "levelInProgress" ) );
    }

    /** The state (0 open, 1 dimmed and skipped) of the level's row in the level list. */
    static int itemState( int level ) throws Exception
    {
        // Each list row takes four shorts, starting at index 278 + 16 × 4, and the state is the
        // third of them. For example, level 1 reads index 278 + 17 × 4 + 2 = 348.
        return ( ( short[] )Emulator.get( "gameConstants" ) )[278 + ( ( level + 16 ) << 2 ) + 2];
    }
}
