/*
 * Changes the new-game screen's rows by fire presses, then starts a match from its first row. It
 * checks that the chosen values reach OthelloCanvas.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void fireChangesTheRowsAndTheFirstRowStartsTheMatchWithThem() {
        Game.start();
        Game.open(0);
        // The first down reaches the mode row and the second the level row.
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        // the level row cycles 0, 1, 2
        for (int level = 1; level <= 3; level++) {
            Game.press(Game.FIRE);
            assertEquals(level % 3, MenuScreen.levelChoice);
        }
        // From 0, two more fires give 2.
        Game.press(Game.FIRE);
        Game.press(Game.FIRE);
        assertEquals(2, MenuScreen.levelChoice);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(1, MenuScreen.sideChoice);
        // Two ups go back past the level row to the mode row.
        Game.press(Game.UP);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        assertEquals(1, MenuScreen.modeChoice);

        // two players hide the level and colour rows: down from the mode row comes to the first
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor(() -> !OthelloCanvas.inMenu);
        // modeChoice 1 arrives as gameMode 0, while MatchTest's modeChoice 0 gives gameMode 1.
        assertEquals(0, OthelloCanvas.gameMode);
        // The hidden level and colour rows still pass on their values, 2 and 0.
        assertEquals(2, OthelloCanvas.aiLevel);
        assertEquals(0, OthelloCanvas.humanSide);
        assertEquals(-1, MenuScreen.state);
    }
}
