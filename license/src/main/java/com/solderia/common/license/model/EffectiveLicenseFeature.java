/*
 * Result holder for one feature identity. The constructor fixes vendor, feature name and value,
 * and the merging code sets the quantity and the contributing license entries afterwards through
 * the setters.
 */
package com.solderia.common.license.model;

import java.util.List;

/**
 * The merged availability of one feature (vendor, name and value) over all valid license files.
 * A quantity of -1 means unlimited.
 *
 */
public class EffectiveLicenseFeature {
    protected String vendorName;
    protected String featureName;
    protected String value;
    /**
     * Stays 0 until setQuantity is called, so an identity whose quantity was never set reads as
     * none available rather than unlimited.
     */
    protected int quantity = 0;
    /**
     * Null until setFeatures is called; the given list reference is kept as is, so later changes
     * to that list show up here and in toString.
     */
    protected List<LicenseFeature> features;

    public EffectiveLicenseFeature(String vendorName, String featureName, String value) {
        this.vendorName = vendorName;
        this.featureName = featureName;
        this.value = value;
    }

    public String getFeatureName() {
        return featureName;
    }

    public String getVendorName() {
        return vendorName;
    }

    public String getValue() {
        return value;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setFeatures(List<LicenseFeature> features) {
        this.features = features;
    }

    @Override
    public String toString() {
        return "EffectiveLicenseFeature{featureName='" + featureName + "', vendorName='" + vendorName +
                "', value='" + value + "', quantity=" + quantity + ", features=" + features + '}';
    }
}
