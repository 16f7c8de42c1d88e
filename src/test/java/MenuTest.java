import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The pause menu, the role menu with its screens, and the portable shop. */
public class MenuTest extends GameDriver
{
    @After
    public void unpaid()
    {
        DialogTask.paid = false;
    }

    /** From play: the pause menu with its cursor on entry i. */
    static void pauseAt(int i) throws InterruptedException
    {
        press(SOFT_RIGHT);
        waitForState(11);
        while (canvas.menuCursor != i)
            press(DOWN);
    }

    /** From play: 隨身商店, the list of kind 37 (items) or 38 (equipment), row i chosen; ends in the pay gate. */
    static void shopChoose(int list, int i) throws InterruptedException
    {
        pauseAt(3);
        press(FIRE);
        waitForState(36);
        if (list == 38)
            press(DOWN);
        press(FIRE);
        waitForState(list);
        for (int k = 0; k < i; k++)
            press(DOWN);
        press(FIRE);
        waitForState(35);
    }

    /** From play: buys row i of list 37 or 38 through the pay gate answered paid. */
    static void buy(int list, int i) throws InterruptedException
    {
        DialogTask.paid = true;
        shopChoose(list, i);
        press(SOFT_LEFT);
        waitForState(6);
        DialogTask.paid = false;
    }

    /** From play: the role bar risen, then entry i opened; waits for its screen. */
    static void roleEntry(int i, int state) throws InterruptedException
    {
        press(SOFT_LEFT);
        waitForState(15);
        waitFor("the role bar", 10000, () -> canvas.rolePanel.openState == 0);
        while (canvas.rolePanel.cursor != i)
            press(RIGHT);
        press(FIRE);
        waitForState(state);
        frames(3);
    }

    /** From a role screen: back to the role bar once the screen has slid away, then back to play. */
    static void closeRoleScreen() throws InterruptedException
    {
        press(SOFT_RIGHT);
        waitForState(15);
        waitFor("the screen to close", 10000, () -> canvas.roleInfoPanel == null && canvas.battleWindow == null
                && canvas.armPanel == null && canvas.menuPanel == null && canvas.bagPanel == null);
        press(SOFT_RIGHT);
        waitForState(6);
    }

    @Test
    public void closingTheRoleBarBeforeAScreenHasSlidAwayStaysInPlay() throws Exception
    {
        newGame();
        roleEntry(0, 16);
        waitFor("the status screen", 10000, () -> canvas.roleInfoPanel.openState == 0);
        press(SOFT_RIGHT);
        waitForState(15);
        press(SOFT_RIGHT);
        waitForState(6);
        // The status screen slides on only under the next panel screen, and must not take it over.
        press(SOFT_LEFT);
        waitForState(15);
        for (int i = 0; i < 4; i++)
            press(RIGHT);
        press(FIRE);
        waitForState(24);
        frames(45);
        assertEquals(24, GameCanvas.screenState);
        closeRoleScreen();
        quitToTitle();
    }

    @Test
    public void pauseMenuMovesResumesTogglesSoundAndOpensTheShop() throws Exception
    {
        newGame();
        press(SOFT_RIGHT);
        waitForState(11);
        assertEquals(0, canvas.menuCursor);
        press(UP);
        assertEquals(4, canvas.menuCursor);
        press(DOWN);
        press(DOWN);
        assertEquals(1, canvas.menuCursor);
        byte sound = GameCanvas.soundFlag;
        press(FIRE);
        assertEquals(1 - sound, GameCanvas.soundFlag);
        press(FIRE);
        assertEquals(sound, GameCanvas.soundFlag);
        press(UP);
        press(FIRE);
        waitForState(6);
        pauseAt(3);
        press(FIRE);
        waitForState(36);
        press(SOFT_RIGHT);
        waitForState(11);
        press(SOFT_RIGHT);
        waitForState(6);
        quitToTitle();
    }

    @Test
    public void roleMenuOpensEachScreenAndCloses() throws Exception
    {
        newGame();
        int[] states = {16, 17, 20, 23, 24};
        for (int i = 0; i < 5; i++)
        {
            roleEntry(i, states[i]);
            if (i == 4)
                assertTrue(GameCanvas.missionTexts[0].startsWith(GameCanvas.dialogLines[0]));
            closeRoleScreen();
        }
        quitToTitle();
    }

    @Test
    public void shopUnpaidReturnsToTheList() throws Exception
    {
        newGame();
        shopChoose(37, 2);
        press(SOFT_LEFT);
        waitForState(37);
        press(SOFT_RIGHT);
        waitForState(36);
        press(DOWN);
        press(FIRE);
        waitForState(38);
        for (int k = 0; k < 9; k++)
            press(DOWN);
        assertEquals(2 * canvas.rowHeight, canvas.listScroll);
        press(FIRE);
        waitForState(35);
        press(SOFT_RIGHT);
        waitForState(38);
        press(SOFT_RIGHT);
        waitForState(36);
        press(SOFT_RIGHT);
        waitForState(11);
        press(SOFT_RIGHT);
        waitForState(6);
        assertArrayEquals(new byte[36], GameCanvas.itemBag);
        assertArrayEquals(new byte[36], GameCanvas.equipBag);
        quitToTitle();
    }

