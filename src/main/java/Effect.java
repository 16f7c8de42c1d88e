import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A map effect: a skill, the dragon's breath, a death marker, the revive aura or a heal sparkle.
 * The image is a strip of square cells, drawn with its top-left at (x, y) in map pixels. An
 * effect with damage hurts each unit of the other team once when its area touches the unit's box.
 */
public class Effect
{
    private static Random random = new Random();

    public boolean finished;

    private Image image;
    private int x, y, damage, type, team;
    private byte time;
    private int cells = 1, size = 32, tick, lifetime;
    private Vector hit = new Vector();

    public Effect(Image image, int x, int y, int damage, int type, int team, byte time)
    {
        this.image = image;
        this.x = x;
        this.y = y;
        this.damage = damage;
        this.type = type;
        this.team = team;
        this.time = time;
        if (image != null)
        {
            size = image.getHeight();
            cells = Math.max(1, image.getWidth() / size);
        }
        lifetime = time == 0 ? Math.max(2 * cells, 10) : time == 1 ? 8 : 150;
    }

    public void update()
    {
        if (finished)
            return;
        tick++;
        if (tick >= lifetime)
        {
            finished = true;
            if (type == 0 && time == 2)
                iApp.canvas.activeFx = -1;
        }
    }

    public void draw(int camX, int camY)
    {
        if (finished || image == null)
            return;
        int left = x + camX, top = y + camY;
        GameCanvas.graphics.setClip(left, top, size, size);
        GameCanvas.graphics.drawImage(image, left - (tick / 2) % cells * size, top, Graphics.TOP | Graphics.LEFT);
    }

    public void apply(Actor a)
    {
        if (finished || damage <= 0 || a.team == team || a.removed || hit.contains(a))
            return;
        if (x + size <= a.x + a.boxX || a.x + a.boxX + a.boxWidth <= x
                || y + size <= a.y + a.boxY || a.y + a.boxY + a.boxHeight <= y)
            return;
        hit.addElement(a);
        int d = damage - a.defense;
        if (d <= 0)
            d = 3 + (random.nextInt() >>> 1) % 5;
        a.hp -= d;
        if (a.hp < 0)
        {
            a.hp = 0;
            if (a.team != 0)
                a.removed = true;
            iApp.canvas.addDeathEffect(a);
            if (a.form == 10)
                iApp.canvas.loadEndScript();
        }
        else
        {
            a.hitpower = d;
            if (a.hurtTimer >= 20)
                a.hurtTimer = 0;
        }
    }
}
