/*
 * Plays a real match through Phone: inAMatch sets one up, deal gives each new pair of yours chosen
 * colours, shift and land move and drop it with key taps, and the tests then read either player's
 * PuyoField. Phase 8 of gamePhase is the one in which your pair falls, so the helpers wait on it
 * to see a pair appear and lock. Reads and writes that must not straddle a frame go through
 * Phone.serially on the event thread.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The match as a player plays it: keys through the game's canvas, the pairs' colours dealt by the test. */
public class MatchTest {

    private static PuyoField you() {
        return Phone.player(0);
    }

    private static PuyoField rival() {
        return Phone.player(1);
    }

    private static int gamePhase() {
        return (int) Phone.screen("gamePhase");
    }

    /** Your pattern 9 drops the rival's rare attacks into columns 3-5, away from the ones these tests use. */
    @Before
    public void inAMatch() {
        // Phone.start starts the game only once per JVM; toMenu returns from wherever the test
        // before left the game.
        Phone.start();
        Phone.toMenu();
        Phone.startMatch(0, 0, 1, 9);
        Phone.until(() -> gamePhase() == 8, 100);
        // The undealt first pair goes three columns right, from column 2 to 5, clear of the
        // columns the tests build in.
        shift(3);
        land();
    }

    /**
     * Waits for your next pair to appear and gives it these colours (bottom, top), checking that it came with the
     * colours the preview showed. Called while no pair of yours is in play.
     */
    private static void deal(int bottom, int top) {
        int[] preview = you().nextColors.clone();
        int[] shown = null;
        // Polls once a frame for up to 600 frames, until a frame in phase 8 has been seen.
        for (int frame = 0; shown == null; frame++) {
            assertTrue("no new pair", frame < 600);
            int[][] seen = {null};
            // Reading and recolouring in one event-thread call keeps a frame from running in
            // between; savedColors is set too, as locked cells are checked against it.
            Phone.serially(() -> {
                PuyoField p = you();
                if (gamePhase() == 8) {
                    seen[0] = p.colors.clone();
                    p.colors[0] = p.savedColors[0] = bottom;
                    p.colors[1] = p.savedColors[1] = top;
                }
            });
            shown = seen[0];
            Phone.frames(1);
        }
        assertArrayEquals("the pair has the colours the preview showed", preview, shown);
        assertArrayEquals("at the top of column 2", new int[] {2, 2}, you().cols);
    }

    private static void shift(int columns) {
        for (int i = 0; i < Math.abs(columns); i++) {
            Phone.tap(columns < 0 ? Phone.LEFT : Phone.RIGHT);
        }
    }

    /** Holds down until the pair has locked. */
    private static void land() {
        Phone.press(Phone.DOWN);
        // DOWN is released only after the lock, so no key stays down into the next pair.
        Phone.until(() -> gamePhase() != 8, 200);
        Phone.release(Phone.DOWN);
    }

    @Test
    public void yourPairMovesRotatesDropsAndLocks() {
        deal(1, 2);
        shift(-1);
        land();
        deal(3, 4);
        shift(-1);
        land();
        assertEquals(3, you().getCell(1, 12));
        assertEquals(4, you().getCell(1, 11));

        deal(2, 1);
        shift(-3);
        assertArrayEquals("stopped by the wall", new int[] {0, 0}, you().cols);
        // With the bottom at row 12 or lower, column 1's stack (1, 2, 3, 4 from row 14 up) flanks
        // both halves, so RIGHT is blocked and FIRE has no room to turn.
        Phone.until(() -> you().rows[0] >= 12, 300);
        Phone.tap(Phone.RIGHT);
        assertArrayEquals("stopped by the puyos", new int[] {0, 0}, you().cols);
        Phone.tap(Phone.FIRE);
        assertArrayEquals("walled in, a rotation swaps the colours", new int[] {1, 2}, you().colors);
        land();
        assertEquals(1, you().getCell(0, 14));
        assertEquals(2, you().getCell(0, 13));

        deal(3, 4);
        shift(-2);
        // After three turns the top sits left of the bottom; against the wall the pair moves right
        // instead.
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        assertArrayEquals("kicked off the wall", new int[] {1, 0}, you().cols);
        int row = you().rows[0];
        Phone.press(Phone.DOWN);
        Phone.frames(8);
        assertTrue("down drops faster", you().rows[0] - row >= 3);
        Phone.until(() -> gamePhase() != 8, 200);
        Phone.release(Phone.DOWN);
        // The halves land apart: the bottom on column 1's stack at row 10, the top over column 0's
        // two puyos at row 12.
        assertEquals(3, you().getCell(1, 10));
        assertEquals("the free half fell on", 4, you().getCell(0, 12));
        deal(1, 1);
    }

