/*
 * Runs a JGAP genetic algorithm that searches for trading rules on one price series. start
 * computes technical indicator arrays from the DataGetter and wraps each in a signal gene. It
 * builds a 14-gene sample chromosome, evolves a random population of 200 for 300 generations with
 * the supplied fitness function, and then stores the fittest chromosome. The indicator arrays,
 * gene array and fittest chromosome are fields set by start, so their getters return null until
 * start has run. Progress goes to the UI when one was given, else to standard output.
 */
package jp.ixvoro.qrankyGene.ga;

import jp.ixvoro.qrankyGene.data.CalcTechnical;
import jp.ixvoro.qrankyGene.data.DataGetter;
import jp.ixvoro.qrankyGene.ga.gene.BooleanSignalGene;
import jp.ixvoro.qrankyGene.ga.gene.DoubleSignalGene;
import jp.ixvoro.qrankyGene.ga.gene.TradeSignal;
import jp.ixvoro.qrankyGene.ga.util.QrankyRandom;
import jp.ixvoro.qrankyGene.ui.GaMainUi;

import org.jgap.Chromosome;
import org.jgap.Configuration;
import org.jgap.FitnessFunction;
import org.jgap.Gene;
import org.jgap.Genotype;
import org.jgap.IChromosome;
import org.jgap.InvalidConfigurationException;
import org.jgap.impl.DefaultConfiguration;

// メインクラス
public class GaMain {
	private DataGetter stockPrice = null;
	private FitnessFunction fFunc = null;
	private GaMainUi ui = null;
	
	public GaMain(
			DataGetter stockPrice_ ,
			FitnessFunction fFunc_){
		stockPrice = stockPrice_;
		fFunc = fFunc_;
	}
	
	public GaMain(
			DataGetter stockPrice_ ,
			FitnessFunction fFunc_ ,
			GaMainUi ui_){
		this(stockPrice_, fFunc_);
		ui = ui_;
	}
	
	
	// ログ出力
	private void writeLog(String log){
		
		// UIがnullの場合(コンソールに出力)
		if(ui==null){
			System.out.println(log);
			return; 
		}
		// UIがnull以外の場合(UIに出力)
		ui.WriteText(log);
	}
	
	
	
	
	// 進化した染色体
	private IChromosome fittestChromo = null;
	
	
	
	// 世代数
	private final int numEvolutions = 300;
	// 人口
	private final int populationSize = 200;
	// ログ出力周期
	private final int logPeriod = 30;
	
	
	
	
	// 進化した染色体のgetter
	public IChromosome getFittestChromo(){
		// This is null before start finishes, and it stays null when start catches an
		// InvalidConfigurationException, because start clears it first.
		return fittestChromo;
	}
	
	
	
	
	
	// 各種テクニカル指標の格納データ1
	// RSI
	private double[] rsi = null;
	// 25日移動平均乖離率
	private double[] spr = null;
	// ボリンジャーバンド
	private double[] bband = null;
	// %K
	private double[] percentK = null;
	
	// GC
	private boolean[] goldenCross = null;
	// DC
	private boolean[] deadCross = null;
	// ストキャスティクスBuy
	private boolean[] stochasticsBuy = null;
	// ストキャスティクスSell
	private boolean[] stochasticsSell = null;
	// MACD Buy
	private boolean[] macdBuy = null;
	// MACD Sell
	private boolean[] macdSell = null;
	
	
	
	
	// 各種テクニカル指標のgetter
	public double[] getRsi(){
		// Returns the array itself, which the genes built in the last start also hold, so changing
		// it changes what those genes read.
		return rsi;
	}
	public double[] getSpr(){
		return spr;
	}
	public double[] getBband(){
		return bband;
	}
	public double[] getPercentK(){
		return percentK;
	}

	public boolean[] getGoldenCross(){
		return goldenCross;
	}
	public boolean[] getDeadCross(){
		return deadCross;
	}
	public boolean[] getStochasticsBuy(){
		return stochasticsBuy;
	}
	public boolean[] getStochasticsSell(){
		return stochasticsSell;
	}
	public boolean[] getMacdBuy(){
		return macdBuy;
	}
	public boolean[] getMacdSell(){
		return macdSell;
	}
	
	
	
	
	// 船頭ゲノム
	private Gene[] genes = null;
	
	
	
	
	
	// 船頭ゲノムのgetter
	public Gene[] getGenes(){
		// These are the 14 template genes of the last start; JGAP creates chromosomes from them,
		// which is why each gene class overrides newGene to carry its indicator array along.
		return genes;
	}
	
	
	
	
	// fittness functionのgetter
	public FitnessFunction getFitnessFunc(){
		return fFunc;
	}
	
	
	
	
	
