/**
 * Keeps one player's 6 by 15 puyo board with its falling pair, a static preview queue shared by
 * all instances, chain clearing, a simple cpu placer and the scheduling of attack puyos. Cell
 * values 1-4 form groups; 5-8 never group but neighboring groups or a 10 turn them into 1-4, while
 * a 9 turns neighboring 1-4 into 5-8; 12 and up are temporary group labels; offsets of 256, 512,
 * 1024 and 2048 mark cells awaiting a change or a fade. drop, applyGravity, stepAnimation,
 * clearMatches, finishPhase and applySlots each do one step per call and return true once their
 * work is finished, so one task spans several calls; clearMatches and finishPhase share the phase
 * counter, which resolveChains resets. Attacks are laid out by calcAttack into placements and
 * placementScores, moved to their start rows by shiftSlots, which also advances stage, and then
 * brought in by applySlots. For the cpu, think sets targetCol and targetMode, and shiftToTarget
 * and turnToTarget move the pair one step per call toward them.
 */
final class PuyoField {

    // board dimensions
    static final int BOARD_WIDTH = 6;
    /**
     * Columns are indexed 0-5 and rows 0-14 with row 0 at the top, so falling means a growing row
     * index and row 14 is the floor.
     */
    static final int BOARD_HEIGHT = 15;

    // piece queue used for preview
    private static final int QUEUE_SIZE = 32;
    /**
     * Shared by every instance: each constructor call allocates a fresh array and refills it, so
     * creating a second field replaces the queue the first one reads from.
     */
    private static int[][] pieceQueue;
    /**
     * Per-instance read position into pieceQueue; spawnPiece advances it and wraps from 31 back to
     * 0, independently of the static write position queueTail.
     */
    private int queueIndex = 0;
    /**
     * Static write position used by next(); it starts at 10 and wraps at QUEUE_SIZE, so the first
     * refill writes entries 10-31 and then 0-9.
     */
    private static int queueTail = 10;

    // board data
    private int[][] board;                   // [col][row] cell values
    /**
     * A mark of -128 means no mark; clearBoard sets it everywhere and stepAnimation restores it
     * once a fade completes.
     */
    private int[][] boardFlags;              // [col][row] copy of the cells, +2048 while fading out
    public int effectFrame = 0;                // advances by 2 per step up to 12
    public boolean fadeDone = false;
    public boolean phaseDone = false;
    /**
     * Rebuilt by each resolveChains call; empty cells and values 5-8 start out marked so they
     * never seed or join a group.
     */
    private boolean[][] visited;             // [col][row] flood fill marks

    // game state
    public boolean gameOverFlag = false;     // game has ended
    public int[] cols;                       // column of each puyo in current piece
    public int[] rows;                       // row of each puyo in current piece
    public int[] colors;                     // current piece colors, 20 once a puyo is locked
    /**
     * Reloaded into colors by drop and swapped together with colors by a failed rotate, so both
     * arrays keep the same order.
     */
    public int[] savedColors;                // backup of the piece colors
    public int[] nextColors;                 // colors of the next piece
    /**
     * Values 0-3 give the side of puyo 0 on which puyo 1 sits: above, right, below, left.
     */
    private int rotation;                    // current rotation state
    public int chain;                        // level passed to the score calculation
    public int score;                        // total accumulated score
    /**
     * Integer division drops each group's remainder separately, so two groups worth 150 each add 2
     * here, not 3.
     */
    public int hp10;                        // gain / 100 accumulated per cleared group
    public int blockCount;                   // number of colored puyos on the board
    public int maxChain;
    public int character;
    /**
     * Copied into slotMode by the wide, pair and columns patterns when they lay out rows directly.
     */
    public int attackMode;
    /**
     * Set to attackMode by those patterns, or to 5 or 2 when they fall back to cascade or stacked
     * filling; both fallback values belong to the drop-from-above group of shiftSlots and
     * applySlots.
     */
    public int slotMode;
    /**
     * Must be 0 before a new group starts; resolveChains resets it after each seed because
     * floodFill only adds to it.
     */
    public int matchCount = 0;               // size of the group being flood filled
    /**
     * After shiftSlots a row may be negative (waiting above the board) or 15 and up (waiting below
     * it); applySlots moves it into range.
     */
    public int[][] placements;               // [x,y] slots to fill
    public int[] placementScores;            // color of each slot; -1 for done
    /**
     * Kept within 0-3: shiftSlots raises it and holds it at 3, resetStage sets 0, and the pair,
     * wide and columns fallbacks overwrite it.
     */
    public int stage;                        // index of the current fill stage
    /**
     * A column with no empty cell keeps -1.
     */
    public int[] topRows;                    // lowest empty row of each column
    public int time;                       // current active height
    public int name;

    // animation
    public int phase = 0;                    // chain visual step 0-6
    public int index;                        // landing animation frame 0-3
    /**
     * Set by clearMatches when a 9 or 10 is on the board and cleared when the cycle ends.
     */
    public boolean matchFound = false;       // a special puyo was found this round

    public boolean portraitDirty = false;
    /**
     * resolveChains stores the last group cell met in its column-by-column scan here and in
     * lastRow.
     */
    public int lastCol;                      // column of the last cleared group cell
    public int lastRow;                      // row of the last cleared group cell
    /**
     * drop resets it to 0 whenever a puyo falls and, while it stays below 3, takes back locks made
     * in the same step.
     */
    public int stallCount;
    public boolean dropLocked = false;       // a puyo was locked during the last step
    public boolean dropping = false;      // the pair was split apart while falling
    public int targetCol;                    // desired column for cpu
    /**
     * Same numbering as rotation; turnToTarget rotates until the two are equal.
     */
    public int targetMode;                   // desired rotation for cpu

    /**
     * Scratch for think(): the topmost value of each column, 0 for an empty column.
     */
    int[] columnTops = new int[BOARD_WIDTH];
    /**
     * Scratch for think(): whether some column top matches colors[0] and colors[1] respectively,
     * modulo 4.
     */
    boolean[] matchSides = new boolean[2];

    /**
     * Allocates every array and refills the shared queue; the board starts all zero from the
     * allocation, but boardFlags stays 0 rather than -128 until reset runs clearBoard.
     */
    public PuyoField() {
        rotation = 0;

        System.gc();
        cols = new int[2];
        rows = new int[2];
        colors = new int[2];
        savedColors = new int[2];
        nextColors = new int[2];
        topRows = new int[BOARD_WIDTH];
        // 160 slots is more than the 90 board cells, so even a full-board fill fits; clearSlots
        // resets every slot before each layout.
        placements = new int[160][2];
        placementScores = new int[160];
        stage = 0;

        pieceQueue = new int[QUEUE_SIZE][2];
        resetQueue();

        board = new int[BOARD_WIDTH][BOARD_HEIGHT];
        boardFlags = new int[BOARD_WIDTH][BOARD_HEIGHT];
        visited = new boolean[BOARD_WIDTH][BOARD_HEIGHT];
        score = 0;
        hp10 = 0;
        chain = 0;
        maxChain = 0;
        time = BOARD_HEIGHT;
        name = 0;
    }

    // public accessors (used by Game rendering)
    public final int getCell(int x, int y) {
        // x is the column and y the row; indexes outside 0-5 and 0-14 throw
        // ArrayIndexOutOfBoundsException.
        return board[x][y];
    }

    /**
     * Returns the animation copy: the copied cell value, that value plus 2048 while fading, or
     * -128 for no mark.
     */
    public final int getMark(int x, int y) {
        return boardFlags[x][y];
    }

    // spawn a new piece at the top row using next colors
    public final void spawnPiece() {
        // if no space then game over
        if (board[2][0] != 0 || board[2][1] != 0) {
            // Either spawn cell being filled ends the game before anything else changes, so colors
            // and the queue position stay untouched.
            gameOverFlag = true;
            return;
        }
        // setup piece position (column 2, rotation 0)
        cols[0] = 2;
        // Puyo 0 starts in row 1 with puyo 1 directly above it in row 0, which is rotation state
        // 0; the pair comes from nextColors and the preview is then refilled from pieceQueue at
        // queueIndex.
        rows[0] = 1;
        cols[1] = 2;
        rows[1] = 0;
        colors[0] = nextColors[0];
        colors[1] = nextColors[1];
        savedColors[0] = colors[0];
        savedColors[1] = colors[1];
        dropping = false;
        nextColors[0] = pieceQueue[queueIndex][0];
        nextColors[1] = pieceQueue[queueIndex][1];
        queueIndex++;
        if (queueIndex > 31) {
            queueIndex = 0;
        }
        rotation = 0;
    }

    // shift the active piece left/ right if space allows
    public final void shift(int dir) {
        // dir below 0 moves left and any other value right; the move happens only if both puyos
        // pass the bound and cell checks, and a locked puyo (color 20) keeps its column while the
        // other may still move.
        if (dir < 0) { // shift left
            // check left bounds
            if (cols[0] - 1 < 0 || cols[1] - 1 < 0) {
                return;
            }
            // check occupied cells
            if (board[cols[0] - 1][rows[0]] != 0 || board[cols[1] - 1][rows[1]] != 0) {
                return;
            }

            // A locked puyo 0 stays while puyo 1 still moves; a locked puyo 1 ends the step after
            // puyo 0 has moved. The checks above still test the cell beside a locked puyo, so a
            // filled cell there stops both.
            if (colors[0] != 20) {
                cols[0]--;
            }
            if (colors[1] == 20) {
                return;
            }
            cols[1]--;
        } else { // shift right
            // check right bounds
            if (cols[0] + 1 >= BOARD_WIDTH || cols[1] + 1 >= BOARD_WIDTH) {
                return;
            }
            // check occupied cells
            if (board[cols[0] + 1][rows[0]] != 0 || board[cols[1] + 1][rows[1]] != 0) {
                return;
            }

            if (colors[0] != 20) {
                cols[0]++;
            }
            if (colors[1] == 20) {
                return;
            }
            cols[1]++;
        }
    }

