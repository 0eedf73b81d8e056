/*
 * Holds one feature's usage for the SERVER document as a JAXB-mapped bean: callers fill it through
 * the setters, and with FIELD access the marshaller reads every non-static, non-transient field
 * directly, writing them as attributes and as USER child elements.
 */
package com.solderia.shadowlm.unifiedXml;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One feature's usage, serialized as attributes of a FEATURE element holding one USER element per
 * licence holder.
 */
@XmlRootElement(name = "FEATURE")
@XmlAccessorType(XmlAccessType.FIELD)
public class UXFeature implements Serializable {

    /**
     * Fixed, so serialized instances stay readable after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The attribute names here are the XML wire names and must match the stat tool's copy.
     */
    @XmlAttribute
    String name;
    @XmlAttribute
    String description;
    @XmlAttribute
    String vendor;
    @XmlAttribute
    String version;
    @XmlAttribute(name = "exp_date_utc")
    String expDateUtc;
    @XmlAttribute(name = "license_type")
    String licenseType;
    /**
     * in_use and total are plain ints, so an unset count is written as 0 rather than left out.
     */
    @XmlAttribute(name = "in_use")
    int inUse;
    @XmlAttribute
    int total;
    /**
     * A null list writes no USER elements at all.
     */
    @XmlElement(name = "USER")
    List<User> users;

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setExpDateUtc(String expDateUtc) {
        this.expDateUtc = expDateUtc;
    }

    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    public void setInUse(int inUse) {
        this.inUse = inUse;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setUsers(List<User> users) {
        this.users = users;
    }
}
