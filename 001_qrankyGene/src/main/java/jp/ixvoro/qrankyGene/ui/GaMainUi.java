/*
 * Runs a genetic-algorithm search over one stock's price data and turns the fittest chromosome
 * into a chart overlay, a diagnosis summary and a table of current indicator values. run() does
 * the long work on the calling thread: it blocks on GaMain.start(), re-evaluates the fittest
 * chromosome to get trade dates and results, and computes average holding days and average gain
 * from the matched buy and sell dates. Every Swing change is wrapped in a small Runnable and
 * queued with SwingUtilities.invokeLater, so the event queue applies them in the order they were
 * submitted, with the execute button re-enabled last. initPanel queues the same runnables with a
 * null chromosome and empty arrays to draw a blank layout.
 */
package jp.ixvoro.qrankyGene.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.BoxLayout;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import jp.ixvoro.qrankyGene.data.DataGetter;
import jp.ixvoro.qrankyGene.ga.GaMain;
import jp.ixvoro.qrankyGene.ga.gene.BooleanSignalGene;
import jp.ixvoro.qrankyGene.ga.gene.DoubleSignalGene;
import jp.ixvoro.qrankyGene.ga.gene.TradeSignal;
import jp.ixvoro.qrankyGene.ga.maxFunction.EvalTrade;
import jp.ixvoro.qrankyGene.ga.maxFunction.LongSide;

import org.jfree.chart.ChartPanel;
import org.jgap.FitnessFunction;
import org.jgap.IChromosome;

/**
 * Implements Runnable so the whole search-and-report sequence can be handed to a thread; the
 * fields are set once by the constructor and read by run() and the inner runnables.
 */
public class GaMainUi implements Runnable {
	private LogArea logArea = null;
	private DataGetter stockPrice = null;
	private CandleChart candleChart = null;
	private JPanel chartPanel = null;
	private JPanel resultPanel = null;
	private JButton execButton = null;

	/**
	 * 初期化
	 * 
	 * @param logArea_
	 *            ログエリア
	 * @param sp_
	 *            取得データ
	 * @param applet_
	 *            アプレット
	 */
	public GaMainUi(DataGetter sp_, JApplet applet_, LogArea logArea_,
			CandleChart cc, JPanel chartPanel_, JPanel resultPanel_,
			JButton execButton_) {
		logArea = logArea_;
		stockPrice = sp_;
		candleChart = cc;
		chartPanel = chartPanel_;
		resultPanel = resultPanel_;
		execButton = execButton_;
	}

	/**
	 * ログエリアに文字列を表示する
	 */
	private class WriteText implements Runnable {
		private LogArea logArea = null;
		private String msg = null;

		/**
		 * Holds the target area and message so the write can be deferred to the event dispatch
		 * thread.
		 */
		WriteText(LogArea _logArea, String _msg) {
			logArea = _logArea;
			msg = _msg;
		}

		/**
		 * 実行文
		 */
		@Override
		public void run() {
			logArea.writeLog(msg);
			// Validating after the write lets the log area lay out the new text.
			logArea.validate();
		}
	}

	/**
	 * ログエリアに文字列を表示する
	 */
	public void WriteText(String msg) {
		SwingUtilities.invokeLater(new WriteText(logArea, msg));
	}

	/**
	 * チャートを再描画する
	 */
	private class UpdateChart implements Runnable {
		private DataGetter sp = null;
		private IChromosome fittest = null;
		private CandleChart cc = null;

		public UpdateChart(CandleChart cc_, DataGetter sp_,
				IChromosome fittest_) {
			cc = cc_;
			sp = sp_;
			fittest = fittest_;
		}

		/**
		 * 実行文
		 */
		@Override
		public void run() {
			// Resetting the price data first means each redraw starts from the plain candle series
			// before any trade series are layered on.
			cc.setStockPrice(sp);
			ChartPanel cp = cc.getChartPanel();
			// A null chromosome, as passed by initPanel, draws prices only.
			if (fittest != null) {
				// A fresh LongSide replays the trades for the chromosome here on the event thread
				// instead of reusing the evaluator from run().
				LongSide eval = new LongSide(sp);
				eval.makeTradeData(fittest);
				cc.addData("売買結果", eval.getTradeResultDate(), eval
						.getTradeResult(), false);
				cc.addData("買いポイント", eval.getBuyPointDate(), eval
						.getBuyPoint(), true);
				cc.addData("売りポイント", eval.getSellPointDate(), eval
						.getSellPoint(), true);
			}
			// Clearing first keeps exactly one chart component inside the outer chartPanel field.
			chartPanel.removeAll();
			chartPanel.add(cp);
			chartPanel.validate();
		}
	}

