/*
 * Carries the five string fields of a check-in request as a JAXB type bound by field. The
 * propOrder writes the elements as user, workstation, processId, product, version, which is not
 * the order of the accessors. Each setter stores its argument unchanged, so any field may be null.
 */
package com.solderia.shadowlm.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Binding is by field, so the getters and setters play no part in the XML mapping.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "checkIn", propOrder = {
        "user",
        "workstation",
        "processId",
        "product",
        "version"
})
public class CheckIn {

    protected String user;
    protected String workstation;
    protected String processId;
    protected String product;
    protected String version;

    public String getUser() {
        return user;
    }

    public void setUser(String value) {
        this.user = value;
    }

    public String getWorkstation() {
        return workstation;
    }

    public void setWorkstation(String value) {
        this.workstation = value;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String value) {
        this.product = value;
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
