/*
 * Dispatches named string values to seven abstract setters, which a subclass implements to keep
 * them. The two status constants give the aserver statuses names of their own, so they travel
 * through the same setValue as the header values.
 */
package com.obtaren.msms;

/**
 * Receives the header values of a reply (code, status, ...) and its aserver statuses. The reply
 * parser, in another package, hands them over through setValue.
 */
public abstract class BaseResponseHandler
{
    /** Name setValue gives the aserver status of the reply itself. */
    public static final String ASERVER_STATUS = "aserver";

    /** Name setValue gives the aserver status of a remote target's reply, wrapped in the outer one. */
    public static final String REMOTE_ASERVER_STATUS = "remote_aserver";

    /**
     * Passes one value to its setter, by the name of its header element; other names are ignored.
     */
    public void setValue(String name, String value)
    {
        // Names are matched exactly and case-sensitively; changes_session_id feeds
        // setMachineSessionId, and a null or unknown name is dropped without error.
        if ("code".equals(name)) setCode(value);
        else if ("status".equals(name)) setStatus(value);
        else if ("status_str".equals(name)) setStatus_str(value);
        else if ("last_change_index".equals(name)) setLastChangeIndex(value);
        else if ("changes_session_id".equals(name)) setMachineSessionId(value);
        else if (ASERVER_STATUS.equals(name)) setAServerStatus(value);
        else if (REMOTE_ASERVER_STATUS.equals(name)) setRemoteAServerStatus(value);
    }

    /**
     * Setters get the string exactly as passed to setValue, unparsed.
     */
    protected abstract void setCode(String value);

    protected abstract void setMachineSessionId(String value);

    protected abstract void setLastChangeIndex(String value);

    protected abstract void setAServerStatus(String value);

    protected abstract void setStatus(String value);

    protected abstract void setStatus_str(String value);

    protected abstract void setRemoteAServerStatus(String value);
}
