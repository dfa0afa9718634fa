/*
 * Checks PuyoField's rules on fields of the test's own, apart from the game's two: pairs with
 * chosen colours are spawned, shifted and dropped to the lock, then clearing, gravity, attacks and
 * the CPU's aim are called step by step and checked cell by cell. Columns run 0-5 and rows 0-14
 * with row 0 at the top, and in each pair index 0 is the bottom puyo.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** PuyoField's rules, on fields built through its own calls. */
public class PuyoFieldTest {

    /** The field draws its pairs with GameMidlet's random numbers, which the running game sets up. */
    @BeforeClass
    public static void phone() {
        Phone.start();
        Phone.toMenu();
    }

    private static PuyoField field() {
        PuyoField f = new PuyoField();
        f.reset();
        return f;
    }

    /** Brings in the pair (bottom, top) at the top of column 2 and moves it to the column. */
    private static void spawn(PuyoField f, int col, int bottom, int top) {
        // The pair comes in with the preview colours at the top of column 2; the target column
        // must be reachable, or the shift loop never ends.
        f.nextColors[0] = bottom;
        f.nextColors[1] = top;
        f.spawnPiece();
        while (f.cols[0] != col) {
            f.shift(col < f.cols[0] ? -1 : 1);
        }
    }

    /** Lets the pair fall, rest and lock as the match does. */
    private static void land(PuyoField f) {
        // Each drop counts one more frame of rest; the lock test shows a resting pair locking on a
        // drop with stallCount at 3.
        for (int i = 0; i < 100 && !f.dropLocked; i++) {
            f.drop();
            f.stallCount++;
        }
        assertTrue(f.dropLocked);
        f.dropLocked = false;
        f.stallCount = 0;
    }

    private static PuyoField with(int[]... pairs) {
        PuyoField f = field();
        for (int[] p : pairs) {
            spawn(f, p[0], p[1], p[2]);
            land(f);
        }
        return f;
    }

    @Test
    public void aPairAppearsWithTheNextColoursUnlessItsPlaceIsTaken() {
        PuyoField f = field();
        spawn(f, 2, 3, 4);
        assertArrayEquals(new int[] {3, 4}, f.colors);
        assertArrayEquals(new int[] {2, 2}, f.cols);
        assertArrayEquals(new int[] {1, 0}, f.rows);
        // Seven pairs fill column 2 from row 14 up to row 1 with 1, 2, 3, 4 repeating, so nothing
        // clears and row 1 is taken.
        f = with(new int[] {2, 1, 2}, new int[] {2, 3, 4}, new int[] {2, 1, 2}, new int[] {2, 3, 4},
                new int[] {2, 1, 2}, new int[] {2, 3, 4}, new int[] {2, 1, 2});
        assertFalse(f.gameOverFlag);
        f.spawnPiece();
        assertTrue(f.gameOverFlag);
    }

    @Test
    public void shiftStopsAtWallsAndPuyos() {
        PuyoField f = with(new int[] {1, 1, 2});
        spawn(f, 0, 3, 4);
        f.shift(-1);
        assertArrayEquals(new int[] {0, 0}, f.cols);
        while (f.rows[0] < 13) {
            f.drop();
        }
        f.shift(1);
        assertArrayEquals("column 1 is taken at this row", new int[] {0, 0}, f.cols);
        f = field();
        spawn(f, 5, 3, 4);
        f.shift(1);
        assertArrayEquals(new int[] {5, 5}, f.cols);
    }

    @Test
    public void rotationTurnsAroundTheBottomPuyoKicksOffWallsAndSwapsWhenWalledIn() {
        PuyoField f = field();
        spawn(f, 2, 3, 4);
        f.drop();
        // Where the top puyo lands after each clockwise turn around the bottom at (2, 2): right,
        // below, left, above.
        int[][] around = {{3, 2}, {2, 3}, {1, 2}, {2, 1}};
        for (int[] place : around) {
            assertTrue(f.rotate(true));
            assertEquals(2, f.cols[0]);
            assertArrayEquals(place, new int[] {f.cols[1], f.rows[1]});
        }
        spawn(f, 0, 3, 4);
        f.rotate(false);
        assertArrayEquals("kicked off the left wall", new int[] {1, 0}, f.cols);
        spawn(f, 5, 3, 4);
        f.rotate(true);
        assertArrayEquals("kicked off the right wall", new int[] {4, 5}, f.cols);

        // Column 1 is filled from row 11 down, so at row 12 the pair can neither turn right nor be
        // kicked left; rotate returns false and swaps both colour arrays.
        f = with(new int[] {1, 1, 2}, new int[] {1, 3, 4});
        spawn(f, 0, 2, 1);
        while (f.rows[0] < 12) {
            f.drop();
        }
        assertFalse(f.rotate(true));
        assertArrayEquals("walled in: the colours swap", new int[] {1, 2}, f.colors);
        assertArrayEquals(new int[] {1, 2}, f.savedColors);
        assertArrayEquals(new int[] {0, 0}, f.cols);

        f = field();
        spawn(f, 2, 3, 4);
        f.rotate(true);
        while (f.rows[0] < 14) {
            f.drop();
        }
        // On the floor the top would have to go to row 15; the turn is refused with no swap.
        assertFalse("no room below on the floor", f.rotate(true));
        assertArrayEquals(new int[] {3, 4}, f.colors);
        assertArrayEquals(new int[] {2, 3}, f.cols);
    }

