/**
 * Chooses the computer's Othello move on a 100-byte board addressed as 10 * y + x, with play
 * squares 1 to 8 on each axis. Levels other than 2 take BoardSearch's move directly; level 2 plays
 * each BoardSearch candidate on a board copy, asks BoardSearch for the opponent's best reply, and
 * keeps the candidate whose reply scores lowest.
 */
public final class OthelloAi {
	private int color;
	private int level;

	private BoardSearch evaluator;

	private byte[] moveBuffer = new byte[16];
	private byte[] boardCopy = new byte[100];
	private byte[] bestMove = new byte[2];

	/**
	 * (dx, dy) pairs for the eight directions around a square.
	 */
	private static final int[] directions = new int[] {
		+1, 0,
		+1, +1,
		0, +1,
		-1, +1,
		-1, 0,
		-1, -1,
		0, -1,
		+1, -1
	};

	public OthelloAi(int size, int opponentColor, int color) {
		this.color = color;
		this.evaluator = new BoardSearch(size, opponentColor, color);
	}

	public final void setLevel(int value) {
		level = value;
		evaluator.setMode(level);
	}

	public final byte[] chooseMove(byte[] board) {
		if (level != 2) {
			evaluator.chooseMove(board, bestMove);
			return bestMove;
		}

		// moveBuffer receives cnt candidates as (y, x) byte pairs; with one or none it is returned
		// as is.
		int cnt = evaluator.chooseMove(board, moveBuffer);
		if (cnt <= 1) {
			return moveBuffer;
		}

		int bestScore = Integer.MAX_VALUE;
		int bestIndex = 0;

		// evaluate the opponent's best reply to each candidate move
		evaluator.swapPlayers();
		for (int i = 0; i < cnt; ++i) {
			byte y = moveBuffer[2 * i + 0];
			byte x = moveBuffer[2 * i + 1];

			System.arraycopy(board, 0, boardCopy, 0, boardCopy.length);
			placeStone(boardCopy, color, x, y);

			evaluator.chooseMove(boardCopy, bestMove);

			// The opponent's best outcome after this candidate, so lower is better.
			int score = evaluator.bestScore;
			if (score < bestScore) {
				bestScore = score;
				bestIndex = i;
			}
		}

		// Restores the evaluator's sides for the next call.
		evaluator.swapPlayers();
		bestMove[0] = moveBuffer[2 * bestIndex + 0];
		bestMove[1] = moveBuffer[2 * bestIndex + 1];
		return bestMove;
	}

	/**
	 * Sets the stone and flips every line it closes off; cells below 1 count as empty.
	 */
	private static void placeStone(byte[] board, int color, int x, int y) {
		board[10 * y + x] = (byte) color;

		for (int dir = 0; dir < 8; ++dir) {
			int dx = directions[2 * dir + 0];
			int dy = directions[2 * dir + 1];

			if (canFlip(board, color, x, y, dx, dy)) {
				flipLine(board, color, x, y, dx, dy);
			}
		}
	}

	/**
	 * Returns true when a stone of the same color lies further along the line inside the board,
	 * before any empty cell.
	 */
	private static boolean canFlip(byte[] board, int color, int x, int y, int dx, int dy) {
		for (;;) {
			x += dx;
			y += dy;

			// The border ring at 0 and 9 is never read.
			if (x < 1 || x > 8 || y < 1 || y > 8)
				return false;

			int cell = board[10 * y + x];
			// An own stone right next to the start also returns true; flipLine then flips nothing.
			if (cell == color)
				return true;
			if (cell < 1)
				return false;
		}
	}

	/**
	 * Overwrites cells until it meets an own stone, with no bounds check, so it relies on canFlip
	 * having returned true for this direction.
	 */
	private static void flipLine(byte[] board, int color, int x, int y, int dx, int dy) {
		for (;;) {
			x += dx;
			y += dy;
			
			int t = board[10 * y + x];
			if (t == color)
				return;
			
			board[10 * y + x] = (byte) color;
		}
	}	
}
