import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** 退出遊戲 ends the run; it has a JVM of its own, since the MIDlet does not come back. */
public class ExitTest extends GameDriver
{
    @Test
    public void exitEndsTheRunLoop() throws Exception
    {
        while (canvas.menuCursor != 5)
            press(RIGHT);
        canvas.keyPressed(FIRE);
        waitFor("the run loop to end", 5000, () -> !canvas.running);
        assertFalse(canvas.running);
    }
}
