/*
 * Carries a check-in policy's settings for XML transfer. The second constructor copies them from a
 * CheckInPolicy, and JAXB reads and writes the fields directly because of field access.
 */
package com.solderia.shadowlm.service.dto;

import com.solderia.shadowlm.configuration.BucketDuration;
import com.solderia.shadowlm.configuration.CheckInPolicy;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class CheckInPolicyDTO {
    /**
     * The key travels in XML as the element code. It has a getter but no setter, so outside JAXB
     * only the copying constructor sets it.
     */
    @XmlElement(name = "code")
    Long pk;
    String name;
    Integer releaseDelayMinutes;
    BucketDuration bucketDuration;
    Integer timeout;
    Boolean checkInOnSuspension;

    public CheckInPolicyDTO() {
    }

    /**
     * Values are read from the entity once, here; the DTO holds these values and keeps no
     * reference to the entity.
     */
    public CheckInPolicyDTO(CheckInPolicy checkInPolicy) {
        this.pk = checkInPolicy.getPk();
        this.name = checkInPolicy.getName();
        this.releaseDelayMinutes = checkInPolicy.getReleaseDelayMinutes();
        this.bucketDuration = checkInPolicy.getBucketDuration();
        this.timeout = checkInPolicy.getTimeout();
        this.checkInOnSuspension = checkInPolicy.isCheckInOnSuspension();
    }

    public Long getPk() {
        return pk;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getReleaseDelayMinutes() {
        return releaseDelayMinutes;
    }

    public void setReleaseDelayMinutes(Integer releaseDelayMinutes) {
        this.releaseDelayMinutes = releaseDelayMinutes;
    }

    public BucketDuration getBucketDuration() {
        return bucketDuration;
    }

    public void setBucketDuration(BucketDuration bucketDuration) {
        this.bucketDuration = bucketDuration;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    /**
     * Returns the boxed value, which stays null on a DTO built with the no-argument constructor
     * until it is set or unmarshalled.
     */
    public Boolean isCheckInOnSuspension() {
        return checkInOnSuspension;
    }

    public void setCheckInOnSuspension(Boolean checkInOnSuspension) {
        this.checkInOnSuspension = checkInOnSuspension;
    }

    @Override
    public String toString() {
        // Prints all six fields, with quotes around pk and name; a null field prints as null.
        return "CheckInPolicy{" +
                "pk='" + pk + '\'' +
                "name='" + name + '\'' +
                ", bucketDuration=" + bucketDuration +
                ", releaseDelayMinutes=" + releaseDelayMinutes +
                ", timeout=" + timeout +
                ", checkInOnSuspension=" + checkInOnSuspension +
                '}';
    }
}
