import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sliding panel. Kind 1 is the role bar, which rises from below the screen and shows the
 * cursor over one of its five entries; kind 2 is a full-screen sub-screen frame that slides down
 * and draws the screen of the current state. A panel slides in from (x0, y0) to (x1, y1), and
 * handleKey(-6) slides it back out. Once it is back, it enters nextState the first time the game
 * shows the screen it was closed from, so a panel still sliding under a later screen does not
 * take that screen over.
 */
public class Panel
{
    public int openState = 1;
    public boolean finished;
    public int cursor;
    public int nextState = 6;

    private Image[] images;
    private Object unused;
    private int x0, y0, x1, y1, vx, vy, step;
    private int x, y;
    private int closedFrom;
    private boolean entered;
    private byte kind;

    public Panel(Image[] images, Object unused, int x0, int y0, int x1, int y1, int vx, int vy, int step, byte kind)
    {
        this.images = images;
        this.unused = unused;
        this.x0 = x0;
        this.y0 = y0;
        this.x1 = x1;
        this.y1 = y1;
        this.vx = vx;
        this.vy = vy;
        this.step = step;
        this.kind = kind;
        x = x0;
        y = y0;
    }

    /** True once (x, y) has reached or passed (tx, ty) moving by (dx, dy). */
    private boolean reached(int tx, int ty, int dx, int dy)
    {
        return (dx > 0 ? x >= tx : dx < 0 ? x <= tx : true) && (dy > 0 ? y >= ty : dy < 0 ? y <= ty : true);
    }

    public void update()
    {
        if (openState == 1)
        {
            x += vx;
            y += vy;
            if (reached(x1, y1, vx, vy))
            {
                x = x1;
                y = y1;
                openState = 0;
            }
        }
        else if (openState == -1 && !finished)
        {
            x -= vx;
            y -= vy;
            if (reached(x0, y0, -vx, -vy))
            {
                x = x0;
                y = y0;
                finished = true;
            }
        }
        if (finished && !entered && GameCanvas.screenState == closedFrom)
        {
            entered = true;
            GameCanvas.screenState = (byte) nextState;
        }
    }

    public void handleKey(int key)
    {
        if (key == -6)
        {
            if (!finished && openState != -1)
            {
                openState = -1;
                closedFrom = GameCanvas.screenState;
            }
        }
        else if (kind == 1)
        {
            if (key == -3 || key == Canvas.KEY_NUM4)
                cursor = (cursor + 4) % 5;
            else if (key == -4 || key == Canvas.KEY_NUM6)
                cursor = (cursor + 1) % 5;
        }
    }

    public void draw()
    {
        if (finished)
            return;
        if (kind == 1)
        {
            GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            GameCanvas.graphics.drawImage(images[0], x, y, Graphics.TOP | Graphics.LEFT);
            Image cursorImage = GameCanvas.daoImage;
            if (cursorImage != null)
            {
                int w = images[0].getWidth();
                GameCanvas.graphics.drawImage(cursorImage, x + (2 * cursor + 1) * w / 10 - cursorImage.getWidth() / 2, y - cursorImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }
        else
            iApp.canvas.drawPanel(images, x, y, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
}
