/*
 * Lightweight key for a license entry made of product name plus server, with equals and hashCode
 * over both so instances work as map or set keys. It carries no dates, type or features, so two
 * entries for the same product on the same server give equal keys.
 */
package com.solderia.common.license.model;

import java.util.Objects;

/**
 * Basic information about an entry in a license file, enough to identify it.
 *
 */
public class LicenseInformation {
    protected String productName;
    protected LicenseServer server;

    /**
     * Protected no-arg constructor lets subclasses and package code create an empty instance and
     * fill it through the setters.
     */
    protected LicenseInformation() {
    }

    public LicenseInformation(String productName, LicenseServer server) {
        this.productName = productName;
        this.server = server;
    }

    public String getProductName() {
        return productName;
    }

    /**
     * Changing productName or server changes hashCode, so an instance already stored in a hashed
     * collection should not be modified.
     */
    public void setProductName(String productName) {
        this.productName = productName;
    }

    public LicenseServer getServer() {
        return server;
    }

    public void setServer(LicenseServer server) {
        this.server = server;
    }

    /**
     * Objects.equals lets null fields compare equal, and the exact class check keeps subclasses
     * from matching a plain instance.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LicenseInformation that = (LicenseInformation) o;
        return Objects.equals(productName, that.productName) &&
                Objects.equals(server, that.server);
    }

    @Override
    public int hashCode() {
        return Objects.hash(productName, server);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("LicenseInformation{");
        sb.append("productName='").append(productName).append('\'');
        sb.append(", server='").append(server).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
