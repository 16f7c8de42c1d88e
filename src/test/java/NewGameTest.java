import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;

/** 新的開始: the stage loads, the opening story plays, and play begins; walking, talking, tips, save and continue. */
public class NewGameTest extends GameDriver
{
    @After
    public void backToTitle() throws Exception
    {
        DialogTask.paid = false;
        if (GameCanvas.screenState == 6)
            quitToTitle();
    }

    @Test
    public void newGameReachesPlayWithThePlayerPlaced() throws Exception
    {
        newGame();
        assertEquals("/1.pak", canvas.currentMapFile);
        assertEquals("第一關 山洞外", canvas.lastMessage);
        assertNotNull(GameCanvas.player);
        assertEquals(9, GameCanvas.unitCount);
        // '8 2,2' placed the player at (32,32); the scripted walk 'E 帕索,d_r,1' took it down-right.
        assertEquals(64, GameCanvas.player.x);
        assertEquals(48, GameCanvas.player.y);
    }

    @Test
    public void heldKeysWalkDiagonallyStopAtWallsAndScrollTheView() throws Exception
    {
        newGame();
        Actor p = GameCanvas.player;
        hold(UP, 3);
        assertTrue("up walks up-left", p.x < 64 && p.y < 48);
        hold(UP, 40);
        assertEquals("the left wall stops it", 16, p.x + p.boxX);
        assertEquals("the map's top edge stops it", 0, p.y);
        // Right walks up-right: along the top edge, past the middle (the view scrolls to the map's
        // right edge), then on the screen to the right wall (column 19 starts at x 304).
        hold(RIGHT, 90);
        assertEquals(0, p.y);
        assertEquals(240 - 320, canvas.cameraX);
        assertEquals(280, p.x);
        assertEquals(p.x + canvas.cameraX, p.targetX);
        // Down walks down-right: the wall holds x, the view scrolls down to the map's bottom edge.
        hold(DOWN, 110);
        assertEquals(280, p.x);
        assertEquals(320 - 384, canvas.cameraY);
        assertEquals(p.y + canvas.cameraY, p.targetY);
    }

    @Test
    public void walkingIntoTheDoctorRunsItsScriptAndPlayResumes() throws Exception
    {
        newGame();
        // The first step down meets the doctor; the guard beside it is near the hero but untouched.
        Actor p = GameCanvas.player, doctor = GameCanvas.actors[1], guard = GameCanvas.actors[3];
        assertEquals(16, guard.form);
        doctor.x = p.x;
        doctor.y = guard.y = p.y + 24;
        guard.x = p.x + 28;
        canvas.keyPressed(LEFT);
        waitFrames("the doctor's dialog", 40, () -> GameCanvas.screenState == 8);
        canvas.keyReleased(LEFT);
        assertEquals("帕索，生命不足時按3鍵，我來幫你治療。", String.join("", GameCanvas.storyLines));
        assertNotNull(GameCanvas.speakerImage);
        int pages = 0;
        // Between the two lines the script runs in play (mode 3) for a frame.
        while (GameCanvas.screenState == 8 || GameCanvas.currentMode == 3)
        {
            if (GameCanvas.screenState == 8 && canvas.storyPageDone)
            {
                press(FIRE);
                pages++;
            }
            else
                frames(1);
        }
        assertEquals(2, pages);
        assertEquals(6, GameCanvas.screenState);
        waitFrames("the script's end (mode 5)", 10, () -> GameCanvas.currentMode == 5);
    }

    @Test
    public void aTipScrollsThroughTheMessageBarAndTheBarCloses() throws Exception
    {
        newGame();
        // The first tip comes 30 play frames into the game, the next ones every 600.
        waitFrames("a tip scrolling in the bar", 300, () -> canvas.messageVisible
                && Arrays.asList(GameCanvas.gameTips).contains(canvas.messageText) && canvas.messageScrolling >= 1
                && canvas.messageX < GameCanvas.screenWidth - 30);
        int tick = canvas.tipTick;
        waitFrames("the bar to close", 600, () -> !canvas.messageVisible);
        assertTrue("tipTick goes on while the tip shows", canvas.tipTick > tick);
    }

    @Test
    public void saveQuitAndContinueRestoreTheStageTileStatsAndBags() throws Exception
    {
        newGame();
        hold(UP, 40);
        hold(RIGHT, 60);
        Actor p = GameCanvas.player;
        int col = p.x / 16, row = p.y / 16;
        assertTrue(col > 4);
        // A bag item from the paid portable shop (tests only); gold is set directly (kills take minutes).
        pauseEntry(3);
        press(FIRE);
        press(FIRE);
        waitForState(35);
        DialogTask.paid = true;
        press(SOFT_LEFT);
        DialogTask.paid = false;
        waitForState(6);
        byte[] items = GameCanvas.itemBag.clone();
        assertTrue(items[0] != 0);
        p.gold = 4321;
        pauseEntry(2);
        waitForState(6);
        assertNotNull(record("ROLE"));
        quitToTitle();
        assertEquals(0, GameCanvas.itemBag[0]);
        chooseTitleEntry(1);
        waitFrames("play after 舊的回憶", 300, () -> GameCanvas.screenState == 6 && GameCanvas.currentMode == 5);
        p = GameCanvas.player;
        assertEquals("/1.pak", canvas.currentMapFile);
        assertEquals(col, p.x / 16);
        assertEquals(row, p.y / 16);
        assertEquals(4321, p.gold);
        assertArrayEquals(items, GameCanvas.itemBag);
    }

    /** From play: the pause menu's entry i. */
    static void pauseEntry(int i) throws InterruptedException
    {
        press(SOFT_RIGHT);
        waitForState(11);
        while (canvas.menuCursor != i)
            press(DOWN);
        press(FIRE);
    }

    /** Waits until condition holds, failing after n frames of the game loop. */
    static void waitFrames(String what, int n, BooleanSupplier condition) throws InterruptedException
    {
        int start = GameCanvas.animFrame;
        while (!condition.getAsBoolean())
        {
            if (Math.abs(GameCanvas.animFrame - start) > n)
                fail("no " + what + " within " + n + " frames (state " + GameCanvas.screenState + ")");
            Thread.sleep(10);
        }
    }
}
