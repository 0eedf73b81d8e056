/*
 * Wraps the result of a check-out in a single element named return.
 */
package com.solderia.shadowlm.client;

import com.solderia.shadowlm.session.dto.CheckOutResult;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "checkOutResponse", propOrder = {
        "_return"
})
public class CheckOutResponse {

    // The Java field is _return because return is a reserved word. The schema type is declared as
    // string, so the value is written as text content.
    @XmlElement(name = "return")
    @XmlSchemaType(name = "string")
    protected CheckOutResult _return;

    public CheckOutResult getReturn() {
        return _return;
    }

    public void setReturn(CheckOutResult value) {
        this._return = value;
    }

}
