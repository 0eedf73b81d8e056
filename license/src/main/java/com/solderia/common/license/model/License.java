/*
 * Models one product entry of a license file: product, type, vendor, server, issuing and
 * expiration dates, and lists of features and vendor definitions. The vendor-name and date setters
 * also push the new value into the first vendor definition, keeping it in step with the license.
 * isExpired judges validity against today's date. equals and hashCode identify an entry by
 * product, vendor, type, server, issuing date and features.
 */
package com.solderia.common.license.model;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Represents an entry in a license file for a product
 *
 */
public class License implements Serializable {
    protected String productName;
    protected String type;
    protected LocalDate expirationDate;
    protected LocalDate issuingDate;
    protected String vendorName;
    /**
     * Both lists start empty, but the setters and the full constructor may replace them with null;
     * getFirstVendor and addVendorDefinition check for that.
     */
    protected List<LicenseFeature> features = new ArrayList<>();
    protected List<VendorDefinition> vendorDefinedList = new ArrayList<>();
    protected LicenseServer server;

    public License() {
    }

    /**
     * The two lists are passed by reference, so the copy and the source share the same list
     * objects and any later add shows in both.
     */
    public License(License lic) {
        this(lic.getProductName(), lic.getServer(), lic.getType(), lic.getVendorName(),
                lic.getExpirationDate(), lic.getIssuingDate(), lic.getFeatures(), lic.getVendorDefinedList());
    }

    /**
     * Assigns fields directly rather than through the setters, so the first vendor definition does
     * not receive these dates or this vendor name.
     */
    public License(String prodName, LicenseServer server, String type, String vendorName, LocalDate expirationDate,
                   LocalDate issuingDate, List<LicenseFeature> features, List<VendorDefinition> vendorDefinedList) {
        this.productName = prodName;
        this.server = server;
        this.type = type;
        this.vendorName = vendorName;
        this.expirationDate = expirationDate;
        this.issuingDate = issuingDate;
        this.features = features;
        this.vendorDefinedList = vendorDefinedList;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public List<LicenseFeature> getFeatures() {
        return features;
    }

    public void setFeatures(List<LicenseFeature> features) {
        this.features = features;
    }

    public List<VendorDefinition> getVendorDefinedList() {
        return vendorDefinedList;
    }

    /**
     * Returns null when the list is null or empty; the date and vendor setters rely on this to
     * skip propagation.
     */
    public VendorDefinition getFirstVendor() {
        return vendorDefinedList != null && vendorDefinedList.size() > 0 ? vendorDefinedList.get(0) : null;
    }

    /**
     * Recreates the list on demand because setVendorDefinedList or a constructor may have left it
     * null.
     */
    public void addVendorDefinition(VendorDefinition vd) {
        if (vendorDefinedList == null) vendorDefinedList = new ArrayList<>();

        vendorDefinedList.add(vd);
    }

    public void setVendorDefinedList(List<VendorDefinition> vendorDefinedList) {
        this.vendorDefinedList = vendorDefinedList;
    }

    public LicenseServer getServer() {
        return server;
    }

    public void setServer(LicenseServer server) {
        this.server = server;
    }

    /**
     * Only the first vendor definition receives the new date; any further entries in the list keep
     * their own dates.
     */
    public void setExpirationDate(LocalDate expirationDate) {
        if (getFirstVendor() != null) {
            getFirstVendor().setExpirationDate(expirationDate);
        }

        this.expirationDate = expirationDate;
    }

    public LocalDate getExpirationDate() {
        return expirationDate;
    }

    /**
     * Same propagation as setExpirationDate, applied to the issuing date.
     */
    public void setIssuingDate(LocalDate date) {
        if (getFirstVendor() != null) {
            getFirstVendor().setIssuingDate(date);
        }

        this.issuingDate = date;
    }

    public LocalDate getIssuingDate() {
        return issuingDate;
    }

    /**
     * Same propagation again, so the first vendor definition keeps the license's vendor name.
     */
    public void setVendorName(String vendorName) {
        if (getFirstVendor() != null) {
            getFirstVendor().setVendorName(vendorName);
        }

        this.vendorName = vendorName;
    }

    /**
     * Counts a license as expired both before it starts and after it ends. An issuing or
     * expiration date equal to today is still valid, because neither isAfter nor isBefore holds
     * for equal dates. A null bound never makes it expire.
     */
    public boolean isExpired() {
        LocalDate now = LocalDate.now();
        if (issuingDate != null && issuingDate.isAfter(now))
            return true;

        if (expirationDate != null && expirationDate.isBefore(now))
            return true;

        return false;
    }

    public String getVendorName() {
        return vendorName;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Same text as ICommonFeature's default: "permanent" when null, otherwise the ISO date.
     */
    public String getExpirationDateString() {
        if (expirationDate == null) return DomainConstants.PERMANENT_DESCRIPTION;

        return DateTimeFormatter.ISO_LOCAL_DATE.format(expirationDate);
    }

    public String getIssuingDateString() {
        if (issuingDate == null) return DomainConstants.PERMANENT_DESCRIPTION;

        return DateTimeFormatter.ISO_LOCAL_DATE.format(issuingDate);
    }

    /**
     * expirationDate and vendorDefinedList are left out, so licenses that differ only there
     * compare equal. The exact class check means a subclass instance never equals a plain License.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        License license = (License) o;
        return Objects.equals(productName, license.productName) && Objects.equals(vendorName, license.vendorName) &&
                Objects.equals(type, license.type) && Objects.equals(server, license.server) &&
                Objects.equals(issuingDate, license.issuingDate) &&
                Objects.equals(features, license.features);
    }

    /**
     * Hashes exactly the fields that equals compares, keeping the two consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hash(productName, vendorName, type, server, issuingDate, features);
    }

    /**
     * Leaves out features and vendor definitions; the dates go through the string helpers, so a
     * null date shows "permanent".
     */
    @Override
    public String toString() {
        return "License{" +
                " productName=" + productName +
                ", vendor=" + vendorName +
                ", type=" + type +
                ", server=" + server +
                ", issuingDate=" + getIssuingDateString() +
                ", expirationDate=" + getExpirationDateString() +
                '}';
    }

}
