/*
 * Tests the play rules by calling GameScreen's methods through Stage while the loop is paused in
 * level 0, so each call sees only the state the test wrote. standAtStart puts the player, the
 * ground contact and the action back before every test, so the tests need no order. trace makes a
 * fresh contact from the game's own class loader, passes it to traceMove and keeps the result in
 * its hit field; value reads any member back as an int.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules a stage rests on: contacts with the map (traceMove and its steps over the surface
 * tables b15/b16), the action triggers of b13, scoring, lives, the time limit and hints. The game
 * is in level 0 and its loop is stopped, so the test calls the methods itself.
 */
public class PlayRulesTest
{
    @BeforeClass
    public static void pausedInLevel0() throws Exception
    {
        // Pausing after level 0 is entered stops the loop, so nothing moves between the calls a
        // test makes.
        Emulator.startAtMenu();
        Stage.enterLevel0();
        Stage.pause();
    }

    private static Object ground() throws Exception
    {
        // Entry 2 of actors is the ground contact that the triggers read.
        return ( ( Object[] )Emulator.get( "actors" ) )[2];
    }

    /** The player stands still at the start, facing right, on the floor contact; no hints. */
    @Before
    public void standAtStart() throws Exception
    {
        // shownEvents -1 keeps hints out; gameState 1 is the state that the lives and time tests
        // see turn into 2.
        Emulator.set( "shownEvents", Integer.valueOf( -1 ) );
        Emulator.set( "gameState", Integer.valueOf( 1 ) );
        Emulator.set( "levelTime", Integer.valueOf( 0 ) );
        Emulator.set( "inputFlags", Integer.valueOf( 0 ) );
        Stage.setPlayer( "posX", Integer.valueOf( Stage.START_X ) );
        Stage.setPlayer( "posY", Integer.valueOf( Stage.FLOOR_Y ) );
        Stage.setPlayer( "velX", Integer.valueOf( 0 ) );
        Stage.setPlayer( "velY", Integer.valueOf( 0 ) );
        Stage.setPlayer( "facingRight", Boolean.TRUE );
        // Ground side 2 and a floor contact of kind 1 one unit under the feet, nudged up by 1,
        // place the player on the floor.
        Stage.setPlayer( "groundSide", Integer.valueOf( 2 ) );
        Emulator.setMember( ground(), "kind", Integer.valueOf( 1 ) );
        Emulator.setMember( ground(), "hit", Boolean.FALSE );
        Emulator.setMember( ground(), "contactX", Integer.valueOf( Stage.START_X ) );
        Emulator.setMember( ground(), "contactY", Integer.valueOf( Stage.FLOOR_Y + 1 ) );
        Emulator.setMember( ground(), "nudgeY", Integer.valueOf( -1 ) );
        act( Stage.STAND );
    }

    private static void act( int action ) throws Exception
    {
        ( ( int[] )Emulator.get( "activeIndex" ) )[0] = action;
        ( ( int[] )Emulator.get( "actionTimer" ) )[0] = 1000;
    }

    /** A fresh contact of the given kind, traced from (x0, y0) to (x1, y1) as the feet (true) or the head. */
    private static Object trace( int kind, int x0, int y0, int x1, int y1, boolean feet ) throws Exception
    {
        // Loaded through the emulator's class loader: an Actor from the test's own class path is a
        // different class and would not match traceMove's parameter.
        Object contact = Emulator.screen.getClass().getClassLoader().loadClass( "Actor" ).newInstance();
        Emulator.setMember( contact, "kind", Integer.valueOf( kind ) );
        Emulator.setMember( contact, "hit", Stage.call( "traceMove", contact, Integer.valueOf( x0 ), Integer.valueOf( y0 ), Integer.valueOf( x1 ),
            Integer.valueOf( y1 ), Boolean.valueOf( feet ), Boolean.valueOf( feet ), Boolean.FALSE, Boolean.TRUE ) );
        return contact;
    }

    private static int value( Object contact, String member ) throws Exception
    {
        Object value = Emulator.member( contact, member );
        // Booleans come back as 1 or 0, so every assert compares ints.
        return value instanceof Boolean ? ( ( Boolean )value ).booleanValue() ? 1 : 0 : ( ( Integer )value ).intValue();
    }