    // move both puyos of the piece down one row; true when both are locked
    public final boolean drop() {
        // One gravity step for the live pair: each puyo that cannot fall further is written into
        // board and set to 20, and the method returns true only when placed reaches 2.
        int placed = 0;
        // cells locked during this step
        int[][] backup = new int[2][2];
        // backup records the cell of each lock made in this step; -128 means none, and the undo
        // step at the end reads it.
        for (int li = 0; li < 2; li++) {
            for (int ci = 0; ci < 2; ci++) {
                backup[li][ci] = -128;
            }
        }

        // Moving the lower puyo first lets it lock before the upper one is tested, so in a
        // vertical pair the upper puyo sees it in board and stops on it; on equal rows puyo 0 goes
        // first.
        int primary;   // lower puyo
        int secondary; // upper puyo
        // the lower puyo moves first
        if (rows[0] == rows[1]) {
            primary = 0;
            secondary = 1;
        } else if (rows[0] > rows[1]) {
            primary = 0;
            secondary = 1;
        } else {
            primary = 1;
            secondary = 0;
        }

        // settling the primary puyo (lower)
        if (rows[primary] + 1 < BOARD_HEIGHT
                && board[cols[primary]][rows[primary] + 1] == 0) {
            // A fall resets stallCount and clears dropLocked; dropLocked finally ends as set by
            // the last branch taken, so if the lower puyo locks and the upper then falls it ends
            // false.
            rows[primary]++;
            stallCount = 0;
            dropLocked = false;
        } else {
            // cant fall lock it in place
            if (colors[primary] != 20) {
                dropLocked = true;
                board[cols[primary]][rows[primary]] = colors[primary];
                colors[primary] = 20;
                backup[0][0] = cols[primary];
                backup[0][1] = rows[primary];
            }
            // Counted both when the puyo locks now and when it was already 20, since in either
            // case it cannot move.
            placed++;
        }

        // on the floor or on another puyo: lock in place
        if ((rows[primary] == BOARD_HEIGHT - 1
                || (rows[primary] + 1 < BOARD_HEIGHT && board[cols[primary]][rows[primary] + 1] != 0))
                && colors[primary] != 20) {
            // Second check after a successful fall: a puyo that has just reached the floor or a
            // filled cell locks in the same call rather than one call later. Example: a puyo
            // moving from row 13 to row 14 locks here at once because 14 is the last row.
            dropLocked = true;
            board[cols[primary]][rows[primary]] = colors[primary];
            colors[primary] = 20;
            backup[0][0] = cols[primary];
            backup[0][1] = rows[primary];
            placed++;
        }

        // secondary puyo
        if (rows[secondary] + 1 < BOARD_HEIGHT
                && board[cols[secondary]][rows[secondary] + 1] == 0) {
            // The upper puyo is tested after the lower one may have been written into board, so it
            // comes to rest on top of its partner.
            rows[secondary]++;
            stallCount = 0;
            dropLocked = false;
        } else {
            // cant fall lock in place
            if (colors[secondary] != 20) {
                dropLocked = true;
                board[cols[secondary]][rows[secondary]] = colors[secondary];
                colors[secondary] = 20;
                backup[1][0] = cols[secondary];
                backup[1][1] = rows[secondary];
            }
            placed++;
        }
        // secondary floor locking
        if ((rows[secondary] == BOARD_HEIGHT - 1
                || (rows[secondary] + 1 < BOARD_HEIGHT && board[cols[secondary]][rows[secondary] + 1] != 0))
                && colors[secondary] != 20) {
            dropLocked = true;
            board[cols[secondary]][rows[secondary]] = colors[secondary];
            colors[secondary] = 20;
            backup[1][0] = cols[secondary];
            backup[1][1] = rows[secondary];
            placed++;
        }

        // distance between puyos
        int dist = (rows[secondary] - rows[primary]) * (rows[secondary] - rows[primary])
                + (cols[secondary] - cols[primary]) * (cols[secondary] - cols[primary]);
        // dist is the squared distance, so adjacent puyos give 1 and anything above 1 means they
        // no longer touch. Example: rows 10 and 11 in columns 2 and 3 give 1 + 1 = 2, so dropping
        // becomes true.
        if (dist > 1) {
            // the pair was split apart
            dropping = true;
        }
        // While stallCount is below 3, every lock recorded in backup is undone by emptying its
        // cell and both colors are reloaded from savedColors; placed is not reduced, so the return
        // value still reports the locks.
        if (stallCount < 3) {
            for (int ti = 0; ti < 2; ti++) {
                if (backup[ti][0] != -128) {
                    board[backup[ti][0]][backup[ti][1]] = 0;
                    dropLocked = false;
                }
                colors[ti] = savedColors[ti];
            }
        }
        if (placed == 2) {
            return true; // both cells occupied
        }
        return false;
    }

    /**
     * Marks every column as having no known empty row; computeTops fills the values again.
     */
    public final void resetTops() {
        for (int ci = 0; ci < BOARD_WIDTH; ci++) {
            topRows[ci] = -1;
        }
    }

    /**
     * Scans each column from the bottom and stores the first empty row found; setting row2 to -1
     * ends the scan. Example: a column filled in rows 12-14 gets 11, a full column keeps -1.
     */
    private void computeTops() {
        resetTops();
        for (int col = 0; col < BOARD_WIDTH; col++) {
            for (int row2 = BOARD_HEIGHT - 1; row2 >= 0; row2--) {
                if (board[col][row2] == 0) {
                    topRows[col] = row2;
                    row2 = -1;
                }
            }
        }
    }

    /**
     * Moves each column down by at most one row per call, so it must be repeated until it returns
     * true. Example: a single puyo at row 5 over an empty column needs nine calls, and the ninth
     * moves it to row 14 and returns true.
     */
    public final boolean applyGravity() {
        for (int col = 0; col < BOARD_WIDTH; col++) {
            for (int row = BOARD_HEIGHT - 1; row >= 0; row--) {
                // The lowest empty cell of the column is found and everything above it shifts down
                // one row, closing that gap; row = -1 stops the column after this single shift.
                if (board[col][row] == 0) {
                    // shift cells above down
                    for (int shift = row; shift > 0; shift--) {
                        board[col][shift] = board[col][shift - 1];
                    }
                    board[col][0] = 0;
                    row = -1;
                }
            }
        }
        // Any empty cell directly under a filled one means more falling remains.
        for (int col = 0; col < BOARD_WIDTH; col++) {
            for (int row = BOARD_HEIGHT - 1; row >= 1; row--) {
                if (board[col][row] == 0 && board[col][row - 1] != 0) {
                    return false;
                }
            }
        }
        return true; // all gravity resolved
    }

    /**
     * Drives the special puyos over several calls with phase: at phase 0 a 9 marks the 1-4 values
     * in its 3x3 neighborhood with +256 and a 10 marks 5-8 values with +512; a later call converts
     * them and clears the special cell. It returns false while a cycle runs and true when it ends
     * or no special puyo is on the board.
     */
    public final boolean clearMatches() {
        boolean hasFrozen = false;
        for (int col = 0; col < BOARD_WIDTH; col++) {
            for (int row = 0; row < BOARD_HEIGHT; row++) {
                // For a 9, neighbors marked in phase 0 become 5-8 in phase 6. Example: a
                // neighboring 2 becomes 258 and later 258 - 252 = 6.
                if (board[col][row] == 9) {
                    matchFound = true;
                    // adjacent (3x3) cells
                    for (int adjCol = col - 1; adjCol < col - 1 + 3; adjCol++) {
                        for (int adjRow = row - 1; adjRow < row - 1 + 3; adjRow++) {
                            // Window cells outside the board are skipped so the 3x3 window can
                            // straddle an edge.
                            if (adjCol < 0 || adjCol >= BOARD_WIDTH || adjRow < 0 || adjRow >= BOARD_HEIGHT) {
                                continue;
                            }
                            if (phase == 0) {
                                // Other 9s and already marked cells are skipped, so overlapping
                                // windows add 256 only once.
                                if (board[adjCol][adjRow] == 9 || board[adjCol][adjRow] >= 256) {
                                    continue;
                                }
                                // mark adjacent puyos 1-4 with +256
                                switch (board[adjCol][adjRow]) {
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4:
                                        board[adjCol][adjRow] += 256;
                                        break;
                                    default:
                                        break;
                                }
                            } else if (phase == 6) {
                                // clear the special puyo and change the marked ones
                                board[col][row] = 0;
                                // Only cells at 256 or more are converted; the special cell itself
                                // was just emptied.
                                if (board[adjCol][adjRow] < 256) {
                                    continue;
                                }
                                board[adjCol][adjRow] -= 252;
                            }
                        }
                    }
                } else if (board[col][row] == 10) {
                    // A 10 works the other way: neighbors 5-8 get +512 in phase 0 and lose 516 in
                    // phase 5, landing on 1-4. Example: 7 becomes 519 and later 519 - 516 = 3.
                    hasFrozen = true;
                    matchFound = true;
                    // adjacent cells
                    for (int adjCol = col - 1; adjCol < col - 1 + 3; adjCol++) {
                        for (int adjRow = row - 1; adjRow < row - 1 + 3; adjRow++) {
                            if (adjCol < 0 || adjCol >= BOARD_WIDTH || adjRow < 0 || adjRow >= BOARD_HEIGHT) {
                                continue;
                            }
                            if (phase == 0) {
                                if (board[adjCol][adjRow] == 10 || board[adjCol][adjRow] >= 512) {
                                    continue;
                                }
                                // mark adjacent puyos 5-8 with +512
                                switch (board[adjCol][adjRow]) {
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8:
                                        board[adjCol][adjRow] += 512;
                                        break;
                                    default:
                                        break;
                                }
                            } else if (phase == 5) {
                                board[col][row] = 0;
                                if (board[adjCol][adjRow] <= 512) {
                                    continue;
                                }
                                board[adjCol][adjRow] -= 516;
                            }
                        }
                    }
                }
            }
        }
        if (hasFrozen && phase == 5) {
            // With a 10 present, the phase-5 call takes this extra step and the normal one below,
            // reaching 7, so that call ends the cycle.
            phase++;
        }
        phase++;
        // The calls between marking and converting only advance phase. Example with a 9: the calls
        // at phases 0 to 5 return false, and the call at phase 6 converts, reaches 7 and returns
        // true.
        if (matchFound && phase <= 6) {
            return false; // animation continues
        }
        if (matchFound && phase > 6) {
            phase = 0;
            matchFound = false;
            return true; // cycle complete
        }
        // No special puyo was seen, so phase goes back to 0 and the call reports done at once.
        phase = 0;
        matchFound = false;
        return true; // nothing found
    }