    @Test
    public void aPairLocksOnlyAfterRestingAndASplitHalfFallsOn() {
        PuyoField f = field();
        spawn(f, 2, 3, 4);
        while (f.rows[0] < 14) {
            f.drop();
        }
        assertTrue("resting", f.drop());
        assertFalse(f.dropLocked);
        assertEquals("not locked yet", 0, f.getCell(2, 14));
        f.stallCount = 3;
        f.drop();
        assertTrue(f.dropLocked);
        assertEquals(3, f.getCell(2, 14));
        assertEquals(4, f.getCell(2, 13));

        f = with(new int[] {0, 1, 2});
        spawn(f, 0, 3, 4);
        f.rotate(true);
        // With the top over empty column 1, the bottom stops on column 0's stack at row 12 and the
        // top falls on alone to the floor.
        while (!f.dropping) {
            f.drop();
        }
        land(f);
        assertEquals(3, f.getCell(0, 12));
        assertEquals("the free half fell to the floor", 4, f.getCell(1, 14));
    }

    @Test
    public void clearsGroupsOfThreeScoredByChainAndSizeAndGravityClosesTheGaps() {
        PuyoField f = with(new int[] {0, 1, 1}, new int[] {1, 2, 3});
        f.chain = 1;
        // chain is set first because rankScore depends on it; two of a colour never clear.
        assertFalse("two of a colour stay", f.resolveChains());
        // Three ones in column 0 and four twos across columns 3 and 4 give 40 + 80 points; the 2
        // at (0, 11) belongs to neither group.
        f = with(new int[] {0, 1, 1}, new int[] {0, 1, 2}, new int[] {3, 2, 2}, new int[] {4, 2, 2});
        f.chain = 1;
        assertTrue(f.resolveChains());
        assertEquals("blocks counted before the clear", 8, f.blockCount);
        assertEquals(ScoreCalc.rankScore(1, 3) + ScoreCalc.rankScore(1, 4), f.score);
        assertEquals(0, f.getCell(0, 12));
        assertEquals(2, f.getCell(0, 11));
        // Three calls bring the 2 from row 11 down to row 14, and only the third returns true.
        assertFalse("the two floats until gravity has closed the gap", f.applyGravity());
        assertFalse(f.applyGravity());
        assertTrue(f.applyGravity());
        assertEquals(2, f.getCell(0, 14));
        assertEquals(0, f.getCell(4, 14));

        f = with(new int[] {0, 1, 1}, new int[] {0, 1, 2});
        f.chain = 2;
        f.resolveChains();
        assertEquals(ScoreCalc.rankScore(2, 3), f.score);
        // 600 points at chain 2 give 600 / 100 = 6 attack power.
        assertEquals("attack power", ScoreCalc.rankScore(2, 3) / 100, f.hp10);
    }

    @Test
    public void puyosFiveToEightNeverGroupButTurnIntoOneToFourBesideAClear() {
        PuyoField f = with(new int[] {0, 5, 5}, new int[] {0, 5, 6});
        f.chain = 1;
        assertFalse(f.resolveChains());
        f = with(new int[] {0, 1, 1}, new int[] {0, 1, 6}, new int[] {1, 7, 8}, new int[] {1, 5, 6}, new int[] {2, 5, 5});
        f.chain = 1;
        assertTrue(f.resolveChains());
        while (!f.finishPhase()) {
            // While the clear finishes, the cell's value masked with 0x3FF stays 7.
            assertEquals(7, f.getCell(1, 14) & 0x3FF);
        }
        assertEquals("above the group", 2, f.getCell(0, 11));
        // Each 5-8 sharing a side with the cleared ones drops by four: 7 to 3, 8 to 4, 5 to 1, and
        // the 6 at (0, 11) to 2; diagonal or distant ones keep their colour.
        assertArrayEquals("beside the group", new int[] {3, 4, 1}, new int[] {f.getCell(1, 14), f.getCell(1, 13), f.getCell(1, 12)});
        assertEquals("diagonal to the group", 6, f.getCell(1, 11));
        assertEquals("not touching", 5, f.getCell(2, 14));
    }

