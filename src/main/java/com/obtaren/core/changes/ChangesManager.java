/*
 * Fetches changes from a machine with the changes_get command, checks the reply against the stored
 * session id and change index, and turns it into ChangeObjects. getChangesAsResponseData runs the
 * fetch through a retrying ChangesCommand and keeps a per-system failure flag. The private fetch
 * parses the reply with a SAX handler when a base key builder is set, or else as a JDOM document.
 * Static setters hold the key builder, DB metadata and IDBUtils that ChangeObject and ChangesBulk
 * read, so these need setting before changes are converted or filtered. storeChangesToChangesDB
 * hands results to SystemsChanges, and processChanges applies status changes to the system.
 */
package com.obtaren.core.changes;

import com.obtaren.core.common.Constants;
import com.obtaren.core.common.util.CompressionUtils;
import com.obtaren.core.common.xivstatus.ChangesStructure;
import com.obtaren.core.common.xml.XMLMachine;
import com.obtaren.core.communication.AdministratorCmd;
import com.obtaren.core.communication.ChangesKeyBuilder;
import com.obtaren.core.communication.ChangesSAXResponseHandler;
import com.obtaren.core.communication.CommCommand;
import com.obtaren.core.communication.ObjectsManager;
import com.obtaren.core.communication.RetryChangesGetException;
import com.obtaren.core.communication.SAXResponseHandler;
import com.obtaren.core.communication.SystemResponseData;
import com.obtaren.core.communication.socket.UnrecoverableNetworkProblemException;
import com.obtaren.core.state.IDBUtils;
import com.obtaren.core.state.SystemState;
import com.obtaren.msms.Tracer;
import com.obtaren.msms.flatclient.SAXFlatClient;
import com.obtaren.statistics.StatisticsManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.jdom.Document;

public class ChangesManager {
	
	public static final String SYNTHETIC_FAILURE = "synthetic_failure";	
	
	 private static final Logger log = Logger.getLogger(ChangesManager.class);
	/**
	 * Null selects the JDOM path in _getChangesAsResponseData; a non-null builder selects SAX
	 * parsing.
	 */
	private static SAXResponseHandler.IKeyBuilder baseKB = null;
	
	public static final String[] CHANGES_FIELDS = new String[]{"change_info","data","element_id"};
	
	/*
	 *  Consts for enumeration group "objects" and ids of special objects
	 */
	public static final String CHANGE_OBJECT = "changes";
	private static SAXResponseHandler.IDBMetadata dbMetadata = null;
	private static IDBUtils dbUtils = null;

	private ChangesManager(SAXResponseHandler.IKeyBuilder baseKB){
		ChangesManager.baseKB = baseKB;
	}
	
	public static void setSAXBaseKeyBuilder(SAXResponseHandler.IKeyBuilder kb){
		ChangesManager.baseKB = kb;
	}
	
	public static void setDBMetadata(SAXResponseHandler.IDBMetadata dbMetadata) {
		ChangesManager.dbMetadata = dbMetadata;
	}
	
	public static SAXResponseHandler.IDBMetadata getDBMetadata() {
		return dbMetadata;
	}

	public static void setDBConverter(IDBUtils dbConverter) {
		ChangesManager.dbUtils = dbConverter;
	}
	
	public static IDBUtils getDBUtils() {
		return dbUtils;
	}
	
	//---------------------------------------------------------------------------------------
	/**
	 * Wraps the command changes_get() in a retry mechanism.
	 * 
	 * A "null" result from changes_get() is treated as a failure and the command is retried.
	 *
	 */
	private static class ChangesCommand extends CommCommand<SystemResponseData> {
		ChangesCommand(){
			super(new ICommand<SystemResponseData>() {
				
				@Override
				public SystemResponseData call(SystemState system) throws AdministratorCmd.CommandFailedException {
					try {
						SystemResponseData ret = _getChangesAsResponseData(system);
						// A null reply, from a failed handler init or a missing reply document,
						// becomes a CommandFailedException so it counts as a failed attempt and is
						// retried.
						if (null == ret) {
							// something went wrong with changes_get() ...
							throw new RetryChangesGetException("null result from changes_get", null);
						}
						return ret;
					} catch (RetryChangesGetException e) {
						throw new AdministratorCmd.CommandFailedException("changes_get failed",e);
					}
				}
			});
		}
		
