/*
 * Wraps a list of check-out policy DTOs in an XML root element, so JAXB can marshal the whole list
 * as one document.
 */
package com.solderia.shadowlm.service.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class CheckOutPolicies {
    /**
     * With field access JAXB binds this field directly, and the element name makes each entry
     * appear as its own checkOutPolicy element directly under the root, with no wrapper.
     */
    @XmlElement(name = "checkOutPolicy")
    List<CheckOutPolicyDTO> checkOutPolicies;

    public CheckOutPolicies() {
    }

    /**
     * Keeps the given list reference as is, so later changes to that list show through.
     */
    public CheckOutPolicies(List<CheckOutPolicyDTO> checkOutPolicies) {
        this.checkOutPolicies = checkOutPolicies;
    }

    public List<CheckOutPolicyDTO> getCheckOutPolicies() {
        return checkOutPolicies;
    }

    public void setCheckOutPolicies(List<CheckOutPolicyDTO> checkOutPolicies) {
        this.checkOutPolicies = checkOutPolicies;
    }

    @Override
    public String toString() {
        return "CheckOutPolicies{" +
                "checkOutPolicies=" + checkOutPolicies +
                '}';
    }
}
