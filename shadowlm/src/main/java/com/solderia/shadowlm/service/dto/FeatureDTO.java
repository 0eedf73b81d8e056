package com.solderia.shadowlm.service.dto;

import com.solderia.shadowlm.configuration.Feature;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access means JAXB reads and writes every field, including pk, which has no setter. The
 * element names are those of Feature: the name travels as "code" and the description as "name".
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class FeatureDTO {
    /**
     * The primary key travels as the element "pk", because "code" is the feature name. Null for a
     * feature that is not stored yet.
     */
    Long pk;
    @XmlElement(name = "code")
    String name;
    @XmlElement(name = "name")
    String description;
    /**
     * The vendor's name, not the vendor entity.
     */
    String vendor;
    String version;

    public FeatureDTO() {
    }

    /**
     * Sets only the name; every other field stays null.
     */
    public FeatureDTO(String name) {
        this.name = name;
    }

    /**
     * Copies a snapshot of the feature. Later changes to the feature entity are not reflected here.
     */
    public FeatureDTO(Feature feature) {
        this.pk = feature.getPk();
        this.name = feature.getName();
        this.description = feature.getDescription();
        this.vendor = feature.getVendor() == null ? null : feature.getVendor().getName();
        this.version = feature.getFeatureVersion();
    }

    public Long getPk() {
        return pk;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getVendor() {
        return vendor;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return "FeatureDTO{" +
                "pk=" + pk +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", vendor='" + vendor + '\'' +
                ", version='" + version + '\'' +
                '}';
    }
}
