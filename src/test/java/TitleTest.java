/*
 * Drives the title screen (state 2) with key presses: the menu cursor wraps both ways, entry 2
 * flips the sound flag and stores it as the one-byte SND record, and entries 3 and 4 open the
 * full-screen text state 3, which the right soft key closes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start, the title menu and its entries (sound, help, about). */
public class TitleTest extends GameDriver
{
    @Test
    public void startReachesTheTitleMenuWhoseEntriesCycle() throws Exception
    {
        assertEquals(2, GameCanvas.screenState);
        int entries = GameCanvas.menuItems.length;
        int first = canvas.menuCursor;
        press(LEFT);
        // If there were 5 entries and first were 0, LEFT gives (0 + 5 - 1) % 5 = 4: the cursor
        // wraps to the last entry instead of going negative.
        assertEquals((first + entries - 1) % entries, canvas.menuCursor);
        press(RIGHT);
        assertEquals(first, canvas.menuCursor);
    }

    @Test
    public void soundChoiceIsStoredAndReadBack() throws Exception
    {
        byte before = GameCanvas.soundFlag;
        chooseTitleEntry(2);
        waitFor("the sound flag to flip", 5000, () -> GameCanvas.soundFlag != before);
        assertArrayEquals(new byte[] {GameCanvas.soundFlag}, record("SND"));
        // Reloading from the store must give the flipped value, so the record, not only the
        // in-memory flag, holds the choice.
        canvas.loadSoundSetting();
        assertEquals(1 - before, GameCanvas.soundFlag);
        // Choosing again restores the starting value, leaving the stored setting as the next test
        // expects it.
        chooseTitleEntry(2);
        waitFor("the sound flag to flip back", 5000, () -> GameCanvas.soundFlag == before);
        assertArrayEquals(new byte[] {before}, record("SND"));
    }

    @Test
    public void helpAndAboutOpenFullScreenAndCloseOnAKey() throws Exception
    {
        for (int entry = 3; entry <= 4; entry++)
        {
            chooseTitleEntry(entry);
            waitForState(3);
            String[] lines = GameCanvas.dialogLines;
            assertTrue(lines.length > 1);
            press(SOFT_RIGHT);
            waitForState(2);
        }
    }
}
