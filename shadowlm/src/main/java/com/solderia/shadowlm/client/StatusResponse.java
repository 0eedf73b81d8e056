/*
 * Wraps a Server value as the single return element of a status response.
 */
package com.solderia.shadowlm.client;

import com.solderia.shadowlm.unifiedXml.Server;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "statusResponse", propOrder = {
        "_return"
})
public class StatusResponse {

    // The field is named _return because return is a reserved word, but the XML element is still
    // named return.
    @XmlElement(name = "return")
    protected com.solderia.shadowlm.unifiedXml.Server _return;

    public Server getReturn() {
        return _return;
    }

    public void setReturn(Server value) {
        this._return = value;
    }

}
