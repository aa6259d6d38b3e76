import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

/** Gets PlayTest and PlayRulesTest into level 0 and reads and sets the state of the stage. */
final class Stage
{
    /** Action ids of the action table (tools/gendata.py). */
    static final int STAND = 2, GOAL = 3, JUMP = 10, WALK = 14, TURN = 18, FALL = 20, DROP = 23, ROPE_SWING = 71, CROUCH = 79;
    /** Feet on the floor (row 11) and on the left platform (row 8); the player starts at x 3072. */
    static final int FLOOR_Y = 11263, PLATFORM_Y = 8191, START_X = 3072;

    private Stage()
    {
    }

    /** From the root menu: Play, level 0 (fourth row of the list), its intro, the pan and the prompt. */
    static void enterLevel0() throws Exception
    {
        // FIRE picks Play. Level 0 is the fourth row because the three bonus levels come first
        // (see StageFlowTest.pick).
        Emulator.key( Emulator.FIRE );
        for( int i = 0; i < 3; i++ )
        {
            Emulator.key( Emulator.DOWN );
        }
        Emulator.key( Emulator.FIRE );
        play();
    }

    /** Starts the level again the way the game-over screen's retry does, then plays it. */
    static void restart() throws Exception
    {
        // The loop is stopped so that it does not run between endLevel and startLevel.
        pause();
        call( "endLevel" );
        call( "startLevel" );
        // State 0 is the prompt that follows the camera pan (state 4), so the pan is not shown
        // again.
        Emulator.set( "gameState", Integer.valueOf( 0 ) );
        resume();
        play();
    }

    /** Presses fire through the intro pages, the camera pan and "press a key" until play runs. */
    private static void play() throws Exception
    {
        // This makes at most 10 presses. It stops once activeIndex is set, the state is play (1)
        // and the level screen (1) is on top.
        for( int i = 0; i < 10 && !( Emulator.get( "activeIndex" ) != null && Emulator.integer( "gameState" ) == 1 && StageFlowTest.top() == 1 ); i++ )
        {
            Emulator.key( Emulator.FIRE );
        }
        Emulator.waitUntil( new Callable<Boolean>()
        {
            public Boolean call() throws Exception
            {
                // Each test starts with the player standing.
                return Boolean.valueOf( action() == STAND );
            }
        } );
    }

    /** Stops the game loop (as while the canvas is hidden), so that fields and methods can be used. */
    static void pause() throws Exception
    {
        Emulator.set( "blockInput", Boolean.TRUE );
        // The sleep lets a frame already under way end before fields are changed.
        Thread.sleep( 250 );
    }

    static void resume() throws Exception
    {
        Emulator.set( "blockInput", Boolean.FALSE );
    }

    /** Calls a static method of the game class: the first one of that name taking that many arguments. */
    static Object call( String name, Object... args ) throws Exception
    {
        // getDeclaredMethods gives no set order, so with two methods of one name and argument
        // count either may be called. Inherited methods are not searched.
        for( Method method : Emulator.screen.getClass().getDeclaredMethods() )
        {
            if( method.getName().equals( name ) && method.getParameterTypes().length == args.length )
            {
                // This is needed for private methods. A static method takes args as its arguments,
                // with no receiver.
                method.setAccessible( true );
                try
                {
                    return MethodHandles.lookup().unreflect( method ).invokeWithArguments( args );
                }
                catch( Throwable t )
                {
                    // invokeWithArguments throws Throwable, so errors from the game come out
                    // wrapped as the cause.
                    throw new Exception( t );
                }
            }
        }
        throw new NoSuchMethodException( name );
    }

    static Object player( String member ) throws Exception
    {
        return Emulator.get( "player", member );
    }

    static int playerInt( String member ) throws Exception
    {
        return ( ( Integer )player( member ) ).intValue();
    }

    static void setPlayer( String member, Object value ) throws Exception
    {
        Emulator.set( "player", member, value );
    }

    /** Puts the player's feet at (x, y) on the ground under them: the contact moves along. Paused. */
    static void placePlayer( int x, int y ) throws Exception
    {
        pause();
        setPlayer( "posX", Integer.valueOf( x ) );
        setPlayer( "posY", Integer.valueOf( y ) );
        // The ground's contactY is y + 1, the first unit under the feet. For FLOOR_Y 11263 that is
        // 11264, the top of row 11.
        Object ground = ( ( Object[] )Emulator.get( "actors" ) )[2];
        Emulator.setMember( ground, "contactX", Integer.valueOf( x ) );
        Emulator.setMember( ground, "contactY", Integer.valueOf( y + 1 ) );
        resume();
    }

    static boolean grounded() throws Exception
    {
        return ( ( Boolean )call( "isGrounded", Emulator.get( "player" ) ) ).booleanValue();
    }

    static int action() throws Exception
    {
        return ( ( int[] )Emulator.get( "activeIndex" ) )[0];
    }

    /** The player's state, for failure messages. */
    static String describe() throws Exception
    {
        return "action " + action() + " at " + playerInt( "posX" ) + "," + playerInt( "posY" ) + " speed " + playerInt( "velX" ) + ","
            + playerInt( "velY" ) + " facing right " + player( "facingRight" ) + " screen " + StageFlowTest.top() + " state " + Emulator.integer( "gameState" ) + " slot " + Emulator.integer( "pendingSlot" ) + " keys " + Emulator.integer( "inputFlags" );
    }

    /**
     * Presses a key and waits for its effect. Keys enter the game's queue from the test thread, not
     * the event thread, so a press can be lost in a race with the loop emptying the queue: a press
     * whose effect has not come within 0.6 seconds is made once more.
     */
    static void press( int key, Callable<Boolean> effect ) throws Exception
    {
        // 30 checks 20 ms apart make the 0.6 seconds. An effect slower than that gets a second
        // press, so each effect must still hold after two presses.
        Emulator.key( key );
        for( int i = 0; i < 30; i++ )
        {
            if( effect.call().booleanValue() )
            {
                return;
            }
            Thread.sleep( 20 );
        }
        Emulator.key( key );
        await( effect );
    }

    /** Waits up to ten seconds for the condition; fails with the player's state if it does not come. */
    static void await( Callable<Boolean> condition ) throws Exception
    {
        // waitUntil returns false once its ten seconds pass.
        if( !Emulator.waitUntil( condition ) )
        {
            throw new AssertionError( describe() );
        }
    }
}
