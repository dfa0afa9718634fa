/**
 * Static arithmetic with no shared state that turns round results into points: a level-indexed
 * table plus a rank step scaled by 40, a quadratic bonus for timers under 120 ticks, and a
 * quadratic combo payout.
 */
final class ScoreCalc {
	public ScoreCalc()
	{
	}

	public static int rankScore(int rank, int level)
	{
		int[] normal = { 2, 3, 8, 8, 9, 10, 11, 12, 13, 14, 14, 15, 16, 17, 18 };
		int firstlevel=0;
		int multiplier;

		multiplier=0;
		if(rank<=1) firstlevel=0; else multiplier=15;
		if(level<=3) {
		  firstlevel=0;
		  if(rank==1) firstlevel=1;
		}else {
			// Level 5 with rank 2 gives normal[1] = 3, plus 15, so 18 times 40 = 720.
			if(level>=19) firstlevel=18; else firstlevel=normal[level-4];
		}

		multiplier+=firstlevel;
		return multiplier*40;
	}

	public static int timeBonus(int timer)
	{
		  int maxtickx=120;
		  int bonus=0;
		  if(timer < maxtickx) {
		    bonus=(maxtickx-timer)*(maxtickx-timer+10)*3;
		    // Timer 100 gives 20 times 30 times 3 = 1800; dividing then multiplying by ten rounds
		    // down to a multiple of ten.
		    bonus=bonus/10*10;
		  }
		  return bonus;
	}

	public static int comboScore(int combo)
	{
		return combo * (combo - 1) * 100;
	}

	public static int scaleByTen(int value)
	{
		return value * 10;
	}

}
