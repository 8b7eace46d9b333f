/*
 * Draws a three-day Series with CandleChart.drawChartFrame, then finds the new window among all
 * open AWT frames and checks the chart title, built from the name and code, and the item count.
 */
package jp.ixvoro.qrankyGene.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;

import org.jfree.chart.ChartFrame;
import org.junit.jupiter.api.Test;

import jp.ixvoro.qrankyGene.data.Series;

public class CandleChartTest {
	@Test
	void chartFrameShowsTheChartInAWindowOfItsOwn() {
		CandleChart chart = new CandleChart();
		chart.setStockPrice(new Series(new double[] { 10, 12, 11 }, new double[] { 13, 13, 12 }, new double[] { 9, 11, 10 }));
		chart.drawChartFrame();
		ChartFrame frame = null;
		// Keeps the last visible ChartFrame; if none is found, frame stays null and the next line
		// throws NullPointerException.
		for (Frame f : Frame.getFrames()) if (f instanceof ChartFrame && f.isVisible()) frame = (ChartFrame) f;
		assertEquals("test(0000)", frame.getChartPanel().getChart().getTitle().getText());
		assertEquals(3, frame.getChartPanel().getChart().getXYPlot().getDataset().getItemCount(0));
		frame.dispose();
	}
}
