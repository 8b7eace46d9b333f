/*
 * Applet, also runnable in a desktop window, that lays out a period selector with start and stop
 * buttons, a log area, a chart panel and a result panel. It fetches stock prices over HTTP and
 * hands them to a GaMainUi. makeMainPanel builds the panels, which creates logArea, and then calls
 * setupResults to fetch the data once and initialise the panels. Later presses of the start button
 * call gaThreadStart, which fetches again and runs GaMainUi on a background thread. The start and
 * stop listeners share the thread field: a new run is refused while one is alive, and the stop
 * button halts it. Errors go to the log area instead of being thrown.
 */
package jp.ixvoro.qrankyGene.ui;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import jp.ixvoro.qrankyGene.data.HttpGetter;

/**
 * メインウィンドウを作成する
 *
 * Webブラウザ上で（擬似的に）動作を確認可能とする。
 *
 */
@SuppressWarnings("deprecation")
public class MainWindow extends JApplet implements ActionListener {
	private static final long serialVersionUID = 1741712385434251854L;

	public void actionPerformed(ActionEvent e) {
		// The thread field starts as an unstarted Thread, so isAlive is false on the first press.
		// While a run is in progress, further presses are ignored.
		if(thread.isAlive()) return;

		gaThreadStart();
	}

	public void gaThreadStart() {

		// The request URL uses the host the code base came from. key and codetext come from applet
		// parameters, or from system properties when started through appStart.
		String url = "http://" + getCodeBase().getHost() +
				"/servlets/kabumap/Action?SRC=chart/geneChart/lib/stockPrice";
		String key       = this.getParameter("key");
		String stockCode = this.getParameter("codetext");

		try {
			HttpGetter sp = new HttpGetter(url);
			// Combo index 0 maps to 125 entries, index 1 to 250, and any other index to 500,
			// matching the labels added in upperPart.
			if(termVal.getSelectedIndex() == 0) {
				sp.setProperty(key, stockCode, 125);
			} else if(termVal.getSelectedIndex() == 1){
				sp.setProperty(key, stockCode, 250);
			} else {
				sp.setProperty(key, stockCode, 500);
			}

			if(sp == null) {
				logArea.writeLog("\nError : 株価が取得できません。");
				return;
			} else if(sp.size() == 0){
				logArea.writeLog("\nError : データがありません。上場当日の銘柄コードか、" +
									"誤った銘柄コードが入力されています");
				return;
			} else if(sp.size() < 60) {
				logArea.writeLog("\nError : データ数が少なすぎます。上場直後の株式は" +
						"診断できません");
				return;
			}

			// The chart gets the data before GaMainUi does, because CandleChart's drawing reads
			// the stock data cached by setStockPrice.
			candleChart.setStockPrice(sp);
			GaMainUi mainThread = new GaMainUi(sp, this, logArea,
					candleChart, chartPanel, resultPanel, execButton);
			thread = new Thread(mainThread);
			// The run gets the lowest thread priority.
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		} catch(Exception err) {
			// Only the stack trace lines are logged, not the exception message.
			StackTraceElement[] t = err.getStackTrace();
			logArea.writeLog("\nError :\n");
			for(int i=0; i<t.length; i++) {
				logArea.writeLog("     " + t[i].toString() + "\n");
			}
			return;
		}
	}

	private void setupResults() {
		/**
		 * duplicate of gaThreadStart; initializes the panels instead of starting the thread.
		 */
		String url = "http://" + getCodeBase().getHost() +
				"/servlets/kabumap/Action?SRC=chart/geneChart/lib/stockPrice";
		String key       = this.getParameter("key");
		String stockCode = this.getParameter("codetext");

		try {
			HttpGetter sp = new HttpGetter(url);
			if(termVal.getSelectedIndex() == 0) {
				sp.setProperty(key, stockCode, 125);
			} else if(termVal.getSelectedIndex() == 1){
				sp.setProperty(key, stockCode, 250);
			} else {
				sp.setProperty(key, stockCode, 500);
			}

			if(sp == null) {
				logArea.writeLog("\nError : 株価が取得できません。");
				return;
			} else if(sp.size() == 0){
				logArea.writeLog("\nError : データがありません。上場当日の銘柄コードか、" +
						"誤った銘柄コードが入力されています");
				return;
			} else if(sp.size() < 60) {
				logArea.writeLog("\nError : データ数が少なすぎます。上場直後の株式は" +
						"診断できません");
				return;
			}

			candleChart.setStockPrice(sp);
			GaMainUi mainThread = new GaMainUi(sp, this, logArea,
					candleChart, chartPanel, resultPanel, execButton);
			// initPanel runs on the calling thread instead of a new Thread, and the thread field
			// is left unchanged, so the start button still accepts a run afterwards.
			mainThread.initPanel();
		} catch(Exception err) {
			StackTraceElement[] t = err.getStackTrace();
			logArea.writeLog("\nError :\n");
			for(int i=0; i<t.length; i++) {
				logArea.writeLog("     " + t[i].toString() + "\n");
			}
		}
	}

