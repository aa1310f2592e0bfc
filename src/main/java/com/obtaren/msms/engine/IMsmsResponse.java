/*
 * Contract for a response that takes content as an XML document or as per-object parameter maps,
 * plus general data and status entries, and reports a change index and session id.
 */
package com.obtaren.msms.engine;

import com.obtaren.core.MsmsException;
import com.obtaren.core.common.util.IMsmsParameterValue;

import java.util.Map;

import org.jdom.Document;

public interface IMsmsResponse {
	
    public void setContent(Document document) throws MsmsException;

    void addGeneralData(Map<String,String> generalData);
    
    public void setContent(Map<String, Map<String, IMsmsParameterValue>> result, String objectName);

    /**
     * Adds a status content element to the response.
     */
    public void addStatusContent(String key, int error, String errorMessage);

    public long getLastChangeIndex();
    
    public String getSessionId();

}
