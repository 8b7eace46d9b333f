/*
 * Drives the Swing window end to end. A price server runs from stubs/PriceServer.java as a child
 * java process on port 80. System properties give the codebase URL, the key and the stock code.
 * Each test opens a window, clicks buttons by their label and reads the log text, the tables and
 * the chart. Every wait polls a condition and then flushes the Swing event queue, so later reads
 * see what the event thread has done.
 */
package jp.ixvoro.qrankyGene.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The window as main starts it, against the price server's stand-in (stubs/) on 127.0.0.1:80. */
public class MainWindowTest {
	static Process priceServer;
	Frame frame;

	@BeforeAll
	static void startPriceServer() throws Exception {
		// The script path is resolved from the parent directory, so the tests must start in a
		// module directory next to stubs/.
		priceServer = new ProcessBuilder("java", "stubs/PriceServer.java", "80").directory(new File(".."))
				.inheritIO().start();
		// Polls until a socket connects, so no test starts before the server is listening.
		waitFor(() -> {
			try (Socket s = new Socket("127.0.0.1", 80)) { return true; } catch (Exception e) { return false; }
		});
		System.setProperty("codebase", "http://127.0.0.1/");
		System.setProperty("key", "test");
	}

	@AfterAll
	static void stopPriceServer() {
		priceServer.destroy();
	}

	@AfterEach
	void close() {
		// Runs after each test and also when a test calls it before opening another window; it
		// disposes the frame that open recorded last.
		frame.dispose();
	}

	static void waitFor(BooleanSupplier condition) throws Exception {
		// Checks up to 1200 times at 100 ms, about two minutes, then asserts once more so that a
		// timeout fails the test.
		for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) Thread.sleep(100);
		assertTrue(condition.getAsBoolean(), "timed out");
		// An empty task run with invokeAndWait returns only after every event queued before it has
		// run.
		SwingUtilities.invokeAndWait(() -> { });
	}

	static <T> List<T> find(Component c, Class<T> cls, List<T> res) {
		if (cls.isInstance(c)) res.add(cls.cast(c));
		// Walks the tree depth first, so parents come before children and siblings come in the
		// order they were added.
		if (c instanceof Container) for (Component k : ((Container) c).getComponents()) find(k, cls, res);
		return res;
	}

	<T> List<T> find(Class<T> cls) {
		return find(frame, cls, new ArrayList<T>());
	}

	String log() {
		// Reads the first LogArea found in the window.
		return find(LogArea.class).get(0).getText();
	}

	void click(String label) throws Exception {
		for (AbstractButton b : find(AbstractButton.class)) {
			// Clicks every button with that label on the event thread, and each doClick returns
			// only after its listeners have run.
			if (label.equals(b.getText())) SwingUtilities.invokeAndWait(b::doClick);
		}
	}

	void open(String code) throws Exception {
		// main gets no arguments, and the stock code comes from the codetext property.
		open(code, () -> MainWindow.main(new String[0]));
	}

	void open(String code, Runnable start) throws Exception {
		System.setProperty("codetext", code);
		List<Frame> before = List.of(Frame.getFrames());
		start.run();
		// A frame that was not there before start counts as new; if several appear, the last one
		// in getFrames order is kept.
		for (Frame f : Frame.getFrames()) if (!before.contains(f)) frame = f;
		SwingUtilities.invokeAndWait(() -> { });
	}

	@Test
	void startShowsTheCandleChartOfTheFetchedSeries() throws Exception {
		open("7777");
		waitFor(() -> find(ChartPanel.class).size() == 1);
		ChartPanel chart = find(ChartPanel.class).get(0);
		assertEquals("サンプル株式(7777)", chart.getChart().getTitle().getText());
		// The series fetched for 7777 must hold 250 days.
		assertEquals(250, chart.getChart().getXYPlot().getDataset(0).getItemCount(0));
		close();
		// appStart alone, as another program opens the window, reads the same settings
		open("7777", () -> new MainWindow().appStart());
		waitFor(() -> find(ChartPanel.class).size() == 1);
	}

	@Test
	void diagnosisReportsProgressAndResults() throws Exception {
		open("7777");
		click("診断開始");
		waitFor(() -> log().contains("診断終了しました。"));
		assertTrue(log().contains("染色体を進化させています…(10.0%)"), log());
		List<JTable> tables = find(JTable.class);
		assertTrue(((String) tables.get(0).getValueAt(1, 0)).startsWith("過去250営業日で、"));
		JTable indicators = tables.get(2);
		assertEquals(8, indicators.getRowCount());
		assertEquals("RSI(14日)", indicators.getValueAt(1, 0));
		assertEquals("MACD", indicators.getValueAt(7, 0));
		assertTrue(find(ChartPanel.class).get(0).getChart().getXYPlot().getDatasetCount() > 3);
	}

	@Test
	void stopEndsARunningDiagnosis() throws Exception {
		open("7777");
		click("診断開始");
		// The stop click waits for this message, so it reaches a diagnosis that is already
		// running.
		waitFor(() -> log().contains("少しお待ちください。"));
		click("中止");
		// This is checked right after the click returns, with no wait, so the message must be
		// logged by the time the click's listeners finish.
		assertTrue(log().contains("診断が中止されました"), log());
	}

	@Test
	void unknownCodeAndTooFewDaysAreReported() throws Exception {
		open("0000");
		// No waitFor here, so the error must already be in the log when open returns after its own
		// event queue flush.
		assertTrue(log().contains("Error : データがありません。"), log());
		close();
		open("8888");
		assertTrue(log().contains("Error : データ数が少なすぎます。"), log());
	}
}
