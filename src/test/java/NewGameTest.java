import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 新的開始: the stage loads, the opening story plays, and play begins. */
public class NewGameTest extends GameDriver
{
    @Test
    public void newGameReachesPlayWithThePlayerPlaced() throws Exception
    {
        newGame();
        assertEquals("/1.pak", canvas.currentMapFile);
        assertNotNull(GameCanvas.player);
        assertTrue(GameCanvas.unitCount > 1);
        quitToTitle();
    }
}
