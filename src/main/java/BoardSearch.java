/*
 * Picks a move in a board game where a placed piece flips runs of other pieces that end against a
 * piece of the same owner. chooseMove copies a bordered byte board into board, workBoard and
 * savedBoard. It then tries each legal placement for otherPlayer on workBoard through isValidMove,
 * captureAround and evaluateCell, and restores workBoard from savedBoard before the next trial.
 * Each trial's score goes into scores, where -50000 marks a cell with no legal move. The mode set
 * by setMode picks the corner weights and how the scored cells become 1-based row/column pairs in
 * result.
 */
import java.util.Random;

public final class BoardSearch {
    /**
     * Shared by every instance; pickRandomMove draws from it.
     */
    public static Random random = new Random();
    /**
     * board keeps the position as read and trials never change it, so scoreLine reads corner
     * owners from it; workBoard takes the trial moves and savedBoard is the copy restoreBoard puts
     * back.
     */
    private int[][] board;
    private int[][] workBoard;
    private int[][] savedBoard;
    /**
     * Per-cell score from the last chooseMove call, or -50000 where the cell has no legal move.
     */
    private int[][] scores;
    private int size = 8;
    private int mode;
    private int currentPlayer;
    private int otherPlayer;
    /**
     * Highest score from the last chooseMove call; it stays -50000 when no move was found.
     */
    public int bestScore;
    private int weight;
    private int selfWeight;
    private int gapLimit;

    public BoardSearch(int size, int currentPlayer, int otherPlayer) {
        this.size = size;
        this.currentPlayer = currentPlayer;
        this.otherPlayer = otherPlayer;
        this.board = new int[size][size];
        this.workBoard = new int[size][size];
        this.savedBoard = new int[size][size];
        this.scores = new int[size][size];
        this.setMode(0);
    }

    /**
     * Only mode 2 sets gapLimit above zero, so only mode 2 can add second-best moves. Any other
     * value gets the mode-0 weights but is still stored in mode, so chooseMove treats it as a
     * non-zero mode.
     */
    public final void setMode(int val) {
        switch (val) {
            case 1: {
                this.weight = 4;
                this.selfWeight = 50;
                this.gapLimit = 0;
                break;
            }
            case 2: {
                this.weight = 100;
                this.selfWeight = 200;
                this.gapLimit = 10;
                break;
            }
            default: {
                this.weight = 0;
                this.selfWeight = 10;
                this.gapLimit = 0;
            }
        }
        this.mode = val;
    }

    /**
     * Swapping changes whose moves chooseMove scores and whose corner ownership scoreLine rewards.
     */
    public final void swapPlayers() {
        int tempPlayer = this.currentPlayer;
        this.currentPlayer = this.otherPlayer;
        this.otherPlayer = tempPlayer;
    }

