/*
 * Copies a check-out policy entity into a JAXB-mapped object for the service's XML. Field access
 * binds every field directly, so the getters only expose values and nothing sets them after
 * construction but JAXB. Each additional feature becomes a FeatureDTO.
 */
package com.solderia.shadowlm.service.dto;

import com.solderia.shadowlm.configuration.CheckOutPolicy;
import com.solderia.shadowlm.configuration.Feature;
import com.solderia.shadowlm.configuration.LicenseConsumedBy;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class CheckOutPolicyDTO {
    /**
     * The primary key travels as the element "code", whereas in FeatureDTO "code" carries the
     * feature name.
     */
    @XmlElement(name = "code")
    Long pk;
    String name;
    /**
     * Primitive, so an element missing from the XML unmarshals as false.
     */
    boolean blockAnotherVersionInSuit;
    LicenseConsumedBy licenseConsumedBy;
    /**
     * Laid out as CheckOutPolicy's own XML: an additionalLicensesToConsume wrapper holding one
     * product element per feature.
     */
    @XmlElement(name = "product")
    @XmlElementWrapper(name = "additionalLicensesToConsume")
    List<FeatureDTO> additionalFeaturesToConsume;

    /**
     * JAXB needs this to unmarshal; every field starts at its default, so the feature list is
     * null.
     */
    public CheckOutPolicyDTO() {
    }

    /**
     * Copies a snapshot of the policy. Later changes to the policy entity are not reflected here.
     * The additional features must be loaded.
     */
    public CheckOutPolicyDTO(CheckOutPolicy checkOutPolicy) {
        this.pk = checkOutPolicy.getPk();
        this.name = checkOutPolicy.getName();
        // The entity's isBlockAnotherVersionInSuite feeds this field, whose XML element takes the
        // field's own name.
        this.blockAnotherVersionInSuit = checkOutPolicy.isBlockAnotherVersionInSuite();
        this.licenseConsumedBy = checkOutPolicy.getLicenseConsumedBy();
        // A null list stays null, so no wrapper element is written; an empty list gives an empty
        // wrapper.
        if (checkOutPolicy.getAdditionalFeaturesToConsume() != null) {
            this.additionalFeaturesToConsume = new ArrayList<>();
            for (Feature feature : checkOutPolicy.getAdditionalFeaturesToConsume()) {
                this.additionalFeaturesToConsume.add(new FeatureDTO(feature));
            }
        }
    }

    public Long getPk() {
        return pk;
    }

    public String getName() {
        return name;
    }

    public boolean isBlockAnotherVersionInSuit() {
        return blockAnotherVersionInSuit;
    }

    public LicenseConsumedBy getLicenseConsumedBy() {
        return licenseConsumedBy;
    }

    /**
     * The list itself is returned, not a copy, so a caller's changes show in this DTO.
     */
    public List<FeatureDTO> getAdditionalFeaturesToConsume() {
        return additionalFeaturesToConsume;
    }

    @Override
    public String toString() {
        // The label reads CheckOutPolicy, and the features print through FeatureDTO.toString.
        return "CheckOutPolicy{" +
                "pk='" + pk + '\'' +
                ", name='" + name + '\'' +
                ", blockAnotherVersionInSuit=" + blockAnotherVersionInSuit +
                ", licenseConsumedBy=" + licenseConsumedBy +
                ", additionalFeaturesToConsume=" + additionalFeaturesToConsume +
                '}';
    }
}
