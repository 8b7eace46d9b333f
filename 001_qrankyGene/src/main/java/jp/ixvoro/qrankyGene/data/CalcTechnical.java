/*
 * Turns a DataGetter's daily price arrays into indicator series and boolean signal arrays. Each
 * result is as long as the closing prices and is indexed by the same day. Simple moving averages
 * feed the spread, the band, the average crosses and the stochastics %D. EMAs build MACD and its
 * signal line. crossAbove turns any pair of series into signals, and because any comparison with
 * NaN is false, days without enough history never signal.
 */
package jp.ixvoro.qrankyGene.data;

/**
 * テクニカル指標の計算
 *
 * どの指標も終値と同じ長さの配列を日付順に返す。履歴の足りない日は
 * シグナルが発生しない値(数値はNaN、シグナルはfalse)になる。
 */
public class CalcTechnical {

	// n日単純移動平均(窓にNaNがあればNaN)
	private static double[] average(double[] x, int n) {
		double[] res = new double[x.length];
		for (int i = 0; i < x.length; i++) {
			double sum = 0;
			for (int k = i - n + 1; k <= i; k++) {
				// A window that reaches before day 0 adds NaN, so the first n-1 results are NaN;
				// with n=2 and x={10,12} the result is {NaN, 11}.
				sum += k < 0 ? Double.NaN : x[k];
			}
			res[i] = sum / n;
		}
		return res;
	}

	// n日指数移動平均(最初のn日の単純平均から始める)
	private static double[] ema(double[] x, int n) {
		double[] avg = average(x, n);
		double[] res = new double[x.length];
		double alpha = 2.0 / (n + 1);
		for (int i = 0; i < x.length; i++) {
			// The first non-NaN average seeds the EMA, and after that each day moves alpha of the
			// way toward x; n=3 gives alpha=0.5, so from 11 with x=13 the next value is 12.
			res[i] = (i == 0 || Double.isNaN(res[i - 1])) ? avg[i] : res[i - 1] + alpha * (x[i] - res[i - 1]);
		}
		return res;
	}

	// aがbを下から上へ抜けた日にtrue
	private static boolean[] crossAbove(double[] a, double[] b) {
		boolean[] res = new boolean[a.length];
		for (int i = 1; i < a.length; i++) {
			// Day 0 stays false, and a NaN on either day makes the comparison false.
			res[i] = a[i - 1] <= b[i - 1] && a[i] > b[i];
		}
		return res;
	}

	// RSI: 100・A/(A+B)、A・Bは直近n日の終値の上昇幅・下落幅の合計
	public static double[] calcRsi(int n, DataGetter data) {
		double[] close = data.getClosingPrice();
		double[] res = new double[close.length];
		for (int i = 0; i < close.length; i++) {
			double up = 0, down = 0;
			// The i >= n guard skips the loop on early days, so close[k-1] never reads before day
			// 0; for n=3 and closes 10,11,12,11, day 3 sums rises of 2 and falls of 1.
			for (int k = i - n + 1; k <= i && i >= n; k++) {
				double d = close[k] - close[k - 1];
				up += Math.max(d, 0);
				down += Math.max(-d, 0);
			}
			// That example gives 100*2/3, while a window with no price change divides 0 by 0 and
			// yields NaN.
			res[i] = i < n ? Double.NaN : 100 * up / (up + down);
		}
		return res;
	}

	// 移動平均乖離率(%)
	public static double[] calcSpr(int n, DataGetter data) {
		double[] close = data.getClosingPrice();
		double[] avg = average(close, n);
		double[] res = new double[close.length];
		for (int i = 0; i < close.length; i++) {
			// NaN for the first n-1 days; with n=2, closes 12 and 9 average 10.5, giving
			// -1.5/10.5*100.
			res[i] = (close[i] - avg[i]) / avg[i] * 100;
		}
		return res;
	}

