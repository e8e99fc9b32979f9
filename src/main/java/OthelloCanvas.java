/*
 * Runs a 3D Othello match on a MIDP canvas: the constructor starts a thread whose run loop polls
 * the menu, takes at most one queued key per pass, advances the intro flight, move evaluation,
 * stone drop, ring-by-ring flips and end-of-game refill, then repaints and sleeps 40 ms. Nearly
 * all state is static and shared between that loop, keyPressed, paint and the rule methods;
 * canCaptureAt both tests legality and leaves the capture list that findFlipTargets later turns
 * into animated rings. renderScene rasterizes the floor into frameBuffer only inside the
 * rectangles of changed cells, and paint blits that buffer before drawing the board frame,
 * markers, coins and cursor as flat-shaded triangles through projectPoint. layoutView runs once
 * from the splash and must come before any match, because it sizes the view and allocates
 * frameBuffer; syncRecordStore loads options and statistics at construction and saves them after
 * settings changes and after finished games against the AI.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Canvas supplies the key callbacks and paint, and the Runnable run method is the game loop on its
 * own thread; paint and run share the static state below with no locking.
 */
public final class OthelloCanvas extends Canvas implements Runnable {

    /** Computer AI controller */
    public OthelloAi aiPlayer;

    /** Scale / screen dimensions */
    public static int viewHeight;
    /**
     * Screen width rounded down to an even number by layoutView; it is also the row stride of
     * frameBuffer and the scale factor projectPoint applies to both axes.
     */
    public static int viewWidth;
    public static int halfWidth;
    /**
     * Index of the first pixel of the last frameBuffer row; renderScene subtracts row * viewWidth
     * from it, so its row 0 is the bottom line of the view.
     */
    public static int bufferOffset;
    /**
     * Set by layoutView to 41 percent of viewHeight and used as the projection center row; a
     * 280-pixel view gives 41 * 280 / 100 = 114, leaving bottomHeight at 166.
     */
    public static int topHeight;
    public static int bottomHeight;

    // Projection center on screen
    public static int originX;
    /**
     * Screen point where the view axis lands; projectPoint adds it last, and because originY
     * includes clipY, projected points are in full-screen coordinates rather than buffer
     * coordinates.
     */
    public static int originY;

    // Top-left corner of the 3D view on screen
    public static int clipX;
    /**
     * clipY is the top bar height; computeCellBounds subtracts clipX and clipY to turn projected
     * screen points back into frameBuffer coordinates.
     */
    public static int clipY;

    /** Text shown in the message box */
    public String message;

    /** Sine / cosine look-up tables (48 steps per turn, scaled by 1024) */
    public static final short[] sineTable = {
            0, 134, 265, 392, 512, 623, 724, 812, 887, 946,
            989, 1015, 1024, 1015, 989, 946, 887, 812, 724,
            623, 512, 392, 265, 134, 0, -134, -265, -392,
            -512, -623, -724, -812, -887, -946, -989,
            -1015, -1024, -1015, -989, -946, -887, -812,
            -724, -623, -512, -392, -265, -134
    };

    /**
     * cosineTable[i] equals sineTable[(i + 12) % 48], so index 12 is a quarter turn and 24 a half
     * turn; cameraAngle and cursorPhase wrap at 48 to stay inside these tables.
     */
    public static final short[] cosineTable = {
            1024, 1015, 989, 946, 887, 812, 724, 623, 512,
            392, 265, 134, 0, -134, -265, -392, -512, -623,
            -724, -812, -887, -946, -989, -1015, -1024,
            -1015, -989, -946, -887, -812, -724, -623,
            -512, -392, -265, -134, 0, 134, 265, 392,
            512, 623, 724, 812, 887, 946, 989, 1015
    };

    /** Sine of 0..90 degrees, scaled by 1024 */
    public static final short[] pitchSineTable = {
            0, 18, 36, 54, 71, 89, 107, 125, 143,
            160, 178, 195, 213, 230, 248, 265, 282,
            299, 316, 333, 350, 367, 384, 400,
            416, 433, 449, 465, 481, 496,
            512, 527, 543, 558, 573, 587,
            602, 616, 630, 644, 658, 672,
            685, 698, 711, 724, 737, 749,
            761, 773, 784, 796, 807, 818, 828,
            839, 849, 859, 868, 878, 887, 896,
            904, 912, 920, 928, 935, 943,
            949, 956, 962, 968, 974, 979, 984,
            989, 994, 998, 1002, 1005,
            1008, 1011, 1014, 1016, 1018, 1020,
            1022, 1023, 1023, 1024, 1024
    };

    /** Cosine of 0..90 degrees, scaled by 1024 */
    public static final short[] pitchCosineTable = {
            1024, 1024, 1023, 1023,
            1022, 1020, 1018, 1016,
            1014, 1011, 1008, 1005,
            1002, 998, 994, 989, 984, 979,
            974, 968, 962, 956, 949,
            943, 935, 928, 920, 912, 904,
            896, 887, 878, 868, 859, 849,
            839, 828, 818, 807, 796, 784,
            773, 761, 749, 737, 724, 711,
            698, 685, 672, 658, 644, 630,
            616, 602, 587, 573, 558, 543,
            527, 512, 496, 481, 465, 449,
            433, 416, 400, 384, 367, 350,
            333, 316, 299, 282, 265, 248,
            230, 213, 195, 178, 160, 143,
            125, 107, 89, 71, 54, 36, 18, 0
    };

    /** Pixel buffer */
    public static int[] frameBuffer;

    /** Texture tiles */
    public static int[] tileTexture0 = new int[1024];
    /**
     * Each of the ten 32x32 ARGB tiles is filled by loadTextures from its own 32-pixel column of
     * the texture strip; renderScene addresses them as row * 32 + column through the 0x3e0 and
     * 0x1f masks.
     */
    public static int[] tileTexture1 = new int[1024];
    public static int[] tileTexture2 = new int[1024];
    public static int[] tileTexture3 = new int[1024];
    public static int[] tileTexture4 = new int[1024];
    public static int[] tileTexture5 = new int[1024];
    public static int[] tileTexture6 = new int[1024];
    public static int[] tileTexture7 = new int[1024];
    public static int[] tileTexture8 = new int[1024];
    public static int[] tileTexture9 = new int[1024];

    /**
     * 10x10 board including the border; cells 1..8 are playable.
     * 9 and 10 are the two stone colors, 11..13 mark the cursor cell.
     */
    public static byte[] boardLayout = {
            5, 1, 1, 1, 1, 1, 1, 1, 1, 6,
            4, 0, 0, 0, 0, 0, 0, 0, 0, 2,
            4, 0, 0, 0, 0, 0, 0, 0, 0, 2,
            4, 0, 0, 0, 0, 0, 0, 0, 0, 2,
            4, 0, 0, 0, 0, 0, 0, 0, 0, 2,
            4, 0, 0, 0, 0, 0, 0, 0, 0, 2,
            4, 0, 0, 0, 0, 0, 0, 0, 0, 2,
            4, 0, 0, 0, 0, 0, 0, 0, 0, 2,
            4, 0, 0, 0, 0, 0, 0, 0, 0, 2,
            8, 3, 3, 3, 3, 3, 3, 3, 3, 7
    };
    /** Texture index of each cell, depending on the camera angle */
    public static int[] boardCells = new int[100];

    /** Camera parameters */
    public static int boardCenterX;
    /**
     * boardCenterX/Y are in board units, 128 per cell; setCamera shifts them left by 5 and adds
     * 4096, so 512 lands on 20480, the middle of the ten-cell frame.
     */
    public static int boardCenterY;
    /**
     * Camera height above the board plane, range * cos(pitch) / 1024; projectPoint subtracts a
     * point's z from it.
     */
    public static int cameraDepth;
    /**
     * Distance from the camera to its pivot; focusCell grows it 2 at a time until cells fit, and
     * the intro starts it at 33 << 7 = 4224.
     */
    public static int cameraRange;
    /**
     * The range reached by focusCell in setupBoard; the intro flight shrinks cameraRange toward it
     * and a skip restores it directly.
     */
    public static int savedRange;

    /** Camera orientation */
    public static byte cameraAngle;
    /**
     * cameraPitch indexes the 91-entry pitch tables, so it must stay within 0..90; renderScene
     * also reads entry 90 - cameraPitch.
     */
    public static byte cameraPitch;

    /** Camera position */
    public static int cameraX;
    /**
     * Camera position in pivot units (board units shifted left by 5), computed by setCamera.
     */
    public static int cameraY;

    /** Camera transform cached from previous frame */
    public static int lastCameraX;
    /**
     * Camera values from the previous loop pass; any difference forces a full-view redraw in run.
     */
    public static int lastCameraY;
    public static int lastDepth;
    public static int lastAngle;
    public static int lastPitch;

    /** Stage management and animation */
    public static byte stage;
    /**
     * Stage that run copies into stage at animStep 3, 9 and 15; placePiece picks 3, 5, 7 or 9 per
     * corner, animatePieces raises it by one when the stone lands, and the last flip sets it to 2.
     */
    public static byte savedStage;
    /**
     * Corner move sequence counter: zero when idle, otherwise advanced by one per pass in run,
     * with particular steps triggering stage changes, the drop, the flips and the turn hand-over.
     */
    public static byte animStep;

    /**
     * True while the placed stone slides onto its cell; animatePieces clears it when yOffset
     * reaches 2048.
     */
    public static boolean animatingPieces;
    /**
     * Set by placePiece and by a forced pass, cleared by switchPlayer; while set, run neither
     * places another stone nor re-evaluates legal moves.
     */
    public static boolean busy;
    /**
     * Two animation slots: slot 0 carries the placed stone, and both slots take turns carrying
     * rings of flipping stones; pieceJustPlaced marks a slot's first animation frame.
     */
    public static boolean[] pieceJustPlaced = new boolean[2];
    public static boolean[] pieceFlipActive = new boolean[2];
    /**
     * Facing index into the 48-step tables for each slot; 0 and 24 show opposite faces, and a flip
     * adds 9 per frame.
     */
    public static byte[] pieceRotation = new byte[2];
    /**
     * Frames since a flip slot started; steps 0 to 2 turn the coins, request the next ring and
     * then put the stones back.
     */
    public static byte[] pieceClusterStep = new byte[2];

    public static int discColor;
    /**
     * Y offset of the sliding stone in pivot units; it moves 1024 per frame from -1024 or from 5 *
     * 1024, and the stone lands at 2048, the cell center, after three frames either way.
     */
    public static int yOffset;

    /**
     * Color of the mover, set from pieceRotation[0] while the stone falls and reused when flipped
     * stones are put back.
     */
    public static byte pieceColor;
    /**
     * Distance of the next ring of captured stones from the placed stone; it is 1 again after
     * every completed flip sequence.
     */
    public static byte searchRadius;
    /**
     * Z height of coins in board units; 30 for a drop, falling 10 per frame to 0, or 45 for a
     * flip.
     */
    public static byte pieceLiftHeight;
    /**
     * Cell the next stone goes to: cursorX/Y for a human, the AI answer otherwise.
     */
    public static byte targetX;
    public static byte targetY;
    /**
     * Number of cells holding 9 and 10 respectively, recounted before each move evaluation.
     */
    public static byte blackCount;
    public static byte whiteCount;
    /**
     * Extra in-plane rotation index applied to coins under the corner camera presets, 0 otherwise.
     */
    public static byte angleBias;

    /**
     * Indexed [slot][stone][x or y]; at most eight stones per slot, the most one ring can hold.
     */
    public static byte[][][] pieceCells = new byte[2][8][2];
    public static byte[][] ringCells = new byte[8][2];
    /**
     * Stones found by canCaptureAt, up to 20, stored as column then row.
     */
    public static byte[][] capturedCells = new byte[20][2];
    /**
     * Board indices (row * 10 + column) of the run being followed in one direction.
     */
    public static byte[] runCells = new byte[20];
    /**
     * Number of valid entries in flipCandidates.
     */
    public static byte flipCandidateCount;
    public static byte[] pieceCounts = new byte[2];

    // 3D Othello coin geometry (shared by draw/projection routines)
    public static final short[][] coinOutline = {
            {  50,   0,   0 },
            {  40,  30,   0 },
            {  15,  48,   0 },
            { -15,  48,   0 },
            { -40,  30,   0 },
            { -50,   0,   0 },
            { -40, -30,   0 },
            { -15, -48,   0 },
            {  15, -48,   0 },
            {  40, -30,   0 }
    };

    /**
     * Eight triangles fanning the ten outline points of a coin; drawPieces fills them all in one
     * color chosen by which face is visible.
     */
    public static final byte[] coinTriangles = {
            0, 1, 9,
            1, 2, 9,
            9, 2, 8,
            2, 3, 8,
            8, 3, 7,
            3, 4, 7,
            4, 6, 7,
            4, 5, 6
    };

    /**
     * Requests one findFlipTargets call on the next pass of run; set by a landing stone, by
     * animStep 11, or when a ring reaches its second step.
     */
    public static boolean flipPending;
    /**
     * Set for one pass by a confirm key or an AI move; makes run call placePiece, and in the menu
     * it counts a turn.
     */
    public static boolean turnEnded;
    /**
     * The AI must move on this pass; set by switchPlayer in a game against the AI when moveReady
     * is false, or from switchQueued when the intro ends.
     */
    public static boolean switchPending;
    /**
     * Holds the AI's first move until the intro has finished.
     */
    public static boolean switchQueued;
    /**
     * True while the AI's move is made or evaluated; canCaptureAt then skips the cursor-mark
     * check, and switchPlayer hands the next turn to the human.
     */
    public static boolean moveReady;

    /**
     * 0 or 1; player 1 holds color 10 and moves first, and canCaptureAt maps each player to the
     * opponent color.
     */
    public static byte currentPlayer;
    /**
     * Player shown in the header; it only follows currentPlayer when that player has a legal move.
     */
    public static byte displayPlayer;

    /**
     * Capture list from the most recent canCaptureAt call; every call overwrites it, so
     * findFlipTargets works on whatever the last caller left, which after a placement is
     * placePiece.
     */
    public static byte[][] flipCandidates = new byte[20][2];

