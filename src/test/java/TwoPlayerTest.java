/*
 * Plays both sides of a two-player match by keys to a 4 to 3 end, then checks the winner's message
 * and that the statistics stay untouched.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TwoPlayerTest {

    @Test
    public void bothColoursMoveByKeysAndTheWinnerIsNamed() {
        Game.start();
        Game.newMatch(1, 0, 0);
        Game.setBoard("OX......", "........", "........", "........",
                      "........", "........", "........", "XOO.....");
        Game.skipIntro();

        // Colour 10 moves first; (1, 3) flips (1, 2).
        Game.playAt(1, 3);
        // currentPlayer turning 0 hands the keys to colour 9.
        Game.waitFor(() -> Game.cell(1, 2) == 10 && OthelloCanvas.currentPlayer == 0);
        // (8, 4) flips (8, 3) and (8, 2) against (8, 1), and then neither side has a move.
        Game.playAt(8, 4);
        Game.waitFor(() -> OthelloCanvas.gameOverShown);
        assertEquals("Black wins!", GMIDlet.canvas.message);
        assertEquals(4, OthelloCanvas.blackCount);
        assertEquals(3, OthelloCanvas.whiteCount);
        // two-player matches are not counted
        assertEquals(0, Assets.gamesPlayed);
        Game.waitFor(() -> MenuScreen.state == 3);
    }
}
