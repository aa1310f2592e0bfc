package com.obtaren.core.changes;

import com.obtaren.core.common.MSMSConf;
import com.obtaren.msms.MishmashChangesGetResponse;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.NavigableMap;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * This class contains a sorted set of bulks of changes for a given system (machine).
 * The changes are stored according to the sequential order of the changes, thus it allows to reveal 
 * the change of the oldest change index.
 * This object allows to retrieve (and filter) the changes according to a given index.
 */
public class SystemChanges {

	/**
	 * Keyed by the lastIndex passed to addChanges, which is the end index of each bulk. So
	 * firstEntry is the bulk with the lowest end index, and tailMap(index) selects the bulks
	 * ending at or after index.
	 */
	private NavigableMap<Long, ChangesBulk> changesBulks = new TreeMap<Long, ChangesBulk>();
	private String sessionId = null;
	private long nextChange = 0 ;
	
	private String systemId ;
	//How long the change objects are in the cache of this class:
	static long CHANGES_EXPECTENCY_IN_MILLIS = 1000*10 ;
	
	static {
		// The property is in seconds. If it is missing or not numeric, the 10 second default
		// stays.
		String changeExpectency = MSMSConf.getConf().getProperty("changesExpectencyInSeconds");
		if (changeExpectency != null) {
			try {
				CHANGES_EXPECTENCY_IN_MILLIS = Integer.parseInt(changeExpectency) *1000;
			} catch(NumberFormatException e) {}
		}
	}

	final static String SUCCESS_STATUS_STR = "Command completed successfully"; 
	final static String SUCCESS_STATUS_CODE = "SUCCESS"; 
	final static int SUCCESS_STATUS_NUMERIC = 0; 
	
	final static String CHANGE_TOO_OLD_STATUS_STR = "The change with that index was already removed from the changes buffer"; 
	final static String CHANGE_TOO_OLD_STATUS_CODE = "CHANGE_TOO_OLD"; 
	final static int CHANGE_TOO_OLD_STATUS_NUMERIC = 3; 
	
	private static Logger log = Logger.getLogger(SystemChanges.class);
	
	public SystemChanges(String systemId) {
		this.systemId = systemId ;
	}

	/**Add new changes to this object. This method is accessed by the push-changes / set-changes method.
	 * @param changes - The list of changes.   
	 * @param lastIndex
	 * @param sessionId
	 */
	public void addChanges(List<ChangeObject> changes, long lastIndex, String sessionId) {
		
		// The new bulk starts where the previous one ended, because nextChange still holds the
		// previous lastIndex here.
		ChangesBulk bulk = new ChangesBulk(systemId, changes, nextChange);
		if (log.isDebugEnabled())
			log.debug("Add new bulk of changes." +
					" start-index:" + bulk.getMinimumChangeIndex() +
					" numberChanges:" + bulk.getNumberOfChanges());
		synchronized (this) {
			// Empty bulks are not stored, but nextChange still advances below. Readers therefore
			// get the new last index with no changes.
			if (bulk.getNumberOfChanges() > 0) {
				changesBulks.put(new Long(lastIndex),bulk);
				// Keeps the end of the latest stored bulk. Once every bulk has expired, takeSnapshot
				// uses it to tell an up-to-date reader from one that fell behind.
				lastBulkEndIndex = lastIndex;
			}
			if (sessionId != null)
				this.sessionId = sessionId;
			this.nextChange = lastIndex;
			// Expiry is checked only when changes are added. Without new adds, old bulks stay in
			// the map.
			removeOldChanges();
			if (log.isDebugEnabled())
				log.debug("number of bulks:" + changesBulks.size() + 
					" lastIndex:" + nextChange + " new-bulk-min-index:" + bulk.getMinimumChangeIndex())  ;
		}
	}
	
	/**
	 * 
	 * @param userName
	 * @param index
	 * @param objectTypes
	 * @param response : The response that will be filled .
	 * @param considerOnlyAddRemove - should the changes be considered to be only add/remove and
	 * 		mirgle the same-object-changes according to it.
	 */
	public void getChanges(String userName, long index, Collection<String> objectTypes, MishmashChangesGetResponse response,
			boolean considerOnlyAddRemove) {
		//Here we take snapshot of ChangesBulks list, so later it won't be harmed
		Snapshot snapshot = new Snapshot();
		try {
			// The bulk list is copied under the lock. Filtering then runs unlocked over the copy,
			// so a concurrent add or removal does not change which bulks this request walks.
			takeSnapshot(index,snapshot);
			// Merged changes follow ChangeObject's ordering. Entries that compare equal are kept
			// once.
			SortedSet<ChangeObject> changes = new TreeSet<ChangeObject>() ;
			getChanges(userName, snapshot, index, objectTypes,changes, considerOnlyAddRemove );
			fillResponse(snapshot,changes,response);
		} catch (ChangesTooOldException e) {
			// Only the error is set here. The session id and last change index are left untouched.
			response.setError(CHANGE_TOO_OLD_STATUS_CODE, CHANGE_TOO_OLD_STATUS_NUMERIC,CHANGE_TOO_OLD_STATUS_STR) ;
		}
	}
	
