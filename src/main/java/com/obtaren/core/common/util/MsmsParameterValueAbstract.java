package com.obtaren.core.common.util;

/**
 * The AbstractMsmsParameterValue class is the superclass for wrapping any kind
 * of object returned as task parameter execution value.
 * 
 * Extensions of the class indicate that the object is no longer simple java bean at real mean values
 * wrappers like BooleanWrapper, IntegerWrapper etc. can extend this class and implement
 * the getValue method to return their actual values
 * 
 */
public abstract class MsmsParameterValueAbstract implements IMsmsParameterValue {

}
