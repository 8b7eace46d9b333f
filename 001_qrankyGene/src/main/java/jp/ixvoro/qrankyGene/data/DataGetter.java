/*
 * Holds one stock's daily series in parallel protected arrays that subclasses fill. The fields
 * start as empty arrays, so size and the min/max helpers work before any data is loaded. The
 * getters hand out the field arrays themselves, so a change made by a caller shows in this object.
 */
package jp.ixvoro.qrankyGene.data;

import java.util.Date;

// 株価データ(日足、古い日付順)を保持する抽象クラス
public abstract class DataGetter {
	// 銘柄コード、銘柄名
	protected String stockCode = null;
	protected String stockName = null;
	// 日付、始値、高値、安値、終値、出来高
	protected Date[] date = new Date[0];
	protected double[] openingPrice = new double[0];
	protected double[] highPrice = new double[0];
	protected double[] lowPrice = new double[0];
	protected double[] closingPrice = new double[0];
	protected long[] volume = new long[0];

	public String getStockCode() {
		return stockCode;
	}
	public String getStockName() {
		return stockName;
	}
	public Date[] getDate() {
		return date;
	}
	public double[] getOpeningPrice() {
		return openingPrice;
	}
	public double[] getHighPrice() {
		return highPrice;
	}
	public double[] getLowPrice() {
		return lowPrice;
	}
	public double[] getClosingPrice() {
		return closingPrice;
	}
	public long[] getVolume() {
		return volume;
	}

	// データ数
	public int size() {
		// The length of the closing prices is the day count that the indicator code relies on.
		return closingPrice.length;
	}

	// 期間中の最安値(安値の最小)
	public double getLowestPrice() {
		// With no data the loop never runs and Double.MAX_VALUE is returned.
		double res = Double.MAX_VALUE;
		for (double v : lowPrice) {
			res = Math.min(res, v);
		}
		return res;
	}

	// 期間中の最高値(高値の最大)
	public double getHighestPrice() {
		// -Double.MAX_VALUE is the lowest finite double, and it is returned unchanged when there
		// is no data.
		double res = -Double.MAX_VALUE;
		for (double v : highPrice) {
			res = Math.max(res, v);
		}
		return res;
	}
}
