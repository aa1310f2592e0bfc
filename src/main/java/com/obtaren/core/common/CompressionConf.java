/*
 * Holds one process-wide compression switch whose starting value comes from the "compress_enabled"
 * configuration property. Callers either read it directly or pass a per-system setting that is
 * resolved against it.
 */
package com.obtaren.core.common;

import com.obtaren.core.common.util.TimeStampedData;

public class CompressionConf {
	private TimeStampedData<Boolean> isGlobalCompressionEnabled = null;
	
	/**
	 * Created eagerly when the class is loaded, so the first use of CompressionConf already reads
	 * the loaded configuration through MSMSConf.getConf().
	 */
	private static CompressionConf compressionConf = new CompressionConf();
	//This property contains the initial value for the global compression enabled.
	private String IS_COMPRESSED_ENABLED = "compress_enabled";
	private CompressionConf(){
		String compression = MSMSConf.getConf().getProperty(IS_COMPRESSED_ENABLED);
		// A missing property gives false, and any case of "true" gives true, so "TRUE" enables
		// compression and "yes" does not.
		isGlobalCompressionEnabled = new TimeStampedData<Boolean>(compression != null ? "true".equalsIgnoreCase(compression) : false); 
	}
	
	public static CompressionConf instance(){
		return compressionConf;
	}
	
    /**
     * @param specific - system specific setting; when null the global setting is used
     */
	public boolean isCompressionEnabled(TimeStampedData<Boolean> specific){
		if (specific==null){
			return isGlobalCompressionEnabled.getData();
		}
		return specific.getData(isGlobalCompressionEnabled);		
	}
	
	/**
	 * Returns a separate holder with the current value, so a later changeGlobalCompressionStatus
	 * call leaves it unchanged.
	 */
	public TimeStampedData<Boolean> getTimeStampedDataForGlobalCompressionStatus(){
		return new TimeStampedData<Boolean>(isGlobalCompressionEnabled.getData());
	}
	
	public boolean isGlobalCompressionEnabled(){
		return isGlobalCompressionEnabled.getData();
	}
	
	public void changeGlobalCompressionStatus(boolean isEnabled){
		isGlobalCompressionEnabled.setData(Boolean.valueOf(isEnabled));
	}
	

}
