/*
 * Plain holder of what a login returns: the user and client keys, the connector server's address
 * and port, and the user's name and avatar address, each with a getter and setter that store or
 * return the value with no checks.
 */
package com.dalviria.client;

/**
 * The keys and connector settings that the service hands out at login.
 */
public class MaestroCredentials {

    private String userID;
    private String clientKey;
    /**
     * connectorIP and connectorPort name where the client opens its connector socket;
     * ServiceJobsTest expects them to equal the service's own address and connector port after a
     * login.
     */
    private String connectorIP;
    /**
     * An int, so it reads 0 until a setter runs.
     */
    private int connectorPort;
    private String username;
    private String userAvatarUrl;

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getClientKey() {
        return clientKey;
    }

    public void setClientKey(String clientKey) {
        this.clientKey = clientKey;
    }

    public String getConnectorIP() {
        return connectorIP;
    }

    public void setConnectorIP(String connectorIP) {
        this.connectorIP = connectorIP;
    }

    public int getConnectorPort() {
        return connectorPort;
    }

    public void setConnectorPort(int connectorPort) {
        this.connectorPort = connectorPort;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserAvatarUrl() {
        return userAvatarUrl;
    }

    public void setUserAvatarUrl(String userAvatarUrl) {
        this.userAvatarUrl = userAvatarUrl;
    }
}
