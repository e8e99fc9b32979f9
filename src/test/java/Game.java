import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts GMIDlet in this JVM as MicroEmulator runs it, presses keys on its canvas with the
 * emulator's key codes and waits for the game's own state.
 */
final class Game {
    /**
     * Negative key codes, as MicroEmulator hands them to the canvas.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** The value OthelloCanvas.processCommand leaves in lastKey once the loop has read a key. */
    static final int NO_KEY = 32457;

    /** Starts the MIDlet as the emulator does, with the record store in memory. */
    static void launch() {
        // With the system class loader, the static fields read here are the ones the game writes.
        // 240x320 is the screen the painting tests read.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320",
            "GMIDlet", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF"});
        // Every other helper goes through canvas, so nothing may run before it is set.
        waitFor(() -> GMIDlet.canvas != null);
    }

    /** Starts the MIDlet and waits for the main menu, choosing language 0 on a first start. */
    static void start() {
        launch();
        // && binds tighter than ||, so this waits for either the main menu or the language list
        // (menuType 1) that only a first start shows.
        waitFor(() -> MenuScreen.state == 3 || MenuScreen.state == 5 && menu().menuType == 1);
        if (MenuScreen.state == 5) {
            // The list reads each language's texts first; 300 ms lets it finish before fire picks
            // item 0.
            sleep(300);
            press(FIRE);
        }
        waitFor(() -> MenuScreen.state == 3);
    }

    static MenuScreen menu() {
        return GMIDlet.canvas.menu;
    }

    /**
     * Presses a key right after the game loop has cleared lastKey, so that the next frame reads
     * it, and waits until it has.
     */
    static void press(int key) {
        // 0 is not NO_KEY, so the loop below waits for the game loop's next reset rather than a
        // stale one.
        OthelloCanvas.lastKey = 0;
        // After 10 s the key is pressed anyway; the waitFor below then fails if no frame reads it.
        long end = System.currentTimeMillis() + 10000;
        while (OthelloCanvas.lastKey != NO_KEY && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        GMIDlet.canvas.keyPressed(key);
        waitFor(() -> OthelloCanvas.lastKey == NO_KEY);
        // Leaves the frame time to act on the key before callers check state.
        sleep(50);
    }

    /** Presses down to a main menu item, then fire. */
    static void open(int item) {
        // Counts from item 0: 0 new game, 1 options, 2 statistics, 3 help, 4 about, 5 exit.
        for (int i = 0; i < item; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /**
     * From the main menu: sets the new-game screen's rows (mode 0 against the computer, 1 two
     * players; level; side 0 plays colour 10) and starts the match; returns during the intro.
     */
    static void newMatch(int mode, int level, int side) {
        open(0);
        // Rows: 0 start, 1 mode, 2 level, 3 side.
        press(DOWN);
        // The mode goes to 0 first, because two players hide the level and side rows and down
        // would skip them.
        while (MenuScreen.modeChoice != 0) {
            press(FIRE);
        }
        press(DOWN);
        while (MenuScreen.levelChoice != level) {
            press(FIRE);
        }
        press(DOWN);
        while (MenuScreen.sideChoice != side) {
            press(FIRE);
        }
        // The mode takes its final value only after level and side are set.
        press(UP);
        press(UP);
        while (MenuScreen.modeChoice != mode) {
            press(FIRE);
        }
        press(UP);
        press(FIRE);
        waitFor(() -> !OthelloCanvas.inMenu);
    }

    /** Lays out the board during the intro: X is colour 9, O colour 10, '.' empty. */
    static void setBoard(String... rows) {
        // Writes land while the intro runs, so the match starts from this board. Cell (row, col)
        // is row * 10 + col, e.g. (4, 5) is 45.
        waitFor(() -> OthelloCanvas.introPlaying);
        for (int row = 1; row <= 8; row++) {
            for (int col = 1; col <= 8; col++) {
                char c = rows[row - 1].charAt(col - 1);
                OthelloCanvas.boardLayout[row * 10 + col] = (byte) (c == 'X' ? 9 : c == 'O' ? 10 : 0);
            }
        }
    }

    /** Any key ends the intro. */
    static void skipIntro() {
        press(FIRE);
        waitFor(() -> !OthelloCanvas.introPlaying);
    }

    /**
     * Waits for a human turn, moves the cursor to (row, col) by keys and presses fire. Seen from
     * the camera, left and right step the column up and down, up and down step the row.
     */
    static void playAt(int row, int col) {
        waitFor(() -> OthelloCanvas.humanControl && !OthelloCanvas.busy);
        while (OthelloCanvas.selectorX != col) {
            int x = OthelloCanvas.selectorX;
            press(x < col ? LEFT : RIGHT);
            // Each press waits for the selector to move, so one key is one step.
            waitFor(() -> OthelloCanvas.selectorX != x);
        }
        while (OthelloCanvas.selectorY != row) {
            int y = OthelloCanvas.selectorY;
            press(y < row ? UP : DOWN);
            waitFor(() -> OthelloCanvas.selectorY != y);
        }
        // Fire waits until the cursor, not only the selector, is on the target.
        waitFor(() -> OthelloCanvas.cursorX == col && OthelloCanvas.cursorY == row);
        press(FIRE);
    }

    /** The colour on a cell, without the cursor's mark. */
    static int cell(int row, int col) {
        int value = OthelloCanvas.boardLayout[row * 10 + col];
        // 11, 12 and 13 are an empty cell, colour 9 and colour 10 under the cursor.
        return value == 11 ? 0 : value == 12 ? 9 : value == 13 ? 10 : value;
    }

    /** A private field of the menu. */
    static Object field(String name) {
        try {
            java.lang.reflect.Field field = MenuScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            // A missing field fails the test through AssertionError.
            return field.get(menu());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(BooleanSupplier condition) {
        // Two minutes covers loading and computer moves; fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 120000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            sleep(10);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Interruption is rethrown unchecked so helpers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