    @Test
    public void landingClearsGroupsAndChainsScoreAndAttack() {
        // Column 1 gets 2, 2 and column 0 gets 1, 1, 1, 2 from the floor, so the three ones clear
        // as chain 1 and the 2 falls beside the twos for chain 2.
        deal(2, 2);
        shift(-1);
        land();
        deal(1, 1);
        shift(-2);
        land();
        deal(1, 2);
        shift(-2);
        land();
        Phone.until(() -> you().maxChain == 2, 100);
        // 40 + 600 = 640; the attack power 6 is 640 / 100 rounded down.
        assertEquals(ScoreCalc.rankScore(1, 3) + ScoreCalc.rankScore(2, 3), you().score);
        assertEquals("attack power", 6, you().hp10);
        Phone.until(() -> gamePhase() < 8, 100);
        assertEquals("the ones cleared, the two fell and cleared with the others", 0, you().getCell(0, 14) + you().getCell(1, 14));

        // Cells that go from empty to filled between the two copies are the attack your chain
        // sent.
        Phone.until(() -> Phone.screen("rivalPhase") == 2, 400);
        int[][] before = cells(rival());
        Phone.until(() -> Phone.screen("rivalPhase") > 2, 100);
        int[][] after = cells(rival());
        assertEquals("used up", 0, you().hp10);
        int[] dropped = new int[6];
        for (int col = 0; col < 6; col++) {
            for (int row = 0; row < 15; row++) {
                if (before[col][row] == 0 && after[col][row] != 0) {
                    assertEquals("one puyo a column", 0, dropped[col]);
                    dropped[col] = after[col][row];
                }
            }
        }
        assertArrayEquals("the rival's pattern 0", new int[] {5, 5, 5, 7, 7, 7}, dropped);
    }

    @Test
    public void aGroupOfNinesClearsAndFadesOutWithoutAnException() {
        // A drawing exception does not reach this thread, so System.err is captured and searched
        // for GameScreen.drawScreen; finally restores it even on a timeout.
        java.io.PrintStream err = System.err;
        java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
        System.setErr(new java.io.PrintStream(printed, true));
        try {
            deal(9, 9);
            shift(-2);
            land();
            deal(9, 9);
            shift(-1);
            land();
            Phone.until(() -> you().getCell(0, 14) + you().getCell(1, 14) == 0 && gamePhase() == 8, 100);
        } finally {
            System.setErr(err);
        }
        assertEquals(ScoreCalc.rankScore(1, 4), you().score);
        assertFalse(printed.toString(), printed.toString().contains("GameScreen.drawScreen"));
    }

    @Test
    public void theRivalThinksTurnsShiftsAndDropsToItsTarget() {
        Phone.until(() -> Phone.screen("rivalPhase") == 8, 400);
        int col = rival().targetCol;
        int mode = rival().targetMode;
        Phone.until(() -> Phone.screen("rivalPhase") != 8, 200);
        PuyoField r = rival();
        assertEquals(col, r.cols[0]);
        // Column offset of the top puyo for each mode; modes 0 and 2 stack in one column, the top
        // above for 0 and below for 2.
        int[] side = {0, 1, 0, -1};
        assertEquals(side[mode], r.cols[1] - r.cols[0]);
        if (mode % 2 == 0) {
            assertEquals(mode == 0, r.rows[1] < r.rows[0]);
        }
        assertEquals(r.savedColors[0], r.getCell(r.cols[0], r.rows[0]));
        assertEquals(r.savedColors[1], r.getCell(r.cols[1], r.rows[1]));
    }

    @Test
    public void piecesFallFasterAsTimePassesAndTheRivalWhenItsFieldFills() {
        assertEquals(15, you().time);
        assertEquals(4, rival().time);
        // Taking 76000 off usedTime moves both fall intervals one step: 15 to 14 and 4 to 3.
        Phone.serially(() -> Phone.setScreen("usedTime", Phone.screen("usedTime") - 76000));
        Phone.until(() -> you().time == 14, 10);
        assertEquals(3, rival().time);
        assertEquals(175000, Phone.screen("speedUpTime"));
        Phone.serially(() -> you().hp10 = 60);
        Phone.until(() -> rival().time <= 2, 1500);
        assertTrue(rival().blockCount > 48 || rival().getCell(2, 6) != 0);
        assertEquals("yours stays", 14, you().time);
    }

    private static int[][] cells(PuyoField field) {
        // Copied in one event-thread call so no frame changes the field halfway; indexed
        // [col][row], row 0 at the top.
        int[][] cells = new int[6][15];
        Phone.serially(() -> {
            for (int col = 0; col < 6; col++) {
                for (int row = 0; row < 15; row++) {
                    cells[col][row] = field.getCell(col, row);
                }
            }
        });
        return cells;
    }
}
