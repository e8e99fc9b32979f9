import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstStartShowsSplashLanguageListTitleAndMainMenu() {
        Game.launch();
        List<Integer> screens = new ArrayList<>();
        int last = 99;
        while (MenuScreen.state != 3) {
            int screen = MenuScreen.state == 5 ? 50 + Game.menu().menuType : MenuScreen.state;
            if (screen != last) {
                screens.add(last = screen);
                if (screen == 51) {
                    // every loading stage ran during the splash; the list reads each language's texts
                    Game.sleep(300);
                    assertEquals("New game", Assets.menuTexts[0]);
                    assertNotEquals(0, Assets.stringWidth(0, "New game"));
                    assertNotEquals(0, OthelloCanvas.tileTexture3[0]);
                    assertEquals(240 * OthelloCanvas.viewHeight, OthelloCanvas.frameBuffer.length);
                    Game.press(Game.FIRE);
                }
            }
            Game.sleep(5);
        }
        // splash, language list, title screen
        assertEquals(Arrays.asList(0, 51, 1), screens);
    }
}
