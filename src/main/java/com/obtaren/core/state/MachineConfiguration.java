/*
 * Pairs of limit names, one pair per limit, read by index 0 or 1. The class has no instances.
 */
package com.obtaren.core.state;

/**
 * Names of a system's configured limits. Index 1 is the field of the defs_get reply; index 0 is
 * the name the limit is kept under (for LUNs, the field of systems before 10.1).
 */
public class MachineConfiguration {

    public static final String[] MAX_VOLUMES_ATT = { "max_volumes", "MAX_VOLUMES" };
    public static final String[] MAX_HOST_ATT = { "max_hosts", "MAX_HOSTS" };
    /**
     * Unlike the other pairs, both names here are upper case, and the two differ in name rather
     * than only in letter case.
     */
    public static final String[] MAX_LUNS_ATT = { "MAX_LUNS", "MAX_LUNS_PER_HOST" };
    public static final String[] MAX_SLICES_ATT = { "max_slices", "MAX_SLICES" };
    public static final String[] MAX_POOL_ATT = { "max_pools", "MAX_POOLS" };

    private MachineConfiguration() {
    }
}