    public final int chooseMove(byte[] boardState, byte[] result) {
        int i;
        int j;
        // boardState is laid out with a border: rows of 10 cells, playable cells start at offset 1
        for (i = 0; i < this.size; ++i) {
            for (j = 0; j < this.size; ++j) {
                this.board[i][j] = boardState[(i + 1) * 10 + j + 1];
            }
        }
        for (i = 0; i < this.size; ++i) {
            for (j = 0; j < this.size; ++j) {
                this.workBoard[i][j] = this.board[i][j];
                this.savedBoard[i][j] = this.workBoard[i][j];
                this.scores[i][j] = -50000;
            }
        }
        // Moves are tried for otherPlayer, and any cell value below 1 counts as empty.
        int player = this.otherPlayer;
        for (i = 0; i < this.size; ++i) {
            for (j = 0; j < this.size; ++j) {
                this.scores[i][j] = -50000;
                if (this.workBoard[i][j] >= 1 || !this.isValidMove(player, i, j)) continue;
                this.workBoard[i][j] = player;
                this.captureAround(i, j);
                this.evaluateCell(player, i, j);
                // Undoing the flips here lets every move be scored from the same starting
                // position.
                this.restoreBoard();
            }
        }
        int validMoves = 0;
        int bestScore = -50000;
        int secondBest = -50000;
        for (i = 0; i < this.size; ++i) {
            for (j = 0; j < this.size; ++j) {
                int score = this.scores[i][j];
                if (score != -50000) {
                    ++validMoves;
                }
                // A tie with the best leaves secondBest unchanged, so secondBest is the highest
                // score strictly below bestScore; scores 5, 5 and 3 give best 5 and second 3.
                if (score > bestScore) {
                    secondBest = bestScore;
                    bestScore = score;
                    continue;
                }
                if (score <= secondBest || score >= bestScore) continue;
                secondBest = score;
            }
        }
        this.bestScore = bestScore;
        if (validMoves == 0 || bestScore == -50000) {
            result[0] = -1;
            result[1] = -1;
            return 0;
        }
        // Mode 0 plays a random second-best move, and falls back to a best move when all legal
        // moves tie.
        if (this.mode == 0) {
            this.pickRandomMove(secondBest == -50000 ? bestScore : secondBest, result);
            return 1;
        }
        // A two-byte result holds one move, so it gets a random best move; a larger buffer gets
        // every best move in scan order.
        if (result.length == 2) {
            this.pickRandomMove(bestScore, result);
            return 1;
        }
        int count = this.collectMoves(bestScore, result, 0);
        // secondBest is strictly below bestScore, so the gap is at least 1 and a gapLimit of 0
        // never passes. In mode 2, a lone best move 7 points above second best also brings in the
        // second-best moves.
        if (count == 1 && secondBest != -50000 && bestScore - secondBest < this.gapLimit) {
            count += this.collectMoves(secondBest, result, count);
        }
        return count;
    }

    /**
     * Writes matching cells as 1-based pairs from pair index offset until result's pairs are full,
     * and returns how many it wrote.
     */
    private int collectMoves(int score, byte[] result, int offset) {
        int max = result.length / 2;
        int found = 0;
        if (offset + found >= max) {
            return 0;
        }
        for (int i = 0; i < this.size; ++i) {
            for (int j = 0; j < this.size; ++j) {
                if (this.scores[i][j] != score) continue;
                result[(offset + found) * 2 + 0] = (byte)(i + 1);
                result[(offset + found) * 2 + 1] = (byte)(j + 1);
                ++found;
                if (offset + found >= max) {
                    return found;
                }
            }
        }
        return found;
    }

    private void pickRandomMove(int score, byte[] result) {
        int count = 0;
        for (int i = 0; i < this.size; ++i) {
            for (int j = 0; j < this.size; ++j) {
                if (this.scores[i][j] != score) continue;
                ++count;
            }
        }
        // count is at least 1 because the score was taken from scores. The masked draw is 0 to
        // 255, reduced modulo count; with 3 matches, a draw of 200 gives target 2, the third match
        // in scan order.
        int target = (BoardSearch.random.nextInt() & 0xFF) % count;
        for (int i = 0; i < this.size; ++i) {
            for (int j = 0; j < this.size; ++j) {
                // Because of the post-decrement, the cell is taken when target reaches zero.
                if (this.scores[i][j] != score || target-- != 0) continue;
                result[0] = (byte)(i + 1);
                result[1] = (byte)(j + 1);
                return;
            }
        }
        throw new IllegalStateException();
    }

    /**
     * Flips along each of the eight rays from the placed piece; the rays share no cells, so
     * flipping one does not change the test for another.
     */
    private void captureAround(int x, int y) {
        for (int dx = -1; dx < 2; ++dx) {
            for (int dy = -1; dy < 2; ++dy) {
                if (!this.canCaptureLine(this.workBoard[x][y], x, y, dx, dy)) continue;
                this.fillLine(this.workBoard[x][y], x, y, dx, dy);
            }
        }
    }