    /**
     * Rotates puyo 1 around puyo 0 one state per call, clockwise when cw is true. It returns true
     * on success; on failure the state is rolled back and, if both sides of puyo 0 were blocked,
     * the two colors swap instead.
     */
    public final boolean rotate(boolean cw) {
        int rotOk = 1; // assume rotation succeeded
        int swapColors = 0;
        // refuse rotation once the second puyo is locked
        if (colors[1] == 20) {
            return false;
        }
        // Wraps into 0-3: clockwise from 3 gives 4, stored as 0; counter-clockwise from 0 gives
        // -1, stored as 3.
        rotation = cw ? rotation + 1 : rotation - 1;
        if (rotation == 4) {
            rotation = 0;
        }
        if (rotation < 0) {
            rotation = 3;
        }
        // piece still above the board: rotate without collision checks
        if (rows[0] < 0) {
            // With puyo 0 above row 0 there are no board cells to test, so the partner is placed
            // directly, only the board edges are enforced, and the call always succeeds without a
            // color swap.
            switch (rotation) {
                case 0:
                    cols[1] = cols[0];
                    rows[1] = rows[0] - 1;
                    break;
                case 1:
                    cols[1] = cols[0] + 1;
                    rows[1] = rows[0];
                    break;
                case 2:
                    cols[1] = cols[0];
                    rows[1] = rows[0] + 1;
                    break;
                case 3:
                    cols[1] = cols[0] - 1;
                    rows[1] = rows[0];
                    break;
                default:
                    cols[1] = cols[0];
                    rows[1] = rows[0];
                    break;
            }
            // right edge clamp
            if (cols[0] == BOARD_WIDTH || cols[1] == BOARD_WIDTH) {
                // Shifting both puyos keeps the pair shape while pulling a partner that left the
                // board back in; one column is enough because the partner is only one cell away.
                cols[0]--;
                cols[1]--;
            }
            // left edge clamp
            if (cols[0] == -1 || cols[1] == -1) {
                cols[0]++;
                cols[1]++;
            }
            // bottom edge clamp
            if (rows[0] == BOARD_HEIGHT || rows[1] == BOARD_HEIGHT) {
                rows[0]--;
                rows[1]--;
            }
            return true;
        }
        // both sides blocked: a failed rotation swaps the colors instead
        if ((cols[0] - 1 < 0 || board[cols[0] - 1][rows[0]] != 0)
                && (cols[0] + 1 >= BOARD_WIDTH || board[cols[0] + 1][rows[0]] != 0)) {
            // Walls count as blocked, so a puyo 0 squeezed between a wall and the stack, or
            // between two stacks, sets swapColors.
            swapColors = 1;
        }
        switch (rotation) {
            case 0:
                cols[1] = cols[0];
                rows[1] = rows[0] - 1;
                break;
            case 1:
                // State 1 prefers the right cell; if only the left is free the pair kicks left:
                // the partner takes puyo 0's cell and puyo 0 moves one column left. Example: puyo
                // 0 at column 5 against the wall ends at column 4 with the partner at 5.
                if (cols[0] + 1 < BOARD_WIDTH
                        && board[cols[0] + 1][rows[0]] == 0) {
                    cols[1] = cols[0] + 1;
                    rows[1] = rows[0];
                } else if (cols[0] - 1 >= 0 && board[cols[0] - 1][rows[0]] == 0) {
                    cols[1] = cols[0];
                    rows[1] = rows[0];
                    cols[0]--;
                } else {
                    rotOk = 0;
                }
                break;
            case 2:
                if (rows[0] + 1 < BOARD_HEIGHT
                        && board[cols[0]][rows[0] + 1] == 0) {
                    // State 2 has no kick: a filled cell or the floor below puyo 0 makes the
                    // rotation fail.
                    cols[1] = cols[0];
                    rows[1] = rows[0] + 1;
                } else {
                    rotOk = 0;
                }
                break;
            case 3:
                // State 3 mirrors state 1, kicking right when only the right cell is free.
                if (cols[0] - 1 >= 0 && board[cols[0] - 1][rows[0]] == 0) {
                    cols[1] = cols[0] - 1;
                    rows[1] = rows[0];
                } else if (cols[0] + 1 < BOARD_WIDTH
                        && board[cols[0] + 1][rows[0]] == 0) {
                    cols[1] = cols[0];
                    rows[1] = rows[0];
                    cols[0]++;
                } else {
                    rotOk = 0;
                }
                break;
            default:
                cols[1] = cols[0];
                rows[1] = rows[0];
                break;
        }
        // right edge clamp
        if (cols[0] == BOARD_WIDTH || cols[1] == BOARD_WIDTH) {
            cols[0]--;
            cols[1]--;
        }
        // left edge clamp
        if (cols[0] == -1 || cols[1] == -1) {
            cols[0]++;
            cols[1]++;
        }
        // bottom edge clamp
        if (rows[0] == BOARD_HEIGHT || rows[1] == BOARD_HEIGHT) {
            rows[0]--;
            rows[1]--;
        }
        // The failing branches leave the positions untouched, and rotation is stepped back the
        // other way so the stored state still matches the pair.
        if (rotOk == 0) {
            // rotate back to previous state
            rotation = cw ? rotation - 1 : rotation + 1;
            if (rotation == 4) {
                rotation = 0;
            }
            if (rotation < 0) {
                rotation = 3;
            }
            // savedColors is swapped too, so a later restore in drop keeps the new order. Example:
            // in a one-wide well, rotating clockwise from state 0 finds both sides blocked and the
            // pair just exchanges colors.
            if (swapColors != 0) {
                int colorTemp = colors[0];
                colors[0] = colors[1];
                colors[1] = colorTemp;
                int temp2 = savedColors[0];
                savedColors[0] = savedColors[1];
                savedColors[1] = temp2;
            }
            return false;
        }
        return true;
    }

    /**
     * Sets every cell empty and every animation mark to -128.
     */
    private void clearBoard() {
        for (int col = 0; col < BOARD_WIDTH; col++) {
            for (int row = 0; row < BOARD_HEIGHT; row++) {
                board[col][row] = 0;
                boardFlags[col][row] = -128;
            }
        }
    }

    // step the fade animation counter
    public final boolean stepAnimation() {
        // Counts effectFrame up by 2 per call; the sixth call from 0 reaches 12, wipes every
        // fading mark back to -128 and returns true. Before that it returns false only while some
        // mark is above 2048, so a board without fading cells finishes at once.
        effectFrame += 2;
        if (effectFrame >= 12) {
            effectFrame = 0;
            for (int ci = 0; ci < BOARD_WIDTH; ci++) {
                for (int ri = 0; ri < BOARD_HEIGHT; ri++) {
                    // Only cells carrying the +2048 fade offset exceed 2048; other marks keep
                    // their copied value.
                    if (boardFlags[ci][ri] > 2048) {
                        boardFlags[ci][ri] = -128;
                    }
                }
            }
            return true; // animation complete
        }
        for (int ci = 0; ci < BOARD_WIDTH; ci++) {
            for (int ri = 0; ri < BOARD_HEIGHT; ri++) {
                if (boardFlags[ci][ri] > 2048) {
                    return false; // still fading
                }
            }
        }
        return true; // all fades done
    }

