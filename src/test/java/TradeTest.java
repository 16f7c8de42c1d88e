/*
 * Starts a new game per test, walks the hero into the merchant and works his trade grid: state 25
 * lists items on the first visit, 26 equipment on the next. Bag and shop grids sit side by side,
 * two cells a row, with tradeColumn telling which has the cursor. Fire on a cell opens a popup (28
 * buy, 27 sell) whose yes changes gold and the bags, or shows a refusal notice (29 no gold, 31 bag
 * full) that fire dismisses back to the grid.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The merchant's trade grids: 25 items on the first visit, 26 equipment on the next. */
public class TradeTest extends GameDriver
{
    @Before
    public void start() throws Exception
    {
        newGame();
    }

    @After
    public void end() throws Exception
    {
        quitToTitle();
    }

    /** Walks right into the merchant, pages his greeting and waits for the grid he opens. */
    static void visitMerchant(int grid) throws InterruptedException
    {
        // A wall-clock limit, not a frame count, since walking, greetings and the grid's arrival
        // all take frames.
        long end = System.currentTimeMillis() + 60000;
        int step = 0;
        while (GameCanvas.screenState != grid)
        {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for trade grid " + grid + " (state " + GameCanvas.screenState + ")");
            // Steps only in free play (mode 5); during a script the hero must not be steered, so
            // frames just pass.
            if (GameCanvas.screenState == 6 && GameCanvas.currentMode == 5)
                hold(step++ % 2 == 0 ? RIGHT : DOWN, 2); // right, as up-right then down-right
            else if (GameCanvas.screenState == 8 && canvas.storyPageDone)
                press(FIRE);
            else
                frames(1);
        }
    }

    static void keys(int... codes) throws InterruptedException
    {
        for (int k : codes)
            press(k);
    }

    /** Right soft key: the panel slides out and play resumes. */
    static void leave() throws InterruptedException
    {
        press(SOFT_RIGHT);
        waitForState(6);
        frames(2);
    }

    @Test
    public void merchantOpensItemGridAndKeysCrossColumns() throws Exception
    {
        visitMerchant(25);
        assertEquals(1, GameCanvas.shopPage[0]);
        // RIGHT first moves within the bag's two-cell row (0 to 1); only the next RIGHT crosses
        // into the shop column at its cell 0.
        press(RIGHT);
        assertEquals(1, GameCanvas.leftCursor);
        press(RIGHT);
        assertEquals(1, GameCanvas.tradeColumn);
        assertEquals(0, GameCanvas.rightCursor);
        // Three rows down at two cells a row gives 6; the page scrolls by one row.
        keys(DOWN, DOWN, DOWN);
        assertEquals(6, GameCanvas.rightCursor);
        assertEquals(1, GameCanvas.rightScroll);
        assertEquals(3, GameCanvas.shopPage[0]);
        // UP takes the shop cursor to 4; LEFT lands on bag cell 3, the right cell of row 1, as the
        // asserts expect after the one-row scroll.
        keys(UP, LEFT);
        assertEquals(0, GameCanvas.tradeColumn);
        assertEquals(3, GameCanvas.leftCursor);
        leave();
    }

    /** From the bag's first cell to the shop's first cell, then fire twice: popup, yes. */
    static void buyFirstStock() throws InterruptedException
    {
        keys(RIGHT, RIGHT, FIRE);
        assertEquals(28, GameCanvas.screenState);
        press(FIRE);
    }

    @Test
    public void buyPutsItemInBagForItsPrice() throws Exception
    {
        visitMerchant(25);
        GameCanvas.player.gold = 100; // a precondition that kills would take minutes to earn
        buyFirstStock();
        assertEquals(25, GameCanvas.screenState);
        assertEquals(1, GameCanvas.itemBag[0]);
        assertEquals(1, GameCanvas.itemPage[0]);
        // Buying costs shopPrices[0][5]; the sell test below gets half back, rounded down by
        // integer division, so a price of 15 would return 7.
        assertEquals(100 - GameCanvas.shopPrices[0][5], GameCanvas.player.gold);
        leave();
    }

