import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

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
        Emulator.key( Emulator.FIRE );
        assertEquals( 5, menu() );
        assertEquals( 0, itemState( 0 ) );
        assertEquals( 1, itemState( 1 ) );
        assertEquals( 0, itemState( 22 ) );
        assertEquals( 20, ( ( Integer )Emulator.get( "currentLevel" ) ).intValue() );
        Emulator.key( Emulator.UP );
        assertTrue( Emulator.waitFor( "selectedRow", Integer.valueOf( 3 ) ) );
        Emulator.key( Emulator.DOWN );
        assertTrue( Emulator.waitFor( "selectedRow", Integer.valueOf( 0 ) ) );
        Emulator.key( Emulator.UP );
        Emulator.key( Emulator.FIRE );
        assertTrue( Emulator.waitFor( "mMusic", Boolean.TRUE ) );
        assertEquals( 0, ( ( Integer )Emulator.get( "currentLevel" ) ).intValue() );
        assertTrue( waitForTop( 2 ) );
        Emulator.key( Emulator.RIGHT_SOFT );
        assertTrue( Emulator.waitFor( "mMusic", Boolean.FALSE ) );
    }

    @Test
    public void j07IntroTextOfTheLevelPagesThenStartsAndBackLeavesToTheLevelList() throws Exception
    {
        pick( 0 );
        assertTrue( waitForTop( 2 ) );
        assertEquals( Emulator.text( 117 ), Emulator.get( "labelText" ) );
        assertTrue( ( ( Integer )Emulator.get( "pageTotal" ) ).intValue() > 1 );
        Emulator.key( Emulator.FIRE );
        assertTrue( ( ( Integer )Emulator.get( "currentPage" ) ).intValue() > 0 );
        assertTrue( waitForTop( 2 ) );
        Emulator.key( Emulator.RIGHT_SOFT );
        assertTrue( Emulator.waitFor( "mMusic", Boolean.FALSE ) );
        assertEquals( 5, menu() );
        start( 0 );
        quit();
    }

    @Test
    public void j08CameraPanThenPressAKeyThenPlay() throws Exception
    {
        start( 0 );
        assertTrue( Emulator.waitFor( "gameState", Integer.valueOf( 4 ) ) );
        Emulator.key( Emulator.FIRE );
        assertTrue( Emulator.waitFor( "gameState", Integer.valueOf( 0 ) ) );
        assertTrue( ( ( Integer )Emulator.get( "clock" ) ).intValue() < 4000 );
        Thread.sleep( 300 );
        assertEquals( 0, gameState() );
        Emulator.key( Emulator.FIRE );
        assertTrue( Emulator.waitFor( "gameState", Integer.valueOf( 1 ) ) );
        quit();
    }

    @Test
    public void j15ObjectiveScreenDuringPlayPagesAndClosesBackToPlay() throws Exception
    {
        play( 0 );
        Emulator.key( Emulator.LEFT_SOFT );
        assertTrue( waitForTop( 6 ) );
        assertEquals( Emulator.text( 117 ), Emulator.get( "labelText" ) );
        Object levelTime = Emulator.get( "levelTime" );
        Emulator.key( Emulator.FIRE );
        assertTrue( ( ( Integer )Emulator.get( "currentPage" ) ).intValue() > 0 );
        assertEquals( levelTime, Emulator.get( "levelTime" ) );
        Emulator.key( Emulator.RIGHT_SOFT );
        assertTrue( waitForTop( 1 ) );
        assertEquals( 0, ( ( Integer )Emulator.get( "pendingSlot" ) ).intValue() );
        assertFalse( levelTime.equals( Emulator.get( "levelTime" ) ) );
        quit();
    }

    @Test
    public void j16InGameMenuOnTheRightSoftKeyResumesAndQuitsToTheMenus() throws Exception
    {
        play( 0 );
        Emulator.key( Emulator.RIGHT_SOFT );
        assertTrue( Emulator.waitFor( "mMusic", Boolean.FALSE ) );
        assertEquals( 2, menu() );
        assertTrue( waitForTop( 7 ) );
        Emulator.key( Emulator.RIGHT_SOFT );
        assertTrue( Emulator.waitFor( "mMusic", Boolean.TRUE ) );
        Thread.sleep( 200 );
        assertTrue( waitForTop( 1 ) );
        assertTrue( Emulator.waitFor( "gameState", Integer.valueOf( 1 ) ) );
        quit();
        assertEquals( Boolean.FALSE, Emulator.get( "flagK2" ) );
    }

    @Test
    public void j17HidingTheGameOpensThePauseMenuAndBlocksInputUntilShown() throws Exception
    {
        play( 0 );
        Emulator.hide();
        assertEquals( Boolean.TRUE, Emulator.get( "mBlockInput" ) );
        assertEquals( Boolean.FALSE, Emulator.get( "mMusic" ) );
        assertEquals( 2, menu() );
        int row = ( ( Integer )Emulator.get( "selectedRow" ) ).intValue();
        Object time = Emulator.get( "currentTime" );
        Emulator.screen.getClass().getMethod( "keyPressed", int.class ).invoke( Emulator.screen, Integer.valueOf( Emulator.DOWN ) );
        Thread.sleep( 300 );
        assertEquals( time, Emulator.get( "currentTime" ) );
        assertEquals( row, ( ( Integer )Emulator.get( "selectedRow" ) ).intValue() );
        Emulator.show();
        assertEquals( Boolean.FALSE, Emulator.get( "mBlockInput" ) );
        assertEquals( row, ( ( Integer )Emulator.get( "selectedRow" ) ).intValue() );
        Emulator.key( Emulator.DOWN );
        assertTrue( Emulator.waitFor( "selectedRow", Integer.valueOf( row + 1 ) ) );
        Emulator.key( Emulator.RIGHT_SOFT );
        assertTrue( Emulator.waitFor( "mMusic", Boolean.TRUE ) );
        assertTrue( waitForTop( 1 ) );
        quit();
    }

    @Test
    public void j19GameOverRetryRestartsTheLevelAndGiveUpReturnsToTheMenus() throws Exception
    {
        play( 0 );
        timeUp();
        Emulator.key( Emulator.FIRE );
        assertTrue( waitForTop( 1 ) );
        assertTrue( Emulator.waitFor( "gameState", Integer.valueOf( 0 ) ) );
        assertEquals( Integer.valueOf( 3 ), Emulator.get( "player", "lives" ) );
        Emulator.key( Emulator.FIRE );
        timeUp();
        Emulator.key( Emulator.RIGHT_SOFT );
        assertTrue( Emulator.waitFor( "mMusic", Boolean.FALSE ) );
        assertTrue( Emulator.waitFor( "cameraX4", Integer.valueOf( 1 ) ) );
        assertEquals( 5, menu() );
        assertEquals( 0, ( ( Integer )Emulator.get( "currentLevel" ) ).intValue() );
    }

    @Test
    public void j20FinishingALevelShowsTheResultsSavesAndUnlocksTheNextLevel() throws Exception
    {
        play( 0 );
        assertEquals( 1, itemState( 1 ) );
        Emulator.set( "coinsCollected", Emulator.get( "goalCount" ) );
        toExit();
        assertTrue( waitForTop( 5 ) );
        String results = Emulator.text( 96 ).replace( "%1", "1" ).replace( "%2", Emulator.text( 27 ) );
        assertEquals( results.replace( "%3", String.valueOf( Emulator.get( "scrollLimit" ) ) ), Emulator.get( "labelText" ) );
        byte[] saved = javax.microedition.rms.RecordStore.openRecordStore( "tzlevels", false ).getRecord( 1 );
        assertEquals( 1, saved[0] & 1 );
        Emulator.key( Emulator.FIRE );
        assertTrue( "top " + top() + " step " + Emulator.get( "resultStep" ) + " page " + Emulator.get( "currentPage" ) + "/" + Emulator.get( "pageTotal" ) + " abort " + Emulator.get( "abortRequested" ), Emulator.waitFor( "mMusic", Boolean.FALSE ) );
        assertTrue( Emulator.waitFor( "cameraX4", Integer.valueOf( 1 ) ) );
        assertEquals( 5, menu() );
        assertEquals( 1, ( ( Integer )Emulator.get( "currentLevel" ) ).intValue() );
        assertTrue( Emulator.waitFor( "selectedRow", Integer.valueOf( 4 ) ) );
        assertEquals( 0, itemState( 1 ) );
        assertEquals( 1, itemState( 2 ) );
    }

    @Test
    public void j21BonusLevelShowsItsTextAtOnceAndItsEndingThenSelectsTheNextBonusLevel() throws Exception
    {
        pick( 20 );
        assertTrue( waitForTop( 6 ) );
        assertEquals( Emulator.text( 137 ), Emulator.get( "labelText" ) );
        Emulator.key( Emulator.FIRE );
        assertTrue( waitForTop( 1 ) );
        Emulator.key( Emulator.FIRE );
        Emulator.key( Emulator.FIRE );
        assertTrue( Emulator.waitFor( "gameState", Integer.valueOf( 1 ) ) );
        assertTrue( Emulator.waitFor( "bonusActive", Boolean.TRUE ) );
        toExit();
        assertTrue( waitForTop( 9 ) );
        assertEquals( Emulator.text( 112 ), Emulator.get( "labelText" ) );
        Emulator.key( Emulator.FIRE );
        assertTrue( Emulator.waitFor( "mMusic", Boolean.FALSE ) );
        assertTrue( Emulator.waitFor( "cameraX4", Integer.valueOf( 1 ) ) );
        assertEquals( 5, menu() );
        assertEquals( 21, ( ( Integer )Emulator.get( "currentLevel" ) ).intValue() );
        assertTrue( Emulator.waitFor( "selectedRow", Integer.valueOf( 1 ) ) );
    }

    /** In the level list: moves the cursor to the level's row and selects it. */
    static void pick( int level ) throws Exception
    {
        int row = level < 20 ? level + 3 : level - 20;
        for( int i = 0; i < 23 && ( ( Integer )Emulator.get( "selectedRow" ) ).intValue() != row; i++ )
        {
            Emulator.key( Emulator.DOWN );
        }
        Emulator.key( Emulator.FIRE );
        assertTrue( Emulator.waitFor( "mMusic", Boolean.TRUE ) );
        Thread.sleep( 200 );
    }

    /** Picks the level and pages through its intro: the level starts with its camera pan. */
    static void start( int level ) throws Exception
    {
        pick( level );
        while( top() == 2 )
        {
            Object page = Emulator.get( "currentPage" );
            Emulator.key( Emulator.FIRE );
            for( int i = 0; i < 100 && top() == 2 && page.equals( Emulator.get( "currentPage" ) ); i++ )
            {
                Thread.sleep( 50 );
            }
        }
        assertTrue( waitForTop( 1 ) );
    }

    /** Starts the level, skips the pan and starts play. */
    static void play( int level ) throws Exception
    {
        start( level );
        Emulator.key( Emulator.FIRE );
        Emulator.key( Emulator.FIRE );
        assertTrue( Emulator.waitFor( "gameState", Integer.valueOf( 1 ) ) );
    }

    /** Quits the level through the in-game menu (its last row, confirmed) back to the level list. */
    static void quit() throws Exception
    {
        Emulator.key( Emulator.RIGHT_SOFT );
        assertTrue( Emulator.waitFor( "mMusic", Boolean.FALSE ) );
        assertTrue( Emulator.waitFor( "selectedRow", Integer.valueOf( 0 ) ) );
        Emulator.key( Emulator.UP );
        assertTrue( Emulator.waitFor( "selectedRow", Integer.valueOf( 3 ) ) );
        Emulator.key( Emulator.FIRE );
        assertTrue( Emulator.waitFor( "pauseMenuShown", Boolean.TRUE ) );
        Emulator.key( Emulator.FIRE );
        assertTrue( "menu " + menu() + " row " + Emulator.get( "selectedRow" ), Emulator.waitFor( "flagK2", Boolean.FALSE ) );
        assertTrue( Emulator.waitFor( "cameraX4", Integer.valueOf( 1 ) ) );
        assertEquals( 5, menu() );
    }

    /** Puts the player on the level's exit, as walking there would. */
    static void toExit() throws Exception
    {
        int x = ( ( ( Integer )Emulator.get( "battleRoll" ) ).intValue() << 10 ) + 512;
        int y = ( ( ( Integer )Emulator.get( "battleResult" ) ).intValue() << 10 ) + 1024;
        Emulator.set( "player", "posX", Integer.valueOf( x ) );
        Emulator.set( "player", "renderX", Integer.valueOf( x ) );
        Emulator.set( "player", "posY", Integer.valueOf( y ) );
        Emulator.set( "player", "renderY", Integer.valueOf( y ) );
    }

    /** Lets the level's time run out and waits for the game-over screen. */
    static void timeUp() throws Exception
    {
        Emulator.set( "levelTime", Emulator.get( "timeLimit" ) );
        assertTrue( waitForTop( 4 ) );
    }

    static boolean waitForTop( int screen ) throws Exception
    {
        for( int i = 0; i < 200 && top() != screen; i++ )
        {
            Thread.sleep( 50 );
        }
        return top() == screen;
    }

    /** The stage screen on top of the stack (-1 when there is none). */
    static int top() throws Exception
    {
        int[] stack = ( int[] )Emulator.get( "screenStack" );
        int index = ( ( Integer )Emulator.get( "stackTop" ) ).intValue();
        return stack == null || index < 0 ? -1 : stack[index];
    }

    static int gameState() throws Exception
    {
        return ( ( Integer )Emulator.get( "gameState" ) ).intValue();
    }

    /** The menu on top of the menu stack. */
    static int menu() throws Exception
    {
        return ( ( int[] )Emulator.get( "highScores" ) )[( ( Integer )Emulator.get( "cameraX4" ) ).intValue()];
    }

    /** The state (0 open, 1 dimmed and skipped) of the level's row in the level list. */
    static int itemState( int level ) throws Exception
    {
        return ( ( short[] )Emulator.get( "gameConstants" ) )[278 + ( ( level + 16 ) << 2 ) + 2];
    }
}
