import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Playing a stage (jobs J9-J14, J18), through the game with keys: level 0 of the generated data,
 * started afresh for each test. Its map (tools/gendata.py): floor row 11, platforms at row 8 (x 3-6,
 * 17-21) and row 5, thorns at x 11, a rope from (14, 1), a walker at x 17, the door at x 26.
 */
public class PlayTest
{
    private static boolean started;

    @BeforeClass
    public static void startLevel0() throws Exception
    {
        Emulator.startAtMenu();
        Stage.enterLevel0();
    }

    @Before
    public void freshLevel() throws Exception
    {
        if( started )
        {
            Stage.restart();
        }
        started = true;
    }

    /** Hint pop-ups are J18's: marked as shown, they do not stop the other tests. */
    private static void noHints() throws Exception
    {
        Emulator.set( "shownEvents", Integer.valueOf( -1 ) );
    }

    @Test
    public void jumpOntoPlatformDropThroughWalkTurnAndStopAtWall() throws Exception
    {
        noHints();
        Emulator.key( Emulator.UP );
        assertTrue( Stage.waitUntil( () -> Stage.playerInt( "posY" ) == Stage.PLATFORM_Y && Stage.action() == Stage.STAND ) );
        Emulator.key( Emulator.DOWN );
        assertTrue( Stage.waitUntil( () -> Stage.playerInt( "posY" ) == Stage.FLOOR_Y && Stage.action() == Stage.STAND ) );
        Emulator.key( Emulator.RIGHT );
        assertTrue( Stage.waitUntil( () -> Stage.action() == Stage.WALK && Stage.playerInt( "posX" ) > Stage.START_X ) );
        assertEquals( Boolean.TRUE, Stage.player( "facingRight" ) );
        Emulator.key( Emulator.LEFT );
        assertTrue( Stage.waitUntil( () -> Stage.playerInt( "velX" ) < 0 ) );
        assertEquals( Boolean.FALSE, Stage.player( "facingRight" ) );
        assertTrue( Stage.waitUntil( () -> Stage.action() == Stage.STAND ) );
        assertEquals( 1025, Stage.playerInt( "posX" ) );
    }

    @Test
    public void swingHitsTheWalkerAndAPickupAhead() throws Exception
    {
        Object walker = ( ( Object[] )Emulator.get( "actors2" ) )[0];
        Stage.placePlayer( ( ( Integer )Stage.member( walker, "x" ) ).intValue() - 1000, Stage.FLOOR_Y );
        Emulator.key( Emulator.FIRE );
        assertTrue( Stage.waitUntil( () -> Stage.get( "spriteCount" ) == 1 ) );
        assertEquals( Integer.valueOf( 9 ), Stage.member( ( ( Object[] )Emulator.get( "actors2" ) )[0], "type" ) );
        assertEquals( 50, Stage.get( "scrollLimit" ) );
        Stage.placePlayer( 5600, Stage.FLOOR_Y );
        Thread.sleep( 500 );
        Emulator.key( Emulator.FIRE );
        assertTrue( Stage.waitUntil( () -> Stage.get( "coinsCollected" ) == 1 ) );
        assertEquals( 100, Stage.get( "scrollLimit" ) );
    }

    @Test
    public void jumpGrabsTheRopeSwingsAndLeapsOff() throws Exception
    {
        noHints();
        Emulator.key( Emulator.RIGHT );
        assertTrue( Stage.waitUntil( () -> Stage.playerInt( "posX" ) >= 12900 ) );
        Emulator.key( Emulator.UP );
        assertTrue( Stage.waitUntil( () -> Boolean.TRUE.equals( Stage.player( "onRope" ) ) ) );
        assertTrue( Stage.waitUntil( () -> Stage.action() == 72 ) );
        assertTrue( Stage.waitUntil( () -> Stage.action() == Stage.ROPE_SWING ) );
        Emulator.key( Boolean.TRUE.equals( Stage.player( "facingRight" ) ) ? Emulator.RIGHT : Emulator.LEFT );
        assertTrue( Stage.waitUntil( () -> Boolean.FALSE.equals( Stage.player( "onRope" ) ) ) );
        assertTrue( Stage.waitUntil( () -> Stage.grounded() ) );
    }

