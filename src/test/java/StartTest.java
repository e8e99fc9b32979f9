/*
 * Launches the game from scratch and records each screen it passes through until the main menu.
 * Once the language list appears, it checks that fonts, texts, textures and the frame buffer are
 * loaded. It then confirms the language with fire. A second check builds a font stream by hand,
 * feeds it to loadFontData and reads back pixel columns of drawn text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstStartShowsSplashLanguageListTitleAndMainMenu() throws IOException {
        Game.launch();
        List<Integer> screens = new ArrayList<>();
        // 99 differs from every value the loop records, so the first screen is always added.
        int last = 99;
        while (MenuScreen.state != 3) {
            // Menu screens are recorded as 50 plus their menu type, so the language list becomes
            // 51 and stays apart from plain states.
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
                    // Fire takes the first language and lets the start continue.
                    Game.press(Game.FIRE);
                }
            }
            Game.sleep(5);
        }
        // splash, language list, title screen
        assertEquals(Arrays.asList(0, 51, 1), screens);
        fixedWidthFontDrawsSpaceAsOneCell();
    }

    /** A font without glyph widths has cells of strip width / 50; a space moves one cell on. */
    private static void fixedWidthFontDrawsSpaceAsOneCell() throws IOException {
        // Fifty cells of 6 pixels each, filled in so every glyph is solid.
        BufferedImage strip = new BufferedImage(50 * 6, 8, BufferedImage.TYPE_INT_RGB);
        strip.getGraphics().fillRect(0, 0, 50 * 6, 8);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(strip, "png", png);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The stream holds two empty strings, shorts 0, 0 and 1, the PNG's length and bytes, then
        // an empty string and a zero short.
        out.writeUTF("");
        out.writeUTF("");
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(png.size());
        png.writeTo(out);
        out.writeUTF("");
        out.writeShort(0);
        Assets.loadFontData(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        Image image = Image.createImage(24, 8);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 24, 8);
        // Each character advances 300 / 50 = 6 pixels: A covers x 0 to 5, the space leaves 6 to 11
        // blank and B starts at 12.
        Assets.drawText(g, 0, "A B", 0, 0, Graphics.TOP | Graphics.LEFT);
        int[] row = new int[24];
        // Reads row 4, the middle of the 8-pixel-high glyphs.
        image.getRGB(row, 0, 24, 0, 4, 24, 1);
        assertEquals(0xffffff, row[5] & 0xffffff);
        assertEquals(0, row[6] & 0xffffff);
        assertEquals(0xffffff, row[12] & 0xffffff);
        assertEquals(0, row[18] & 0xffffff);
    }
}
