/*
 * Persists a licensed feature and maps it for XML binding: name (exported as code), description
 * (exported as name), vendor, version, limit, a deleted flag and interception settings. Each
 * feature must have a check-in policy and may point to one check-out policy. Check-out policies
 * that list it among their extra features are mirrored from their owning side. Two features are
 * equal when their names match ignoring case, in line with FeatureRepository.findByNameIgnoreCase
 * as CheckOutPolicyService uses it. toGroupingKey hands the grouping of a session key to the
 * check-out policy's consumer setting.
 */
package com.solderia.shadowlm.configuration;

import com.solderia.shadowlm.session.dto.SessionKey;
import com.solderia.shadowlm.vendor.Vendor;

import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Version;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

@Entity
public class Feature {

    @XmlTransient
    @Id
    @GeneratedValue(strategy= GenerationType.IDENTITY)
    Long pk;

    /**
     * Drives equals and hashCode; Bean Validation rejects null and anything over 64 characters.
     */
    @XmlElement(name = "code", required = true)
    @Size(max = 64, message="Feature name is too long")
    @NotNull(message="Feature name is empty")
    String name;

    @XmlElement(name = "name")
    @Size(max = 128, message="Feature description is too long")
    String description;

    @ManyToOne(optional = true)
            @JoinColumn(name = "fk_vendor")
    Vendor vendor;

    @XmlElement(name = "version")
    @Size(max = 128, message="Feature version is too long")
    String featureVersion;

    /**
     * Defaults to -1, and every constructor keeps -1 unless the three-argument one is given
     * another value.
     */
    Integer limit = -1;

    @XmlTransient
    @Version
    Long version;

    @XmlTransient
    boolean deleted;

    /**
     * Mapped as non-optional with no cascade, so a feature needs an already stored check-in policy
     * when saved.
     */
    @ManyToOne(optional = false, cascade = {})
            @JoinColumn(name = "fk_check_in_policy")
    @XmlElement(required = false)
    CheckInPolicy checkInPolicy;

    /**
     * Optional, and the owning side of fk_check_out_policy. CheckOutPolicyService treats a null
     * value as free for any policy to claim.
     */
    @XmlElement(required = false)
    @ManyToOne(optional = true, cascade = {})
            @JoinColumn(name = "fk_check_out_policy")
    CheckOutPolicy checkOutPolicy;

    /**
     * Inverse of CheckOutPolicy.additionalFeaturesToConsume: changes here are not saved, so edit
     * the policy's set instead.
     */
    @XmlTransient
    @ManyToMany(mappedBy = "additionalFeaturesToConsume", cascade ={})
    private Set<CheckOutPolicy> checkOutPoliciesThatConsume = new HashSet<>();

    private String applicationPath;

    @Enumerated(EnumType.STRING)
    private InterceptionType interceptionType;

    private String interceptionParams;

    public Feature() {
    }

    /**
     * Chains to the three-argument constructor with limit -1, then fills in key, description and
     * vendor.
     */
    public Feature(Long pk, String name, String description, Vendor vendor, String featureVersion) {
        this(name, -1, featureVersion);
        this.pk = pk;
        this.description = description;
        this.vendor = vendor;
    }

    public Feature(String name, Integer limit, String featureVersion) {
        this.name = name;
        this.limit = limit;
        this.featureVersion = featureVersion;
    }

    public Feature(String name) {
        this(name, -1, null);
    }

    public Long getPk() {
        return pk;
    }

    public void setPk(Long pk) {
        this.pk = pk;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Vendor getVendor() {
        return vendor;
    }

    public void setVendor(Vendor vendor) {
        this.vendor = vendor;
    }

    public String getFeatureVersion() {
        return featureVersion;
    }

    public void setFeatureVersion(String featureVersion) {
        this.featureVersion = featureVersion;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public CheckInPolicy getCheckInPolicy() {
        return checkInPolicy;
    }

    public void setCheckInPolicy(CheckInPolicy checkInPolicy) {
        this.checkInPolicy = checkInPolicy;
    }

    public CheckOutPolicy getCheckOutPolicy() {
        return checkOutPolicy;
    }

    public void setCheckOutPolicy(CheckOutPolicy checkOutPolicy) {
        this.checkOutPolicy = checkOutPolicy;
    }

    public Long getVersion() {
        return version;
    }

    public String getApplicationPath() {
        return applicationPath;
    }

    public void setApplicationPath(String applicationPath) {
        this.applicationPath = applicationPath;
    }

    public InterceptionType getInterceptionType() {
        return interceptionType;
    }

    public void setInterceptionType(InterceptionType interceptionType) {
        this.interceptionType = interceptionType;
    }

    public String getInterceptionParams() {
        return interceptionParams;
    }

    public void setInterceptionParams(String interceptionParams) {
        this.interceptionParams = interceptionParams;
    }

    /**
     * Only the name decides equality, compared ignoring case, so a HashSet keeps one Feature per
     * name whatever its case or key; this feature's name must be set.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Feature feature = (Feature) o;

        return name.equalsIgnoreCase(feature.name);

    }

    /**
     * Lowercases in Locale.ROOT so names such as CAD and cad hash alike, matching equals; a null
     * name hashes as null.
     */
    @Override
    public int hashCode() {
        return Objects.hash(name == null ? null : name.toLowerCase(Locale.ROOT));
    }

    /**
     * Prints the feature's own columns only, not its policies or the policies that consume it.
     */
    @Override
    public String toString() {
        return "Feature{" +
                "pk=" + pk +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", vendor=" + vendor +
                ", featureVersion='" + featureVersion + '\'' +
                ", limit=" + limit +
                ", version=" + version +
                ", deleted=" + deleted +
                ", applicationPath='" + applicationPath + '\'' +
                ", interceptionType=" + interceptionType +
                ", interceptionParams='" + interceptionParams + '\'' +
                '}';
    }

    /**
     * Needs a check-out policy whose consumer is set; the key returned is whatever that
     * LicenseConsumedBy builds from the given session key.
     */
    public SessionKey toGroupingKey(SessionKey sessionKey) {
        return getCheckOutPolicy().getLicenseConsumedBy().toGroupingKey(sessionKey);
    }
}
