/*
 * A JGAP boolean gene that switches a precomputed per-day signal array on or off as a buy or sell
 * condition. The evolved boolean decides whether the array restricts the signal. newGene rebuilds
 * the gene with the same configuration, name, type and array, so chromosomes created from it keep
 * these settings.
 */
package jp.ixvoro.qrankyGene.ga.gene;

import org.jgap.Configuration;
import org.jgap.Gene;
import org.jgap.InvalidConfigurationException;
import org.jgap.impl.BooleanGene;

// ブール値のシグナルを表すゲノム
public class BooleanSignalGene extends BooleanGene implements TradeSignal, Comparable, Gene {
	private static final long serialVersionUID = 7144706495617035933L;
	
	
	
	
	private String conditionName;
	
	// シグナルの種類(1=売りシグナル, -1=買いシグナル)
	private int signalType;
	private boolean[] signals;
	private Configuration config;
	
	
	
	
	// コンストラクタ
	public BooleanSignalGene() throws InvalidConfigurationException{
		
	}
	
	

    public BooleanSignalGene(Configuration a_config ,
    		 String conditionName_ , int sType, boolean[] val)
    				 throws InvalidConfigurationException{
    	super(a_config);
    	config = a_config;
    	conditionName = conditionName_;
    	signalType = sType;
    	signals = val;
    }

    
    
    
    
    // 内部保持しているbooleanの値を見て売買シグナルを表す値を返す
    public int getSignal(int pos){
    	// When false, the gene returns its own type on every day; under LongSide's rule that all
    	// genes of a type must agree, a false gene never blocks a trade. When true, that day's
    	// array entry decides.
    	if(booleanValue()==false){
    		// falseの場合、無条件にこの種類のシグナルを返す
    		return signalType;
    	}
    	
    	// trueの場合、指定された条件にしたがってシグナルを発生
    	if(signals[pos]){
    		// シグナル発生
    		return signalType;
    	}
    	return nop;
    }
    

    
    
    // シグナルの種類(売り買いどちらか)を返す
    public int getSignalType(){
    	return signalType;
    }
    
    
    
    
    // この条件の名前(プリント用)
    public String printName(){
    	return conditionName;
    }
    
    
    
    
    // このシグナルの持つ値(プリント用)
    public String printValue(){
    	boolean d = booleanValue();
    	String result;
    	if(d){
    		result = "有効";
    	}else{
    		result = "";
    	}
    	return result;
    }
    
    
    
    
    // 強制的にBooleanSignalの別オブジェクトを返す
    @Override
    public Gene newGene(){
    	BooleanSignalGene res = null;
    	try{
    		res = new BooleanSignalGene(config, conditionName, signalType, signals);
    	}catch (Exception e) {};
    	return res;
    }
}
