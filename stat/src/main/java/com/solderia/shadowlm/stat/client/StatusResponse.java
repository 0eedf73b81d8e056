/*
 * Response wrapper for the status operation; the proxy unwraps its single return field as the
 * Server result.
 */
package com.solderia.shadowlm.stat.client;

import com.solderia.shadowlm.stat.unifiedXml.Server;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "statusResponse", propOrder = {
    "_return"
})
public class StatusResponse {

    // The underscore avoids the Java keyword, while the annotation keeps the element name return.
    @XmlElement(name = "return")
    protected Server _return;

    public Server getReturn() {
        return _return;
    }

    public void setReturn(Server value) {
        this._return = value;
    }

}