    @Test
    public void buyWithoutGoldIsRefused() throws Exception
    {
        visitMerchant(25);
        GameCanvas.player.gold = 0;
        buyFirstStock();
        assertEquals(29, GameCanvas.screenState); // 金錢不夠！
        press(FIRE);
        assertEquals(25, GameCanvas.screenState);
        assertEquals(0, GameCanvas.itemBag[0]);
        leave();
    }

    @Test
    public void buyIntoFullBagIsRefused() throws Exception
    {
        visitMerchant(25);
        GameCanvas.player.gold = 100;
        java.util.Arrays.fill(GameCanvas.itemBag, (byte) 2); // the screen's rule only: a full bag
        buyFirstStock();
        assertEquals(31, GameCanvas.screenState); // 箱子已滿！
        press(FIRE);
        assertEquals(25, GameCanvas.screenState);
        // Gold is untouched: a full bag refuses before any charge.
        assertEquals(100, GameCanvas.player.gold);
        leave();
    }

    @Test
    public void sellEmptiesCellForHalfThePrice() throws Exception
    {
        visitMerchant(25);
        GameCanvas.player.gold = 100;
        buyFirstStock();
        int gold = GameCanvas.player.gold;
        keys(LEFT, LEFT, FIRE);
        assertEquals(0, GameCanvas.leftCursor);
        assertEquals(27, GameCanvas.screenState);
        press(FIRE);
        assertEquals(25, GameCanvas.screenState);
        assertEquals(0, GameCanvas.itemBag[0]);
        assertEquals(0, GameCanvas.itemPage[0]);
        assertEquals(gold + GameCanvas.shopPrices[0][5] / 2, GameCanvas.player.gold);
        leave();
    }

    @Test
    public void popupOpenedWhileTheGridSlidesOutStillLeavesToPlay() throws Exception
    {
        visitMerchant(25);
        // Waits until the grid is fully open, then starts its slide-out and opens a buy popup
        // during it; once the slide ends, the right soft key must still reach play.
        waitFor("the grid", 10000, () -> canvas.battlePanel.openState == 0);
        press(SOFT_RIGHT);
        keys(RIGHT, RIGHT, FIRE);
        assertEquals(28, GameCanvas.screenState);
        waitFor("the grid to slide out", 10000, () -> canvas.battlePanel.finished);
        press(SOFT_RIGHT);
        waitForState(6);
    }

    @Test
    public void leavingFreesGridAndNextVisitSellsEquipment() throws Exception
    {
        visitMerchant(25);
        leave();
        // Leaving drops the grid panel and resets phase to 0; the next visit then opens the
        // equipment grid 26.
        assertNull(canvas.battlePanel);
        assertEquals(0, GameCanvas.phase);
        visitMerchant(26);
        assertEquals(1, GameCanvas.shopPage[0]);
        leave();
        // the equipment screen pages its bag three cells at a time again, to the last cell
        keys(SOFT_LEFT, RIGHT, FIRE);
        waitForState(17);
        // Four DOWNs enter the bag, then 35 RIGHTs walk it cell by cell to its last cell, 35.
        for (int i = 0; i < 4 + 35; i++)
            press(i < 4 ? DOWN : RIGHT);
        assertEquals(35, GameCanvas.bagCursor);
        press(SOFT_RIGHT);
        // The second right soft key waits until the equipment panel has slid out.
        waitFor("the equipment panel out", 30000, () -> canvas.battleWindow.finished);
        press(SOFT_RIGHT);
        waitForState(6);
    }

    @Test
    public void equipmentStockAboveLevelFiveStaysInTable() throws Exception
    {
        visitMerchant(25);
        leave();
        GameCanvas.player.level = 6; // a precondition that levelling would take minutes to reach
        visitMerchant(26);
        // Into the shop at cell 0, four rows down to 8, then right to 9.
        keys(RIGHT, RIGHT, DOWN, DOWN, DOWN, DOWN, RIGHT);
        assertEquals(9, GameCanvas.rightCursor);
        press(FIRE);
        assertEquals(28, GameCanvas.screenState);
        press(FIRE);
        assertEquals(16, GameCanvas.equipBag[0]);
        // DOWN to 11, LEFT back to 10.
        keys(DOWN, LEFT);
        assertEquals(10, GameCanvas.rightCursor);
        press(FIRE); // an empty cell: no popup
        frames(2);
        assertEquals(26, GameCanvas.screenState);
        leave();
    }
}
