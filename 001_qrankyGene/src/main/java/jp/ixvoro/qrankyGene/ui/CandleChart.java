/*
 * Builds a JFreeChart candlestick chart from a DataGetter's price series and draws more
 * date-indexed series on the same plot. setStockPrice must be called first, because it caches the
 * size, code and price range that drawChart uses to fix the vertical axis. drawChart is reached
 * through getChartPanel or drawChartFrame. Each call builds a new chart, stores its XYPlot in plot
 * and resets the overlay index to 1. addData needs that stored plot: it adds each series at the
 * next dataset index and widens the cached price range so every overlay stays in view.
 */
package jp.ixvoro.qrankyGene.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.text.DateFormat;
import java.util.Date;

import jp.ixvoro.qrankyGene.data.DataGetter;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartFrame;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.CandlestickRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.DefaultOHLCDataset;
import org.jfree.data.xy.DefaultXYDataset;
import org.jfree.data.xy.OHLCDataItem;
import org.jfree.data.xy.OHLCDataset;

/**
 * 株価プロットのローソク足チャートを作成するクラス
 *
 * ローソク足チャートの描画機能と、同じグラフ上に近似曲線などをプロットするための
 * メソッドを提供する
 *
 */
public class CandleChart {

	/// @brief 株式コード
	private String stockCode = null;

	/// @brief データ数
	private int length;

	/// @brief 株価抽象化クラス
	private DataGetter stockPrice = null;

	/// @brief プロット制御クラス
	private XYPlot plot = null;

	/// @brief 描画データ数
	private int plotIdx = 0;

	/// @brief 最小値（株価チャート部分）
	private double lowestPrice;

	/// @brief 最大値（株価チャート部分）
	private double highestPrice;

	/**
	 *  コンストラクタ
	 *
	 */
	public CandleChart() {
	}

	/**
	 * 株式データをセットする
	 *
	 * この関数はチャートを描画する際に最初に呼び出されなければならない。本クラスの
	 * 他の関数は本関数で設定された株式データを基本データとして操作するためである。<br>
	 * 設定された株式を変更する際は、この関数を再び呼び出すことで可能である<br>
	 * また、データの設定をおこなうことで各種ローソク足のグラフ領域が初期化される
	 *
	 * @param price 株価データクラス
	 */
	public void setStockPrice(DataGetter price) {
		stockPrice = price;
		// The lowest and highest prices seed the fixed range axis. addData only ever widens them,
		// so calling this method again is what narrows them back to the stock's own range.
		length = stockPrice.size();
		stockCode  = stockPrice.getStockCode();
		lowestPrice  = stockPrice.getLowestPrice();
		highestPrice = stockPrice.getHighestPrice();
	}

	/**
	 * ローソク足描画用のデータセットを作成する
	 *
	 * @return 描画用データ
	 */
	private OHLCDataset createDataSet() {
		// The size is read from the data source again on every chart build. All six arrays are
		// indexed up to it, so each must hold at least that many entries.
		length = stockPrice.size();
		OHLCDataItem[] data = new OHLCDataItem[length];
		Date[] date = stockPrice.getDate();
		double[] open  = stockPrice.getOpeningPrice();
		double[] high  = stockPrice.getHighPrice();
		double[] low   = stockPrice.getLowPrice();
		double[] close = stockPrice.getClosingPrice();
		long[] volume  = stockPrice.getVolume();

		for(int i=0; i<length; i++) {
			data[i] = new OHLCDataItem(date[i], open[i], high[i], low[i],
										close[i], volume[i]);
		}

		// The series key is the code with a "Code: " prefix.
		return new DefaultOHLCDataset("Code: " + stockCode, data);
	}

	/**
	 * 現在、設定されているデータを元にローソク足チャートを作成する
	 * 作成したローソク足チャートは、メンバ変数plotにセットされる<br>
	 * 表示フレームにセットするために描画用クラス（JFreeChart）を返す
	 *
	 * @return JFreeChart ドローチャート
	 */
	private JFreeChart drawChart() {
		OHLCDataset data = createDataSet();
		// The x-axis label is null and the final false turns the legend off.
		JFreeChart candleChart = ChartFactory.createCandlestickChart(
								stockPrice.getStockName() + "(" + stockCode + ")",
										null, "株価", data, false);

		candleChart.setBackgroundPaint(Color.WHITE);

		plot = (XYPlot)candleChart.getPlot();
		DateAxis dAxis = (DateAxis)plot.getDomainAxis();
		// Dates on the domain axis use the default locale's short date style.
		dAxis.setDateFormatOverride(
				DateFormat.getDateInstance(DateFormat.SHORT));
		plot.setDomainAxis(dAxis);

		//--- 株式価格用にレンジを最小値、最大値でレンジ設定を行う ---→
		ValueAxis vAxis = plot.getRangeAxis();
		// Auto range is off so the axis keeps the cached low and high plus margins instead of
		// fitting itself to the candles. addData sets the range the same way.
		vAxis.setAutoRange(false);
		vAxis.setRangeWithMargins(lowestPrice, highestPrice);

		CandlestickRenderer renderer = (CandlestickRenderer)plot.getRenderer();
		// Candle width follows the smallest gap between neighbouring dates.
		renderer.setAutoWidthMethod(CandlestickRenderer.WIDTHMETHOD_SMALLEST);
		renderer.setDownPaint(new Color(0,0,150));
		renderer.setUpPaint(new Color(255, 200, 200));
		// Dataset 0 holds the candles, so overlays start at index 1. A redraw creates a new plot,
		// so overlays added to an earlier plot are not carried over.
		plotIdx = 1;

		return candleChart;
	}

