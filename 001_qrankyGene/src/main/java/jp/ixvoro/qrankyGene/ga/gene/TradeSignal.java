/*
 * Contract every chromosome gene meets: sell 1, buy -1 and nop 0 codes, upper/lower comparison
 * modes, and accessors for per-day signals and printing.
 */
package jp.ixvoro.qrankyGene.ga.gene;

// 売りか買いかのシグナルを表すインターフェース
public interface TradeSignal {
	
	
	
	
	// getSignalが返す規定値
	public final int buy = -1;
	public final int nop = 0;
	public final int sell = 1;
	// double値のシグナルを発生するときの比較条件に使う値
	public final int signWhenUpper = 1;
	public final int signWhenLower = -1;
	
	
	
	
	// 実際の売買判断(ある位置に対し売買シグナルを返す)
	public int getSignal(int pos);
	// シグナルの種類(売り/買い)を返す
	public int getSignalType();
	
	
	
	
	// この名前(プリント用)
	public String printName();
	// このシグナルの持つ値(プリント用)
	public String printValue();
}
