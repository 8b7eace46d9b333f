/*
 * A JGAP double gene whose evolved value, bounded by the lower and upper limits, is a threshold on
 * a per-day indicator array. getSignal compares the indicator on a given day with the threshold in
 * the direction set by signWhen, and returns the gene's buy or sell code or nop. The limits, array
 * and settings are kept in fields so that newGene can rebuild an equivalent gene.
 */
package jp.ixvoro.qrankyGene.ga.gene;

import org.jgap.Configuration;
import org.jgap.Gene;
import org.jgap.InvalidConfigurationException;
import org.jgap.impl.DoubleGene;

// double値のシグナルを表すゲノム
public class DoubleSignalGene extends DoubleGene implements TradeSignal, Comparable, Gene {
	private static final long serialVersionUID = -2973224535532613380L;
	
	

	// シグナルの種類(1=売りシグナル, -1=買いシグナル)
	private int signalType;
	// シグナルが発生する条件(1以上のときシグナル発生, -1以下のときシグナル発生)
	private int signWhen;
	// 下限、上限値
	private double lowerLimit, upperLimit;
	// シグナル基準となる値
	private double[] sourceValue;
	
	
	// この条件がなんの条件かわかるように名前をつける
	private String conditionName = null;
	
	
	
	// 遺伝子を生成するためにConfigurationを保持する
	private Configuration config;
	
	
	
	
	// コンストラクタ
	public DoubleSignalGene() throws InvalidConfigurationException{
		
	}
	
	

    public DoubleSignalGene(Configuration a_config ,
    		 String conditionName_ , double lowLim, double uppLim,
    		 int sType, int sWhen, double[] val)
    				 throws InvalidConfigurationException{
    	super(a_config, lowLim, uppLim);
    	config = a_config;
    	signalType = sType;
    	signWhen = sWhen;
    	lowerLimit = lowLim;
    	upperLimit = uppLim;
    	sourceValue = val;
    	conditionName = conditionName_;
    }

    
    
    
    
    // 内部保持している値を見て売買シグナルを表す値を返す
    public int getSignal(int pos){
    	double val = doubleValue();
    	// Lower mode fires when the indicator is at or below the threshold, upper mode at or
    	// above. Example: an upper sell gene at 70 with an indicator of 72 returns sell (1). A
    	// signWhen matching neither constant always yields nop.
    	if(signWhen==signWhenLower){
    		if(sourceValue[pos] <= val){
        		// 条件に合致するのでシグナル発生
        		return signalType;
        	}
    	}else if(signWhen==signWhenUpper){
    		if(sourceValue[pos] >= val){
        		// 条件に合致するのでシグナル発生
        		return signalType;
        	}
    	}
    	
    	// 条件に合致しない場合シグナルを発生しない
    	return nop;
    }

    
    
    
    // シグナルの種類(売り買いどちらか)を返す
    @Override
    public int getSignalType(){
    	return signalType;
    }
    
    
    
    
    // この条件の名前(プリント用)
    public String printName(){
    	return conditionName;
    }
    
    
    
    // このシグナルの持つ値(プリント用)
    public String printValue(){
    	double param = doubleValue();
    	// The cast to int truncates toward zero to two decimals: 31.567 becomes 31.56 and -1.239
    	// becomes -1.23.
    	param = ((int)(param*100))/100d;
    	
    	String result = "";
    	// The suffix is set only when at least one day lies strictly beyond the threshold;
    	// otherwise the empty string is returned.
    	if(signWhen==signWhenLower){
    		for(int i=0; i<sourceValue.length; i++){
	    		if(sourceValue[i] < doubleValue()){
	    			result = param + "以下";
	    		}
    		}
    	}else{
    		for(int i=0; i<sourceValue.length; i++){
	    		if(sourceValue[i] > doubleValue()){
	    			result = param + "以上";
	    		}
    		}
    	}
    	return result;
    }
    
    
    
    
    // 強制的にDoubleSignalGeneの別オブジェクトを返す
    @Override
    public Gene newGene(){
    	DoubleSignalGene res = null;
    	try{
    		res = new DoubleSignalGene(config, conditionName,
    				lowerLimit, upperLimit,
    				signalType, signWhen,
    				sourceValue);
    	}catch (Exception e) {};
    	return res;
    }
}
