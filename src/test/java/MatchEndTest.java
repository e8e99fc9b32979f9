/*
 * Plays a won match against the computer from a laid-out board and checks the pass message, the
 * counts, the statistics and the saved record. Colour 9 is the side the messages call Black.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MatchEndTest {

    @Test
    public void aSideWithoutMovePassesAndTheEndIsCountedShownAndSaved() throws Exception {
        Game.start();
        Game.newMatch(0, 0, 0);
        // colour 10 (the player) moves first; colour 9 can never move
        Game.setBoard("OX......", "........", "........", "........",
                      "........", "........", "........", "OX......");
        Game.skipIntro();

        // (1, 3) flips X on (1, 2), which leaves colour 9 with only (8, 2) and no stone it can
        // flank.
        Game.playAt(1, 3);
        Game.waitFor(() -> OthelloCanvas.messageTimer != 0);
        assertEquals("Black: must pass", GMIDlet.canvas.message);

        // (8, 3) flips the last X, so neither side can move and the match ends with 3 + 3 = 6
        // stones for colour 10.
        Game.playAt(8, 3);
        Game.waitFor(() -> OthelloCanvas.gameOverShown);
        assertEquals("You win!", GMIDlet.canvas.message);
        assertEquals(6, OthelloCanvas.whiteCount);
        assertEquals(0, OthelloCanvas.blackCount);
        assertEquals(1, Assets.gamesPlayed);
        assertEquals(1, Assets.gamesWon);
        assertEquals(0, Assets.gamesLost);
        assertEquals(1, Assets.winStreak);

        // games, wins, losses and streak are in the record store
        RecordStore store = RecordStore.openRecordStore("othelloDL", false);
        // Record 1 of the store holds the statistics as single bytes.
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // After one won game, bytes 2, 3 and 5 are each 1.
        assertEquals(1, record[2]);
        assertEquals(1, record[3]);
        assertEquals(1, record[5]);

        // After the result, the game goes back to the main menu by itself.
        Game.waitFor(() -> MenuScreen.state == 3);
        assertEquals(true, OthelloCanvas.inMenu);
    }
}
