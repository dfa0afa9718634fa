/*
 * Pins ScoreCalc's three formulas to worked values: rankScore by chain and group size, where on
 * the first chain a group past 18 scores like 18; timeBonus, which falls with the seconds passed,
 * rounds down to tens and is 0 from 120 on; and comboScore, which is 0 below a chain of 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScoreCalcTest {

    @Test
    public void rankScoreByChainAndGroupSize() {
        assertEquals("first chain, smallest group", 40, ScoreCalc.rankScore(1, 3));
        assertEquals("first row of the table", 80, ScoreCalc.rankScore(1, 4));
        assertEquals("last row of the table", 720, ScoreCalc.rankScore(1, 18));
        assertEquals("past the table", 720, ScoreCalc.rankScore(1, 30));
        assertEquals("a later chain", 600, ScoreCalc.rankScore(2, 3));
        assertEquals(1320, ScoreCalc.rankScore(5, 19));
    }

    @Test
    public void timeBonusShrinksToNothingAtTwoMinutes() {
        assertEquals(46800, ScoreCalc.timeBonus(0));
        assertEquals("rounded down to tens", 30, ScoreCalc.timeBonus(119));
        assertEquals(0, ScoreCalc.timeBonus(120));
        assertEquals(0, ScoreCalc.timeBonus(600));
    }

    @Test
    public void comboScoreNeedsAChainOfTwo() {
        assertEquals(0, ScoreCalc.comboScore(0));
        assertEquals(0, ScoreCalc.comboScore(1));
        assertEquals(200, ScoreCalc.comboScore(2));
        assertEquals(2000, ScoreCalc.comboScore(5));
    }
}