	/**
	 * テーブルのセル背景色を変更する
	 */
	private class TableRenderer extends DefaultTableCellRenderer implements
			TableCellRenderer {
		private static final long serialVersionUID = -7132278880793782083L;

		private Color bgColor = null;
		/**
		 * Per-row flag read for column 1: 0 is neutral, 1 uses the same colour as the
		 * sell-condition column, 2 the same colour as the buy-condition column; it must have an
		 * entry for every row whenever the table has a column 1.
		 */
		private int[] contentFlag = null;

		/**
		 * @param bg
		 *            Color
		 */
		public TableRenderer(Color bg, int[] contentFlag_) {
			bgColor = bg;
			contentFlag = contentFlag_;
		}

		/**
		 * 実行文
		 */
		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			// Row 0 carries the titles, so it always gets the header colour regardless of column.
			if (row == 0) {
				setBackground(bgColor);
			} else {
				if (column == 0) {
					setBackground(new Color(245, 245, 225));
				}
				if (column == 1) {
					// The renderer reuses one component, so a flag outside 0 to 2 leaves whatever
					// background the previous cell set.
					if (contentFlag[row] == 0) {
						setBackground(new Color(255, 255, 235));
					}
					if (contentFlag[row] == 1) {
						setBackground(new Color(61, 206, 254));
					}
					if (contentFlag[row] == 2) {
						setBackground(new Color(115, 252, 63));
					}
				}
				if (column == 2) {
					setBackground(new Color(61, 206, 254));
				}
				if (column == 3) {
					setBackground(new Color(115, 252, 63));
				}
			}
			return super.getTableCellRendererComponent(table, value,
					isSelected, hasFocus, row, column);
		}
	}

	/**
	 * テーブルのセル背景色を変更する(4行目)
	 */
	private class Shindan2Renderer extends DefaultTableCellRenderer implements
			TableCellRenderer {
		private static final long serialVersionUID = 347402048424928689L;

		/**
		 * When true, row index 3 (the forecast row of the second diagnosis table) is painted
		 * yellow.
		 */
		private boolean isWrittenRow4 = false;
		private Color bgColor = null;

		/**
		 * @param header
		 *            Color
		 */
		public Shindan2Renderer(Color header, boolean flag) {
			bgColor = header;
			isWrittenRow4 = flag;
		}

		/**
		 * 実行文
		 */
		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			if (row == 0) {
				setBackground(bgColor);
			} else if (isWrittenRow4 && row == 3) {
				setBackground(Color.YELLOW);
			} else {
				setBackground(new Color(245, 245, 225));
			}
			return super.getTableCellRendererComponent(table, value,
					isSelected, hasFocus, row, column);
		}
	}

	/**
	 * テーブルを再描画する
	 */
	private class UpdateTable implements Runnable {
		private String[][] content = null;
		private int[] contentFlag = null;
		private JPanel panel = null;
		private String[][] shindanRes = null;
		private String[][] shindanRes2 = null;

		public UpdateTable(String[][] content_, int[] contentFlag_,
				String[][] res_, String[][] res2_, JPanel pane_) {
			content = content_;
			contentFlag = contentFlag_;
			panel = pane_;
			shindanRes = res_;
			shindanRes2 = res2_;
		}

		/**
		 * 実行文
		 */
		@Override
		public void run() {
			// The whole result panel is rebuilt on every update rather than refreshing existing
			// tables.
			panel.removeAll();

			JPanel rightPart = new JPanel();
			rightPart.setLayout(new BoxLayout(rightPart, BoxLayout.Y_AXIS));

			// One-column diagnosis table; its titles come from row 0 of the data, and with a
			// single column 0 the contentFlag lookup in TableRenderer is never reached.
			String[] headerR = { "" };
			JTable shindan = new JTable(shindanRes, headerR);
			shindan.setShowGrid(true);
			for (int i = 0; i < shindan.getColumnCount(); i++) {
				TableColumn col = shindan.getColumn(shindan.getColumnName(i));
				col.setCellRenderer(new TableRenderer(
						new Color(204, 204, 255), contentFlag));
			}
			shindan.setMaximumSize(new Dimension(500, 64));
			shindan.setMinimumSize(new Dimension(500, 64));
			rightPart.add(shindan);

			rightPart.setBackground(Color.WHITE);

			JLabel empty = new JLabel();
			empty.setMinimumSize(new Dimension(5, 5));
			empty.setMaximumSize(new Dimension(5, 5));
			empty.setBackground(Color.WHITE);
			rightPart.add(empty);

			String[] headerR2 = { "0", "1", "2" };
			JTable shindan2 = new JTable(shindanRes2, headerR2);
			shindan2.setShowGrid(true);
			for (int i = 0; i < shindan2.getColumnCount(); i++) {
				TableColumn col = shindan2.getColumn(shindan2.getColumnName(i));
				col.setCellRenderer(new Shindan2Renderer(new Color(204, 204,
						255), shindanRes2[3][0] != null));
			}
			shindan2.setMaximumSize(new Dimension(500, 64));
			shindan2.setMinimumSize(new Dimension(500, 64));
			// The label column is pinned at 190 pixels and the remaining columns share what is
			// left.
			TableColumn colShindan2 = shindan2.getColumn("0");
			colShindan2.setMinWidth(190);
			colShindan2.setMaxWidth(190);
			shindan2.sizeColumnsToFit(0);
			rightPart.add(shindan2);

			rightPart.setMaximumSize(new Dimension(500, 135));
			rightPart.setMinimumSize(new Dimension(500, 135));

			JPanel middleGlue = new JPanel();
			middleGlue.setMaximumSize(new Dimension(5, 5));
			middleGlue.setMinimumSize(new Dimension(5, 5));
			middleGlue.setBackground(Color.WHITE);

			JPanel techPanel = new JPanel();
			String[] header = new String[content[0].length];
			for (int i = 0; i < header.length; i++) {
				header[i] = String.valueOf(i);
			}
			JTable t = new JTable(content, header);
			for (int i = 0; i < t.getColumnCount(); i++) {
				TableColumn col = t.getColumn(t.getColumnName(i));
				col.setCellRenderer(new TableRenderer(
						new Color(204, 204, 255), contentFlag));
			}
			t.setMaximumSize(new Dimension(500, 128));
			t.setMinimumSize(new Dimension(500, 128));
			for (int i = 0; i < header.length; i++) {
				TableColumn col = t.getColumn(String.valueOf(i));
				// Widths 275 + 3 × 75 = 500 match the table's fixed 500-pixel width for the
				// four-column layout.
				if (i == 0) {
					col.setMinWidth(275);
					col.setMaxWidth(275);
				} else {
					col.setMinWidth(75);
					col.setMaxWidth(75);
				}
			}
			t.sizeColumnsToFit(0);
			techPanel.add(t);

			techPanel.setMaximumSize(new Dimension(500, 135));
			techPanel.setMinimumSize(new Dimension(500, 135));
			techPanel.setBackground(Color.WHITE);

			// Final order inside the panel: diagnosis tables, a 5-pixel spacer, then the indicator
			// table.
			panel.add(rightPart);
			panel.add(middleGlue);
			panel.add(techPanel);
			panel.validate();
		}
	}

	private class UpdateForecast implements Runnable {
		private CandleChart cc = null;
		private Date[] date = null;
		private double[] data = null;

		public UpdateForecast(CandleChart cc_, Date[] date_, double[] data_) {
			cc = cc_;
			date = date_;
			data = data_;
		}

		/**
		 * 実行文
		 */
		@Override
		public void run() {
			// Each call adds another series labelled "Forecast", so every past pattern queued by
			// run() appears separately.
			cc.addData("Forecast", date, data, false);
		}
	}

	/**
	 * Truncates toward zero at two decimals: 12.349 becomes 1234 / 100.0 = 12.34, and -1.239
	 * becomes -1.23.
	 */
	private String dblStr(double d) {
		return String.valueOf((int) (d * 100.0) / 100.0);
	}

	/**
	 * 2つの日付を比較し、差分の日数を表す(整数)
	 * 
	 * @param dateA
	 *            Date
	 * @param dateB
	 *            Date
	 * @return差分の日数を表す(整数)
	 */
	private int subDate(Date dateA, Date dateB) {
		Calendar calA = new GregorianCalendar();
		calA.setTime(dateA);

		Calendar calB = new GregorianCalendar();
		calB.setTime(dateB);

		// The millisecond difference is converted to days and truncated toward zero, so A being
		// 2.5 days after B gives 2, and A before B gives a negative count.
		double diff = calA.getTimeInMillis() - calB.getTimeInMillis();
		return (int) (diff / 1000.0 / 60.0 / 60.0 / 24.0);
	}

	/**
	 * 日付にn日を足す
	 * 
	 * @param date
	 *            Date
	 * @param numDays
	 *            日数
	 * @return Date
	 */
	private Date addDate(Date date, int numDays) {
		Calendar calA = new GregorianCalendar();
		calA.setTime(date);

		// Widening to long before multiplying avoids int overflow: 25 days is 2,160,000,000 ms,
		// above the int maximum.
		long res = calA.getTimeInMillis() + ((long) numDays) * 24 * 60 * 60
				* 1000;
		calA.setTimeInMillis(res);

		return calA.getTime();
	}

	/**
	 * 実行文
	 */
	@Override
	public void run() {
		WriteText("\n\n株価コード " + stockPrice.getStockCode() + "に対して"
				+ "遺伝的アルゴリズムを用いて");
		WriteText("\n最適なテクニカル指標の組み合わせを探索しています。");
		WriteText("\n少しお待ちください。");
		// The same LongSide instance serves as the search's fitness function and, through
		// getFitnessFunc, as the evaluator used below.
		FitnessFunction fFunc = new LongSide(stockPrice);
		GaMain gm = new GaMain(stockPrice, fFunc, this);
		gm.start();
		// The fittest chromosome is read right after start() returns, so the report reflects the
		// finished search.
		IChromosome fittest = gm.getFittestChromo();

		// The chart update is queued before any forecast series, so they land on the freshly reset
		// chart.
		SwingUtilities.invokeLater(new UpdateChart(candleChart, stockPrice,
				fittest));

		EvalTrade eval = (EvalTrade) gm.getFitnessFunc();
		eval.makeTradeData(fittest);
		double[] res = eval.getTradeResult();
		// Total return from first to last trade-result value, as a percent truncated to two
		// decimals: 1000 to 1234.567 gives 0.234567, then 2345, then 23.45.
		double result = res[res.length - 1] / res[0] - 1.00;
		result = ((int) (result * 10000.0)) / 100.0;

		// shindanRes rows are title, total return, current state and forecast note; shindanRes2
		// rows are header, averages, last buy to now, and forecast.
		String[][] shindanRes = new String[4][1];
		String[][] shindanRes2 = new String[4][3];

		shindanRes[0][0] = "診断結果";
		shindanRes[1][0] = "過去" + stockPrice.size() + "営業日で、" + result
				+ "% の収益が得られました。";

		shindanRes2[0][0] = "";
		shindanRes2[0][1] = "平均経過日数";
		shindanRes2[0][2] = "平均上昇率";

		Date[] dates = stockPrice.getDate();
		double[] closingPrice = stockPrice.getClosingPrice();

		Date[] sellDates = eval.getSellPointDate();
		Date[] buyDates = eval.getBuyPointDate();

		double dateDiff = 0.0;
		double profit = 0.0;
		double profitLast = 0.0;

		// Sells and buys are paired by index, which requires buyDates to have at least as many
		// entries as sellDates.
		if (sellDates.length >= 1 && buyDates.length >= 1) {
			int cnt = 0;
			for (int i = 0; i < sellDates.length; i++) {
				dateDiff += subDate(sellDates[i], buyDates[i]);

				// If a trade date is not found among the price dates, the first close is used as a
				// fallback.
				double buyPrice = closingPrice[0];
				double sellPrice = closingPrice[0];
				for (int j = 0; j < dates.length; j++) {
					if (dates[j].compareTo(sellDates[i]) == 0) {
						sellPrice = closingPrice[j];
					}
					if (dates[j].compareTo(buyDates[i]) == 0) {
						buyPrice = closingPrice[j];
					}
				}
				// Sums gain ratios, e.g. buy at 100 and sell at 110 adds 1.10.
				profit += sellPrice / buyPrice;

				cnt++;
			}
			// One extra buy with no matching sell is treated as an open trade valued at the last
			// close and counted as a round; profitLast keeps its gain as a two-decimal percent.
			if (sellDates.length < buyDates.length) {
				dateDiff += subDate(dates[dates.length - 1],
						buyDates[buyDates.length - 1]);

				double buyPrice = closingPrice[0];
				double sellPrice = closingPrice[closingPrice.length - 1];
				for (int j = 0; j < dates.length; j++) {
					if (dates[j].compareTo(buyDates[buyDates.length - 1]) == 0) {
						buyPrice = closingPrice[j];
					}
				}
				profitLast = sellPrice / buyPrice;
				profit += profitLast;
				profitLast = ((int) ((profitLast - 1) * 10000)) / 100.0;

				cnt++;
			}
			// Averages over all counted rounds: holds of 10 and 20 days give 15, and ratios 1.10
			// and 0.95 give 1.025, shown as 2.5%.
			dateDiff = (int) (dateDiff / cnt);
			profit = (profit / cnt - 1);
			profit = ((int) (profit * 10000)) / 100.0;

			shindanRes2[1][0] = "「買い」〜「売り」まで(実績値)";
			shindanRes2[1][1] = (int) dateDiff + "日";
			shindanRes2[1][2] = profit + "%";
		}

		if (sellDates.length >= 1 && buyDates.length >= 1) {
			// A last sell before the last buy means a position is still open.
			if (sellDates[sellDates.length - 1]
					.before(buyDates[buyDates.length - 1])) {
				// 前回点灯からあまり間が空いていなければ「買い」継続中
				if (subDate(dates[dates.length - 1],
						buyDates[buyDates.length - 1]) <= dateDiff / 2) {
					// With an average hold of 15 days, a buy 7 days ago satisfies 7 <= 7.5 and
					// counts as still active.
					shindanRes[2][0] = "現在、「買い」継続中です。";
				} else {
					shindanRes[2][0] = "「買い」点灯から日数が経ち過ぎています。("
							+ subDate(dates[dates.length - 1],
									buyDates[buyDates.length - 1]) + "日)";
				}

				shindanRes2[2][0] = "最後の「買い」〜現在まで";
				shindanRes2[2][1] = (subDate(dates[dates.length - 1],
						buyDates[buyDates.length - 1]))
						+ "日";
				shindanRes2[2][2] = profitLast + "%";

				shindanRes2[3][0] = "現在〜「売り」点灯まで(予測値)";
				// Remaining days are the average hold minus days already held, and the expected
				// remaining gain is the average gain minus the gain so far, e.g. 2.5% - 1.0% =
				// 1.5%.
				if (dateDiff > subDate(dates[dates.length - 1],
						buyDates[buyDates.length - 1])) {
					shindanRes2[3][1] = ((int) dateDiff)
							- subDate(dates[dates.length - 1],
									buyDates[buyDates.length - 1]) + "日";
					shindanRes2[3][2] = ((int) ((profit - profitLast) * 100)) / 100.0
							+ "%";
				} else {
					shindanRes2[3][1] = "-----";
					shindanRes2[3][2] = "-----";
				}
			} else {
				shindanRes[2][0] = "現在、シグナルは出ていません。";
			}
		} else {
			// Reached when at least one of the two lists is empty; both empty means no trades at
			// all.
			if (sellDates.length == 0 && buyDates.length == 0) {
				shindanRes[2][0] = "期間中に売買が行われませんでした";
			} else {
				shindanRes[2][0] = "期間中に1回しか売買が行われませんでした";
			}
		}

		// 買いポイント点灯が3回以上あり、且つ現在買い点灯中である場合
		if (buyDates.length >= 3
				&& buyDates.length > sellDates.length
				&& subDate(dates[dates.length - 1],
						buyDates[buyDates.length - 1]) <= dateDiff / 2) {

			// Index of the latest buy among the price dates; it stays 0 if the date is not found.
			Date bOrg = buyDates[buyDates.length - 1];
			int bOrgIdx = 0;
			for (int i = 0; i < dates.length; i++) {
				if (dates[i].compareTo(bOrg) == 0) {
					bOrgIdx = i;
					break;
				}
			}

			// For each earlier buy, the price path that followed it is replayed from the latest
			// buy as a possible future.
			for (int i = 0; i < buyDates.length - 1; i++) {
				Date bStart = buyDates[i];
				int bStartIdx = 0;
				for (int j = 0; j < dates.length; j++) {
					if (dates[j].compareTo(bStart) == 0) {
						bStartIdx = j;
						break;
					}
				}

				// The path length is the average hold, clipped to the data end: 250 dates, start
				// index 240 and an average of 15 give 10 points.
				int copyLen = (int) dateDiff;
				if (bStartIdx + copyLen >= dates.length) {
					copyLen = dates.length - bStartIdx;
				}

				double[] forecast = new double[copyLen];
				Date[] forecastDate = new Date[copyLen];
				for (int j = 0; j < copyLen; j++) {
					// Scales the earlier path to start at the latest buy's close: an earlier close
					// of 200 followed by 210, with a latest close of 100, gives 100 then 105.
					forecast[j] = closingPrice[bStartIdx + j]
							/ closingPrice[bStartIdx] * closingPrice[bOrgIdx];
					// Each point is dated by shifting its calendar-day offset from the earlier buy
					// onto the latest buy date.
					forecastDate[j] = addDate(dates[bOrgIdx], subDate(
							dates[bStartIdx + j], dates[bStartIdx]));
				}
				SwingUtilities.invokeLater(new UpdateForecast(candleChart,
						forecastDate, forecast));
			}

			// One pattern is drawn for every buy except the latest, hence buyDates.length - 1.
			shindanRes[3][0] = "  (株価予想推移が" + (buyDates.length - 1)
					+ "パターン表示されています)";
		}

		// Genes come in pairs per indicator: gene i goes to row i/2 + 1, column 2 (sell condition)
		// when i is even and column 3 (buy condition) when odd, e.g. gene 5 goes to row 3, column
		// 3; the rows filled below assume at least 14 genes in this order.
		String[][] content = new String[gm.getGenes().length / 2 + 1][4];

		content[0][0] = "テクニカル指標";
		content[0][1] = "現在値";
		content[0][2] = "売り条件";
		content[0][3] = "買い条件";

		for (int i = 0; i < gm.getGenes().length; i++) {
			TradeSignal ts = (TradeSignal) fittest.getGene(i);
			content[i / 2 + 1][0] = ts.printName();
			content[i / 2 + 1][i % 2 + 2] = ts.printValue();
		}
		// The current-value column shows the last element of each indicator series.
		content[1][1] = dblStr(gm.getRsi()[gm.getRsi().length - 1]);
		content[2][1] = dblStr(gm.getSpr()[gm.getSpr().length - 1]);
		content[3][1] = dblStr(gm.getBband()[gm.getBband().length - 1]);
		content[4][1] = dblStr(gm.getPercentK()[gm.getPercentK().length - 1]);
		// When the buy and sell flags are both set on the last day, the buy signal is shown.
		if (gm.getGoldenCross()[gm.getGoldenCross().length - 1]) {
			content[5][1] = "買いシグナル";
		} else if (gm.getDeadCross()[gm.getDeadCross().length - 1]) {
			content[5][1] = "売りシグナル";
		} else {
			content[5][1] = "-----";
		}
		if (gm.getStochasticsBuy()[gm.getStochasticsBuy().length - 1]) {
			content[6][1] = "買いシグナル";
		} else if (gm.getStochasticsSell()[gm.getStochasticsSell().length - 1]) {
			content[6][1] = "売りシグナル";
		} else {
			content[6][1] = "-----";
		}
		if (gm.getMacdBuy()[gm.getMacdBuy().length - 1]) {
			content[7][1] = "買いシグナル";
		} else if (gm.getMacdSell()[gm.getMacdSell().length - 1]) {
			content[7][1] = "売りシグナル";
		} else {
			content[7][1] = "-----";
		}

		// One flag per table row; row 0, the title row, stays 0.
		int[] contentFlag = new int[gm.getGenes().length / 2 + 1];

		double rsiHigh = ((DoubleSignalGene) fittest.getGene(0)).doubleValue();
		double rsiLow = ((DoubleSignalGene) fittest.getGene(1)).doubleValue();
		double rsi = gm.getRsi()[gm.getRsi().length - 1];
		// Values at or above the high gene get flag 1 and at or below the low gene get flag 2; if
		// both hold, the later check wins with 2.
		if (rsi >= rsiHigh) {
			contentFlag[1] = 1;
		}
		if (rsi <= rsiLow) {
			contentFlag[1] = 2;
		}

		double sprHigh = ((DoubleSignalGene) fittest.getGene(2)).doubleValue();
		double sprLow = ((DoubleSignalGene) fittest.getGene(3)).doubleValue();
		double spr = gm.getSpr()[gm.getSpr().length - 1];
		if (spr >= sprHigh) {
			contentFlag[2] = 1;
		}
		if (spr <= sprLow) {
			contentFlag[2] = 2;
		}

		double bbandHigh = ((DoubleSignalGene) fittest.getGene(4))
				.doubleValue();
		double bbandLow = ((DoubleSignalGene) fittest.getGene(5)).doubleValue();
		double bband = gm.getBband()[gm.getBband().length - 1];
		if (bband >= bbandHigh) {
			contentFlag[3] = 1;
		}
		if (bband <= bbandLow) {
			contentFlag[3] = 2;
		}

		double percentKHigh = ((DoubleSignalGene) fittest.getGene(6))
				.doubleValue();
		double percentKLow = ((DoubleSignalGene) fittest.getGene(7))
				.doubleValue();
		double percentK = gm.getPercentK()[gm.getPercentK().length - 1];
		if (percentK >= percentKHigh) {
			contentFlag[4] = 1;
		}
		if (percentK <= percentKLow) {
			contentFlag[4] = 2;
		}

		// Signal rows are flagged only when the signal fires on the last day and the matching gene
		// enables it; the buy check runs second and overrides.
		if (gm.getDeadCross()[gm.getDeadCross().length - 1]
				&& ((BooleanSignalGene) fittest.getGene(8)).booleanValue()) {
			contentFlag[5] = 1;
		}
		if (gm.getGoldenCross()[gm.getGoldenCross().length - 1]
				&& ((BooleanSignalGene) fittest.getGene(9)).booleanValue()) {
			contentFlag[5] = 2;
		}

		if (gm.getStochasticsSell()[gm.getStochasticsSell().length - 1]
				&& ((BooleanSignalGene) fittest.getGene(10)).booleanValue()) {
			contentFlag[6] = 1;
		}
		if (gm.getStochasticsBuy()[gm.getStochasticsBuy().length - 1]
				&& ((BooleanSignalGene) fittest.getGene(11)).booleanValue()) {
			contentFlag[6] = 2;
		}

		if (gm.getMacdSell()[gm.getMacdSell().length - 1]
				&& ((BooleanSignalGene) fittest.getGene(12)).booleanValue()) {
			contentFlag[7] = 1;
		}
		if (gm.getMacdBuy()[gm.getMacdBuy().length - 1]
				&& ((BooleanSignalGene) fittest.getGene(13)).booleanValue()) {
			contentFlag[7] = 2;
		}

		// Queued after the chart and forecast updates, so the tables appear once those are
		// applied.
		SwingUtilities.invokeLater(new UpdateTable(content, contentFlag,
				shindanRes, shindanRes2, resultPanel));

		WriteText("\n診断終了しました。");
		// The button is re-enabled on the event dispatch thread, after every result has been
		// queued.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				execButton.setEnabled(true);
			}
		});
	}

	/**
	 * 初期化
	 */
	public void initPanel() {
		// Sizes match the layout run() produces: 8 indicator rows for 14 genes, with null cells
		// and zero flags giving an empty table.
		String[][] shindanRes = new String[4][1];
		String[][] shindanRes2 = new String[4][3];

		String[][] content = new String[8][4];

		int[] contentFlag = new int[8];

		// A null chromosome draws only the price chart.
		SwingUtilities.invokeLater(new UpdateChart(candleChart, stockPrice,
				null));

		SwingUtilities.invokeLater(new UpdateTable(content, contentFlag,
				shindanRes, shindanRes2, resultPanel));
	}
}
