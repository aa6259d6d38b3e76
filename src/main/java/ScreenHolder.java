/**
 * Static holder for a GameScreen given to attach; the private constructor blocks instances from
 * outside.
 */
public final class ScreenHolder
{
    private static GameScreen screen;

    private ScreenHolder()
    {
    }

    public static void attach( GameScreen s )
    {
        screen = s;
    }
}