	//--- 訓練中止ボタン ------------------------------------------→
	private class StopGa implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// Pressing stop when no run is alive does nothing and logs nothing.
			if(thread.isAlive()) {
				thread.stop();
				logArea.writeLog("\n診断が中止されました\n");
			}
		}
	}

	/**
	 * Starts as an unstarted placeholder so isAlive can be called before any run; each
	 * gaThreadStart replaces it.
	 */
	private Thread thread = new Thread();
	/**
	 * Created in lowerPart; the start listener and the error paths write to it, so lowerPart must
	 * have run first.
	 */
	private LogArea logArea = null;
	private JComboBox termVal =new JComboBox();
	private CandleChart candleChart = new CandleChart();
	private JPanel chartPanel = new JPanel(), resultPanel = new JPanel();
	private JButton execButton = new JButton("診断開始");

	//--- 上半分の動作ボタン --------------------------------------------→
	public JPanel upperPart() {
		JPanel upper = new JPanel();
		upper.setLayout(new BoxLayout(upper, BoxLayout.X_AXIS));
		JLabel empty  = new JLabel("　");
		// The applet itself handles start clicks through actionPerformed.
		execButton.addActionListener(this);
		JLabel empty2 = new JLabel("　");
		JLabel term   = new JLabel("期間：");
		termVal.addItem("約6ヶ月 (125営業日)");
		termVal.addItem("約1年 (250営業日)");
		termVal.addItem("約2年 (500営業日)");
		// The selector starts at index 1, the 250-day period.
		termVal.setSelectedIndex(1);
		JLabel empty3 = new JLabel("　");
		JButton stopButton = new JButton("中止");
		stopButton.addActionListener(new StopGa());

		upper.add(empty); upper.add(term); upper.add(termVal);
		upper.add(empty2); upper.add(execButton);
		upper.add(empty3); upper.add(stopButton);
		upper.setMinimumSize(new Dimension(650,25));
		upper.setPreferredSize(new Dimension(650, 25));
		upper.setMaximumSize(new Dimension(650, 25));
		upper.setBackground(Color.WHITE);

		return upper;
	}

	//--- 下半分のログとチャート --------------------------------------------→
	public JPanel lowerPart() {

		JPanel lower  = new JPanel();
		lower.setLayout(new BoxLayout(lower, BoxLayout.Y_AXIS));
		logArea = new LogArea(10,80);
		JScrollPane scroll = new JScrollPane(logArea,
											JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
										  JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scroll.setMinimumSize(new Dimension(650, 75));
		scroll.setMaximumSize(new Dimension(650, 75));
		scroll.setPreferredSize(new Dimension(650, 75));
		chartPanel.setMinimumSize(new Dimension(650, 250));
		chartPanel.setMaximumSize(new Dimension(650, 250));
		chartPanel.setPreferredSize(new Dimension(650, 250));
		chartPanel.setBackground(Color.WHITE);
		lower.add(scroll); lower.add(chartPanel);

		// The image is resolved relative to this class's package. It is read to its end.
		InputStream img = MainWindow.class.getResourceAsStream("hanrei2.PNG");
		try {
			byte[] buf = img.readAllBytes();
			img.close();
			ImageIcon imgIcon = new ImageIcon(buf);
			JLabel hanrei = new JLabel(imgIcon);
			hanrei.setBackground(Color.BLUE);
			lower.add(hanrei);
		} catch(IOException e) {
			// logArea can be used here because it is created earlier in this same method.
			logArea.append(e.getMessage());
		}

		lower.setMinimumSize(new Dimension(650, 350));
		lower.setPreferredSize(new Dimension(650, 350));
		lower.setMaximumSize(new Dimension(650, 350));
		lower.setBackground(Color.WHITE);

		return lower;
	}

	//--- 診断結果 ----------------------------------------------------------→
	public JPanel resultPart() {
		resultPanel.setMinimumSize(new Dimension(650, 300));
		resultPanel.setMaximumSize(new Dimension(650, 300));
		resultPanel.setPreferredSize(new Dimension(650, 300));
		resultPanel.setLayout(new BoxLayout(resultPanel, BoxLayout.Y_AXIS));
		resultPanel.setBackground(Color.WHITE);
		return resultPanel;
	}

	//--- メインパネルの構築 ------------------------------------------------→
	public void makeMainPanel(Container contentPane) {
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
		contentPane.add(upperPart());

		JLabel vSpace = new JLabel();
		vSpace.setMinimumSize(new Dimension(10,10));
		vSpace.setMaximumSize(new Dimension(10,10));
		vSpace.setBackground(Color.WHITE);
		contentPane.add(vSpace);

		contentPane.add(lowerPart());
		contentPane.add(resultPart());
		contentPane.setBackground(Color.WHITE);
		// setupResults runs after lowerPart and resultPart, so logArea and resultPanel are ready
		// before GaMainUi receives them.
		setupResults();
		contentPane.setSize(650, 650);
	}

	/**
	 * initialize application
	 *
	 */
	public void init() {
		Container contentPane = this.getContentPane();
		makeMainPanel(contentPane);
	}

	/**
	 * start application
	 */
	public void start() {
	}

	//--- スタンドアローン用アプリケーション動作用 -------------------+→
	public void appStart() {
		JFrame mainWindow = new JFrame();
		mainWindow.setBounds(5, 5, 650, 650);
		mainWindow.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// ブラウザの代わり: コードベースはシステムプロパティcodebase、パラメータはシステムプロパティ
		setStub(new AppletStub() {
			public boolean isActive() { return true; }
			// The document base is the same URL as the code base.
			public URL getDocumentBase() { return getCodeBase(); }
			public URL getCodeBase() {
				try {
					// Without a codebase property the host is localhost, and that host goes into
					// the request URL built in gaThreadStart.
					return new URL(System.getProperty("codebase", "http://localhost/"));
				} catch(MalformedURLException e) {
					throw new IllegalArgumentException(e);
				}
			}
			// Each applet parameter name is looked up as a system property of the same name.
			public String getParameter(String name) { return System.getProperty(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});

		// The panels are added to the JFrame's content pane instead of the applet's own.
		makeMainPanel(mainWindow.getContentPane());

		mainWindow.setVisible(true);
	}

	//--- アプリケーション起動 ---------------------------------------------------→
	public static void main(String[] args) {
		MainWindow main = new MainWindow();
		main.appStart();
	}
}
