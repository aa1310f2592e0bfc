/*
 * Filters and tunes the SAX parse of a changes response. startElement rejects any change whose
 * user is not default or gui and flags the response data when it does. For each object element, it
 * asks ChangesManager's metadata for the required fields of that object's context and passes them
 * to the element handler at level 2. endElement clears those fields when the changes element
 * closes.
 */
package com.obtaren.core.communication;

import com.obtaren.core.changes.ChangesManager;
import com.obtaren.core.common.Constants;
import com.obtaren.core.state.VersionRange;
import com.obtaren.msms.flatclient.IElementHandler;
import com.obtaren.msms.flatclient.ISAXEventHandler;
import com.obtaren.msms.flatclient.SAXFlatClient;

import java.util.HashSet;
import java.util.Map;

import org.apache.log4j.Logger;

public class ChangesSAXResponseHandler extends SAXResponseHandler
								implements ISAXEventHandler{

	private static final HashSet<String> VALID_USERS;
    static  {
        VALID_USERS = new HashSet<String>();
        VALID_USERS.add("default");
        VALID_USERS.add("gui");
    }
    
    private final static Logger log = Logger.getLogger(ChangesSAXResponseHandler.class);

	public ChangesSAXResponseHandler(IKeyBuilder keyBuilder,
			SystemResponseData data, boolean isRemoteTarget, boolean isCompress) {
		super(keyBuilder, data, isRemoteTarget, isCompress);
	}
	
	public boolean init(SAXFlatClient.OBJECT_HANDLER_TYPE type, String objectName,
			String[] arrRequiredFields)
	{
		return super.init(type, objectName, arrRequiredFields, this);
	}

	public boolean startElement(IElementHandler elementHandler, int level, String elementName, Map<String, String> atts)
	{
	    String changeUser = getChangeUser(level, elementName, atts);
        // A null user means the check does not apply, as with older system versions or other
        // elements, so the element is accepted.
        boolean changeAccepted = changeUser == null || (changeUser!=null && VALID_USERS.contains(changeUser));
        if (!changeAccepted)
        {
            log.warn(String.format("Skipping invalid change object - bad user(%s), index=%s",
                        changeUser, atts.get(ChangesKeyBuilder.CHANGE_INDEX_KEY)));
            data.setInvalidChangeUser(true);
        }
        if (!changeAccepted) 
            return false;
        
		if (!Constants.OBJECT_TYPE_ATT[1].equals(elementName))
			return true;
		
		// With no metadata loaded, or no fields for this context, the element is accepted and the
		// required fields stay as they were.
		if (ChangesManager.getDBMetadata() == null)
			return true;
		
		String[] requiredFields = ChangesManager.getDBMetadata().getRequiredFields(atts.get(ChangesKeyBuilder.CONTEXT_KEY));
		if (requiredFields==null)
			return true;
		
		elementHandler.updateRequiredFields(2, requiredFields);
		
		return true;
	}

	public void endElement(IElementHandler elementHandler, int level, String elementName)
	{
		if ("changes".equals(elementName))
			elementHandler.updateRequiredFields(2, null);
	}
	
	/**
	 * Yields a user only on systems at version 11.4 or higher and only for a change_user element
	 * at level 3. The value is read from the attribute map under CHANGE_USER_KEY.
	 */
	private String getChangeUser(int level, String elementName, Map<String, String> atts)
    {
	    if (!data.getSystemVersion().isHigherOrEquals(VersionRange.VersionEnum.Version_11_4))
            return null;
        if (level==3)
        {
            if (!"change_user".equals(elementName))
                return null;
            return atts.get(ChangesKeyBuilder.CHANGE_USER_KEY); 
        }
        return null;
    }
}
