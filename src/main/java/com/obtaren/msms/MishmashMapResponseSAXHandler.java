/*
 * Parses a response stream with SAXFlatClient and sends element events to a
 * MishmashMapResponseObjectHandler, which writes straight into a new MishmashMapResponse's values
 * map. The overridden base-class hooks fill the status fields and record delivery statuses. init
 * must run before each handleResponse, because it creates the response and resets both statuses.
 * handleResponse then turns the parse result and delivery statuses into a ResponseErrors code.
 */
package com.obtaren.msms;

import com.obtaren.core.communication.ResponseErrors;
import com.obtaren.msms.flatclient.IElementHandler;
import com.obtaren.msms.flatclient.ISAXEventHandler;
import com.obtaren.msms.flatclient.ISAXResponseHandler;
import com.obtaren.msms.flatclient.SAXFlatClient;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

public class MishmashMapResponseSAXHandler extends BaseResponseHandler implements
        ResponseHandler<ResponseErrors>, ISAXResponseHandler, ISAXEventHandler
{
    /**
     * Created once per handler with the remote-target and compression flags, and reused on every
     * init.
     */
    private SAXFlatClient sax = null;

    private MishmashMapResponse mishmashResponse = null;
    /**
     * Outer delivery status. Null means the stream never reported it.
     */
    String aserverStatus= null;
    /**
     * Status reported for the remote target. It is consulted only when isRemoteTarget is set.
     */
    String remoteTargetAServerStatus = null;
    private MishmashMapResponseObjectHandler objectHandler = new MishmashMapResponseObjectHandler();
    private boolean isRemoteTarget = false;
    
    public MishmashMapResponse getMishmashResponse()
    {
        return mishmashResponse;
    }

    public MishmashMapResponseSAXHandler(boolean isRemoteTarget, boolean isCompress)
    {
        this.isRemoteTarget = isRemoteTarget;
        sax = new SAXFlatClient(isRemoteTarget, isCompress);
    }

    public boolean init()
    {
        // When the parser fails to initialize, init returns false and the previous response and
        // statuses stay as they were.
        if (!sax.init(SAXFlatClient.OBJECT_HANDLER_TYPE.DELEGATE, null, null, this)) return false;
        mishmashResponse = new MishmashMapResponse();
        // The object handler gets the response's map by reference, so parsed elements land
        // directly in the response.
        objectHandler.init(mishmashResponse.values);
        aserverStatus = null;
        remoteTargetAServerStatus = null;
        return true;
    }

    /**
     * Returns INVALID_XML when parsing fails and NO_STATUS when no outer status was seen. For
     * remote targets, the remote status decides only once the outer status is DELIVERY_SUCCESSFUL.
     * Example: a remote-target command with an outer DELIVERY_SUCCESSFUL and no remote status
     * gives BAD_STATUS.
     */
    public ResponseErrors handleResponse(InputStream inputStream)
    {
        if (!sax.parse(new InputStreamReader(inputStream), this)) 
        	return ResponseErrors.INVALID_XML;

        if (aserverStatus == null)
        	return ResponseErrors.NO_STATUS;
        
        // First check the aserver status
        boolean isAServerStatusOk = "DELIVERY_SUCCESSFUL".equals(aserverStatus);
        
        // Check remote-targets status (relevant only if this is a remote-target command)
        if (isRemoteTarget && isAServerStatusOk)
        {
        	Tracer.info().add("This is a remote-target command and the outer status is ok - use the remote-target-status.").flush();
        	isAServerStatusOk = "DELIVERY_SUCCESSFUL".equals(remoteTargetAServerStatus);
        }
        
        if(!isAServerStatusOk)
        {
        	Tracer.error(MishmashMapResponse.class).add("Bad aserver status - command will fail.").add("status", aserverStatus).add("remote-target-status",remoteTargetAServerStatus).add(sax.getParserInfo()).flush();
            return ResponseErrors.BAD_STATUS;
        }
        return ResponseErrors.OK;
    }

    public boolean startElement(IElementHandler tagHandler, int level, String elementName,
            Map<String, String> atts)
    {
        // The object handler's result is ignored, so parsing always continues.
        objectHandler.startElement(tagHandler, level, elementName, atts);
        return true;
    }

    public void endElement(IElementHandler tagHandler, int level, String elementName)
    {
        objectHandler.endElement(tagHandler, level, elementName);
    }

    public String getKey(String startLabel, String startKey, String endLabel, int level)
    {
        // This and the three callbacks below give nothing back. The response is built only through
        // startElement and endElement.
        return null;
    }

    public String getKeyForObjectId()
    {
        return null;
    }

    public String getObjectId(String parentKey, String prevNodeAtt, String nodeAtt)
    {
        return null;
    }

    public void addObject(String key, Map<String, String> att)
    {}
    
    // --------------- overrides for BaseResponseHandler implementation. ----------------------------------- //
    
    @Override
    protected void setCode(String value) 
    {
        // The status setters write straight into the response's error record, so they need init to
        // have created the response.
        mishmashResponse.error.setCode(value);
    }

    @Override
    protected void setMachineSessionId(String value) 
    {
        mishmashResponse.setMachineSessionId(value);
    }

    @Override
    protected void setLastChangeIndex(String value) 
    {
        mishmashResponse.setLastChangeIndex(value);
    }

    @Override
    protected void setAServerStatus(String value)
    {
        aserverStatus = value;
    }

    @Override
    protected void setStatus(String value) 
    {
        // Integer.parseInt throws NumberFormatException when the status text is not a number.
        mishmashResponse.error.setStatus(Integer.parseInt(value));
    }

    @Override
    protected void setStatus_str(String value) 
    {
        mishmashResponse.error.setStatus_str(value);
    }

	@Override
	protected void setRemoteAServerStatus(String value)
	{
		remoteTargetAServerStatus = value;
	}
	
	// ----------------- internal classes ------------------------------------------- //
	
	interface IATTHandler
    {
        void handle(String atterName, MishmashMapResponseSAXHandler handler);
    }
}
