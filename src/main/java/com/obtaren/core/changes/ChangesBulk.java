/*
 * Groups one system's changes by object type, optionally remapped by the SystemsChanges
 * classifier, and records their count, a minimum index and the creation time. getChanges then
 * copies changes into a caller's sorted set. It takes the requested types, or every type, keeps
 * changes that reach a given index, and keeps only those the user may see. Permission checks go to
 * the IDBUtils held by ChangesManager.
 */
package com.obtaren.core.changes;

import com.obtaren.core.state.IDBUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import org.apache.log4j.Logger;

public class ChangesBulk {
	private Map<String, List<ChangeObject>> objectsChanges;
	private long creationTimeMillis;
	private long minIndex;
	private int numberOfChanges;
	private String systemId;
	
	private static Logger log = Logger.getLogger(ChangesBulk.class);
	
	public ChangesBulk(String systemId, List<ChangeObject> collectionOfChanges){
		this(systemId, collectionOfChanges, 0);
	}
	
	public ChangesBulk(String systemId, List<ChangeObject> collectionOfChanges,
			long bulkIndex){
		this.objectsChanges = new HashMap<>();
		this.creationTimeMillis = System.currentTimeMillis();
		this.minIndex = 0;
		this.numberOfChanges = 0;
		this.systemId = systemId;
		// A null list gives an empty bulk whose minimum index is 0.
		if(collectionOfChanges == null){
			return;
		}
		long changeMinIndex = 0;
		for (ChangeObject changeObject : collectionOfChanges) {
			try {
				// Changes with a negative index are left out of the bulk and its count.
				if(isIOps(changeObject)){
					continue;
				}
				String objectType = changeObject.getObjectType();
				if(SystemsChanges.getObjectClassifier() != null){
					String newObjectType = SystemsChanges.getObjectClassifier().classify(objectType);
					// A null from the classifier keeps the original type as the grouping key.
					if(newObjectType != null){
						objectType = newObjectType;
					}
				}
				List<ChangeObject> objectChanges = objectsChanges.get(objectType);
				if(objectChanges == null){
					objectChanges = new LinkedList<>();
					objectsChanges.put(objectType, objectChanges);
				}
				if(log.isDebugEnabled()){
					log.debug("Add change object:" + changeObject.getChangeIndex() + " " + objectType);
				}
				objectChanges.add(changeObject);
				numberOfChanges++;
				// Zero counts as unset, so the first change sets the minimum and later ones
				// replace it only when lower: indexes 5, 3, 8 give 3.
				if(changeMinIndex != 0 && changeObject.getChangeIndex() >= changeMinIndex){
					continue;
				}
				changeMinIndex = changeObject.getChangeIndex();
			} catch (Exception e) {
				log.error("Caught an exception during change creatition.", e);
			}
		}
		// A positive bulkIndex overrides the observed minimum: bulkIndex 40 gives a minimum of 41.
		if(bulkIndex> 0){
			minIndex = bulkIndex  + 1;
		} else{
			minIndex = changeMinIndex;
		}
	}
	
	public void getChanges(String userName, Collection<String> objectTypes, long index,
			SortedSet<ChangeObject> changes, boolean considerOnlyAddRemove){ 
		if (objectTypes == null || objectTypes.isEmpty()){
			// In case there are no types to consider, all objects will be included in the changes bulk
			getChangesForAllObjects(userName, index, changes, considerOnlyAddRemove);
			return;
		}
		for (String objectType : objectTypes) {
			List<ChangeObject> objectChanges = objectsChanges.get(objectType);
			if(objectChanges == null) {
				if(log.isDebugEnabled()){
					log.debug("No changes for object:" + objectType);
				}
				continue;
			}
			addChangesOfObjectByIndex(userName, objectChanges, index, changes, considerOnlyAddRemove);
		}
	}
	
	/**
	 * Same as the five-argument form with the add/remove filter off.
	 */
	public void getChanges(String userName, Collection<String> objectTypes, long index,
			SortedSet<ChangeObject> changes){
		getChanges(  userName,  objectTypes,  index, changes, false);
	}
	
	public long getMinimumChangeIndex(){
		return this.minIndex;
	}
	
	public int getNumberOfChanges(){
		return this.numberOfChanges; 
	}

	private void getChangesForAllObjects(String userName, long index,
			SortedSet<ChangeObject> changes, boolean considerOnlyAddRemove) {
			for (List<ChangeObject> objectChanges : objectsChanges.values()) {
				addChangesOfObjectByIndex(userName, objectChanges, index, changes, considerOnlyAddRemove);
			}
	}

	private void addChangesOfObjectByIndex(String userName, List<ChangeObject> objectChanges,
			long index, SortedSet<ChangeObject> changes, boolean considerOnlyAddRemove) {
		// The add/remove filter always applies the index test, because it is checked before the
		// all-changes shortcut.
		if(considerOnlyAddRemove){
			for (ChangeObject change : objectChanges) {
				if (change.getChangeIndex() >= index 
						&& isUserPrivilegedToSeeObject(userName, change)
						&& (change.getChangeType().equals("ELEMENT_ADDED")||
								change.getChangeType().equals("ELEMENT_REMOVED"))) {
					// Since ChangeObject orders by index alone, a set using that order holds at
					// most one change per index.
					changes.add(change);
				}			
			}
		} else if (!isAllChanges(index) ) {
			for (ChangeObject change : objectChanges) {
				if (change.getChangeIndex() >= index 
						&& isUserPrivilegedToSeeObject(userName, change)) {
					changes.add(change);
				}			
			}
		} else {
			// All changes
			for (ChangeObject change : objectChanges) {
				if (isUserPrivilegedToSeeObject(userName, change)) {
					changes.add(change);
				}
			}
		}
	}

	private boolean isUserPrivilegedToSeeObject(String userName,
			ChangeObject change) {
		IDBUtils dbUtils = ChangesManager.getDBUtils();
		
		// Without an IDBUtils every change is visible.
		if (dbUtils == null) {
			return true;
		}
		
		// Removed elements and domain changes are not checked for permissions
		if (change.getChangeType().equals("ELEMENT_REMOVED") || change.isDomainChange()) {
			return true;
		}
		
		boolean result = dbUtils.isUserPrivilegedToSeeObject(userName, systemId, change.getObjectType(), change.getObjectID());
		
		if (log.isDebugEnabled() && !result) {
			log.debug(String.format("Filter out change object - [user=%s,system=%s,type=%s,id=%s]",
										userName, systemId, change.getObjectType(), change.getObjectID()));
		}
		
		return result;
	}

	public long getCreationTimeInMillis() {
		return creationTimeMillis;
	}
	private boolean isIOps(ChangeObject changeObject) {
		return changeObject.getChangeIndex() <0;
	}

	private boolean isAllChanges(long index) {
		return minIndex >= index;
	}
}
