package jp.ixvoro.qrankyGene.ga.maxFunction;

import java.util.Date;

import org.jgap.IChromosome;

// TradeResultを作成できるfitness funcを使った場合、
// このインターフェースを通して評価データの取得を行う
public interface EvalTrade {
	
	
	
	
	// fitnessFuncをもちいることで評価値を計算し、
	// 結果を格納するためのデータを作成するメソッド
	public void makeTradeData(IChromosome chr);

	
	// 以下、評価データのゲッター
	/*
	「getTradeResult」で取得する配列と連動するDateの配列(X軸)
	*/
	public Date[] getTradeResultDate();
	/*
	日毎の運用結果のパフォーマンスを入れる配列(Y軸)
	買いサイン,売りサインの区別がない
	*/
	public double[] getTradeResult();
	/*
	買いサインのあった日の配列
	「getBuyPoint」で取得する配列と連動する配列(X軸)
	*/
	public Date[] getBuyPointDate();
	/*
	買いサインのあった日の価格の配列(Y軸)
	*/
	public double[] getBuyPoint();
	/*
	「getSellPoint」で取得する配列と連動する配列(X軸)
	*/
	public Date[] getSellPointDate();
	/*
	売りサインのあった日の価格の配列(Y軸)
	*/
	public double[] getSellPoint();
}