		@Override
		protected int getNRetrys(SystemState system) {
			// One more attempt than the system's gateway count, for example 3 with two gateways.
			return system.getNGateways()+1;
		}
		
		@Override
		protected Logger getLogger() {
			return log;
		}		
	}
	
	/**
	 * Get changes from the system (changes_get) and return an object containing information about successes and failures.
	 * 
	 * The changes_get() command is retried several times until it succeeds.
	 * 
	 * @param system
	 * @return The processed changes. Note: may end up with failures; <b>Warning</b>: may return null.
	 * @throws UnrecoverableNetworkProblemException This exception is thrown when there is an unrecoverable problem with the
	 * network.
	 */
	public static SystemResponseData getChangesAsResponseData(SystemState system) throws UnrecoverableNetworkProblemException {
		SystemResponseData res = null;
		try {
			// If doIt throws, res stays null and the finally block still records the failure
			// before the exception propagates.
			res = new ChangesCommand().doIt(system);
			return res;
		} finally {
			// The get_changes_command failure flag is set on a null or thrown result and cleared
			// on success, so it reflects only the latest call.
			if ( null == res ) {
				system.addFailure("get_changes_command");
			} else {
				system.removeFailure("get_changes_command");
			}
		}
	}
	
	public static void storeChangesToChangesDB(String machineId, SystemResponseData systemData) {
		//add the changes to the changes container
		if (log.isDebugEnabled()) {
			log.debug("Add changes to changes-container.");
		}
		// The reply's change index and session id are stored together with its changes.
		SystemsChanges.instance().addChangesBulk(machineId,
												 systemData.getChangeObjects(),
												 systemData.getChangeIndex(),
												 systemData.getSessionId());
	}