    /** Cursor position and spin */
    public static byte cursorX;
    /**
     * Marked cell; setCursor copies it from selectorX/Y and tags that cell with 11, 12 or 13.
     */
    public static byte cursorY;
    /**
     * Spin angle of the cursor in 0..47, advanced 2 per pass, so one full turn takes 24 passes.
     */
    public static byte cursorPhase;

    /**
     * Copied from humanTurn by setCursor; while true, keys are queued, the selector moves and the
     * cursor is drawn.
     */
    public static boolean humanControl;
    public static boolean humanTurn;
    /**
     * Set by findFlipTargets when no more rings remain; checked by animatePieces on the last flip
     * step.
     */
    public static boolean flipsDone;

    // Cursor (3D overlay) data
    public static final short[][] cursorVertices = {
            { -40, -16, 120 },
            {  40, -16, 120 },
            {  40,  16, 120 },
            { -40,  16, 120 },
            {   0, -16,   0 },
            {   0,  16,   0 }
    };

    // First entry: 1 = always drawn, 0 = culled by its normal
    public static final byte[][] cursorFaces = {
            { 1, 0, 1, 2,  0, 1, 2,  0, 2, 3 },
            { 0, 1, 0, 4,  0, 1, 4 },
            { 0, 3, 2, 5,  2, 3, 5 },
            { 0, 0, 3, 4,  0, 3, 5,  0, 5, 4 },
            { 0, 2, 1, 4,  1, 2, 5,  1, 5, 4 }
    };

    /**
     * One color per entry of cursorFaces, matched by index.
     */
    public static final int[] cursorColors = {
            0xffff0000,
            0xffbb0000,
            0xffbb0000,
            0xff880000,
            0xff880000
    };

    /**
     * Cell the keys point at, wrapping within 1..8; setCursor moves the mark to it.
     */
    public static byte selectorX = 4;
    public static byte selectorY = 4;
    /**
     * One-pass direction flags decoded from keyQueue: moveUp and moveDown change selectorX,
     * moveRight and moveLeft change selectorY.
     */
    public static boolean moveUp;
    public static boolean moveDown;
    public static boolean moveRight;
    public static boolean moveLeft;

    // 3D board geometry (visible slabs)
    public static final short[][] boardVertices = {
            { 50,   50,    0 },   // 0
            { 1230, 50,    0 },   // 1
            { 1230, 1230,  0 },   // 2
            { 50,   1230,  0 },   // 3
            {  0,    0,    0 },   // 4
            { 1280, 0,     0 },   // 5
            { 1280, 1280,  0 },   // 6
            {  0,   1280,  0 },   // 7
            { -10,  -10,  -10 },  // 8
            { 1290, -10,  -10 },  // 9
            { 1290, 1290, -10 },  // 10
            {-10,   1290, -10 },  // 11
            {-64,   -64, -100 },  // 12
            { 1344, -64, -100 },  // 13
            { 1344, 1344,-100 },  // 14
            {-64,   1344,-100 }   // 15
    };

    /**
     * Each row starts with three vertex indices used only for the back-face test, followed by two
     * triangles in the face color; the first four rows add two more triangles drawn darker.
     */
    public static final byte[][] boardFaces = {
            { 4, 8, 9, 4, 5, 9, 4, 9, 8, 0,1,5, 0,5,4 },
            { 10,6, 9, 5, 6,10, 5,10, 9, 1,2,6, 1,6,5 },
            { 6,10,11, 6, 7,11, 6,11,10, 2,3,7, 2,7,6 },
            { 8, 4,11, 7, 4, 8, 7, 8,11, 3,0,4, 3,4,7 },
            { 8,12,13, 8, 9,13, 8,13,12 },
            { 14,10,13, 9,10,14, 9,14,13 },
            { 10,14,15,10,11,15, 10,15,14 },
            { 12, 8,15, 11, 8,12,11,12,15 }
    };

    /**
     * One color per row of boardFaces.
     */
    public static final int[] boardFaceColors = {
            -7829368,
            -10066330,
            -11184811,
            -10066330,
            -8947849,
            -11184811,
            -12303292,
            -11184811
    };

    // Small coordinate offsets used to add decorative marker squares on the board.
    public static final short[][] markerOffsets = {
            { -32,  0,  0 },
            {  0,   32, 0 },
            {  32,  0,  0 },
            {  0,  -32, 0 }
    };

    /**
     * Cell coordinates of the markers; drawMarkers places each at (c << 12) + 4096, so (2, 2) sits
     * on the grid corner between cells 2 and 3, at 12288.
     */
    public static final byte[][] markerCenters = {
            { 2, 2 },
            { 2, 6 },
            { 6, 6 },
            { 6, 2 }
    };

    /**
     * Two triangles over the four markerOffsets points, forming a diamond whose tips lie 32 board
     * units from the center.
     */
    public static final byte[] markerTriangles = {
            0, 1, 2,
            2, 3, 0
    };

    /** Projected screen coordinates */
    public static int projectedX;
    /**
     * Results of projectPoint: screen position of the last projected point.
     */
    public static int projectedY;

    /** Camera transform temporaries */
    public static int relativeDepth;
    /**
     * View-space coordinates from projectPoint, at four times board units; viewZ is the depth.
     */
    public static int viewZ;
    public static int viewX;
    public static int viewY;

    /** Temporary vectors */
    public static int tempX;
    /**
     * Scratch coordinates of the vertex being projected, in pivot units for x and y.
     */
    public static int tempY;
    public static int tempZ;

    /** Camera offset from the pivot */
    public static int deltaX;
    /**
     * Offset from pivot to camera along the view angle, from setCamera.
     */
    public static int deltaY;

    /** Pivot of the object being projected */
    public static int pivotX;
    /**
     * Anchor of the shape being projected: the cell center for coins and cursor, a grid corner for
     * markers.
     */
    public static int pivotY;
    public static int pivotZ;

    /** Horizontal distance between camera and pivot */
    public static int cameraDistance;

    /** Iteration indices */
    public static int vertexIndex;

    /** Last completed move id */
    public static int lastMoveId;
    /** Current move id (+1 when new move chosen) */
    public static int moveId;

    /** Timer for the pass message */
    public static int messageTimer;
    /** Timer for the end of game sequence */
    public static int endTimer;
    /**
     * Stones of each color already put back during the end sequence.
     */
    public static int placedCount;

    /** Key buffer */
    public static byte keyReadIndex;
    /**
     * Read and write positions in keyQueue, both masked to 0..15.
     */
    public static byte keyWriteIndex;
    /**
     * Ring of key codes 1 to 5, with 0 for an empty slot; keyPressed writes, and run consumes one
     * entry per pass.
     */
    public static byte[] keyQueue = new byte[16];

    /** Projected vertex cache */
    public static int[] vertexScreenX = new int[16];
    /**
     * Per-vertex projection cache for the shape being drawn; a screen x of 0 means not yet
     * projected, so each drawing routine clears the entries it uses first.
     */
    public static int[] vertexScreenY = new int[16];
    public static int[] vertexViewX = new int[16];
    public static int[] vertexViewZ = new int[16];
    public static int[] vertexViewY = new int[16];

    /** Triangle corner buffers */
    public static int[] triangleX = new int[3];
    /**
     * Screen corners of the triangle about to be filled.
     */
    public static int[] triangleY = new int[3];

    /** Temporary vertices used to compute surface normals. */
    public static int[] faceX = new int[3];
    /**
     * Three view-space points for computeFaceNormal, passed as x, depth and height.
     */
    public static int[] faceY = new int[3];
    public static int[] faceZ = new int[3];

    /** Intermediate values used for face culling. Those fields are reused to reduce the GC pressure. */
    public static long faceNormalZ;
    /**
     * Results and scratch of computeFaceNormal; callers combine faceNormalZ and faceOffset for the
     * back-face test.
     */
    public static long faceOffset;
    public static long edge1X;
    public static long edge2X;
    public static long edge1Y;
    public static long edge2Y;
    public static long edge1Z;
    public static long edge2Z;

    /** State and rendering flags */
    public static boolean boardDirty;
    /**
     * True from setupBoard until the camera flight and its four-pass hold are done.
     */
    public static boolean introPlaying;
    public static boolean introFinished;
    public static boolean skipRequested;
    public static boolean inMenu;
    /**
     * paint only draws the 3D view while this is false; run clears it after each in-game pass, and
     * resetState and setupBoard set it again.
     */
    public static boolean gameReady;
    /**
     * Results of updateMoveFlags: the player to move has no move; and, meaningful only when that
     * is true, the other player has none either.
     */
    public static boolean noMoveCurrent;
    public static boolean noMoveOther;
    /**
     * Makes run call switchPlayer at the start of the next pass.
     */
    public static boolean turnChangePending;
    /**
     * Set when the final result is shown; any key then shortens endTimer to 1.
     */
    public static boolean gameOverShown;
    /**
     * End-sequence flags: player0Done when all color 10 stones are back, player1Done for color 9.
     */
    public static boolean player0Done;
    public static boolean player1Done;
    /**
     * True when changedX/Y list individual cells whose rectangles updateCellBounds must measure;
     * false when slot 0 already holds a full-view rectangle.
     */
    public static boolean cellsChanged;

    /** Game loop state */
    public static boolean running = true;

    /** Placement helpers */
    public static byte introStep;
    /**
     * Next cell for a color 10 stone (placeX/Y) and for a color 9 stone (placeAltX/Y) while the
     * end sequence refills the board.
     */
    public static byte placeX;
    public static byte placeY;
    public static byte placeAltX;
    public static byte placeAltY;

    /** Board change tracking */
    public static byte[] changedX = new byte[16];
    /**
     * Cells whose floor must be re-rendered this pass, filled by setCursor, animatePieces and the
     * end sequence.
     */
    public static byte[] changedY = new byte[16];
    public static byte changedCount;

    /** Screen bounds of the last measured cell */
    public static int boundMinX;
    /**
     * Screen rectangle of the last cell measured by computeCellBounds; its y values count from the
     * bottom of the view.
     */
    public static int boundMaxX;
    public static int boundMinY;
    public static int boundMaxY;

    /** Visible bounds of each updated cell for partial repaints */
    public static int[][] cellBoundsX = new int[16][2];
    /**
     * One rectangle per changed cell, in buffer columns and bottom-up rows, read by renderScene.
     */
    public static int[][] cellBoundsY = new int[16][2];

    /** Temporary buffers used when computing cell extents. */
    public static int[] cornerX = new int[4];
    /**
     * The four projected corners of the cell being measured.
     */
    public static int[] cornerY = new int[4];

    /** Game moves */
    public static byte turnCount;

    // Game settings bound to MenuScreen choices before starting a match.
    public static byte gameMode;
    /**
     * Match settings taken from MenuScreen choices; gameMode 1 is a game against the AI, and
     * humanSide 1 lets the human move first.
     */
    public static byte aiLevel;
    public static byte humanSide;

    /**
     * Set during the end sequence when the board was not full; paint shows the message and holds
     * it longer.
     */
    public static boolean passNotice;

    /** Menu overlay */
    public MenuScreen menu;

    /** Last pressed key */
    public static int lastKey;

    /**
     * Reads the ten 32x32 tiles from the texture strip, then restores default match settings and
     * returns to the menu; a failure throws before the defaults are set.
     */
    private void loadTextures() throws Exception {
        Image textures = Image.createImage("/texture.png");
        // Arguments are buffer, offset 0, scan length 32, then x, y, width and height; tile i
        // starts at x = 32 * i.
        textures.getRGB(tileTexture0, 0,  32,   0,  0,  32, 32);
        textures.getRGB(tileTexture1, 0,  32,  32,  0,  32, 32);
        textures.getRGB(tileTexture2, 0,  32,  64,  0,  32, 32);
        textures.getRGB(tileTexture3, 0,  32,  96,  0,  32, 32);
        textures.getRGB(tileTexture4, 0,  32, 128,  0,  32, 32);
        textures.getRGB(tileTexture5, 0,  32, 160,  0,  32, 32);
        textures.getRGB(tileTexture6, 0,  32, 192,  0,  32, 32);
        textures.getRGB(tileTexture7, 0,  32, 224,  0,  32, 32);
        textures.getRGB(tileTexture8, 0,  32, 256,  0,  32, 32);
        textures.getRGB(tileTexture9, 0,  32, 288,  0,  32, 32);

        // Default gameplay settings when starting
        gameMode = 0;
        aiLevel = 2;
        humanSide = 0;
        turnCount = 0;

        resetState();

        // No match is loaded; showNotify and hideNotify check this flag.
        Assets.loaded = false;
    }

    /** Reset high level game state and return to the menu. */
    public static final void resetState() {
        // Returns to the menu and clears the end-of-game flags; gameReady true stops paint from
        // drawing the 3D view.
        inMenu = true;
        gameReady = true;
        gameOverShown = false;
        player0Done = false;
        player1Done = false;
        passNotice = false;
        endTimer = 0;
    }

