/*
 * Builds a map unit from one 28-byte record of the shared sprite table, then moves, hit-tests and
 * draws it. Moves come as scroll codes: step shifts the unit together with the camera, and
 * clampMove shifts it on screen inside a rectangle; both keep targetX/targetY equal to the screen
 * position. draw is meant to run once per frame, because it also ages the swing, hurt and status
 * timers. setAction, Effect.apply and assignments to status start those timers.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A unit on the map: the player (id 0) or a unit of a type from /spr.spr (ids 1, 2, ...).
 * facing holds a move code (1 up, 2 down, 3 left, 4 right, 5..8 the diagonals); path holds the
 * scroll codes (1 down, 2 up, 3 right, 4 left) of the current direction, one per step.
 */
public class Actor
{
    /** Scroll code to move code and back: 1 and 2, 3 and 4 trade places. */
    private static final int[] MIRROR = {0, 2, 1, 4, 3};
    /**
     * Indexed by move code. Each diagonal is two scroll codes, for example 8 is {1, 3}, down and
     * right. Index 0 gives no steps.
     */
    private static final byte[][] PATHS = {{}, {2}, {1}, {4}, {3}, {2, 4}, {2, 3}, {1, 4}, {1, 3}};

    public int x, y, width, height, boxX, boxY, boxWidth, boxHeight, targetX, targetY, speed;
    public byte facing;
    public byte[] path;
    public boolean moving, active, removed, visible;
    public int id, form, kind, power, team;
    public boolean isAlly;
    public int state;
    public String name, script, dialog, spriteName, portraitPath, status;
    public int hp, maxHp, mp, maxMp, energy, maxEnergy, attack, defense;
    public int level, exp, expNeeded, gold;
    public int hitpower, hurtTimer, debuff, weaponStyle, sortOffset, transformState;

    private Image sheet;
    private int swingTimer, frame, statusTimer;
    private String shownStatus;
    private boolean mirrored;

    public Actor(int form, int id)
    {
        this.form = form;
        this.id = id;
        kind = id == 0 ? 1 : 0;
        byte[] data = GameCanvas.spriteData;
        // The table opens with a big-endian 16-bit record count. A form outside 0..count-1 gets
        // the 16x16 defaults below.
        int count = (data[0] & 0xff) << 8 | data[1] & 0xff;
        if (form >= 0 && form < count)
        {
            int[] values = new int[14];
            for (int i = 0; i < 14; i++)
            {
                // Record f starts after the two count bytes, at 2 + 28f, and value i is a signed
                // big-endian short. For example, form 2, value 7 (maxHp) is read at 2 + 56 + 14 =
                // 72.
                int offset = 2 + 28 * form + 2 * i;
                values[i] = (short) ((data[offset] & 0xff) << 8 | data[offset + 1] & 0xff);
            }
            width = values[0];
            height = values[1];
            boxX = values[2];
            boxY = values[3];
            boxWidth = values[4];
            boxHeight = values[5];
            speed = values[6];
            maxHp = values[7];
            maxMp = values[8];
            maxEnergy = values[9];
            attack = values[10];
            defense = values[11];
            power = values[12];
            gold = values[13];
            name = GameCanvas.unitNames[form];
            spriteName = GameCanvas.unitSprites[form];
        }
        else
        {
            width = height = boxWidth = boxHeight = 16;
            speed = maxHp = maxMp = maxEnergy = attack = defense = 1;
        }
        if (name == null)
            name = "";
        if (spriteName == null)
            spriteName = "";
        portraitPath = spriteName + "p.png";
        hp = maxHp;
        mp = maxMp;
        // Forms 5 to 10 go to team 1 and every other form to team 0. Effect.apply hurts only units
        // whose team differs from its own.
        team = form >= 5 && form <= 10 ? 1 : 0;
        isAlly = team == 0;
        // The bottom edge of the hit box, measured from y.
        sortOffset = boxY + boxHeight;
        level = 1;
        expNeeded = 20;
        // 20 is the idle value. draw counts hurtTimer up to 20, and it flashes the sprite and
        // shows the hit number only below that.
        hurtTimer = 20;
        visible = active = moving = true;
        setDirection(7);
        sheet = GameCanvas.loadCachedImage(GameCanvas.currentScene, spriteName + ".png");
    }

    public void setDirection(int d)
    {
        facing = (byte) d;
        // Codes outside 1..8 leave the unit with an empty path.
        path = d >= 1 && d <= 8 ? PATHS[d] : PATHS[0];
    }

