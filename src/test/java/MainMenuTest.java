import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {

    private static void opens(int menuType) {
        Game.press(Game.FIRE);
        // Each item opens state 5 with its own menuType; the right soft key returns to state 3.
        assertEquals(5, MenuScreen.state);
        assertEquals(menuType, Game.menu().menuType);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(3, MenuScreen.state);
    }

    @Test
    public void upAndDownWrapOverTheSixItemsAndFireOpensEach() {
        Game.start();
        // new game, options, statistics, help, about
        int[] screens = {3, 4, 7, 5, 6};
        // Returning puts the cursor back on item 0, so each pass counts its downs from there.
        for (int item = 0; item < screens.length; item++) {
            for (int i = 0; i < item; i++) {
                Game.press(Game.DOWN);
            }
            opens(screens[item]);
        }
        // up from the first item wraps to exit, one more up is about
        Game.press(Game.UP);
        Game.press(Game.UP);
        opens(6);
        // down from the last item wraps to the first: seven downs reach options
        for (int i = 0; i < 7; i++) {
            Game.press(Game.DOWN);
        }
        opens(4);
    }
}
