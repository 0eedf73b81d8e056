/*
 * Wraps a list of check-in policy DTOs in an XML root element, so JAXB can marshal the whole list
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
public class CheckInPolicies {
    /**
     * With field access JAXB binds this field directly, and the element name makes each entry
     * appear as its own checkInPolicy element with no extra wrapper.
     */
    @XmlElement(name = "checkInPolicy")
    List<CheckInPolicyDTO> checkInPolicies;

    public CheckInPolicies() {
    }

    /**
     * Keeps the given list reference as is, so later changes to that list show through.
     */
    public CheckInPolicies(List<CheckInPolicyDTO> checkInPolicies) {
        this.checkInPolicies = checkInPolicies;
    }

    public List<CheckInPolicyDTO> getCheckInPolicies() {
        return checkInPolicies;
    }

    public void setCheckInPolicies(List<CheckInPolicyDTO> checkInPolicies) {
        this.checkInPolicies = checkInPolicies;
    }

    @Override
    public String toString() {
        return "CheckInPolicies{" +
                "checkInPolicies=" + checkInPolicies +
                '}';
    }
}
