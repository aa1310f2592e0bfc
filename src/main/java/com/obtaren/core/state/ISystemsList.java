package com.obtaren.core.state;

/**
 * Marks a holder of the monitored systems.
 */
public interface ISystemsList {
}
