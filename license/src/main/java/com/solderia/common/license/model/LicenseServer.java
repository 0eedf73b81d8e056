/*
 * Value object for the server that a license names. Only the constructor sets its fields. equals
 * and hashCode both use MAC address and server name, with null matching null, so two files naming
 * the same server compare equal.
 */
package com.solderia.common.license.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * The server a license file is issued for: the first line's MAC address and host name.
 *
 */
public class LicenseServer implements Serializable {
    /**
     * Holds the token as parsed, with its prefix: the parser test reads "mac=0242AC110002" and
     * "host=myserver" from these fields.
     */
    protected String macAddress;
    protected String serverName;

    public LicenseServer(String macAddress, String serverName) {
        this.macAddress = macAddress;
        this.serverName = serverName;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getServerName() {
        return serverName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LicenseServer that = (LicenseServer) o;
        return Objects.equals(macAddress, that.macAddress) &&
                Objects.equals(serverName, that.serverName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(macAddress, serverName);
    }

    @Override
    public String toString() {
        return "LicenseServer{macAddress='" + macAddress + "', serverName='" + serverName + "'}";
    }
}
