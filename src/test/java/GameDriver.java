import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;

/**
 * Starts the real MIDlet once per test JVM, as the README's headless command does, and drives it
 * through the canvas's key handlers. Every wait polls the canvas's state with a timeout.
 */
public abstract class GameDriver
{
    /** MIDP key codes as the game reads them. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static GameCanvas canvas;

    @BeforeClass
    public static void startMidlet() throws Exception
    {
        if (iApp.canvas == null)
        {
            Thread host = new Thread(() -> org.microemu.app.Headless.main(
                    new String[] {"--rms", "memory", "--appclassloader", "system", "iApp"}));
            host.setDaemon(true);
            host.start();
        }
        waitFor("the canvas", 30000, () -> iApp.canvas != null);
        canvas = iApp.canvas;
        waitForTitle();
    }

    static void waitFor(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what + " (state " + GameCanvas.screenState + ")");
            Thread.sleep(20);
        }
    }

    static void waitForState(int state) throws InterruptedException
    {
        waitFor("state " + state, 30000, () -> GameCanvas.screenState == state);
    }

    /** Waits until the title menu takes keys (the banner has risen). */
    static void waitForTitle() throws InterruptedException
    {
        waitFor("the title menu", 30000, () -> GameCanvas.screenState == 2 && canvas.menuImages != null
                && canvas.bannerY <= -canvas.menuImages[9].getHeight());
    }

    /** Waits for n frames of the game loop. */
    static void frames(int n) throws InterruptedException
    {
        int start = GameCanvas.animFrame;
        waitFor(n + " frames", 30000 + 100L * n, () -> Math.abs(GameCanvas.animFrame - start) >= n);
    }

    /** Presses a key and releases it once the game loop has taken it. */
    static void press(int key) throws InterruptedException
    {
        canvas.keyPressed(key);
        waitFor("key " + key + " taken", 10000, () -> !canvas.keyPending);
        canvas.keyReleased(key);
        frames(1);
    }

    /** Holds a key down for n frames. */
    static void hold(int key, int n) throws InterruptedException
    {
        canvas.keyPressed(key);
        frames(n);
        canvas.keyReleased(key);
        frames(1);
    }

    /** Moves the title cursor to entry i and selects it. */
    static void chooseTitleEntry(int i) throws InterruptedException
    {
        waitForTitle();
        while (canvas.menuCursor != i)
            press(RIGHT);
        press(FIRE);
    }

    /** 新的開始: pages through the opening story until play (state 6) with no script running. */
    static void newGame() throws InterruptedException
    {
        chooseTitleEntry(0);
        long end = System.currentTimeMillis() + 60000;
        while (!(GameCanvas.screenState == 6 && GameCanvas.currentMode == 5 && canvas.lookupVariable("s") == 1))
        {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for play after the opening story (state " + GameCanvas.screenState + ")");
            if ((GameCanvas.screenState == 8 && canvas.storyPageDone) || GameCanvas.screenState == 12)
                press(FIRE);
            else
                frames(1);
        }
    }

    /** From play: pause menu, 退出遊戲, back to the title. */
    static void quitToTitle() throws InterruptedException
    {
        press(SOFT_RIGHT);
        waitForState(11);
        while (canvas.menuCursor != 4)
            press(DOWN);
        press(FIRE);
        waitForTitle();
    }

    static byte[] record(String store) throws Exception
    {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        try
        {
            return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
        }
        finally
        {
            rs.closeRecordStore();
        }
    }
}
