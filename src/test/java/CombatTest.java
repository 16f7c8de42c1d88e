/*
 * Plays stage 1 through GameDriver's key presses and checks the game's numbers for melee, rewards,
 * level-up, skills, forms, the dragon, lightning, death and revive. Each test starts from a fresh
 * new game facing down-right and backs out to the title afterwards, so the tests share the one
 * running MIDlet. The helpers build on each other: strike places an enemy and swings, kill strikes
 * until the enemy is removed, levelUp chains five kills, and die lets an enemy wear the player
 * down.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * Combat and growth in stage 1 (five enemies of type 5: hp 10, attack 25, defense 5): melee,
 * rewards and exp, level-up, skill tree and casting, forms, dragon, lightning, death and revive.
 */
public class CombatTest extends GameDriver
{
    /**
     * Standard MIDP codes for keys 0, 1, 3 and 7, star and pound, the same values as
     * Canvas.KEY_NUM0 and its siblings.
     */
    static final int KEY_0 = 48, KEY_1 = 49, KEY_3 = 51, KEY_7 = 55, STAR = 42, POUND = 35;

    @Before
    public void play() throws Exception
    {
        newGame();
        // Facing down-right: the swing probes the right half of the player.
        hold(DOWN, 2);
    }

    @After
    public void back() throws Exception
    {
        // paid is static and outlives a test, so a paid revive must not carry over into the next
        // one.
        DialogTask.paid = false;
        // a failed test may stop in a sub-screen: back out to play (or the title)
        for (int i = 0; i < 8 && GameCanvas.screenState != 6 && GameCanvas.screenState != 2; i++)
        {
            // Up to eight soft-right presses, 40 frames apart, back out of nested sub-screens
            // until the game reaches play (6) or the title (2).
            press(SOFT_RIGHT);
            frames(40);
        }
        // From play, the pause menu leads to the title. From the title, only the banner wait
        // remains.
        if (GameCanvas.screenState == 6)
            quitToTitle();
        waitForTitle();
    }

    /** The player; changeType rebuilds it, so it may be null for a moment. */
    static Actor hero() throws InterruptedException
    {
        waitFor("the player", 10000, () -> GameCanvas.player != null);
        return GameCanvas.player;
    }

    static int form()
    {
        Actor p = GameCanvas.player;
        // -1 stands for no player, so waits on a form keep polling while the player is rebuilt.
        return p == null ? -1 : p.form;
    }

    static Actor enemy()
    {
        // Starts at 1 and returns the first form-5 unit not yet removed, or null once all are
        // gone.
        for (int i = 1; i < GameCanvas.unitCount; i++)
            if (GameCanvas.actors[i].form == 5 && !GameCanvas.actors[i].removed)
                return GameCanvas.actors[i];
        return null;
    }

    /** Enemies wander; putting one at (dx, dy) from the player stands in for walking up to it. */
    static void place(Actor e, int dx, int dy) throws InterruptedException
    {
        Actor p = hero();
        e.x = p.x + dx;
        e.y = p.y + dy;
    }

    /** Key 5 with the enemy at (dx, dy), once the last swing has ended. */
    static void strike(Actor e, int dx, int dy) throws InterruptedException
    {
        // Actor.setAction ignores a swing unless state is 0, so a press during the previous swing
        // would be lost.
        waitFor("the swing to end", 10000, () -> GameCanvas.player != null && GameCanvas.player.state == 0);
        place(e, dx, dy);
        press(Canvas.KEY_NUM5);
        // Two frames let the swing land before the caller checks hp.
        frames(2);
    }

    static Actor kill() throws InterruptedException
    {
        Actor e = enemy();
        // Each hit takes 15 from a 10-hp enemy, since attack 20 minus defense 5 is 15, so one
        // strike should do. The five tries leave slack.
        for (int i = 0; i < 5 && !e.removed; i++)
            strike(e, 14, -10);
        assertTrue("enemy killed", e.removed);
        return e;
    }

    /** Four kills fill the exp gauge (dragon), key 0 turns back, the fifth kill levels up. */
    static void levelUp() throws InterruptedException
    {
        for (int i = 0; i < 4; i++)
            kill();
        // Filling the gauge turns the player into form 1. The test turns it back before the fifth
        // kill so that kill can level up.
        waitFor("the dragon", 10000, () -> form() == 1);
        press(KEY_0);
        waitFor("帕索", 10000, () -> form() == 0);
        kill();
    }

    /** Role menu, entry 3 (技能), the popup of node 0. */
    static void openSkillPopup() throws InterruptedException
    {
        press(SOFT_LEFT);
        waitForState(15);
        // RIGHT moves the role bar cursor forward by one modulo 5, so from entry 0 it takes three
        // presses.
        while (canvas.rolePanel.cursor != 3)
            press(RIGHT);
        press(FIRE);
        waitForState(23);
        // once the role bar has slid out it enters 23 again, which would close a popup opened before
        waitFor("the role bar to close", 10000, () -> canvas.rolePanel.finished);
        // This FIRE in the skill tree opens the popup of node 0 (state 19).
        press(FIRE);
        waitForState(19);
    }