    public void setStep(int s)
    {
        // s must lie in 0..4, the range of MIRROR. path is left as it was.
        facing = (byte) MIRROR[s];
        moving = true;
    }

    /** Starts a swing (1) unless one is running; any other action state is set at once. */
    public void setAction(byte action)
    {
        // A new swing is refused while any action runs. draw turns state 1 into 2, then back to 0
        // after six draws.
        if (action == 1 && state != 0)
            return;
        state = action;
        swingTimer = 0;
    }

    public boolean contains(int px, int py)
    {
        // Half-open box test: the left and top edges count as inside, the right and bottom edges
        // do not.
        return x + boxX <= px && px < x + boxX + boxWidth && y + boxY <= py && py < y + boxY + boxHeight;
    }

    public void reset()
    {
        x = y = targetX = targetY = 0;
        state = 0;
    }

    private int dx(int s)
    {
        // Horizontal steps are twice the vertical ones. With speed 2, code 3 moves 4 pixels right
        // and code 1 moves 2 pixels down.
        return s == 3 ? 2 * speed : s == 4 ? -2 * speed : 0;
    }

    private int dy(int s)
    {
        return s == 1 ? speed : s == 2 ? -speed : 0;
    }

    /** One step in scroll code s while the camera moves with it: the screen position stays. */
    public void step(int s)
    {
        x += dx(s);
        y += dy(s);
        // The same sum draw uses for its left/top when camX equals cameraX.
        targetX = x + iApp.canvas.cameraX;
        targetY = y + iApp.canvas.cameraY;
    }

    /** One step in scroll code s on the screen, kept inside the rectangle (left, top, right, bottom). */
    public void clampMove(int s, int left, int top, int right, int bottom)
    {
        // Keeps targetX within left..right-width. With targetX 103, width 16, right 120 and a step
        // of 4, mx becomes min(4, 1) = 1.
        int mx = Math.max(left - targetX, Math.min(dx(s), right - width - targetX));
        int my = Math.max(top - targetY, Math.min(dy(s), bottom - height - targetY));
        // An axis the step does not move stays put. Without this, a unit already outside the
        // rectangle would be pulled back in along that axis.
        if (dx(s) == 0)
            mx = 0;
        if (dy(s) == 0)
            my = 0;
        x += mx;
        y += my;
        targetX += mx;
        targetY += my;
    }

    /** Advances the swing, hurt and status timers, then draws the unit, its hit number and its status. */
    public void draw(int camX, int camY)
    {
        if (state == 1)
            state = 2;
        // setAction resets swingTimer to 0, so a swing lasts six draws.
        if (state != 0 && ++swingTimer >= 6)
            state = 0;
        if (hurtTimer < 20)
            hurtTimer++;
        // The comparison is by reference, so assigning a new string object, even one with equal
        // text, restarts the 40-draw display.
        if (status != shownStatus)
        {
            shownStatus = status;
            statusTimer = 0;
        }
        if (status != null && ++statusTimer >= 40)
            status = shownStatus = null;
        frame++;
        Graphics g = GameCanvas.graphics;
        int left = x + camX, top = y + camY;
        // Up and down (1, 2) keep the last horizontal mirroring.
        if (facing == 4 || facing == 6 || facing == 8)
            mirrored = true;
        else if (facing == 3 || facing == 5 || facing == 7)
            mirrored = false;
        // While hurt, odd timer values skip the sprite, so it flashes on every other draw.
        if (visible && sheet != null && !(hurtTimer < 20 && hurtTimer % 2 == 1))
        {
            // The frame advances every third draw over sheet width / width columns. A 64-pixel
            // sheet with width 16 has 4 columns, and frame 7 shows column 2.
            int column = frame / 3 % Math.max(1, sheet.getWidth() / width);
            // Row 1 holds the action pose and is used only when the sheet is at least two cells
            // tall.
            int row = state != 0 && sheet.getHeight() >= 2 * height ? 1 : 0;
            g.setClip(left, top, width, height);
            g.drawRegion(sheet, column * width, row * height, width, height,
                    mirrored ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, left, top, Graphics.TOP | Graphics.LEFT);
        }
        // Resets the clip so the hit number and status, drawn above the cell, are not cut off.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setFont(Font.getDefaultFont());
        if (hurtTimer < 20)
        {
            g.setColor(0xff0000);
            g.drawString("-" + hitpower, left + width / 2, top, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (status != null)
        {
            g.setColor(0xffff00);
            g.drawString(status, left + width / 2, top - Font.getDefaultFont().getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
}
