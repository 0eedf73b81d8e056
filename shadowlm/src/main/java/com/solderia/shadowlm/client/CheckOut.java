/*
 * Carries the same five string fields as the check-in request, for a check-out. JAXB binds the
 * fields directly and writes them in propOrder sequence: user, workstation, processId, product,
 * version.
 */
package com.solderia.shadowlm.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "checkOut", propOrder = {
        "user",
        "workstation",
        "processId",
        "product",
        "version"
})
public class CheckOut {

    // Setters store values unchanged, so elements missing from the XML leave their fields null
    // after unmarshalling.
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
