import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InGameMenuTest {

    /** Opens the in-game menu with the left soft key and presses down to an item. */
    private static void item(int item) {
        // In-game items: 0 back, 1 sound, 2 help, 3 quit.
        Game.press(Game.SOFT_LEFT);
        assertEquals(4, Game.menu().menuType);
        for (int i = 0; i < item; i++) {
            Game.press(Game.DOWN);
        }
    }

    @Test
    public void itsItemsGoBackChangeSoundShowHelpAndQuitAfterTheQuestion() {
        Game.start();
        Game.newMatch(0, 0, 0);
        Game.skipIntro();

        item(0);
        Game.press(Game.FIRE);
        assertEquals(-1, MenuScreen.state);

        item(1);
        // The sound level is the low two bits and wraps, e.g. 3 becomes 0.
        int sound = Assets.soundFlags & 3;
        Game.press(Game.FIRE);
        assertEquals((sound + 1) % 4, Assets.soundFlags & 3);

        // help, and the right soft key back to the match
        Game.press(Game.DOWN);
        // The menu stays open on sound, so one down reaches help.
        Game.press(Game.FIRE);
        assertEquals(5, Game.menu().menuType);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(-1, MenuScreen.state);

        // the question's second button goes back to the match, the first leaves it
        item(3);
        Game.press(Game.FIRE);
        assertEquals(0, Game.menu().menuType);
        // Right moves from the first button to the second.
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        assertEquals(-1, MenuScreen.state);
        assertEquals(false, OthelloCanvas.inMenu);

        item(3);
        Game.press(Game.FIRE);
        // The first button leads back to the main menu (state 3), with the assets unloaded.
        Game.press(Game.FIRE);
        assertEquals(3, MenuScreen.state);
        assertEquals(true, OthelloCanvas.inMenu);
        assertEquals(false, Assets.loaded);
    }
}
