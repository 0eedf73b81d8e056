/*
 * Describes how a license check-out behaves, as a JPA entity that is also mapped for XML binding:
 * which consumer a license counts against, whether another version in the suite is blocked, and
 * which extra features a check-out also consumes. The policy owns the many-to-many link to those
 * extra features through a join table. The plain features set is only the inverse of each
 * Feature's own check-out policy reference. The named entity graph lets repository reads load the
 * extra features in the same fetch, and identity rests on the database key alone.
 */
package com.solderia.shadowlm.configuration;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.NamedAttributeNode;
import javax.persistence.NamedEntityGraph;
import javax.persistence.OneToMany;
import javax.persistence.Version;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlTransient;

@Entity
@NamedEntityGraph(name = "CheckOutPolicy.features",
        attributeNodes = @NamedAttributeNode("additionalFeaturesToConsume")
)
public class CheckOutPolicy implements Policy {
    /**
     * The generated key is exported in XML as the element code, so a round trip through XML keeps
     * the key that equals compares.
     */
    @XmlElement(name = "code")
    @Id
    @GeneratedValue(strategy= GenerationType.IDENTITY)
    private Long pk;
    @XmlElement(required = true)
    @Size(max = 128, message = "Name is too long")
    private String name;
    private boolean blockAnotherVersionInSuite;
    @Enumerated(EnumType.STRING)
    private LicenseConsumedBy licenseConsumedBy;

    /**
     * Optimistic-lock counter kept by JPA and left out of XML; saving a stale copy over a newer
     * row fails instead of overwriting it.
     */
    @XmlTransient
    @Version
    private Long version;

    /**
     * Inverse side of Feature.checkOutPolicy: adding or removing entries here is not written to
     * the database, so change the reference on each Feature instead.
     */
    @XmlTransient
    @OneToMany(mappedBy = "checkOutPolicy")
    private Set<Feature> features;

    /**
     * Owning side of the many-to-many, so edits to this set are what rewrite rows in
     * check_out_policies_x_features. No cascade is set, so the features placed here must already
     * be stored.
     */
    @XmlElement(name = "product", required = false)
    @XmlElementWrapper(name = "additionalLicensesToConsume")
    @ManyToMany(cascade ={})
    @JoinTable(
            name="check_out_policies_x_features",
            joinColumns={@JoinColumn(name="fk_check_out_policy", referencedColumnName="pk")},
            inverseJoinColumns={@JoinColumn(name="fk_feature", referencedColumnName="pk")})
    private Set<Feature> additionalFeaturesToConsume = new HashSet<>();


    /**
     * Starts with USER_AT_WORKSTATION, the consumer buildDefaultPolicy also sets, and an empty
     * extra-feature set.
     */
    public CheckOutPolicy() {
        this.licenseConsumedBy = LicenseConsumedBy.USER_AT_WORKSTATION;
    }


    /**
     * Stores the given set itself, so the caller's set becomes the one this policy holds and
     * edits.
     */
    public CheckOutPolicy(String name, boolean blockAnotherVersionInSuite, LicenseConsumedBy licenseConsumedBy, Set<Feature> additionalFeaturesToConsume) {
        this.name = name;
        this.blockAnotherVersionInSuite = blockAnotherVersionInSuite;
        this.licenseConsumedBy = licenseConsumedBy;
        this.additionalFeaturesToConsume = additionalFeaturesToConsume;
    }

    @Override
    public Long getPk() {
        return pk;
    }

    public void setPk(Long pk) {
        this.pk = pk;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isBlockAnotherVersionInSuite() {
        return blockAnotherVersionInSuite;
    }

    public void setBlockAnotherVersionInSuite(boolean blockAnotherVersionInSuite) {
        this.blockAnotherVersionInSuite = blockAnotherVersionInSuite;
    }

    public LicenseConsumedBy getLicenseConsumedBy() {
        return licenseConsumedBy;
    }

    public void setLicenseConsumedBy(LicenseConsumedBy licenseConsumedBy) {
        this.licenseConsumedBy = licenseConsumedBy;
    }

    /**
     * Calls equals on the stored value, so the stored consumer must be set before this is used.
     */
    public boolean isLicenseConsumedBy(LicenseConsumedBy licenseConsumedBy) {
        return this.licenseConsumedBy.equals(licenseConsumedBy);
    }

    public Set<Feature> getAdditionalFeaturesToConsume() {
        return additionalFeaturesToConsume;
    }

    public void setAdditionalFeaturesToConsume(Set<Feature> additionalFeaturesToConsume) {
        this.additionalFeaturesToConsume = additionalFeaturesToConsume;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }


    public Set<Feature> getFeatures() {
        return features;
    }

    public void setFeatures(Set<Feature> features) {
        this.features = features;
    }

    /**
     * Equal only for the same class and the same pk; two policies whose pk is still null also
     * compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CheckOutPolicy that = (CheckOutPolicy) o;
        return Objects.equals(pk, that.pk);
    }

    @Override
    public int hashCode() {
        return Objects.hash(pk);
    }

    /**
     * Leaves out both feature sets, so logging a policy does not walk its relations.
     */
    @Override
    public String toString() {
        return "CheckOutPolicy{" +
                "pk=" + pk +
                ", name='" + name + '\'' +
                ", blockAnotherVersionInSuite=" + blockAnotherVersionInSuite +
                ", licenseConsumedBy=" + licenseConsumedBy +
                '}';
    }
}
