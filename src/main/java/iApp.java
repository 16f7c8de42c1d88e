import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: creates the one GameCanvas, shows it and ends the run. */
public class iApp extends MIDlet
{
    public static iApp midlet;
    public static GameCanvas canvas;

    protected void startApp()
    {
        if (canvas == null)
        {
            midlet = this;
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        canvas.running = false;
        canvas.releaseMusic();
    }

    /** Ends the game thread's loop; run() then calls notifyDestroyed. */
    public static void exitApp()
    {
        if (canvas != null)
            canvas.running = false;
    }
}
