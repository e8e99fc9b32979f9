/*
 * Checks the help page's scroll arrows against the text's position. It paints the canvas into an
 * image and looks for arrow-coloured pixels in the bottom strip. Each key press is followed by a
 * fresh check.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class HelpTest {

    /** Whether the help page shows its up arrow (right of the text) or its down arrow (left). */
    private static boolean arrow(boolean up) {
        Image image = Image.createImage(240, 320);
        GMIDlet.canvas.paint(image.getGraphics());
        int[] rgb = new int[240 * 40];
        // Copies rows 260 to 299, the bottom 40 of the 320-pixel image, so i % 240 is the pixel's
        // x.
        image.getRGB(rgb, 0, 240, 0, 260, 240, 40);
        for (int i = 0; i < rgb.length; i++) {
            int color = rgb[i] & 0xffffff;
            // Either of the two arrow colours counts, and an x past 150 stands for the right-hand
            // arrow.
            if ((color == 0xffc040 || color == 0xff8000) && (i % 240 > 150) == up) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void upAndDownScrollTheTextWithArrowsWhileMoreLiesAboveOrBelow() {
        Game.start();
        Game.open(3);
        Game.sleep(1000);
        // At the top only the down arrow shows.
        assertEquals(false, arrow(true));
        assertEquals(true, arrow(false));
        Game.press(Game.DOWN);
        assertEquals(true, arrow(true));
        assertEquals(true, arrow(false));
        // Thirty downs reach the bottom of the text, where only the up arrow remains.
        for (int i = 0; i < 30; i++) {
            Game.press(Game.DOWN);
        }
        assertEquals(true, arrow(true));
        assertEquals(false, arrow(false));
        for (int i = 0; i < 30; i++) {
            Game.press(Game.UP);
        }
        assertEquals(false, arrow(true));
        assertEquals(true, arrow(false));
    }
}