    /** Prepare the board and scene for a new match. */
    private void setupBoard() {
        // Clears only rows and columns 1..8; the border values 1 to 8 stay for the frame textures.
        for (byte row = 1; row < 9; row++) {
            for (byte col = 1; col < 9; col++) {
                boardLayout[row * 10 + col] = 0;
            }
        }

        // Starting position at index row * 10 + column: 9 on (4,4) and (5,5), 10 on (4,5) and
        // (5,4).
        boardLayout[44] = 9;
        boardLayout[45] = 10;
        boardLayout[54] = 10;
        boardLayout[55] = 9;

        // Plain copy of the layout; updateCellLayers below replaces the stone values with
        // camera-dependent texture indices.
        for (byte idx = 0; idx < 100; idx++) {
            boardCells[idx] = boardLayout[idx];
        }

        boardCenterX = 512;
        boardCenterY = 512;
        cameraRange = 300;

        // Final camera pose: angle 24 and pitch 28; with range 300 the depth is (300 * 904 + 512)
        // >> 10 = 265.
        cameraAngle = 24;
        cameraPitch = 28;
        cameraDepth = (cameraRange * pitchCosineTable[cameraPitch] + 512) >> 10;

        lastPitch = 0;
        lastAngle = 0;
        lastDepth = 0;
        lastCameraY = 0;
        lastCameraX = 0;

        // With stage 0 and force set, focusCell widens cameraRange until both cells fit in the
        // view, and the widened range becomes savedRange below.
        stage = 0;
        focusCell(5, 6, true);
        focusCell(4, 3, true);

        // Start the intro from far away
        savedRange = cameraRange;
        // The intro starts far and steep: range 33 << 7 = 4224, pitch 76.
        cameraRange = 33 << 7;
        cameraPitch = 76;
        cameraDepth = (cameraRange * pitchCosineTable[cameraPitch] + 512) >> 10;

        selectorX = 4;
        selectorY = 4;
        cursorX = 4;
        cursorY = 4;

        // Flip rings always start one cell from the placed stone.
        searchRadius = 1;

        // Clears every turn, intro and animation flag left by a previous match.
        introPlaying = true;
        introFinished = false;
        introStep = 0;
        switchQueued = false;
        gameOverShown = false;
        player0Done = false;
        player1Done = false;
        passNotice = false;
        gameReady = true;

        humanTurn = false;
        humanControl = false;
        flipsDone = false;
        switchQueued = false;
        switchPending = false;
        moveReady = false;
        busy = false;
        animatingPieces = false;

        // Fresh arrays, so no flip slot from an earlier game stays active.
        pieceJustPlaced = new boolean[2];
        pieceFlipActive = new boolean[2];
        flipPending = false;
        turnEnded = false;

        boardDirty = false;
        noMoveCurrent = false;
        noMoveOther = false;
        turnChangePending = false;

        // Against the AI, humanSide 1 gives the human the first turn; otherwise the AI's first
        // move is queued until the intro ends.
        if (gameMode == 1) {
            if (humanSide == 1) {
                aiPlayer = new OthelloAi(8, 10, 9);
                humanTurn = true;
            } else {
                aiPlayer = new OthelloAi(8, 9, 10);
                switchQueued = true;
            }
            aiPlayer.setLevel(aiLevel);
        } else {
            // Two human players share the keys, so the first turn is always human.
            humanTurn = true;
        }

        // Player 1 (color 10) moves first; in canCaptureAt player 0 captures color 10 and player 1
        // captures color 9.
        currentPlayer = 1;
        // Player 1 opens the game; the count loop below yields 2 and 2 for the starting position.
        displayPlayer = 1;
        whiteCount = 0;
        blackCount = 0;

        for (int idx = 0; idx < 100; idx++) {
            if (boardLayout[idx] == 10) whiteCount++;
            if (boardLayout[idx] == 9) blackCount++;
        }

        // -1 against 0 makes the first in-game pass evaluate legal moves.
        lastMoveId = -1;
        moveId = 0;

        // Slot 0 is a full-view rectangle, so the first render covers the whole floor.
        updateCellLayers();
        cellsChanged = false;
        changedCount = 1;

        cellBoundsX[0][0] = 0;
        cellBoundsX[0][1] = viewWidth - 1;
        cellBoundsY[0][0] = 0;
        cellBoundsY[0][1] = viewHeight - 1;
    }

    /**
     * Starts the game loop on a new thread running run.
     */
    private void startThread() {
        if (Thread.currentThread() != null) {
            new Thread(this).start();

        } else {
            Thread.currentThread().start();
        }
    }

    public OthelloCanvas() {
        // Loads stored language, sound flags, statistics and menu choices into Assets and
        // MenuScreen before the menu object is created.
        syncRecordStore(false);

        // Full screen mode allows us to calculate our virtual coordinate system
        setFullScreenMode(true);

        // menu system
        menu = new MenuScreen(getWidth(), getHeight());
        // Keep the splash up until every loading stage up to frame 12 has run
        menu.frameLimit = 14;

        Assets.setScreenSize(getWidth(), getHeight());

        // Start in menu
        inMenu = true;
        gameReady = true;

        // Started last, so run only sees a fully built canvas and menu.
        startThread();
    }

    /**
     * Only Assets is told the new size; viewWidth, viewHeight and frameBuffer keep the values from
     * layoutView.
     */
    public final void sizeChanged(int width, int height) {
        Assets.setScreenSize(width, height);
    }

    public final void requestRepaint() {
        repaint();
    }

    /**
     * Initializes the scene: loads textures and computes layout.
     */
    public final void layoutView() {
        // A loading failure is ignored, and the layout below is still computed.
        try {
            loadTextures();
        } catch (Exception e) {}

        // View height leaves out the menu bars; a 320-pixel screen with 20-pixel bars gives 280.
        viewHeight = Assets.screenHeight - menu.getTopBarHeight() - menu.getBottomBarHeight();
        topHeight = 41 * viewHeight / 100;
        bottomHeight = viewHeight - topHeight;

        // Clearing the low bit keeps the width even, so 241 becomes 240 and halfWidth is exact.
        viewWidth = ((Assets.screenWidth >> 1) << 1);
        bufferOffset = viewWidth * (viewHeight - 1);
        halfWidth = viewWidth / 2;

        clipX = 0;
        clipY = menu.getTopBarHeight();

        // With clipX 0 the projection center is the horizontal middle, topHeight rows below the
        // top bar.
        originX = halfWidth + (clipX / 2);
        originY = topHeight + clipY;

        // Allocated once here; the same buffer serves every later match.
        frameBuffer = new int[viewWidth * viewHeight];
    }

    /**
     * Called when a key is pressed.
     *
     * @param keyCode the pressed key
     */
    public final void keyPressed(int keyCode) {

        //  remember the key
        lastKey = keyCode;

        // Game keys are ignored while a menu is active.
        if (!menu.isActiveState()) {

            // During the intro any non-zero key only requests a skip.
            if (introPlaying && keyCode != 0) {
                skipRequested = true;

            } else if (humanControl) {

                // Keys map to queue codes: 5 confirms, 6 queues 2, 4 queues 1, 2 queues 3 and 8
                // queues 4; run turns code 1 into moveUp, which raises selectorX, so key 4 moves
                // the mark to the next column.
                if ((keyCode == Assets.keyCodes[3]) || (keyCode == Canvas.KEY_NUM5)) {
                    keyQueue[keyWriteIndex++] = 5;

                } else if ((keyCode == Assets.keyCodes[10]) || (keyCode == Canvas.KEY_NUM6)) {
                    keyQueue[keyWriteIndex++] = 2;

                } else if ((keyCode == Assets.keyCodes[9]) || (keyCode == Canvas.KEY_NUM4)) {
                    keyQueue[keyWriteIndex++] = 1;

                } else if ((keyCode == Assets.keyCodes[7]) || (keyCode == Canvas.KEY_NUM2)) {
                    keyQueue[keyWriteIndex++] = 3;

                } else if ((keyCode == Assets.keyCodes[8]) || (keyCode == Canvas.KEY_NUM8)) {
                    keyQueue[keyWriteIndex++] = 4;
                }

                // Wraps to 0..15; with more than 16 keys pending between passes the writer reaches
                // unread slots and replaces them.
                keyWriteIndex = (byte)(keyWriteIndex & 0xf);
            }
        }

        // Any key shortens the end of game and pass messages.
        if (gameOverShown) {
            // With endTimer 1 the next pass decrements it to 0 and returns to the menu.
            endTimer = 1;
        }

        // With messageTimer 1 the next pass hands the turn over and lets the timer run out.
        if (messageTimer != 0) {
            messageTimer = 1;
        }
    }

    public final void keyReleased(int keyCode) {
    }

    /**
     * Process the selection made in the current menu screen.
     */
    public final void processCommand() {
        // In game (state -1), a key action with text opens menu 4, the screen hideNotify uses for
        // pausing.
        if (menu.getState() == -1) {
            if (menu.keyAction && menu.text != null) {
                menu.setupMenu(4, "");
            }
        } else if (menu.getState() == 3) {
            int selection;
            if ((selection = menu.chosenIndex) != -1) {
                switch (selection) {
                    case 0:
                        menu.setupMenu(3, "");
                        resetState();
                        break;
                    case 1:
                        menu.setupMenu(4, "");
                        break;
                    case 3:
                        menu.setupMenu(5, Assets.messages[0]);
                        break;
                    case 5:
                        // Exit application
                        running = false;
                        break;
                    default:
                        break;
                }
            }
        } else if (menu.getState() == 5 && menu.chosenIndex != -1) {
            switch (menu.menuType) {
                // startRequested abandons the match and returns to the main menu; otherwise the
                // changed options are saved.
                case 0:
                    if (MenuScreen.startRequested) {
                        Assets.loaded = false;
                        resetState();
                        menu.setState(3);
                        break;
                    }
                    syncRecordStore(true);
                    break;
                // Language choice: stores it, reloads the texts, then goes to the first-run state,
                // back into the running match, or to the main menu.
                case 1:
                    Assets.languageIndex = menu.chosenIndex;
                    syncRecordStore(true);
                    menu.assets.loadTexts();
                    if (Assets.autoLanguage) {
                        menu.setState(1);
                        Assets.autoLanguage = false;
                    } else if (Assets.loaded) {
                        menu.setState(-1);
                    } else {
                        menu.setState(3);
                        resetState();
                    }
                    menu.computeMetrics();
                    break;
                // New match: modeChoice 0 gives gameMode 1 and sideChoice 0 gives humanSide 1;
                // these must be set before setupBoard, which reads them.
                case 3:
                    gameMode = (byte)(1 - MenuScreen.modeChoice);
                    aiLevel = (byte)MenuScreen.levelChoice;
                    humanSide = (byte)(1 - MenuScreen.sideChoice);
                    menu.centerIndex = humanSide;
                    menu.setState(-1);
                    inMenu = false;
                    Assets.loaded = true;
                    menu.resetCursor();
                    setupBoard();
                    break;
                case 4:
                    if (MenuScreen.startRequested) {
                        Assets.loaded = false;
                        resetState();
                        menu.setState(3);
                        break;
                    }
                    syncRecordStore(true);
                    break;
                default:
                    break;
            }
        }

        // Replaces lastKey with a fixed code after each pass, so a press stored by keyPressed
        // reaches menu.updateInput on at most one pass.
        lastKey = 32457;
    }