    /**
     * Runs only after canCaptureLine succeeded, so it stops at the owner piece that ends the run.
     */
    private void fillLine(int owner, int startX, int startY, int dx, int dy) {
        for (int step = 1; step < this.size; ++step) {
            int stepX = startX + step * dx;
            int stepY = startY + step * dy;
            if (stepX < 0 || stepX >= this.size || stepY < 0 || stepY >= this.size) {
                return;
            }
            if (this.workBoard[stepX][stepY] == owner) {
                return;
            }
            if (this.workBoard[stepX][stepY] < 1) {
                return;
            }
            this.workBoard[stepX][stepY] = owner;
        }
    }

    private boolean isValidMove(int owner, int x, int y) {
        if (this.workBoard[x][y] > 0) {
            return false;
        }
        for (int dx = -1; dx < 2; ++dx) {
            for (int dy = -1; dy < 2; ++dy) {
                if (!this.canCaptureLine(owner, x, y, dx, dy)) continue;
                return true;
            }
        }
        return false;
    }

    /**
     * True only if the ray has one or more positive non-owner cells and then an owner cell, before
     * any empty cell or the edge. For owner 1, the run 2,2,1 gives true, while an immediate 1 or
     * the run 2,0 gives false.
     */
    private boolean canCaptureLine(int owner, int x, int y, int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return false;
        }
        boolean found = false;
        for (int step = 1; step < this.size; ++step) {
            int nx = x + step * dx;
            int ny = y + step * dy;
            if (nx < 0 || nx >= this.size || ny < 0 || ny >= this.size) {
                return false;
            }
            if (this.workBoard[nx][ny] == owner) {
                return found;
            }
            if (this.workBoard[nx][ny] < 1) {
                return false;
            }
            found = true;
        }
        return false;
    }

    private void evaluateCell(int owner, int x, int y) {
        // Owner cells add one and then subtract one, so the base score is minus the count of other
        // occupied cells; 5 opposing pieces after the move give -5.
        int score = 0;
        for (int i = 0; i < this.size; ++i) {
            for (int j = 0; j < this.size; ++j) {
                if (this.workBoard[i][j] == owner) {
                    ++score;
                }
                if (this.workBoard[i][j] <= 0) continue;
                --score;
            }
        }
        // adjust the score relative to each of the four corners
        score = this.scoreLine(score, x, y, 0, 0, 1, 1);
        score = this.scoreLine(score, x, y, 0, this.size - 1, 1, -1);
        score = this.scoreLine(score, x, y, this.size - 1, 0, -1, 1);
        score = this.scoreLine(score, x, y, this.size - 1, this.size - 1, -1, -1);
        this.scores[x][y] = score;
    }

    /**
     * Adjusts a move's score for one corner at (sx, sy); (dx, dy) points from the corner into the
     * board. Playing on the corner adds selfWeight. A
     * cell touching the corner adds weight if the original board has otherPlayer on that corner,
     * and otherwise subtracts 2.5 times weight (-250 in mode 2). Other cells sharing the corner's
     * row or column add weight / 2.
     */
    private int scoreLine(int score, int x, int y, int sx, int sy, int dx, int dy) {
        if (x == sx && y == sy) {
            return score + this.selfWeight;
        }
        int cell = this.board[sx][sy];
        if (x == sx && y == sy + dy || x == sx + dx && y == sy || x == sx + dx && y == sy + dy) {
            if (cell == this.otherPlayer) {
                return score + this.weight;
            }
            return score - 2 * this.weight - this.weight / 2;
        }
        if (x == sx || y == sy) {
            return score + this.weight / 2;
        }
        return score;
    }

    private void restoreBoard() {
        for (int i = 0; i < this.size; ++i) {
            for (int j = 0; j < this.size; ++j) {
                this.workBoard[i][j] = this.savedBoard[i][j];
            }
        }
    }
}
