/*
 * Data holder for a client's service information: a count of new history entries, a device id, and
 * three lists of NameValue pairs for system URIs, external system URIs and client configuration.
 * The constructor and setters store each list as given, without copying, so later changes a caller
 * makes to a list show through the getters.
 */
package com.brisabex.realityvision.ws.rs.data;

import java.util.List;

public class ClientServiceInfo {
    
    /**
     * The no-argument constructor leaves this at 0 and leaves every reference field, including the
     * three lists, null rather than empty.
     */
    protected int newHistoryCount;

    protected String deviceId;

    protected List<NameValue> systemURIs;

    protected List<NameValue> externalSystemURIs;

    protected List<NameValue> clientConfiguration;

    public ClientServiceInfo() {
    }

    /**
     * Arguments are stored in the order given, with no null checks or copies.
     */
    public ClientServiceInfo(int newHistoryCount, String deviceId,
            List<NameValue> systemURIs,
            List<NameValue> externalSystemURIs,
            List<NameValue> clientConfiguration) {
        this.newHistoryCount = newHistoryCount;
        this.deviceId = deviceId;
        this.systemURIs = systemURIs;
        this.externalSystemURIs = externalSystemURIs;
        this.clientConfiguration = clientConfiguration;
    }

    public int getNewHistoryCount() {
        return newHistoryCount;
    }

    public void setNewHistoryCount(int newHistoryCount) {
        this.newHistoryCount = newHistoryCount;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String id) {
        this.deviceId = id;
    }

    public List<NameValue> getSystemURIs() {
        return systemURIs;
    }

    public void setSystemURIs(List<NameValue> uris) {
        this.systemURIs = uris;
    }

    public List<NameValue> getExternalSystemURIs() {
        return externalSystemURIs;
    }

    public void setExternalSystemURIs(List<NameValue> externalSystemURIs) {
        this.externalSystemURIs = externalSystemURIs;
    }

    public List<NameValue> getClientConfiguration() {
        return clientConfiguration;
    }

    public void setClientConfiguration(List<NameValue> configuration) {
        this.clientConfiguration = configuration;
    }
    
    
}