    /**
     * Main game loop.
     */
    public final void run() {

        // First paint before the loop starts.
        requestRepaint();

        while (running) {

            // Menu input runs on every pass, in a match as well.
            menu.updateInput(10, lastKey);

            if (inMenu) {

                // In the menu a pending confirm only counts a turn.
                if (turnEnded) {
                    turnCount++;
                    turnEnded = false;
                }

                if (moveDown) moveDown = false;
                if (moveUp)   moveUp = false;

                // Splash state: layoutView runs once, when the splash reaches frame 12.
                if (menu.getState() == 0) {

                    if (menu.frame == 12) {
                        layoutView();
                    }

                    menu.advanceFrame();
                }

            } else {

                // Direction flags last one pass; they are cleared before at most one queued key is
                // decoded.
                turnEnded = false;
                moveLeft = false;
                moveRight = false;
                moveDown = false;
                moveUp = false;

                // Each consumed slot is zeroed, so a wrapped read index does not replay it.
                switch (keyQueue[keyReadIndex]) {

                    case 1:
                        moveUp = true;
                        keyQueue[keyReadIndex++] = 0;
                        keyReadIndex = (byte)(keyReadIndex & 0xf);
                        break;
                    case 2:
                        moveDown = true;
                        keyQueue[keyReadIndex++] = 0;
                        keyReadIndex = (byte)(keyReadIndex & 0xf);
                        break;
                    case 3:
                        moveRight = true;
                        keyQueue[keyReadIndex++] = 0;
                        keyReadIndex = (byte)(keyReadIndex & 0xf);
                        break;
                    case 4:
                        moveLeft = true;
                        keyQueue[keyReadIndex++] = 0;
                        keyReadIndex = (byte)(keyReadIndex & 0xf);
                        break;
                    case 5:
                        turnEnded = true;
                        keyQueue[keyReadIndex++] = 0;
                        keyReadIndex = (byte)(keyReadIndex & 0xf);
                        break;
                    default:
                        break;
                }

                // menuType 4 is the pause screen, which freezes all game logic.
                if (menu.menuType != 4) {

                    if (!introPlaying) {

                        // A pending hand-over runs first, before move evaluation reads
                        // currentPlayer.
                        if (turnChangePending) {
                            switchPlayer();
                            turnChangePending = false;
                        }

                        // if we wait for animations simply continue
                        if (animStep != 0) {

                            // Corner sequence, one step per pass: 3 shows the corner close-up from
                            // savedStage, 5 drops the stone, 9 shows the landed view after
                            // animatePieces raised savedStage, 11 starts the flips, 12 waits until
                            // animatePieces sets 13 after the last flip, 15 returns to stage 2,
                            // and 18 hands the turn over and ends at 0.
                            if (animStep == 3) stage = savedStage;

                            // play sound for the dropping stone
                            if (animStep == 5) {
                                animatingPieces = true;
                                Assets.playSound(3);
                            }

                            if (animStep == 9) stage = savedStage;

                            if (animStep == 11) flipPending = true;

                            // hold here until the flips are finished
                            if (animStep == 12) animStep--;

                            if (animStep == 15) stage = savedStage;

                            if (animStep == 18) {
                                turnChangePending = true;
                                humanTurn = false;
                                animStep = -1;
                            }

                            animStep++;

                        } else if (moveId != lastMoveId && !busy) {

                            // In stage 0 the camera widens until every cell the current player can
                            // take is visible; a legal cell on row 1 or 8 switches to the wide
                            // stage 2 instead.
                            if (stage == 0) {
                                for (byte row = 0; row < 10; row++) {
                                    for (byte col = 0; col < 10; col++) {
                                        if ((boardLayout[(row * 10) + col] == 0) || (boardLayout[(row * 10) + col] == 11)) {
                                            focusCell(col, row, false);
                                        }
                                    }
                                }
                            }

                            // make statistics
                            whiteCount = 0;
                            // Both colors are recounted before the evaluation.
                            blackCount = 0;
                            for (int idx = 0; idx < 100; idx++) {
                                if (boardLayout[idx] == 10) whiteCount++;
                                if (boardLayout[idx] == 9) blackCount++;
                            }

                            // moveReady mirrors whether the AI is about to move.
                            if (switchPending) {
                                moveReady = true;
                            } else {
                                moveReady = false;
                            }

                            // Fills noMoveCurrent and noMoveOther for the player to move; this
                            // also overwrites flipCandidates.
                            updateMoveFlags(currentPlayer);

                            // Either the mover must pass or nobody can move; busy blocks placement
                            // until the pass or the end sequence resolves.
                            if (noMoveCurrent || noMoveOther) {
                                switchPending = false;
                                busy = true;
                                humanTurn = false;

                                // Pass: the message stays for five passes, and when messageTimer
                                // reaches 1 run hands the turn over and bumps moveId so the other
                                // player is evaluated.
                                if (!noMoveOther) {
                                    // the current player has to pass
                                    message = Assets.menuTexts[currentPlayer == 1 ? 11 : 12] + ": " + Assets.menuTexts[30];
                                    messageTimer = 5;
                                } else {
                                    // nobody can move: the game is over
                                    animStep = 0;
                                    // End sequence starts: endTimer counts down from 100, clears
                                    // the board at 93 and refills it below 90.
                                    endTimer = 100;
                                    noMoveOther = false;
                                }

                                noMoveCurrent = false;
                            } else {
                                // The header follows the player to move only when that player can
                                // move.
                                displayPlayer = currentPlayer;
                            }

                            // Evaluation runs once per move; placePiece and the pass timer bump
                            // moveId to request the next one.
                            lastMoveId = moveId;
                        }

                        // Pass message countdown; the hand-over happens on its last pass.
                        if (messageTimer != 0) {

                            // switch back to the game
                            if (messageTimer == 1) {
                                turnChangePending = true;
                                moveId = lastMoveId + 1;
                            }

                            messageTimer--;
                        }

                        // Stages 1 to 10 overwrite the camera on every pass; stage 0 keeps the
                        // camera focusCell set.
                        applyStageSettings();

                        // End sequence: at 93 the board is cleared, below 90 one stone of each
                        // color returns per pass, and once both colors are back the result is
                        // shown and endTimer restarts at 8.
                        if (endTimer != 0) {

                            // clear the board before counting the stones
                            if (endTimer == 93) {
                                // Fewer than 64 stones means the game ended with empty cells; the
                                // notice is shown while the stones return.
                                if ((whiteCount + blackCount) < 64) {
                                    passNotice = true;
                                    message = Assets.menuTexts[48];
                                }

                                // Stage 2 is the wide view; savedStage is set too, so a later copy
                                // keeps it.
                                humanTurn = false;
                                animStep = 0;
                                savedStage = 2;
                                stage = 2;

                                // Every inner cell is emptied and a full-view redraw is requested.
                                for (int row = 1; row < 9; row++) {
                                    for (int col = 1; col < 9; col++) {
                                        boardLayout[row * 10 + col] = 0;
                                        boardDirty = true;
                                        cellsChanged = false;
                                        changedCount = 1;
                                        cellBoundsX[0][0] = 0;
                                        cellBoundsX[0][1] = viewWidth - 1;
                                        cellBoundsY[0][0] = 0;
                                        cellBoundsY[0][1] = viewHeight - 1;
                                    }
                                }

                                // In a game against the AI with humanSide 0, color 10 refills from
                                // (8,8) backwards and color 9 from (1,1) forwards; otherwise the
                                // start corners are swapped.
                                if (gameMode != 0 && humanSide != 1) {
                                    placeAltX = 1;
                                    placeAltY = 1;
                                    placeX = 8;
                                    placeY = 8;
                                } else {
                                    placeX = 1;
                                    placeY = 1;
                                    placeAltX = 8;
                                    placeAltY = 8;
                                }

                                placedCount = 0;

                            } else if (endTimer < 90 && !gameOverShown) {
                                // The not-full notice ends once refilling starts.
                                passNotice = false;

                                // Both colors are back on the board, so the counts decide the
                                // result.
                                if (player0Done && player1Done) {
                                    // Against the AI the result updates the stored statistics:
                                    // win, loss or draw, with the streak reset on anything but a
                                    // win.
                                    if (gameMode == 1) {

                                        Assets.gamesPlayed++;

                                        // With humanSide 1 the human has color 10, so fewer 9
                                        // stones is a win.
                                        if (humanSide == 1) {
                                            if (blackCount < whiteCount) {
                                                Assets.gamesWon++;
                                                Assets.winStreak++;
                                                message = Assets.menuTexts[28];
                                                Assets.playSound(5);

                                            } else if (blackCount > whiteCount) {
                                                Assets.gamesLost++;
                                                Assets.winStreak = 0;
                                                message = Assets.menuTexts[29];
                                                Assets.playSound(4);

                                            } else {
                                                Assets.winStreak = 0;
                                                message = Assets.menuTexts[40];
                                                Assets.playSound(5);
                                            }

                                        } else {

                                            if (blackCount < whiteCount) {
                                                Assets.gamesLost++;
                                                Assets.winStreak = 0;
                                                message = Assets.menuTexts[29];
                                                Assets.playSound(4);

                                            } else if (blackCount > whiteCount) {
                                                Assets.gamesWon++;
                                                Assets.winStreak++;
                                                message = Assets.menuTexts[28];
                                                Assets.playSound(5);

                                            } else {
                                                Assets.winStreak = 0;
                                                message = Assets.menuTexts[40];
                                                Assets.playSound(5);
                                            }

                                            switchQueued = true;
                                        }

                                        // Saves the updated statistics.
                                        syncRecordStore(true);

                                    } else if (blackCount < whiteCount) {
                                        // Two-player result: text 11 labels player 1, who holds
                                        // color 10, and text 12 player 0.
                                        message = Assets.menuTexts[11] + " " + Assets.menuTexts[49];
                                        Assets.playSound(5);

                                    } else if (blackCount > whiteCount) {
                                        message = Assets.menuTexts[12] + " " + Assets.menuTexts[49];
                                        Assets.playSound(5);

                                    } else {
                                        message = Assets.menuTexts[40];
                                        Assets.playSound(5);
                                    }

                                    // endTimer restarts at 8, so the result stays for a few passes
                                    // before the menu returns, unless a key shortens it.
                                    gameOverShown = true;
                                    endTimer = 8;

                                } else {

                                    // put the stones back one by one, sorted by color
                                    changedCount = 0;
                                    // One color 10 stone per pass while fewer than whiteCount are
                                    // back; each placed cell is queued for a partial redraw.
                                    if (placedCount < whiteCount) {
                                        boardLayout[placeY * 10 + placeX] = 10;
                                        boardDirty = true;
                                        cellsChanged = true;

                                        changedCount++;
                                        changedX[changedCount - 1] = placeX;
                                        changedY[changedCount - 1] = placeY;
                                    } else {
                                        player0Done = true;
                                    }

                                    // The same for color 9, at the other fill position.
                                    if (placedCount < blackCount) {
                                        boardLayout[placeAltY * 10 + placeAltX] = 9;
                                        boardDirty = true;
                                        cellsChanged = true;

                                        changedCount++;
                                        changedX[changedCount - 1] = placeAltX;
                                        changedY[changedCount - 1] = placeAltY;
                                    } else {
                                        player1Done = true;
                                    }

                                    // Fill positions walk row by row: forwards, (8,1) is followed
                                    // by (1,2); backwards, (1,8) by (8,7); the row is clamped at 8
                                    // or 1, so a position stays on the board.
                                    if (gameMode != 0 && humanSide != 1) {

                                        placeAltX++;
                                        if (placeAltX > 8) {
                                            placeAltX = 1;
                                            placeAltY++;
                                            if (placeAltY > 8) {
                                                placeAltY = 8;
                                            }
                                        }

                                        placeX--;
                                        if (placeX < 1) {
                                            placeX = 8;
                                            placeY--;
                                            if (placeY < 1) {
                                                placeY = 1;
                                            }
                                        }

                                    } else {

                                        placeX++;
                                        if (placeX > 8) {
                                            placeX = 1;
                                            placeY++;
                                            if (placeY > 8) {
                                                placeY = 8;
                                            }
                                        }

                                        placeAltX--;
                                        if (placeAltX < 1) {
                                            placeAltX = 8;
                                            placeAltY--;
                                            if (placeAltY < 1) {
                                                placeAltY = 1;
                                            }
                                        }
                                    }

                                    placedCount++;
                                }
                            }

                            // Counts down on every pass of the end sequence.
                            endTimer--;

                            // we can go back to the menu if wait time is finished
                            if (endTimer < 1) {
                                // Time is up: the turn flags are reset and the main menu is shown.
                                switchPlayer();
                                humanTurn = false;
                                switchPending = false;
                                menu.setState(3);
                                resetState();
                                Assets.loaded = false;
                                menu.resetCursor();
                            }
                        }

                        if (humanControl) {

                            // The selector wraps: selectorX 8 plus moveUp gives 1, and 1 with
                            // moveDown gives 8.
                            if (moveUp) {
                                selectorX++;
                                if (selectorX > 8) selectorX = 1;
                            } else if (moveDown) {
                                selectorX--;
                                if (selectorX < 1) selectorX = 8;
                            }

                            if (moveRight) {
                                selectorY++;
                                if (selectorY > 8) selectorY = 1;
                            } else if (moveLeft) {
                                selectorY--;
                                if (selectorY < 1) selectorY = 8;
                            }

                            // The target is the cell marked at the end of the previous pass, not a
                            // selector move made on this pass.
                            targetX = cursorX;
                            targetY = cursorY;

                            // lets animate the cursor
                            cursorPhase += 2;
                            // Keeps the phase within 0..47 for the sine tables.
                            if (cursorPhase > 47) cursorPhase -= 48;

                        } else {

                            // Keys queued while it is not a human turn are discarded.
                            moveLeft = false;
                            moveRight = false;
                            moveDown = false;
                            moveUp = false;
                        }

                        if (switchPending) {
                            // move[1] becomes the column and move[0] the row.
                            byte[] move = aiPlayer.chooseMove(boardLayout);
                            targetX = move[1];
                            targetY = move[0];

                            // turnEnded and moveReady let placePiece run on this pass and accept
                            // the target without a cursor mark.
                            turnEnded = true;
                            moveReady = true;

                            switchPending = false;
                        }

                        // busy stops a second placement while one is animating.
                        if (turnEnded && !busy) placePiece();

                        turnEnded = false;

                        // One ring of flips is collected per request.
                        if (flipPending) {
                            findFlipTargets();
                            flipPending = false;
                        }

                        // The mark moves and the camera is set before the animation advances, so
                        // all three feed this pass's redraw check.
                        setCursor(selectorX, selectorY);
                        setCamera(boardCenterX, boardCenterY, cameraRange, cameraAngle, cameraPitch);

                        // Advances drop and flip animations and queues the cells they change.
                        animatePieces();

                        // the camera has moved: the whole view must be redrawn
                        if (lastCameraX != cameraX || lastCameraY != cameraY ||
                                lastDepth != cameraDepth ||
                                lastAngle != cameraAngle ||
                                lastPitch != cameraPitch) {
                            // The camera moved: slot 0 becomes a full-view rectangle and the
                            // individual cells are dropped.
                            boardDirty = true;
                            cellsChanged = false;
                            changedCount = 1;
                            cellBoundsX[0][0] = 0;
                            cellBoundsX[0][1] = viewWidth - 1;
                            cellBoundsY[0][0] = 0;
                            cellBoundsY[0][1] = viewHeight - 1;
                        }

                        lastCameraX = cameraX;
                        lastCameraY = cameraY;
                        lastDepth = cameraDepth;
                        lastAngle = cameraAngle;
                        lastPitch = cameraPitch;

                        // Partial redraw: cell rectangles are measured only when individual cells
                        // are listed, textures follow the new layout, and the floor is rasterized
                        // into frameBuffer.
                        if (boardDirty) {
                            if (cellsChanged) updateCellBounds();
                            updateCellLayers();
                            renderScene();
                            // The change list is consumed.
                            changedCount = 0;
                            boardDirty = false;
                            cellsChanged = false;
                        }

                    } else {

                        // intro camera flight
                        if (skipRequested) {
                            // A skip jumps to the final pose; introStep 4 makes the hold end on
                            // the next pass.
                            introFinished = true;
                            introStep = 4;
                            cameraAngle = 24;
                            cameraPitch = 28;
                            cameraRange = savedRange;
                            skipRequested = false;
                        }

                        // Flight: the angle turns one step per pass from 24 around to 24, 48
                        // passes in all, while the pitch falls from 76 to its floor of 28 over the
                        // same 48 passes.
                        if (!introFinished) {
                            introStep++;
                            cameraAngle++;
                            if (cameraAngle > 47) cameraAngle -= 48;
                            cameraPitch--;
                            if (cameraPitch < 28) cameraPitch = 28;

                            // The remaining distance is split over the remaining passes: with a
                            // savedRange of 300 the first pass takes (4224 - 300) / 47 = 83, and
                            // at introStep 47 the divisor is 1, so the range arrives exactly.
                            if (cameraRange > savedRange) {
                                int stepSize = (cameraRange - savedRange) / (48 - introStep);
                                cameraRange -= stepSize;
                            } else {
                                cameraRange = savedRange;
                            }

                            // The angle is back at 24 after a full turn; a four-pass hold follows.
                            if (cameraAngle == 24) {
                                introFinished = true;
                                introStep = 0;
                            }

                        } else {
                            introStep++;

                            // Intro over; a queued first AI move is released.
                            if (introStep > 3) {
                                introPlaying = false;
                                switchPending = switchQueued;
                                switchQueued = false;
                            }
                        }

                        // During the intro changedCount is still 1 with the full-view rectangle
                        // from setupBoard, so every pass re-renders the whole floor.
                        setCamera(boardCenterX, boardCenterY, cameraRange, cameraAngle, cameraPitch);
                        renderScene();
                    }
                }
            }

            // process menu input and repaint the current frame
            processCommand();

            // serviceRepaints makes the loop wait until paint has finished reading the shared
            // state.
            repaint();
            serviceRepaints();

            // After the first in-game pass, paint may draw the 3D view.
            if (!inMenu) gameReady = false;

            // give up time slice for this one
            System.gc();
            // Pause between passes, capping the loop at about 25 passes per second.
            try {
                Thread.sleep(40L);
            } catch (InterruptedException e) {}
        }

        // The loop ends through the exit menu entry: sound stops and the application closes.
        Assets.stopSound();

        GMIDlet.shutdown();
    }

