/*
 * Checks OthelloAi's choices on boards built directly, without the canvas. A fresh instance per
 * call is set to a level and asked for a move for colour 9. The tests cover the legal set on the
 * opening, the no-move answer, corner handling across four mirrorings, and level two's pick.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The computer's moves, through OthelloAi as OthelloCanvas creates it: it plays colour 9. */
public class OthelloAiTest {

    /** A 10x10 bordered board from eight rows: X is colour 9, O colour 10, '.' empty. */
    private static byte[] board(String... rows) {
        // Row and column 0 and 9 stay 0 as a border, and a cell (row, col) sits at row * 10 + col.
        byte[] board = new byte[100];
        for (int row = 1; row <= 8; row++) {
            for (int col = 1; col <= 8; col++) {
                char c = rows[row - 1].charAt(col - 1);
                board[row * 10 + col] = (byte) (c == 'X' ? 9 : c == 'O' ? 10 : 0);
            }
        }
        return board;
    }

    private static byte[] move(int level, byte[] board) {
        OthelloAi ai = new OthelloAi(8, 10, 9);
        ai.setLevel(level);
        byte[] move = ai.chooseMove(board);
        // Only the row and column are kept from the returned array.
        return new byte[] {move[0], move[1]};
    }

    @Test
    public void everyLevelPlaysOnlyLegalMovesAndMinusOneWithoutAny() {
        byte[] opening = board("........", "........", "........", "...XO...",
                               "...OX...", "........", "........", "........");
        // X flanks an O from (3, 5), (4, 6), (5, 3) or (6, 4), encoded as row * 10 + col.
        List<Integer> legal = Arrays.asList(35, 46, 53, 64);
        // The lone O at (8, 1) is nowhere next to an X, so X has nothing to flank.
        byte[] none = board("........", "........", "........", "...XX...",
                            "...XX...", "........", "........", "O.......");
        for (int level = 0; level < 3; level++) {
            // Twenty calls per level, each from a new instance, must all land in the legal set.
            for (int i = 0; i < 20; i++) {
                byte[] move = move(level, opening);
                assertTrue(level + ": " + move[0] + "," + move[1], legal.contains(move[0] * 10 + move[1]));
            }
            // With no legal move the answer is -1, -1.
            assertArrayEquals(new byte[] {-1, -1}, move(level, none));
        }
    }

    @Test
    public void cellsTouchingACornerLoseUnlessTheMoverHoldsIt() {
        // The move at (2, 2) flips two stones, the one at (2, 6) flips one; each case is mirrored
        // onto every corner.
        for (int mirror = 0; mirror < 4; mirror++) {
            for (int held = 0; held < 2; held++) {
                // (2, 2) flips (3, 3) and (4, 4) against (5, 5). (2, 6) flips (3, 6) against (4,
                // 6). The X on (1, 1) is present only when held is 1.
                String[] rows = {held == 1 ? "X......." : "........", "........", "..O..O..",
                                 "...O.X..", "....X...", "........", "........", "........"};
                // Bit 1 turns the rows upside down and bit 2 reverses each row, so every corner is
                // covered.
                if ((mirror & 1) != 0) {
                    Collections.reverse(Arrays.asList(rows));
                }
                for (int i = 0; (mirror & 2) != 0 && i < 8; i++) {
                    rows[i] = new StringBuilder(rows[i]).reverse().toString();
                }
                // Reversing maps row 2 to 9 - 2 = 7 and column c to 9 - c, for example 6 to 3.
                int row = (mirror & 1) != 0 ? 7 : 2;
                int col = held == 1 ? 2 : 6;
                col = (mirror & 2) != 0 ? 9 - col : col;
                assertArrayEquals("mirror " + mirror + " held " + held, new byte[] {(byte) row, (byte) col},
                    move(1, board(rows)));
            }
        }
    }

    @Test
    public void levelTwoPicksTheMoveThatLeavesTheWeakestReply() {
        // (6, 2) flips only (5, 3); the empty (6, 3) before the X at (6, 4) stays empty.
        byte[] board = board("........", "........", "........", "...XO...",
                             "..OOOO..", "...X....", "........", "........");
        // (4, 6) flips (4, 5) against (4, 4) and (5, 5) against (6, 4).
        assertArrayEquals(new byte[] {4, 6}, move(2, board));
    }
}
