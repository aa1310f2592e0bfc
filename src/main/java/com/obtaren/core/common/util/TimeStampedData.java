package com.obtaren.core.common.util;

/**
 * Simple class which allows you to keep data in an object and track its timestamp value.
 * getData with a timestamped object given as parameter will return the other object's data only if its
 * timestamp value is greater.
 * You can use it as simple caching solution if you create some calculated parameters into an object
 * and keep its timestamp value. This timestamp value will be automatically set when you create or set the data.
 */
public class TimeStampedData<T> {
    
    /**
     * Milliseconds from System.currentTimeMillis, taken at the most recent setData.
     */
    private long timestamp;
    private T data;
    
    public TimeStampedData(T data) {
	super();
	setData(data);
    }

    /**
     * Return the given object's data in case its timestamp value is greater than my timestamp value
     * @param o - timestamped object
     * @return - the given object's data in case it is newer than me, otherwise my data
     */
    public synchronized T getData(TimeStampedData<T> o) {
	// The comparison is strict, so if both were set in the same millisecond, this object's data
	// wins. The other object's fields are read under its own lock.
	if (o != null) {
	    synchronized (o) {
		if (o.timestamp > timestamp) {
		    return o.data;
		}
	    }
	}
	return data;
    }
    
    /* return the object's data */
    public synchronized T getData() {
	return data;
    }
    
    /* set the object's data and update the timestamped value */
    public synchronized void setData(T data) {
	this.data  = data;
	this.timestamp = System.currentTimeMillis();
    }

}