    /**
     * Render the scene and animations
     *
     * @param  g the Graphics context to draw with
     */
    public final void paint(Graphics g) {

        // The 3D view is drawn only in a running match with no menu on top.
        if (!gameReady && !menu.isActiveState()) {

            // change the clipper to our virtual screen size
            g.setClip(clipX, clipY, viewWidth, viewHeight);

            // draw the screen
            g.drawRGB(frameBuffer, 0, viewWidth, clipX, clipY, viewWidth, viewHeight, false);

            // Painter's order: floor buffer, board frame, markers, coins, then the cursor on top.
            drawBoard(g);
            drawMarkers(g);

            // Slot 0 is drawn while it flips or while the placed stone slides in.
            if (pieceFlipActive[0] || animatingPieces) drawPieces(g, 0);

            if (pieceFlipActive[1]) {
                drawPieces(g, 1);
            }

            if (humanControl) {
                drawCursor(g);
            }

            // Clip back to the full screen for the overlays.
            g.setClip(0, 0, getWidth(), getHeight());

            // Pass message or result: the overlay is painted, paint is held 1000 ms for the
            // not-full notice or 500 ms otherwise, and the menu returns to state -1.
            if (messageTimer != 0 || gameOverShown || passNotice) {

                menu.switchMenu(8, message, false);
                menu.paint(g);

                int delay;
                if (passNotice) {
                    delay = 1000;
                } else {
                    delay = 500;
                }

                try {
                    Thread.sleep(delay);
                } catch (Exception e) {}

                menu.setState(-1);
            }

            // Header with both stone counts and the player shown.
            menu.paintHeader(g, whiteCount, blackCount, displayPlayer);
        }

        // The menu layer is always painted last.
        menu.paint(g);
    }

    /**
     * Zoom the camera out until the given cell fits on screen.
     *
     * @param x     column index
     * @param y     row index on board
     * @param force skip the test for a legal move on the cell
     */
    public static final void focusCell(int x, int y, boolean force) {
        // force skips the legality test, as setupBoard uses it.
        if (force || canCaptureAt(x, y, currentPlayer, false)) {

            // Rows 1 and 8, and the border rows, switch to the wide stage 2 preset instead of
            // widening.
            if (y < 2 || y > 7) {
                stage = 2;
                return;
            }

            boolean keepGoing = true;

            while (keepGoing) {
                // Unclamped bounds, so a cell outside the view reports coordinates past the edges.
                computeCellBounds(x, y, false);

                if (boundMinX >= 0 && boundMaxX - viewWidth <= 0 &&
                        boundMinY >= 0 && boundMaxY - viewHeight <= 0) {
                    keepGoing = false;
                } else {
                    // Widens by 2 and recomputes the camera before measuring again.
                    cameraRange += 2;
                    setCamera(boardCenterX, boardCenterY, cameraRange, cameraAngle, cameraPitch);
                }
            }
        }
    }

    /**
     * Check whether the given player, and if not the other one, has a legal move.
     */
    public static final void updateMoveFlags(byte player) {

        byte checkedPlayer = player;
        // Both flags start true; a legal cell clears them.
        noMoveOther = true;
        noMoveCurrent = true;

        // Pass 0 checks player and pass 1 the other player, but pass 1 only runs when player has
        // no move.
        for (byte pass = 0; pass < 2; pass++) {
            for (byte index = 0; index < 100; index++) {
                // Empty cells, with or without the cursor mark.
                if (boardLayout[index] == 0 || boardLayout[index] == 11) {
                    int y = index / 10;
                    int x = index - y * 10;

                    // Outcomes: player can move gives both false; player cannot but the other can
                    // gives noMoveCurrent true and noMoveOther false; nobody can gives both true.
                    if (canCaptureAt(x, y, checkedPlayer, false)) {
                        if (pass == 0) {
                            noMoveCurrent = false;
                            noMoveOther = false;
                            break;
                        } else {
                            noMoveOther = false;
                            break;
                        }
                    } else {
                        if (pass == 0) {
                            noMoveCurrent = true;
                        } else {
                            noMoveOther = true;
                        }
                    }
                }
            }

            // Only a blocked player leads to checking the opponent.
            if (noMoveCurrent) {
                checkedPlayer = (checkedPlayer == 0) ? (byte) 1 : (byte) 0;
            } else {
                return;
            }
        }
    }

    // Hand the turn to the other player.
    public static final void switchPlayer() {
        // Against the AI, a finished AI move gives the human the turn; otherwise the AI is flagged
        // to move.
        if (gameMode == 1) {
            if (moveReady) {
                humanTurn = true;
            } else {
                switchPending = true;
            }
        } else {
            humanTurn = true;
        }

        if (currentPlayer == 0) {
            currentPlayer = 1;
        } else {
            currentPlayer = 0;
        }
        // Clears the move locks so the new player can place.
        moveReady = false;
        busy = false;
        flipsDone = false;
    }

    /**
     * Check whether placing a stone at the given cell would capture pieces,
     * and collect the stones that would be flipped.
     *
     * @param baseCol     column index on board
     * @param baseRow     row index on board
     * @param player      player to move (0 or 1)
     * @param markedOnly  only test the cell marked by the cursor
     * @return true if a capture is possible
     */
    public static final boolean canCaptureAt(int baseCol, int baseRow, int player, boolean markedOnly) {

        boolean capture = false;

        // Accepts the cursor-marked empty cell (11) or an AI move; marked occupied cells (12, 13)
        // are refused when markedOnly is set.
        if (boardLayout[baseRow * 10 + baseCol] == 11 || moveReady || !markedOnly) {

            // checkColor is the opponent color: player 0 captures 10, player 1 captures 9.
            int checkColor;
            if (player == 0) {
                checkColor = 10;
            } else {
                checkColor = 9;
            }

            byte captureCount = 0;
            byte listArrayIndex = 0;

            // The capture list is rebuilt on every call.
            for (int i = 0; i < 20; i++) {
                for (int j = 0; j < 2; j++) {
                    capturedCells[i][j] = 0;
                }
            }

            // Eight directions: 0 rows up, 1 rows down, 2 columns up, 3 columns down, 4 to 7 the
            // diagonals, where up means increasing index.
            for (int direction = 0; direction < 8; direction++) {

                for (int i = 0; i < 20; i++) {
                    runCells[i] = 0;
                }

                byte pending = 0;
                int rowStart;
                int colStart;
                int rowStep;
                int colStep;
                int rowStop;
                int colStop;

                // rowStop and colStop are the edge row or column in that direction; an opponent
                // stone there cannot be bracketed, so the run is dropped. A stop of 0 never
                // matches, because the loop keeps rows and columns in 1..8.
                switch (direction) {
                    case 1:
                        rowStart = baseRow - 1;
                        colStart = baseCol;
                        rowStep = -1;
                        colStep = 0;
                        rowStop = 1;
                        colStop = 0;
                        break;
                    case 2:
                        rowStart = baseRow;
                        colStart = baseCol + 1;
                        rowStep = 0;
                        colStep = 1;
                        rowStop = 0;
                        colStop = 8;
                        break;
                    case 3:
                        rowStart = baseRow;
                        colStart = baseCol - 1;
                        rowStep = 0;
                        colStep = -1;
                        rowStop = 0;
                        colStop = 1;
                        break;
                    case 4:
                        rowStart = baseRow + 1;
                        colStart = baseCol + 1;
                        rowStep = 1;
                        colStep = 1;
                        rowStop = 8;
                        colStop = 8;
                        break;
                    case 5:
                        rowStart = baseRow + 1;
                        colStart = baseCol - 1;
                        rowStep = 1;
                        colStep = -1;
                        rowStop = 8;
                        colStop = 1;
                        break;
                    case 6:
                        rowStart = baseRow - 1;
                        colStart = baseCol + 1;
                        rowStep = -1;
                        colStep = 1;
                        rowStop = 1;
                        colStop = 8;
                        break;
                    case 7:
                        rowStart = baseRow - 1;
                        colStart = baseCol - 1;
                        rowStep = -1;
                        colStep = -1;
                        rowStop = 1;
                        colStop = 1;
                        break;
                    default:
                        rowStart = baseRow + 1;
                        colStart = baseCol;
                        rowStep = 1;
                        colStep = 0;
                        rowStop = 8;
                        colStop = 0;
                        break;
                }

                byte count = 0;
                int col = colStart;

                // Walks out from the neighbor while staying inside 1..8.
                for (int row = rowStart; row < 9 && row > 0 && col < 9 && col > 0; row += rowStep, col += colStep) {

                    byte cell;
                    // Any cell that is not an opponent stone ends the walk.
                    if ((cell = boardLayout[(row * 10) + col]) != checkColor) {
                        // An empty cell leaves the run open, so nothing is captured in this
                        // direction.
                        if (cell == 0) {
                            count = 0;
                        } else {
                            // the run is closed: remember its stones
                            for (byte k = 0; k < pending; k++) {
                                // Any other non-zero value closes the run and its stones are
                                // recorded. Example: player 1 at row 5, column 6 walks left over 9
                                // at (5,5), stops on 10 at (5,4), and index 55 decodes to row 5,
                                // column 5.
                                byte row1 = (byte)(runCells[k] / 10);
                                byte col1 = (byte)(runCells[k] - (row1 * 10));
                                capturedCells[listArrayIndex][0] = col1;
                                capturedCells[listArrayIndex][1] = row1;
                                listArrayIndex++;
                            }
                        }
                        break;
                    }

                    // Reaching the edge row or column on an opponent stone drops this direction.
                    if (row == rowStop || col == colStop) {
                        count = 0;
                        break;
                    }

                    // Remember the opponent stone and extend the run.
                    runCells[pending] = (byte)((row * 10) + col);
                    pending++;
                    count++;
                }

                // count is the run length for a closed run and 0 for an open or edge run.
                captureCount += count;
            }

            // Up to 20 captured stones are kept in flipCandidates for findFlipTargets.
            flipCandidateCount = listArrayIndex;

            // Copy for findFlipTargets.
            for (int idx = 0; idx < listArrayIndex; idx++) {
                flipCandidates[idx][0] = capturedCells[idx][0];
                flipCandidates[idx][1] = capturedCells[idx][1];
            }

            if (captureCount != 0) {
                capture = true;
            }
        }

        return capture;
    }

    /** Camera presets for the stages of the corner animation. */
    public static final void applyStageSettings() {
        // Stages 1 and 2 are centered overviews; stages 3 to 10 pair up per corner, odd for the
        // close-up before the drop and even for the view after landing, as selected by placePiece
        // and animatePieces.
        switch (stage) {
            case 1:
                boardCenterX = 512;
                boardCenterY = 512;
                cameraRange = 800;
                cameraAngle = 24;
                cameraPitch = 28;
                angleBias = 0;
                return;
            case 2:
                boardCenterX = 512;
                boardCenterY = 512;
                cameraRange = 1340;
                cameraAngle = 24;
                cameraPitch = 32;
                angleBias = 0;
                return;
            case 3:
                boardCenterX = 186;
                boardCenterY = 186;
                cameraRange = 352;
                cameraAngle = 18;
                cameraPitch = 60;
                angleBias = 42;
                return;
            case 4:
                boardCenterX = 708;
                boardCenterY = 708;
                cameraRange = 1408;
                cameraAngle = 18;
                cameraPitch = 70;
                angleBias = 42;
                return;
            case 5:
                boardCenterX = 186;
                boardCenterY = 838;
                cameraRange = 352;
                cameraAngle = 6;
                cameraPitch = 60;
                angleBias = 30;
                return;
            case 6:
                boardCenterX = 708;
                boardCenterY = 316;
                cameraRange = 1408;
                cameraAngle = 6;
                cameraPitch = 70;
                angleBias = 30;
                return;
            case 7:
                boardCenterX = 838;
                boardCenterY = 838;
                cameraRange = 352;
                cameraAngle = 42;
                cameraPitch = 60;
                angleBias = 18;
                return;
            case 8:
                boardCenterX = 316;
                boardCenterY = 316;
                cameraRange = 1408;
                cameraAngle = 42;
                cameraPitch = 70;
                angleBias = 18;
                return;
            case 9:
                boardCenterX = 838;
                boardCenterY = 186;
                cameraRange = 352;
                cameraAngle = 30;
                cameraPitch = 60;
                angleBias = 6;
                return;
            case 10:
                boardCenterX = 316;
                boardCenterY = 708;
                cameraRange = 1408;
                cameraAngle = 30;
                cameraPitch = 70;
                angleBias = 6;
                break;
            default:
                break;
        }
    }

    /** Compute the camera position from its target, distance and angles. */
    public static final void setCamera(int centerX, int centerY, int range, int angle, int pitch) {
        // Height from range and pitch, rounded; range 300 at pitch 28 gives 265.
        int depth = range * pitchCosineTable[pitch] + 512 >> 10;
        // Horizontal distance = depth * tan(pitch) in pivot units, reading the cameraPitch field,
        // which every caller passes as pitch. For depth 265: (481 << 10) / 904 = 544, and (265 *
        // 544 + 16) >> 5 = 4505.
        cameraDistance = depth * ((pitchSineTable[cameraPitch] << 10) / pitchCosineTable[cameraPitch]) + 16 >> 5;
        // Board units to pivot units plus one cell, so 512 becomes 20480.
        pivotX = (centerX << 5) + 4096;
        pivotY = (centerY << 5) + 4096;
        // The camera sits behind the pivot, against the view direction: at angle 24 sine is 0 and
        // cosine -1024, so cameraX stays 20480 and cameraY becomes 20480 - 4505 = 15975.
        deltaX = cameraDistance * sineTable[angle] + 512 >> 10;
        deltaY = cameraDistance * cosineTable[angle] + 512 >> 10;
        cameraX = pivotX - deltaX;
        cameraY = pivotY + deltaY;
        cameraDepth = depth;
    }