    @Test
    public void itemsCountAndScoreTheGoldenItemShowsAndAllOpenTheDoor() throws Exception
    {
        noHints();
        Emulator.key( Emulator.RIGHT );
        assertTrue( Stage.waitUntil( () -> Stage.get( "coinsCollected" ) == 1 ) );
        assertEquals( 50, Stage.get( "scrollLimit" ) );
        assertFalse( ( ( Boolean )Emulator.get( "bonusActive" ) ).booleanValue() );
        Emulator.set( "coinsCollected", Integer.valueOf( 4 ) );
        Stage.placePlayer( 20 * 1024 + 512, Stage.PLATFORM_Y );
        assertTrue( Stage.waitUntil( () -> ( ( Boolean )Emulator.get( "exitReached" ) ).booleanValue() ) );
        assertEquals( 300, Stage.get( "scrollLimit" ) );
        assertTrue( Stage.waitUntil( () -> Stage.get( "coinsCollected" ) == 5 && ( ( Boolean )Emulator.get( "bonusActive" ) ).booleanValue() ) );
        assertTrue( Stage.waitUntil( () -> Stage.get( "gameState" ) == 3 ) );
        assertEquals( Stage.GOAL, Stage.action() );
    }

    @Test
    public void thornsAndTheWalkerCostLivesWithABlinkAndTheLastEndsTheGame() throws Exception
    {
        noHints();
        Emulator.key( Emulator.RIGHT );
        assertTrue( Stage.waitUntil( () -> Stage.playerInt( "lives" ) == 2 ) );
        Stage.setPlayer( "lives", Integer.valueOf( 1 ) );
        assertTrue( Stage.waitUntil( () -> Stage.get( "bombReadyAt" ) == -1 ) );
        Emulator.key( Emulator.DOWN );
        Object walker = ( ( Object[] )Emulator.get( "actors2" ) )[0];
        Stage.placePlayer( ( ( Integer )Stage.member( walker, "x" ) ).intValue() - 1200, Stage.FLOOR_Y );
        assertTrue( Stage.waitUntil( () -> Stage.playerInt( "lives" ) == 0 && Stage.get( "gameState" ) == 2 ) );
        assertTrue( Stage.waitUntil( () -> Stage.screen() == 4 ) );
    }

    @Test
    public void timeRunsWarnsAndRunningOutLosesTheLevel() throws Exception
    {
        int limit = Stage.get( "timeLimit" );
        assertEquals( 180000, limit );
        int time = Stage.get( "levelTime" );
        assertTrue( Stage.waitUntil( () -> Stage.get( "levelTime" ) > time ) );
        assertFalse( ( ( Boolean )Emulator.get( "timeWarning" ) ).booleanValue() );
        Emulator.set( "levelTime", Integer.valueOf( limit - 30500 ) );
        assertTrue( Stage.waitUntil( () -> ( ( Boolean )Emulator.get( "timeWarning" ) ).booleanValue() ) );
        Emulator.set( "levelTime", Integer.valueOf( limit - 200 ) );
        assertTrue( Stage.waitUntil( () -> Stage.get( "gameState" ) == 2 ) );
        assertTrue( Stage.waitUntil( () -> Stage.screen() == 4 ) );
    }

    @Test
    public void theJumpHintPopsUpOnceAndFireClosesIt() throws Exception
    {
        Emulator.key( Emulator.UP );
        assertTrue( Stage.waitUntil( () -> Stage.screen() == 8 ) );
        assertEquals( 2, Stage.get( "messageIndex" ) );
        Emulator.key( Emulator.FIRE );
        assertTrue( Stage.waitUntil( () -> Stage.screen() == 1 && Stage.action() == Stage.STAND ) );
        assertEquals( -1, Stage.get( "messageIndex" ) );
        Emulator.key( Emulator.DOWN );
        assertTrue( Stage.waitUntil( () -> Stage.playerInt( "posY" ) == Stage.FLOOR_Y && Stage.action() == Stage.STAND ) );
        Emulator.key( Emulator.UP );
        Thread.sleep( 1500 );
        assertEquals( 1, Stage.screen() );
        assertEquals( -1, Stage.get( "messageIndex" ) );
    }
}
