/*
 * Deprecated pairing of a feature with its optional check-in and check-out policies, a numeric
 * limit and a blocked-by-rules flag. It is built from a Feature entity or from a bare feature
 * name, and JAXB marshals it through its fields.
 */
package com.solderia.shadowlm.service.dto;

import com.solderia.shadowlm.configuration.Feature;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "limit")
@XmlAccessorType(XmlAccessType.FIELD)
@Deprecated
public class Limit {

    FeatureDTO feature;
    CheckInPolicyDTO checkInPolicy;
    CheckOutPolicyDTO checkOutPolicy;
    Integer limit;
    /**
     * Because this field is primitive, it defaults to false and always has a value to marshal.
     */
    boolean blockedByRules;

    public Limit() {
    }

    @Deprecated
    public Limit(Feature feature) {
        this.feature = new FeatureDTO(feature);
        // The policy DTO constructors read the entity straight away, so these checks keep them
        // from being called with null. When a policy is absent, the field stays null.
        if (feature.getCheckInPolicy() != null) {
            this.checkInPolicy = new CheckInPolicyDTO(feature.getCheckInPolicy());
        }
        if (feature.getCheckOutPolicy() != null) {
            this.checkOutPolicy = new CheckOutPolicyDTO(feature.getCheckOutPolicy());
        }
        // The Integer limit is copied here, but blockedByRules is never set by this constructor
        // and stays false.
        this.limit = feature.getLimit();
    }

    /**
     * Only the feature is filled in. The policies and limit stay null, and blockedByRules stays
     * false.
     */
    public Limit(String featureName) {
        this.feature = new FeatureDTO(featureName);
    }

    public FeatureDTO getFeature() {
        return feature;
    }

    public void setFeature(FeatureDTO feature) {
        this.feature = feature;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public void setBlockedByRules(boolean blockedByRules) {
        this.blockedByRules = blockedByRules;
    }

    public boolean isBlockedByRules() {
        return blockedByRules;
    }

    public CheckInPolicyDTO getCheckInPolicy() {
        return checkInPolicy;
    }

    public void setCheckInPolicy(CheckInPolicyDTO checkInPolicy) {
        this.checkInPolicy = checkInPolicy;
    }

    public CheckOutPolicyDTO getCheckOutPolicy() {
        return checkOutPolicy;
    }

    public void setCheckOutPolicy(CheckOutPolicyDTO checkOutPolicy) {
        this.checkOutPolicy = checkOutPolicy;
    }

    @Override
    public String toString() {
        // blockedByRules is left out of this text.
        return "Limit{" +
                "featureDTO=" + feature +
                ", checkInPolicyDTO=" + checkInPolicy +
                ", checkOutPolicyDTO=" + checkOutPolicy +
                ", limit=" + limit +
                '}';
    }
}