    /** Move the cursor marking on the board. */
    public static final void setCursor(byte x, byte y) {
        // Acts only when the mark must move, appear or disappear.
        if (cursorX != x || cursorY != y || humanControl != humanTurn) {
            changedCount = 1;
            humanControl = humanTurn;

            // Removes the mark: 11 becomes 0, 12 becomes 9, 13 becomes 10.
            int oldIndex = cursorY * 10 + cursorX;
            switch (boardLayout[oldIndex]) {
                case 11:
                    boardLayout[oldIndex] = 0;
                    break;
                case 12:
                    boardLayout[oldIndex] = 9;
                    break;
                case 13:
                    boardLayout[oldIndex] = 10;
                    break;
                default:
                    break;
            }

            // The old cell is queued for redraw.
            changedX[0] = cursorX;
            changedY[0] = cursorY;

            // Only a human turn gets a new mark; otherwise cursorX/Y stay and the cell is just
            // unmarked.
            if (humanControl) {
                changedCount = 2;
                cursorX = x;
                cursorY = y;
                changedX[1] = cursorX;
                changedY[1] = cursorY;

                int newIndex = cursorY * 10 + cursorX;
                // Marking: 0 becomes 11, 9 becomes 12, 10 becomes 13.
                switch (boardLayout[newIndex]) {
                    case 0:
                        boardLayout[newIndex] = 11;
                        break;
                    case 9:
                        boardLayout[newIndex] = 12;
                        break;
                    case 10:
                        boardLayout[newIndex] = 13;
                        break;
                    default:
                        break;
                }
            }

            // Partial redraw of the listed cells.
            boardDirty = true;
            cellsChanged = true;
        }
    }

    /**
     * Try to place a stone at the target cell.
     */
    public static final void placePiece() {

        // With markedOnly, a human may only place on the marked empty cell.
        if (canCaptureAt(targetX, targetY, currentPlayer, true)) {
            // corners get a camera animation
            if (targetX == 1 && targetY == 1) {
                // Corner moves hand the drop to run's corner sequence through animStep 1;
                // savedStage 3, 5, 7 and 9 stand for the corners (1,1), (1,8), (8,8) and (8,1).
                savedStage = 3;
                animStep = 1;
            } else if (targetX == 1 && targetY == 8) {
                savedStage = 5;
                animStep = 1;
            } else if (targetX == 8 && targetY == 8) {
                savedStage = 7;
                animStep = 1;
            } else if (targetX == 8 && targetY == 1) {
                savedStage = 9;
                animStep = 1;
            } else {
                // Other cells start the drop at once.
                animatingPieces = true;
                Assets.playSound(2);
            }

            // Locks further moves and requests the next evaluation.
            busy = true;
            humanTurn = false;
            moveId = lastMoveId + 1;

            // Slot 0 holds the single placed stone.
            pieceJustPlaced[0] = true;
            pieceCounts[0] = 1;
            pieceCells[0][0][0] = targetX;
            pieceCells[0][0][1] = targetY;

            // Facing 0 shows color 9 for player 0, facing 24 shows color 10 for player 1.
            if (currentPlayer == 0) {
                pieceRotation[0] = 0;
            } else {
                pieceRotation[0] = 24;
            }

            // the stone slides in from the player's side
            if (gameMode != 0 && humanSide != 1) {
                // The stone slides in from one side or the other; either start reaches 2048 after
                // three steps of 1024.
                if (currentPlayer == 0) {
                    yOffset = -1024;
                } else {
                    yOffset = 5 * 1024;
                }
            } else {
                if (currentPlayer == 0) {
                    yOffset = 5 * 1024;
                } else {
                    yOffset = -1024;
                }
            }

        } else {
            // Illegal target: only a sound.
            Assets.playSound(6);
        }
    }

    /**
     * Collect the capturable stones on the next ring around the target and queue them for flipping.
     */
    public static final void findFlipTargets() {

        int tempIndex = 0;

        // Steps by searchRadius, so x and y take the target value or the target plus or minus the
        // radius: the eight cells at that distance on the lines through the target, which itself
        // is never a candidate. Radius 2 at (4,5) checks x in {2,4,6} and y in {3,5,7}.
        for (int y = targetY - searchRadius; y < targetY + searchRadius + 1; y += searchRadius) {

            for (int x = targetX - searchRadius; x < targetX + searchRadius + 1; x += searchRadius) {

                for (int k = 0; k < flipCandidateCount; k++) {

                    if (flipCandidates[k][0] == x && flipCandidates[k][1] == y) {

                        ringCells[tempIndex][0] = flipCandidates[k][0];
                        ringCells[tempIndex][1] = flipCandidates[k][1];

                        tempIndex++;
                    }
                }
            }
        }

        if (tempIndex != 0) {

            // alternate between the two flip slots
            int subIndex = searchRadius - 1 - (searchRadius - 1) / 2 * 2;
            // The ring slot alternates as (radius - 1) mod 2: radius 1 uses slot 0, 2 slot 1, 3
            // slot 0, so consecutive rings can animate together.
            pieceFlipActive[subIndex] = true;
            pieceJustPlaced[subIndex] = true;
            pieceCounts[subIndex] = (byte) tempIndex;

            for (int k = 0; k < tempIndex; k++) {
                pieceCells[subIndex][k][0] = ringCells[k][0];
                pieceCells[subIndex][k][1] = ringCells[k][1];
            }
            // Flipping stones start on the opponent's face: player 1 flips from facing 0.
            if (currentPlayer == 1) {
                pieceRotation[subIndex] = 0;
            } else {
                pieceRotation[subIndex] = 24;
            }

            // The next call looks one cell farther out.
            searchRadius++;

        } else {
            // No stones at this distance: flipping is over and the radius resets.
            searchRadius = 1;
            flipsDone = true;
        }
    }

    /**
     * Advance coin flip animations and animate the newly placed piece.
     */
    public static final void animatePieces() {

        // Shared position in changedX/Y across both slots.
        byte offset = 0;

        for (int side = 0; side < 2; side++) {

            if (pieceFlipActive[side]) {

                // First frame of a flip slot: the stones leave the board so the floor under the
                // coins is drawn empty.
                if (pieceJustPlaced[side]) {
                    pieceJustPlaced[side] = false;
                    pieceClusterStep[side] = 0;
                    pieceLiftHeight = 45;

                    // remove the flipping stones
                    for (int k = 0; k < pieceCounts[side]; k++) {
                        boardLayout[pieceCells[side][k][1] * 10 + pieceCells[side][k][0]] = 0;
                    }

                    boardDirty = true;
                    cellsChanged = true;

                    for (int p = offset; p < offset + pieceCounts[side]; p++) {
                        changedX[p] = pieceCells[side][p - offset][0];
                        changedY[p] = pieceCells[side][p - offset][1];
                    }

                    offset += pieceCounts[side];
                }

                // Steps 0 to 2 each turn the coins by 9.
                switch (pieceClusterStep[side]) {

                    case 0:
                        pieceRotation[side] += 9;
                        break;

                    // start the next ring
                    case 1:
                        // Asks for the next ring while this one is still turning.
                        pieceRotation[side] += 9;
                        flipPending = true;
                        break;

                    // Last step: the slot stops and its stones return as the mover's color.
                    case 2:
                        pieceRotation[side] += 9;
                        pieceFlipActive[side] = false;

                        // put the flipped stones back
                        for (int k = 0; k < pieceCounts[side]; k++) {
                            // pieceColor holds the mover's color, set while the placed stone fell.
                            boardLayout[pieceCells[side][k][1] * 10 + pieceCells[side][k][0]] = pieceColor;
                        }

                        boardDirty = true;
                        cellsChanged = true;

                        for (int p = offset; p < offset + pieceCounts[side]; p++) {
                            changedX[p] = pieceCells[side][p - offset][0];
                            changedY[p] = pieceCells[side][p - offset][1];
                        }

                        offset += pieceCounts[side];

                        // no more stones to flip
                        if (flipsDone) {
                            // Outside the corner stages the turn passes at once; corner stages
                            // jump to animStep 13 to bring the camera back.
                            if (stage < 3) {
                                turnChangePending = true;
                            } else {
                                savedStage = 2;
                                animStep = 13;
                            }
                        }

                        break;

                    default:
                        break;
                }

                pieceClusterStep[side]++;
                // Changed cells from both slots this frame.
                changedCount = offset;
            }
        }

        if (animatingPieces) {

            // First frame of the drop.
            if (pieceJustPlaced[0]) {
                pieceJustPlaced[0] = false;
                pieceLiftHeight = 30;
            }

            // Rotation 0 is player 0 (color 9), rotation 24 is player 1 (color 10).
            if (pieceRotation[0] == 0) {
                pieceColor = 9;
            } else {
                pieceColor = 10;
            }

            // Moves the stone toward its cell from the side it started on.
            if (gameMode != 0 && humanSide != 1) {
                if (pieceRotation[0] == 0) {
                    yOffset += 1024;
                } else {
                    yOffset -= 1024;
                }
            } else {
                if (pieceRotation[0] == 0) {
                    yOffset -= 1024;
                } else {
                    yOffset += 1024;
                }
            }

            // Height falls 30, 20, 10, 0 over the drop.
            pieceLiftHeight -= 10;

            // Landed on the cell center: the stone is written to the board and its cell redrawn.
            if (yOffset == 2 * 1024) {

                animatingPieces = false;
                boardLayout[pieceCells[0][0][1] * 10 + pieceCells[0][0][0]] = pieceColor;
                boardDirty = true;
                cellsChanged = true;

                changedCount = 1;
                changedX[0] = pieceCells[0][0][0];
                changedY[0] = pieceCells[0][0][1];

                // Normal stages start flipping now; corner stages advance savedStage and wait for
                // animStep 11.
                if (stage < 3) {
                    flipPending = true;
                } else {
                    savedStage++;
                }
            }
        }
    }

    /**
     * Turns a coin point about its y axis by facing, rotates it in the board plane by angleBias
     * and places it at the pivot; x and y end in pivot units and z in board units.
     */
    public static final void projectCoinVertex(short[] vertex, byte facing) {
        tempX = (vertex[0] * cosineTable[facing] - vertex[2] * sineTable[facing]) >> 5;
        tempY = vertex[1] << 5;
        tempZ = (vertex[0] * sineTable[facing] + vertex[2] * cosineTable[facing]) >> 5;

        int dx = (tempX * cosineTable[angleBias] - tempY * sineTable[angleBias]) >> 10;
        int dy = (tempX * sineTable[angleBias] + tempY * cosineTable[angleBias]) >> 10;
        int dz = tempZ >> 5;

        tempX = pivotX + dx;
        tempY = pivotY + dy;
        tempZ = pivotZ + dz;

        projectPoint(tempX, tempY, tempZ);

        // Results go to slot vertexIndex, which callers set before the call.
        vertexViewX[vertexIndex] = viewX;
        vertexViewZ[vertexIndex] = viewZ;
        vertexViewY[vertexIndex] = viewY;
        vertexScreenX[vertexIndex] = projectedX;
        vertexScreenY[vertexIndex] = projectedY;
    }

    public static final void drawPieces(Graphics g, int pieceIndex) {

        byte[][] posArray = pieceCells[pieceIndex];

        for (int piece = 0; piece < pieceCounts[pieceIndex]; piece++) {

            // Clears the ten cache entries, so each coin is projected afresh.
            for (int k = 0; k < 10; k++) {
                vertexScreenX[k] = 0;
                vertexScreenY[k] = 0;
                vertexViewX[k] = 0;
                vertexViewZ[k] = 0;
                vertexViewY[k] = 0;
            }

            if (animatingPieces) {
                // The sliding stone uses yOffset instead of the cell center 2048; column 3 sits at
                // (3 << 12) + 2048 = 14336.
                pivotX = (posArray[piece][0] << 12) + 2048;
                pivotY = (posArray[piece][1] << 12) + yOffset;
            } else {
                pivotX = (posArray[piece][0] << 12) + 2048;
                pivotY = (posArray[piece][1] << 12) + 2048;
            }

            pivotZ = pieceLiftHeight;

            vertexIndex = 0;

            // three vertices decide which side of the coin is visible
            while (vertexIndex < 7) {

                // Projects outline points 0, 3 and 6 into face slots 0, 1 and 2.
                short[] src = coinOutline[vertexIndex];

                projectCoinVertex(src, pieceRotation[pieceIndex]);

                faceX[vertexIndex / 3] = vertexViewX[vertexIndex];
                faceY[vertexIndex / 3] = vertexViewZ[vertexIndex];
                faceZ[vertexIndex / 3] = vertexViewY[vertexIndex];

                vertexIndex += 3;
            }

            computeFaceNormal(faceX, faceY, faceZ);

            // The sign of the back-face test picks the visible face: black or white.
            if ((-1024L * faceNormalZ) + faceOffset < 0L) {
                discColor = 0xff000000;
            } else {
                discColor = 0xffffffff;
            }

            g.setColor(discColor);

            for (int face = 0; face < 8; face++) {

                for (int k = (face * 3); k < 3 + (face * 3); k++) {
                    vertexIndex = coinTriangles[k];
                    short[] src = coinOutline[coinTriangles[k]];

                    // Reuses points projected for the face test or an earlier triangle; a point
                    // that truly lands at x 0 is just projected again.
                    if (vertexScreenX[vertexIndex] == 0) {
                        projectCoinVertex(src, pieceRotation[pieceIndex]);
                    }
                }
                triangleX[2] = triangleX[1] = triangleX[0] = 0;
                triangleY[2] = triangleY[1] = triangleY[0] = 0;

                for (int k = face * 3; k < 3 + face * 3; k++) {
                    vertexIndex = coinTriangles[k];
                    triangleX[k - face * 3] = vertexScreenX[vertexIndex];
                    triangleY[k - face * 3] = vertexScreenY[vertexIndex];
                }

                g.fillTriangle(triangleX[0], triangleY[0], triangleX[1], triangleY[1], triangleX[2], triangleY[2]);
            }
        }
    }

