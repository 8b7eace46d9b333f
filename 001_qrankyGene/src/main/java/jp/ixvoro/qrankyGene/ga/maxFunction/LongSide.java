/*
 * A long-only JGAP fitness function that backtests a chromosome of TradeSignal genes over the
 * closing prices. evaluate and makeTradeData both reset state with init, then call proceed once
 * per day after the first. proceed grows fund while a position is held, then enters or exits when
 * every buy gene or every sell gene fires. Both methods overwrite the same instance fields, so
 * each call replaces the data of the previous one.
 */
package jp.ixvoro.qrankyGene.ga.maxFunction;

import java.util.Date;

import jp.ixvoro.qrankyGene.data.DataGetter;
import jp.ixvoro.qrankyGene.ga.gene.TradeSignal;

import org.jgap.FitnessFunction;
import org.jgap.IChromosome;

// 適応度関数
public class LongSide extends FitnessFunction implements EvalTrade {
	private static final long serialVersionUID = 5628953759583791258L;
	
	
	
	
	// どのモードでトレードしているか
	// (-1:買い, 0:なし)
	private int longOrShortFlag = 0;
	// 投資額（リターン）
	private double fund = 1;
	// 取引数(仕切数)
	private int numTrade = 0;
	// 経過日数
	private int date = 0;
	private DataGetter stockPrice = null;
	private double[] closingPrice = null;
	private IChromosome chromo = null;
	
	
	// コンストラクタ
	public LongSide(DataGetter stockPrice){
		this.stockPrice = stockPrice;
		closingPrice = this.stockPrice.getClosingPrice();
	}
	
	
	
	
	
	// 初期化処理
	private void init(){
		// 経過日数、投資額、取引数初期化
		date = 0;
		fund = 1d;
		numTrade = 0;
		// longOrShortFlag0で初期化
		longOrShortFlag = 0;
	}
	
