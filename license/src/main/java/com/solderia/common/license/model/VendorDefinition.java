/*
 * Holds one VENDOR_DEFINED entry, adding a master id to the inherited name, version, value, vendor
 * and dates. License keeps a list of these and copies its own vendor name and dates into the first
 * one whenever its setters run.
 */
package com.solderia.common.license.model;

import java.time.LocalDate;

/**
 * Represents an entry in VENDOR_DEFINED section in a license file
 *
 */
public class VendorDefinition extends BaseFeature {
    /**
     * Package-private, so code outside this package must use getMasterid and setMasterid, which
     * spell the name with a lowercase i.
     */
    String masterId;

    /**
     * Package-private empty constructor; every field stays null until set.
     */
    VendorDefinition() {
    }

    /**
     * Copies all seven fields through the full constructor, passing them in its order: vendor,
     * then expiration date, then issuing date.
     */
    public VendorDefinition(VendorDefinition copyFrom) {
        this(copyFrom.getName(), copyFrom.getVersion(), copyFrom.getVendorName(), copyFrom.getExpirationDate(),
                copyFrom.getIssuingDate(), copyFrom.getValue(), copyFrom.getMasterid());
    }

    public VendorDefinition(String name, String version, String vendorName, LocalDate expirationDate,
                            LocalDate issuingDate, String value, String masterid) {
        this.name = name;
        this.version = version;
        this.vendorName = vendorName;
        this.expirationDate = expirationDate;
        this.issuingDate = issuingDate;
        this.value = value;
        this.masterId = masterid;
    }

    public String getMasterid() {
        return masterId;
    }

    public void setMasterid(String masterid) {
        this.masterId = masterid;
    }

    /**
     * Unlike LicenseFeature's toString, this one includes the version and the master id.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("VendorDefinition{");
        sb.append("name='").append(name).append('\'');
        sb.append(", version='").append(version).append('\'');
        sb.append(", value='").append(value).append('\'');
        sb.append(", vendorName='").append(vendorName).append('\'');
        sb.append(", expirationDate=").append(expirationDate);
        sb.append(", issuingDate=").append(issuingDate);
        sb.append(", masterid=").append(masterId);
        sb.append('}');
        return sb.toString();
    }
}
