/*
 * Checks the rules behind the stage flow by writing game fields directly and reading the outcome:
 * which levels the list opens, how screens stack under a pop-up, and what finishing a level counts
 * and saves. It shares one game run started at the root menu and uses StageFlowTest's helpers to
 * move between screens. Tests run in name order, so each ends in the level list where the next one
 * starts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules the stage flow rests on: which levels the list opens, what the results screen counts
 * and saves, and how the stage screens stack. One run of the game; the tests run in name order,
 * each starting in the level list.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class StageRulesTest
{
    @BeforeClass
    public static void startAtMenu() throws Exception
    {
        Emulator.startAtMenu();
    }

    @Test
    public void r1LevelListOpensLevelZeroTheBonusLevelsAndEachLevelWhosePredecessorIsFinished() throws Exception
    {
        // The flag bytes are written before FIRE opens the list, so the row states read below come
        // from them.
        byte[] flags = ( byte[] )Emulator.get( "levelFlags" );
        flags[0] = 1;
        flags[1] = -1;
        flags[2] = 0;
        flags[17] = 8;
        Emulator.press( Emulator.FIRE, () -> StageFlowTest.inList() );
        assertEquals( 0, StageFlowTest.itemState( 0 ) );
        assertEquals( 0, StageFlowTest.itemState( 1 ) );
        assertEquals( 1, StageFlowTest.itemState( 2 ) );
        assertEquals( 1, StageFlowTest.itemState( 3 ) );
        assertEquals( 1, StageFlowTest.itemState( 17 ) );
        assertEquals( 0, StageFlowTest.itemState( 18 ) );
        assertEquals( 1, StageFlowTest.itemState( 19 ) );
        // The bonus rows, levels 20-22, stay open with no flags set for them.
        assertEquals( 0, StageFlowTest.itemState( 20 ) );
        assertEquals( 0, StageFlowTest.itemState( 21 ) );
        assertEquals( 0, StageFlowTest.itemState( 22 ) );
    }

    @Test
    public void r2ScreensStackAsClockAndIdPairsAndThoseUnderAPopUpAreDrawnAndResumed() throws Exception
    {
        StageFlowTest.play( 0 );
        // Lets play run for a moment, so the level's clock is above 0 when it is stored.
        Thread.sleep( 300 );
        Emulator.press( Emulator.LEFT_SOFT, () -> StageFlowTest.top() == 6 );
        int[] stack = ( int[] )Emulator.get( "screenStack" );
        // The stack must hold two clock and id pairs: the level's id 1 at index 2, its clock at
        // index 3, and the objective's id 6 at index 4.
        assertEquals( 4, Emulator.integer( "stackTop" ) );
        assertEquals( 1, stack[2] );
        assertEquals( 6, stack[4] );
        int levelClock = stack[3];
        assertTrue( levelClock > 0 );
        // Paints over a distinct background and samples the pixel at (1, 160). It must differ from
        // the background, which shows that the level under the pop-up is still drawn.
        int background = 0x123456;
        int[] pixel = new int[1];
        Emulator.paint( background ).getRGB( pixel, 0, 1, 1, 160, 1, 1 );
        assertTrue( ( pixel[0] & 0xFFFFFF ) != background );
        Emulator.press( Emulator.RIGHT_SOFT, () -> StageFlowTest.top() == 1 );
        // Closing the pop-up removes its pair, and the clock must go on from at least the stored
        // value.
        assertEquals( 2, Emulator.integer( "stackTop" ) );
        assertTrue( Emulator.integer( "clock" ) >= levelClock );
        StageFlowTest.quit();
    }

    @Test
    public void r3ResultsCountTheLevelsRewardSpeciesAmongTheCatchesAndSaveThem() throws Exception
    {
        int[] collected = ( int[] )Emulator.get( "collected" );
        // Tallies before the run; entries 0, 7 and 5 are compared after the level is finished.
        int first = collected[0];
        int second = collected[7];
        int other = collected[5];
        StageFlowTest.play( 0 );
        int[] caught = ( int[] )Emulator.get( "collectedIds" );
        // Three catches are faked, species 0 twice and species 5 once. Only collected[0] may grow,
        // by 2, while entries 5 and 7 must stay as they were.
        caught[0] = 0;
        caught[1] = 5;
        caught[2] = 0;
        Emulator.set( "collectedCount", Integer.valueOf( 3 ) );
        Emulator.set( "bonusTaken", Boolean.TRUE );
        Emulator.set( "coinsCollected", Emulator.get( "goalCount" ) );
        StageFlowTest.toExit();
        assertTrue( Emulator.waitUntil( () -> StageFlowTest.top() == 5 ) );
        assertEquals( first + 2, collected[0] );
        assertEquals( second, collected[7] );
        assertEquals( other, collected[5] );
        // Finishing with bonusTaken set must leave levelFlags[0] at 1 | 2 and set bit 0 of
        // bonusTakenLevels.
        assertEquals( 1 | 2, ( ( byte[] )Emulator.get( "levelFlags" ) )[0] );
        assertEquals( 1, Emulator.integer( "bonusTakenLevels" ) & 1 );
        // Record 1 of the "tzbugs" store must hold the new count for species 0 in byte 3 and the
        // bonus bit for level 0 in byte 63.
        byte[] saved = javax.microedition.rms.RecordStore.openRecordStore( "tzbugs", false ).getRecord( 1 );
        assertEquals( first + 2, saved[3] );
        assertEquals( 1, saved[63] & 1 );
        Emulator.press( Emulator.FIRE, () -> StageFlowTest.inList() );
    }
}