	/**
	 * Get changes from the system (SAX or XML version).
	 * Warning: return may be null!
	 * This method is private - you need a "retry"-mechanism for it.
	 * @param system
	 * @return 
	 * @throws RetryChangesGetException retry request later
	 */
	private static SystemResponseData _getChangesAsResponseData(SystemState system) throws RetryChangesGetException {
		boolean isSAX = baseKB!=null;
		final SystemResponseData systemData = new SystemResponseData(isSAX);
		systemData.setSystemVersion(system.getSystemVersionEnum());
		
		// Asks for changes from the system's stored next index, which advances only after a reply
		// passes the checks below.
		final long fromIndex = system.getNextChange();
		final String command = "changes_get index=" + fromIndex;
		
		if(log.isDebugEnabled()){
			log.debug("send changes-get index:" + fromIndex);
		}
		
		boolean isCompress = system.isCompressEnabled(); 
		ChangesSAXResponseHandler h = null;
		if (isSAX) {
			isCompress = system.isCompressEnabled();
			
			//create handler
			h = new ChangesSAXResponseHandler(new ChangesKeyBuilder(baseKB), systemData, false, isCompress);
			
			//init the handler
			if (!h.init(SAXFlatClient.OBJECT_HANDLER_TYPE.CHANGES_GET, CHANGE_OBJECT, CHANGES_FIELDS))
				return null;
		}		
		
		Object myDoc = null;
		try {
			//throw synthetic failure for tests
			_throwSyntheticFailureForTest(system);
			
			//send the command
			myDoc = system.getSystemConnection().runAdminCommandH(command, isCompress, h);
		} catch (Exception e) {
			log.error("Couldn't run command. Error: " + e.getMessage());
			// Any send failure is wrapped so the command wrapper retries it.
			throw new RetryChangesGetException(e.getMessage(), e);
		} 
		if(myDoc == null) {
			return null;
		}
		
		final Collection<ChangeObject> changes = systemData.getChangeObjects();
		if (!isSAX) {
			try {
				// In JDOM mode the reply is a Document; a parse problem marks the data FAILED with
				// "Invalid XML" before retrying.
				systemData.setGeneralSystemData((Document)myDoc);
			} catch (Exception e) {
				systemData.setCode("FAILED");
				systemData.setStatusStr("Invalid XML");
				throw new RetryChangesGetException(e.getMessage(), e);
			}
		}
		if (isCompress){
			CompressionUtils.handleCompressStatus(system, systemData);
		}
		// A non-zero status is returned as it is, without touching the session id or the next
		// index.
		if (!"0".equals(systemData.getStatus())) {
			Tracer.warn().add(systemData.getStatus() + "/" + systemData.getStatusStr());
			return systemData;
		}
		
		// Machine replacement: 
		// In case the Machine's session is changed, the changes bulks 
		// are not valid, so we reload all objects.
		final long nextIndex = systemData.getChangeIndex();
		final String machineSessionID = systemData.getSessionId();

		if (machineSessionID == null) {
			Tracer.error(ChangesManager.class).add("Got null session-id.")
			.add(h != null ? h.getParserInfo() : "")
			.flush();
		}
		
		if(log.isDebugEnabled()){
			log.debug(system.getMachineName() + ": Machine session ID " + machineSessionID + ". last index " + fromIndex + ". Next index " + nextIndex);
		}
				
		if(log.isDebugEnabled()){
			log.debug(system.getMachineName() + ": Current SESSION ID <" + system.getSessionID() + "> New SESSION ID <" + machineSessionID + ">");
		}
		// A reply is accepted when no session id is stored yet; a different id afterwards, say
		// stored A and reply B, yields CHANGE_TOO_OLD with the stored id and index unchanged, so
		// the caller reloads state.
		if( (system.getSessionID() != null) && !system.getSessionID().equals(machineSessionID)) {
			log.warn(system.getMachineName() + ": Machine session ID changed from |" + system.getSessionID() + 
					"| to |" + machineSessionID + "| . Should reload lists (state).");
			systemData.setCode("CHANGE_TOO_OLD");
			systemData.setStatusStr("");
			return systemData;
		}
		// Saved before the index check, so a reply rejected below still updates the session id.
		system.setSessionID(machineSessionID);
		
		// An index going backwards, for example from 500 to 20, is also reported as CHANGE_TOO_OLD
		// without advancing.
		if(nextIndex < fromIndex){
			log.warn(system.getMachineName() + ": Next index smaller than last index. Should reload lists (state).");
			systemData.setCode("CHANGE_TOO_OLD");
			systemData.setStatusStr("");
			return systemData;
		}		
		// Only a reply passing both checks advances the next index and the statistics.
		system.setNextChange(nextIndex);
		
		StatisticsManager.getInstance().updateSystemChangeIndex(system.getMachineId(), nextIndex);		
		
		// Change objects are built here only after both checks pass.
		if(isSAX){
			setChangesWithSAX(systemData);
		}else{
			setChangesWithJDOM(systemData);
		}
			
		if(log.isDebugEnabled()){
			log.debug(system.getMachineName() + ": Returning " + changes.size() + " changes since " + fromIndex + ". Next request will be from " + system.getNextChange());
		}
		
		return systemData;
	}
	
	/**
	 * Per-system counter in a one-element array, read and updated only inside the synchronized
	 * method below.
	 */
	private static Map<SystemState, int[]> failureCounter = new HashMap<>();
	private static synchronized void _throwSyntheticFailureForTest(SystemState system) throws RetryChangesGetException {
		if ("true".equals(System.getProperty(SYNTHETIC_FAILURE))) {
			try {
				// failure every 3rd time for a specific system ...
				if (_getFailureCounter(system)[0]==1) {
					log.error("SYNTHETIC FAILURE");
					throw new RetryChangesGetException("synthetic failue", new Exception("synthetic"));
				}
			} finally {
				// The finally block advances the counter whether or not this call threw.
				_incFailureCounter(system);
			}
		}			
	}
	
	private static void _incFailureCounter(SystemState system) {
		int c[] = _getFailureCounter(system);
		c[0]=(c[0]+1)%3;
	}
	
