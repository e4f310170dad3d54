/*
 * One keyed unit of conversion work: its source, a readiness flag and the convert step.
 */
package igg.solbelor.geometry.conversion;

public interface ConversionTask<SOURCE,KEY,RESULT>{

	public boolean isReadyForConversion();
	
	public void setReadyForConversion(boolean ready);

	public KEY getSourceKey();
	
	public RESULT convert();
	
	public SOURCE getConversionSource();
	
}