    static void closeSkillTree() throws InterruptedException
    {
        press(SOFT_RIGHT);
        // The first soft-right leaves the skill tree and drops its panel. The second leaves the
        // role menu for play.
        waitFor("the skill tree to close", 10000, () -> GameCanvas.screenState == 15 && canvas.menuPanel == null);
        press(SOFT_RIGHT);
        waitForState(6);
    }

    /** An enemy keeps touching the player until the battle is lost, then the revive offer. */
    static Actor die() throws InterruptedException
    {
        Actor e = enemy();
        long end = System.currentTimeMillis() + 60000;
        // Each pass puts the wandering enemy back against the player. The loop ends when play
        // gives way to another state, or after 60 s.
        while (GameCanvas.screenState == 6 && System.currentTimeMillis() < end)
        {
            place(e, 10, 5);
            frames(10);
        }
        // 13 is the lost-battle screen. 35 is the dialog that carries the revive offer, of type 3.
        assertEquals("戰鬥失敗", 13, GameCanvas.screenState);
        waitForState(35);
        assertEquals("revive offer", 3, canvas.dialogType);
        return e;
    }

    @Test
    public void strikeHurtsThenKillsWithExpAndReward() throws Exception
    {
        Actor e = enemy();
        e.hp = 25; // sturdier than the stage's enemies (hp 10), so that the first strike leaves it alive
        Actor p = hero();
        int gold = p.gold, energy = p.energy;
        strike(e, 14, -10);
        // 25 hp minus 15 leaves 10.
        assertEquals("attack 20 - defense 5", 10, e.hp);
        assertTrue("hit number shown", e.hurtTimer < 20);
        assertEquals("exp attack/5 per hit", 5, hero().exp);
        strike(e, 14, -10);
        // The second hit of 15 takes the remaining 10 hp below zero.
        assertTrue(e.removed);
        p = hero();
        assertEquals(10, p.exp);
        // The reward is random, so any one of the four outcomes passes.
        assertTrue("gold, item, equipment or rage", p.gold > gold || p.energy > energy
                || GameCanvas.itemBag[0] != 0 || GameCanvas.equipBag[0] != 0);
    }

    @Test
    public void swingFacingRightMissesEnemyBehind() throws Exception
    {
        Actor e = enemy();
        // Same height, but 18 pixels to the left, outside the down-right swing, so hp stays at the
        // stage's 10.
        strike(e, -18, -10);
        assertEquals(10, e.hp);
    }

    @Test
    public void fifthKillLevelsUp() throws Exception
    {
        levelUp();
        Actor p = hero();
        assertEquals(2, p.level);
        assertEquals(2, canvas.skillPoints);
        // expNeeded doubles from the constructor's 20.
        assertEquals(40, p.expNeeded);
        assertEquals(102, p.maxHp);
        assertEquals(p.maxHp, p.hp);
        assertEquals(21, p.attack);
        assertEquals(6, p.defense);
        assertEquals("升級到2級", p.status);
    }

    @Test
    public void learnSkillSpendsPointsElseMessage34() throws Exception
    {
        levelUp();
        openSkillPopup();
        String text = String.join("", GameCanvas.dialogLines);
        // The popup text must show node 0's mana cost, its level cap and its price in points.
        assertTrue(text, text.contains("消耗魔法：30") && text.contains("最大等級：6") && text.contains("需要技能點：2"));
        press(FIRE);
        // Learning spends both points gained at level 2 and returns to the tree.
        assertEquals(23, GameCanvas.screenState);
        assertEquals(1, canvas.skillLevels[0]);
        assertEquals(0, canvas.skillPoints);
        press(FIRE);
        waitForState(19);
        press(FIRE);
        // With no points left, the second try opens notice 34 instead of learning.
        assertEquals("no skill points", 34, GameCanvas.screenState);
        assertEquals(1, canvas.skillLevels[0]);
        press(FIRE);
        assertEquals(23, GameCanvas.screenState);
        closeSkillTree();
    }

    @Test
    public void castNeedsTheSkillAndMp() throws Exception
    {
        press(STAR);
        // Star cycles the selected skill. After one press it is 1, a skill not yet learned.
        assertEquals(1, canvas.selectedIndex);
        assertEquals("label slides in", 0, GameCanvas.skillBarState);
        press(POUND);
        assertEquals("不能使用此法術！", GameCanvas.magicErrors[canvas.noticeIndex]);
        assertTrue(canvas.noticeShown);
        // Back to skill 0, the one the popup teaches.
        while (canvas.selectedIndex != 0)
            press(STAR);
        levelUp();
        openSkillPopup();
        press(FIRE);
        closeSkillTree();
        press(POUND);
        // Each cast costs 30 mp, as the popup says. The first leaves 30, the second leaves 0, and
        // the third is refused.
        assertEquals(30, hero().mp);
        assertEquals("the aura stops enemy attacks", 0, canvas.activeFx);
        press(POUND);
        assertEquals(0, hero().mp);
        // A new notice is checked only after the previous one has gone.
        waitFor("the notice to end", 10000, () -> !canvas.noticeShown);
        press(POUND);
        assertEquals("法力不夠！", GameCanvas.magicErrors[canvas.noticeIndex]);
        assertTrue(canvas.noticeShown);
        assertEquals(0, hero().mp);
    }

