/*
 * Runs a 9 x 6 pipe puzzle. The player turns cells, and cells linking the left board edge to the
 * right one form a chain that a flow drains, scoring by the exit row's slot level. update is a
 * per-frame state machine over screenState, with subState tracking drops. A resolution runs
 * resolveConnections, a 10-frame highlight, advanceFlow until all heads end, collapseColumns, then
 * a refill whose new chains count as combos. Board state sits in parallel 9 x 6 arrays, and the
 * off-screen background holds every landed cell, so a changed cell must be repainted there. Timed
 * and coin modes differ in clock, currency and rewards, and save separate GameDevice keys.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class PuzzleScreen implements Screen {

    // Global frame counter, wraps at 1000.
    public static int frameCounter = 0;
    /**
     * Alternates 0 and 1 on each advanceFlow call. On 0 every flow head steps half a cell and is
     * checked against the cell it enters. On 1 it branches into that cell's other openings and
     * drains the cell. So a head crosses one cell per two calls.
     */
    private static int movePhase = 0;
    /**
     * Frames the combo overlay still has. It is set to 10 when a chain reaches combo 2 or more,
     * counted down by updateTransition(15) during the hold, and zeroed once the overlay has left.
     * update and paint run the overlay only while it is above 0.
     */
    private static int comboTimer = 0;

    /**
     * timeLeft counts frames, not seconds: applyReward and nextLevel scale by
     * GameUtil.frameMillis, and 120000 / frameMillis is the 120 s cap. remainingGoal counts down
     * toward 0 in timed mode and counts up in coin mode. powerPoints are the timed-mode currency,
     * spent on slot upgrades or turned into score.
     */
    private static int level, timeLeft, coins, remainingGoal, score, powerPoints;
    // Mode flags:
    //   1  = timed mode (countdown runs)
    //   2  = coin mode (no timer; coins are spent)
    //   4  = items enabled
    private static int modeFlags;
    /**
     * Frames during which the timed countdown is paused. update decrements it instead of timeLeft,
     * and updateGauge switches the bar to image 93 while it is above 0.
     */
    private static int slowTimer;

    /**
     * comboLevel is 1 for a flow started by a rotation and rises by one for each chained
     * resolution after a refill. It multiplies every score gain in advanceFlow, so a flow at 0
     * scores nothing. comboDisplay is the number the combo overlay draws. movesMade counts
     * resolutions in coin mode, and the level ends at 10 * level of them.
     */
    private static int comboLevel, comboDisplay, movesMade, matchState;
    // matchState: 0 = none, 1 = after a player rotation, 2 = chained after a refill
    private static int supply;
    /**
     * spareItems is the number of spare items still to place in timed mode. roundState is 0 for a
     * fresh round and 1 for one to resume.
     */
    private static int spareItems, roundState;
    /**
     * Score gained during the current level only. It is shown on the results board, saved with the
     * timed game and reset by nextLevel.
     */
    private static int roundPoints;
    /**
     * In timed mode, streak adds up the rows exited across consecutive chained resolutions and
     * restarts with each rotation-started one, and bestStreak keeps its peak for the level.
     * comboCount counts resolutions that reached combo 2 or more, and maxCombo is the highest
     * combo. All four feed drawResults.
     */
    private static int bestStreak, comboCount, maxCombo, streak;
    /**
     * Shared by every sliding overlay. transitionState is 0 while sliding in, 1 while holding, 2
     * while sliding out and -1 when there is none. transitionTimer is the step within the current
     * phase and transitionX the overlay's left edge. Because they share these fields, one overlay
     * animates at a time.
     */
    private static int transitionTimer, transitionX, transitionState;

    /**
     * Per-row step count of a slot image sliding in from slideLimit toward x 181, at 5 px per
     * step; see slideSlots.
     */
    private static int[] slideSteps;
    /**
     * slidingCount is the number of rows with slotSliding set, so slideSlots can return at once
     * when it is 0. lastGauge and lastGaugeFrame remember the gauge length and image last drawn
     * into the buffer, so updateGauge repaints only on change. markerPhase and animPhase each
     * cycle 0..3 and pick gauge-marker and item frames.
     */
    private static int slidingCount, lastGauge, lastGaugeFrame, markerPhase, animPhase;
    private static boolean[] rowDone;

    // State machine — current/previous screen id.
    private int screenState = 1;
    /**
     * State to return to when the menu (state 2) is closed with choice -2. Choice 17 also branches
     * on it.
     */
    private int previousState = -1;
    // sub-stage within the current screen (0=idle, 1=intro drop, 2=clearing, 3=refill drop, 4=end of round)
    private int subState = 0;
    // resolveStep: -1 = idle, 0-9 = highlight animation, 10 = start flow, 11 = flow running
    private int resolveStep = -1;

    /**
     * Each element is an int[4] {half-row, half-column, direction, frame}. Positions are in half
     * cells, so row = value / 2. Direction 0 moves down, 1 right, 2 up and 3 left (see
     * slideOffset), and frame cycles 25..28 for the drawn head.
     */
    private Vector flowHeads;
    /**
     * Elements are int[3] {frame, row, tick}, rising diagonally from the slot column. updatePopups
     * moves them and fires a firework when one leaves the right edge.
     */
    private Vector fallingSprites;
    /**
     * Elements are int[7] {type, startY, startX, step, targetX, targetY, kind}. drawEffects moves
     * the image from start to target over 10 steps, and updateEffects acts on the kind once the
     * step passes 10.
     */
    private Vector effects;
    /**
     * {row, column, frame} entries for the 3 x 3 blast of item 3. Frame counts 0..6, and
     * drawMarkers shows images 99..105.
     */
    private Vector markers;
    /**
     * {row, column, frame} entries for the row-and-column beam of item 9, kept for 8 frames.
     */
    private Vector sparkles;
    /**
     * Holds an int[4] {row, column, kind, rotation} for each cell drained by the current flow, so
     * that saveGame can store the board as it was before the drain. It is emptied when the flow
     * ends.
     */
    private Vector undoStack;
    /**
     * int[4] {x, y, slot frame, tick}: the replaced slot image falling away to the lower left
     * while the new one slides in.
     */
    private Vector floatingTexts;

    /**
     * Fireworks from emitShape, coloured by sparkStyles.
     */
    private ParticleSystem sparkSystem;
    /**
     * Three-particle bursts from spawnBurst, coloured by burstStyles.
     */
    private ParticleSystem burstSystem;
    private MessageBox messageBox;
    /**
     * Either helpLines or infoLines, picked by mode in setupLevel and indexed by level - 1.
     */
    private String[] messages;
    /**
     * Off-screen image holding the static board, HUD, gauge and every landed cell. paint copies it
     * first and draws moving pieces on top, so code that changes a cell must also repaint that
     * cell here.
     */
    private Image background;

    private Graphics bufferGraphics;

    /**
     * The add order in loadSprites fixes these indices: 0-24 are pipe images indexed directly by
     * cellKind, 25-28 flow-head and gauge-marker frames, 29-35 cursor, 36-40 slot levels, 41
     * popup, 42-43 board squares, 44-46 row highlight, 47-90 four frames per item type, 91-93
     * gauge images, 94-98 falling slot images, 99-105 blast, 106 beam and 107-110 result labels.
     */
    private SpriteSheet sprites;
    /**
     * Frames 0-9 are the digits used by drawAlignedSpriteText. Frames 10-16 are the overlay images
     * that drawOverlay and paint pick by id.
     */
    private SpriteSheet numberFont;
    /**
     * scoreFont holds the HUD digits. boardSprites holds the HUD artwork and is dropped at the end
     * of drawBoard.
     */
    private SpriteSheet scoreFont, boardSprites;

    /**
     * Six 50-frame colour ramps, one per firework colour.
     */
    private ParticleStyle[] sparkStyles;
    /**
     * Five 5-frame colour ramps for the small bursts.
     */
    private ParticleStyle[] burstStyles;

    // cursor mode: 0=idle, 1=highlight, 2=rotate, 11-12=rotate while the flow runs
    private static int selectStage = 0;
    // the selected cell's tier before stage 11 gives it tier 4
    private static int selectedTier;
    /**
     * Cursor cell, set to row 4, column 3 at each level start. update's movement keys wrap it
     * around the 9 x 6 board.
     */
    private static int cursorRow, cursorCol;

    /**
     * Set after the connection flags change. The next paint in play with subState 0 repaints the
     * cells whose connection state differs from what the buffer shows, then clears it.
     */
    private static boolean boardDirty = false;
    // when set, the next item drawn is the last one of the sequence
    private static boolean bonusPending = false;
    // when true, the entire board is being cleared (bought with coins)
    private static boolean clearingAll;

    private int[] undoRecord;
    // Pre-clear snapshot used when gravity collapses a column.
    private int[][][] columnSnapshot;
    // Pipe openings per cell: bit0 = up, bit1 = left, bit2 = down, bit3 = right.
    private int[][] cellLinks;

    /**
     * kind % 5 is the shape (0 straight, 1 corner, 2 tee, 3 cross, 4 capped) and kind / 5 is the
     * tier: 0 unconnected, 1 reached from the left edge, 2 from the right edge, 3 part of a
     * left-to-right chain, 4 selected. -1 means empty. The value is also the sprite frame, so a
     * tee in a chain is 17.
     */
    private int[][] cellKind;
    /**
     * Quarter turns 0..3, or -1 when the cell is empty.
     */
    private int[][] cellRotation;
    // Reached from the left edge: bit0 = connected, bit1 = marked.
    private int[][] visitedA;
    // Reached from the right edge: bit0 = connected, bit1 = marked.
    private int[][] visitedB;
    // Per-row exit slot: [level, state].
    private int[][] slotState;
    /**
     * 1 for rows whose column-0 chain cell opens to the left. paint shows the highlight sweep on
     * those rows while resolveStep counts 0..9.
     */
    private int[] rowHighlight;
    // Work record for fallingSprites: [frame, row, tick].
    private int[] fallingTemp;
    // Per-cell item type (-1 = none).
    private int[][] cellItem;
    // item pool for the timed mode
    private int[] pieceSequence;
    private int[] effectTemp;
    private int[] markerTemp;
    private int[] sparkleTemp;
    private int[] textTemp;
    /**
     * 1 while the row's new slot image slides in; slideSlots resets it.
     */
    private int[] slotSliding;
    // Per-cell drop animation: [active, fallStep, delay, startRow, targetRow].
    private int[][][] cellAnim;
    /**
     * Per-column count of emptied cells during collapseColumns, reset to 0 after each column.
     */
    private int[] emptyCount;
    // Work record used by advanceFlow.
    private int[] matchTemp;

    /**
     * Counts frames spent in the message state 6.
     */
    public int tickCount = 0;

    // Firework shapes as (angle, speed) pairs.
    public static final short[] rimPoints = {270,192,225,181,315,181,180,192,0,192,135,181,45,181,90,192};
    public static final short[] hullPoints = {270,256,270,128,180,256,180,128,0,128,0,256,90,128,90,256};
    public static final short[] ringPoints = {270,192,225,181,270,128,315,181,180,192,180,128,0,128,0,192,135,181,90,128,45,181,90,192};
    public static final short[] starPoints = {270,384,225,181,315,181,189,389,351,389,146,231,34,231,90,256,124,462,56,462};
    public static final short[] wavePoints = {261,389,270,384,231,410,248,345,281,326,301,373,219,410,315,362,202,345,333,286,189,389,349,326,180,384,0,320,169,326,14,264,149,373,37,320,135,362,117,286,76,264,53,320,101,326,90,320};

    /**
     * Per-level texts from chunks 174 and 175, one line per level. Levels past the end of the list
     * skip the message.
     */
    public String[] helpLines;
    public String[] infoLines;

    /**
     * Screens under 315 px tall centre the 234 px board between the 33 px top area and a 6 px
     * bottom margin. For example, 300 px gives 33 + (27 >> 1) = 46. Taller screens use 57.
     */
    public static final int boardTop = 315 > GameUtil.screenHeight ? 33 + ((GameUtil.screenHeight - 33 - 6 - 234) >> 1) : 57;
    /**
     * Index 0 is where power items fly when turned into score, 1 the power-point counter they
     * leave from, 2 the slot column (x 181, y boardTop), 3 the coin counter, 4 the gauge bar and 5
     * an icon drawn by drawBoard. itemGroup maps item types to 1, 3 or 4.
     */
    public static final int[][] hudPositions = {
        {141, 11},
        {10, 11},
        {181, boardTop},
        {8, 9},
        {GameUtil.screenWidth - 16, 82},
        {74, 10}
    };
    /**
     * Order in which levels add item types to the timed pool. buildSequence gives level 2 three
     * entries, level 3 four, levels 4 and 5 five, then level n n entries. drawNextPiece shows the
     * newly added one.
     */
    public static final int[] sequenceOrder = {0, 1, 2, 6, 3, 7, 4, 5, 9, 10};
    /**
     * Coin-mode bonus items, each drawn with chance 1/3 by nextBonusType.
     */
    public static final int[] itemChoices = {3, 9, 5};
    /**
     * Start x of a sliding slot image, 10 px past the right edge.
     */
    public static final int slideLimit = GameUtil.screenWidth + 10;

    /**
     * Clears the pause flag before initGame builds the screen.
     */
    public PuzzleScreen() {
        GameUtil.isPaused = false;
        initGame();
    }

    public final void hideNotify() { }
    public final void showNotify() { }

    /**
     * Without a bridge, the old state is kept in previousState so the menu can return to it. With
     * GameDevice.bridge set, the state goes to GameDevice instead and screenState stays unchanged.
     */
    public final void setState(int newState) {
        if (GameDevice.bridge != null) {
            GameDevice.pendingState = (byte)newState;
            GameDevice.currentState = GameDevice.pendingState;
        } else {
            this.previousState = this.screenState;
            this.screenState = newState;
        }
    }

    /**
     * Builds the screen in a fixed order: sprites, the off-screen buffer, mode flags from stored
     * setting 4, particle styles, the static board, then the cell arrays, and finally setupLevel,
     * which needs all of them.
     */
    public final void initGame() {
        if (GameDevice.bridge != null) {
            GameDevice.flushBridge();
            return;
        }
        GameDevice.resetInput();
        loadSprites();
        this.background = GameUtil.createBlankImage(GameUtil.screenWidth, GameUtil.screenHeight);
        this.bufferGraphics = this.background.getGraphics();
        this.bufferGraphics.setColor(0);
        this.bufferGraphics.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        // Stored setting: 1 = timed mode, 2 = coin mode; both enable items.
        modeFlags = 0;
        switch (GameDevice.getInt(4)) {
            case 2:  modeFlags |= 4; modeFlags |= 2; break;
            case 1:  modeFlags |= 4; modeFlags |= 1; break;
            default: break;
        }
        initSparkEmitters();
        initBurstEmitters();
        // drawBoard needs sprites and bufferGraphics, so it must come after both; its gauge may
        // spawn bursts, so it comes after the emitters too.
        drawBoard();
        // Board arrays are 9 rows by 6 columns. cellAnim and columnSnapshot hold a small record
        // per cell.
        this.cellLinks = new int[9][6];
        this.cellKind = new int[9][6];
        this.cellRotation = new int[9][6];
        this.visitedA = new int[9][6];
        this.visitedB = new int[9][6];
        this.cellAnim = new int[9][6][5];
        this.emptyCount = new int[9];
        this.columnSnapshot = new int[9][6][3];
        this.slotState = new int[9][2];
        this.rowHighlight = new int[9];
        slideSteps = new int[9];
        this.slotSliding = new int[9];
        rowDone = new boolean[9];
        this.matchTemp = new int[4];
        this.fallingSprites = new Vector();
        this.undoStack = new Vector();
        this.floatingTexts = new Vector();
        this.undoRecord = new int[4];
        // cellItem and the marker and sparkle lists are created only when items are enabled (flag
        // 4).
        if ((modeFlags & 4) != 0) {
            this.cellItem = new int[9][6];
            this.markerTemp = new int[3];
            this.effects = new Vector();
            this.markers = new Vector();
            this.sparkles = new Vector();
        }
        for (int row = 0; row < rowDone.length; ++row) {
            rowDone[row] = false;
        }
        // Every slot starts idle with no slide pending, before loadGame restores the slot levels.
        for (int i2 = 0; i2 < 9; ++i2) {
            this.slotState[i2][1] = 0;
            slideSteps[i2] = 0;
        }
        slidingCount = 0;
        setupLevel();
        GameDevice.setProgress(100);
    }

    /**
     * Pulls images from the chunk pack. The order of the add calls fixes the frame indices used
     * throughout the class (see sprites), so inserting or reordering an add shifts every later
     * index. Chunks are freed only after the last one has been copied.
     */
    private void loadSprites() {
        GameUtil.loadChunks("/main.pak");
        this.sprites = new SpriteSheet();
        this.sprites.add(GameUtil.getChunkImage(72));
        this.sprites.add(GameUtil.getChunkImage(77));
        this.sprites.add(GameUtil.getChunkImage(82));
        this.sprites.add(GameUtil.getChunkImage(87));
        this.sprites.add(GameUtil.getChunkImage(92));
        GameDevice.setProgress(10);
        this.sprites.add(GameUtil.getChunkImage(74));
        this.sprites.add(GameUtil.getChunkImage(79));
        this.sprites.add(GameUtil.getChunkImage(84));
        this.sprites.add(GameUtil.getChunkImage(89));
        this.sprites.add(GameUtil.getChunkImage(94));
        this.sprites.add(GameUtil.getChunkImage(73));
        this.sprites.add(GameUtil.getChunkImage(78));
        this.sprites.add(GameUtil.getChunkImage(83));
        this.sprites.add(GameUtil.getChunkImage(88));
        this.sprites.add(GameUtil.getChunkImage(93));
        this.sprites.add(GameUtil.getChunkImage(75));
        this.sprites.add(GameUtil.getChunkImage(80));
        this.sprites.add(GameUtil.getChunkImage(85));
        this.sprites.add(GameUtil.getChunkImage(90));
        this.sprites.add(GameUtil.getChunkImage(95));
        this.sprites.add(GameUtil.getChunkImage(76));
        this.sprites.add(GameUtil.getChunkImage(81));
        this.sprites.add(GameUtil.getChunkImage(86));
        this.sprites.add(GameUtil.getChunkImage(91));
        this.sprites.add(GameUtil.getChunkImage(96));
        GameDevice.setProgress(20);
        // Four shared frames (25-28) serve as flow-head and gauge-marker animation.
        for (int i1 = 4; i1 <= 7; i1++) {
            this.sprites.add(GameDevice.sharedSprites.getFrame(i1));
        }
        for (int i1 = 0; i1 < 7; i1++) {
            this.sprites.add(GameUtil.getChunkImage(1 + i1 + 36));
        }
        for (int i1 = 0; i1 < 5; i1++) {
            this.sprites.add(GameUtil.getChunkImage(158 + i1));
        }
        GameDevice.setProgress(30);
        for (int i1 = 0; i1 < 1; i1++) {
            this.sprites.add(GameUtil.getChunkImage(29 + i1 + 37));
        }
        for (int i1 = 0; i1 < 2; i1++) {
            this.sprites.add(GameUtil.getChunkImage(130 + i1 + 37));
        }
        for (int i1 = 0; i1 < 3; i1++) {
            this.sprites.add(GameUtil.getChunkImage(60 + i1 + 37));
        }
        GameDevice.setProgress(40);
        // Four frames per item type 0..10 give item frames 47..90. Item 4 reuses its second image
        // as its fourth.
        for (int k2 = 0; k2 < 11; k2++) {
            if (k2 < 4) {
                this.sprites.add(GameUtil.getChunkImage(110 + k2 * 4 + 0));
                this.sprites.add(GameUtil.getChunkImage(110 + k2 * 4 + 1));
                this.sprites.add(GameUtil.getChunkImage(110 + k2 * 4 + 2));
                this.sprites.add(GameUtil.getChunkImage(110 + k2 * 4 + 3));
            } else if (k2 == 4) {
                this.sprites.add(GameUtil.getChunkImage(110 + k2 * 4 + 0));
                this.sprites.add(GameUtil.getChunkImage(110 + k2 * 4 + 1));
                this.sprites.add(GameUtil.getChunkImage(110 + k2 * 4 + 2));
                this.sprites.add(GameUtil.getChunkImage(110 + k2 * 4 + 1));
            } else if (k2 > 4) {
                this.sprites.add(GameUtil.getChunkImage(129 + (k2 - 5) * 4 + 0));
                this.sprites.add(GameUtil.getChunkImage(129 + (k2 - 5) * 4 + 1));
                this.sprites.add(GameUtil.getChunkImage(129 + (k2 - 5) * 4 + 2));
                this.sprites.add(GameUtil.getChunkImage(129 + (k2 - 5) * 4 + 3));
            }
        }
        GameDevice.setProgress(50);
        this.sprites.add(GameDevice.sharedSprites.getFrame(8));
        for (int i1 = 169; i1 <= 170; i1++) {
            this.sprites.add(GameUtil.getChunkImage(i1));
        }
        GameDevice.setProgress(60);
        for (int i1 = 0; i1 < 5; i1++) {
            this.sprites.add(GameUtil.getChunkImage(153 + i1));
        }
        for (int i1 = 0; i1 < 7; i1++) {
            this.sprites.add(GameUtil.getChunkImage(4 + i1));
        }
        GameDevice.setProgress(70);
        this.sprites.add(GameUtil.getChunkImage(34 + 37));
        this.sprites.add(GameUtil.getChunkImage(33 + 37));
        this.sprites.add(GameUtil.getChunkImage(32 + 37));
        this.sprites.add(GameUtil.getChunkImage(67));
        this.sprites.add(GameUtil.getChunkImage(68));
        this.boardSprites = new SpriteSheet();
        for (int i1 = 0; i1 < 4; i1++) {
            this.boardSprites.add(GameUtil.getChunkImage(i1));
        }
        for (int i1 = 0; i1 < 4; i1++) {
            this.boardSprites.add(GameUtil.getChunkImage(163 + i1));
        }
        GameDevice.setProgress(80);
        this.numberFont = new SpriteSheet();
        for (int i1 = 0; i1 < 10; i1++) {
            this.numberFont.add(GameUtil.getChunkImage(54 + i1));
        }
        GameDevice.setProgress(90);
        this.numberFont.add(GameUtil.getChunkImage(28 + 37));
        this.numberFont.add(GameUtil.getChunkImage(16 + 37));
        this.numberFont.add(GameUtil.getChunkImage(14 + 37));
        this.numberFont.add(GameUtil.getChunkImage(15 + 37));
        this.numberFont.add(GameUtil.getChunkImage(27 + 37));
        this.numberFont.add(GameUtil.getChunkImage(12 + 37));
        this.numberFont.add(GameUtil.getChunkImage(13 + 37));
        this.scoreFont = new SpriteSheet();
        for (int i1 = 0; i1 < 10; i1++) {
            this.scoreFont.add(GameUtil.getChunkImage(63 + i1 + 37));
        }
        // Text chunks are split on newlines into one message per level.
        this.helpLines = GameUtil.splitBytes(GameUtil.copyChunk(174), '\n');
        this.infoLines = GameUtil.splitBytes(GameUtil.copyChunk(175), '\n');
        GameUtil.clearChunks();
    }

    /**
     * Starts or resumes a level from storage. loadGame restores the board and counters, and then
     * only empty cells are filled. A resumed board (roundState 1) therefore keeps its pieces and
     * skips the drop-in animation.
     */
    private void setupLevel() {
        cursorCol = 3;
        cursorRow = 4;
        lastGaugeFrame = 0;
        transitionTimer = -1;
        comboLevel = 0;
        matchState = 0;
        resolveStep = -1;
        comboTimer = 0;
        loadGame();
        // Baseline for updateGauge: the seconds left, scaled to the 184 px bar over 120 s. For
        // example, 90 s gives 138 px.
        int i1 = timeLeft * GameUtil.frameMillis;
        i1 /= 1000;
        lastGauge = 184 * i1 / 120;
        if ((modeFlags & 1) != 0) {
            slowTimer = 0;
            buildSequence();
        }
        updateGauge();
        // Items go onto empty cells before fillBoard fills them, so the items ride on the new
        // pieces.
        if ((modeFlags & 4) != 0) {
            placeItems();
        }
        fillBoard(0, 0, 9, 6);
        subState = 1;
        if (roundState == 0) {
            // Animate all cells dropping into their final position
            for (int r = 0; r < 9; r++) {
                for (int c = 0; c < 6; c++) {
                    cellAnim[r][c][1] = 0;
                    // Every cell falls from row -1. The delay (8 - r) * 3 + c starts the bottom
                    // row first: cell (8, 0) waits 0 frames and cell (0, 5) waits 29. The fall
                    // lasts until fallStep² reaches (r + 1) * 26 px, which takes 16 steps for row
                    // 8.
                    cellAnim[r][c][2] = (8 - r) * 3 + c * 1;
                    cellAnim[r][c][3] = -1;
                    cellAnim[r][c][4] = r;
                    cellAnim[r][c][0] = 1;
                }
            }
        }
        // Flags the connections of the new board. A chain already present sets resolveStep 0, but
        // the countdown only runs once play (state 0) is entered.
        resolveConnections();
        // Levels that have a text show it first (state 6); the others go straight to the ready
        // state 1.
        if ((modeFlags & 1) != 0) {
            if (level <= this.helpLines.length) {
                this.messages = this.helpLines;
                setState(6);
                showMessage(level - 1);
            } else {
                setState(1);
            }
        } else if ((modeFlags & 2) != 0) {
            if (level <= this.infoLines.length) {
                this.messages = this.infoLines;
                showMessage(level - 1);
                setState(6);
            } else {
                setState(1);
            }
        }
        transitionState = 0;
        System.gc();
    }

    /**
     * Paints the static parts into the buffer: frame, board edge lines, side panels, the
     * checkerboard of empty squares (frames 42 and 43 by r + c parity), the gauge and the HUD
     * icons. boardSprites is released at the end, so this can run only once after loadSprites.
     */
    private void drawBoard() {
        this.boardSprites.drawFrame(this.bufferGraphics, 0, 0, 0);
        this.bufferGraphics.setColor(-5475788);
        this.bufferGraphics.drawLine(26, boardTop - 1, 182, boardTop - 1);
        this.bufferGraphics.drawLine(26, boardTop + 234, 182, boardTop + 234);
        this.boardSprites.drawFrame(this.bufferGraphics, 2, 0, 33);
        this.boardSprites.drawFrame(this.bufferGraphics, 3, 182, 33);
        // The bottom panel sits under the left panel, or is pinned to the screen bottom when it
        // would otherwise run off the screen.
        this.boardSprites.drawFrame(this.bufferGraphics, 1, 0, this.boardSprites.frameHeight(2) + 33 > GameUtil.screenHeight ? GameUtil.screenHeight - this.boardSprites.frameHeight(1) : 33 + this.boardSprites.frameHeight(2));
        for (int r = 0; r < 9; r++) {
            for (int c = 0; c < 6; c++) {
                sprites.drawFrame(bufferGraphics, (r + c) % 2 == 0 ? 42 : 43, 26 + c * 26, boardTop + r * 26);
            }
        }
        updateGauge();
        if ((modeFlags & 1) != 0) {
            this.boardSprites.drawFrame(this.bufferGraphics, 6, hudPositions[1][0], hudPositions[1][1]);
        } else if ((modeFlags & 2) != 0) {
            this.boardSprites.drawFrame(this.bufferGraphics, 7, hudPositions[3][0], hudPositions[3][1]);
        }
        this.boardSprites.drawFrame(this.bufferGraphics, 5, hudPositions[5][0], hudPositions[5][1]);
        this.boardSprites.drawFrame(this.bufferGraphics, 4, hudPositions[0][0], hudPositions[0][1]);
        this.boardSprites = null;
    }

    /**
     * Draws one slot image per row, frame 36 + slot level, in the slot column. A sliding row is
     * drawn at slideLimit - 5 * steps instead.
     */
    private void drawSlots(Graphics g) {
        for (int i = 0; i < 9; i++) {
            if (slotSliding[i] != 1) {
                this.sprites.drawRegion(g, 36 + slotState[i][0], 0 + hudPositions[2][0], 0 + hudPositions[2][1] + (i * 26), 26, 26, 0, 36);
            } else {
                int xOff = slideLimit + (slideSteps[i] * -5);
                this.sprites.drawRegion(g, 36 + slotState[i][0], 0 + xOff, 0 + hudPositions[2][1] + (i * 26), 26, 26, 0, 36);
            }
        }
    }

    /**
     * Each record drifts 5 px left and t² px down at tick t, so it speeds up as it falls. It is
     * drawn as frame 94 + its slot value.
     */
    private void drawFloatingTexts(Graphics g) {
        if (floatingTexts != null && floatingTexts.size() > 0) {
            for (int i = 0; i < floatingTexts.size(); i++) {
                this.textTemp = (int[]) floatingTexts.elementAt(i);
                int xPos = this.textTemp[0] + 0 + (this.textTemp[3] * -5);
                int yPos = this.textTemp[1] + 0;
                int drawOffset = this.textTemp[3] * this.textTemp[3] * 1;
                this.sprites.drawRegion(g, 58 + 36 + this.textTemp[2], xPos, yPos + drawOffset, 26, 26, 0, 36);
            }
        }
    }

    /**
     * Sets the timed-mode item pool from sequenceOrder by level. Level 1 keeps no pool, because
     * nextItemType returns -1 there before reading it.
     */
    private void buildSequence() {
        switch (level) {
            case 1:
                break;
            case 2:
                pieceSequence = new int[3];
                System.arraycopy(sequenceOrder, 0, pieceSequence, 0, 3);
                break;
            case 3:
                pieceSequence = new int[4];
                System.arraycopy(sequenceOrder, 0, pieceSequence, 0, 4);
                break;
            case 4:
            case 5:
                pieceSequence = new int[5];
                System.arraycopy(sequenceOrder, 0, pieceSequence, 0, 5);
                break;
            case 6:
                pieceSequence = new int[6];
                System.arraycopy(sequenceOrder, 0, pieceSequence, 0, 6);
                break;
            case 7:
                pieceSequence = new int[7];
                System.arraycopy(sequenceOrder, 0, pieceSequence, 0, 7);
                break;
            case 8:
                pieceSequence = new int[8];
                System.arraycopy(sequenceOrder, 0, pieceSequence, 0, 8);
                break;
            case 9:
                pieceSequence = new int[9];
                System.arraycopy(sequenceOrder, 0, pieceSequence, 0, 9);
                break;
            case 10:
                pieceSequence = new int[10];
                System.arraycopy(sequenceOrder, 0, pieceSequence, 0, 10);
                break;
            default:
                pieceSequence = new int[sequenceOrder.length];
                System.arraycopy(sequenceOrder, 0, pieceSequence, 0, sequenceOrder.length);
                break;
        }
        // When all nine slots are at level 4, the first three entries are dropped by shifting the
        // rest left, and the last three stay duplicated. For example, the full pool
        // {0,1,2,6,3,7,4,5,9,10} becomes {6,3,7,4,5,9,10,5,9,10}. Items 0-2 only give power
        // points, which buy slot upgrades. A 3-entry pool has nothing to shift and stays as it is.
        int openSlots = 9;
        for (int i = 0; i < 9; i++) {
            if (slotState[i][0] == 4) {
                openSlots--;
            }
        }
        if (openSlots == 0) {
            System.arraycopy(pieceSequence, 3, pieceSequence, 0, pieceSequence.length - 3);
        }
    }

    /**
     * Gives every empty cell in rows row0 to row0+rowCount-1 and columns col0 to col0+colCount-1
     * a random shape and rotation. At most one capped pipe (kind 4) is made per call, because
     * capAllowed goes false after the first one.
     */
    private void fillBoard(int row0, int col0, int rowCount, int colCount) {
        boolean capAllowed = true;
        for (int r = row0; r < row0 + rowCount; r++) {
            for (int c = col0; c < col0 + colCount; c++) {
                if (cellKind[r][c] == -1) {
                    cellKind[r][c] = pickPieceKind(capAllowed);
                    if (cellKind[r][c] == 4) {
                        capAllowed = false;
                    }
                    // Rotation 0..3 picks one orientation of the shape. cellLinks must be
                    // recomputed with it, because every connection test reads cellLinks.
                    cellRotation[r][c] = GameUtil.randomInt(0, 3);
                    cellLinks[r][c] = getPipeMask(cellKind[r][c], cellRotation[r][c]);
                    // New cells start unflagged, so resolveConnections judges them fresh.
                    visitedA[r][c] = 0;
                    visitedB[r][c] = 0;
                }
            }
        }
    }

    /**
     * Maps shape and quarter turns to opening bits; kind % 5 lets tiered kinds through. Each turn
     * moves the openings counterclockwise (up to left, left to down), matching TRANS_ROT270 for
     * rotation 1 in rotationTransform. An empty cell gives -1 % 5 == -1 in Java, which matches no
     * case, so it gets 0.
     */
    private static int getPipeMask(int kind, int rotation) {
        switch (kind % 5) {
            // straight
            case 0: {
                // Even turns give up+down (5) and odd turns give left+right (10).
                return rotation % 2 == 0 ? 5: 10;
            }
            // corner
            case 1: {
                if (rotation == 0) return 3;        // up+left
                if (rotation == 1) return 6;        // left+down
                if (rotation == 2) return 12;       // down+right
                return 9;                           // right+up
            }
            // tee
            case 2: {
                if (rotation == 0) return 11;       // up+left+right
                if (rotation == 1) return 7;        // up+left+down
                if (rotation == 2) return 14;       // left+down+right
                return 13;                          // up+down+right
            }
            // cross
            case 3: return 15;
            // capped pipe
            case 4: {
                if (rotation == 0) return 1;        // up only
                if (rotation == 1) return 2;        // left only
                if (rotation == 2) return 4;        // down only
                return 8;                           // right only
            }
        }
        return 0;
    }

    // Random pipe kind; kind 4 only from level 5 and while capAllowed is still set
    private static int pickPieceKind(boolean capAllowed) {
        int kind = 0;
        // The roll is 0..99. When no cap can be made, the split is 40 straight, 30 corner, 20 tee
        // and 10 cross. When a cap can be made, rolls 0-2 become the cap, which leaves 37 for
        // straights.
        int roll = GameUtil.randomInt(0, 99);
        if (level < 5 || !capAllowed || roll >= 3) {
            if (roll < 40) {
                kind = 0;
            } else if (roll < 70) {
                kind = 1;
            } else if (roll < 90) {
                kind = 2;
            } else {
                kind = 3;
            }
        } else if ((modeFlags & 1) != 0 && level >= 5) {
            kind = 4;
        } else if ((modeFlags & 2) != 0 && level >= 3) {
            kind = 4;
        }
        return kind;
    }

    /**
     * Draws a timed-mode item from the pool, each entry with equal chance. While bonusPending is
     * set, it returns the pool's last entry once and clears the flag. Coin mode and level 1 get
     * -1.
     */
    private int nextItemType() {
        if ((modeFlags & 4) == 0 || level == 1) {
            return -1;
        }
        boolean fromSequence = false;
        if ((modeFlags & 1) != 0) {
            fromSequence = true;
        }
        if (fromSequence) {
            int pick = GameUtil.randomInt(0, pieceSequence.length - 1);
            if (bonusPending) {
                bonusPending = false;
                return pieceSequence[pieceSequence.length - 1];
            }
            return pieceSequence[pick];
        }
        return -1;
    }

    /**
     * In coin mode, returns one of itemChoices with equal chance; otherwise -1.
     */
    private static int nextBonusType() {
        if ((modeFlags & 4) == 0) {
            return -1;
        }
        boolean fromChoices = false;
        if ((modeFlags & 2) != 0) {
            fromChoices = true;
        }
        if (fromChoices) {
            int pick = GameUtil.randomInt(0, itemChoices.length - 1);
            return itemChoices[pick];
        }
        return -1;
    }

    // scatter collectible items across empty cells
    private void placeItems() {
        // Timed mode spends spareItems, but none at level 1. Coin mode spends supply as coin items
        // (type 8).
        if ((modeFlags & 1) != 0) {
            if (spareItems <= 0 || level == 1) {
                return;
            }
        } else if ((modeFlags & 2) != 0) {
            if (supply <= 0) {
                return;
            }
        }
        int openCount = 0;
        for (int r = 0; r < 9; r++) {
            for (int c = 0; c < 6; c++) {
                if (cellKind[r][c] == -1) {
                    openCount++;
                }
            }
        }
        // A full board has no cell to place on.
        if (openCount == 0) {
            return;
        }
        int[] openSlots = new int[openCount];
        // fill all empty cells if there are enough items for them
        if ((modeFlags & 1) != 0 && spareItems >= openCount) {
            for (int r = 0; r < 9; r++) {
                for (int c = 0; c < 6; c++) {
                    if (cellKind[r][c] == -1) {
                        cellItem[r][c] = nextItemType();
                    }
                }
            }
            spareItems -= openCount;
            return;
        } else if ((modeFlags & 2) != 0 && supply >= openCount) {
            for (int r = 0; r < 9; r++) {
                for (int c = 0; c < 6; c++) {
                    if (cellKind[r][c] == -1) {
                        cellItem[r][c] = 8;
                    }
                }
            }
            supply -= openCount;
            return;
        }
        // collect all empty slot indexes
        int idx = 0;
        for (int r = 0; r < 9; r++) {
            for (int c = 0; c < 6; c++) {
                if (cellKind[r][c] == -1) {
                    openSlots[idx++] = r * 6 + c;
                }
            }
        }
        // Example: 5 spare items and 12 empty cells put items on 5 distinct random empty cells.
        // With 15 spare items, the branch above fills all 12 and keeps 3.
        if ((modeFlags & 1) != 0) {
            // timed mode: place the spare items at random
            while (spareItems > 0) {
                // Picks again until it finds an empty cell with no item, so each item lands on a
                // different cell.
                int pick = GameUtil.randomInt(0, idx - 1);
                if (cellItem[openSlots[pick] / 6][openSlots[pick] % 6] == -1) {
                    cellItem[openSlots[pick] / 6][openSlots[pick] % 6] = nextItemType();
                    spareItems--;
                }
            }
        } else if ((modeFlags & 2) != 0) {
            // coin mode: place the coin supply at random
            while (supply > 0) {
                int pick = GameUtil.randomInt(0, idx - 1);
                if (cellItem[openSlots[pick] / 6][openSlots[pick] % 6] == -1) {
                    cellItem[openSlots[pick] / 6][openSlots[pick] % 6] = 8;
                    supply--;
                }
            }
            // After the coins, each empty cell still without an item has a 3 in 100 chance of
            // getting a bonus item from itemChoices.
            for (int r = 0; r < 9; r++) {
                for (int c = 0; c < 6; c++) {
                    if (cellKind[r][c] == -1 && cellItem[r][c] == -1 && GameUtil.randomInt(0, 99) < 3) {
                        cellItem[r][c] = nextBonusType();
                    }
                }
            }
        }
    }

    /**
     * Coin-mode supply bonus for the rows emptied in one resolution, at levels 1-5 only. level + 1
     * rows or more pay rows - level: level 3 with 5 rows gives 2, and level 3 with 3 rows gives 0.
     * Levels above 5 always give 0.
     */
    private static int computeClearBonus(int emptied) {
        switch (level) {
            case 1: {
                if (emptied < 2) break;
                return emptied - level;
            }
            case 2: {
                if (emptied < 3) break;
                return emptied - level;
            }
            case 3: {
                if (emptied < 4) break;
                return emptied - level;
            }
            case 4: {
                if (emptied < 5) break;
                return emptied - level;
            }
            case 5: {
                if (emptied < 6) break;
                return emptied - level;
            }
        }
        return 0;
    }

    public final void update() {
        // While GameUtil.isPaused is set, this returns at once, except in states 2, 4, 5 and 6 or
        // with key 131072 held; those clear it. Holding that key in states 0, 1 and 3 sets it.
        // State 7 is left alone.
        if (GameUtil.isPaused && screenState != 7) {
            if (GameDevice.isHeld(131072) || screenState == 2 || screenState == 6 || screenState == 4 || screenState == 5) {
                GameUtil.isPaused = false;
            } else {
                return;
            }
        } else if (GameDevice.isHeld(131072) && screenState != 7 && screenState != 2 && screenState != 6 && screenState != 4 && screenState != 5) {
            GameUtil.isPaused = true;
            return;
        }
        // Each case is one screen: 0 play, 1 ready after the drop-in, 2 menu, 3 save and leave, 4
        // level cleared, 5 round lost (time or coins ran out), and 6 the level message. 7 only
        // clears the pause flag.
        switch (screenState) {
            case 0: {
                // Wraps at 1000. clearRound and endRound set it to -1 so the next frame counts
                // from 0.
                frameCounter = ++frameCounter % 1000;
                // Key 8454144 opens the in-game menu. Closing it returns to this state through
                // previousState.
                if (GameDevice.isHeld(8454144)) {
                    setState(2);
                    GameDevice.openGameMenu();
                    return;
                }
                if (frameCounter % 2 == 0) {
                    animPhase = ++animPhase % 4;
                }
                // In timed mode the level ends as soon as remainingGoal reaches 0. The clock runs
                // only while no drop, refill, flow or chained resolution is in progress, and
                // slowTimer is used up before timeLeft.
                if ((modeFlags & 1) != 0) {
                    if (remainingGoal <= 0) {
                        remainingGoal = 0;
                        clearRound();
                        return;
                    }
                    if (subState != 2 && subState != 3 && resolveStep != 11 && matchState != 2) {
                        if (slowTimer > 0) {
                            slowTimer--;
                        } else if (--timeLeft <= 0) {
                            endRound(1);
                        }
                    }
                } else if ((modeFlags & 2) != 0 && subState != 2 && subState != 3 && resolveStep != 11 && matchState != 2 && coins <= 0) {
                    endRound(2);
                    return;
                }
                // Cursor movement works only while no cell is being selected, and each direction
                // wraps around.
                if (GameDevice.isHeld(4100) && selectStage == 0) {
                    cursorRow = cursorRow == 0 ? 8 : cursorRow - 1;
                } else if (GameDevice.isHeld(16400) && selectStage == 0) {
                    cursorCol = cursorCol == 0 ? 5: cursorCol - 1;
                } else if (GameDevice.isHeld(8448) && selectStage == 0) {
                    cursorRow = (cursorRow + 1) % 9;
                } else if (GameDevice.isHeld(32832) && selectStage == 0) {
                    cursorCol = (cursorCol + 1) % 6;
                } else if (GameDevice.isHeld(1) && selectStage == 0) {
                    // Needs at least 4 coins and costs 3, and no clear already falling. Every cell
                    // falls below the board (target row 9), bottom rows first; the clear itself
                    // happens when the fall ends.
                    if ((modeFlags & 2) != 0 && coins > 3 && !clearingAll) {
                        coins -= 3;
                        subState = 2;
                        clearingAll = true;
                        for (int r = 0; r < 9; r++) {
                            for (int c = 0; c < 6; c++) {
                                if (cellKind[r][c] == -1) continue;

                                cellAnim[r][c][1] = 0;
                                cellAnim[r][c][2] = (8 - r) * 1 + c * 1;
                                cellAnim[r][c][3] = r;
                                cellAnim[r][c][4] = 9;
                                cellAnim[r][c][0] = 1;
                            }
                        }

                        for (int r = 0; r < 9; r++) {
                            for (int c = 0; c < 6; c++) {
                                sprites.drawFrame(bufferGraphics, (r + c) % 2 == 0 ? 42 : 43,
                                    26 + (c * 26), boardTop + (r * 26));
                            }
                        }
                    }
                } else if (GameDevice.isHeld(2) && selectStage == 0) {
                    // Key 2 buys a slot upgrade with coins, but not while a flow runs.
                    if ((modeFlags & 2) != 0 && resolveStep != 11) {
                        spendPoints();
                    }
                } else if (GameDevice.isHeld(262176) && subState == 0) {
                    if (resolveStep == 11) {
                        if ((visitedA[cursorRow][cursorCol] & 2) == 0 || (visitedB[cursorRow][cursorCol] & 2) == 0) {
                            selectStage = 11;
                        }
                    } else {
                        if (comboLevel == -1) {
                            comboLevel = 0;
                        }
                        selectStage = 1;
                        resolveStep = -1;
                        for (int idx = 0; idx < 9; ++idx) {
                            rowHighlight[idx] = 0;
                        }
                    }
                }
                // rotateCell advances one stage per frame until it sets selectStage back to 0.
                if (selectStage != 0) {
                    rotateCell(cursorRow, cursorCol);
                }
                // The highlight runs while resolveStep counts 0..9. The frame that takes it to 10
                // also starts the flow just below.
                if (resolveStep >= 0 && resolveStep < 10) {
                    resolveStep++;
                }
                if (resolveStep == 10) {
                    // Starts one flow head for each row whose column-0 cell is in the chain (tier
                    // 3) and opens to the left. The head starts at half-column 0 and moves right.
                    flowHeads = new Vector(0, 1);
                    for (int idx = 0; idx < 9; ++idx) {
                        rowHighlight[idx] = 0;
                    }
                    for (int idx = 0; idx < 9; idx++) {
                        if (cellKind[idx][0] / 5 == 3 && (cellLinks[idx][0] & 2) != 0) {
                            matchTemp = new int[4];
                            matchTemp[0] = idx * 2 + 1;
                            matchTemp[1] = 0;
                            matchTemp[2] = 1;
                            matchTemp[3] = 25;
                            flowHeads.addElement(matchTemp);
                        }
                    }
                    movePhase = 0;
                    // Coin mode charges one coin for a resolution caused by a rotation (matchState
                    // 1), while chained ones are free. Every resolution counts toward movesMade.
                    if ((modeFlags & 2) != 0) {
                        if (matchState == 1 && --coins <= 0) {
                            coins = 0;
                        }
                        movesMade++;
                    }
                    // A chained resolution after a refill raises the combo. From combo 2 it shows
                    // the combo overlay for comboTimer frames and updates comboCount and maxCombo.
                    if (matchState == 2) {
                        comboLevel++;
                        if (comboLevel > 1) {
                            comboCount++;
                            transitionTimer = -1;
                            comboTimer = 10;
                            transitionState = 0;
                            if (comboLevel > maxCombo) {
                                maxCombo = comboLevel;
                            }
                        }
                    } else if (matchState == 1) {
                        comboLevel = 1;
                    }
                    resolveStep = 11;
                }
                // Once every head has ended, the rows whose exit was reached (slot state 1) are
                // counted and their state is reset.
                if (resolveStep == 11) {
                    if (flowHeads.size() == 0) {
                        undoStack.removeAllElements();
                        int earned = 0;
                        for (int r = 0; r < 9; r++) {
                            if (slotState[r][1] == 1) {
                                earned++;
                                slotState[r][1] = 0;
                            }
                        }
                        if (earned > 0) {
                            // Score with the active mode's reward formula, then update streak counters.
                            if ((modeFlags & 1) != 0) {
                                remainingGoal -= earned;
                                // Timed mode: 3 or more rows at once give earned - 2 spare items
                                // (from level 2 on), and a chain at combo n adds n - 1 more. For
                                // example, 4 rows in a combo-3 chain give 2 + 2 = 4.
                                if (earned >= 3 && level != 1) {
                                    spareItems += earned - 2;
                                }
                                if (comboLevel > 1) {
                                    spareItems += comboLevel - 1;
                                    streak += earned;
                                    if (streak > bestStreak) {
                                        bestStreak = streak;
                                    }
                                } else {
                                    streak = earned;
                                    if (streak > bestStreak) {
                                        bestStreak = streak;
                                    }
                                }
                            } else if ((modeFlags & 2) != 0) {
                                // Coin mode counts the rows up in remainingGoal and adds
                                // computeClearBonus plus comboLevel - 1 to supply.
                                remainingGoal += earned;
                                supply += computeClearBonus(earned);
                                supply += comboLevel - 1;
                            }
                        } else {
                            // When no row reached its exit, the combo ends and its overlay is
                            // dropped.
                            comboLevel = 0;
                            transitionState = -1;
                            comboTimer = 0;
                        }
                        if ((modeFlags & 1) != 0) {
                            if (remainingGoal <= 0) {
                                remainingGoal = 0;
                                clearRound();
                                return;
                            }
                        } else if ((modeFlags & 2) != 0 && movesMade >= 10 * level && level <= 4) {
                            clearRound();
                            return;
                        }
                        // Drained cells leave gaps. collapseColumns drops the remaining cells, and
                        // subState 2 waits for those drops.
                        collapseColumns();
                        resolveStep = -1;
                        subState = 2;
                    } else if (flowHeads.size() > 0) {
                        advanceFlow();
                    }
                }
                // subState 2: once the drops land, the gaps are refilled (subState 3). The
                // clear-all path instead empties the whole board and drops in a full new one, as
                // setupLevel does.
                if (subState == 2) {
                    if (dropsLanded()) {
                        subState = 3;
                        if (clearingAll) {
                            clearRegion(0, 0, 9, 6);
                            clearingAll = false;
                            for (int r = 0; r < 9; r++) {
                                for (int c = 0; c < 6; c++) {
                                    cellAnim[r][c][1] = 0;
                                    cellAnim[r][c][2] = (8 - r) * 3 + c * 1;
                                    cellAnim[r][c][3] = -1;
                                    cellAnim[r][c][4] = r;
                                    cellAnim[r][c][0] = 1;
                                }
                            }
                        } else {
                            // Only the gap cells are animated. collapseColumns has already given
                            // them a start row above the board and a delay equal to their column.
                            for (int r = 0; r < 9; r++) {
                                for (int c = 0; c < 6; c++) {
                                    if (cellKind[r][c] == -1) {
                                        cellAnim[r][c][0] = 1;
                                        cellAnim[r][c][2] = r * 0 + c * 1;
                                    }
                                }
                            }
                        }
                        // placeItems must run before fillBoard, because it only targets empty
                        // cells.
                        if ((modeFlags & 4) != 0) {
                            placeItems();
                        }
                        fillBoard(0, 0, 9, 6);
                    }
                } else if (subState == 3 && dropsLanded()) {
                    subState = 0;
                    matchState = 2;
                    resolveConnections();
                    boardDirty = true;
                    bonusPending = true;
                }
                // Per-frame animation steps for slots, falling slot images, the combo overlay, the
                // gauge, flying items, popups and particles.
                slideSlots();
                updateFloatingTexts();
                if (comboTimer > 0) {
                    updateTransition(15);
                }
                updateGauge();
                updateEffects();
                updatePopups();
                sparkSystem.update();
                burstSystem.update();
                // Blast markers end after 7 frames, or as soon as the flow stops. The index steps
                // back after each removal so that the next element is not skipped.
                if ((modeFlags & 4) != 0 && markers.size() > 0) {
                    for (int idx = 0; idx < markers.size(); ++idx) {
                        markerTemp = (int[]) markers.elementAt(idx);
                        markerTemp[2]++;
                        if (resolveStep != 11 || markerTemp[2] >= 7) {
                            markers.removeElementAt(idx--);
                            continue;
                        }

                        markers.setElementAt(markerTemp, idx);
                    }
                }
                if ((modeFlags & 4) != 0 && sparkles.size() > 0) {
                    for (int idx = 0; idx < sparkles.size(); ++idx) {
                        sparkleTemp = (int[]) sparkles.elementAt(idx);
                        sparkleTemp[2]++;
                        if (sparkleTemp[2] >= 8) {
                            sparkles.removeElementAt(idx--);
                            continue;
                        }
                        sparkles.setElementAt(sparkleTemp, idx);
                    }
                }
                return;
            }
            case 1: {
                frameCounter = ++frameCounter % 1000;
                if (GameDevice.isHeld(8454144)) {
                    setState(2);
                    GameDevice.openGameMenu();
                    return;
                }
                if (frameCounter % 2 == 0) {
                    animPhase = ++animPhase % 4;
                }
                // During the drop-in, this waits until every cell has landed, or skips the wait
                // when resuming. It then paints the whole board into the buffer, since resumed
                // cells had no landing to draw them.
                if (subState == 1) {
                    if (dropsLanded() || roundState == 1) {
                        subState = 0;
                        redrawRegion(0, 0, 9, 6);
                    }
                } else if (GameDevice.isHeld(262176)) {
                    boardDirty = true;
                    setState(0);//enters the main gameplay screen
                    matchState = 2;
                    resolveConnections();
                }
                slideSlots();
                updateFloatingTexts();
                updatePopups();
                sparkSystem.update();
                burstSystem.update();
                return;
            }
            case 2: {
                GameUtil.isPaused = false;
                int targetState = 3;
                switch (GameDevice.menuChoice()) {
                    case -2: {
                        GameDevice.closeMenu();
                        setState(previousState);
                        return;
                    }
                    // Choice 17 leaves the level. From the cleared screen (4) the level is kept
                    // for resuming. From the lost screen (5), leftover power points become score
                    // at 5 each and the end screen follows. From play, or from ready with no drop
                    // running, the level is saved for resuming. Since && binds before ||, subState
                    // only matters for state 1. Every path except the one from 5 goes through
                    // state 3.
                    case 17: {
                        if (previousState == 4) {
                            roundState = 1;
                        } else {
                            if (previousState == 5) {
                                roundState = 0;
                                if (powerPoints > 0) {
                                    score += powerPoints * 5;
                                }
                                updateEffects();
                                previousState = -1;
                                saveGame();
                                collectGarbage();
                                showEndScreen();
                                return;
                            }
                            if (previousState == 0 || previousState == 1 && subState == 0) {
                                roundState = 1;
                                GameDevice.closeMenu();
                                targetState = 3;
                                setState(targetState);
                                // Once setState has switched screenState to 3, updateEffects
                                // treats every flying item as arrived. Their rewards are therefore
                                // applied before state 3 saves.
                                updateEffects();
                                return;
                            }
                        }
                        GameDevice.closeMenu();
                        setState(targetState);
                        return;
                    }
                }
                return;
            }
            case 3: {
                // Runs once: saves the level and hands control to the main menu.
                previousState = -1;
                // A clear still falling is paid for, so it is saved done.
                if (clearingAll) {
                    clearRegion(0, 0, 9, 6);
                    clearingAll = false;
                }
                saveGame();
                collectGarbage();
                showMainMenu();
                break;
            }
            case 4:
            case 5: {
                frameCounter = ++frameCounter % 1000;
                // After clearRound or endRound, subState 4 waits until the cells have fallen out
                // below the board.
                if (subState == 4 && dropsLanded()) {
                    subState = 0;
                }
                if (frameCounter % 2 == 0) {
                    animPhase = ++animPhase % 4;
                }
                slideSlots();
                updateFloatingTexts();
                // While overlay 10 is animating, two cells per frame are blacked out: cell f from
                // the top-left and cell 53 - f from the bottom-right. frameCounter restarts at 0,
                // so the two sweeps meet by frame 26. Once the overlay has left, the board area is
                // blacked out, and timed mode turns leftover power points into slot upgrades and
                // draws the results.
                if (screenState == 4) {
                    if (transitionState != -1) {
                        if (!updateTransition(10)) {
                            bufferGraphics.setColor(-14671840);
                            bufferGraphics.fillRect(26, boardTop, 156, 234);
                            if ((modeFlags & 1) != 0) {
                                spendPoints();
                                drawResults();
                            }
                        } else if (frameCounter < 29) {
                            bufferGraphics.setColor(-14671840);
                            bufferGraphics.fillRect(26 + (frameCounter % 6) * 26, boardTop + (frameCounter / 6) * 26, 26, 26);
                            int inverted = 54 - frameCounter - 1;
                            bufferGraphics.fillRect(26 + (inverted % 6) * 26, boardTop + (inverted / 6) * 26, 26, 26);
                        }
                    }
                } else if (screenState == 5) {
                    updateTransition(11);
                }
                // Nothing advances while items are still flying. With no overlay left, timed mode
                // waits for key 327712 and launches random fireworks on 8 in 100 frames meanwhile;
                // coin mode moves on at once. The lost screen instead zeroes the level, saves and
                // shows the end screen.
                if (effects.size() > 0) {
                    updateEffects();
                } else if (transitionState == -1) {
                    if (!GameDevice.isHeld(327712) && (modeFlags & 2) == 0) {
                        if (screenState == 4 && GameUtil.randomInt(0, 99) < 8) {
                            emitShape(getShape(GameUtil.randomInt(0, 4)));
                        }
                    } else if (screenState == 4) {
                        nextLevel();
                        roundState = 0;
                        // The save must come before setupLevel, because its loadGame reads the new
                        // level back from storage.
                        saveGame();
                        setupLevel();
                    }
                    if (screenState == 5) {
                        level = 0;
                        saveGame();
                        previousState = -1;
                        collectGarbage();
                        showEndScreen();
                        return;
                    }
                }
                updatePopups();
                sparkSystem.update();
                burstSystem.update();
                return;
            }
            case 6: {
                frameCounter = ++frameCounter % 1000;
                if (frameCounter % 2 == 0) {
                    animPhase = ++animPhase % 4;
                }
                // && binds first: the select key closes the message only once it is fully shown,
                // while key 65536 closes it at once.
                if (messageBox.isDone() && GameDevice.isHeld(262176) || GameDevice.isHeld(65536)) {
                    setState(1);
                    sparkSystem.reset();
                }
                slideSlots();
                updateFloatingTexts();
                updatePopups();
                sparkSystem.update();
                burstSystem.update();
                tickCount++;
                return;
            }
            case 7: {
                GameUtil.isPaused = false;
                return;
            }
        }
    }

    // Advances the cell drop animations; true once none is active.
    private boolean dropsLanded() {
        // No drop is running in subState 0.
        if (subState == 0) {
            return true;
        }
        for (int r = 0; r < 9; r++) {
            for (int c = 0; c < 6; c++) {
                if (cellKind[r][c] == -1 || cellAnim[r][c][0] != 1) {
                    continue;
                }
                // A cell waits out its delay, then falls fallStep² px, with fallStep growing by
                // one per frame until that reaches (targetRow - startRow) * 26. For example, a
                // one-row drop lands on the frame after fallStep reaches 6, since 36 ≥ 26.
                if (cellAnim[r][c][2] == 0) {
                    int drop = cellAnim[r][c][1] * cellAnim[r][c][1] * 1;
                    if (drop < (cellAnim[r][c][4] - cellAnim[r][c][3]) * 26) {
                        cellAnim[r][c][1]++;
                    } else {
                        cellAnim[r][c][0] = -1;
                        // The landed cell is painted into the buffer at its target row, except
                        // while cells fall off the board (round end or clear-all).
                        if (subState != 4 && !clearingAll) {
                            sprites.drawFrame(bufferGraphics, (r + c) % 2 == 0 ? 42 : 43,
                                26 + (c * 26), boardTop + (r * 26));
                            sprites.drawFrameTransformed(bufferGraphics, cellKind[r][c] % 5,
                                26 + c * 26, boardTop + r * 26, rotationTransform(cellRotation[r][c]));
                        }
                    }
                }
                // The delay is decremented after the check, so a delay of d starts the fall d + 1
                // frames later.
                if (cellAnim[r][c][2] > 0) {
                    cellAnim[r][c][2]--;
                }
            }
        }
        for (int r = 0; r < 9; r++) {
            for (int c = 0; c < 6; c++) {
                if (cellAnim[r][c][0] == 1) {
                    return false;
                }
            }
        }
        return true;
    }

    // steps the selected cell through highlight and rotation
    private void rotateCell(int r, int c) {
        int nextStage = 0;
        if (cellKind[r][c] != -1) {
            // Normal path, one stage per frame. Stage 1 paints the square empty in the buffer and
            // gives the cell tier 4, so that paint draws it selected on top. Stage 2 turns the
            // cell.
            if (selectStage < 2) {
                sprites.drawFrame(bufferGraphics, (r + c) % 2 == 0 ? 42 : 43,
                    26 + (c * 26), boardTop + (r * 26));
                cellKind[r][c] = cellKind[r][c] % 5 + 20;
                nextStage = selectStage + 1;
            } else if (selectStage == 2) {
                cellRotation[r][c] = ++cellRotation[r][c] % 4;
                cellLinks[r][c] = getPipeMask(cellKind[r][c], cellRotation[r][c]);
                // Outside a flow, the turn marks the next resolution as caused by the player
                // (matchState 1).
                if (resolveStep != 11) {
                    matchState = 1;
                }
                // resolveConnections re-tiers the whole board. spawnLinkEffects then bursts at
                // each opening that meets a flagged neighbour.
                resolveConnections();
                spawnLinkEffects(r, c);
                boardDirty = true;
                nextStage = 0;
            } else if (selectStage >= 12) {
                if (selectStage != 12) return;
                // A chain cell being turned first strips tier 3 from itself and from the
                // surrounding chain cells that are not marked in both maps.
                if (selectedTier == 3) {
                    flowColor(r, c, 3, 0);
                }
                cellRotation[r][c] = ++cellRotation[r][c] % 4;
                cellLinks[r][c] = getPipeMask(cellKind[r][c], cellRotation[r][c]);
                // The new tier comes from neighbours whose openings face this cell, checked up,
                // down, left, right. The first tier 3 found spreads at once. Otherwise each facing
                // neighbour overwrites the result, so the last one decides, and 0 spreads nothing.
                int colorTestResult = 0;
                cellKind[r][c] = cellKind[r][c] % 5 + 0;
                if (r > 0 && cellKind[r - 1][c] != -1
                    && (cellLinks[r][c] & 1) != 0 && (cellLinks[r - 1][c] & 4) != 0) {
                    colorTestResult = cellKind[r - 1][c] / 5;
                }
                if (colorTestResult == 3) {
                    spreadTier(r, c, 3);
                } else {
                    if (r < 8 && cellKind[r + 1][c] != -1 && (cellLinks[r][c] & 4) != 0 && (cellLinks[r + 1][c] & 1) != 0) {
                        colorTestResult = cellKind[r + 1][c] / 5;
                    }
                    if (colorTestResult == 3) {
                        spreadTier(r, c, 3);
                    } else {
                        if (c > 0 && cellKind[r][c - 1] != -1 && (cellLinks[r][c] & 2) != 0 && (cellLinks[r][c - 1] & 8) != 0) {
                            colorTestResult = cellKind[r][c - 1] / 5;
                        }
                        if (colorTestResult == 3) {
                            spreadTier(r, c, 3);
                        } else {
                            if (c < 5 && cellKind[r][c + 1] != -1 && (cellLinks[r][c] & 8) != 0 && (cellLinks[r][c + 1] & 2) != 0) {
                                colorTestResult = cellKind[r][c + 1] / 5;
                            }
                            if (colorTestResult != 0) {
                                spreadTier(r, c, colorTestResult);
                            }
                        }
                    }
                }
                redrawRegion(r, c, 1, 1);
                boardDirty = false;
                nextStage = 0;
            } else {
                // Stage 11: remembers the old tier for stage 12, then gives the cell tier 4.
                sprites.drawFrame(bufferGraphics, (r + c) % 2 == 0 ? 42 : 43,
                    26 + (c * 26), boardTop + (r * 26));
                selectedTier = cellKind[r][c] / 5;
                cellKind[r][c] = cellKind[r][c] % 5 + 20;
                nextStage = selectStage + 1;
            }
        }
        selectStage = nextStage;
    }

    /**
     * After a turn, bursts at the middle of each edge where this cell's opening meets a
     * neighbour's. Style 2 is used if the neighbour is flagged from both edges, 3 if only from the
     * left, 4 if only from the right, and there is no burst if it is unflagged.
     */
    private void spawnLinkEffects(int r, int c) {
        int cx;
        int cy;
        if (r > 0 && (cellLinks[r][c] & 1) != 0 && (cellLinks[r - 1][c] & 4) != 0) {
            cx = 26 + (c * 26) + 13;
            cy = boardTop + (r * 26);
            if ((visitedA[r - 1][c] & 1) != 0 && (visitedB[r - 1][c] & 1) != 0) {
                spawnBurst(2, cx, cy);
            } else if ((visitedA[r - 1][c] & 1) != 0) {
                spawnBurst(3, cx, cy);
            } else if ((visitedB[r - 1][c] & 1) != 0) {
                spawnBurst(4, cx, cy);
            }
        }
        if (c > 0 && (cellLinks[r][c] & 2) != 0 && (cellLinks[r][c - 1] & 8) != 0) {
            cx = 26 + (c * 26);
            cy = boardTop + (r * 26) + 13;
            if ((visitedA[r][c - 1] & 1) != 0 && (visitedB[r][c - 1] & 1) != 0) {
                spawnBurst(2, cx, cy);
            } else if ((visitedA[r][c - 1] & 1) != 0) {
                spawnBurst(3, cx, cy);
            } else if ((visitedB[r][c - 1] & 1) != 0) {
                spawnBurst(4, cx, cy);
            }
        }
        if (r < 8 && (cellLinks[r][c] & 4) != 0 && (cellLinks[r + 1][c] & 1) != 0) {
            cx = 26 + (c * 26) + 13;
            cy = boardTop + (r * 26) + 26;
            if ((visitedA[r + 1][c] & 1) != 0 && (visitedB[r + 1][c] & 1) != 0) {
                spawnBurst(2, cx, cy);
            } else if ((visitedA[r + 1][c] & 1) != 0) {
                spawnBurst(3, cx, cy);
            } else if ((visitedB[r + 1][c] & 1) != 0) {
                spawnBurst(4, cx, cy);
            }
        }
        if (c < 5 && (cellLinks[r][c] & 8) != 0 && (cellLinks[r][c + 1] & 2) != 0) {
            cx = 26 + (c * 26) + 26;
            cy = boardTop + (r * 26) + 13;
            if ((visitedA[r][c + 1] & 1) != 0 && (visitedB[r][c + 1] & 1) != 0) {
                spawnBurst(2, cx, cy);
            } else if ((visitedA[r][c + 1] & 1) != 0) {
                spawnBurst(3, cx, cy);
            } else {
                // This is the last block, so the early return only skips this burst.
                if ((visitedB[r][c + 1] & 1) == 0) return;
                spawnBurst(4, cx, cy);
            }
        }
    }

    /**
     * Sets this cell to tier and spreads to neighbours of tier fromTier that the flow has not fully
     * marked. tier must differ from fromTier, or the recursion never ends; the call in rotateCell
     * uses fromTier 3 and tier 0.
     */
    private void flowColor(int r, int c, int fromTier, int tier) {
        if (cellKind[r][c] == -1) {
            return;
        }
        // Keeps the shape, replaces the tier and repaints the cell into the buffer.
        cellKind[r][c] = cellKind[r][c] % 5 + 5 * tier;
        redrawRegion(r, c, 1, 1);
        if (r > 0 && ((visitedA[r - 1][c] & 2) == 0 || (visitedB[r - 1][c] & 2) == 0)
            && cellKind[r - 1][c] / 5 == fromTier) {
            flowColor(r - 1, c, fromTier, tier);
        }
        if (c > 0 && ((visitedA[r][c - 1] & 2) == 0 || (visitedB[r][c - 1] & 2) == 0)
            && cellKind[r][c - 1] / 5 == fromTier) {
            flowColor(r, c - 1, fromTier, tier);
        }
        if (r < 8 && ((visitedA[r + 1][c] & 2) == 0 || (visitedB[r + 1][c] & 2) == 0)
            && cellKind[r + 1][c] / 5 == fromTier) {
            flowColor(r + 1, c, fromTier, tier);
        }
        if (c < 5 && ((visitedA[r][c + 1] & 2) == 0 || (visitedB[r][c + 1] & 2) == 0)
            && cellKind[r][c + 1] / 5 == fromTier) {
            flowColor(r, c + 1, fromTier, tier);
        }
    }

    /**
     * Gives this cell the tier and spreads through facing openings to neighbours of another tier.
     * The cell is set before recursing, so the walk ends.
     */
    private void spreadTier(int r, int c, int tier) {
        if (cellKind[r][c] == -1) {
            return;
        }
        cellKind[r][c] = cellKind[r][c] % 5 + 5 * tier;
        redrawRegion(r, c, 1, 1);
        if (r > 0 && (cellLinks[r][c] & 1) != 0
            && (cellLinks[r - 1][c] & 4) != 0
            && cellKind[r - 1][c] / 5 != tier) {
            spreadTier(r - 1, c, tier);
        }
        if (c > 0 && (cellLinks[r][c] & 2) != 0
            && (cellLinks[r][c - 1] & 8) != 0
            && cellKind[r][c - 1] / 5 != tier) {
            spreadTier(r, c - 1, tier);
        }
        if (r < 8 && (cellLinks[r][c] & 4) != 0
            && (cellLinks[r + 1][c] & 1) != 0
            && cellKind[r + 1][c] / 5 != tier) {
            spreadTier(r + 1, c, tier);
        }
        if (c < 5 && (cellLinks[r][c] & 8) != 0
            && (cellLinks[r][c + 1] & 2) != 0
            && cellKind[r][c + 1] / 5 != tier) {
            spreadTier(r, c + 1, tier);
        }
    }

    /**
     * Empties a block of cells: kind and rotation become -1, with no openings and no flags. Items
     * and animation records are left as they are.
     */
    private void clearRegion(int row0, int col0, int rowCount, int colCount) {
        for (int r = row0; r < row0 + rowCount; r++) {
            for (int c = col0; c < col0 + colCount; c++) {
                cellKind[r][c] = -1;
                cellRotation[r][c] = -1;
                cellLinks[r][c] = 0;
                visitedA[r][c] = 0;
                visitedB[r][c] = 0;
            }
        }
    }

    /**
     * Re-tiers the board. All tiers are reset. Cells reachable from a left-edge opening get tier 1
     * and bit 0 in visitedA; then cells reachable from a right-edge opening get tier 2 and bit 0
     * in visitedB, overwriting tier 1. Cells flagged both ways and joined to column 0 become the
     * chain (tier 3). A chain sets resolveStep 0; no chain clears matchState and comboLevel.
     */
    private void resolveConnections() {
        for (int r = 0; r < 9; r++) {
            for (int c = 0; c < 6; c++) {
                cellKind[r][c] = cellKind[r][c] % 5;
            }
        }
        // Bit 0 is set only by flagConnectedA and flagConnectedB and is not cleared here. Stale
        // bits from an earlier resolve therefore stay unless the paint sync, redrawRegion or a
        // board reset has cleared them.
        for (int i1 = 0; i1 < 9; i1++) {
            if ((cellLinks[i1][0] & 2) != 0 && (visitedA[i1][0] & 1) == 0) {
                flagConnectedA(i1, 0);
            }
        }
        for (int i1 = 0; i1 < 9; i1++) {
            if ((cellLinks[i1][5] & 8) != 0 && (visitedB[i1][5] & 1) == 0) {
                flagConnectedB(i1, 5);
            }
        }
        boolean connected = false;
        for (int i1 = 0; i1 < 9; i1++) {
            // Chains are seeded from column 0 only. A cell flagged both ways that cannot be
            // reached from such a seed through other such cells stays out of the chain.
            if ((visitedA[i1][0] & 1) != 0 && (visitedB[i1][0] & 1) != 0 && (cellKind[i1][0] / 5) != 3) {
                flagScoringChain(i1, 0);
                connected = true;
                resolveStep = 0;
            }
        }
        if (!connected) {
            matchState = 0;
            comboLevel = 0;
        }
    }

    /**
     * Depth-first walk from a left-edge cell through pairs of facing openings, setting bit 0 and
     * tier 1. Bit 0 stops revisits, so each cell is entered once per resolve.
     */
    private void flagConnectedA(int r, int c) {
        visitedA[r][c] |= 1;
        cellKind[r][c] = cellKind[r][c] % 5 + 5;
        if (r > 0 && (cellLinks[r][c] & 1) != 0
                && (cellLinks[r - 1][c] & 4) != 0
                && (visitedA[r - 1][c] & 1) == 0) {
            flagConnectedA(r - 1, c);
        }
        if (c > 0 && (cellLinks[r][c] & 2) != 0
                && (cellLinks[r][c - 1] & 8) != 0
                && (visitedA[r][c - 1] & 1) == 0) {
            flagConnectedA(r, c - 1);
        }
        if (r < 8 && (cellLinks[r][c] & 4) != 0
                && (cellLinks[r + 1][c] & 1) != 0
                && (visitedA[r + 1][c] & 1) == 0) {
            flagConnectedA(r + 1, c);
        }
        if (c < 5 && (cellLinks[r][c] & 8) != 0
                && (cellLinks[r][c + 1] & 2) != 0
                && (visitedA[r][c + 1] & 1) == 0) {
            flagConnectedA(r, c + 1);
        }
    }

    /**
     * The same walk from the right edge, using visitedB and tier 2. Because it runs after
     * flagConnectedA, it overwrites tier 1 on cells reached both ways.
     */
    private void flagConnectedB(int r, int c) {
        visitedB[r][c] |= 1;
        cellKind[r][c] = cellKind[r][c] % 5 + 10;
        if (r > 0 && (cellLinks[r][c] & 1) != 0
                && (cellLinks[r - 1][c] & 4) != 0
                && (visitedB[r - 1][c] & 1) == 0) {
            flagConnectedB(r - 1, c);
        }
        if (c > 0 && (cellLinks[r][c] & 2) != 0
                && (cellLinks[r][c - 1] & 8) != 0
                && (visitedB[r][c - 1] & 1) == 0) {
            flagConnectedB(r, c - 1);
        }
        if (r < 8 && (cellLinks[r][c] & 4) != 0
                && (cellLinks[r + 1][c] & 1) != 0
                && (visitedB[r + 1][c] & 1) == 0) {
            flagConnectedB(r + 1, c);
        }
        if (c < 5 && (cellLinks[r][c] & 8) != 0
                && (cellLinks[r][c + 1] & 2) != 0
                && (visitedB[r][c + 1] & 1) == 0) {
            flagConnectedB(r, c + 1);
        }
    }

    /**
     * Marks tier 3 on cells flagged from both edges and spreads to any adjacent cell with both
     * flags, without checking the openings between them. The tier test stops revisits. A column-0
     * cell that opens to the left lights its row's highlight.
     */
    private void flagScoringChain(int r, int c) {
        cellKind[r][c] = cellKind[r][c] % 5 + 15;
        if (c == 0 && (cellLinks[r][0] & 2) != 0) {
            rowHighlight[r] = 1;
        }
        if (r > 0 && (visitedA[r - 1][c] & 1) != 0
                && (visitedB[r - 1][c] & 1) != 0
                && cellKind[r - 1][c] / 5 != 3) {
            flagScoringChain(r - 1, c);
        }
        if (c > 0 && (visitedA[r][c - 1] & 1) != 0
                && (visitedB[r][c - 1] & 1) != 0
                && cellKind[r][c - 1] / 5 != 3) {
            flagScoringChain(r, c - 1);
        }
        if (r < 8 && (visitedA[r + 1][c] & 1) != 0
                && (visitedB[r + 1][c] & 1) != 0
                && cellKind[r + 1][c] / 5 != 3) {
            flagScoringChain(r + 1, c);
        }
        if (c < 5 && (visitedA[r][c + 1] & 1) != 0
                && (visitedB[r][c + 1] & 1) != 0
                && cellKind[r][c + 1] / 5 != 3) {
            flagScoringChain(r, c + 1);
        }
    }

    /**
     * Moves every flow head one phase. Phase 0 steps each head half a cell and checks the cell it
     * enters. Leaving the board ends the head, and leaving past the right edge also scores the
     * row. An empty cell, a non-chain cell or a missing entry opening also ends it. Otherwise the
     * cell is marked and its item fires. Phase 1 splits the head into the cell's other openings,
     * scores comboLevel, records the cell for undo and drains it.
     */
    private void advanceFlow() {
        int placeIdx = 0;
        int size = flowHeads.size();
        int[] toDelete = new int[size];
        for (int idx = 0; idx < size; ++idx) {
            matchTemp = (int[]) flowHeads.elementAt(idx);
            int prevDir = matchTemp[2];
            int prevY = matchTemp[0];
            int prevX = matchTemp[1];
            // The head's drawn frame cycles 25..28.
            matchTemp[3] = 25 + (matchTemp[3] - 25 + 1) % 4;
            int prevFrame = matchTemp[3];
            // A head moves on phase 0 only. slideOffset gives the row and column step for its
            // direction.
            if (movePhase != 1) {
                matchTemp[0] = matchTemp[0] + slideOffset(prevDir, 4);
                matchTemp[1] = matchTemp[1] + slideOffset(prevDir, 5);
            }
            int cellRow = matchTemp[0] / 2;
            int cellCol = matchTemp[1] / 2;
            // The clamped position differs from the head's own only when the head has left the
            // board.
            int effY = matchTemp[0] < 0 ? 0 : matchTemp[0];
            if (effY >= 18) {
                effY = 17;
            }
            int effX = matchTemp[1] < 0 ? 0 : matchTemp[1];
            // Passing column 5 means the flow reached this row's right edge. The exit pays 10 *
            // (slot + 1) * comboLevel in timed mode and 10 * 2^slot * comboLevel in coin mode, so
            // slot 2 at combo 1 gives 30 or 40. The slot animations start only while the row is
            // not already sliding.
            if (effX >= 12) {
                effX = 11;
                slotState[cellRow][1] = 1;
                int scoreBonus = 0;
                if ((modeFlags & 1) != 0) {
                    scoreBonus = 10 * (slotState[cellRow][0] + 1) * comboLevel;
                } else if ((modeFlags & 2) != 0) {
                    scoreBonus = 10 * (1 << slotState[cellRow][0]) * comboLevel;
                }
                score += scoreBonus;
                roundPoints += scoreBonus;
                if (slotSliding[cellRow] != 1) {
                    slotSliding[cellRow] = 1;
                    slidingCount++;
                    slideSteps[cellRow] = 0;
                    fallingTemp = new int[3];
                    fallingTemp[0] = 41;
                    fallingTemp[1] = cellRow;
                    fallingTemp[2] = -1;
                    fallingSprites.addElement(fallingTemp);
                    textTemp = new int[4];
                    textTemp[0] = hudPositions[2][0];
                    textTemp[1] = boardTop + (cellRow * 26) + 0;
                    textTemp[2] = slotState[cellRow][0];
                    textTemp[3] = -1;
                    floatingTexts.addElement(textTemp);
                    effectTemp = new int[7];
                    effectTemp[0] = 11;
                    effectTemp[2] = 182;
                    effectTemp[1] = boardTop + (26 * cellRow);
                    effectTemp[3] = 0;
                    effectTemp[6] = scoreBonus;
                    effectTemp[4] = -16;
                    effectTemp[5] = effectTemp[1];
                    effects.addElement(effectTemp);
                }
            }
            // A head off the board empties the clamped cell, which is the one it just drained, and
            // ends.
            if (effY != matchTemp[0] || effX != matchTemp[1]) {
                cellKind[effY / 2][effX / 2] = -1;
                toDelete[placeIdx++] = idx;
                continue;
            }
            if (cellKind[cellRow][cellCol] == -1) {
                toDelete[placeIdx++] = idx;
                continue;
            }
            // Flows follow chain cells (tier 3) only.
            if (cellKind[cellRow][cellCol] / 5 != 3) {
                toDelete[placeIdx++] = idx;
                continue;
            }
            if ((visitedA[cellRow][cellCol] & 2) == 0) {
                visitedA[cellRow][cellCol] |= 2;
            }
            if ((visitedB[cellRow][cellCol] & 2) == 0) {
                visitedB[cellRow][cellCol] |= 2;
            }
            if (movePhase != 1) {
                boolean branchFound = false;
                // Entering needs an opening on the entry side: direction d enters through opening
                // bit 1 << d. A head moving down enters through the up opening, one moving right
                // through the left opening, and so on.
                if (prevDir == 0 ? (cellLinks[cellRow][cellCol] & 1) != 0 : prevDir == 1 ? (cellLinks[cellRow][cellCol] & 2) != 0 : prevDir == 2 ? (cellLinks[cellRow][cellCol] & 4) != 0 : prevDir == 3 && (cellLinks[cellRow][cellCol] & 8) != 0)
                {
                    branchFound = true;
                }
                if (branchFound) {
                    flowHeads.setElementAt(matchTemp, idx);
                    if ((modeFlags & 4) != 0 && cellItem[cellRow][cellCol] != -1) {
                        triggerItem(cellRow, cellCol);
                        cellItem[cellRow][cellCol] = -1;
                    }
                } else {
                    toDelete[placeIdx++] = idx;
                }
                spawnBurst(0, 26 + (prevX * 26) / 2, boardTop + ((prevY * 26) / 2));
                continue;
            }
            // Phase 1 makes one new head per opening other than the entry one. The first replaces
            // this head in place and the rest are appended. The loop stops at the original size,
            // so appended heads first move on the next call.
            boolean branchFound = false;
            if ((cellLinks[cellRow][cellCol] & 1) != 0 && prevDir != 0) {
                matchTemp = new int[4];
                matchTemp[2] = 2;
                matchTemp[0] = prevY - 1;
                matchTemp[1] = prevX;
                matchTemp[3] = prevFrame;
                flowHeads.setElementAt(matchTemp, idx);
                branchFound = true;
            }
            if ((cellLinks[cellRow][cellCol] & 2) != 0 && prevDir != 1) {
                matchTemp = new int[4];
                matchTemp[2] = 3;
                matchTemp[0] = prevY;
                matchTemp[1] = prevX - 1;
                matchTemp[3] = prevFrame;
                if (branchFound) {
                    flowHeads.addElement(matchTemp);
                } else {
                    flowHeads.setElementAt(matchTemp, idx);
                    branchFound = true;
                }
            }
            if ((cellLinks[cellRow][cellCol] & 4) != 0 && prevDir != 2) {
                matchTemp = new int[4];
                matchTemp[2] = 0;
                matchTemp[0] = prevY + 1;
                matchTemp[1] = prevX;
                matchTemp[3] = prevFrame;
                if (branchFound) {
                    flowHeads.addElement(matchTemp);
                } else {
                    flowHeads.setElementAt(matchTemp, idx);
                    branchFound = true;
                }
            }
            if ((cellLinks[cellRow][cellCol] & 8) != 0 && prevDir != 3) {
                matchTemp = new int[4];
                matchTemp[2] = 1;
                matchTemp[0] = prevY;
                matchTemp[1] = prevX + 1;
                matchTemp[3] = prevFrame;
                if (branchFound) {
                    flowHeads.addElement(matchTemp);
                } else {
                    flowHeads.setElementAt(matchTemp, idx);
                    branchFound = true;
                }
            }
            // A cell with no other opening ends its head, but the cell is still drained.
            if (branchFound) {
                score += 1 * comboLevel;
                roundPoints += 1 * comboLevel;
            } else {
                toDelete[placeIdx++] = idx;
            }
            // The cell's kind and rotation go onto undoStack before it is emptied, so saveGame can
            // put it back if the level is left mid-flow.
            undoRecord = new int[4];
            undoRecord[0] = cellRow;
            undoRecord[1] = cellCol;
            undoRecord[2] = cellKind[cellRow][cellCol];
            undoRecord[3] = cellRotation[cellRow][cellCol];
            undoStack.addElement(undoRecord);
            spawnBurst(0, 26 + (prevX * 26) / 2, boardTop + ((prevY * 26) / 2));
            cellKind[cellRow][cellCol] = -1;
            sprites.drawFrame(bufferGraphics, (cellRow + cellCol) % 2 == 0 ? 42 : 43, 26 + (cellCol * 26), boardTop + (cellRow * 26));
        }
        // Removing from the highest recorded index down keeps the lower indices valid, since they
        // were recorded in ascending order.
        --placeIdx;
        if (placeIdx >= 0) {
            for (int idx = placeIdx; idx >= 0; idx--) {
                flowHeads.removeElementAt(toDelete[idx]);
            }
        }
        movePhase = (movePhase + 1) % 2;
    }

    /**
     * Step for a direction on one axis: axis 4 is the half-row and axis 5 the half-column.
     * Direction 0 goes down, 1 right, 2 up and 3 left. For example, slideOffset(2, 4) is -1 and
     * slideOffset(2, 5) is 0.
     */
    private static int slideOffset(int dirCode, int axisCode) {
        switch (dirCode) {
            case 0: {
                if (axisCode == 4) {
                    return 1;
                }
                break;
            }
            case 1: {
                if (axisCode == 5) {
                    return 1;
                }
                break;
            }
            case 2: {
                if (axisCode == 4) {
                    return -1;
                }
                break;
            }
            case 3: {
                if (axisCode == 5) {
                    return -1;
                }
                break;
            }
        }
        return 0;
    }

    /**
     * Moves each sliding slot image 5 px per frame from slideLimit until it passes the slot column
     * at x 181. For example, on a 240 px wide screen it starts at 250 and stops after 14 steps,
     * since 250 - 70 = 180.
     */
    private void slideSlots() {
        if (slidingCount == 0) {
            return;
        }
        for (int idx = 0; idx < 9; ++idx) {
            if (slotSliding[idx] != 1) {
                continue;
            }
            if (slideLimit + slideSteps[idx] * -5 < hudPositions[2][0]) {
                slotSliding[idx] = 0;
                slidingCount--;
                continue;
            }
            slideSteps[idx]++;
        }
    }

    /**
     * Each record ticks once per frame. It is dropped once its t² fall exceeds the distance from
     * its y to the screen bottom plus 26 px.
     */
    private void updateFloatingTexts() {
        if (floatingTexts != null && floatingTexts.size() > 0) {
            int placeIdx = 0;
            int[] toDelete = new int[floatingTexts.size()];
            for (int idx = 0; idx < floatingTexts.size(); ++idx) {
                this.textTemp = (int[]) floatingTexts.elementAt(idx);
                int yPos = this.textTemp[1];
                ++this.textTemp[3];
                if (this.textTemp[3] * this.textTemp[3] * 1 < GameUtil.screenHeight - yPos + 26) {
                    floatingTexts.setElementAt(this.textTemp, idx);
                    continue;
                }
                toDelete[placeIdx++] = idx;
            }
            --placeIdx;
            if (placeIdx >= 0) {
                for (int idx = placeIdx; idx >= 0; idx--) {
                    floatingTexts.removeElementAt(toDelete[idx]);
                }
            }
        }
    }

    /**
     * Fires the item on a cell that a flow head has just entered, after repainting the cell into
     * the buffer without its item. Item 5 is re-rolled first: timed mode draws from the pool, and
     * coin mode from itemChoices, which can give 5 again and repeat the loop.
     */
    private void triggerItem(int r, int c) {
        while (cellItem[r][c] == 5) {
            if ((modeFlags & 1) != 0) {
                cellItem[r][c] = nextItemType();
                continue;
            }
            if ((modeFlags & 2) != 0) {
                cellItem[r][c] = nextBonusType();
            }
        }
        sprites.drawFrame(bufferGraphics, (r + c) % 2 == 0 ? 42 : 43, 26 + (c * 26), boardTop + (r * 26));
        sprites.drawFrameTransformed(bufferGraphics, cellKind[r][c], 26 + c * 26, boardTop + r * 26, rotationTransform(cellRotation[r][c]));
        switch (cellItem[r][c]) {
            // Item 3 empties the 3 x 3 block around the cell, for 2 points per emptied cell. Cells
            // marked by the flow in both maps, the trigger cell among them, only lose their item.
            case 3: {
                for (int i1 = r - 1; i1 <= r + 1; i1++) {
                    for (int j1 = c - 1; j1 <= c + 1; j1++) {
                        if (i1 < 0 || i1 >= 9 || j1 < 0 || j1 >= 6) continue;
                        if ((visitedA[i1][j1] & 2) != 0 && (visitedB[i1][j1] & 2) != 0) {
                            cellItem[i1][j1] = -1;
                            continue;
                        }
                        if (cellKind[i1][j1] == -1) continue;
                        cellKind[i1][j1] = -1;
                        cellItem[i1][j1] = -1;
                        score += 2;
                        roundPoints += 2;
                        sprites.drawFrame(bufferGraphics, (i1 + j1) % 2 == 0 ? 42 : 43,
                            26 + (j1 * 26), boardTop + (i1 * 26));
                    }
                }
                markerTemp = new int[3];
                markerTemp[0] = r;
                markerTemp[1] = c;
                markerTemp[2] = 0;
                markers.addElement(markerTemp);
                return;
            }
            // Item 4 drops the cell to tier 0 and clears its marks. On the next phase,
            // advanceFlow's tier check ends this head and the cell is not drained.
            case 4: {
                cellKind[r][c] = cellKind[r][c] % 5;
                visitedA[r][c] = 0;
                visitedB[r][c] = 0;
                redrawRegion(r, c, 1, 1);
                return;
            }
            // Items without their own case (0, 1, 2, 6, 7, 8) fly to their HUD counter, chosen by
            // itemGroup, and pay off in updateEffects. Java matches case labels by value, so this
            // default still covers only those.
            default: {
                effectTemp = new int[7];
                effectTemp[0] = cellItem[r][c];
                effectTemp[1] = boardTop + (26 * r);
                effectTemp[2] = 26 + (26 * c);
                effectTemp[3] = 0;
                effectTemp[6] = itemGroup(cellItem[r][c]);
                effectTemp[4] = hudPositions[itemGroup(cellItem[r][c])][0];
                effectTemp[5] = hudPositions[itemGroup(cellItem[r][c])][1];
                effects.addElement(effectTemp);
                break;
            }
            // Item 9 empties the cell's whole row and column, for 2 points per cell, sparing
            // flow-marked cells, and plays the beam animation.
            case 9: {
                for (int i1 = 0; i1 < 9; i1++) {
                    if (((visitedA[i1][c] & 2) != 0 && (visitedB[i1][c] & 2) != 0) || cellKind[i1][c] == -1) continue;
                    cellKind[i1][c] = -1;
                    cellItem[i1][c] = -1;
                    score += 2;
                    roundPoints += 2;
                    sprites.drawFrame(bufferGraphics, (i1 + c) % 2 == 0 ? 42 : 43,
                        26 + (c * 26), boardTop + (i1 * 26));
                }
                for (int i1 = 0; i1 < 6; i1++) {
                    if (((visitedA[r][i1] & 2) != 0 && (visitedB[r][i1] & 2) != 0) || cellKind[r][i1] == -1) continue;
                    cellKind[r][i1] = -1;
                    cellItem[r][i1] = -1;
                    score += 2;
                    roundPoints += 2;
                    sprites.drawFrame(bufferGraphics, (r + i1) % 2 == 0 ? 42 : 43,
                        26 + (i1 * 26), boardTop + (r * 26));
                }
                sparkleTemp = new int[3];
                sparkleTemp[0] = r;
                sparkleTemp[1] = c;
                sparkleTemp[2] = 0;
                sparkles.addElement(sparkleTemp);
                return;
            }
            // Item 10 sends every item on the board, this one included, flying to this cell and
            // removes them. Each pays applyReward for its own type on arrival, and any of type 10
            // then rises off the top of the screen.
            case 10: {
                for (int i1 = 0; i1 < 9; i1++) {
                    for (int j1 = 0; j1 < 6; j1++) {
                        if (cellItem[i1][j1] == -1) continue;
                        this.effectTemp = new int[7];
                        this.effectTemp[0] = cellItem[i1][j1];
                        this.effectTemp[1] = boardTop + (26 * i1);
                        this.effectTemp[2] = 26 + (26 * j1);
                        this.effectTemp[3] = 0;
                        this.effectTemp[6] = i1 == r & j1 == c ? 6 : -1;
                        this.effectTemp[4] = 26 + (26 * c);
                        this.effectTemp[5] = boardTop + (26 * r);
                        effects.addElement(this.effectTemp);
                        cellItem[i1][j1] = -1;
                    }
                }
                return;
            }
        }
    }

    /**
     * Pays an item that has reached its target. Types 0, 1 and 2 give 1, 2 and 5 power points.
     * Type 6 adds 10 s of frames, up to the 120 s cap. Type 7 pauses the clock for 10 s of frames.
     * Type 8 adds a coin, up to 999. Type 10 sends a copy of itself from its arrival point
     * straight up to y -26, and the copy's own arrival stops there.
     */
    private void applyReward(int itemType) {
        switch (itemType) {
            case 2: {
                powerPoints += 5;
                return;
            }
            case 1: {
                powerPoints += 2;
                return;
            }
            case 0: {
                powerPoints += 1;
                return;
            }
            case 6: {
                // For example, with a 50 ms frame this adds 200 frames, capped at 2400.
                timeLeft += 1000 / GameUtil.frameMillis * 10;
                if (timeLeft <= 120000 / GameUtil.frameMillis) break;
                timeLeft = 120000 / GameUtil.frameMillis;
                return;
            }
            case 7: {
                slowTimer = 1000 / GameUtil.frameMillis * 10;
                return;
            }
            case 8: {
                ++coins;
                if (coins <= 999) return;
                coins = 999;
                return;
            }
            case 10: {
                if (this.effectTemp[5] == -26) {
                    return;
                }
                int[] followUp = new int[7];
                followUp[0] = 10;
                followUp[1] = this.effectTemp[5];
                followUp[2] = this.effectTemp[4];
                followUp[3] = 0;
                followUp[6] = -1;
                followUp[4] = followUp[2];
                followUp[5] = -26;
                effects.addElement(followUp);
                this.effectTemp[6] = -1;
            }
        }
    }

    /**
     * Index into hudPositions that an item flies to: power items use 1, coins 3 and clock items 4.
     * Other types get -1.
     */
    private static int itemGroup(int itemType) {
        switch (itemType) {
            case 0:
            case 1:
            case 2: {
                return 1;
            }
            case 8: {
                return 3;
            }
            case 6:
            case 7: {
                return 4;
            }
        }
        return -1;
    }

    /**
     * Steps every flying item. On arrival (after step 10, or at once in state 3) it acts on field
     * 6: 2 upgrades a slot, 0 turns a power item into score, and anything else goes to
     * applyReward. Finished entries are removed from the highest index down.
     */
    private void updateEffects() {
        int placeIdx = 0;
        int totalCount = effects.size();
        if (totalCount == 0) {
            return;
        }
        int[] toDelete = new int[totalCount];
        for (int idx = 0; idx < totalCount; ++idx) {
            this.effectTemp = (int[]) effects.elementAt(idx);
            if (++this.effectTemp[3] <= 10 && screenState != 3) {
                effects.setElementAt(this.effectTemp, idx);
                continue;
            }
            int targetY = this.effectTemp[5];
            if (this.effectTemp[6] == 2) {
                // The target row is recovered from the target y; for example, boardTop + 78 gives
                // row 3.
                int slotIdx = (targetY - hudPositions[2][1]) / 26;
                slotState[slotIdx][1] = 0;
                // The upgrade caps at level 4. In coin mode it needs more than 2 coins and costs 2
                // on arrival; without them the effect is dropped and the slot stays as it was.
                if ((modeFlags & 2) == 0 || coins > 2) {
                    if (++slotState[slotIdx][0] > 4) {
                        slotState[slotIdx][0] = 4;
                    } else {
                        if ((modeFlags & 2) != 0) {
                            coins -= 2;
                        }
                        if (slotSliding[slotIdx] != 1) {
                            slidingCount++;
                            slotSliding[slotIdx] = 1;
                            slideSteps[slotIdx] = 0;
                            fallingTemp = new int[3];
                            fallingTemp[0] = 41;
                            fallingTemp[1] = slotIdx;
                            fallingTemp[2] = -1;
                            fallingSprites.addElement(fallingTemp);
                            textTemp = new int[4];
                            textTemp[0] = hudPositions[2][0];
                            textTemp[1] = boardTop + (slotIdx * 26) + 0;
                            textTemp[2] = slotState[slotIdx][0] - 1;
                            textTemp[3] = -1;
                            floatingTexts.addElement(textTemp);
                        }
                    }
                } else {
                    toDelete[placeIdx++] = idx;
                    continue;
                }
            } else if(this.effectTemp[6] == 0) {
                // Power items 0, 1 and 2 score 5, 10 and 25. Each arrival starts the next item
                // while power points remain, so the points drain one item at a time.
                switch (this.effectTemp[0]) {
                    case 1: {
                        score += 10;
                        roundPoints += 10;
                        break;
                    }
                    case 0: {
                        score += 5;
                        roundPoints += 5;
                        break;
                    }
                    case 2: {
                        score += 25;
                        roundPoints += 25;
                        break;
                    }
                }
                if (powerPoints > 0 && screenState != 3) {
                    spawnPowerItem();
                }
            } else {
                applyReward(this.effectTemp[0]);
            }
            toDelete[placeIdx++] = idx;
            // Arrival bursts are skipped for kinds 4, -1 and 2.
            if (this.effectTemp[6] != 4 && this.effectTemp[6] != -1
                && this.effectTemp[6] != 2) {
                spawnBurst(1, this.effectTemp[4] + 5, this.effectTemp[5] + 5);
            }
        }
        --placeIdx;
        if (placeIdx >= 0) {
            for (int idx = placeIdx; idx >= 0; idx--) {
                effects.removeElementAt(toDelete[idx]);
            }
        }
    }

   /**
    * Moves each popup 5 px right and 5 px up per frame from x 190, leaving a trail of bursts. Once
    * it is past the right edge it ends in a firework. Its shape is the row's slot level in timed
    * mode, or a random one of the first min(level, 4) shapes in coin mode.
    */
   private void updatePopups() {
       int placeIdx = 0;
       int totalCount = fallingSprites.size();
       if (totalCount == 0) {
           return;
       }
       int[] toDelete = new int[totalCount];
       for (int idx = 0; idx < totalCount; ++idx) {
           fallingTemp = (int[]) fallingSprites.elementAt(idx);
           int frameIndex = fallingTemp[0];
           fallingTemp[0] = frameIndex + (1 + frameIndex - 58 - 36) % 1;
           int rowIndex = fallingTemp[1];
           int tick = ++fallingTemp[2];
           spawnBurst(0, 190 + 5 * tick + 5, boardTop + (rowIndex + 1) * 26 - 5 * tick - 12);
           if (190 + 5 * tick > GameUtil.screenWidth) {
               toDelete[placeIdx++] = idx;
               if ((modeFlags & 1) != 0) {
                   emitShape(getShape(slotState[rowIndex][0]));
               } else if ((modeFlags & 2) != 0) {
                   int tier = level > 4 ? 4 : level;
                   emitShape(getShape(GameUtil.randomInt(0, tier - 1)));
               }
           } else {
               fallingSprites.setElementAt(fallingTemp, idx);
           }
       }
       --placeIdx;
       if (placeIdx >= 0) {
           for (int idx = placeIdx; idx >= 0; idx--) {
               fallingSprites.removeElementAt(toDelete[idx]);
           }
       }
   }

   /**
    * Drops the surviving cells of each column to the bottom after a flow. Kept cells are refilled
    * from row 8 upward with start row = old row, so each falls the size of its gap, and items
    * travel with them. The top rows are emptied, and every row at or above the lowest gap gets a
    * fresh fall with a delay of its column. The buffer board is then blanked, since each cell is
    * drawn again when it lands.
    */
   private void collapseColumns() {
       int copyIdx = 0;
       int gap = 0;
       for (int c = 0; c < 6; c++) {
           // The bottom-up scan counts empty cells in emptyCount and copies kept cells
           // bottom-first along with their old row.
           for (int r = 8; r >= 0; r--) {
               if (cellKind[r][c] == -1) {
                   ++emptyCount[c];
               } else {
                   columnSnapshot[copyIdx][c][0] = cellKind[r][c] % 5;
                   columnSnapshot[copyIdx++][c][1] = cellRotation[r][c];
                   columnSnapshot[copyIdx - 1][c][2] = r;
               }
               visitedA[r][c] = 0;
               visitedB[r][c] = 0;
           }
           // gap is the lowest empty row, or -1 if the column had none.
           gap = -1;
           for (int r = 8; r >= 0; r--) {
               if (cellKind[r][c] == -1) {
                   gap = r;
                   break;
               }
           }
           int sIdx = 0;
           for (int r = 8; r > emptyCount[c] - 1; r--) {
               cellAnim[r][c][3] = columnSnapshot[sIdx][c][2];
               cellAnim[r][c][4] = r;
               cellKind[r][c] = columnSnapshot[sIdx][c][0];
               cellRotation[r][c] = columnSnapshot[sIdx++][c][1];
               cellLinks[r][c] = getPipeMask(cellKind[r][c], cellRotation[r][c]);
               cellAnim[r][c][0] = 1;
               if ((modeFlags & 4) != 0) {
                   // Items move with their cell. The old row is never below the new one and rows
                   // are written bottom up, so the source item is read before it is overwritten.
                   cellItem[r][c] = cellItem[cellAnim[r][c][3]][c];
               }
           }
           // The top emptyCount rows become empty and start that many rows above their place.
           // With 2 empties, rows 0 and 1 start at -2 and -1.
           for (int r = emptyCount[c] - 1; r >= 0; r--) {
               cellAnim[r][c][3] = r - emptyCount[c];
               cellAnim[r][c][4] = r;
               cellKind[r][c] = -1;
               cellRotation[r][c] = -1;
               cellLinks[r][c] = 0;
               cellAnim[r][c][0] = 0;
               cellItem[r][c] = -1;
           }
           // Only rows from the lowest gap up get a fresh fall. Rows below it have start equal to
           // target and so no distance to fall.
           for (int r = gap; r >= 0; r--) {
               cellAnim[r][c][1] = 0;
               cellAnim[r][c][2] = r * 0 + c * 1;
           }
           emptyCount[c] = 0;
           // Clears the snapshot kinds and rotations for the next column. The row field is
           // rewritten before it is read again.
           for (int r = 0; r < 9; r++) {
               columnSnapshot[r][c][0] = 0;
               columnSnapshot[r][c][1] = 0;
           }
           copyIdx = 0;
       }
       for (int r = 0; r < 9; r++) {
           for (int c = 0; c < 6; c++) {
               sprites.drawFrame(bufferGraphics, (r + c) % 2 == 0 ? 42 : 43,
                   26 + (c * 26), boardTop + (r * 26));
           }
       }
   }

   /**
    * Sprite transform for a rotation. Rotation 1 is TRANS_ROT270, a quarter turn counterclockwise,
    * matching getPipeMask's openings. Any other value, such as -1, draws unrotated.
    */
   private static int rotationTransform(int rotation) {
       switch (rotation) {
           case 0: return Sprite.TRANS_NONE;
           case 1: return Sprite.TRANS_ROT270;
           case 2: return Sprite.TRANS_ROT180;
           case 3: return Sprite.TRANS_ROT90;
       }
       return Sprite.TRANS_NONE;
   }

   /**
    * Launches slot upgrades that fly to random slots and take effect in updateEffects. A targeted
    * slot gets state 2, so it is not picked twice.
    */
   private void spendPoints() {
       if ((modeFlags & 1) != 0) {
           // spend power points on slot upgrades
           if (powerPoints < 5) {
               return;
           }
           // Every 5 power points buy one upgrade, limited to the number of slots below level 4.
           // For example, 17 points with 9 such slots buy 3 upgrades and leave 2 points.
           int tiles = powerPoints / 5;
           int freeSlots = 9;
           for (int slot = 0; slot < 9; ++slot) {
               if (slotState[slot][0] != 4) continue;
               freeSlots--;
           }
           if (freeSlots == 0) {
               return;
           }
           if (tiles > freeSlots) {
               powerPoints -= 5 * freeSlots;
               tiles = freeSlots;
           } else {
               powerPoints -= 5 * tiles;
           }
           int filled = 0;
           while (filled < tiles) {
               int low = 0;
               while (true) {
                   int pick = GameUtil.randomInt(low, 8);
                   if (slotState[pick][1] != 2 && slotState[pick][0] != 4) {
                       slotState[pick][1] = 2;
                       effectTemp = new int[7];
                       effectTemp[0] = 2;
                       effectTemp[6] = 2;
                       effectTemp[2] = hudPositions[1][0];
                       effectTemp[1] = hudPositions[1][1];
                       effectTemp[3] = 0;
                       effectTemp[4] = hudPositions[2][0];
                       effectTemp[5] = hudPositions[2][1] + (26 * pick);
                       effects.addElement(effectTemp);
                       ++filled;
                       break;
                   }
                   low = 0;
               }
           }
       } else if ((modeFlags & 2) != 0) {
           // spend coins on a single slot upgrade
           if (coins <= 2) {
               return;
           }
           // Coin mode launches one upgrade, counting only slots that are neither maxed nor
           // already targeted. The 2-coin price is taken when the upgrade lands.
           int freeSlots = 9;
           for (int i2 = 0; i2 < 9; ++i2) {
               if (slotState[i2][1] != 2 && slotState[i2][0] != 4) continue;
               freeSlots--;
           }
           if (freeSlots == 0) {
               return;
           }
           int low = 0;
           while (true) {
               int pick = GameUtil.randomInt(low, 8);
               if (slotState[pick][1] != 2 && slotState[pick][0] != 4) {
                   slotState[pick][1] = 2;
                   effectTemp = new int[7];
                   effectTemp[0] = 8;
                   effectTemp[6] = 2;
                   effectTemp[2] = hudPositions[3][0];
                   effectTemp[1] = hudPositions[3][1];
                   effectTemp[3] = 0;
                   effectTemp[4] = hudPositions[2][0];
                   effectTemp[5] = hudPositions[2][1] + (26 * pick);
                   effects.addElement(effectTemp);
                   return;
               }
               low = 0;
           }
       }
   }

    /**
     * Offset of an item image: four frames per item type, with animPhase selecting one. Callers
     * add 47.
     */
    private static int frameFor(int idx) {
        return 4 * idx + animPhase;
    }

    // Slides an overlay frame in, holds it and slides it out; false once it is gone.
    private boolean updateTransition(int msgId) {
        if (transitionState == -1) {
            return false;
        }
        int width = numberFont.frameWidth(msgId);
        int centerX = (GameUtil.screenWidth - width) / 2;
        if (msgId == 15 && comboLevel > 0) {
            comboDisplay = comboLevel;
        }
        switch (transitionState) {
            case 0: {
                // Slide in: x = endX - width - (steps - t)², which reaches centerX when
                // transitionTimer reaches steps.
                int endX = centerX + width;
                int steps = FixedMath.sqrt(endX << 8) >> 8;
                if (++transitionTimer > steps) {
                    transitionTimer = steps;
                    transitionState = 1;
                }
                transitionX = -width + endX - 1 * (steps - transitionTimer) * (steps - transitionTimer);
                return true;
            }
            case 1: {
                transitionX = centerX;
                // Hold: the combo overlay (15) leaves when comboTimer runs down to 1. Overlays 12
                // and 14 never leave from here; others leave on key 327712.
                if (msgId == 15 ? --comboTimer <= 1 : msgId != 12 && msgId != 14 && GameDevice.isHeld(327712)) {
                    transitionState = 2;
                    transitionTimer = 0;
                }
                return true;
            }
            case 2: {
                // Slide out: x = centerX + t². distance equals the gap from centerX to the right
                // edge, since centerX + (width + screenWidth) / 2 = screenWidth up to rounding.
                int distance = (width + GameUtil.screenWidth) / 2;
                int steps = FixedMath.sqrt(distance << 8) >> 8;
                if (++transitionTimer > steps + 1) {
                    transitionState = -1;
                    // Zeroing comboTimer stops update and paint from running the combo overlay.
                    if (msgId == 15) {
                        comboTimer = 0;
                    }
                    return false;
                }
                transitionX = centerX + 1 * transitionTimer * transitionTimer;
                return true;
            }
        }
        return false;
    }

    /**
     * Redraws the bar: blanks the 5 x 184 area, draws the chosen gauge image, then blanks
     * everything below the current length, so only the first pixel rows from the top stay visible.
     */
    private void drawGauge(int frame) {
        if ((modeFlags & 2) != 0) {
            return;
        }
        int rawGauge = timeLeft * GameUtil.frameMillis / 1000;
        int pixel = rawGauge * 184 / 120;
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(hudPositions[4][0], hudPositions[4][1], 5, 184);
        sprites.drawFrame(bufferGraphics, frame, hudPositions[4][0], hudPositions[4][1]);
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(hudPositions[4][0], hudPositions[4][1] + pixel, 5, 184 - pixel);
    }

    /**
     * The gauge length is 184 * (timeLeft * GameUtil.frameMillis / 1000) / 120 px, so 60 gives 92.
     * The image is redrawn only when its frame changes (93 slowed, 92 at 61 px or less, 91
     * otherwise) or when the bar grows. The blank part below is redrawn on any change.
     */
    private void updateGauge() {
        if ((modeFlags & 2) == 0) {
            int rawGauge = timeLeft * GameUtil.frameMillis / 1000;
            int pixel = 184 * rawGauge / 120;
            if (slowTimer > 0) {
                if (lastGaugeFrame != 93 || pixel > lastGauge) {
                    drawGauge(93);
                    lastGaugeFrame = 93;
                    rawGauge = pixel;
                    int xPos = hudPositions[4][0] + 2;
                    int yPos = hudPositions[4][1] - 8;
                    // Places a burst every 10 px down the bar while the clock is slowed; a 55 px
                    // bar gets 6 bursts.
                    for (int tick = 0; tick * 10 < rawGauge; ++tick) {
                        yPos += 10;
                        spawnBurst(4, xPos, yPos);
                    }
                }
            } else if (pixel <= 61 && lastGaugeFrame != 92) {
                lastGaugeFrame = 92;
                drawGauge(92);
                rawGauge = pixel - 10;
                int xPos = hudPositions[4][0] + 2;
                int yPos = hudPositions[4][1] - 8;
                for (int tick = 0; tick * 10 < rawGauge; ++tick) {
                    yPos += 10;
                    spawnBurst(2, xPos, yPos);
                }
            } else if (pixel > 61 && lastGaugeFrame != 91) {
                lastGaugeFrame = 91;
                drawGauge(91);
            } else if (pixel > lastGauge) {
                drawGauge(lastGaugeFrame);
            }
            if (pixel != lastGauge) {
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(hudPositions[4][0], hudPositions[4][1] + pixel, 5, 184 - pixel);
            }
            lastGauge = pixel;
            // The gauge marker animates only while the clock is running.
            if (slowTimer <= 0) {
                markerPhase = ++markerPhase % 4;
            }
        }
    }

    /**
     * Builds a fresh message box with the level's text. State 6 waits for it to finish.
     */
    private void showMessage(int key) {
        GameUtil.setFontSize(Font.SIZE_SMALL);
        this.messageBox = new MessageBox(0, 156, 208, -1, -16777216, -14671840, 0);
        this.messageBox.setText(this.messages[key]);
        this.messageBox.holdTime = 3;
    }

    /**
     * Draws four result labels into the buffer at board rows 1, 3, 5 and 7, with roundPoints,
     * bestStreak, comboCount and maxCombo written on the same rows.
     */
    private void drawResults() {
        this.sprites.drawRegion(this.bufferGraphics, 107, 29, boardTop + 26, 156, 26, 0, 6);
        this.sprites.drawRegion(this.bufferGraphics, 108, 29, boardTop + 78, 156, 26, 0, 6);
        this.sprites.drawRegion(this.bufferGraphics, 109, 29, boardTop + 130, 156, 26, 0, 6);
        this.sprites.drawRegion(this.bufferGraphics, 110, 29, boardTop + 182, 156, 26, 0, 6);
        GameUtil.drawAlignedSpriteText(this.bufferGraphics, this.numberFont, '0', 1, new StringBuffer().append("").append(roundPoints).toString(), 26, boardTop + 26, 153, 26, 10);
        GameUtil.drawAlignedSpriteText(this.bufferGraphics, this.numberFont, '0', 1, new StringBuffer().append("").append(bestStreak).toString(), 26, boardTop + 78, 153, 26, 10);
        GameUtil.drawAlignedSpriteText(this.bufferGraphics, this.numberFont, '0', 1, new StringBuffer().append("").append(comboCount).toString(), 26, boardTop + 130, 153, 26, 10);
        GameUtil.drawAlignedSpriteText(this.bufferGraphics, this.numberFont, '0', 1, new StringBuffer().append("").append(maxCombo).toString(), 26, boardTop + 182, 153, 26, 10);
    }

    /**
     * Turns the largest affordable power item into a flying score item: 5 points make type 2, 2
     * points type 1 and 1 point type 0. With no points it does nothing. Each arrival calls this
     * again, so 8 points go 5, 2, 1 and score 25 + 10 + 5.
     */
    private void spawnPowerItem() {
        effectTemp = new int[7];
        if (powerPoints >= 5) {
            powerPoints -= 5;
            effectTemp[0] = 2;
        } else if (powerPoints >= 2) {
            powerPoints -= 2;
            effectTemp[0] = 1;
        } else {
            if (powerPoints < 1) {
                return;
            }
            powerPoints -= 1;
            effectTemp[0] = 0;
        }
        effectTemp[6] = 0;
        effectTemp[2] = hudPositions[1][0];
        effectTemp[1] = hudPositions[1][1];
        effectTemp[3] = 0;
        effectTemp[4] = hudPositions[0][0];
        effectTemp[5] = hudPositions[0][1];
        effects.addElement(effectTemp);
    }

    /**
     * Stores the final score under key 7 for the name-entry step. It then zeroes the mode's stored
     * level (timed, key 2) or stored score (coin, key 390).
     */
    private static void showEndScreen() {
        int min = 0;
        int max = 0;
        GameDevice.putInt(7, score);
        if ((modeFlags & 1) != 0) {
            min = 8;
            max = 0;
        } else if ((modeFlags & 2) != 0) {
            min = 13;
            max = 5;
        }
        NameEntryCanvas.findSlot(false, 2, 5, min, max, 7, true, false);
        GameDevice.runCommand(4);
        if ((modeFlags & 1) != 0) {
            GameDevice.putInt(2, 0);
        } else if ((modeFlags & 2) != 0) {
            GameDevice.putInt(390, 0);
        }
        GameDevice.flush();
    }

    /**
     * Writes the active mode into key ranges that do not overlap, so each mode keeps its own save.
     * Timed uses 2, 28-36, 48-101 for kinds, 158-211 for rotations, 268-321 for items and 378-387.
     * Coin uses 38-46, 103-156, 213-266, 323-376 and 388-394. Cells are keyed as base + r * 6 + c.
     */
    private void saveGame() {
        if ((modeFlags & 1) != 0) {
            GameDevice.putInt(2, level);
            for (int idx = 0; idx < 9; ++idx) {
                GameDevice.putInt(28 + idx, slotState[idx][0]);
            }
            GameDevice.putInt(378, score);
            GameDevice.putInt(379, timeLeft);
            GameDevice.putInt(380, powerPoints);
            GameDevice.putInt(382, remainingGoal);
            for (int r = 0; r < 9; ++r) {
                for (int c = 0; c < 6; ++c) {
                    GameDevice.putInt(48 + r * 6 + c, cellKind[r][c]);
                    GameDevice.putInt(158 + r * 6 + c, cellRotation[r][c]);
                    GameDevice.putInt(268 + r * 6 + c, cellItem[r][c]);
                }
            }
            // Cells drained by a running flow are written back from undoStack with their kind and
            // rotation, so the board is stored as it was before the drain.
            if (undoStack.size() > 0) {
                for (int idx = 0; idx < undoStack.size(); ++idx) {
                    this.undoRecord = (int[]) undoStack.elementAt(idx);
                    int ur = this.undoRecord[0];
                    int uc = this.undoRecord[1];
                    GameDevice.putInt(48 + ur * 6 + uc, this.undoRecord[2]);
                    GameDevice.putInt(158 + ur * 6 + uc, this.undoRecord[3]);
                }
            }
            GameDevice.putInt(381, spareItems);
            GameDevice.putInt(383, roundState);
            GameDevice.putInt(384, roundPoints);
            GameDevice.putInt(385, bestStreak);
            GameDevice.putInt(386, comboCount);
            GameDevice.putInt(387, maxCombo);
        } else if ((modeFlags & 2) != 0) {
            GameDevice.putInt(388, level);
            for (int idx = 0; idx < 9; ++idx) {
                GameDevice.putInt(38 + idx, slotState[idx][0]);
            }
            GameDevice.putInt(390, score);
            GameDevice.putInt(391, coins);
            GameDevice.putInt(389, movesMade);
            for (int r = 0; r < 9; ++r) {
                for (int c = 0; c < 6; ++c) {
                    GameDevice.putInt(103 + r * 6 + c, cellKind[r][c]);
                    GameDevice.putInt(213 + r * 6 + c, cellRotation[r][c]);
                    GameDevice.putInt(323 + r * 6 + c,cellItem[r][c]);
                }
            }
            if (undoStack.size() > 0) {
                for (int idx = 0; idx < undoStack.size(); ++idx) {
                    this.undoRecord = (int[]) undoStack.elementAt(idx);
                    int ur = this.undoRecord[0];
                    int uc = this.undoRecord[1];
                    GameDevice.putInt(103 + ur * 6 + uc, this.undoRecord[2]);
                    GameDevice.putInt(213 + ur * 6 + uc, this.undoRecord[3]);
                }
            }
            GameDevice.putInt(392, supply);
            GameDevice.putInt(393, remainingGoal);
            GameDevice.putInt(394, roundState);
        }
        GameDevice.flush();
    }

    /**
     * Reads the active mode's save and rebuilds the openings from kind and rotation. Connection
     * flags start clear, so setupLevel's resolveConnections recomputes them, and any stored tier
     * is stripped there.
     */
    private void loadGame() {
        if ((modeFlags & 1) != 0) {
            score = GameDevice.getInt(378);
            level = GameDevice.getInt(2);
            for (int idx = 0; idx < 9; ++idx) {
                slotState[idx][0] = GameDevice.getInt(28 + idx);
            }
            timeLeft = GameDevice.getInt(379);
            powerPoints = GameDevice.getInt(380);
            spareItems = GameDevice.getInt(381);
            remainingGoal = GameDevice.getInt(382);
            for (int r = 0; r < 9; ++r) {
                for (int c = 0; c < 6; ++c) {
                    cellKind[r][c] = GameDevice.getInt(48 + r * 6 + c);
                    cellRotation[r][c] = GameDevice.getInt(158 + r * 6 + c);
                    cellItem[r][c] = GameDevice.getInt(268 + r * 6 + c);
                    cellLinks[r][c] = getPipeMask(cellKind[r][c], cellRotation[r][c]);
                    visitedA[r][c] = 0;
                    visitedB[r][c] = 0;
                }
            }
            roundState = GameDevice.getInt(383);
            roundPoints = GameDevice.getInt(384);
            bestStreak = GameDevice.getInt(385);
            comboCount = GameDevice.getInt(386);
            maxCombo = GameDevice.getInt(387);
        } else if ((modeFlags & 2) != 0) {
            score = GameDevice.getInt(390);
            level = GameDevice.getInt(388);
            for (int idx = 0; idx < 9; ++idx) {
                slotState[idx][0] = GameDevice.getInt(38 + idx);
            }
            coins = GameDevice.getInt(391);
            movesMade = GameDevice.getInt(389);
            supply = GameDevice.getInt(392);
            remainingGoal = GameDevice.getInt(393);
            for (int r = 0; r < 9; ++r) {
                for (int c = 0; c < 6; ++c) {
                    cellKind[r][c] = GameDevice.getInt(103 + r * 6 + c);
                    cellRotation[r][c] = GameDevice.getInt(213 + r * 6 + c);
                    cellItem[r][c] = GameDevice.getInt(323 + r * 6 + c);
                    cellLinks[r][c] = getPipeMask(cellKind[r][c], cellRotation[r][c]);
                    visitedA[r][c] = 0;
                    visitedB[r][c] = 0;
                }
            }
            roundState = GameDevice.getInt(394);
        }
    }

    /**
     * Ends a won level. Every cell starts falling off the bottom (target row 9), bottom rows
     * first, and the buffer board is blanked. roundState 1 is saved, so leaving now resumes this
     * board. frameCounter -1 makes the black sweep in state 4 start at cell 0.
     */
    private void clearRound() {
        for (int r = 0; r < 9; ++r) {
            for (int c = 0; c < 6; ++c) {
                if (cellKind[r][c] != -1) {
                    cellAnim[r][c][1] = 0;
                    cellAnim[r][c][2] = (8 - r) * 1 + c * 1;
                    cellAnim[r][c][3] = r;
                    cellAnim[r][c][4] = 9;
                    cellAnim[r][c][0] = 1;
                }
                sprites.drawFrame(bufferGraphics, (r + c) % 2 == 0 ? 42 : 43, 26 + (c * 26), boardTop + (r * 26));
            }
        }
        subState = 4;
        roundState = 1;
        saveGame();
        drawGauge(91);
        setState(4);
        transitionTimer = -1;
        transitionState = 0;
        transitionX = -numberFont.frameWidth(10);
        frameCounter = -1;
    }

    /**
     * Raises the level. Timed mode gets a fresh clock of 120 s minus one frame, a goal of 9 +
     * level rows, one spare item (three more on reaching level 10) with the newest pool item
     * first, and an empty board. Coin mode keeps its board, which setupLevel drops in again. The
     * per-level result counters are reset.
     */
    private void nextLevel() {
        ++level;
        if ((modeFlags & 1) != 0) {
            timeLeft = 120000 / GameUtil.frameMillis - 1;
            remainingGoal = 9 + level;
            if (level <= 10) {
                ++spareItems;
                bonusPending = true;
                if (level == 10) {
                    spareItems += 3;
                }
            }
            clearRegion(0, 0, 9, 6);
            for (int r = 0; r < 9; ++r) {
                for (int c = 0; c < 6; ++c) {
                    if ((modeFlags & 4) == 0) continue;
                    cellItem[r][c] = -1;
                }
            }
        }
        roundState = 0;
        roundPoints = 0;
        bestStreak = 0;
        comboCount = 0;
        maxCombo = 0;
        streak = 0;
        for (int r = 0; r < 9; ++r) {
            for (int c = 0; c < 6; ++c) {
                sprites.drawFrame(bufferGraphics, (r + c) % 2 == 0 ? 42 : 43, 26 + (c * 26), boardTop + (r * 26));
            }
        }
    }

    /**
     * Ends a lost level. Cells fall off the bottom with a delay of their column; the state is
     * saved and the mode's stored level is then zeroed. Timed mode also starts turning its power
     * points into score.
     */
    private void endRound(int mode) {
        for (int r = 0; r < 9; ++r) {
            for (int c = 0; c < 6; ++c) {
                if (cellKind[r][c] != -1) {
                    cellAnim[r][c][1] = 1;
                    cellAnim[r][c][2] = r * 0 + c * 1;
                    cellAnim[r][c][3] = r;
                    cellAnim[r][c][4] = 9;
                    cellAnim[r][c][0] = 1;
                }
                sprites.drawFrame(bufferGraphics, (r + c) % 2 == 0 ? 42 : 43, 26 + (c * 26), boardTop + (r * 26));
            }
        }
        subState = 4;
        saveGame();
        if ((mode & 1) != 0) {
            spawnPowerItem();
            GameDevice.putInt(2, 0);
        } else if ((mode & 2) != 0) {
            GameDevice.putInt(388, 0);
        }
        drawGauge(91);
        setState(5);
        transitionTimer = -1;
        transitionState = 0;
        transitionX = -numberFont.frameWidth(11);
        frameCounter = -1;
        GameDevice.flush();
    }

    private static void collectGarbage() {
        System.gc();
    }

    private static void showMainMenu() {
        GameDevice.runCommand(2);
    }

    /**
     * Draws the current state over the buffer image. Pause shows one full-screen frame. Play first
     * syncs changed cells into the buffer, then draws the selected cell, row highlights, flow
     * heads, falling cells or items, HUD, slot column, animations, cursor and particles.
     */
    public final void paint(Graphics g) {
        if (GameUtil.isPaused) {
            GameDevice.fillScreen(g, -16777216);
            this.numberFont.drawRegion(g, 16, 1, 1, GameUtil.screenWidth - 2, GameUtil.screenHeight - 2, 0, 40);
            return;
        }
        switch (screenState) {
            case 1: {
                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                drawScores(g);
                drawHud(g, false);
                if (subState == 1) {
                    drawCellRegion(g, 0, 0, 9, 6);
                    if ((modeFlags & 1) != 0) {
                        drawOverlay(g, 12);
                    }
                } else {
                    drawItems(g);
                    if ((modeFlags & 1) != 0) {
                        drawOverlay(g, 12);
                    }
                    drawOverlay(g, 14);
                }
                drawSlots(g);
                drawFloatingTexts(g);
                drawPopups(g);
                sparkSystem.draw(g);
                burstSystem.draw(g);
                drawVignette(g, false);
                break;
            }
            case 0: {
                // Repaints into the buffer only cells whose connection bits (bit 0) differ from
                // what bit 1 says is drawn. Every non-empty cell ends with bit 0 cleared and bit 1
                // holding its state.
                if (boardDirty && subState == 0) {
                    for (int r = 0; r < 9; ++r) {
                        for (int c = 0; c < 6; ++c) {
                            if (cellKind[r][c] == -1) continue;
                            if (r == cursorRow && c == cursorCol) {
                                redrawRegion(r, c, 1, 1);
                                continue;
                            }
                            if ((visitedA[r][c] & 1) != 0 && (visitedB[r][c] & 1) != 0 && ((visitedA[r][c] & 2) == 0 || (visitedB[r][c] & 2) == 0)) {
                                sprites.drawFrame(bufferGraphics, (r + c) % 2 == 0 ? 42 : 43,
                                    26 + (c * 26), boardTop + (r * 26));
                                sprites.drawFrameTransformed(bufferGraphics, cellKind[r][c],
                                    26 + c * 26, boardTop + r * 26, rotationTransform(cellRotation[r][c]));
                                visitedB[r][c] = visitedA[r][c] = 2;
                                continue;
                            }
                            if ((visitedA[r][c] & 1) != 0 && (visitedB[r][c] & 1) == 0 && ((visitedA[r][c] & 2) == 0 || (visitedB[r][c] & 2) != 0)) {
                                sprites.drawFrame(bufferGraphics, (r + c) % 2 == 0 ? 42 : 43,
                                    26 + (c * 26), boardTop + (r * 26));
                                sprites.drawFrameTransformed(bufferGraphics, cellKind[r][c],
                                    26 + c * 26, boardTop + r * 26, rotationTransform(cellRotation[r][c]));
                                visitedA[r][c] = 2;
                                visitedB[r][c] = 0;
                                continue;
                            }
                            if ((visitedB[r][c] & 1) != 0 && (visitedA[r][c] & 1) == 0 && ((visitedB[r][c] & 2) == 0 || (visitedA[r][c] & 2) != 0)) {
                                sprites.drawFrame(bufferGraphics, (r + c) % 2 == 0 ? 42 : 43,
                                    26 + (c * 26), boardTop + (r * 26));
                                sprites.drawFrameTransformed(bufferGraphics, cellKind[r][c],
                                    26 + c * 26, boardTop + r * 26, rotationTransform(cellRotation[r][c]));
                                visitedA[r][c] = 0;
                                visitedB[r][c] = 2;
                                continue;
                            }
                            if ((visitedB[r][c] & 1) == 0 && (visitedA[r][c] & 1) == 0 && ((visitedA[r][c] & 2) != 0 || (visitedB[r][c] & 2) != 0)) {
                                sprites.drawFrame(bufferGraphics, (r + c) % 2 == 0 ? 42 : 43,
                                    26 + (c * 26), boardTop + (r * 26));
                                sprites.drawFrameTransformed(bufferGraphics, cellKind[r][c],
                                    26 + c * 26, boardTop + r * 26, rotationTransform(cellRotation[r][c]));
                                visitedA[r][c] = visitedB[r][c] = 0;
                                continue;
                            }
                            visitedA[r][c] = (visitedA[r][c] & 1) << 1;
                            visitedB[r][c] = (visitedB[r][c] & 1) << 1;
                        }
                    }
                    boardDirty = false;
                }
                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                drawScores(g);
                if (selectStage != 0 && cellKind[cursorRow][cursorCol] != -1) {
                    sprites.drawFrameTransformed(g, cellKind[cursorRow][cursorCol], 26 + cursorCol * 26, boardTop + cursorRow * 26, rotationTransform(cellRotation[cursorRow][cursorCol]));
                    if ((modeFlags & 4) != 0 && cellItem[cursorRow][cursorCol] != -1) {
                        sprites.drawFrame(g, 47 + frameFor(cellItem[cursorRow][cursorCol]),
                            26 + cursorCol * 26, boardTop + cursorRow * 26);
                    }
                }
                // The row highlight slides in from the left at x = min(3 * step - 26, 0) + 3,
                // which is -23 at step 0, cycling frames 44-46.
                if (resolveStep >= 0 && resolveStep < 10) {
                    for (int idx = 0; idx < 9; ++idx) {
                        if (rowHighlight[idx] != 1) continue;
                        int shimmer = resolveStep * 3 - 26;
                        if (shimmer > 0) {
                            shimmer = 0;
                        }
                        sprites.drawFrame(g, 44 + resolveStep % 3, 0 + shimmer + 3, boardTop + idx * 26 - 6);
                    }
                }
                // Flow heads are placed 13 px per half step on top of the cell offset.
                if (resolveStep == 11) {
                    for (int idx = 0; idx < flowHeads.size(); ++idx) {
                        matchTemp = (int[]) flowHeads.elementAt(idx);
                        int cellRow = matchTemp[0] / 2;
                        int cellCol = matchTemp[1] / 2;
                        sprites.drawFrame(g, matchTemp[3], 12 + cellCol * 26 + matchTemp[1] % 2 * 13, boardTop + -11 + cellRow * 26 + matchTemp[0] % 2 * 13);
                    }
                }
                // While cells drop, drawCellRegion draws them in motion. Otherwise landed cells
                // are already in the buffer, and only items go on top.
                if (subState == 2 || subState == 3) {
                    drawCellRegion(g, 0, 0, 9, 6);
                } else {
                    drawItems(g);
                }
                drawHud(g, true);
                drawPopups(g);
                drawSlots(g);
                drawMarkers(g);
                drawSparkles(g);
                drawFloatingTexts(g);
                drawEffects(g);
                drawCursor(g, cursorRow, cursorCol);
                sparkSystem.draw(g);
                burstSystem.draw(g);
                if (comboTimer > 0) {
                    drawOverlay(g, 15);
                }
                drawVignette(g, false);
                break;
            }
            case 2: {
                GameDevice.fillScreen(g, -16777216);
                GameDevice.drawMenu(g);
                break;
            }
            case 4:
            case 5: {
                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                if (subState == 4 && screenState == 4) {
                    drawCellRegion(g, 0, 0, 9, 6);
                }
                drawScores(g);
                drawSlots(g);
                drawFloatingTexts(g);
                drawEffects(g);
                drawPopups(g);
                sparkSystem.draw(g);
                burstSystem.draw(g);
                if (screenState == 4) {
                    drawOverlay(g, 10);
                } else if (screenState == 5) {
                    drawOverlay(g, 11);
                }
                drawVignette(g, true);
                break;
            }
            case 6: {
                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.setColor(-14671840);
                g.fillRect(26, 0 + boardTop, 156, 26);
                messageBox.draw(g, 26, 0 + boardTop + 26);
                drawNextPiece(g);
                drawScores(g);
                drawSlots(g);
                drawFloatingTexts(g);
                drawPopups(g);
                sparkSystem.draw(g);
                burstSystem.draw(g);
                drawVignette(g, true);
                break;
            }
        }
        // The spark layer is drawn once more in every state except the menu.
        if (screenState != 2) {
            sparkSystem.draw(g);
        }
    }

    /**
     * Repaints cells into the buffer and records in bit 1 what is shown, clearing bit 0, in the
     * same way as the sync in paint. r and c are the first row and column.
     */
    private void redrawRegion(int r, int c, int rowCount, int colCount) {
        for (int r1 = r; r1 < r + rowCount; r1++) {
            for (int c1 = c; c1 < c + colCount; c1++) {
                if (cellKind[r1][c1] == -1) continue;
                if ((visitedA[r1][c1] & 1) != 0 && (visitedB[r1][c1] & 1) != 0) {
                    visitedA[r1][c1] = 2;
                    visitedB[r1][c1] = 2;
                } else if ((visitedA[r1][c1] & 1) != 0) {
                    visitedA[r1][c1] = 2;
                    visitedB[r1][c1] = 0;
                } else {
                    visitedB[r1][c1] = (visitedB[r1][c1] & 1) != 0 ? 2 : 0;
                    visitedA[r1][c1] = 0;
                }
                sprites.drawFrame(bufferGraphics, (r1 + c1) % 2 == 0 ? 42 : 43,
                    26 + (c1 * 26), boardTop + (r1 * 26));
                sprites.drawFrameTransformed(bufferGraphics, cellKind[r1][c1],
                    26 + c1 * 26, boardTop + r1 * 26, rotationTransform(cellRotation[r1][c1]));
            }
        }
    }

    /**
     * The clip keeps falling cells inside the 156 x 234 board, which is 6 and 9 squares of 26.
     */
    private void drawCellRegion(Graphics g, int r0, int c0, int rowEnd, int colEnd) {
        int effectiveOffset;
        g.setClip(26, 0 + boardTop, 156, 234);
        for (int r = r0; r < rowEnd; r++) {
            for (int c = c0; c < colEnd; c++) {
                if (cellKind[r][c] == -1 || cellAnim[r][c][0] == 0) continue;
                // Landed cells are already in the buffer, so only their item is drawn, in the play
                // and ready states and not during a clear-all.
                if (cellAnim[r][c][0] == -1) {
                    if (((screenState != 1 && screenState != 0) || (modeFlags & 4) == 0 || cellItem[r][c] == -1)
                        || clearingAll && cellAnim[r][c][0] == -1) continue;
                    sprites.drawFrame(g, 47 + frameFor(cellItem[r][c]), 26 + c * 26,
                        0 + boardTop + (r * 26));
                    continue;
                }
                // The falling offset is fallStep² px, capped at the full drop. Cells that have not
                // moved yet are drawn at their start row only in subStates 2 and 4, where the
                // buffer no longer shows them.
                effectiveOffset = cellAnim[r][c][1] * cellAnim[r][c][1] * 1;
                if (effectiveOffset > (cellAnim[r][c][4] - cellAnim[r][c][3]) * 26) {
                    effectiveOffset = (cellAnim[r][c][4] - cellAnim[r][c][3]) * 26;
                }
                if (effectiveOffset == 0 && subState != 2 && subState != 4) continue;
                sprites.drawFrameTransformed(g, cellKind[r][c] % 5, 26 + c * 26,
                    0 + boardTop + effectiveOffset + cellAnim[r][c][3] * 26, rotationTransform(cellRotation[r][c]));
                if ((modeFlags & 4) == 0 || cellItem[r][c] == -1) continue;
                sprites.drawFrame(g, 47 + frameFor(cellItem[r][c]), 26 + c * 26,
                    0 + boardTop + effectiveOffset + cellAnim[r][c][3] * 26);
            }
        }
        g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
    }

    /**
     * Interpolates each flying item linearly over its 10 steps. Type 11 is a score number in
     * scoreFont rather than an item image.
     */
    private void drawEffects(Graphics g) {
        if (effects != null && effects.size() > 0) {
            for (int idx = 0; idx < effects.size(); ++idx) {
                effectTemp = (int[]) effects.elementAt(idx);
                int startY = effectTemp[1];
                int startX = effectTemp[2];
                int step = effectTemp[3];
                int dy = effectTemp[5] - startY;
                int dx = effectTemp[4] - startX;
                if (effectTemp[0] != 11) {
                    sprites.drawFrame(g, 47 + frameFor(effectTemp[0]), 0 + startX + dx * step / 10, 0 + startY + dy * step / 10);
                } else {
                    GameUtil.drawAlignedSpriteText(g, this.scoreFont, '0', 1, new StringBuffer().append("").append(effectTemp[6]).toString(),
                        0 + startX + dx * step / 10, 0 + startY + dy * step / 10, 0, 26, 6);
                }
            }
        }
    }

    /**
     * Follows the same path as the bursts in updatePopups: 5 px right and 5 px up per tick from x
     * 190.
     */
    private void drawPopups(Graphics g) {
        if (fallingSprites != null && fallingSprites.size() > 0) {
            for (int idx = 0; idx < fallingSprites.size(); ++idx) {
                fallingTemp = (int[]) fallingSprites.elementAt(idx);
                int rowIndex = fallingTemp[1];
                int tick = fallingTemp[2];
                sprites.drawFrame(g, fallingTemp[0], 190 + tick * 5, 0 + boardTop + rowIndex * 26 - tick * 5 - 3);
            }
        }
    }

    private void drawMarkers(Graphics g) {
        if (markers != null && markers.size() > 0) {
            for (int idx = 0; idx < markers.size(); ++idx) {
                markerTemp = (int[]) markers.elementAt(idx);
                int markerRow = markerTemp[0];
                int markerCol = markerTemp[1];
                int markerFrame = markerTemp[2];
                sprites.drawFrame(g, 99 + markerFrame, 26 + markerCol * 26 - 13, 0 + boardTop + markerRow * 26 - 13);
            }
        }
    }

    /**
     * Each of the four beams is sized from the cell to a board edge: r * 26 up, (8 - r) * 26 down,
     * c * 26 left and (5 - c) * 26 right. The beams swap transforms on alternate frames.
     */
    private void drawSparkles(Graphics g) {
        if (sparkles != null && sparkles.size() > 0) {
            for (int idx = 0; idx < sparkles.size(); ++idx) {
                sparkleTemp = (int[]) sparkles.elementAt(idx);
                int cellRow = sparkleTemp[0];
                int cellCol = sparkleTemp[1];
                int sparkFrame = sparkleTemp[2];
                sprites.drawRegion(g, 106, 26 + cellCol * 26, 0 + boardTop + 0 + 13, 26, (cellRow + 0) * 26, sparkFrame % 2 == 0 ? 0 : 2, 36);
                sprites.drawRegion(g, 106, 26 + cellCol * 26, 0 + boardTop + (cellRow + 1) * 26 - 13, 26, (9 - cellRow - 1) * 26, sparkFrame % 2 == 0 ? 1 : 3, 20);
                sprites.drawRegion(g, 106, 39, 0 + boardTop + cellRow * 26, (cellCol + 0) * 26, 26, sparkFrame % 2 == 0 ? 6 : 4, 24);
                sprites.drawRegion(g, 106, 26 + (cellCol + 1) * 26 - 13, 0 + boardTop + cellRow * 26, (6 - cellCol - 1) * 26, 26, sparkFrame % 2 == 0 ? 5 : 7, 20);
            }
        }
    }

    /**
     * Cursor frames 29-35 cycle with frameCounter and are drawn 2 px up and left of the cell.
     */
    private void drawCursor(Graphics g, int row1, int col1) {
        sprites.drawFrame(g, 29 + frameCounter % 7, 26 + col1 * 26 - 2, 0 + boardTop + row1 * 26 - 2);
    }

    /**
     * Draws numberFont overlay msgId. 12 is a banner with the level number between frames 12 and
     * 13, and 14 is centred. 15 is the combo image at two thirds of the height, with the combo
     * number in the space to its left. Other ids are centred vertically at transitionX. Nothing is
     * drawn while no overlay is active.
     */
    private void drawOverlay(Graphics g, int msgId) {
        int y1;
        if (transitionState == -1) {
            return;
        }
        if (msgId == 12) {
            y1 = boardTop + 26;
            this.numberFont.drawFrame(g, msgId, 60, 0 + y1);
            this.numberFont.drawFrame(g, 13, 152, 0 + y1);
            GameUtil.drawAlignedSpriteText(g, this.numberFont, '0', 1, new StringBuffer().append("").append(level).toString(), 0, 0 + y1 + 4, GameUtil.screenWidth, 18, 17);
            return;
        }
        if (msgId == 14) {
            y1 = GameUtil.screenHeight - this.numberFont.frameHeight(msgId) >> 1;
            int x1 = GameUtil.screenWidth - this.numberFont.frameWidth(msgId) >> 1;
            this.numberFont.drawFrame(g, msgId, 0 + x1, 0 + y1);
            return;
        }
        if (msgId == 15) {
            int y2 = (GameUtil.screenHeight - this.numberFont.frameHeight(msgId)) * 2 / 3;
            this.numberFont.drawFrame(g, msgId, 0 + transitionX, 0 + y2);
            GameUtil.drawAlignedSpriteText(g, this.numberFont, '0', 1, new StringBuffer().append("").append(comboDisplay).toString(), 0, 0 + y2, transitionX - 5, this.numberFont.frameHeight(msgId), 10);
            return;
        }
        y1 = GameUtil.screenHeight - this.numberFont.frameHeight(msgId) >> 1;
        this.numberFont.drawFrame(g, msgId, 0 + transitionX, 0 + y1);
    }

    /**
     * Timed-mode gauge extras: the marker at the bar's end while the clock runs, and, from 40 s
     * left, a frame that flashes every third frame.
     */
    private void drawHud(Graphics g, boolean withGauge) {
        if ((modeFlags & 2) != 0) {
            return;
        }
        if (withGauge && slowTimer == 0) {
            this.sprites.drawFrame(g, 25 + markerPhase, 0 + hudPositions[4][0] - 14 + 2, 0 + hudPositions[4][1] - 11 + lastGauge);
        }
        if (withGauge && (((timeLeft * GameUtil.frameMillis) / 1000) <= 40) && frameCounter % 3 == 0) {
            GameUtil.fillFrame(g, 0 + hudPositions[4][0] - 2, 0 + hudPositions[4][1] - 2, 9, 188, 2, -256);
        }
    }

    /**
     * The counter at x 62 shows power points in timed mode and coins in coin mode. remainingGoal
     * and score follow at x 128 and 231.
     */
    private void drawScores(Graphics g) {
        if ((modeFlags & 1) != 0) {
            GameUtil.drawAlignedSpriteText(g, this.scoreFont, '0', 1, new StringBuffer().append("").append(powerPoints).toString(), 62, 25, 0, 0, 40);
        } else if ((modeFlags & 2) != 0) {
            GameUtil.drawAlignedSpriteText(g, this.scoreFont, '0', 1, new StringBuffer().append("").append(coins).toString(), 62, 25, 0, 0, 40);
        }
        GameUtil.drawAlignedSpriteText(g, this.scoreFont, '0', 1, new StringBuffer().append("").append(remainingGoal).toString(), 128, 25, 0, 0, 40);
        GameUtil.drawAlignedSpriteText(g, this.scoreFont, '0', 1, new StringBuffer().append("").append(score).toString(), 231, 25, 0, 0, 40);
    }

    private static void drawVignette(Graphics g, boolean offset) {
        if (offset) {
            GameDevice.sharedSprites.drawRegion(g, 3, 1, 0, GameUtil.screenWidth - 1, GameUtil.screenHeight - 1 - frameCounter % 3, 0, 36);
        } else {
            GameDevice.sharedSprites.drawRegion(g, 3, 1, 0, GameUtil.screenWidth - 1, GameUtil.screenHeight - 1, 0, 36);
        }
    }

    /**
     * Five 5-frame bursts. Style 0 goes from yellow to orange, with green falling from 255 to 153.
     * Styles 1-4 fade from white toward magenta, red, green and blue.
     */
    private void initBurstEmitters() {
        this.burstStyles = new ParticleStyle[5];
        this.burstStyles[0] = new ParticleStyle();
        int maxBright;
        for (int idx = 0; idx < 5; ++idx) {
            maxBright = 255 - 127;
            int shade = maxBright + 127 * (5 - idx) / 5;
            this.burstStyles[0].addFrame(new int[]{4, GameUtil.rgb(0xFF, shade, 0x0), 1, 1, 0, 360});
        }
        this.burstStyles[1] = new ParticleStyle();
        for (int idx = 0; idx < 5; ++idx) {
            maxBright = 255;
            int shade = maxBright * idx / 5;
            this.burstStyles[1].addFrame(new int[]{4, GameUtil.rgb(0xFF, maxBright - shade, 0xFF), 3, 3, 0, 360});
        }
        this.burstStyles[2] = new ParticleStyle();
        for (int idx = 0; idx < 5; ++idx) {
            maxBright = 255;
            int shade = maxBright * idx / 5;
            this.burstStyles[2].addFrame(new int[]{4, GameUtil.rgb(0xFF, maxBright - shade, maxBright - shade), 3, 3, 0, 360});
        }
        this.burstStyles[3] = new ParticleStyle();
        for (int idx = 0; idx < 5; ++idx) {
            maxBright = 255;
            int shade = maxBright * idx / 5;
            this.burstStyles[3].addFrame(new int[]{4, GameUtil.rgb(maxBright - shade, 0xFF, maxBright - shade), 3, 3, 0, 360});
        }
        this.burstStyles[4] = new ParticleStyle();
        for (int idx = 0; idx < 5; ++idx) {
            maxBright = 255;
            int shade = maxBright * idx / 5;
            this.burstStyles[4].addFrame(new int[]{4, GameUtil.rgb(maxBright - shade, maxBright - shade, 0xFF), 3, 3, 0, 360});
        }
        this.burstSystem = new ParticleSystem();
        this.burstSystem.reset();
    }

    /**
     * Three particles 120° apart from a random base angle, with positions in 8-bit fixed point.
     */
    private void spawnBurst(int styleIdx, int x, int y) {
        int baseAngle = GameUtil.randomInt(0, 360 - 1);
        for (int idx = 0; idx < 3; ++idx) {
            int randAngle = GameUtil.randomInt(0, 360 - 1);
            Particle p;
            p = new Particle();
            p.setPosition(x << 8, y << 8);
            p.style = this.burstStyles[styleIdx];
            p.configure(baseAngle + 360 * idx / 3, randAngle, 0, 5, 0, 4);
            p.spawn();
            this.burstSystem.add(p);
        }
    }

    /**
     * Six 50-frame firework ramps. The minor channels rise from 0 toward 50 over frames 0-9, hold
     * to frame 22, fall back toward 0 by frame 35, and then the major channels fade from 255,
     * reaching 7 at frame 49. Styles 0-5 use red, green, blue, yellow, magenta and cyan as the
     * major colour.
     */
    private void initSparkEmitters() {
        sparkStyles = new ParticleStyle[6];
        for (int idx = 0; idx < sparkStyles.length; ++idx) {
            sparkStyles[idx] = new ParticleStyle();
            for (int step = 0; step < 50; ++step) {
                int major;
                int minor;
                int r = 0;
                int g = 0;
                int b = 0;
                if (step < 10) {
                    major = 255;
                    minor = step * 50 / 10;
                } else if (step < 23) {
                    major = 255;
                    minor = 50;
                } else if (step < 36) {
                    major = 255;
                    minor = 50 - (step - 10 - 13) * 50 * 3 / 40;
                } else {
                    major = 255 - (step - 10 - 26) * 255 * 3 / 40;
                    minor = 0;
                }
                switch (idx) {
                    case 0: {
                        r = major;
                        g = minor;
                        b = minor;
                        break;
                    }
                    case 1: {
                        r = minor;
                        g = major;
                        b = minor;
                        break;
                    }
                    case 2: {
                        r = minor;
                        g = minor;
                        b = major;
                        break;
                    }
                    case 3: {
                        r = major;
                        g = major;
                        b = minor;
                        break;
                    }
                    case 4: {
                        r = major;
                        g = minor;
                        b = major;
                        break;
                    }
                    case 5: {
                        r = minor;
                        g = major;
                        b = major;
                        break;
                    }
                }
                sparkStyles[idx].addFrame(new int[]{4, GameUtil.rgb(r, g, b), 3, 3, 0, 360});
            }
        }
        sparkSystem = new ParticleSystem();
        sparkSystem.reset();
    }

    /**
     * Index 0-4 picks a firework table; any other index gives wavePoints.
     */
    private static short[] getShape(int shapeIdx) {
        switch (shapeIdx) {
            case 0: {
                return rimPoints;
            }
            case 1: {
                return hullPoints;
            }
            case 2: {
                return ringPoints;
            }
            case 3: {
                return starPoints;
            }
            case 4: {
                return wavePoints;
            }
        }
        return wavePoints;
    }

    /**
     * Makes one particle per (angle, speed) pair. All of them start from the same random x inside
     * the board at the screen bottom, with a shared launch speed of 5-19 and one random spark
     * style.
     */
    private void emitShape(short[] points) {
        int speed = 5 + GameUtil.randomInt(0, 14);
        int style = GameUtil.randomInt(0, 5);
        int sx = 26 + GameUtil.randomInt(0, 155);
        for (int i = 0; i < points.length / 2; ++i) {
            Particle p;
            p = new Particle();
            p.setPosition(sx << 8, 0 + GameUtil.screenHeight << 8);
            p.style = sparkStyles[style];
            p.configure(270, speed << 8, 0, 10, 0, 9);
            p.configure(points[i * 2], points[i * 2 + 1] << 2, -200, 20, 0, 49);
            p.spawn();
            sparkSystem.add(p);
        }
    }

    /**
     * Draws the item image on every cell that has one, animated by animPhase.
     */
    private void drawItems(Graphics g) {
        for (int r = 0; r < 9; ++r) {
            for (int c = 0; c < 6; ++c) {
                if (cellItem[r][c] == -1) continue;
                sprites.drawFrame(g, 47 + frameFor(cellItem[r][c]), 26 + c * 26, 0 + boardTop + r * 26);
            }
        }
    }

    /**
     * Previews what a timed level introduces on the message screen. It shows the pool entry added
     * at that level, as item frame 47 + 4 * type + animPhase; for example, level 3 adds
     * sequenceOrder[3] = 6, drawn at 71. At level 5, when capped pipes start, it shows the capped
     * pipe image, frame 4.
     */
    private void drawNextPiece(Graphics g) {
        if ((modeFlags & 2) != 0) {
            return;
        }
        int y = 0 + boardTop + 0;
        switch (level) {
            case 2: {
                sprites.drawFrame(g, 47 + animPhase, 91, y);
                break;
            }
            case 3: {
                sprites.drawFrame(g, 71 + animPhase, 91, y);
                break;
            }
            case 4: {
                sprites.drawFrame(g, 59 + animPhase, 91, y);
                break;
            }
            case 5: {
                sprites.drawFrame(g, 4, 91, y);
                break;
            }
            case 6: {
                sprites.drawFrame(g, 75 + animPhase, 91, y);
                break;
            }
            case 7: {
                sprites.drawFrame(g, 63 + animPhase, 91, y);
                break;
            }
            case 8: {
                sprites.drawFrame(g, 67 + animPhase, 91, y);
                break;
            }
            case 9: {
                sprites.drawFrame(g, 83 + animPhase, 91, y);
                break;
            }
            case 10: {
                sprites.drawFrame(g, 87 + animPhase, 91, y);
            }
        }
    }
}