    // advance the phase; at phase 5 puyos marked with +1024 get their 1-4 value
    public final boolean finishPhase() {
        // Steps phase like clearMatches but acts only at phase 5, turning cells marked by
        // resolveChains (5-8 plus 1024) into 1-4. Example: 1030 - 1028 = 2. Calls at phases 0-4
        // advance and return false; the phase-5 call converts, reaches 7 and returns true.
        if (phase == 5) {
            for (int col = 0; col < BOARD_WIDTH; col++) {
                for (int row = 0; row < BOARD_HEIGHT; row++) {
                    switch (board[col][row]) {
                        case 1029:
                        case 1030:
                        case 1031:
                        case 1032:
                            if (board[col][row] > 1024) {
                                board[col][row] -= 1028;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // This extra step makes phase 7 after the increment below, ending the sequence in the same
        // call.
        if (phase == 5) {
            phase++;
        }
        if (++phase <= 6) {
            return false; // more phases remain
        }
        if (phase > 6) {
            phase = 0;
            matchFound = false;
            return true; // all phases done
        }
        phase = 0;
        matchFound = false;
        return true;
    }

    /*
     * find all groups of 3+ connected cells with the same value, mark the puyos 5-8
     * next to them, score and clear them
     */
    public final boolean resolveChains() {
        // Works in passes: copy the board and seed visited, flood fill groups under temporary
        // labels 12 and up, mark neighboring 5-8 cells, then score and clear each label;
        // boardFlags receives the +2048 fade marks along the way. cColor counts the groups kept.
        int cColor = 0;
        // blockCount counts values 1-8, since the 5-8 cases fall through into the 1-4 count.
        blockCount = 0;
        for (int i = 0; i < BOARD_WIDTH; i++) {
            for (int j = 0; j < BOARD_HEIGHT; j++) {
                // copy into animation buffer
                boardFlags[i][j] = board[i][j];
                // boardFlags starts as an exact copy, and the fill adds 2048 on top, so a fading
                // cell's original value is its mark minus 2048.
                visited[i][j] = false;
                // Empty cells and 5-8 are pre-visited so they never seed or join a group; any
                // other value, 9 and 10 included, stays unvisited and can form a group.
                switch (board[i][j]) {
                    case 0: // empty cell
                        visited[i][j] = true;
                        break;
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        visited[i][j] = true;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        blockCount++;
                        break;
                    default:
                        break;
                }
            }
        }
        // find connected groups of 3+
        for (int i = 0; i < BOARD_WIDTH; i++) {
            for (int j = 0; j < BOARD_HEIGHT; j++) {
                if (visited[i][j]) {
                    continue;
                }
                // Every unvisited cell seeds a group: it gets the next label 12 + cColor and a
                // fade mark before floodFill gathers its same-valued neighbors.
                visited[i][j] = true;
                int tempCell = board[i][j];
                board[i][j] = 12 + cColor;
                boardFlags[i][j] += 2048;
                matchCount++;
                floodFill(i, j, tempCell, 12 + cColor);
                // Groups of 3 or more keep their label and claim the next one; smaller groups are
                // put back to tempCell in board and boardFlags, which also drops their fade marks.
                // Example: a lone pair of 2s gets label 12, matchCount reaches 2 and both cells
                // return to 2, so label 12 is reused.
                if (matchCount >= 3) {
                    cColor++;
                } else {
                    // too small
                    for (int ii = 0; ii < BOARD_WIDTH; ii++) {
                        for (int jj = 0; jj < BOARD_HEIGHT; jj++) {
                            if (board[ii][jj] == 12 + cColor) {
                                board[ii][jj] = tempCell;
                                boardFlags[ii][jj] = tempCell;
                            }
                        }
                    }
                }
                // Reset so the next seed counts from zero, since floodFill only adds to
                // matchCount.
                matchCount = 0;
            }
        }
        // No group was kept: every small group was already put back, so board is unchanged and
        // boardFlags equals its copy.
        if (cColor == 0) {
            return false;
        }
        // mark puyos 5-8 next to the groups with +1024
        for (int i = 0; i < BOARD_WIDTH; i++) {
            for (int j = 0; j < BOARD_HEIGHT; j++) {
                // Only labeled group cells act here: labels run from 12 and, with 90 cells on the
                // board, stay far below 1024, while cells marked +1024 are skipped.
                if (board[i][j] < 12 || board[i][j] >= 1024) {
                    continue;
                }
                lastCol = i;
                lastRow = j;
                // phase is reset so finishPhase later starts from 0 and converts these marks on
                // its phase-5 call.
                phase = 0;
                // horizontal neighbors
                for (int i2 = i - 1; i2 < i - 1 + 3; i2++) {
                    // The horizontal and vertical three-cell lines through the cell reach its
                    // left, right, upper and lower neighbors; the cell itself is a label and never
                    // matches 5-8, and diagonals are not touched.
                    if (i2 < 0 || i2 >= BOARD_WIDTH) {
                        continue;
                    }
                    switch (board[i2][j]) {
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            if (board[i2][j] < 1024) {
                                board[i2][j] += 1024;
                            }
                            break;
                        default:
                            break;
                    }
                }
                // vertical neighbors
                for (int j2 = j - 1; j2 < j - 1 + 3; j2++) {
                    if (j2 < 0 || j2 >= BOARD_HEIGHT) {
                        continue;
                    }
                    switch (board[i][j2]) {
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            if (board[i][j2] < 1024) {
                                board[i][j2] += 1024;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // loop through each group score them and clear the cells
        if (cColor > 0) {
            // Each label is scored separately with the current chain value, so two groups in one
            // pass give two rankScore results. Example: a group of 4 is emptied and adds
            // rankScore(chain, 4) to score.
            for (int g = 0; g < cColor; g++) {
                int groupSize = 0;
                for (int c2 = 0; c2 < BOARD_WIDTH; c2++) {
                    for (int r2 = 0; r2 < BOARD_HEIGHT; r2++) {
                        if (board[c2][r2] == 12 + g) {
                            board[c2][r2] = 0;
                            groupSize++;
                        }
                    }
                }
                int gain = ScoreCalc.rankScore(chain, groupSize);

                score += gain;
                hp10 += gain / 100;
            }
            // topRows is refreshed right after the groups are emptied, before any gravity step
            // closes the gaps.
            computeTops();
            return true; // chain found
        }
        return false;
    }

    /** flood fill collecting 4-connected cells of the same color into matchCount */
    private void floodFill(int col, int row, int color, int newColor) {
        // Recurses depth first in the order up, down, left, right: each neighbor holding the
        // original value and not yet visited is marked visited, relabeled and counted before the
        // call descends. Relabeling also stops it from matching color again, and the depth is
        // bounded by the 90 cells.
        if (row - 1 >= 0 && !visited[col][row - 1] && board[col][row - 1] == color) {
            visited[col][row - 1] = true;
            board[col][row - 1] = newColor;
            boardFlags[col][row - 1] += 2048;
            matchCount++;
            floodFill(col, row - 1, color, newColor);
        }
        if (row + 1 < BOARD_HEIGHT && !visited[col][row + 1] && board[col][row + 1] == color) {
            visited[col][row + 1] = true;
            board[col][row + 1] = newColor;
            boardFlags[col][row + 1] += 2048;
            matchCount++;
            floodFill(col, row + 1, color, newColor);
        }
        if (col - 1 >= 0 && !visited[col - 1][row] && board[col - 1][row] == color) {
            visited[col - 1][row] = true;
            board[col - 1][row] = newColor;
            boardFlags[col - 1][row] += 2048;
            matchCount++;
            floodFill(col - 1, row, color, newColor);
        }
        if (col + 1 < BOARD_WIDTH && !visited[col + 1][row] && board[col + 1][row] == color) {
            visited[col + 1][row] = true;
            board[col + 1][row] = newColor;
            boardFlags[col + 1][row] += 2048;
            matchCount++;
            floodFill(col + 1, row, color, newColor);
        }
    }

    /**
     * Makes one shift toward targetCol, judged by puyo 0's column; it returns false only when the
     * column actually changed, so both a blocked shift and arrival report true.
     */
    public final boolean shiftToTarget() {
        int oldCol = cols[0];
        if (cols[0] != targetCol) {
            shift(cols[0] > targetCol ? -1 : 1);
            if (oldCol - cols[0] != 0) {
                return false; // moved
            } else {
                return true; // blocked
            }
        }
        return true; // at target
    }

    /**
     * Rotates clockwise one state per call until rotation equals targetMode; a refused rotation
     * also returns true.
     */
    public final boolean turnToTarget() {
        // special edge wall case fix rotation
        if (targetCol == 0 && targetMode == 3) {
            // A left-pointing pair at column 0 or a right-pointing pair at column 5 would put the
            // partner off the board, so those targets become column 0 in state 1 or column 4 in
            // state 3.
            targetCol = 0;
            targetMode = 1;
        } else if (targetCol == 5 && targetMode == 1) {
            targetCol = 4;
            targetMode = 3;
        }
        if (rotation == targetMode) {
            return true; // at target mode
        } else if (rotate(true)) {
            return false; // rotated
        }
        return true; // blocked
    }

    /**
     * Chooses targetCol and targetMode for the current pair from the board and its colors,
     * returning at the first rule that applies; column 1 with state 3 stays when none does.
     */
    public final void think() {
        int moved = 0;
        // default targets
        targetCol = 1;
        targetMode = 3;
        // color of the topmost puyo in each column
        for (int c = 0; c < BOARD_WIDTH; c++) {
            // The scan runs from the bottom and overwrites on each filled cell, so the value left
            // is the topmost one, the cell a pair would rest on in a settled column.
            columnTops[c] = 0;
            for (int r = BOARD_HEIGHT - 1; r >= 0; r--) {
                if (board[c][r] != 0) {
                    columnTops[c] = board[c][r];
                }
            }
        }

        // minHeight is shared by the three height scans below; each path uses it only once.
        int minHeight = BOARD_HEIGHT;
        // A filled cell at column 2 row 4 switches to a height-only choice with the pair upright
        // (state 0); heights count the filled cells of a column.
        if (board[2][4] != 0) {
            // the middle is stacked high: drop into the lowest column
            if (board[1][3] != 0) {
                // left side filled, use the right side
                int bestCol = 5;
                // Only columns 3-5 are compared, and >= lets a later column win ties, so equal
                // heights prefer the rightmost; column 5 is the default.
                for (int c = 3; c < BOARD_WIDTH; c++) {
                    int h = 0;
                    for (int r = BOARD_HEIGHT - 1; r >= 0; r--) {
                        if (board[c][r] != 0) h++;
                    }
                    if (minHeight >= h) {
                        minHeight = h;
                        bestCol = c;
                    }
                }
                targetCol = bestCol;
                targetMode = 0;
                return;
            }
            if (board[3][3] != 0) {
                // right side filled, use the left side
                int bestCol = 0;
                // Only columns 0 and 1 are compared, and ties keep the earlier one.
                for (int c = 0; c < 2; c++) {
                    int h = 0;
                    for (int r = BOARD_HEIGHT - 1; r >= 0; r--) {
                        if (board[c][r] != 0) h++;
                    }
                    if (minHeight > h) {
                        minHeight = h;
                        bestCol = c;
                    }
                }
                targetCol = bestCol;
                targetMode = 0;
                return;
            }
            // the shortest column of all
            int bestCol = 0;
            // Neither side test fired: the shortest of all six columns wins, the first on ties.
            for (int c = 0; c < BOARD_WIDTH; c++) {
                int h = 0;
                for (int r = BOARD_HEIGHT - 1; r >= 0; r--) {
                    if (board[c][r] != 0) h++;
                }
                if (minHeight > h) {
                    minHeight = h;
                    bestCol = c;
                }
            }
            targetCol = bestCol;
            targetMode = 0;
            return;
        }
        // Java's % keeps the sign, but any multiple of 4 gives 0, so values four apart such as 2
        // and 6 count as the same color here; 9 with 9 and 10 with 10 also give 0.
        switch ((colors[0] - colors[1]) % 4) {
            case 0: // matching colors: place vertically
                switch (colors[0]) {
                    case 9:
                        // A 9 pair goes to column 5 when columns 4 and 5 are both empty, otherwise
                        // to the rightmost column topped by 6 or 7, otherwise to column 0.
                        if (columnTops[5] == 0 && columnTops[4] == 0) {
                            targetCol = 5;
                            targetMode = 0;
                            return;
                        }
                        for (int c = 5; c >= 0; c--) {
                            if (columnTops[c] >= 6 && columnTops[c] <= 7) {
                                targetCol = c;
                                targetMode = 0;
                                return;
                            }
                            targetCol = 0;
                            targetMode = 0;
                        }
                        return;
                    case 10:
                        // A 10 pair takes the leftmost column topped by 6 or 7, otherwise column
                        // 0.
                        for (int c = 0; c < BOARD_WIDTH; c++) {
                            if (columnTops[c] >= 6 && columnTops[c] <= 7) {
                                targetCol = c;
                                targetMode = 0;
                                return;
                            }
                            targetCol = 0;
                            targetMode = 0;
                        }
                        return;
                    default:
                        // a column whose top matches the piece
                        for (int c = 0; c < BOARD_WIDTH; c++) {
                            // The pair stacks upright on the first column whose top matches
                            // colors[0] modulo 4, then on the first empty column.
                            moved = c;
                            if (columnTops[c] != 0
                                    && (columnTops[c] - colors[0]) % 4 == 0) {
                                targetCol = c;
                                targetMode = 0;
                                return;
                            }
                        }
                        // else an empty column
                        for (int c = 0; c < BOARD_WIDTH; c++) {
                            if (columnTops[c] == 0) {
                                targetCol = c;
                                targetMode = 0;
                                return;
                            }
                        }
                        // After a full scan moved holds 5 and targetCol still holds the default 1,
                        // so this sends the pair upright to column 0.
                        if (moved == 5 && targetCol != 5) {
                            targetCol = 0;
                            targetMode = 0;
                            return;
                        }
                        return;
                }
            // different colors: place horizontally
            default:
                matchSides[0] = false;
                matchSides[1] = false;
                // Example: tops 1 and 7 with a pair of 5 and 3 set both flags, since (1 - 5) % 4 =
                // 0 and (7 - 3) % 4 = 0.
                for (int w = 0; w < BOARD_WIDTH; w++) {
                    for (int s = 0; s < 2; s++) {
                        if (columnTops[w] != 0
                                && (columnTops[w] - colors[s]) % 4 == 0) {
                            matchSides[s] = true;
                        }
                    }
                }
                // both colors have a matching column
                if (matchSides[0] && matchSides[1]) {
                    // State 1 puts puyo 0 at targetCol with the partner one column right, state 3
                    // puts the partner one column left, so either order of two matching neighbor
                    // columns is used.
                    for (int w = 0; w < 5; w++) {
                        if (columnTops[w] != 0 && (columnTops[w] - colors[0]) % 4 == 0
                                && columnTops[w + 1] != 0 && (columnTops[w + 1] - colors[1]) % 4 == 0) {
                            targetCol = w;
                            targetMode = 1;
                            return;
                        }
                        if (columnTops[w] != 0 && (columnTops[w] - colors[1]) % 4 == 0
                                && columnTops[w + 1] != 0 && (columnTops[w + 1] - colors[0]) % 4 == 0) {
                            targetCol = w + 1;
                            targetMode = 3;
                            return;
                        }
                    }
                }
                // first color matches
                if (matchSides[0]) {
                    // Not an else branch: when no adjacent matching pair was found above, the
                    // first-color rules still apply. The pair lies flat with puyo 0 on its
                    // matching column and the partner over an empty neighbor, or failing that with
                    // puyo 0 on the first matching column below 5.
                    for (int w = 0; w < 5; w++) {
                        if (columnTops[w] != 0 && (columnTops[w] - colors[0]) % 4 == 0
                                && columnTops[w + 1] == 0) {
                            targetCol = w;
                            targetMode = 1;
                            return;
                        }
                        if (columnTops[w] == 0
                                && columnTops[w + 1] != 0 && (columnTops[w + 1] - colors[0]) % 4 == 0) {
                            targetCol = w + 1;
                            targetMode = 3;
                            return;
                        }
                    }
                    for (int w = 0; w < 5; w++) {
                        if (columnTops[w] != 0 && (columnTops[w] - colors[0]) % 4 == 0) {
                            targetCol = w;
                            targetMode = 1;
                            return;
                        }
                    }
                    // break skips the second-color and empty-column rules even when nothing here
                    // matched; then the defaults stand.
                    break;
                }
                // second color matches
                if (matchSides[1]) {
                    // Mirror of the first-color rules for colors[1], with the partner placed over
                    // the matching column.
                    for (int w = 0; w < 5; w++) {
                        if (columnTops[w] != 0 && (columnTops[w] - colors[1]) % 4 == 0
                                && columnTops[w + 1] == 0) {
                            targetCol = w + 1;
                            targetMode = 3;
                            return;
                        }
                        if (columnTops[w] == 0
                                && columnTops[w + 1] != 0 && (columnTops[w + 1] - colors[1]) % 4 == 0) {
                            targetCol = w;
                            targetMode = 1;
                            return;
                        }
                    }
                    for (int w = 0; w < 5; w++) {
                        if (columnTops[w] != 0 && (columnTops[w] - colors[1]) % 4 == 0) {
                            targetCol = w + 1;
                            targetMode = 3;
                            return;
                        }
                    }
                    break;
                }
                // no match: two empty neighbor columns
                for (int w = 0; w < 5; w++) {
                    // No color match: the pair lies flat over the first two adjacent empty columns
                    // with the partner on the left; otherwise the defaults 1 and 3 remain.
                    if (columnTops[w] == 0 && columnTops[w + 1] == 0) {
                        targetCol = w + 1;
                        targetMode = 3;
                        return;
                    }
                    targetCol = 1;
                    targetMode = 3;
                }
                break;
        }
    }

    /*
     * fill slots according to mode: type of fill for various patterns
     */
    public final int calcAttack(int mode, int count) {
        // Fills placements and placementScores for count attack puyos in the pattern given by mode
        // and returns how many slots were scheduled; counts of 0 or less and modes outside 0-13
        // schedule nothing. Several patterns read stage to pick a board region, and some fall back
        // to another pattern, changing stage and slotMode.
        if (count <= 0) {
            return 0;
        }

        switch (mode) {
            case 0: // top down
                return collectSlotsTopDown(count);
            case 1: // left
                return collectSlotsLeft(count);
            case 2: // stacked
                return collectSlotsStacked(count, 2);
            case 3: // spiral
                return collectSlotsSpiral(count);
            case 4: // columns
                return collectSlotsColumns(count);
            case 5: // cascade
                return collectSlotsCascade(count, 5);
            case 6: // alternate
                return collectSlotsAlternate(count);
            case 7: // pair
                return collectSlotsPair(count, 7);
            case 8: // rows
                return collectSlotsRows(count);
            case 9: // diagonal two
                return collectSlotsDiagonalTwo(count);
            case 10: // pair
                return collectSlotsPair(count, 10);
            case 11: // normal
                return collectSlotsNormal(count);
            case 12: // diagonal
                return collectSlotsDiagonal(count);
            case 13: // wide
                return collectSlotsWide(count);
            default:
                return 0;
        }
    }

    /**
     * Marks every slot done (-1) and moves its coordinates to the marker value, which lies past
     * the board rows; applySlots ignores done slots and shiftSlots leaves the marker out of its
     * lowest-row search.
     */
    private void clearSlots() {
        // initialize placement slots
        for (int i = 0; i < placements.length; i++) {
            placementScores[i] = -1; // mark as done
            for (int j = 0; j < placements[0].length; j++) {
                placements[i][j] = 143; // marker
            }
        }
    }

    /** row by row from the bottom with the color cycling per cell */
    private int collectSlotsNormal(int count) {
        int slotIdx = 0;
        int startCol = 0;
        int endCol = 0;
        int bottomRow = 0;
        int topBound = 0;
        // colorIdx advances for every column, empty or not, and once more per row, so each row
        // starts one value lower in the 5-8 cycle. Example: row 14 gets 6, 7, 8, 5, 6, 7 and row
        // 13 gets 5, 6, 7, 8, 5, 6.
        int colorIdx = 6;
        int filledCount = 0;
        clearSlots();
        // Stage 0 covers columns 1-4 and stage 1 columns 0 and 5, both from row 14 up to row 5;
        // stages 2 and 3 cover the whole board. Any other stage leaves the bounds at 0, so
        // filledCount stays 0.
        if (stage == 0) {
            startCol = 1;
            endCol = 5;
            bottomRow = 14;
            topBound = 5;
        } else if (stage == 1) {
            startCol = 0;
            endCol = 6;
            bottomRow = 14;
            topBound = 5;
        } else if (stage == 2 || stage == 3) {
            startCol = 0;
            endCol = 6;
            bottomRow = 14;
            topBound = 0;
        }

        // count empty cells so we know when were done
        for (int c1 = startCol; c1 < endCol; c1++) {
            for (int r1 = bottomRow; r1 >= topBound; r1--) {
                if (board[c1][r1] == 0) {
                    filledCount++;
                }
            }
            // Adding 4 after column 0 makes the loop's own increment land on 5, so stage 1 counts
            // only the two edge columns.
            if (stage == 1) {
                c1 += 4; // jump to right side
            }
        }

        // fill from bottom up, left to right
        int minRow = stage != 0 && stage != 1 ? 0 : 5;
        // Stages 0 and 1 stop at row 5, matching their counted region.
        for (int r2 = BOARD_HEIGHT - 1; r2 >= minRow; r2--) {
            for (int c2 = 0; c2 < BOARD_WIDTH; c2++) {
                // The coordinates of every empty cell go into the current slot, but the slot index
                // advances only for columns the stage accepts, so a rejected cell is overwritten
                // by the next one.
                if (board[c2][r2] == 0) {
                    placements[slotIdx][0] = c2;
                    placements[slotIdx][1] = r2;
                }
                if (stage == 0) {
                    // only columns 1-4
                    switch (c2) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            if (board[c2][r2] == 0) {
                                placementScores[slotIdx] = colorIdx;
                                slotIdx++;
                            }
                            break;
                        default:
                            break;
                    }
                } else if (stage == 1) {
                    // only cols 0 and 5
                    switch (c2) {
                        case 0:
                        case 5:
                            if (board[c2][r2] == 0) {
                                placementScores[slotIdx] = colorIdx;
                                slotIdx++;
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    // all other stages schedule everything
                    if (board[c2][r2] == 0) {
                        placementScores[slotIdx] = colorIdx;
                        slotIdx++;
                    }
                }
                // cycle through colors 5-8
                if (++colorIdx > 8) {
                    colorIdx = 5;
                }
                // The stop test uses the smaller of count and filledCount: it stops at count slots
                // when that many cells are open, else after all open cells. Example: count 10 with
                // 6 open cells returns 6.
                if (board[c2][r2] == 0) {
                    if (count <= filledCount) {
                        if (slotIdx == count) {
                            return count;
                        }
                    } else if (slotIdx == filledCount) {
                        return filledCount;
                    }
                }
            }
            // wrap around color index for next row
            if (++colorIdx > 8) {
                colorIdx -= 4;
            }
        }
        return 0;
    }

    /**
     * columns from the right, bottom up, colors alternating every third row
     */
    private int collectSlotsDiagonal(int count) {
        // Returns 0 when the loops finish without reaching either stop value, such as when no cell
        // is open.
        int slotIdx = 0;
        int startCol = 0;
        int bottomRow = 0;
        int topBound = 0;
        int filledCount = 0;
        clearSlots();
        // Stages 0, 1 and 2 start at columns 5, 4 and 3 and step three columns left (5 and 2, 4
        // and 1, 3 and 0) over rows 14-5; stage 3 covers all columns and rows.
        if (stage == 0) {
            startCol = 5;
            bottomRow = 14;
            topBound = 5;
        } else if (stage == 1) {
            startCol = 4;
            bottomRow = 14;
            topBound = 5;
        } else if (stage == 2) {
            startCol = 3;
            bottomRow = 14;
            topBound = 5;
        } else if (stage == 3) {
            startCol = 5;
            bottomRow = 14;
            topBound = 0;
        }
        // count open cells
        for (int c1 = startCol; c1 >= 0; c1--) {
            for (int r1 = bottomRow; r1 >= topBound; r1--) {
                if (board[c1][r1] == 0) {
                    filledCount++;
                }
            }
            // Subtracting 2 plus the loop's own decrement moves three columns per step.
            if (stage == 0 || stage == 1 || stage == 2) {
                c1 -= 2; // every third col
            }
        }
        // fill right to left bottom up
        for (int c2 = startCol; c2 >= 0; c2--) {
            for (int r2 = bottomRow; r2 >= topBound; r2--) {
                if (board[c2][r2] == 0) {
                    placements[slotIdx][0] = c2;
                    placements[slotIdx][1] = r2;
                    // True on rows 1, 4, 7, 10 and 13, so each column changes value every third
                    // row. Example: in stage 0 column 5 gets 6 on row 14, 5 on row 13 and 6 on row
                    // 12.
                    boolean phaseStart = (r2 - 1) % 3 == 0;
                    if (stage == 0) {
                        if (c2 == 5) {
                            placementScores[slotIdx] = phaseStart ? 5 : 6;
                        } else {
                            placementScores[slotIdx] = phaseStart ? 8 : 5;
                        }
                    } else if (stage == 1) {
                        if (c2 == 4) {
                            placementScores[slotIdx] = phaseStart ? 6 : 7;
                        } else {
                            placementScores[slotIdx] = phaseStart ? 5 : 6;
                        }
                    } else if (stage == 2) {
                        if (c2 != 3) {
                            placementScores[slotIdx] = phaseStart ? 6 : 7;
                        } else {
                            placementScores[slotIdx] = phaseStart ? 7 : 8;
                        }
                    } else if (c2 == 5 || c2 == 1) {
                        // Stage 3 pairs columns 5 and 1, and 4 and 0, and gives columns 2 and 3
                        // values of their own.
                        placementScores[slotIdx] = phaseStart ? 5 : 6;
                    } else if (c2 == 2) {
                        placementScores[slotIdx] = phaseStart ? 8 : 5;
                    } else if (c2 == 4 || c2 == 0) {
                        placementScores[slotIdx] = phaseStart ? 6 : 7;
                    } else if (c2 == 3) {
                        placementScores[slotIdx] = phaseStart ? 7 : 8;
                    }
                    slotIdx++;
                    if (count <= filledCount) {
                        if (slotIdx == count) {
                            return count;
                        }
                    } else if (slotIdx == filledCount) {
                        return filledCount;
                    }
                }
            }
            if (stage == 0 || stage == 1 || stage == 2) {
                c2 -= 2;
            }
        }
        return 0;
    }

    /**
     * Column by column from the bottom: stage 0 covers columns 0 and 5, stage 1 columns 1 and 4,
     * stage 2 columns 2 and 3, each over rows 14-5, and stage 3 the whole board. Values are fixed
     * per column only when cells is 2, which both calls in this class pass; otherwise scores keep
     * the -1 from clearSlots.
     */
    private int collectSlotsStacked(int count, int cells) {
        int slotIdx = 0;
        int startCol = 0;
        int endCol = 0;
        int bottomRow = 0;
        int topBound = 0;
        int filledCount = 0;
        clearSlots();
        if (stage == 0) {
            startCol = 0;
            endCol = 6;
            bottomRow = 14;
            topBound = 5;
        } else if (stage == 1) {
            startCol = 1;
            endCol = 6;
            bottomRow = 14;
            topBound = 5;
        } else if (stage == 2) {
            startCol = 2;
            endCol = 4;
            bottomRow = 14;
            topBound = 5;
        } else if (stage == 3) {
            startCol = 0;
            endCol = 6;
            bottomRow = 14;
            topBound = 0;
        }
        for (int ci = startCol; ci < endCol; ci++) {
            for (int ri = bottomRow; ri >= topBound; ri--) {
                if (board[ci][ri] == 0) {
                    filledCount++;
                }
            }
            // ci jumps by 4 or 2 plus the loop increment, picking the mirrored column pair of the
            // stage.
            if (stage == 0) {
                ci += 4;
            } else if (stage == 1) {
                ci += 2;
            }
        }
        for (int ci = startCol; ci < endCol; ci++) {
            for (int ri = bottomRow; ri >= topBound; ri--) {
                if (board[ci][ri] == 0) {
                    placements[slotIdx][0] = ci;
                    placements[slotIdx][1] = ri;
                    if (cells == 2) {
                        switch (ci) {
                            case 0:
                            case 4:
                                placementScores[slotIdx] = 8;
                                break;
                            case 1:
                            case 5:
                                placementScores[slotIdx] = 5;
                                break;
                            case 2:
                                placementScores[slotIdx] = 6;
                                break;
                            case 3:
                                placementScores[slotIdx] = 7;
                                break;
                            default:
                                break;
                        }
                    }
                    slotIdx++;
                    if (count <= filledCount) {
                        if (slotIdx == count) {
                            return count;
                        }
                    } else if (slotIdx == filledCount) {
                        return filledCount;
                    }
                }
            }
            if (stage == 0) {
                ci += 4;
            } else if (stage == 1) {
                ci += 2;
            }
        }
        return 0;
    }

    /**
     * Same regions as collectSlotsNormal, but slots go left to right within each row from the
     * bottom, with a fixed value per column: 8, 5, 6, 7, 8, 5 for columns 0-5.
     */
    private int collectSlotsRows(int count) {
        int slotIdx = 0;
        int startCol = 0;
        int endCol = 0;
        int bottomRow = 0;
        int topBound = 0;
        int filledCount = 0;
        clearSlots();
        if (stage == 0) {
            startCol = 1;
            endCol = 5;
            bottomRow = 14;
            topBound = 5;
        } else if (stage == 1) {
            startCol = 0;
            endCol = 6;
            bottomRow = 14;
            topBound = 5;
        } else if (stage == 2 || stage == 3) {
            startCol = 0;
            endCol = 6;
            bottomRow = 14;
            topBound = 0;
        }
        // count cells, stage 1 only the edge columns
        for (int ci = startCol; ci < endCol; ci++) {
            for (int ri = bottomRow; ri >= topBound; ri--) {
                if (board[ci][ri] == 0) {
                    filledCount++;
                }
            }
            if (stage == 1) {
                ci += 4;
            }
        }
        for (int ri = bottomRow; ri >= topBound; ri--) {
            for (int ci = startCol; ci < endCol; ci++) {
                if (board[ci][ri] == 0) {
                    placements[slotIdx][0] = ci;
                    placements[slotIdx][1] = ri;
                    switch (ci) {
                        case 0:
                        case 4:
                            placementScores[slotIdx] = 8;
                            break;
                        case 1:
                        case 5:
                            placementScores[slotIdx] = 5;
                            break;
                        case 2:
                            placementScores[slotIdx] = 6;
                            break;
                        case 3:
                            placementScores[slotIdx] = 7;
                            break;
                        default:
                            break;
                    }
                    slotIdx++;
                    if (count <= filledCount) {
                        if (slotIdx == count) {
                            return count;
                        }
                    } else if (slotIdx == filledCount) {
                        return filledCount;
                    }
                }
                // In stage 1 the jump after column 0 lands the next column on 5, and the jump
                // after 5 ends the row.
                if (stage == 1) {
                    ci += 4;
                }
            }
        }
        return 0;
    }

    /**
     * Stages 2 and 3 fill the whole board column by column, left to right and bottom up; stages 0
     * and 1 fill columns 5-3 and 2-0 right to left over rows 14-5.
     */
    private int collectSlotsAlternate(int count) {
        int colorIdx = 0;
        int slotIdx = 0;
        int startCol = 0;
        int endCol = 0;
        int bottomRow = 0;
        int topBound = 0;
        int filledCount = 0;
        clearSlots();
        if (stage == 0) {
            startCol = 5;
            endCol = 2;
            bottomRow = 14;
            topBound = 5;
        } else if (stage == 1) {
            startCol = 2;
            endCol = -1;
            bottomRow = 14;
            topBound = 5;
        } else if (stage == 2 || stage == 3) {
            startCol = 0;
            endCol = 6;
            bottomRow = 14;
            topBound = 0;
        }
        if (stage != 0 && stage != 1) {
            // count empty cells
            for (int ci = startCol; ci < endCol; ci++) {
                for (int ri = bottomRow; ri >= topBound; ri--) {
                    if (board[ci][ri] == 0) {
                        filledCount++;
                    }
                }
            }
            // color changes every third slot
            for (int ci = startCol; ci < endCol; ci++) {
                for (int ri = bottomRow; ri >= topBound; ri--) {
                    if (board[ci][ri] == 0) {
                        placements[slotIdx][0] = ci;
                        placements[slotIdx][1] = ri;
                        switch (colorIdx) {
                            case 0:
                                placementScores[slotIdx] = 6;
                                break;
                            case 1:
                                placementScores[slotIdx] = 5;
                                break;
                            default:
                                break;
                        }
                        slotIdx++;
                        if (count <= filledCount) {
                            if (slotIdx == count) {
                                return count;
                            }
                        } else if (slotIdx == filledCount) {
                            return filledCount;
                        }
                        // The value switches after every third slot: slots 0-2 get 6, slots 3-5
                        // get 5, slots 6-8 get 6 again.
                        if (slotIdx % 3 == 0) {
                            colorIdx++;
                        }
                        if (colorIdx == 2) {
                            colorIdx = 0;
                        }
                    }
                }
            }
        } else {
            // count empty cells, right to left
            for (int ci = startCol; ci > endCol; ci--) {
                for (int ri = bottomRow; ri >= topBound; ri--) {
                    if (board[ci][ri] == 0) {
                        filledCount++;
                    }
                }
            }
            // row bands of three, swapped on odd columns
            for (int ci = startCol; ci > endCol; ci--) {
                for (int ri = bottomRow; ri >= topBound; ri--) {
                    if (board[ci][ri] == 0) {
                        placements[slotIdx][0] = ci;
                        placements[slotIdx][1] = ri;
                        // Values come in bands of three rows and swap between even and odd
                        // columns, giving a checkered pattern of three-row blocks. Example: rows
                        // 12-14 get 6 in column 4 and 5 in column 5.
                        if (ci % 2 == 0) {
                            switch (ri) {
                                case 2:
                                case 6:
                                case 7:
                                case 8:
                                case 12:
                                case 13:
                                case 14:
                                    placementScores[slotIdx] = 6;
                                    break;
                                case 3:
                                case 4:
                                case 5:
                                case 9:
                                case 10:
                                case 11:
                                    placementScores[slotIdx] = 5;
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            switch (ri) {
                                case 2:
                                case 6:
                                case 7:
                                case 8:
                                case 12:
                                case 13:
                                case 14:
                                    placementScores[slotIdx] = 5;
                                    break;
                                case 3:
                                case 4:
                                case 5:
                                case 9:
                                case 10:
                                case 11:
                                    placementScores[slotIdx] = 6;
                                    break;
                                default:
                                    break;
                            }
                        }
                        slotIdx++;
                        if (count <= filledCount) {
                            if (slotIdx == count) {
                                return count;
                            }
                        } else if (slotIdx == filledCount) {
                            return filledCount;
                        }
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Fewer than 6 puyos fall back to cascade with the row-cycled pattern 13 in stage 0 and
     * slotMode 5. Otherwise up to 24 slots form whole rows from row 0 down, ignoring the board
     * contents, with the rows cycling 5, 6, 8, 7.
     */
    private int collectSlotsWide(int count) {
        int colorIdx = 0;
        int slotIdx = 0;
        clearSlots();
        if (count < 6) {
            stage = 0;
            slotMode = 5;
            return collectSlotsCascade(count, 13);
        }
        slotMode = attackMode;
        if (count > 24) {
            count = 24;
        }
        for (int ri = 0; ri < BOARD_HEIGHT; ri++) {
            // Only complete rows are scheduled: when fewer than 6 remain the partial row is
            // dropped. Example: count 20 lays out rows 0-2 and returns 18.
            if (count - slotIdx < 6) {
                return slotIdx;
            }
            for (int ci = 0; ci < BOARD_WIDTH; ci++) {
                placements[slotIdx][0] = ci;
                placements[slotIdx][1] = ri;
                switch (colorIdx) {
                    case 0:
                        placementScores[slotIdx] = 5;
                        break;
                    case 1:
                        placementScores[slotIdx] = 6;
                        break;
                    case 2:
                        placementScores[slotIdx] = 8;
                        break;
                    case 3:
                        placementScores[slotIdx] = 7;
                        break;
                    default:
                        break;
                }
                slotIdx++;
                if (slotIdx == count) {
                    return count;
                }
            }
            colorIdx++;
            if (colorIdx == 4) {
                colorIdx = 0;
            }
        }
        return 0;
    }

    /**
     * Stage 0 covers columns 3-5 and stage 1 columns 0-2 over rows 14-5, stages 2 and 3 the whole
     * board; slots go row by row from the bottom with one value per row cycling 6, 5, 8, 7.
     */
    private int collectSlotsDiagonalTwo(int count) {
        int step = 0;
        int slotIdx = 0;
        int startCol = 0;
        int endCol = 0;
        int bottomRow = 0;
        int topBound = 0;
        int filledCount = 0;
        clearSlots();
        if (stage == 0) {
            startCol = 3;
            endCol = 6;
            bottomRow = 14;
            topBound = 5;
        } else if (stage == 1) {
            startCol = 0;
            endCol = 3;
            bottomRow = 14;
            topBound = 5;
        } else if (stage == 2 || stage == 3) {
            startCol = 0;
            endCol = 6;
            bottomRow = 14;
            topBound = 0;
        }
        // count open cells
        for (int ci = startCol; ci < endCol; ci++) {
            for (int ri = bottomRow; ri >= topBound; ri--) {
                if (board[ci][ri] == 0) {
                    filledCount++;
                }
            }
        }
        // fill bottom up, left to right, color cycling per row
        for (int ri = bottomRow; ri >= topBound; ri--) {
            for (int ci = startCol; ci < endCol; ci++) {
                if (board[ci][ri] == 0) {
                    placements[slotIdx][0] = ci;
                    placements[slotIdx][1] = ri;
                    switch (step) {
                        case 0:
                            placementScores[slotIdx] = 6;
                            break;
                        case 1:
                            placementScores[slotIdx] = 5;
                            break;
                        case 2:
                            placementScores[slotIdx] = 8;
                            break;
                        case 3:
                            placementScores[slotIdx] = 7;
                            break;
                        default:
                            break;
                    }
                    slotIdx++;
                    if (count <= filledCount) {
                        if (slotIdx == count) {
                            return count;
                        }
                    } else if (slotIdx == filledCount) {
                        return filledCount;
                    }
                }
            }
            // step advances once per row even when the row had no open cell, so the value follows
            // the row, not the slot count.
            step++;
            if (step == 4) {
                step = 0;
            }
        }
        return 0;
    }

    /**
     * pair mode: falls back to cascade filling unless stage 0 with 12 or more
     */
    private int collectSlotsPair(int count, int pairMode) {
        // slotIdx only counts the six row-0 slots of the direct path.
        int slotIdx = 0;

        clearSlots();
        // Any stage other than 0, or fewer than 12 puyos, goes to cascade: pattern 10 forces stage
        // 3 and pattern 7 stage 0, both with slotMode 5.
        if (stage == 0 && count < 12 || stage != 0) {
            if (pairMode == 10) {
                stage = 3;
                slotMode = 5;
                return collectSlotsCascade(count, 10);
            }
            stage = 0;
            slotMode = 5;
            return collectSlotsCascade(count, 7);
        }
        // The direct path lays out only row 0 and always returns 6, however large count is.
        slotMode = attackMode;
        for (int row2 = 0; row2 < BOARD_HEIGHT; row2++) {
            for (int c2 = 0; c2 < BOARD_WIDTH; c2++) {
                placements[slotIdx][0] = c2;
                placements[slotIdx][1] = row2;
                if (pairMode == 7) {
                    switch (c2) {
                        case 0:
                        case 4:
                            placementScores[slotIdx] = 7;
                            break;
                        case 1:
                        case 5:
                            placementScores[slotIdx] = 8;
                            break;
                        case 2:
                            placementScores[slotIdx] = 5;
                            break;
                        case 3:
                            placementScores[slotIdx] = 6;
                            break;
                        default:
                            break;
                    }
                } else if (pairMode == 10) {
                    // Pattern 10 uses both parities: on even rows even columns get 5 and odd ones
                    // 7, on odd rows 6 and 8; only row 0 is reached here.
                    if (row2 % 2 == 0) {
                        if (c2 % 2 == 0) {
                            placementScores[slotIdx] = 5;
                        } else {
                            placementScores[slotIdx] = 7;
                        }
                    } else if (c2 % 2 == 0) {
                        placementScores[slotIdx] = 6;
                    } else {
                        placementScores[slotIdx] = 8;
                    }
                }
                slotIdx++;
                if (slotIdx == 6) {
                    return 6;
                }
            }
        }
        return 0;
    }

    /**
     * Below 6 puyos it falls back to the stacked pattern over the whole board (stage 3, slotMode
     * 2); otherwise up to 24 slots form whole rows from row 0 down with a fixed value per column:
     * 6, 7, 8, 5, 6, 7.
     */
    private int collectSlotsColumns(int count) {
        int slotIdx = 0;
        clearSlots();
        if (count < 6) {
            stage = 3;
            slotMode = 2;
            return collectSlotsStacked(count, 2);
        }
        slotMode = attackMode;
        if (count >= 24) {
            count = 24;
        }
        for (int ri = 0; ri < BOARD_HEIGHT; ri++) {
            // As in collectSlotsWide, a partial last row is left out, so count 14 returns 12.
            if (count - slotIdx < 6) {
                return slotIdx;
            }
            for (int ci = 0; ci < BOARD_WIDTH; ci++) {
                placements[slotIdx][0] = ci;
                placements[slotIdx][1] = ri;
                switch (ci) {
                    case 0:
                    case 4:
                        placementScores[slotIdx] = 6;
                        break;
                    case 1:
                    case 5:
                        placementScores[slotIdx] = 7;
                        break;
                    case 2:
                        placementScores[slotIdx] = 8;
                        break;
                    case 3:
                        placementScores[slotIdx] = 5;
                        break;
                    default:
                        break;
                }
                slotIdx++;
                if (slotIdx == count) {
                    return count;
                }
            }
        }
        return 0;
    }

    // column by column from the bottom, stages 0 and 1 every other column
    private int collectSlotsLeft(int count) {
        int slotIdx = 0;
        int startCol = 0;
        int endCol = 0;
        int bottomRow = 0;
        int topBound = 0;
        int filledCount = 0;
        clearSlots();
        // Stage 0 takes columns 0, 2, 4 and stage 1 columns 1, 3, 5, both over rows 14-5; stages 2
        // and 3 take all columns and rows. Values are fixed per column: 7, 8, 5, 6, 7, 8.
        if (stage == 0) {
            startCol = 0;
            endCol = 6;
            bottomRow = 14;
            topBound = 5;
        } else if (stage == 1) {
            startCol = 1;
            endCol = 6;
            bottomRow = 14;
            topBound = 5;
        } else if (stage == 2 || stage == 3) {
            startCol = 0;
            endCol = 6;
            bottomRow = 14;
            topBound = 0;
        }
        // count open cells
        for (int c1 = startCol; c1 < endCol; c1++) {
            for (int r1 = bottomRow; r1 >= topBound; r1--) {
                if (board[c1][r1] == 0) {
                    filledCount++;
                }
            }
            if (stage == 0 || stage == 1) {
                c1++;
            }
        }
        for (int c2 = startCol; c2 < endCol; c2++) {
            for (int r2 = bottomRow; r2 >= topBound; r2--) {
                if (board[c2][r2] == 0) {
                    placements[slotIdx][0] = c2;
                    placements[slotIdx][1] = r2;
                    switch (c2) {
                        case 0:
                        case 4:
                            placementScores[slotIdx] = 7;
                            break;
                        case 1:
                        case 5:
                            placementScores[slotIdx] = 8;
                            break;
                        case 2:
                            placementScores[slotIdx] = 5;
                            break;
                        case 3:
                            placementScores[slotIdx] = 6;
                            break;
                        default:
                            break;
                    }
                    slotIdx++;
                    if (count <= filledCount) {
                        if (slotIdx == count) {
                            return count;
                        }
                    } else if (slotIdx == filledCount) {
                        return filledCount;
                    }
                }
            }
            if (stage == 0 || stage == 1) {
                c2++;
            }
        }
        return 0;
    }

    /**
     * Fills the open cells of the whole board row by row from the bottom, left to right, capped at
     * 24. size picks the values: 5 and 7 are fixed per column, 10 a parity pattern and 13 one
     * value per row; any other size leaves the slot at -1 from clearSlots, which applySlots treats
     * as done.
     */
    private int collectSlotsCascade(int count, int size) {
        int colorIdx = 0;
        int slotIdx = 0;
        int filledCount = 0;
        clearSlots();
        if (count > 24) {
            count = 24;
        }
        // Counts every open cell so the loop below can stop once they are all used.
        for (int ci = 0; ci < BOARD_WIDTH; ci++) {
            for (int ri = BOARD_HEIGHT - 1; ri >= 0; ri--) {
                if (board[ci][ri] == 0) {
                    filledCount++;
                }
            }
        }
        for (int ri = BOARD_HEIGHT - 1; ri >= 0; ri--) {
            for (int ci = 0; ci < BOARD_WIDTH; ci++) {
                if (board[ci][ri] == 0) {
                    placements[slotIdx][0] = ci;
                    placements[slotIdx][1] = ri;
                    switch (size) {
                        case 5:
                            switch (ci) {
                                case 0:
                                case 4:
                                    placementScores[slotIdx] = 5;
                                    break;
                                case 1:
                                case 5:
                                    placementScores[slotIdx] = 6;
                                    break;
                                case 2:
                                    placementScores[slotIdx] = 7;
                                    break;
                                case 3:
                                    placementScores[slotIdx] = 8;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 7:
                            switch (ci) {
                                case 0:
                                case 4:
                                    placementScores[slotIdx] = 7;
                                    break;
                                case 1:
                                case 5:
                                    placementScores[slotIdx] = 8;
                                    break;
                                case 2:
                                    placementScores[slotIdx] = 5;
                                    break;
                                case 3:
                                    placementScores[slotIdx] = 6;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 10:
                            // Example for 10: row 14 gives column 0 the value 5 and column 1 the
                            // value 7; row 13 gives column 0 the value 6 and column 1 the value 8.
                            if (ri % 2 == 0) {
                                if (ci % 2 == 0) {
                                    placementScores[slotIdx] = 5;
                                } else {
                                    placementScores[slotIdx] = 7;
                                }
                            } else if (ci % 2 != 0) {
                                placementScores[slotIdx] = 8;
                            } else {
                                placementScores[slotIdx] = 6;
                            }
                            break;
                        case 13:
                            switch (colorIdx) {
                                case 0:
                                    placementScores[slotIdx] = 7;
                                    break;
                                case 1:
                                    placementScores[slotIdx] = 8;
                                    break;
                                case 2:
                                    placementScores[slotIdx] = 6;
                                    break;
                                case 3:
                                    placementScores[slotIdx] = 5;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    slotIdx++;
                    // Same stop rule as the staged patterns: count slots when enough cells are
                    // open, else every open cell.
                    if (count <= filledCount) {
                        if (slotIdx == count) {
                            return count;
                        }
                    } else if (slotIdx == filledCount) {
                        return filledCount;
                    }
                }
            }
            // colorIdx moves once per row, so pattern 13 gives rows 14, 13, 12 and 11 the values
            // 7, 8, 6 and 5.
            colorIdx++;
            if (colorIdx == 4) {
                colorIdx = 0;
            }
        }
        return 0;
    }

    // whole rows from the bottom, left half 5 and right half 7
    private int collectSlotsTopDown(int count) {
        // Schedules whole rows from row 14 upward regardless of what the board holds, capped at
        // 24; the left three columns get 5 and the right three 7. A count that is not a multiple
        // of 6 leaves a partial top row.
        int slotIdx = 0;
        clearSlots();
        if (count >= 24) {
            count = 24;
        }
        for (int ri = BOARD_HEIGHT - 1; ri >= 0; ri--) {
            for (int ci = 0; ci < BOARD_WIDTH; ci++) {
                placements[slotIdx][0] = ci;
                placements[slotIdx][1] = ri;
                switch (ci) {
                    case 0:
                    case 1:
                    case 2:
                        placementScores[slotIdx] = 5;
                        break;
                    case 3:
                    case 4:
                    case 5:
                        placementScores[slotIdx] = 7;
                        break;
                    default:
                        break;
                }
                slotIdx++;
                if (slotIdx == count) {
                    return count;
                }
            }
        }
        return 0;
    }

    // whole rows from the bottom, the color changing per row
    private int collectSlotsSpiral(int count) {
        // Same layout as collectSlotsTopDown with each row taking one value, cycling 5, 6, 8, 7
        // from row 14 up. Example: count 8 gives row 14 all 5 and columns 0-1 of row 13 the value
        // 6.
        int slotIdx = 0;
        clearSlots();
        if (count >= 24) {
            count = 24;
        }
        int colorIdx = 0;
        for (int ri = BOARD_HEIGHT - 1; ri >= 0; ri--) {
            for (int ci = 0; ci < BOARD_WIDTH; ci++) {
                placements[slotIdx][0] = ci;
                placements[slotIdx][1] = ri;
                switch (colorIdx) {
                    case 0:
                        placementScores[slotIdx] = 5;
                        break;
                    case 1:
                        placementScores[slotIdx] = 6;
                        break;
                    case 2:
                        placementScores[slotIdx] = 8;
                        break;
                    case 3:
                        placementScores[slotIdx] = 7;
                        break;
                    default:
                        break;
                }
                slotIdx++;
                if (slotIdx == count) {
                    return count;
                }
            }
            colorIdx++;
            if (colorIdx == 4) colorIdx = 0;
        }
        return 0;
    }

    // move the slots to their start positions and advance the stage
    public final void shiftSlots(int mode) {
        // Moves the prepared slots to where applySlots starts them: modes 4, 7, 10 and 13 start
        // below the board, the other listed modes above it, and unlisted modes leave the slots
        // alone.
        switch (mode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            case 8:
            case 9:
            case 11:
            case 12: {
                // move the slots up so the lowest one is just above the board
                int lowestSlot = -1;
                // The largest row still inside the board is found; subtracting it plus one puts
                // that slot at row -1 and keeps the spacing of the rest. Example: slots in rows 14
                // and 13 move to -1 and -2. Rows equal to 15 are left unchanged.
                for (int i = 0; i < placements.length; i++) {
                    if (placements[i][1] < BOARD_HEIGHT && placements[i][1] > lowestSlot) {
                        lowestSlot = placements[i][1];
                    }
                }
                for (int i = 0; i < placements.length; i++) {
                    if (placements[i][1] != BOARD_HEIGHT) {
                        placements[i][1] -= lowestSlot + 1;
                    }
                }
                break;
            }
            case 4:
            case 7:
            case 10:
            case 13:
                // move the slots below the board
                for (int i = 0; i < placements.length; i++) {
                    // Adding 15 keeps the layout but puts row 0 at row 15, one row below the
                    // board.
                    if (placements[i][1] < BOARD_HEIGHT) {
                        placements[i][1] += BOARD_HEIGHT;
                    }
                }
                break;
            default:
                break;
        }
        // stage moves on after every shift, so the next calcAttack in a staged pattern covers the
        // next region; from stage 3 it stays at 3.
        stage++;
        if (stage == 4) {
            stage = 3;
        }
    }

    // step the pending slots; true when all are placed
    public final boolean applySlots(int mode) {
        // Advances every pending slot one step per call in the style of mode and returns true once
        // no slot is pending.
        switch (mode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            case 8:
            case 9:
            case 11:
            case 12: {
                // drop the slots from above
                for (int idx = 0; idx < placements.length; idx++) {
                    // Slots are handled in index order, so a slot that locks writes its value
                    // before later slots test the cell below them.
                    if (placementScores[idx] != -1) {
                        // A slot above the board waits while the top cell of its column is filled
                        // and enters row 0 once it is free.
                        if (placements[idx][1] < 0) {
                            // wait above the board until the column top is free
                            if (board[placements[idx][0]][0] != 0) {
                                continue;
                            }
                            placements[idx][1]++;
                        } else if (placements[idx][1] + 1 < BOARD_HEIGHT
                                && board[placements[idx][0]][placements[idx][1] + 1] == 0) {
                            placements[idx][1]++;
                        } else {
                            // A slot that cannot fall lands where it is and is marked done.
                            board[placements[idx][0]][placements[idx][1]] = placementScores[idx];
                            placementScores[idx] = -1;
                        }
                    }
                }
                for (int col = 0; col < BOARD_WIDTH; col++) {
                    int filledCount = 0;
                    for (int row = 0; row < BOARD_HEIGHT; row++) {
                        if (board[col][row] != 0) {
                            filledCount++;
                        }
                    }
                    // A column filled in all 15 rows cancels every slot in it, including ones
                    // above the board that would otherwise keep waiting.
                    if (filledCount == BOARD_HEIGHT) {
                        // disable slots in full columns
                        for (int idx = 0; idx < placements.length; idx++) {
                            if (placements[idx][0] == col) {
                                placementScores[idx] = -1;
                            }
                        }
                    }
                }

                // Done and unused slots both hold -1, so only scheduled values keep the call
                // returning false.
                for (int i = 0; i < placementScores.length; i++) {
                    if (placementScores[i] != -1) {
                        return false; // still placing
                    }
                }
                break;
            }
            case 4:
            case 7:
            case 10:
            case 13:
                // push the board up one row and bring the slots in from below
                for (int col = 0; col < BOARD_WIDTH; col++) {
                    // The whole stack rises one row; row 0's contents are overwritten by row 1 and
                    // the bottom row is then emptied for the incoming slots.
                    for (int row = 0; row < BOARD_HEIGHT - 1; row++) {
                        board[col][row] = board[col][row + 1];
                    }
                }
                for (int col = 0; col < BOARD_WIDTH; col++) {
                    board[col][BOARD_HEIGHT - 1] = 0;
                }
                // Each slot moves up one row, and the one reaching row 14 is written into the
                // emptied bottom row. Example: a slot shifted to row 16 enters on the second call.
                for (int i = 0; i < placements.length; i++) {
                    placements[i][1]--;
                    if (placements[i][1] == BOARD_HEIGHT - 1) {
                        board[placements[i][0]][placements[i][1]] = placementScores[i];
                        placementScores[i] = -1;
                    }
                }
                for (int i = 0; i < placementScores.length; i++) {
                    if (placementScores[i] != -1) {
                        return false; // still placing
                    }
                }
                break;
            default:
                break;
        }
        return true; // all placements done
    }

    /**
     * Starts the staged patterns again from their first region.
     */
    public final void resetStage() {
        stage = 0;
    }

    /** generates 2 random colors and stores them as a piece at queueTail */
    public static void next() {
        // Writes one pair to pieceQueue[queueTail] and advances queueTail with wrap-around. A roll
        // of 10 gives the first puyo the special base 9, rolls of 8 or 9 the base 5, and any other
        // roll the base 1; the second puyo never takes the special branch.
        int randomNum = GameMidlet.randomInt(11);
        if (randomNum == 10) {
            pieceQueue[queueTail][0] = GameMidlet.randomInt(2) + 9;
        } else if (randomNum != 8 && randomNum != 9) {
            pieceQueue[queueTail][0] = GameMidlet.randomInt(4) + 1;
        } else {
            pieceQueue[queueTail][0] = GameMidlet.randomInt(4) + 5;
        }

        int randomNum2 = GameMidlet.randomInt(11);
        if (randomNum2 != 8 && randomNum2 != 9) {
            pieceQueue[queueTail][1] = GameMidlet.randomInt(4) + 1;
        } else {
            pieceQueue[queueTail][1] = GameMidlet.randomInt(4) + 5;
        }

        // special pieces use the same value for both puyos
        if (pieceQueue[queueTail][0] == 9) {
            // A special first puyo forces its partner to the same value, so 9 and 10 are written
            // here only as matching pairs.
            pieceQueue[queueTail][1] = 9;
        } else if (pieceQueue[queueTail][0] == 10) {
            pieceQueue[queueTail][1] = 10;
        }
        queueTail++;
        if (queueTail >= QUEUE_SIZE) {
            queueTail = 0;
        }
    }

    /**
     * QUEUE_SIZE calls move queueTail a full lap, so every entry is rewritten once and queueTail
     * ends where it began.
     */
    public static void resetQueue() {
        for (int i = 0; i < QUEUE_SIZE; i++) {
            next();
        }
    }

    /**
     * Prepares the field for a new game without refilling the queue: board and marks are cleared,
     * slots freed, scores and stage zeroed, and the piece state reset.
     */
    public final void reset() {
        clearBoard();
        resetTops();
        clearSlots();
        score = 0;
        hp10 = 0;
        stage = 0;
        blockCount = 0;
        // -128 lies off the board, marking that no pair is active; lastCol and lastRow use the
        // same value.
        cols[0] = -128;
        cols[1] = -128;
        rows[0] = -128;
        rows[1] = -128;
        maxChain = 0;
        chain = 0;
        name = 0;
        portraitDirty = true;
        lastCol = -128;
        lastRow = -128;
        fadeDone = false;
        phaseDone = false;
        // The current pair comes from entry 30 and the preview from entry 31; with queueIndex 0
        // the next spawnPiece promotes entry 31 and previews entry 0.
        colors[0] = pieceQueue[30][0];
        colors[1] = pieceQueue[30][1];
        savedColors[0] = colors[0];
        savedColors[1] = colors[1];
        nextColors[0] = pieceQueue[31][0];
        nextColors[1] = pieceQueue[31][1];
        queueIndex = 0;
        stallCount = 0;
        dropLocked = false;
        dropping = false;
    }
}
