/*
 * Checks that pausing a running match opens the in-game menu, and that showing the canvas again
 * leaves that menu in place.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HideTest {

    @Test
    public void hidingAMatchOpensTheInGameMenuAndShowingKeepsIt() {
        Game.start();
        Game.newMatch(0, 0, 0);
        Game.skipIntro();
        Game.waitFor(() -> OthelloCanvas.humanControl);

        // pauseApp switches to menu state 5 with menu type 4.
        GMIDlet.instance.pauseApp();
        assertEquals(5, MenuScreen.state);
        assertEquals(4, Game.menu().menuType);
        GMIDlet.canvas.showNotify();
        Game.sleep(200);
        assertEquals(4, Game.menu().menuType);

        // Fire on the first item returns to play.
        Game.press(Game.FIRE);
        assertEquals(-1, MenuScreen.state);
        assertEquals(false, OthelloCanvas.inMenu);
    }
}
