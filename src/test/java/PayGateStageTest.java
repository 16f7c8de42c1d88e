import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The pay gates of stage 1 (the next.s trigger, the type-16 guard), stage 2 and the boss ending. */
public class PayGateStageTest extends GameDriver
{
    @Before
    public void play() throws Exception
    {
        newGame();
        // Set directly (the game's own path to a hardy hero takes minutes of levelling):
        // wandering monsters may strike on the way and must not end the run.
        GameCanvas.player.hp = 10000;
    }

    @After
    public void reset() throws Exception
    {
        DialogTask.paid = false;
        if (GameCanvas.screenState == 35)
            press(SOFT_RIGHT);
        if (GameCanvas.screenState != 2)
        {
            pageThrough();
            quitToTitle();
        }
    }

    static int col()
    {
        Actor p = GameCanvas.player;
        return (p.x + p.boxX + p.boxWidth / 2) / canvas.tileWidth;
    }

    static int row()
    {
        Actor p = GameCanvas.player;
        return (p.y + p.boxY + p.boxHeight / 2) / canvas.tileHeight;
    }

    /** Holds a key until the condition holds (or n frames pass). */
    static void walk(int key, int n, BooleanSupplier until) throws InterruptedException
    {
        canvas.keyPressed(key);
        for (int i = 0; i < n && !until.getAsBoolean(); i++)
            frames(1);
        canvas.keyReleased(key);
        frames(1);
    }

    /** Slides down the east wall to row 19, then walks down-left onto the next.s tile (16,20). */
    static void walkToTrigger() throws InterruptedException
    {
        walk(DOWN, 200, () -> col() == 18 && row() >= 19);
        walk(LEFT, 40, () -> GameCanvas.screenState != 6);
        waitForState(35);
        assertEquals(1, canvas.dialogType);
    }

    /** Pages through story boxes and notices until play resumes with no script running. */
    static void pageThrough() throws InterruptedException
    {
        for (int i = 0; i < 2000 && !(GameCanvas.screenState == 6 && GameCanvas.currentMode == 5); i++)
            if ((GameCanvas.screenState == 8 && canvas.storyPageDone) || GameCanvas.screenState == 12)
                press(FIRE);
            else
                frames(1);
    }

    /** The paid gate: next.s loads /3.pak and its 3.s plays up to the boss's greeting. */
    static Actor payIntoStageTwo() throws InterruptedException
    {
        walkToTrigger();
        DialogTask.paid = true;
        press(SOFT_LEFT);
        waitFor("stage 2 in play", 30000, () -> "/3.pak".equals(canvas.currentMapFile) && GameCanvas.screenState == 8);
        pageThrough();
        for (int i = 0; i < GameCanvas.unitCount; i++)
            if (GameCanvas.actors[i].form == 10)
                return GameCanvas.actors[i];
        return null;
    }

    @Test
    public void triggerGateUnpaidStepsBack() throws Exception
    {
        walkToTrigger();
        press(SOFT_LEFT);
        waitFor("play after the step back", 30000, () -> GameCanvas.screenState == 6 && GameCanvas.currentMode == 5);
        assertTrue(col() < 16 && row() < 20);
        assertEquals("/1.pak", canvas.currentMapFile);
    }

    @Test
    public void paidGateLoadsStageTwo() throws Exception
    {
        Actor boss = payIntoStageTwo();
        assertEquals("/3.s", canvas.chatText);
        assertNotNull(boss);
        assertEquals("巴姆", boss.name);
        assertFalse(boss.removed);
        // 3.s ends with the 'K' hit effect around the hero; quitting while it runs ends it too.
        assertTrue(canvas.isFlipped);
        quitToTitle();
        frames(5);
        assertFalse(canvas.isFlipped);
    }

    @Test
    public void bossKillEndsWithMissionComplete() throws Exception
    {
        Actor boss = payIntoStageTwo();
        waitFor("the end of the hit effect", 30000, () -> !canvas.isFlipped);
        // Strike from where the swing's probe points fall inside the boss's box.
        for (int i = 0; i < 3000 && !boss.removed; i++)
        {
            Actor p = GameCanvas.player;
            int dx = boss.x + boss.boxX - p.x, dy = boss.y + boss.boxY - 8 - p.y;
            if (Math.abs(dx) <= 4 && Math.abs(dy) <= 2)
                press(FIRE);
            else
                walk(dy > 0 ? (dx > 0 ? DOWN : LEFT) : (dx > 0 ? RIGHT : UP), 1, () -> false);
        }
        assertTrue(boss.removed);
        waitForState(12); // end.s: the notice, then 'N'
        press(FIRE);
        waitForState(33);
        waitForTitle();
    }

    @Test
    public void guardGateUnpaidReturnsPaidRunsScript() throws Exception
    {
        // Along the north wall to above the guard's left edge, then down-right into it.
        walk(UP, 100, () -> GameCanvas.player.y <= -4);
        walk(RIGHT, 100, () -> GameCanvas.player.x >= 136);
        walk(DOWN, 40, () -> GameCanvas.screenState != 6);
        waitForState(35);
        assertEquals(2, canvas.dialogType);
        press(SOFT_LEFT);
        waitForState(6);
        assertEquals(5, GameCanvas.currentMode);
        DialogTask.paid = true;
        walk(DOWN, 40, () -> GameCanvas.screenState != 6);
        waitForState(35);
        press(SOFT_LEFT);
        waitFor("the guard's script", 30000, () -> GameCanvas.screenState == 8);
        pageThrough();
    }

    static void save() throws InterruptedException
    {
        press(SOFT_RIGHT);
        waitForState(11);
        while (canvas.menuCursor != 2)
            press(DOWN);
        press(FIRE);
        frames(3);
        pageThrough();
    }

    /** Saves, quits to the title and continues (舊的回憶) into play. */
    static void saveAndContinue() throws InterruptedException
    {
        save();
        quitToTitle();
        chooseTitleEntry(1);
        waitFor("continued play", 30000, () -> GameCanvas.screenState == 8
                || GameCanvas.screenState == 6 && GameCanvas.currentMode == 5);
        pageThrough();
    }

    @Test
    public void saveAfterDeclineContinuesInStageOne() throws Exception
    {
        walkToTrigger();
        press(SOFT_RIGHT);
        pageThrough();
        int x = GameCanvas.player.x / 16, y = GameCanvas.player.y / 16;
        GameCanvas.player.gold = 4567;
        saveAndContinue();
        assertEquals("/1.pak", canvas.currentMapFile);
        assertEquals("/1.s", canvas.chatText);
        assertEquals(4567, GameCanvas.player.gold);
        assertEquals(x * 16, GameCanvas.player.x);
        assertEquals(y * 16, GameCanvas.player.y);
        assertEquals(6, GameCanvas.screenState);
    }

    @Test
    public void guardGateAfterContinueOpensOnceADiagonalStep() throws Exception
    {
        // Up-right into the guard from below, then save: the continue puts the hero on whole
        // tiles, over the guard's edge, so both parts of a down-right step touch it.
        walk(DOWN, 100, () -> GameCanvas.player.x >= 142);
        walk(RIGHT, 100, () -> GameCanvas.screenState != 6);
        waitForState(35);
        press(SOFT_RIGHT);
        waitForState(6);
        saveAndContinue();
        for (int key : new int[] {SOFT_LEFT, SOFT_RIGHT})
        {
            walk(DOWN, 40, () -> GameCanvas.screenState != 6);
            waitForState(35);
            assertEquals(2, canvas.dialogType);
            press(key);
            waitForState(6);
            assertEquals(5, GameCanvas.currentMode);
        }
    }
}
