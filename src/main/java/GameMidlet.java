/*
 * Manages the MIDlet lifecycle around one shared canvas: the first start creates it, runs it on
 * its own thread and displays it, pauses hide it, and destroy saves its state.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet
{
    public static GameMidlet instance;
    public static GameMain    canvas;

    public void pauseApp()
    {
        canvas.hideCanvas();
    }

    public void destroyApp(boolean unconditional)
    {
        canvas.saveOnExit();
        instance = null;
    }

    public void startApp()
    {
        // Non-null means this is a resume after a pause, so the existing canvas is shown again.
        if (instance != null)
        {
            canvas.showCanvas();
        }
        else
        {
            instance = this;
            canvas = new GameMain();
            new Thread(canvas).start();
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    public final void exit()
    {
        destroyApp(true);
        notifyDestroyed();
    }
}
