package jp.ixvoro.qrankyGene.data;

import java.util.Date;

/** A hand-made price series for the tests, one day apart, oldest first. */
public class Series extends DataGetter {
	public Series(double[] close, double[] high, double[] low) {
		stockCode = "0000";
		stockName = "test";
		closingPrice = close;
		// The opening price shares the close array, and volumes stay zero.
		openingPrice = close;
		highPrice = high;
		lowPrice = low;
		date = new Date[close.length];
		volume = new long[close.length];
		for (int i = 0; i < close.length; i++) {
			// 86400000 ms is one day.
			date[i] = new Date(1700000000000L + i * 86400000L);
		}
	}

	public Series(double[] close) {
		// High and low equal the close.
		this(close, close, close);
	}
}