    /**
     * Board vertex to pivot units in x and y, with z left in board units, then projected into the
     * cache.
     */
    public static final void projectBoardVertex() {
        tempX = boardVertices[vertexIndex][0] << 5;
        tempY = boardVertices[vertexIndex][1] << 5;
        tempZ = boardVertices[vertexIndex][2];

        projectPoint(tempX, tempY, tempZ);

        vertexViewX[vertexIndex] = viewX;
        vertexViewZ[vertexIndex] = viewZ;
        vertexViewY[vertexIndex] = viewY;
        vertexScreenX[vertexIndex] = projectedX;
        vertexScreenY[vertexIndex] = projectedY;
    }

    /** Draw the visible sides of the board frame. */
    public static final void drawBoard(Graphics g) {
        // All sixteen board vertices are cleared.
        for (int k = 0; k < 16; k++) {
            vertexScreenX[k] = 0;
            vertexScreenY[k] = 0;
            vertexViewX[k] = 0;
            vertexViewZ[k] = 0;
            vertexViewY[k] = 0;
        }

        for (int i = 0; i < 8; i++) {
            byte[] face = boardFaces[i];

            for (int triPtr = 0; triPtr < 3; triPtr++) {
                vertexIndex = face[triPtr];

                if (vertexScreenX[vertexIndex] == 0) {
                    projectBoardVertex();
                }
            }

            // Counts points closer than viewZ -512, where projectPoint extrapolates.
            int behindCount = 0;
            for (int triPtr = 0; triPtr < 3; triPtr++) {
                vertexIndex = face[triPtr];
                faceX[triPtr] = vertexViewX[vertexIndex];
                faceY[triPtr] = vertexViewZ[vertexIndex];
                faceZ[triPtr] = vertexViewY[vertexIndex];

                if (vertexViewZ[vertexIndex] < -512) {
                    behindCount++;
                }
            }

            computeFaceNormal(faceX, faceY, faceZ);

            // A face is drawn when it faces the camera and not all three test points are in the
            // extrapolated range.
            if (((-1024L * faceNormalZ) + faceOffset) > 0L && behindCount < 3) {

                // outer faces also carry a darker edge strip
                if (face.length > 9) {
                    g.setColor(0xff333333);

                    // Triangles 2 and 3, at indices 9 to 14, are filled first so the face color
                    // covers them where they overlap.
                    for (int tri = 2; tri < 4; tri++) {
                        for (int k = 3 + (tri * 3); k < 6 + (tri * 3); k++) {
                            vertexIndex = face[k];

                            if (vertexScreenX[vertexIndex] == 0) {
                                projectBoardVertex();
                            }
                        }
                        triangleX[2] = triangleX[1] = triangleX[0] = 0;
                        triangleY[2] = triangleY[1] = triangleY[0] = 0;

                        for (int k = 3 + (tri * 3); k < 6 + (tri * 3); k++) {
                            vertexIndex = face[k];
                            triangleX[k - 3 - (tri * 3)] = vertexScreenX[vertexIndex];
                            triangleY[k - 3 - (tri * 3)] = vertexScreenY[vertexIndex];
                        }
                        g.fillTriangle(triangleX[0], triangleY[0], triangleX[1], triangleY[1], triangleX[2], triangleY[2]);
                    }
                }

                // Triangles 0 and 1, at indices 3 to 8, in the face color.
                g.setColor(boardFaceColors[i]);

                for (int tri = 0; tri < 2; tri++) {
                    for (int k = 3 + (tri * 3); k < 6 + (tri * 3); k++) {
                        vertexIndex = face[k];

                        if (vertexScreenX[vertexIndex] == 0) {
                            projectBoardVertex();
                        }
                    }
                    triangleX[2] = triangleX[1] = triangleX[0] = 0;
                    triangleY[2] = triangleY[1] = triangleY[0] = 0;

                    for (int k = 3 + (tri * 3); k < 6 + (tri * 3); k++) {
                        vertexIndex = face[k];
                        triangleX[k - 3 - (tri * 3)] = vertexScreenX[vertexIndex];
                        triangleY[k - 3 - (tri * 3)] = vertexScreenY[vertexIndex];
                    }
                    g.fillTriangle(triangleX[0], triangleY[0], triangleX[1], triangleY[1], triangleX[2], triangleY[2]);
                }
            }
        }
    }

    /**
     * Spins a cursor point by cursorPhase about the vertical axis around the cursor pivot; z is
     * used as given.
     */
    public static final void projectCursorVertex() {
        tempX = pivotX + ((
                cursorVertices[vertexIndex][0] * cosineTable[cursorPhase]
                        - cursorVertices[vertexIndex][1] * sineTable[cursorPhase]
        ) >> 5);

        tempY = pivotY + ((
                cursorVertices[vertexIndex][1] * cosineTable[cursorPhase]
                        + cursorVertices[vertexIndex][0] * sineTable[cursorPhase]
        ) >> 5);

        tempZ = cursorVertices[vertexIndex][2];

        projectPoint(tempX, tempY, tempZ);

        vertexViewX[vertexIndex] = viewX;
        vertexViewZ[vertexIndex] = viewZ;
        vertexViewY[vertexIndex] = viewY;
        vertexScreenX[vertexIndex] = projectedX;
        vertexScreenY[vertexIndex] = projectedY;
    }

    public static final void drawCursor(Graphics g) {

        // Six cursor vertices.
        for (int k = 0; k < 6; k++) {
            vertexScreenX[k] = 0;
            vertexScreenY[k] = 0;
            vertexViewX[k] = 0;
            vertexViewZ[k] = 0;
            vertexViewY[k] = 0;
        }

        // Center of the marked cell.
        pivotX = (cursorX << 12) + 2048;
        pivotY = (cursorY << 12) + 2048;

        final int count = cursorFaces.length;

        for (int i = 0; i < count; i++) {
            byte[] face = cursorFaces[i];

            for (int triPtr = 1; triPtr < 4; triPtr += 1) {
                vertexIndex = face[triPtr];

                if (vertexScreenX[vertexIndex] == 0) {
                    projectCursorVertex();
                }
            }

            // Faces flagged 1 skip the normal and are always drawn.
            if (face[0] == 0) {
                for (int triPtr = 1; triPtr < 4; triPtr++) {
                    vertexIndex = face[triPtr];
                    faceX[triPtr - 1] = vertexViewX[vertexIndex];
                    faceY[triPtr - 1] = vertexViewZ[vertexIndex];
                    faceZ[triPtr - 1] = vertexViewY[vertexIndex];
                }

                computeFaceNormal(faceX, faceY, faceZ);
            }

            if (((-1024L * faceNormalZ) + faceOffset) > 0L || face[0] == 1) {
                g.setColor(cursorColors[i]);

                // A face row has four header entries, then triangles of three: length 10 gives two
                // triangles, length 7 one.
                for (int tri = 0; tri < (face.length - 4) / 3; tri++) {
                    for (int k = 4 + (tri * 3); k < 7 + (tri * 3); k++) {
                        vertexIndex = face[k];

                        if (vertexScreenX[vertexIndex] == 0) {
                            projectCursorVertex();
                        }
                    }
                    triangleX[2] = triangleX[1] = triangleX[0] = 0;
                    triangleY[2] = triangleY[1] = triangleY[0] = 0;

                    for (int k = 4 + (tri * 3); k < 7 + (tri * 3); k++) {
                        vertexIndex = face[k];
                        triangleX[k - 4 - (tri * 3)] = vertexScreenX[vertexIndex];
                        triangleY[k - 4 - (tri * 3)] = vertexScreenY[vertexIndex];
                    }
                    g.fillTriangle(triangleX[0], triangleY[0], triangleX[1], triangleY[1], triangleX[2], triangleY[2]);
                }
            }
        }
    }

    /**
     * Flat marker corner at z 0; only screen positions are cached.
     */
    public static final void projectMarker() {

        // get the pivot
        tempX = pivotX + (markerOffsets[vertexIndex][0] << 5);
        tempY = pivotY + (markerOffsets[vertexIndex][1] << 5);

        // project them
        projectPoint(tempX, tempY, 0);

        vertexScreenX[vertexIndex] = projectedX;
        vertexScreenY[vertexIndex] = projectedY;
    }

    /** Draw the four small markers on the board. */
    public static final void drawMarkers(Graphics g) {
        // One color for all markers.
        g.setColor(0xff113120);

        for (int marker = 0; marker < 4; marker++) {

            for (int k = 0; k < 4; k++) {
                vertexScreenX[k] = 0;
                vertexScreenY[k] = 0;
            }

            // The grid corner after cell c.
            pivotX = (markerCenters[marker][0] << 12) + 4096;
            pivotY = (markerCenters[marker][1] << 12) + 4096;

            for (int k = 0; k < 2; k++) {

                for (int v = (k * 3); v < 3 + (k * 3); v++) {
                    vertexIndex = markerTriangles[v];

                    if (vertexScreenX[vertexIndex] == 0) {
                        projectMarker();
                    }
                }

                triangleX[2] = triangleX[1] = triangleX[0] = 0;
                triangleY[2] = triangleY[1] = triangleY[0] = 0;

                for (int v = (k * 3); v < 3 + (k * 3); v++) {
                    vertexIndex = markerTriangles[v];
                    triangleX[v - (k * 3)] = vertexScreenX[vertexIndex];
                    triangleY[v - (k * 3)] = vertexScreenY[vertexIndex];
                }

                g.fillTriangle(triangleX[0], triangleY[0], triangleX[1], triangleY[1], triangleX[2], triangleY[2]);
            }
        }
    }

    /**
     * Compute the normal of a face given three vertices (used for simple culling).
     *
     * @param  xView the view-space x coordinates
     * @param  yView the view-space depth coordinates
     * @param  zView the view-space y coordinates
     */
    public static final void computeFaceNormal(final int[] xView, final int[] yView, final int[] zView) {

        // compute edges
        edge1X = xView[1] - xView[0];
        edge2X = xView[2] - xView[0];

        edge1Y = yView[1] - yView[0];
        edge2Y = yView[2] - yView[0];

        edge1Z = zView[1] - zView[0];
        edge2Z = zView[2] - zView[0];

        // compute normal
        faceNormalZ = edge1Z * edge2X - edge1X * edge2Z;
        // faceNormalZ is the depth component of the normal n = edge1 × edge2, and faceOffset is
        // -(p0 · n). Callers test -1024 * faceNormalZ + faceOffset, which equals -n · (p0 - E) for
        // the eye E at depth -1024, the point projectPoint divides from.
        faceOffset = -xView[0] * edge1Y * edge2Z - yView[0] * edge1Z * edge2X -
                zView[0] * edge1X * edge2Y + xView[0] * edge1Z * edge2Y + yView[0] * edge1X * edge2Z +
                zView[0] * edge1Y * edge2X;
    }

    /**
     * Project a 3D coordinate into view/screen space using the camera's current parameters.
     */
    public static final void projectPoint(int x, int y, int z) {

        // position relative to the camera
        projectedX = x - cameraX >> 5;
        // Subtraction binds before the shift, so pivot units return to board units; the y
        // difference is taken the other way round from x.
        projectedY = cameraY - y >> 5;
        // Height of the camera above the point.
        relativeDepth = cameraDepth - z;

        // rotate by the camera angle, then tilt by the pitch
        viewX = cosineTable[cameraAngle] * projectedX - sineTable[cameraAngle] * projectedY >> 8;
        // First a rotation about the vertical axis by cameraAngle; viewX comes out at four times
        // board units (>> 8) while this viewZ stays in board units.
        viewZ = sineTable[cameraAngle] * projectedX + cosineTable[cameraAngle] * projectedY >> 10;
        // Then the pitch tilt; viewY must use the old viewZ, so it is computed before viewZ is
        // overwritten, and both end at four times board units.
        viewY = pitchSineTable[cameraPitch] * relativeDepth - pitchCosineTable[cameraPitch] * viewZ >> 8;
        viewZ = pitchCosineTable[cameraPitch] * relativeDepth + pitchSineTable[cameraPitch] * viewZ >> 8;

        // points too close to the camera are extrapolated instead of divided
        if (viewZ < -512) {
            // Past viewZ -512 the divide is replaced by a straight line that meets it at -512,
            // where both give v / 2; at -768 this yields 0.75 v instead of a value growing toward
            // the -1024 pole.
            projectedX = (viewX >> 1) - (viewX * (viewZ + 512) >> 10);
            projectedY = (viewY >> 1) - (viewY * (viewZ + 512) >> 10);

        } else {
            // Perspective divide with the eye at -1024; at viewZ 0 it yields v / 4, undoing the
            // scale of four.
            projectedX = (viewX << 8) / (1024 + viewZ);
            projectedY = (viewY << 8) / (1024 + viewZ);
        }

        // re-size the final value
        projectedX = projectedX * viewWidth >> 8;
        // Both axes scale by viewWidth / 256, which keeps the aspect ratio.
        projectedY = projectedY * viewWidth >> 8;

        // Now in screen coordinates.
        projectedX += originX;
        projectedY += originY;
    }

