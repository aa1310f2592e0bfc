/*
 * One factory method, giving a new configuration object per system.
 */
package com.obtaren.core.state;

/**
 * Makes the configuration object of a new system.
 */
public interface ISystemConfigurationFactory {
    SystemConfigurationState create();
}