	public void getChanges(String userName, long index, Collection<String> objectTypes,	MishmashChangesGetResponse response ) {
		getChanges(userName, index,objectTypes,response,false);
	}


	int  getNumberOfBulks() {
		return changesBulks.size();
	}

	private void fillResponse(Snapshot snapshot, SortedSet<ChangeObject> changes,
			MishmashChangesGetResponse response) {
		response.setMachineSessionId(snapshot.sessionId);
		response.setLastChangeIndex(snapshot.nextChange);
		response.setError(SUCCESS_STATUS_CODE, SUCCESS_STATUS_NUMERIC, SUCCESS_STATUS_STR);
		if (changes.size() > 0)
			for (ChangeObject change : changes)
				 response.addChange(change);
	}

	private void getChanges(String userName, Snapshot snapshot, long index,	Collection<String> objectTypes,
			SortedSet<ChangeObject> changes,boolean considerOnlyAddRemove) {
		for (ChangesBulk bulk : snapshot.bulks) {
			bulk.getChanges(userName, objectTypes,index, changes,considerOnlyAddRemove);
			// Only the first bulk can hold indexes below the requested one.
			index = 0; //get all changes for the next bulks.
		}
		
	}

	private long lastBulkEndIndex = 0;
	private synchronized void takeSnapshot(long index, Snapshot snapshot) throws ChangesTooOldException {
		snapshot.sessionId = sessionId;
		snapshot.nextChange = nextChange;
		// The snapshot still carries the session id and nextChange. Example: with nextChange 50, a
		// request for index 51 gives an empty success response reporting 50.
		if (index > nextChange) {
			if (log.isDebugEnabled()) {
				log.debug("The index is eq-greater than the last-index" +
						" - no changes - return an empty response."
						+ " index" + index + " lastChange:" + nextChange);	
			}
			return;
		}
		if (changesBulks.isEmpty()) {
			if (index <=0)  // If request is from changes index 0, return an empty response.
				return; // No changes yet
			
			// If the requested index is located after the last change saved, but still no bulks present,
			// Then that means that the last bulk was extracted and thus no changes exist now..
			if (index > lastBulkEndIndex)
				return;
			
			// Reached when index asks for a change of an expired bulk.
			log.error("There are no changes for this system - return changes-too-old." +
				" system: " + systemId + " index: " + index); 
			throw new ChangesTooOldException();
		}
		// An index of 0 or below skips this check, so it returns every bulk still held, even if
		// earlier ones expired.
		if (index > 0) {
			ChangesBulk bulk = changesBulks.firstEntry().getValue();  
			if (index < bulk.getMinimumChangeIndex()) {
				log.warn("There are no changes for this system - stopped monitored - return changes-too-old." +
						" system: " + systemId +
						", index: " + index + 
						" Current minimum change index is: " + bulk.getMinimumChangeIndex());  
				throw new ChangesTooOldException();
			}
		}
		// The bound is inclusive, so a bulk ending exactly at index is kept.
		SortedMap<Long, ChangesBulk> tailBulks = changesBulks.tailMap(new Long(index), true );
		snapshot.bulks.addAll(tailBulks.values());
	}
	
	
	private void removeOldChanges() {
		// Stops at the first bulk that has not expired. Bulks after it are not checked.
		while (!changesBulks.isEmpty() && isBulkExpired(changesBulks.firstEntry().getValue())) {
			ChangesBulk removedBulk = changesBulks.pollFirstEntry().getValue();//The bulk is removed.
			if (log.isDebugEnabled()) {
				log.debug("Remove bulk of changes." +
						" start-index:" + removedBulk.getMinimumChangeIndex() +
						" numberChanges:" + removedBulk.getNumberOfChanges());
			}
		}
	}

	private boolean isBulkExpired(ChangesBulk bulk) {
		// The comparison is strictly greater, so a bulk exactly at the limit is kept.
		return (System.currentTimeMillis() - bulk.getCreationTimeInMillis() > CHANGES_EXPECTENCY_IN_MILLIS);
	}

	public class ChangesTooOldException extends Exception{
		private static final long serialVersionUID = 1L;
	} 


	private class Snapshot {
		List<ChangesBulk> bulks = new LinkedList<ChangesBulk>();
		String sessionId;
		long nextChange;
	} //end of private class SnapShot


	/**
	 * Only bulks are dropped. nextChange, sessionId and lastBulkEndIndex keep their values, so
	 * an index up to lastBulkEndIndex then gets changes-too-old.
	 */
	public synchronized void clear() {
		changesBulks.clear();
	}	
}
