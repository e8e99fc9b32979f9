/*
 * Loses a match against the computer and checks the result message and the counts on the
 * statistics screen.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StatisticsTest {

    @Test
    public void aLostMatchCountsAGameAndALossAndEndsTheStreak() {
        Game.start();
        // the player takes colour 9; the computer moves first and ends the match at once
        Game.newMatch(0, 0, 1);
        // The computer's only move, (1, 3), flips the lone X, so colour 9 has no stones left.
        Game.setBoard("OX......", "........", "........", "........",
                      "........", "........", "........", "........");
        Game.skipIntro();
        Game.waitFor(() -> OthelloCanvas.gameOverShown);
        assertEquals("You lose!", GMIDlet.canvas.message);
        Game.waitFor(() -> MenuScreen.state == 3);

        // Item 2 opens the statistics screen, menu type 7.
        Game.open(2);
        assertEquals(7, Game.menu().menuType);
        assertEquals(1, Assets.gamesPlayed);
        assertEquals(0, Assets.gamesWon);
        assertEquals(1, Assets.gamesLost);
        // A loss sets the streak back to 0.
        assertEquals(0, Assets.winStreak);
    }
}