	/**
	 * 作成したローソク足チャートをセットしたチャートパネルを取得する
	 *
	 * ローソク足チャートを表示したいフレームに貼り付ける際はこのメソッドを使用して、
	 * チャートパネルを取得する。
	 *
	 * @return チャートパネル
	 */
	public ChartPanel getChartPanel() {
		ChartPanel cp;
		cp = new ChartPanel(drawChart());
		cp.setMaximumSize(new Dimension(650, 250));
		cp.setMinimumSize(new Dimension(650, 250));
		cp.setPreferredSize(new Dimension(650, 250));
		cp.setMaximumDrawWidth(500);
		cp.setMaximumDrawHeight(200);
		return cp;
	}

	/**
	 * ローソク足チャートを別ウィンドウで表示させる
	 *
	 * 本メソッドでは別ウィンドウ（フレーム）でローソク足チャートを表示するための<br>
	 * フレームを取得して表示する<br>
	 * 本メソッドを呼び出すとローソク足チャートが別ウィンドウとして表示されるため、<br>
	 * ダイアログを出す事前処理はできない。
	 *
	 */
	public void drawChartFrame() {
		ChartFrame cFrame = new ChartFrame("CandleChartFrame",drawChart());
		cFrame.setSize(500, 500);
		cFrame.setVisible(true);
	}

	/// @brief グラフの線色（近似スプライン等のカラー）
	private static Color[] colors =
		{new Color(64, 17, 253), new Color(85, 222, 33),
		 new Color(31, 176, 224)};

	/**
	 * 日付の時系列データとそのデータを引数とし、チャートに追記する
	 *
	 * 本メソッドを呼び出す事でローソク足チャートのデータが追記されることになる
	 *
	 * @param seriesName 凡例に記す時系列名
	 * @param dates 日付の時系列データ
	 * @param data  追記データ
	 * @param flag 折れ線か点グラフかを指定（true : 点グラフ, false : 折れ線グラフ）
	 */
	public void addData(String seriesName, Date[] dates, double[] data,
														boolean flag) {
	    DefaultXYDataset nextSet = new DefaultXYDataset();
	    // Row 0 holds x values as epoch milliseconds and row 1 holds y values. Both rows are sized
	    // by dates.length, so data must not be longer than dates, and any positions past
	    // data.length keep the array default 0.0.
	    double[][] dataset = new double[2][dates.length];

	    for(int i=0; i<dates.length; i++) {
	    	dataset [0][i] = dates[i].getTime();
	    }

	    for(int i=0; i<data.length; i++) {
	    	dataset [1][i] = data[i];
	    }

	    nextSet.addSeries(seriesName, dataset);
	    // FORWARD draws datasets in index order, so each overlay is painted over the candles and
	    // over earlier overlays.
	    plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
	    plot.setDataset(plotIdx, nextSet);

	    XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
	    // flag true draws points only; false draws lines only.
	    renderer.setShapesVisible(flag);
	    renderer.setLinesVisible(!flag);

	    // Overlays at indices 1 to 3 take colors[0] to colors[2]; from the fourth overlay on, all
	    // share one pale blue.
	    if(plotIdx <= 3) {
	    	renderer.setSeriesPaint(0, colors[plotIdx-1]);
	    } else {
	    	renderer.setSeriesPaint(0, new Color(200, 200, 255));
	    }

	    // The post-increment leaves plotIdx pointing at the slot for the next overlay.
	    plot.setRenderer(plotIdx++, renderer);

		//--- 価格用レンジの（再）設定 ---→
	    for(int i=0; i<data.length; i++) {
	    	if(lowestPrice > data[i]) {
	    		lowestPrice = data[i];
	    	}
	    	if(highestPrice < data[i]) {
	    		highestPrice = data[i];
	    	}
	    }
		ValueAxis vAxis = plot.getRangeAxis();
		vAxis.setAutoRange(false);
		vAxis.setRangeWithMargins(lowestPrice, highestPrice);
	}
}