	// ボリンジャーバンド: 移動平均からの乖離を標準偏差(σ)単位で表す
	public static double[] calcBollingerBand(int n, DataGetter data) {
		double[] close = data.getClosingPrice();
		double[] avg = average(close, n);
		double[] res = new double[close.length];
		for (int i = 0; i < close.length; i++) {
			double var = 0;
			for (int k = i - n + 1; k <= i; k++) {
				// Squares the deviations from the day's own window average, so each day's sigma
				// uses its own mean.
				var += k < 0 ? Double.NaN : (close[k] - avg[i]) * (close[k] - avg[i]);
			}
			// Population sigma, divided by n: closes 12 and 9 with n=2 give a mean of 10.5, a sum
			// of 4.5 and a sigma of 1.5, so the result is -1; a flat window gives 0/0, which is
			// NaN.
			res[i] = (close[i] - avg[i]) / Math.sqrt(var / n);
		}
		return res;
	}

	// ストキャスティクス%K
	public static double[] calcStochasticsK(int n, DataGetter data) {
		double[] close = data.getClosingPrice();
		double[] high = data.getHighPrice();
		double[] low = data.getLowPrice();
		double[] res = new double[close.length];
		for (int i = 0; i < close.length; i++) {
			double lowest = Double.MAX_VALUE, highest = -Double.MAX_VALUE;
			// Clamping at day 0 keeps the index in range, and those partial windows are then set
			// to NaN by the i < n-1 test.
			for (int k = Math.max(i - n + 1, 0); k <= i; k++) {
				lowest = Math.min(lowest, low[k]);
				highest = Math.max(highest, high[k]);
			}
			// With n=2, lows 8,10 and highs 12,14 give the range 8..14, so a close of 13 scores
			// (13-8)/6*100, about 83.3.
			res[i] = i < n - 1 ? Double.NaN : (close[i] - lowest) / (highest - lowest) * 100;
		}
		return res;
	}

	// ゴールデンクロス: s日移動平均がl日移動平均を上に抜けた日
	public static boolean[] calcGoldenCross(int s, int l, DataGetter data) {
		double[] close = data.getClosingPrice();
		// With s=1 the short average is the close itself.
		return crossAbove(average(close, s), average(close, l));
	}

	// デッドクロス: s日移動平均がl日移動平均を下に抜けた日
	public static boolean[] calcDeadCross(int s, int l, DataGetter data) {
		double[] close = data.getClosingPrice();
		// Passing the long average first marks the days when the short average falls strictly
		// below the long one after being at or above it.
		return crossAbove(average(close, l), average(close, s));
	}

	// ストキャスティクス買い: %Kが%D(%Kのm日移動平均)を上に抜けた日
	public static boolean[] calcStochasticsBuy(int n, int m, DataGetter data) {
		double[] k = calcStochasticsK(n, data);
		// %D is NaN until day n+m-2, so no buy can fire before the day after that.
		return crossAbove(k, average(k, m));
	}

	// ストキャスティクス売り: %Kが%Dを下に抜けた日
	public static boolean[] calcStochasticsSell(int n, int m, DataGetter data) {
		double[] k = calcStochasticsK(n, data);
		return crossAbove(average(k, m), k);
	}

	// MACD(f日EMA - s日EMA)
	private static double[] macd(int f, int s, DataGetter data) {
		double[] close = data.getClosingPrice();
		double[] fast = ema(close, f);
		double[] slow = ema(close, s);
		double[] res = new double[close.length];
		for (int i = 0; i < close.length; i++) {
			// NaN until day max(f,s)-1, when both EMAs have been seeded.
			res[i] = fast[i] - slow[i];
		}
		return res;
	}

	// MACD買い: MACDがシグナル(MACDのg日EMA)を上に抜けた日
	public static boolean[] calcMacdBuySignal(int f, int s, int g, DataGetter data) {
		double[] m = macd(f, s, data);
		// The signal EMA is seeded from the first full g-day window of non-NaN MACD values.
		return crossAbove(m, ema(m, g));
	}

	// MACD売り: MACDがシグナルを下に抜けた日
	public static boolean[] calcMacdSellSignal(int f, int s, int g, DataGetter data) {
		double[] m = macd(f, s, data);
		return crossAbove(ema(m, g), m);
	}
}