    @Test
    public void keys01ChangeFormAnd3CallsTheDoctor() throws Exception
    {
        press(KEY_1);
        waitFor("西塔", 10000, () -> form() == 2);
        assertEquals("西塔", hero().name);
        press(KEY_0);
        waitFor("帕索", 10000, () -> form() == 0);
        hero().hp = 40; // hurt, so that the heal shows (enemy hits come at random times)
        press(KEY_3);
        assertTrue(canvas.healActive);
        // While the doctor heals, the player shows as form 4, then returns to form 0.
        assertEquals("羅傑", 4, form());
        waitFor("the heal message", 30000, () -> canvas.messageText != null && canvas.messageText.startsWith("得到醫生"));
        Actor p = hero();
        assertEquals(0, p.form);
        assertEquals(80, p.hp);
        assertEquals(30, p.mp);
        // With 30 mp left, a second call is refused and the form stays 0.
        press(KEY_3);
        assertEquals(0, form());
        assertEquals("法力不夠！", GameCanvas.magicErrors[canvas.noticeIndex]);
    }

    @Test
    public void fullExpGaugeMakesTheDragonUntilTheTimerEnds() throws Exception
    {
        for (int i = 0; i < 4; i++)
            kill();
        waitFor("the dragon and its message", 10000, () -> form() == 1 && canvas.messageText != null
                && canvas.messageText.contains("獨角龍! 攻擊: 20 防禦: 5"));
        // Right after the change, the dragon's countdown lies within 1..400.
        assertTrue(GameCanvas.countdown > 0 && GameCanvas.countdown <= 400);
        press(KEY_3);
        // In dragon form, key 3 and the role menu are refused with hints, and play goes on.
        assertTrue("dragon hint", canvas.dragonWarningShown);
        press(SOFT_LEFT);
        assertTrue("no role menu", canvas.menuWarningShown);
        assertEquals(6, GameCanvas.screenState);
        Actor e = enemy();
        strike(e, 4, 2);
        waitFor("the breath to kill", 10000, () -> e.removed);
        // A kill by the breath brings no level-up.
        assertEquals(1, hero().level);
        waitFor("the timer to end", 120000, () -> form() == 0 && canvas.messageText.startsWith("變回到"));
    }

    @Test
    public void key7NeedsTheFullGaugeThenStrikesEnemiesOnScreen() throws Exception
    {
        press(KEY_7);
        assertTrue("體力值不夠！", canvas.strengthWarningShown);
        assertFalse(canvas.lightningActive);
        for (int i = 0; i < 4 && hero().energy < hero().maxEnergy; i++)
            kill();
        // Assume skips the test rather than failing it when a drop roll left the gauge short.
        Assume.assumeTrue("a rare drop roll emptied the gauge", hero().energy == hero().maxEnergy);
        Actor e = enemy();
        // Keeps the enemy on screen but away from the player.
        place(e, 60, 60);
        press(KEY_7);
        assertTrue(canvas.lightningActive);
        assertEquals(0, hero().energy);
        waitFor("the bolt to strike", 10000, () -> e.hp < 0);
        // The bolt takes 200 from the enemy's 10 hp.
        assertEquals(10 - 200, e.hp);
    }

    @Test
    public void deathOffersReviveAndUnpaidReturnsToTitle() throws Exception
    {
        GameCanvas.itemBag[0] = 1; // a bag item, to see the bags cleared (drops come 1 roll in 50)
        die();
        press(SOFT_LEFT); // the billing stand-in answers unpaid
        waitForTitle();
        // A lost, unpaid run clears the bags.
        assertEquals(0, GameCanvas.itemBag[0]);
    }

    @Test
    public void paidReviveRestoresAndResumesPlay() throws Exception
    {
        Actor e = die();
        DialogTask.paid = true;
        press(SOFT_LEFT);
        waitForState(6);
        Actor p = hero();
        // A paid revive refills hp, mp and energy.
        assertEquals(p.maxHp, p.hp);
        assertEquals(p.maxMp, p.mp);
        assertEquals(p.maxEnergy, p.energy);
        // Thirty frames of contact while the aura is up leave hp at its maximum.
        for (int i = 0; i < 3; i++)
        {
            place(e, 10, 5);
            frames(10);
        }
        assertEquals("the aura stops enemy attacks", p.maxHp, hero().hp);
    }
}