	// 一日経過処理
	private void proceed(){
		int longFlag, shortFlag;
		// 経過日数を1足す
		date++;
		// 保持していたなら投資額を計算
		if(longOrShortFlag==-1)fund *= (closingPrice[date]/closingPrice[date-1]);
		
		// 取引シグナルを判定
		longFlag = 1;
		shortFlag = 1;
		// Every gene must implement TradeSignal for this cast; a side with no gene of its type
		// keeps its flag at 1.
		for(int i=0; i<chromo.size(); i++){
			TradeSignal g = (TradeSignal)chromo.getGene(i);
			// 一つでも買いシグナルが0だった場合、買いシグナルは0になる
			if(g.getSignalType()==TradeSignal.buy && g.getSignal(date)==TradeSignal.nop){
				longFlag = 0;
			}
			// 一つでも売りシグナルが0だった場合、売りシグナルは0になる
			if(g.getSignalType()==TradeSignal.sell && g.getSignal(date)==TradeSignal.nop){
				shortFlag = 0;
			}
		}
		if(longFlag==1 && shortFlag==1){
			// 買いと売りの同時シグナルがあった場合何もしない
			return;
		}
		
		// 取引実行
		if(longFlag==1){
			// モードを買いに変更
			longOrShortFlag = -1;
			// 取引数をインクリメント
			numTrade++;
		}
		// numTrade rises on every day a signal fires, even when it repeats the current mode, so it
		// counts signal days rather than position changes.
		if(shortFlag==1){
			// モードをストップに変更
			longOrShortFlag = 0;
			// 取引数をインクリメント
			numTrade++;
		}
	}
	
	
	
	
	// 評価したい染色体を評価する
	@Override
	protected double evaluate(IChromosome chr) {
		double eval;
		
		// 初期化
		chromo = chr;
		init();
		
		// 1日毎経過,取引を実行
		for(int i=0; i<closingPrice.length-1; i++){
			proceed();
		}
		
		// トレード結果を検証
		// 期間中ずっと保有した場合に負けるゲノムは0点
		eval = fund / (closingPrice[closingPrice.length-1]/closingPrice[0]);
		if(eval<1){
			return 0d;
		}
		
		// Example: fund 1.2 and numTrade 3 give 2.2 * ln 4 ≈ 3.05, while numTrade 0 gives 0.
		eval = (fund + 1) * Math.log(numTrade + 1);
		
		return eval;
	}
	
	
	
	
	// fitnessFuncと同じ処理を1回実行してtradeDataを作成する
	// 新しいchromoを評価するたびにデータを上書きするのでその都度実行する
	protected Date[] dates = null;
	protected double[] tradeResult = null;
	protected int[] longShortFlagResult = null;
	protected Date[] buyPointDates = null;
	protected double[] buyPoint = null;
	protected Date[] sellPointDates = null;
	protected double[] sellPoint = null;
	@Override
	public void makeTradeData(IChromosome chr){
		int buyCount, sellCount;
		
		// 結果を格納する変数を初期化
		dates = stockPrice.getDate();
		tradeResult = new double[dates.length];
		longShortFlagResult = new int[dates.length];
		// 初期化
		chromo = chr;
		init();

		// Starting fund at the first close puts tradeResult in price units, so the curve begins at
		// the price and moves only over held periods.
		fund = closingPrice[0];

		// 開始i = 0を考慮
		tradeResult[0] = fund;
		longShortFlagResult[0] = 0;
					
		// 1日毎経過,取引を実行
		for(int i=0; i<closingPrice.length-1; i++){
			proceed();
			
	        tradeResult[i+1] = fund;
	        longShortFlagResult[i+1] = longOrShortFlag;
		}
		
		
		// 買いサインと売りサインの個数をカウントする
		buyCount = 0;
		sellCount = 0;
		
		// 買いと売りの切り替わりはフラグが切り替わるタイミングを見ればいい
		// 開始i = 0を考慮
		for(int i=1; i<closingPrice.length; i++){
			// Entries are days on which the mode turns to -1, and exits are days on which it turns
			// to 0. Both passes use the same test, so the second fills exactly the sizes the first
			// counted.
			if(longShortFlagResult[i-1] != longShortFlagResult[i]){
				// 値が切り替わっている
				if(longShortFlagResult[i] == -1){
					buyCount++;
				}
				
				if(longShortFlagResult[i] == 0){
					sellCount++;
				}
			}
		}
		
		// サインの個数分だけdatesとvaluesの配列を作成
		// なお、ここで買いサインと売りサインを個別に初期化する
		buyPointDates = new Date[buyCount];
		buyPoint = new double[buyCount];
		sellPointDates = new Date[sellCount];
		sellPoint = new double[sellCount];
		
		// もういちどループを回して
		// サインの個数分だけdatesとvaluesを設定する
		// これで個別にdatesとvaluesを設定する

		// 買いと売りの切り替わりはフラグが切り替わるタイミングを見ればいい
		// 開始i = 0を考慮
		buyCount = 0;
		sellCount = 0;
		for(int i=1; i<closingPrice.length; i++){
			if(longShortFlagResult[i-1] != longShortFlagResult[i]){
				// 値が切り替わっている
				if(longShortFlagResult[i] == -1){
					buyPointDates[buyCount] = dates[i];
					buyPoint[buyCount] = closingPrice[i];
					buyCount++;
				}else{
					sellPointDates[sellCount] = dates[i];
					sellPoint[sellCount] = closingPrice[i];
					sellCount++;
				}
			}
		}
	}
	
	
	
	
	
	// 上記の評価データ(評価関数を1回実行して取得したものを)
	// ゲッターを使用して取得する
	// getter
	public Date[] getTradeResultDate(){
		return dates;
	}
	public double[] getTradeResult(){
		return tradeResult;
	}
	public Date[] getBuyPointDate(){
		return buyPointDates;
	}
	public double[] getBuyPoint(){
		return buyPoint;
	}
	public Date[] getSellPointDate(){
		return sellPointDates;
	}
	public double[] getSellPoint(){
		return sellPoint;
	}
}
