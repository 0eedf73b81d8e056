/*
 * Holds one FEATURE entry of a license file, adding quantity, policy, remarks and a multiple flag
 * to the name, version, value, vendor and dates inherited from BaseFeature. The constructors
 * chain: the copy constructor feeds the ten-argument form, which delegates to the nine-argument
 * form and then sets the vendor.
 */
package com.solderia.common.license.model;

import java.time.LocalDate;

/**
 * Represents an entry in FEATURE section in a license file
 *
 */
public class LicenseFeature extends BaseFeature {
    protected Integer quantity;
    protected FeaturePolicy policy;
    protected String remarks;
    protected boolean multiple = false;

    /**
     * Package-private, so only code in this package can create an empty feature; its fields stay
     * unset until the setters run.
     */
    LicenseFeature() {
    }

    /**
     * Copies every field, vendor name included, by going through the ten-argument constructor.
     */
    public LicenseFeature(LicenseFeature feat) {
        this(feat.getName(), feat.getVersion(), feat.getQuantity(), feat.getPolicy(), feat.getIssuingDate(),
                feat.getExpirationDate(), feat.getRemarks(), feat.getValue(), feat.isMultiple(), feat.getVendorName());
    }

    /**
     * Leaves vendorName unset; use the ten-argument form when the vendor is known.
     */
    public LicenseFeature(String name, String version, int quantity, FeaturePolicy policy, LocalDate issuingDate,
                          LocalDate expirationDate, String remarks, String value, boolean multiple) {
        this.name = name;
        this.version = version;
        this.issuingDate = issuingDate;
        this.expirationDate = expirationDate;
        this.value = value;
        this.quantity = quantity;
        this.policy = policy;
        this.remarks = remarks;
        this.multiple = multiple;
    }

    public LicenseFeature(String name, String version, int quantity, FeaturePolicy policy, LocalDate issuingDate,
                          LocalDate expirationDate, String remarks, String value, boolean multiple,
                          String vendorName) {
        // Delegates so the shared fields are assigned in one place, then adds the vendor.
        this(name, version, quantity, policy, issuingDate, expirationDate, remarks, value, multiple);
        this.vendorName = vendorName;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public FeaturePolicy getPolicy() {
        return policy;
    }

    public void setPolicy(FeaturePolicy policy) {
        this.policy = policy;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public boolean isMultiple() {
        return multiple;
    }

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    /**
     * Prints name, multiple flag, value, vendor, dates, quantity, policy and remarks; the version
     * is not included.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("LicenseFeature{");
        sb.append("name='").append(name).append('\'');
        sb.append(", multiple='").append(multiple).append('\'');
        sb.append(", value='").append(value).append('\'');
        sb.append(", vendorName='").append(vendorName).append('\'');
        sb.append(", expirationDate=").append(expirationDate);
        sb.append(", issuingDate=").append(issuingDate);
        sb.append(", quantity=").append(quantity);
        sb.append(", policy=").append(policy);
        sb.append(", remarks=").append(remarks);
        sb.append('}');
        return sb.toString();
    }
}
