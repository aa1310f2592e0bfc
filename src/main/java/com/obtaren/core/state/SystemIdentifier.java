/*
 * A serializable value holder describing one managed machine: its name, machine id, IP list,
 * status text, user category, connection, authentication and authorization flags, and a rebuild
 * progress figure. The two shorter constructors fill in defaults and delegate to the nine-argument
 * one, which alone assigns the fields. After construction, the text fields and the IP array can be
 * replaced through setters, while the three flags can only change by revoking authorization.
 */
package com.obtaren.core.state;

import java.io.Serializable;
import java.util.Arrays;

public class SystemIdentifier implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized instances readable as long as this value is
     * unchanged; a different value makes deserialization fail.
     */
    private static final long serialVersionUID = -1272290970557147442L;
    String name;
    String machineId;
    /**
     * The array is stored and returned by reference, so the constructor, setter and getter all
     * share one array with their callers.
     */
    String[] machineIps;
    boolean isConnected;
    boolean isRobotAuthenticated;
    boolean isAuthorizedForUser;
    String status;
    String userCategory;
    /**
     * Set to -1 by both shorter constructors; no range check is applied to any value.
     */
    int rebuildDonePercent;

    public SystemIdentifier(String name,
            String machineId,
            String[] machineIps,
            String status,
            boolean isConnected,
            boolean isRobotAuthenticated,
            boolean isAuthorizedForUser
            ) {
        // Passes null for userCategory and -1 for rebuildDonePercent.
        this(name, machineId, machineIps, status, null, isConnected, isRobotAuthenticated,
                isAuthorizedForUser, -1);
    }

    public SystemIdentifier(String name,
            String machineId,
            String[] machineIps,
            String status,
            String userCategory,
            boolean isConnected,
            boolean isRobotAuthenticated,
            boolean isAuthorizedForUser
            ) {
        // Passes -1 for rebuildDonePercent.
        this(name, machineId, machineIps, status, userCategory,
                isConnected, isRobotAuthenticated, isAuthorizedForUser, -1);
    }

    /**
     * No argument is validated; nulls are stored as given.
     */
    public SystemIdentifier(String name,
            String machineId,
            String[] machineIps,
            String status,
            String userCategory,
            boolean isConnected,
            boolean isRobotAuthenticated,
            boolean isAuthorizedForUser,
            int rebuildDonePercent) {
        super();
        this.name = name;
        this.machineId = machineId;
        this.machineIps = machineIps;
        this.status = status;
        this.isConnected = isConnected;
        this.isRobotAuthenticated = isRobotAuthenticated;
        this.isAuthorizedForUser = isAuthorizedForUser;
        this.rebuildDonePercent = rebuildDonePercent;
        this.userCategory = userCategory;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMachineId() {
        return machineId;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    public String[] getMachineIps() {
        return machineIps;
    }

    public void setMachineIps(String[] machineIps) {
        this.machineIps = machineIps;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUserCategory() {
        return userCategory;
    }

    public void setUserCategory(String userCategory) {
        this.userCategory = userCategory;
    }

    /**
     * Authorization can be cleared after construction but never set back to true.
     */
    public void setNotAuthorizedForUser() {
        this.isAuthorizedForUser = false;
    }
    
    public boolean isConnected() {
        return isConnected;
    }

    public boolean isRobotAuthenticated() {
        return isRobotAuthenticated;
    }

    public boolean isAuthorizedForUser() {
        return isAuthorizedForUser;
    }

    public int getRebuildDonePercent() {
        return rebuildDonePercent;
    }
    
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb
        .append("machine name: ")
        .append(name==null ? "" : name)
        .append(Arrays.toString(machineIps));
        return sb.toString();
    }

}
