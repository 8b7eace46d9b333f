/*
 * Runs the genetic search with GaMain and the LongSide evaluator on series built here. One test
 * uses a seeded Gaussian random walk. It checks the fittest chromosome's size and the evaluator's
 * trade arrays, and that each of genes 8 to 13, once switched on, fires on the days of its own
 * signal array. The other test sets every gene to false or to its lower bound on a steadily rising
 * series and expects a fitness of 0.
 */
package jp.ixvoro.qrankyGene.ga;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Random;

import org.jgap.Chromosome;
import org.jgap.Gene;
import org.jgap.IChromosome;
import org.jgap.impl.DoubleGene;
import org.junit.jupiter.api.Test;

import jp.ixvoro.qrankyGene.data.Series;
import jp.ixvoro.qrankyGene.ga.gene.BooleanSignalGene;
import jp.ixvoro.qrankyGene.ga.gene.TradeSignal;
import jp.ixvoro.qrankyGene.ga.maxFunction.LongSide;

public class GaMainTest {

	static Series walk(int days, long seed) {
		Random r = new Random(seed);
		double[] close = new double[days];
		close[0] = 1000;
		// Each day multiplies the close by 1 plus 3% of a standard normal draw, and the fixed seed
		// repeats the same series on every run.
		for (int i = 1; i < days; i++) close[i] = close[i - 1] * (1 + 0.03 * r.nextGaussian());
		return new Series(close);
	}

	@Test
	void headlessSearchFindsATradingRule() {
		Series data = walk(125, 7);
		LongSide eval = new LongSide(data);
		GaMain gm = new GaMain(data, eval);
		gm.start();
		IChromosome fittest = gm.getFittestChromo();
		assertEquals(14, fittest.size());
		eval.makeTradeData(fittest);
		assertEquals(data.size(), eval.getTradeResult().length);
		assertTrue(eval.getBuyPoint().length >= eval.getSellPoint().length);
		assertEquals(data.getClosingPrice()[0], eval.getTradeResult()[0]);
		// each switched-on signal gene fires on the days of its own side's signal
		Gene[] genes = gm.getGenes();
		// Switching genes 8 to 13 on lets each one be compared with its array in sides, which
		// lists sell before buy in each pair.
		for (int g = 8; g < 14; g++) genes[g].setAllele(Boolean.TRUE);
		boolean[][] sides = { gm.getDeadCross(), gm.getGoldenCross(), gm.getStochasticsSell(),
				gm.getStochasticsBuy(), gm.getMacdSell(), gm.getMacdBuy() };
		for (int d = 0; d < data.size(); d++) {
			for (int g = 8; g < 14; g++) {
				// A gene must give a non-nop signal on exactly the days where its array is true.
				assertEquals(sides[g - 8][d], ((TradeSignal) genes[g]).getSignal(d) != TradeSignal.nop, "gene " + g);
			}
		}
	}

	@Test
	void ruleWorseThanHoldingScoresZero() throws Exception {
		double[] rising = new double[60];
		for (int i = 0; i < rising.length; i++) rising[i] = 100 + i;
		Series data = new Series(rising);
		LongSide eval = new LongSide(data);
		GaMain gm = new GaMain(data, eval);
		gm.start();
		// every gene at its lower bound: RSI at or below 0 never buys in a rising market
		Gene[] genes = gm.getGenes();
		for (Gene g : genes) {
			// Boolean genes get FALSE, and every other gene is cast to DoubleGene and set to its
			// lower bound, so a gene of another kind would fail the cast.
			g.setAllele(g instanceof BooleanSignalGene ? (Object) Boolean.FALSE : (Object) ((DoubleGene) g).getLowerBound());
		}
		// A fresh Chromosome built on the genes' own configuration is scored directly, without
		// running the search again.
		assertEquals(0.0, eval.getFitnessValue(new Chromosome(genes[0].getConfiguration(), genes)));
	}
}