	// ＧＡ開始
	public void start(){
		
		// 前回の結果を持ち越さないようここで明示的に初期化
		fittestChromo = null;
		
		// JGAPコンフィギュレーションオブジェクトを作成
		Configuration.reset();
	    // Configuration.reset() just above clears JGAP's global configuration state, so that a
	    // repeated call to start can build a new DefaultConfiguration.
	    Configuration gaConf = new DefaultConfiguration();
	    try {
	    	// 疑似乱数発生器を設定
	    	gaConf.setRandomGenerator(new QrankyRandom());
	    	
	    	// 1世代進化させる度に最適な解を保持
	    	gaConf.setPreservFittestIndividual(true);

	    	// 個体数を一定に保たない
	    	gaConf.setKeepPopulationSizeConstant(false);

	    	// サンプルとなる染色体を作成
	    	// テクニカル指標作成
	    	rsi = CalcTechnical.calcRsi(14, stockPrice);
	    	// Each indicator array is read by the genes with the same day number the fitness
	    	// function walks over the prices, so the arrays and that series must line up day by
	    	// day.
	    	spr = CalcTechnical.calcSpr(25, stockPrice);
	    	bband = CalcTechnical.calcBollingerBand(25, stockPrice);
	    	percentK = CalcTechnical.calcStochasticsK(9, stockPrice);

	    	goldenCross = CalcTechnical.calcGoldenCross(5, 25, stockPrice);
	    	deadCross = CalcTechnical.calcDeadCross(5, 25, stockPrice);
	    	stochasticsBuy = CalcTechnical.calcStochasticsBuy(9, 3, stockPrice);
	    	stochasticsSell = CalcTechnical.calcStochasticsSell(9, 3, stockPrice);
	    	macdBuy = CalcTechnical.calcMacdBuySignal(12, 26, 5, stockPrice);
	    	macdSell = CalcTechnical.calcMacdSellSignal(12, 26, 5, stockPrice);
	// テクニカル指標を置く箇所↑

	    	genes = new Gene[14];
	    	// Genes come in sell/buy pairs over one indicator. The sell gene evolves a threshold
	    	// in the upper part of the range and fires when the indicator is at or above it. The
	    	// buy gene evolves one in the lower part and fires at or below it. Example: genes[1]
	    	// holding 30 gives a buy on a day when RSI is 25.
	    	genes[0] = new DoubleSignalGene(gaConf ,"RSI(14日)", 50.0d, 100d, TradeSignal.sell, TradeSignal.signWhenUpper, rsi);
	    	genes[1] = new DoubleSignalGene(gaConf ,"RSI(14日)", 0d, 50.0d, TradeSignal.buy, TradeSignal.signWhenLower, rsi);
	    	genes[2] = new DoubleSignalGene(gaConf ,"25日乖離率(%)", 0d, 30d, TradeSignal.sell, TradeSignal.signWhenUpper, spr);
	    	genes[3] = new DoubleSignalGene(gaConf ,"25日乖離率(%)", -30d, 0d, TradeSignal.buy, TradeSignal.signWhenLower, spr);
	    	genes[4] = new DoubleSignalGene(gaConf ,"ボリンジャーバンド(25日)", 0d, 3d, TradeSignal.sell, TradeSignal.signWhenUpper, bband);
	    	genes[5] = new DoubleSignalGene(gaConf ,"ボリンジャーバンド(25日)", -3d, 0d, TradeSignal.buy, TradeSignal.signWhenLower, bband);
	    	genes[6] = new DoubleSignalGene(gaConf ,"ストキャスティクス(9日)", 50.0d, 100d, TradeSignal.sell, TradeSignal.signWhenUpper, percentK);
	    	genes[7] = new DoubleSignalGene(gaConf ,"ストキャスティクス(9日)", 0d, 50.0d, TradeSignal.buy, TradeSignal.signWhenLower, percentK);
	    	// Boolean genes use the precomputed cross events, with sell tied to the dead cross and
	    	// buy to the golden cross; a gene whose own value is false places no restriction.
	    	genes[8] = new BooleanSignalGene(gaConf ,"GC/DCシグナル(5/25日)", TradeSignal.sell, deadCross);
	    	genes[9] = new BooleanSignalGene(gaConf ,"GC/DCシグナル(5/25日)", TradeSignal.buy, goldenCross);
	    	genes[10] = new BooleanSignalGene(gaConf ,"ストキャスシグナル", TradeSignal.sell, stochasticsSell);
	    	genes[11] = new BooleanSignalGene(gaConf ,"ストキャスシグナル", TradeSignal.buy, stochasticsBuy);
	    	genes[12] = new BooleanSignalGene(gaConf ,"MACD", TradeSignal.sell, macdSell);
	    	genes[13] = new BooleanSignalGene(gaConf ,"MACD", TradeSignal.buy, macdBuy);
	        // LongSide scans every gene by its signal type rather than its position, so the score
	        // does not depend on this order.
	        IChromosome sampleChromosome = new Chromosome(gaConf, genes);
	    	// Set the sample chromosome
	    	gaConf.setSampleChromosome(sampleChromosome);
	    	// Set the population size
	    	gaConf.setPopulationSize(populationSize);
	    	// Set the fitness function we want to use
	    	gaConf.setFitnessFunction(fFunc);

	    	// 以下で実際遺伝的アルゴリズムを使って解を導く
	    	// ----------------------------------------------------------------------------
	    	// 初期個体群をランダムに生成
	    	Genotype genotype = Genotype.randomInitialGenotype(gaConf);
	    	
	    	// 指定した世代数まで繰り返し、遺伝的アルゴリズムによって解を探す
	    	for(int i=0; i<numEvolutions; i++){
	    		// ログを出力
	    		if(i>0 && i%logPeriod==0){
	    			// Logs every 30th generation after the first. For i=30 of 300,
	    			// (int)(0.1*10000)/100d gives 10.0%, so messages run from 10.0% to 90.0% and
	    			// none is printed at 0 or 100%.
	    			writeLog("\n染色体を進化させています…("
	    					+ ((int)(((double)i/numEvolutions)*10000d))/100d + "%)");
	    		}
	    		// 染色体を進化
		    	genotype.evolve();
	    	}
	    	
	    	// BestSolutionsを選択する
	    	fittestChromo = genotype.getFittestChromosome();
		    
	    } catch (InvalidConfigurationException e) {
	    	e.printStackTrace();
	    }
	    
	}
	
	
}