    @Test
    public void specialPuyosTurnTheirNeighboursAndGo() {
        PuyoField f = with(new int[] {0, 1, 2}, new int[] {1, 9, 9}, new int[] {2, 5, 3}, new int[] {3, 4, 4});
        // The two 9s go without forming a group, raising each 1-4 beside them by four (1 to 5, 2
        // to 6, 3 to 7); column 3's 4s are not beside them.
        while (!f.clearMatches()) {
        }
        assertEquals(0, f.getCell(1, 14));
        assertEquals(0, f.getCell(1, 13));
        assertEquals(5, f.getCell(0, 14));
        assertEquals(6, f.getCell(0, 13));
        assertEquals("5-8 stay", 5, f.getCell(2, 14));
        assertEquals(7, f.getCell(2, 13));
        assertEquals("out of reach", 4, f.getCell(3, 14));

        // The two 10s do the reverse, lowering each 5-8 beside them by four.
        f = with(new int[] {0, 5, 6}, new int[] {1, 10, 10}, new int[] {2, 1, 8});
        while (!f.clearMatches()) {
        }
        assertEquals(0, f.getCell(1, 14));
        assertEquals(1, f.getCell(0, 14));
        assertEquals(2, f.getCell(0, 13));
        assertEquals("1-4 stay", 1, f.getCell(2, 14));
        assertEquals(4, f.getCell(2, 13));
    }

    @Test
    public void attacksDropThePatternsPuyosOntoTheField() {
        PuyoField f = field();
        // calcAttack takes the pattern and the attack power and returns how many puyos fall: none
        // for 0, and at most 24, four rows of six.
        assertEquals(0, f.calcAttack(0, 0));
        assertEquals("at most four rows a turn", 24, f.calcAttack(0, 30));
        f.shiftSlots(0);
        // applySlots is called until it reports the attack has landed; pattern 0 gives 5 in
        // columns 0-2 and 7 in columns 3-5.
        while (!f.applySlots(0)) {
        }
        for (int col = 0; col < 6; col++) {
            for (int row = 11; row < 15; row++) {
                assertEquals(col < 3 ? 5 : 7, f.getCell(col, row));
            }
            assertEquals(0, f.getCell(col, 10));
        }

        f = with(new int[] {0, 1, 2});
        assertEquals(6, f.calcAttack(4, 6));
        f.shiftSlots(4);
        while (!f.applySlots(4)) {
        }
        // Pattern 4 pushes its row in from below, lifting the pair from rows 14-13 to 13-12.
        assertArrayEquals("a row pushed in from below", new int[] {6, 7, 8, 5, 6, 7}, row(f, 14));
        assertEquals(1, f.getCell(0, 13));
        assertEquals(2, f.getCell(0, 12));

        f = field();
        assertEquals(8, f.calcAttack(11, 8));
        f.shiftSlots(11);
        while (!f.applySlots(11)) {
        }
        // Pattern 11 keeps its first 8 puyos out of columns 0 and 5, then puts the next attack
        // there.
        assertEquals("the first attack lands in columns 1-4", 0, f.getCell(0, 14) + f.getCell(5, 14));
        f.calcAttack(11, 2);
        f.shiftSlots(11);
        while (!f.applySlots(11)) {
        }
        assertTrue("the next in columns 0 and 5", f.getCell(0, 14) != 0 && f.getCell(5, 14) != 0);
        f.resetStage();
        f.calcAttack(11, 1);
        f.shiftSlots(11);
        while (!f.applySlots(11)) {
        }
        // Columns 0 and 5 already hold a puyo at row 14, so one landing there would sit at row 13;
        // both stay empty after resetStage.
        assertEquals("a reset starts over", 0, f.getCell(0, 13) + f.getCell(5, 13));
    }

    @Test
    public void theCpuAimsAtMatchingColoursAndGetsThere() {
        PuyoField f = with(new int[] {4, 1, 3});
        spawn(f, 2, 3, 3);
        // The two 3s on column 4's 3 make a group of three, so think aims at column 4 with the top
        // above.
        f.think();
        assertEquals(4, f.targetCol);
        assertEquals(0, f.targetMode);
        while (!f.turnToTarget() || !f.shiftToTarget()) {
        }
        assertArrayEquals(new int[] {4, 4}, f.cols);

        f = with(new int[] {0, 2, 1}, new int[] {1, 1, 2});
        spawn(f, 2, 1, 2);
        f.think();
        assertEquals(0, f.targetCol);
        assertEquals(1, f.targetMode);
        while (!f.turnToTarget()) {
        }
        while (!f.shiftToTarget()) {
        }
        // Mode 1 puts the top right of the bottom, so the pair spans columns 0 and 1.
        assertArrayEquals("the ones over the one, the twos over the two", new int[] {0, 1}, f.cols);
    }

    private static int[] row(PuyoField f, int row) {
        int[] cells = new int[6];
        for (int col = 0; col < 6; col++) {
            cells[col] = f.getCell(col, row);
        }
        return cells;
    }
}