    @Test
    public void shopPaidAddsTheChosenThingNamedInTheTip() throws Exception
    {
        newGame();
        buy(37, 7);
        assertEquals(8, GameCanvas.itemBag[0]);
        assertEquals("\u5f97\u5230" + GameCanvas.potionTable[7][0], GameCanvas.player.status);
        assertEquals(5, GameCanvas.currentMode);
        buy(38, 15);
        assertEquals(16, GameCanvas.equipBag[0]);
        assertEquals("\u5f97\u5230" + GameCanvas.itemTable[15][1], GameCanvas.player.status);
        assertEquals(5, GameCanvas.currentMode);
        quitToTitle();
        assertArrayEquals(new byte[36], GameCanvas.itemBag);
        assertArrayEquals(new byte[36], GameCanvas.equipBag);
    }

    @Test
    public void equipNeedsTheLevelSwapsTheWornPieceAndTakeOffNeedsRoom() throws Exception
    {
        newGame();
        buy(38, 5); // 玄鐵寶劍: weapon, level 5
        buy(38, 3); // 短刀: weapon +10
        buy(38, 4); // 鑄鐵寶劍: weapon +20, level 1
        buy(38, 8); // 鹿質皮襖: armour, defense +20
        int attack = GameCanvas.player.attack, defense = GameCanvas.player.defense;
        roleEntry(1, 17);
        for (int k = 0; k < 7; k++)
            press(k < 4 ? DOWN : RIGHT); // into the bag, then to cell 3: the page scrolls
        assertEquals(1, GameCanvas.bagScroll);
        press(SOFT_RIGHT);
        waitForState(15);
        press(FIRE); // the screen opens again on bag cell 0
        waitForState(17);
        for (int k = 0; k < 4; k++)
            press(DOWN);
        press(FIRE);
        waitForState(18);
        press(FIRE);
        waitForState(30); // 等級不夠！
        press(FIRE);
        waitForState(17);
        assertEquals(6, GameCanvas.equipBag[0]);
        press(RIGHT);
        press(FIRE);
        press(FIRE);
        waitForState(17);
        assertEquals(4, GameCanvas.equipped[1]);
        assertEquals(attack + 10, GameCanvas.player.attack);
        press(RIGHT);
        press(FIRE);
        press(FIRE); // swaps: 短刀 goes to the freed cell
        waitForState(17);
        assertEquals(5, GameCanvas.equipped[1]);
        assertEquals(4, GameCanvas.equipBag[2]);
        assertEquals(attack + 20, GameCanvas.player.attack);
        // 玄鐵寶劍 (level 5) gives weapon style 1; swapping 鑄鐵寶劍 back in gives style 0
        GameCanvas.player.level = 5;
        press(LEFT);
        press(LEFT);
        press(FIRE);
        press(FIRE);
        waitForState(17);
        assertEquals(1, GameCanvas.player.weaponStyle);
        press(FIRE);
        press(FIRE);
        waitForState(17);
        assertEquals(5, GameCanvas.equipped[1]);
        assertEquals(0, GameCanvas.player.weaponStyle);
        press(RIGHT);
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        press(FIRE);
        waitForState(17);
        assertEquals(defense + 20, GameCanvas.player.defense);
        // Only the take-off rule is checked here: fill the bag directly.
        java.util.Arrays.fill(GameCanvas.equipBag, (byte) 1);
        press(UP); // worn slot 3
        press(UP);
        press(UP); // worn slot 1: the weapon
        press(FIRE);
        press(FIRE);
        waitForState(31); // 箱子已滿！
        press(FIRE);
        waitForState(17);
        assertEquals(5, GameCanvas.equipped[1]);
        GameCanvas.equipBag[35] = 0;
        press(FIRE);
        press(FIRE);
        waitForState(17);
        assertEquals(0, GameCanvas.equipped[1]);
        assertEquals(5, GameCanvas.equipBag[35]);
        assertEquals(attack, GameCanvas.player.attack);
        closeRoleScreen();
        quitToTitle();
    }

    @Test
    public void usingAnItemAddsItsHpAndEmptiesTheCell() throws Exception
    {
        newGame();
        buy(37, 1); // 珍珠琵琶: hp +30
        GameCanvas.player.hp = 1; // a wounded hero without the minutes of a fight
        roleEntry(2, 20);
        press(FIRE);
        waitForState(21);
        press(FIRE);
        waitForState(20);
        assertEquals(31, GameCanvas.player.hp);
        assertEquals(0, GameCanvas.itemBag[0]);
        assertEquals(0, GameCanvas.itemPage[0]);
        closeRoleScreen();
        quitToTitle();
    }
}
