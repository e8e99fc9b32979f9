import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MatchTest {

    @Test
    public void keysMoveTheCursorAndPlaceAStoneAndTheComputerAnswers() {
        Game.start();
        Game.newMatch(0, 1, 0);
        // modeChoice 0 (against the computer) shows up as gameMode 1.
        assertEquals(1, OthelloCanvas.gameMode);
        assertTrue(OthelloCanvas.introPlaying);
        Game.skipIntro();

        // the cursor starts on (4, 4), which holds a stone: fire there changes nothing
        Game.waitFor(() -> OthelloCanvas.humanControl && OthelloCanvas.boardLayout[44] == 12);
        // Cell 44 reads 12, which is colour 9 under the cursor.
        byte[] before = OthelloCanvas.boardLayout.clone();
        Game.playAt(4, 4);
        Game.sleep(500);
        // Still only the opening's two colour-10 stones.
        assertEquals(2, OthelloCanvas.whiteCount);
        assertTrue(OthelloCanvas.humanTurn);
        assertArrayEquals(before, OthelloCanvas.boardLayout);

        // (4, 3) closes colour 9 on (4, 4) against colour 10 on (4, 5)
        Game.playAt(4, 3);
        // 2 + 1 placed + 1 flipped = 4 colour-10 stones, which leaves colour 9 with 1.
        Game.waitFor(() -> OthelloCanvas.whiteCount == 4);
        assertEquals(1, OthelloCanvas.blackCount);
        assertEquals(10, Game.cell(4, 4));

        // the computer answers with colour 9 and hands the turn back (humanTurn is also set for a
        // moment before its stone is down)
        Game.waitFor(() -> OthelloCanvas.humanTurn && OthelloCanvas.blackCount > 1);
        // Each move adds exactly one stone: 4 in the opening plus 2 moves.
        assertEquals(6, OthelloCanvas.whiteCount + OthelloCanvas.blackCount);
        assertTrue(OthelloCanvas.blackCount >= 2);
    }
}
