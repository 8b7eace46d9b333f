/*
 * Checks each indicator against small price series worked out by hand, with Series serving as the
 * DataGetter. Numbers are compared within 1e-9, and days that lack history are checked for NaN.
 * Signal arrays are compared in full through assertDays, so a signal on an unexpected day also
 * fails.
 */
package jp.ixvoro.qrankyGene.data;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class CalcTechnicalTest {
	static final double E = 1e-9;

	static void assertDays(boolean[] signal, int... days) {
		boolean[] expected = new boolean[signal.length];
		// Every day that is not listed must be false.
		for (int d : days) expected[d] = true;
		assertArrayEquals(expected, signal);
	}

	@Test
	void rsiSumsRisesAndFallsOfTheLastDays() {
		// On day 4 the last three changes are +1, -1 and +2, so 3 up and 1 down give 75.
		double[] rsi = CalcTechnical.calcRsi(3, new Series(new double[] { 10, 11, 12, 11, 13 }));
		assertEquals(5, rsi.length);
		for (int i = 0; i < 3; i++) assertTrue(Double.isNaN(rsi[i]));
		assertEquals(100.0 * 2 / 3, rsi[3], E);
		assertEquals(75.0, rsi[4], E);
	}

	@Test
	void spreadAndBollingerBandAgainstTheAverage() {
		Series s = new Series(new double[] { 10, 12, 12, 9 });
		double[] spr = CalcTechnical.calcSpr(2, s);
		double[] band = CalcTechnical.calcBollingerBand(2, s);
		assertTrue(Double.isNaN(spr[0]) && Double.isNaN(band[0]));
		// Day 1 averages 10 and 12 to 11, and both deviations are 1, so sigma is 1.
		assertEquals(100.0 / 11, spr[1], E);
		assertEquals(1.0, band[1], E);
		assertEquals(-1.5 / 10.5 * 100, spr[3], E);
		assertEquals(-1.0, band[3], E);
	}

	@Test
	void stochasticsKUsesTheRangeOfHighsAndLows() {
		double[] k = CalcTechnical.calcStochasticsK(2,
				new Series(new double[] { 10, 13, 9 }, new double[] { 12, 14, 11 }, new double[] { 8, 10, 9 }));
		assertTrue(Double.isNaN(k[0]));
		assertEquals(500.0 / 6, k[1], E);
		assertEquals(0.0, k[2], E);
	}

	@Test
	void crossesOfTheAverages() {
		Series s = new Series(new double[] { 10, 9, 12, 8, 7 });
		// The 2-day averages are NaN, 9.5, 10.5, 10 and 7.5: the close of 12 rises above 10.5 on
		// day 2, and the close of 8 falls below 10 on day 3.
		assertDays(CalcTechnical.calcGoldenCross(1, 2, s), 2);
		assertDays(CalcTechnical.calcDeadCross(1, 2, s), 3);
	}

	@Test
	void stochasticsCrossesOfKAndD() {
		double[] hundred = { 100, 100, 100, 100, 100 };
		Series s = new Series(new double[] { 10, 9, 12, 8, 7 }, hundred, new double[5]);
		// A high of 100, a low of 0 and n=1 make %K equal the close, so the crosses match the
		// average test above.
		assertDays(CalcTechnical.calcStochasticsBuy(1, 2, s), 2);
		assertDays(CalcTechnical.calcStochasticsSell(1, 2, s), 3);
	}

	@Test
	void macdCrossesItsSignal() {
		Series s = new Series(new double[] { 10, 10, 10, 10, 10, 20, 20, 10 });
		// MACD is 0 while prices are flat; on day 5 the jump to 20 puts it near 1.67 against a
		// signal of 1.11, and on day 7 it is near -0.79 under a signal near -0.09.
		assertDays(CalcTechnical.calcMacdBuySignal(2, 3, 2, s), 5);
		assertDays(CalcTechnical.calcMacdSellSignal(2, 3, 2, s), 7);
	}
}