    @Test
    public void feetLandOnFloorAndPlatformsWalkOnStopAtWallsAndFallOffEdges() throws Exception
    {
        // Falling at x 4000 from 10900 to 11400 lands on the floor at 11264 (11 x 1024); from 8000
        // to 8400 at x 5000 it lands on a platform at 8192 (8 x 1024).
        Object fall = trace( 0, 4000, 10900, 4000, 11400, true );
        assertEquals( 1, value( fall, "hit" ) );
        assertEquals( 1, value( fall, "kind" ) );
        assertEquals( 11264, value( fall, "contactY" ) );
        Object platform = trace( 0, 5000, 8000, 5000, 8400, true );
        assertEquals( 1, value( platform, "kind" ) );
        assertEquals( 8192, value( platform, "contactY" ) );
        // Walking along the floor from 4000 to 12500 stays on kind 1 with no hit.
        Object walk = trace( 1, 4000, Stage.FLOOR_Y, 12500, Stage.FLOOR_Y, true );
        assertEquals( 0, value( walk, "hit" ) );
        assertEquals( 1, value( walk, "kind" ) );
        // The wall stops the walk with kind 8 at x 27648 (27 x 1024).
        Object wall = trace( 1, 27000, Stage.FLOOR_Y, 27800, Stage.FLOOR_Y, true );
        assertEquals( 8, value( wall, "kind" ) );
        assertEquals( 27648, value( wall, "contactX" ) );
        // Walking off the platform from 6800 to 7400 reports a hit with kind 0.
        Object edge = trace( 1, 6800, Stage.PLATFORM_Y, 7400, Stage.PLATFORM_Y, true );
        assertEquals( 1, value( edge, "hit" ) );
        assertEquals( 0, value( edge, "kind" ) );
        // A head moving up from 8500 to 7900 crosses the platform's 8192 with no hit, so the
        // platform stops feet only.
        assertEquals( 0, value( trace( 0, 5000, 8500, 5000, 7900, false ), "hit" ) );
    }

    @Test
    public void triggersPickTheNextActionFromKeysGroundAndWalls() throws Exception
    {
        // Each case is the action before, the inputFlags bits and the action expected: with STAND,
        // 16 walks, 32 turns, 1 jumps and 2 crouches; 2 stops a walk and 1 stands a crouch up.
        int[][] cases = { { Stage.STAND, 16, Stage.WALK }, { Stage.STAND, 32, Stage.TURN }, { Stage.STAND, 1, Stage.JUMP },
            { Stage.STAND, 2, Stage.CROUCH }, { Stage.WALK, 2, Stage.STAND }, { Stage.CROUCH, 1, Stage.STAND } };
        for( int[] c : cases )
        {
            act( c[0] );
            Emulator.set( "inputFlags", Integer.valueOf( c[1] ) );
            // Each case must report true from checkTriggers.
            assertEquals( Boolean.TRUE, Stage.call( "checkTriggers", Integer.valueOf( 32 ) ) );
            assertEquals( c[2], Stage.action() );
        }
        Emulator.set( "inputFlags", Integer.valueOf( 0 ) );
        act( Stage.WALK );
        // With no keys, a walk whose ground contact hits kind 8, the wall kind traceMove gives,
        // stops to STAND.
        Emulator.setMember( ground(), "hit", Boolean.TRUE );
        Emulator.setMember( ground(), "kind", Integer.valueOf( 8 ) );
        Stage.call( "checkTriggers", Integer.valueOf( 32 ) );
        assertEquals( Stage.STAND, Stage.action() );
        Emulator.setMember( ground(), "hit", Boolean.FALSE );
        Emulator.setMember( ground(), "kind", Integer.valueOf( 1 ) );
        // At the platform's height, 2 drops through where on the floor it crouches.
        Stage.setPlayer( "posY", Integer.valueOf( Stage.PLATFORM_Y ) );
        Emulator.set( "inputFlags", Integer.valueOf( 2 ) );
        act( Stage.STAND );
        Stage.call( "checkTriggers", Integer.valueOf( 32 ) );
        assertEquals( Stage.DROP, Stage.action() );
    }

    @Test
    public void aTurnStopsFlipsAndWalksBackInOneTickAndAJumpLeavesTheGround() throws Exception
    {
        // One updatePlayer tick with 32 turns the player, flips facingRight and already walks left
        // at -2400.
        Emulator.set( "inputFlags", Integer.valueOf( 32 ) );
        Stage.call( "updatePlayer" );
        assertEquals( Stage.WALK, Stage.action() );
        assertEquals( Boolean.FALSE, Stage.player( "facingRight" ) );
        assertEquals( -2400, Stage.playerInt( "velX" ) );
        // With 1 the next tick leaves the ground as FALL, with velY below -7000; negative y is
        // upward, as the traces fall from smaller to larger y.
        Emulator.set( "inputFlags", Integer.valueOf( 1 ) );
        Stage.call( "updatePlayer" );
        assertEquals( Stage.FALL, Stage.action() );
        assertFalse( Stage.grounded() );
        assertTrue( Stage.playerInt( "velY" ) < -7000 );
    }

