/*
 * Cycles the sound level on the options screen, then picks the second language from its list and
 * checks the menu texts that follow.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void soundCyclesItsLevelsAndAChosenLanguageTurnsTheMenus() {
        Game.start();
        Game.open(1);
        // a first start plays at the highest level; fire cycles off, low, medium, high
        assertEquals(3, Assets.soundFlags & 3);
        // Starting from 3, fires give 0, 1, 2 and then 3 again.
        for (int level = 0; level < 4; level++) {
            Game.press(Game.FIRE);
            assertEquals(level, Assets.soundFlags & 3);
        }

        // Fire on the second row opens the language list as menu type 1.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(1, Game.menu().menuType);
        assertEquals("Deutsch", ((String[]) Game.field("items"))[1]);
        // Choosing the list's second entry returns to the main menu with its texts in that
        // language.
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(3, MenuScreen.state);
        assertEquals(1, Assets.languageIndex);
        assertEquals("Neues Spiel", ((String[]) Game.field("items"))[0]);
    }
}