	private static int[] _getFailureCounter(SystemState system){
		int c[] = failureCounter.get(system);
		if (c==null) {
			c = new int[1];
			c[0]=0;
			failureCounter.put(system, c);
		}
		return c;
	}
	
//------------------------------------------------------------------------------------------
	public static void setChangesWithSAX(SystemResponseData systemData){
		// Builds a ChangeObject per response entry and appends them in ascending numeric order of
		// the entry key, using a TreeMap keyed by Long.decode of the id. Each entry map is changed
		// by the ChangeObject constructor, which removes its element_id and dash keys.
		Map<String, Map<String, String>> changesData = systemData.getResponseAsObjects();
		Collection<ChangeObject> changes = systemData.getChangeObjects(); 
		TreeMap<Long, ChangeObject> sortedObjects = new TreeMap<>();
		for (String id : changesData.keySet()){
			Map<String, String> changeData = changesData.get(id);
			ChangeObject oneChange = new ChangeObject(changeData);
			
			sortedObjects.put(Long.decode(id), oneChange);
		}
		
		for (ChangeObject changeObject : sortedObjects.values()) {
			changes.add(changeObject);
		}
	}
	
	@SuppressWarnings("unchecked")
	public static void setChangesWithJDOM(SystemResponseData systemData){
		Object returnElement = systemData.getContentElement();
		Collection<ChangeObject> changes = systemData.getChangeObjects();
    	if (returnElement != null) {
    	   // Each changes child yields one ChangeObject whose payload stays an XML element in
    	   // objectData, read later through getDataProperty; its data and change_info maps keep
    	   // their defaults.
    	   List changesList = XMLMachine.getXmlparser().getAllSonElements(returnElement, CHANGE_OBJECT);
    	   for(int i=0; i<changesList.size(); i++){
    		   ChangeObject oneChange = new ChangeObject();
    		   
    		   Object changeInfo = XMLMachine.getXmlparser().getFirstChildElement(changesList.get(i), "change_info");
    		   
    		   String changeIndex = XMLMachine.getXmlparser().getElementSonValueAtt(changeInfo, "change_index");
    		   // change_index has to be present and numeric, otherwise Long.parseLong throws and
    		   // the remaining changes are not read.
    		   oneChange.setChangeIndex(Long.parseLong(changeIndex));
    		   
    		   String changeType = XMLMachine.getXmlparser().getElementSonValueAtt(changeInfo, "change_type");
    		   oneChange.setChangeType(changeType);
    		   
    		   // element_id sits on the change element itself, not inside change_info; when it is
    		   // absent the id stays empty.
    		   String objectID = XMLMachine.getXmlparser().getElementSonValueAtt(changesList.get(i), "element_id");
    		   if (objectID != null){
    			   oneChange.setObjectID(objectID);
    		   }
    		   
    		   String objectType = XMLMachine.getXmlparser().getElementSonValueAtt(changeInfo, Constants.OBJECT_TYPE_ATT[1]);
               oneChange.setObjectType(objectType);
               
               Object objectData = XMLMachine.getXmlparser().getFirstChildElement(changesList.get(i), "data");
               oneChange.setObjectData(objectData);
               changes.add(oneChange);
    	   }
    	}
	}
	
	/**
	 * Synchronized on the class, so concurrent calls for different systems run one at a time. Only
	 * STATUS changes act, by passing the status ObjectsManager derives from the change to
	 * system.updateStatus; other types are only logged.
	 */
	public synchronized static void processChanges(SystemState system, Collection<ChangeObject> changes){
        
		if (log.isDebugEnabled()) {
			log.debug("Process " + changes.size() + " changes ...");
		}
        
        // i only numbers changes in the debug log.
        int i = 0 ;
    	for (ChangeObject oneChange : changes) {
    		
    		if (log.isDebugEnabled()) {
				log.debug("Going to process change " + i + " ...");
			}
    		// A null type is logged but still passed to ChangesStructure.getObjectType.
    		if(oneChange.getObjectType()==null){
    			log.info("null object type in change object");
    		}
    		switch(ChangesStructure.getObjectType(oneChange.getObjectType())){
    			case STATUS:
    				if(log.isDebugEnabled()){
    					log.debug("change number " + oneChange.getChangeIndex() + " is to Machine Status & Counters");
    				}
    				system.updateStatus(ObjectsManager.getStatus(system,oneChange));
	    			break;
	    			
    			default: 
    				if(log.isDebugEnabled()){
	    				log.debug("change number " + oneChange.getChangeIndex() + 
	    						   " (" + oneChange + ") is not handled or unknown type: " + oneChange.getObjectType());
    				}
    		}
    		
    		i++ ;
    	}
    }
	
}
