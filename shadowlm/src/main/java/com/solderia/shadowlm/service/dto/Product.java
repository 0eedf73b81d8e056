package com.solderia.shadowlm.service.dto;

import com.solderia.shadowlm.configuration.Feature;
import com.solderia.shadowlm.configuration.InterceptionType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A feature as registered by an agent. It has no name: the name is the key of the map that holds
 * it.
 */
@XmlType(name = "product")
@XmlAccessorType(XmlAccessType.FIELD)
@Deprecated
public class Product {

    String description;
    /**
     * The vendor's name, not the vendor entity.
     */
    String vendor;
    String version;
    /**
     * Unlimited, as a new Feature, unless the agent sends a limit.
     */
    Integer limit = -1;
    String applicationPath;
    InterceptionType interceptionType;
    String interceptionParams;

    public Product() {
    }

    /**
     * Copies a snapshot of the feature. Later changes to the feature entity are not reflected here.
     */
    public Product(Feature feature) {
        this.description = feature.getDescription();
        this.vendor = feature.getVendor() == null ? null : feature.getVendor().getName();
        this.version = feature.getFeatureVersion();
        this.limit = feature.getLimit();
        this.applicationPath = feature.getApplicationPath();
        this.interceptionType = feature.getInterceptionType();
        this.interceptionParams = feature.getInterceptionParams();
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

    public Integer getLimit() {
        return limit;
    }

    public String getApplicationPath() {
        return applicationPath;
    }

    public InterceptionType getInterceptionType() {
        return interceptionType;
    }

    public String getInterceptionParams() {
        return interceptionParams;
    }
}
