/*
 * Deprecated root element that groups the check-in and check-out policy lists in one XML document.
 * JAXB fills the fields directly, and callers set and read the lists through plain accessors.
 */
package com.solderia.shadowlm.service.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@Deprecated
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class PolicyConfiguration {

    /**
     * The wrapper produces one checkInPolicies element holding a checkInPolicy element for each
     * entry. In CheckInPolicies, by contrast, the entries sit directly under the root.
     */
    @XmlElement(name = "checkInPolicy")
    @XmlElementWrapper(name = "checkInPolicies")
    List<CheckInPolicyDTO> checkInPolicies;

    /**
     * Check-out entries are wrapped the same way, under a single checkOutPolicies element.
     */
    @XmlElement(name = "checkOutPolicy")
    @XmlElementWrapper(name = "checkOutPolicies")
    List<CheckOutPolicyDTO> checkOutPolicies;

    public List<CheckInPolicyDTO> getCheckInPolicies() {
        return checkInPolicies;
    }

    public void setCheckInPolicies(List<CheckInPolicyDTO> checkInPolicies) {
        this.checkInPolicies = checkInPolicies;
    }

    public List<CheckOutPolicyDTO> getCheckOutPolicies() {
        return checkOutPolicies;
    }

    public void setCheckOutPolicies(List<CheckOutPolicyDTO> checkOutPolicies) {
        this.checkOutPolicies = checkOutPolicies;
    }

    @Override
    public String toString() {
        // Each list prints through its own toString, and a null list prints as null.
        return "PolicyConfiguration{" +
                "checkInPolicies=" + checkInPolicies +
                "checkOutPolicies=" + checkOutPolicies +
                '}';
    }
}
