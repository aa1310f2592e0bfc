/*
 * Database helpers: a per-user check on seeing one object type of a system and pool, and a
 * conversion of parameter values driven by a hex flag and a unit.
 */
package com.obtaren.core.state;

import com.obtaren.core.common.util.IMsmsParameterValue;

import java.util.Map;

public interface IDBUtils {

	boolean isUserPrivilegedToSeeObject(String username,String systemId,String objectType, String poolId);
	void convertValue(String isHex, String unit,Map<String, IMsmsParameterValue> map);

}
