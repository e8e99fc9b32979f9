/*
 * Opens main menu item 4 and checks the first and last entries of the menu's private items array.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AboutTest {

    @Test
    public void showsItsTextAndTheMidletVersion() {
        Game.start();
        Game.open(4);
        String[] items = (String[]) Game.field("items");
        assertEquals("Reversi on a 3D board.", items[0]);
        assertEquals("Version: 1.0.0", items[items.length - 1]);
    }
}
