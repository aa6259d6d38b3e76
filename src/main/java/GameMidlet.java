/*
 * Lifecycle entry the host calls: the first startApp creates and shows the GameScreen and starts
 * its static game thread, later ones only resume the screen, and pause and destroy pass on to it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet
{
    public static Display display;
    private GameScreen screen;

    protected void startApp()
    {
        // A host may call startApp again after a pause; the null check keeps a second
        // Thread.start, which would throw, from happening.
        if ( screen == null )
        {
            display = Display.getDisplay( this );
            screen = new GameScreen( this );
            display.setCurrent( screen );
            GameScreen.gameThread.start();
        }
        else
        {
            screen.showNotify();
        }
    }

    protected void pauseApp()
    {
        screen.hideNotify();
    }

    public void destroyApp( boolean unconditional )
    {
        GameScreen.stop();
        notifyDestroyed();
    }
}
