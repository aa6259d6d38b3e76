/*
 * Drives level 0 with simulated key presses and checks walking, jumping, swinging, rope play,
 * pickups, lives, the timer and hint pop-ups against the game's fields, read and written through
 * Emulator and Stage. The emulator starts once at the menu and enters level 0 before any test
 * runs. Before each test after the first, freshLevel restarts the stage, so every test begins with
 * a standing player at the start position. Most steps follow a press-then-await pattern:
 * Stage.press sends a key and repeats it once if the effect is late, and Stage.await polls a
 * condition and fails with the player's state. Some tests write fields directly to skip ahead,
 * such as the item count, the level time or the player's position.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Playing a stage, through the game with keys: level 0 of the generated data,
 * started afresh for each test. Its map (tools/gendata.py): floor row 11, platforms at row 8 (x 3-6,
 * 17-21) and row 5, thorns at x 11, a rope from (14, 1), a walker at x 17, the door at x 26.
 */
public class PlayTest
{
    /**
     * Shared by all tests of the class: it is false only before the first test, which plays the
     * level startLevel0 has just entered.
     */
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
        // Later tests restart the level, so moves, score and lives from earlier tests do not carry
        // over.
        if( started )
        {
            Stage.restart();
        }
        started = true;
    }

    /** Hint pop-ups have their own test: marked as shown, they do not stop the other tests. */
    private static void noHints() throws Exception
    {
        // -1 has all 32 bits set in two's complement. theJumpHintPopsUpOnceAndFireClosesIt does
        // not call this method, so its hint can still appear.
        Emulator.set( "shownEvents", Integer.valueOf( -1 ) );
    }

    @Test
    public void jumpOntoPlatformDropThroughWalkTurnAndStopAtWall() throws Exception
    {
        noHints();
        // The jump counts as taken once the feet leave the floor row; the player then lands on the
        // left platform, which lies above the start x.
        Stage.press( Emulator.UP, () -> Stage.playerInt( "posY" ) < Stage.FLOOR_Y );
        Stage.await( () -> Stage.playerInt( "posY" ) == Stage.PLATFORM_Y && Stage.action() == Stage.STAND );
        // DOWN on a platform drops through it; the effect shows once the feet pass below the
        // platform height.
        Stage.press( Emulator.DOWN, () -> Stage.playerInt( "posY" ) > Stage.PLATFORM_Y );
        Stage.await( () -> Stage.playerInt( "posY" ) == Stage.FLOOR_Y && Stage.action() == Stage.STAND );
        // Waits for both WALK and a move past START_X, so facingRight is read after the walk has
        // really begun.
        Stage.press( Emulator.RIGHT, () -> Stage.action() == Stage.WALK && Stage.playerInt( "posX" ) > Stage.START_X );
        assertEquals( Boolean.TRUE, Stage.player( "facingRight" ) );
        // A negative horizontal speed shows the reversal has taken effect, and facing must have
        // flipped by then.
        Stage.press( Emulator.LEFT, () -> Stage.playerInt( "velX" ) < 0 );
        assertEquals( Boolean.FALSE, Stage.player( "facingRight" ) );
        Stage.await( () -> Stage.action() == Stage.STAND );
        // Positions are in 1024ths of a tile (StageFlowTest.toExit shifts tile numbers left by
        // 10), so 1025 lies just inside tile 1. This is where the player must come to rest against
        // the wall.
        assertEquals( 1025, Stage.playerInt( "posX" ) );
    }

    @Test
    public void swingHitsTheWalkerAndAPickupAhead() throws Exception
    {
        // The walker is taken as the first entity, and its x is read live rather than fixed.
        Object walker = ( ( Object[] )Emulator.get( "entities" ) )[0];
        // 1000 units to the walker's left is less than one tile, close enough for the swing to
        // reach it.
        Stage.placePlayer( ( ( Integer )Emulator.member( walker, "x" ) ).intValue() - 1000, Stage.FLOOR_Y );
        // Only the walker's removal can bring entityCount down to 1, so this shows the hit landed.
        Stage.press( Emulator.FIRE, () -> Emulator.integer( "entityCount" ) == 1 );
        // The entity left over must be the pickup, of type 9.
        assertEquals( Integer.valueOf( 9 ), Emulator.member( ( ( Object[] )Emulator.get( "entities" ) )[0], "type" ) );
        // The hit on the walker alone must account for a score of 50.
        assertEquals( 50, Emulator.integer( "score" ) );
        // 5600 is 5 × 1024 + 480, inside tile 5, from where the next swing must reach the pickup.
        Stage.placePlayer( 5600, Stage.FLOOR_Y );
        Thread.sleep( 500 );
        Stage.press( Emulator.FIRE, () -> Emulator.integer( "coinsCollected" ) == 1 );
        // Collecting the pickup with a swing adds another 50.
        assertEquals( 100, Emulator.integer( "score" ) );
    }

    @Test
    public void jumpGrabsTheRopeSwingsAndLeapsOff() throws Exception
    {
        noHints();
        Stage.press( Emulator.RIGHT, () -> Stage.action() == Stage.WALK );
        // 12900 is about 12.6 tiles, near enough to the rope hanging from x 14 for a jump there to
        // catch it.
        Stage.await( () -> Stage.playerInt( "posX" ) >= 12900 );
        Stage.press( Emulator.UP, () -> Stage.playerInt( "posY" ) < Stage.FLOOR_Y );
        Stage.await( () -> Boolean.TRUE.equals( Stage.player( "onRope" ) ) );
        // The grab must pass through action 72 before it settles into ROPE_SWING; awaiting the two
        // in turn checks that order.
        Stage.await( () -> Stage.action() == 72 );
        Stage.await( () -> Stage.action() == Stage.ROPE_SWING );
        // Pressing toward the current facing lets go of the rope. Facing is read once, at the
        // moment of the press.
        Stage.press( Boolean.TRUE.equals( Stage.player( "facingRight" ) ) ? Emulator.RIGHT : Emulator.LEFT,
            () -> Boolean.FALSE.equals( Stage.player( "onRope" ) ) );
        Stage.await( () -> Stage.grounded() );
    }

    @Test
    public void itemsCountAndScoreTheGoldenItemShowsAndAllOpenTheDoor() throws Exception
    {
        noHints();
        Stage.press( Emulator.RIGHT, () -> Stage.action() == Stage.WALK );
        // Walking right from the start reaches the first item, which gives 50.
        Stage.await( () -> Emulator.integer( "coinsCollected" ) == 1 );
        assertEquals( 50, Emulator.integer( "score" ) );
        // One item is not enough to open the door.
        assertFalse( ( ( Boolean )Emulator.get( "doorOpen" ) ).booleanValue() );
        // Jumps the count to 4, so the next item makes the 5 the door needs.
        Emulator.set( "coinsCollected", Integer.valueOf( 4 ) );
        // 20 × 1024 + 512 is the middle of tile 20, on the right platform (x 17-21), where the
        // golden item must be taken.
        Stage.placePlayer( 20 * 1024 + 512, Stage.PLATFORM_Y );
        Stage.await( () -> ( ( Boolean )Emulator.get( "bonusTaken" ) ).booleanValue() );
        assertEquals( 300, Emulator.integer( "score" ) );
        // The fifth item must open the door. The level then has to reach gameState 3 with the
        // player's action at GOAL.
        Stage.await( () -> Emulator.integer( "coinsCollected" ) == 5 && ( ( Boolean )Emulator.get( "doorOpen" ) ).booleanValue() );
        Stage.await( () -> Emulator.integer( "gameState" ) == 3 );
        assertEquals( Stage.GOAL, Stage.action() );
    }

    @Test
    public void thornsAndTheWalkerCostLivesWithABlinkAndTheLastEndsTheGame() throws Exception
    {
        noHints();
        Stage.press( Emulator.RIGHT, () -> Stage.action() == Stage.WALK );
        // Walking right from the start runs into the thorns at x 11. One hit takes lives from 3 to
        // 2.
        Stage.await( () -> Stage.playerInt( "lives" ) == 2 );
        // Leaves a single life, so the next hit is the last.
        Stage.setPlayer( "lives", Integer.valueOf( 1 ) );
        // Waits for the blink after the thorn hit to end, so the walker's hit is not taken while
        // the player is still blinking.
        Stage.await( () -> Emulator.integer( "invulnerableUntil" ) == -1 );
        // DOWN stops the walk and brings the player to STAND.
        Stage.press( Emulator.DOWN, () -> Stage.action() == Stage.STAND );
        Object walker = ( ( Object[] )Emulator.get( "entities" ) )[0];
        // Places the player 1200 units left of the walker, so the walker reaches the player while
        // the player stands still.
        Stage.placePlayer( ( ( Integer )Emulator.member( walker, "x" ) ).intValue() - 1200, Stage.FLOOR_Y );
        // Losing the last life must set gameState 2, followed by stage screen 4, which
        // StageFlowTest.timeUp treats as the game-over screen.
        Stage.await( () -> Stage.playerInt( "lives" ) == 0 && Emulator.integer( "gameState" ) == 2 );
        Stage.await( () -> StageFlowTest.top() == 4 );
    }

    @Test
    public void timeRunsWarnsAndRunningOutLosesTheLevel() throws Exception
    {
        int limit = Emulator.integer( "timeLimit" );
        // Level 0's time limit is 180000.
        assertEquals( 180000, limit );
        int time = Emulator.integer( "levelTime" );
        // The clock must advance on its own before the warning is checked.
        Stage.await( () -> Emulator.integer( "levelTime" ) > time );
        assertFalse( ( ( Boolean )Emulator.get( "timeWarning" ) ).booleanValue() );
        // At 30500 before the limit, the warning must come on.
        Emulator.set( "levelTime", Integer.valueOf( limit - 30500 ) );
        Stage.await( () -> ( ( Boolean )Emulator.get( "timeWarning" ) ).booleanValue() );
        // At 200 before the limit, time runs out within moments: the level is lost (gameState 2),
        // then the game-over screen appears.
        Emulator.set( "levelTime", Integer.valueOf( limit - 200 ) );
        Stage.await( () -> Emulator.integer( "gameState" ) == 2 );
        Stage.await( () -> StageFlowTest.top() == 4 );
    }

    @Test
    public void theJumpHintPopsUpOnceAndFireClosesIt() throws Exception
    {
        // noHints is not called here, so the first jump must bring up the hint.
        Stage.press( Emulator.UP, () -> Stage.playerInt( "posY" ) < Stage.FLOOR_Y );
        // Stage screen 8 is the hint pop-up.
        Stage.await( () -> StageFlowTest.top() == 8 );
        assertEquals( 2, Emulator.integer( "messageIndex" ) );
        // FIRE closes the hint and brings back the level screen, 1.
        Stage.press( Emulator.FIRE, () -> StageFlowTest.top() == 1 );
        // The jump that opened the hint still ends with the player standing.
        Stage.await( () -> Stage.action() == Stage.STAND );
        assertEquals( -1, Emulator.integer( "messageIndex" ) );
        Stage.press( Emulator.DOWN, () -> Stage.playerInt( "posY" ) > Stage.PLATFORM_Y );
        Stage.await( () -> Stage.playerInt( "posY" ) == Stage.FLOOR_Y && Stage.action() == Stage.STAND );
        // Back on the floor, a second jump must not bring the hint back.
        Stage.press( Emulator.UP, () -> Stage.playerInt( "posY" ) < Stage.FLOOR_Y );
        // Gives a pop-up one second to appear before checking that none did.
        Thread.sleep( 1000 );
        assertEquals( 1, StageFlowTest.top() );
        assertEquals( -1, Emulator.integer( "messageIndex" ) );
    }
}
