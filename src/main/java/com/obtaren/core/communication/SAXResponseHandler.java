/*
 * Feeds an XML response stream through a SAXFlatClient and judges the delivery status afterwards.
 * The init and addObjectHandlers overloads pass their configuration straight to that client. The
 * overridden setters route header values into the shared SystemResponseData. The two a-server
 * statuses are the exception: they stay in this handler so handleResponse can check them. The
 * key-building callbacks delegate to the IKeyBuilder given to the constructor.
 */
package com.obtaren.core.communication;

import com.obtaren.msms.BaseResponseHandler;
import com.obtaren.msms.MishmashMapResponse;
import com.obtaren.msms.ResponseHandler;
import com.obtaren.msms.Tracer;
import com.obtaren.msms.flatclient.ISAXEventHandler;
import com.obtaren.msms.flatclient.ISAXResponseHandler;
import com.obtaren.msms.flatclient.SAXFlatClient;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

public class SAXResponseHandler extends BaseResponseHandler
        implements ResponseHandler<ResponseErrors>, ISAXResponseHandler {

    /**
     * Lets a caller choose the map key for each element and the id for each object; getKey,
     * getKeyForObjectId and getObjectId forward to it unchanged.
     */
    public interface IKeyBuilder {
        public String getKey(String elementName, String idAtt, String valueAtt, int level);

        public String getKeyForObjectId();

        public String getObjectId(String elementName, String idAtt, String valueAtt);
    }

    /**
     * Created in the constructor with the remote-target and compression flags, so those cannot
     * change afterwards.
     */
    SAXFlatClient sax = null;
    SystemResponseData data = null;
    /**
     * Set only through setAServerStatus; if it is still null after parsing, handleResponse returns
     * NO_STATUS.
     */
    String aserverStatus = null;
    String remoteTargetAServerStatus = null;

    public SystemResponseData getData() {
        return data;
    }

    public void setData(SystemResponseData data) {
        this.data = data;
    }

    IKeyBuilder keyBuilder = null;

    private boolean isRemoteTarget = false;


    public SAXResponseHandler(IKeyBuilder keyBuilder, SystemResponseData data, boolean isRemoteTarget,
            boolean isCompress) {
        sax = new SAXFlatClient(isRemoteTarget, isCompress);
        this.keyBuilder = keyBuilder;
        this.data = data;
        this.isRemoteTarget = isRemoteTarget;
    }

    public boolean init() {
        return sax.init();
    }

    public boolean init(SAXFlatClient.OBJECT_HANDLER_TYPE type, String objectName,
            String[] arrRequiredFields) {
        return sax.init(type, objectName, arrRequiredFields, null);
    }

    public boolean init(SAXFlatClient.OBJECT_HANDLER_TYPE type, String objectName,
            String[] arrRequiredFields, ISAXEventHandler eventHandler) {
        return sax.init(type, objectName, arrRequiredFields, eventHandler);
    }

    public boolean addObjectHandlers(SAXFlatClient.OBJECT_HANDLER_TYPE type, String objectName,
            String[] arrRequiredFields, ISAXEventHandler h) {
        return sax.addObjectHandlers(type, objectName, arrRequiredFields, h);
    }

    public void addRequiredFields(int level, String[] fields) {
        sax.addRequiredFields(level, fields);
    }

    public String getParserInfo() {
        return sax.getParserInfo();
    }

    /**
     * Decides the outcome in this order: a parse failure gives INVALID_XML, a missing outer status
     * gives NO_STATUS, and then the status must equal DELIVERY_SUCCESSFUL. For a remote-target
     * handler, the remote status must also be DELIVERY_SUCCESSFUL, so an outer DELIVERY_SUCCESSFUL
     * with a null remote status gives BAD_STATUS. Values the setters put into SystemResponseData
     * stay there whatever is returned.
     */
    @Override
    public ResponseErrors handleResponse(final InputStream stream) {

        // The InputStreamReader decodes with the platform default charset.
        if (!sax.parse(new InputStreamReader(stream), this)) {
            return ResponseErrors.INVALID_XML;
        }

        //
        // check a-server status from command line
        //
        if (aserverStatus == null) {
            return ResponseErrors.NO_STATUS;
        }

        boolean isAServerStatusOk = "DELIVERY_SUCCESSFUL".equals(aserverStatus);

        //
        // If this is a remote-target command and the outer status is ok - use the remote-target-status value.
        //
        if (isRemoteTarget && isAServerStatusOk) {
            Tracer.info().add("This is a remote-target command and the outer status is ok - use the "
                    + "remote-target-status.").flush();
            // The outer status is already known to be good here, so the remote status alone
            // decides.
            isAServerStatusOk = "DELIVERY_SUCCESSFUL".equals(remoteTargetAServerStatus);
        }

        //
        //  Now check the evaluated status value
        //
        if (!isAServerStatusOk) {
            Tracer.error(MishmashMapResponse.class).add("Bad aserver status - command will fail.")
                    .add("status", aserverStatus)
                    .add("remote-target-status", remoteTargetAServerStatus)
                    .add(sax.getParserInfo()).flush();
            return ResponseErrors.BAD_STATUS;
        }

        return ResponseErrors.OK;
    }

    public String getKey(String elementName, String idAtt, String valueAtt, int level) {
        return keyBuilder.getKey(elementName, idAtt, valueAtt, level);
    }

    public String getKeyForObjectId() {
        return keyBuilder.getKeyForObjectId();
    }

    public void addObject(String objectId, Map<String, String> values) {
        data.addObject(objectId, values);
    }

    public String getObjectId(String elementName, String idAtt, String valueAtt) {
        return keyBuilder.getObjectId(elementName, idAtt, valueAtt);
    }

    @Override
    protected void setCode(String value) {
        data.setCode(value);

    }

    @Override
    protected void setMachineSessionId(String value) {
        data.setSessionId(value);

    }

    @Override
    protected void setLastChangeIndex(String value) {
        // A missing or non-numeric index, such as null or "abc", is stored as -1 instead of
        // failing the parse.
        long index = -1;
        try {
            index = Long.parseLong(value);
        } catch (Exception e) {
        }

        data.setChangeIndex(index);

    }

    @Override
    protected void setAServerStatus(String value) {
        aserverStatus = value;
    }

    @Override
    protected void setStatus(String value) {
        data.setStatus(value);
    }

    @Override
    protected void setStatus_str(String value) {
        data.setStatusStr(value);
    }

    @Override
    protected void setRemoteAServerStatus(String value) {
        remoteTargetAServerStatus = value;
    }

    public interface IDBMetadata {
        public String[] getRequiredFields(String objectName);
    }

}
