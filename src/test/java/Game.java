import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts GMIDlet in this JVM as MicroEmulator runs it, presses keys on its canvas with the
 * emulator's key codes and waits for the game's own state.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** The value OthelloCanvas.processCommand leaves in lastKey once the loop has read a key. */
    static final int NO_KEY = 32457;

    /** Starts the MIDlet as the emulator does, with the record store in memory. */
    static void launch() {
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320",
            "GMIDlet", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF"});
        waitFor(() -> GMIDlet.canvas != null);
    }

    /** Starts the MIDlet and waits for the main menu, choosing language 0 on a first start. */
    static void start() {
        launch();
        waitFor(() -> MenuScreen.state == 3 || MenuScreen.state == 5 && GMIDlet.canvas.menu.menuType == 1);
        if (MenuScreen.state == 5) {
            press(FIRE);
        }
        waitFor(() -> MenuScreen.state == 3);
    }

    /** Presses a key and waits until the game loop has taken it. */
    static void press(int key) {
        GMIDlet.canvas.keyPressed(key);
        waitFor(() -> OthelloCanvas.lastKey == NO_KEY || !OthelloCanvas.inMenu);
        sleep(100);
    }

    /** Presses up or down until the main menu's item is selected, then fire. */
    static void open(int item) {
        for (int i = 0; i < item; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 120000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
