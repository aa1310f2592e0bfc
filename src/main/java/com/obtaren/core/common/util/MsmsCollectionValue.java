package com.obtaren.core.common.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * This class hold a collection of Map<String, IMsmsParameterValue> object, all object in the collection eventually
 * produce the a set of sub tasks, each one of them take the same execution parameters.
 * 
 */
public class MsmsCollectionValue extends MsmsParameterValueAbstract implements Iterable<Map<String, IMsmsParameterValue>> {

    private static final long serialVersionUID = 1L;
    /**
     * Each map is the parameter set of one sub task. LinkedList keeps insertion order.
     */
    Collection<Map<String, IMsmsParameterValue>> value;

    public MsmsCollectionValue() {
	super();
	value = new LinkedList<Map<String, IMsmsParameterValue>>();
    }

    public void add(Map<String, IMsmsParameterValue> objectMap) {
	this.value.add(objectMap);
    }

    /**
     * @return the collection of values
     */
    public Collection<Map<String, IMsmsParameterValue>> getValue() {
	return value;
    }

    /**
     * Does the same as add.
     */
    public void addObjectMap(Map<String, IMsmsParameterValue> objectMap) {
	this.value.add(objectMap);
    }

    public String toString() {
	if (value == null) {
	    return null;
	} else {
	    return "(MsmsCollectionValue:) '" + this.value.toString() + "'";
	}

    }

    /**
     * Order is ignored: sizes must match and each element must be contained in the other
     * collection. Repeats are not counted, so [a, a, b] equals [a, b, b].
     */
    @Override
    public boolean equals(Object object) {

	if (object == null || object.getClass() != this.getClass()) {
	    return false;
	} else if (this == object) {
	    return true;
	} else {
	    MsmsCollectionValue otherCollection = (MsmsCollectionValue) object;
	    if (value.size() != otherCollection.value.size()) {
		return false;
	    } else {
		for (Map<String, IMsmsParameterValue> element : value) {
		    if (!otherCollection.value.contains(element)) {
			return false;
		    }
		}

		for (Map<String, IMsmsParameterValue> element : otherCollection.value) {
		    if (!value.contains(element)) {
			return false;
		    }
		}
		// Both collections includes the same elements
		return true;
	    }
	}

    }
    
    /**
     * Like equals, ignores order and repeats.
     */
    @Override
    public int hashCode() {
	if (value != null) {
	    return new HashSet<Map<String, IMsmsParameterValue>>(value).hashCode();
	} else {
	    return super.hashCode();
	}
    }

    /**
     * The iterator runs over the live collection, so removing through it changes this value.
     */
    public Iterator<Map<String, IMsmsParameterValue>> iterator() {
	return value.iterator();
    }

}