    @Test
    public void pointsAddUpAndStopAtZeroAndTheLastItemOpensTheExit() throws Exception
    {
        Emulator.set( "score", Integer.valueOf( 0 ) );
        Stage.call( "addScore", Integer.valueOf( 50 ) );
        assertEquals( 50, Emulator.integer( "score" ) );
        // The score stops at 0: 50 - 80 gives 0, not -30.
        Stage.call( "addScore", Integer.valueOf( -80 ) );
        assertEquals( 0, Emulator.integer( "score" ) );
        Emulator.set( "doorOpen", Boolean.FALSE );
        Emulator.set( "goalReachedTime", Integer.valueOf( -1 ) );
        // With 4 coins the door stays shut; recordCoin makes 5 and the next updateLevel opens it.
        Emulator.set( "coinsCollected", Integer.valueOf( 4 ) );
        Stage.call( "updateLevel", Integer.valueOf( 0 ) );
        assertEquals( Boolean.FALSE, Emulator.get( "doorOpen" ) );
        Stage.call( "recordCoin" );
        Stage.call( "updateLevel", Integer.valueOf( 0 ) );
        assertEquals( 5, Emulator.integer( "coinsCollected" ) );
        assertEquals( Boolean.TRUE, Emulator.get( "doorOpen" ) );
    }

    @Test
    public void aHitCostsOneLifeThenNoneWhileBlinkingAndTheLastLifeEndsTheGame() throws Exception
    {
        Stage.setPlayer( "lives", Integer.valueOf( 3 ) );
        Emulator.set( "invulnerableUntil", Integer.valueOf( -1 ) );
        // The first hit takes 3 lives to 2 and sets invulnerableUntil to clock + 1500; a second
        // hit inside that window costs nothing.
        Stage.call( "hurtPlayer" );
        assertEquals( 2, Stage.playerInt( "lives" ) );
        assertEquals( Emulator.integer( "clock" ) + 1500, Emulator.integer( "invulnerableUntil" ) );
        Stage.call( "hurtPlayer" );
        assertEquals( 2, Stage.playerInt( "lives" ) );
        // With the window cleared, the last life goes to 0 and gameState becomes 2.
        Emulator.set( "invulnerableUntil", Integer.valueOf( -1 ) );
        Stage.setPlayer( "lives", Integer.valueOf( 1 ) );
        Stage.call( "hurtPlayer" );
        assertEquals( 0, Stage.playerInt( "lives" ) );
        assertEquals( 2, Emulator.integer( "gameState" ) );
    }

    @Test
    public void runningOutOfTimeEndsTheLevelUnlessThereIsNoLimit() throws Exception
    {
        int limit = Emulator.integer( "timeLimit" );
        // timeLimit -1 means no limit: levelTime 999999 keeps gameState 1.
        Emulator.set( "timeLimit", Integer.valueOf( -1 ) );
        Emulator.set( "levelTime", Integer.valueOf( 999999 ) );
        Stage.call( "updateLevel", Integer.valueOf( 0 ) );
        assertEquals( 1, Emulator.integer( "gameState" ) );
        Emulator.set( "timeLimit", Integer.valueOf( limit ) );
        // With the limit back, levelTime equal to it is enough to end the level with gameState 2.
        Emulator.set( "levelTime", Integer.valueOf( limit ) );
        Stage.call( "updateLevel", Integer.valueOf( 0 ) );
        assertEquals( 2, Emulator.integer( "gameState" ) );
    }

    @Test
    public void eachHintIsQueuedOncePerRun() throws Exception
    {
        // shownEvents 0 starts with no hint shown; the first showEvent(3) queues hint 3, the
        // second leaves messageIndex at -1.
        Emulator.set( "shownEvents", Integer.valueOf( 0 ) );
        Emulator.set( "messageIndex", Integer.valueOf( -1 ) );
        Stage.call( "showEvent", Integer.valueOf( 3 ) );
        assertEquals( 3, Emulator.integer( "messageIndex" ) );
        Emulator.set( "messageIndex", Integer.valueOf( -1 ) );
        Stage.call( "showEvent", Integer.valueOf( 3 ) );
        assertEquals( -1, Emulator.integer( "messageIndex" ) );
    }

    @Test
    public void anEntryCoveringTheWholeLevelLandsInEveryCellOfTheBackgroundIndex() throws Exception
    {
        // The level's block is swapped out only for the one call, then put back and the real
        // background index rebuilt, so later code sees the level unchanged.
        short[][] blocks = ( short[][] )Emulator.get( "blockTable" );
        short[] level = blocks[2];
        // Slot 0: a 130x170 record (2x2 cells of 120x160) with one state and, at index 7, one
        // entry of kind 3 with fields x and y, then the end mark.
        blocks[2] = new short[] { 0, 2, 1, 0, 0, 130, 170, 3 << 8 | 2, 0, 0, 0 };
        // The id 2 << 13 (16384) makes buildTileIndex read blocks[2], the block swapped in above.
        Stage.call( "buildTileIndex", Integer.valueOf( 2 << 13 ) );
        // The array is kept before the rebuild with backgroundId, whose result replaces it.
        short[] cells = ( short[] )Emulator.get( "cachedIndices" );
        blocks[2] = level;
        Stage.call( "buildTileIndex", Emulator.get( "backgroundId" ) );
        // For each of the four cells, the short just before position cells[cell + 1] is 7, the
        // offset of the one entry in the block, so the entry lands in all four cells.
        assertEquals( 9, cells.length );
        for( int cell = 0; cell < 4; cell++ )
        {
            assertEquals( 7, cells[cells[cell + 1] - 1] );
        }
    }
}
