package com.obtaren.core.common.util;

import java.io.Serializable;

/**
 * This interface represents the object that task parameter value
 */
public interface IMsmsParameterValue extends Serializable {

    /**
     * Returns The real wrapped value, if there is any wrapping.
     */
    Object getValue();

}