    /** Compute the screen rectangle covered by a board cell. */
    public static final void computeCellBounds(int x, int y, boolean clamp) {

        for (int k = 0; k < 4; k++) {
            cornerX[k] = 0;
            cornerY[k] = 0;
        }

        // The four corners of cell (x, y), spanning x * 128 to x * 128 + 128 in board units,
        // shifted into pivot units.
        projectPoint(x * 128 << 5, y * 128 << 5, 0);
        // Screen to buffer coordinates.
        cornerX[0] = projectedX - clipX;
        cornerY[0] = projectedY - clipY;

        projectPoint(x * 128 << 5, 128 + y * 128 << 5, 0);
        cornerX[1] = projectedX - clipX;
        cornerY[1] = projectedY - clipY;

        projectPoint(128 + x * 128 << 5, 128 + y * 128 << 5, 0);
        cornerX[2] = projectedX - clipX;
        cornerY[2] = projectedY - clipY;

        projectPoint(128 + x * 128 << 5, y * 128 << 5, 0);
        cornerX[3] = projectedX - clipX;
        cornerY[3] = projectedY - clipY;

        // sort the corners by x
        byte[] c = new byte[4];
        // Rank sort of four values: each pair adds one to the larger one's rank, ties going to the
        // later index, and d maps rank to corner. For x = {10, 30, 20, 5} the ranks are {1, 3, 2,
        // 0}, so d[0] = 3 (value 5) and d[3] = 1 (value 30).
        byte[] d = new byte[4];

        for (int i = 0; i < 3; i++)
            for (int j = i + 1; j < 4; j++)
                if (cornerX[i] > cornerX[j]) c[i]++;
                else c[j]++;

        for (byte b = 0; b < 4; b++)
            d[c[b]] = b;

        int xMax = viewWidth - 1;
        boundMinX = cornerX[d[0]];
        boundMaxX = cornerX[d[3]];

        // Clamped only for partial redraws; focusCell needs the raw values.
        if (clamp) {
            if (boundMinX < 0) boundMinX = 0;
            if (boundMinX > xMax) boundMinX = xMax;
            if (boundMaxX < 0) boundMaxX = 0;
            if (boundMaxX > xMax) boundMaxX = xMax;
        }

        // sort the corners by y
        byte[] e = new byte[4];
        byte[] f = new byte[4];

        for (int i = 0; i < 3; i++)
            for (int j = i + 1; j < 4; j++)
                if (cornerY[i] > cornerY[j]) e[i]++;
                else e[j]++;

        for (byte b = 0; b < 4; b++)
            f[e[b]] = b;

        // rows are counted from the bottom of the view
        int yMax = viewHeight - 1;
        // Rows flip because frameBuffer is filled bottom-up: corners on screen rows 40 to 60 of a
        // 200-row view give 139 to 160.
        boundMinY = yMax - cornerY[f[3]];
        boundMaxY = viewHeight - cornerY[f[0]];

        if (clamp) {
            if (boundMinY < 0) boundMinY = 0;
            if (boundMinY > yMax) boundMinY = yMax;
            if (boundMaxY < 0) boundMaxY = 0;
            if (boundMaxY > yMax) boundMaxY = yMax;
        }
    }

    /**
     * Measures the clamped buffer rectangle of every changed cell for renderScene.
     */
    public static final void updateCellBounds() {
        for (byte i = 0; i < changedCount; i++) {
            computeCellBounds(changedX[i], changedY[i], true);
            cellBoundsX[i][0] = boundMinX;
            cellBoundsX[i][1] = boundMaxX;
            cellBoundsY[i][0] = boundMinY;
            cellBoundsY[i][1] = boundMaxY;
        }
    }

    // Stone textures depend on the camera angle, so rebuild the cell to texture mapping.
    public static final void updateCellLayers() {
        int cameraBase;

        // Corner presets use stone textures made for their angle; any other angle, 24 included,
        // keeps 9 and 10 as the texture index. Angle 18 turns 9 into 14 and 10 into 15.
        switch (cameraAngle) {
            case 6:
                cameraBase = 16;
                break;
            case 18:
                cameraBase = 14;
                break;
            case 30:
                cameraBase = 20;
                break;
            case 42:
                cameraBase = 18;
                break;
            default:
                cameraBase = 9;
                break;
        }

        // Non-stone values, including border values and marks, pass through unchanged.
        for (byte idx = 0; idx < 100; idx++) {
            if (boardLayout[idx] == 9) {
                boardCells[idx] = cameraBase;
            } else if (boardLayout[idx] == 10) {
                boardCells[idx] = cameraBase + 1;
            } else {
                boardCells[idx] = boardLayout[idx];
            }
        }
    }

    /**
     * Render the board floor into the pixel buffer, one screen row at a time,
     * only inside the rectangles of the changed cells.
     */
    public static final void renderScene() {

        // Camera height in screen scale; the values below turn each buffer row into a floor
        // distance and a span width.
        int scaledDepth = cameraDepth * viewWidth >> 8;
        int rowScale = (viewWidth << 14) / pitchSineTable[cameraPitch];
        int horizon = (viewWidth * pitchSineTable[90 - cameraPitch] + (scaledDepth << 10) << 4) / pitchSineTable[cameraPitch];
        int nearOffset = (scaledDepth << 14) / ((pitchSineTable[cameraPitch] << 10) / pitchCosineTable[cameraPitch]);
        // Floor coordinates at eight times pivot units, so one cell is 1 << 15 and the board spans
        // 0 to 327680.
        int cameraU = cameraX << 3;
        int cameraV = cameraY << 3;

        for (int cell = 0; cell < changedCount; cell++) {

            int minX = cellBoundsX[cell][0];
            int maxX = cellBoundsX[cell][1];
            // Distance from the view center to the rectangle's left column, so u and v start at
            // the right point of the row.
            int columnOffset = halfWidth - cellBoundsX[cell][0];
            int baseRow = (scaledDepth << 14) / pitchSineTable[cameraPitch] - (bottomHeight << 4);
            int rowPos = baseRow + 16 * cellBoundsY[cell][0];

            // Rows count upward from the bottom of the view.
            for (int row = cellBoundsY[cell][0]; row <= cellBoundsY[cell][1]; row++) {

                rowPos += 16;

                // Rows at or past the horizon fall back one step, keeping the divisor horizon -
                // rowPos from becoming zero.
                if (rowPos >= horizon) rowPos -= 16;

                // distance and width of the floor seen by this row
                int distance = rowScale * rowPos / (horizon - rowPos) - nearOffset;
                // Farther rows have a smaller horizon - rowPos, so distance and width grow toward
                // the horizon.
                int width = (horizon << 10) / (horizon - rowPos);
                int forward = (distance << 8) / viewWidth;
                int across = (width << 8) / viewWidth;

                // Row start: forward from the camera along (sin, -cos), the direction setCamera
                // looks.
                int rowU = cameraU + (forward * sineTable[cameraAngle] >> 6);
                int rowV = cameraV - (forward * cosineTable[cameraAngle] >> 6);
                // Per-column step across the view, perpendicular to forward.
                int stepV = across * sineTable[cameraAngle] >> 12;
                int stepU = across * cosineTable[cameraAngle] >> 12;
                int u = rowU - stepU * columnOffset;
                int v = rowV - stepV * columnOffset;
                // Buffer row reversed: row 0 is the last line.
                int tileOffset = bufferOffset - row * viewWidth;

                for (int col = minX; col <= maxX; col++) {
                    v += stepV;

                    // Inside the ten-by-ten area a tile is sampled; outside, the background
                    // stripes are drawn.
                    if ((u += stepU) > 0 && v > 0 && u < 327680 && v < 327680) {
                        // Cell index from the high bits; the texel row comes from bits 10..14 of v
                        // (times 32) and the column from bits 10..14 of u; cases 1 to 8 and 14 to
                        // 21 reuse tiles by swapping or reversing the two texel indices.
                        switch (boardCells[(v >>> 15) * 10 + (u >>> 15)]) {
                            case 0:
                                frameBuffer[tileOffset + col] = tileTexture0[v >>> 5 & 0x3e0 | u >>> 10 & 0x1f];
                                break;
                            case 1:
                                frameBuffer[tileOffset + col] = tileTexture1[31 - (v >>> 10) & 0x1f | u >>> 5 & 0x3e0];
                                break;
                            case 2:
                                frameBuffer[tileOffset + col] = tileTexture1[v >>> 5 & 0x3e0 | u >>> 10 & 0x1f];
                                break;
                            case 3:
                                frameBuffer[tileOffset + col] = tileTexture1[v >>> 10 & 0x1f | u >>> 5 & 0x3e0];
                                break;
                            case 4:
                                frameBuffer[tileOffset + col] = tileTexture1[v >>> 5 & 0x3e0 | 31 - (u >>> 10) & 0x1f];
                                break;
                            case 5:
                                frameBuffer[tileOffset + col] = tileTexture2[v >>> 5 & 0x3e0 | 31 - (u >>> 10) & 0x1f];
                                break;
                            case 6:
                                frameBuffer[tileOffset + col] = tileTexture2[v >>> 5 & 0x3e0 | u >>> 10 & 0x1f];
                                break;
                            case 7:
                                frameBuffer[tileOffset + col] = tileTexture2[31744 - v >>> 5 & 0x3e0 | u >>> 10 & 0x1f];
                                break;
                            case 8:
                                frameBuffer[tileOffset + col] = tileTexture2[v >>> 10 & 0x1f | u >>> 5 & 0x3e0];
                                break;
                            case 9:
                                frameBuffer[tileOffset + col] = tileTexture3[v >>> 5 & 0x3e0 | u >>> 10 & 0x1f];
                                break;
                            case 10:
                                frameBuffer[tileOffset + col] = tileTexture4[v >>> 5 & 0x3e0 | u >>> 10 & 0x1f];
                                break;
                            case 11:
                                frameBuffer[tileOffset + col] = tileTexture5[v >>> 5 & 0x3e0 | u >>> 10 & 0x1f];
                                break;
                            case 12:
                                frameBuffer[tileOffset + col] = tileTexture6[v >>> 5 & 0x3e0 | u >>> 10 & 0x1f];
                                break;
                            case 13:
                                frameBuffer[tileOffset + col] = tileTexture7[v >>> 5 & 0x3e0 | u >>> 10 & 0x1f];
                                break;
                            case 14:
                                frameBuffer[tileOffset + col] = tileTexture8[v >>> 5 & 0x3e0 | 31 - (u >>> 10) & 0x1f];
                                break;
                            case 15:
                                frameBuffer[tileOffset + col] = tileTexture9[v >>> 5 & 0x3e0 | 31 - (u >>> 10) & 0x1f];
                                break;
                            case 16:
                                frameBuffer[tileOffset + col] = tileTexture8[v >>> 10 & 0x1f | u >>> 5 & 0x3e0];
                                break;
                            case 17:
                                frameBuffer[tileOffset + col] = tileTexture9[v >>> 10 & 0x1f | u >>> 5 & 0x3e0];
                                break;
                            case 18:
                                frameBuffer[tileOffset + col] = tileTexture8[31744 - v >>> 5 & 0x3e0 | u >>> 10 & 0x1f];
                                break;
                            case 19:
                                frameBuffer[tileOffset + col] = tileTexture9[31744 - v >>> 5 & 0x3e0 | u >>> 10 & 0x1f];
                                break;
                            case 20:
                                frameBuffer[tileOffset + col] = tileTexture8[v >>> 5 & 0x3e0 | u >>> 10 & 0x1f];
                                break;
                            case 21:
                                frameBuffer[tileOffset + col] = tileTexture9[v >>> 5 & 0x3e0 | u >>> 10 & 0x1f];
                                break;
                            default:
                                break;
                        }
                    } else if (((tileOffset / viewWidth) >> 1 & 1) == 0) {
                        // striped background outside the board
                        frameBuffer[tileOffset + col] = -6835786;
                    } else {
                        // Stripes are two rows high: bit 1 of the buffer row picks the color.
                        frameBuffer[tileOffset + col] = -8019033;
                    }
                }
            }
        }
    }

    /**
     * Persist user options and statistics to the platform RecordStore.
     *
     * @param writeFlag  if true, write current values to persistent storage; otherwise read them
     */
    public final void syncRecordStore(boolean writeFlag) {
        // The store holds a single record with id 1.
        RecordStore rs = null;
        // Nine bytes: language, sound flags, games played, won and lost, the winning streak and the
        // three menu choices.
        byte[] buffer = new byte[9];

        try {
            // Opens the store, creating it when absent.
            rs = RecordStore.openRecordStore("othelloDL", true);

            if (writeFlag) {
                // Each value is narrowed to one byte, so counts are kept exactly only within
                // -128..127.
                buffer[0] = (byte) Assets.languageIndex;
                buffer[1] = Assets.soundFlags;
                buffer[2] = (byte) Assets.gamesPlayed;
                buffer[3] = (byte) Assets.gamesWon;
                buffer[4] = (byte) Assets.gamesLost;
                buffer[5] = (byte) Assets.winStreak;
                buffer[6] = (byte) MenuScreen.modeChoice;
                buffer[7] = (byte) MenuScreen.levelChoice;
                buffer[8] = (byte) MenuScreen.sideChoice;

                // The first save adds record 1; later saves overwrite it.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(buffer, 0, buffer.length);

                } else {
                    rs.setRecord(1, buffer, 0, buffer.length);
                }

            } else if (rs.getNumRecords() > 0) {
                // Values come back in the order they were written.
                byte[] record = rs.getRecord(1);

                Assets.languageIndex = record[0];
                Assets.soundFlags = record[1];
                Assets.gamesPlayed = record[2];
                Assets.gamesWon = record[3];
                Assets.gamesLost = record[4];
                Assets.winStreak = record[5];
                MenuScreen.modeChoice = record[6];
                MenuScreen.levelChoice = record[7];
                MenuScreen.sideChoice = record[8];

            } else {
                // Reading an empty store writes a zeroed record, so later saves can overwrite
                // record 1.
                rs.addRecord(buffer, 0, buffer.length);
            }
        } catch (Exception e) {
        } finally {
            // If opening failed, rs is null and the close error is swallowed here.
            try {
                rs.closeRecordStore();
            } catch (Exception closeFailed) {}
        }
    }

    /**
     * Called when the application returns to the foreground.
     */
    public final void showNotify() {
        // do not resume on the pause screen
        if (!Assets.loaded || menu.menuType != 4) {
            // Sound resumes except while a match sits on the pause screen.
            Assets.resumeSound();
        }
    }

    /**
     * Called when the application is hidden (e.g. incoming call).
     */
    public final void hideNotify() {

        // Hidden: mute and signal the menu.
        Assets.muted = true;

        MenuScreen.exitRequested = true;

        if (Assets.loaded) {

            // show the pause screen
            if (menu.getState() != 5 && menu.menuType != 4) {
                // A running match gets the pause screen unless a state 5 menu or the pause screen
                // is already showing.
                menu.switchMenu(4, "", true);
            }

            repaint();
        }

        int sound = Assets.currentSound;

        // stop sound but remember which one was playing
        Assets.stopSound();

        // currentSound is written back after stopSound, so it keeps the sound that was playing.
        Assets.currentSound = sound;
    }

}
