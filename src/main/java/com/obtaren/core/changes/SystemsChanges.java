/*
 * Keeps one shared registry mapping each system id to its own SystemChanges store. A store is
 * created the first time changes are added for a system, while reads only look it up. Reads pass
 * index+1 to the store, so a caller passing 5 gets changes from index 6 on. Access to the map goes
 * through synchronized methods, and each store locks its own state.
 */
package com.obtaren.core.changes;

import com.obtaren.msms.MishmashChangesGetResponse;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SystemsChanges {
	
	static String NOT_MONITORED_STATUS_CODE = "NOT_MONITORED";
	static String NOT_MONITORED_STATUS_STR = "MSMS Error - No changes-get for this system.";
	static int NOT_MONITORED_CODE = 1;
	


	private static Logger log = Logger.getLogger(SystemsChanges.class);
	private Map<String, SystemChanges> changes = new HashMap<String, SystemChanges>();

	private static SystemsChanges instance = new SystemsChanges();
	
	private SystemsChanges() {}
	
	public static SystemsChanges instance() {
		return instance;
	}

	/**
	 * Static and shared by the whole process; it is only stored and returned here, and stays null
	 * until set.
	 */
	static IChangeObjectClassifier changeObjectClassifier = null;
	
	public static void setObjectClassifier(IChangeObjectClassifier classifier) {
		changeObjectClassifier = classifier; 
	}
	public static IChangeObjectClassifier getObjectClassifier() {
		return changeObjectClassifier; 
	}
	
	public void addChangesBulk(String system, List<ChangeObject> changes, long lastIndex, String sessionId) {
		SystemChanges systemChanges = getSystemChanges(system,true);
		systemChanges.addChanges(changes, lastIndex,sessionId);
	}
	
	public MishmashChangesGetResponse getSystemChanges(String userName,String system, long index,
			Collection<String> objectTypes, boolean considerOnlyAddRemove) {
		
		if (log.isDebugEnabled()) 
			log.debug("GetSystemChanges." +    
					   " system:" + system +   
					   " index:" + index +   
					   " types:" + objectTypes);
		// Lookup with create=false, so a read for an unknown system never adds a store for it.
		SystemChanges systemChanges = getSystemChanges(system,false);
		MishmashChangesGetResponse response = new MishmashChangesGetResponse();
		// An unknown system only logs a warning and returns the new response without filling it
		// here.
		if (systemChanges == null) {
			log.warn("Did not find system-changes for this system." +
					" system:" + system);
		} else {
			systemChanges.getChanges(userName,index+1, objectTypes, response,considerOnlyAddRemove);
		}
		return response ;
	}
	
	/**
	 * Fills the caller's response object instead of a new one. An unknown system leaves it
	 * untouched.
	 */
	public MishmashChangesGetResponse getSystemChanges(String userName,
			MishmashChangesGetResponse responseToAddTo,String system,
			long index, Collection<String> objectTypes, boolean considerOnlyAddRemove) {
		
		if (log.isDebugEnabled()) 
			log.debug("addSystemChanges." +    
					   " system:" + system +   
					   " index:" + index +   
					   " types:" + objectTypes);
		SystemChanges systemChanges = getSystemChanges(system,false);
		if (systemChanges == null) {
			// Unknown system - the response is returned unchanged.
		} else {
			systemChanges.getChanges(userName,index+1,objectTypes, responseToAddTo,considerOnlyAddRemove);
		}
		return responseToAddTo ;
	}
	public MishmashChangesGetResponse getSystemChanges(String userName, String system, long index,
			Collection<String> objectTypes) {
		return getSystemChanges(userName, system,index,objectTypes,false);
	}

	public synchronized void clearAll() {
		log.info("Clear all systems changes.");
		changes.clear();
	}
	
	/**
	 * Drops the store. A later addChangesBulk creates a fresh one, starting from index 0 with no
	 * session, and reads in between take the unknown-system path.
	 */
	public synchronized void clearSystem(String system) {
		changes.remove(system);
		log.info("Clear changes of a system." +
				" system:" + system +
				" numberSystems:" + changes.size() );
	}
	
	/**
	 * On a miss this returns null, unless isCreate is true, in which case it creates and registers
	 * a new store. Being synchronized, two first adds for one system cannot both create a store.
	 */
	private synchronized SystemChanges getSystemChanges(String system, boolean isCreate) {
		SystemChanges systemChanges = changes.get(system);
		if (systemChanges == null && isCreate) {
			systemChanges = new SystemChanges(system);
			changes.put(system,systemChanges);
			log.info("Create new SystemChange object." +
					" system:" + system +
					" numberSystems:" + changes.size() );
		}
		return systemChanges;
	}


	public interface IChangeObjectClassifier {
		String classify (String objectType);
	}
}
