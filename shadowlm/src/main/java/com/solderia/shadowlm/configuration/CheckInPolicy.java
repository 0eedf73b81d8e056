/*
 * A persisted, XML-mapped check-in policy holding a bucket duration, a release delay in minutes, a
 * timeout and a suspension flag. Its released method decides whether a session end time has passed
 * the release point: it adds the delay to the end time and hands the result to the bucket
 * duration's own end check. The linked Features own the association through mappedBy. Both the
 * features and the optimistic-lock version are left out of the XML.
 */
package com.solderia.shadowlm.configuration;

import java.time.LocalDateTime;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Version;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

@Entity
public class CheckInPolicy implements Policy {

    /**
     * The generated primary key appears in the XML as code. It stays null until the entity is
     * first saved.
     */
    @XmlElement(name = "code")
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    Long pk;

    /**
     * Required in the XML and limited to 128 characters by bean validation. The service looks up
     * the default policy by this name.
     */
    @XmlElement(required = true)
    @Size(max = 128, message = "Name is too long")
    String name;

    /**
     * Minutes added to a session end before the bucket check in released. A null value adds no
     * delay.
     */
    Integer releaseDelayMinutes;

    @Enumerated(EnumType.STRING)
    BucketDuration bucketDuration;

    /**
     * Only stored here. The service raises any value below 2 to 2 when it updates a policy.
     */
    Integer timeout;

    Boolean checkInOnSuspension;

    /**
     * The persistence provider increments this on each update, so a save that carries a stale
     * version fails instead of overwriting a newer row.
     */
    @XmlTransient
    @Version
    private Long version;

    @XmlTransient
    @OneToMany(mappedBy = "checkInPolicy")
    Set<Feature> features;

    /**
     * JPA and JAXB need this constructor because they create an instance first and fill its fields
     * afterwards.
     */
    public CheckInPolicy() {

    }

    public CheckInPolicy(String name, Integer releaseDelayMinutes, BucketDuration bucketDuration, Integer timeout, Boolean checkInOnSuspension) {
        this.name = name;
        this.releaseDelayMinutes = releaseDelayMinutes;
        this.bucketDuration = bucketDuration;
        this.timeout = timeout;
        this.checkInOnSuspension = checkInOnSuspension;
    }

    @Override
    public Long getPk() {
        return pk;
    }

    public void setPk(Long pk) {
        this.pk = pk;
    }

    @Override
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

    public Boolean isCheckInOnSuspension() {
        return checkInOnSuspension;
    }

    public void setCheckInOnSuspension(Boolean checkInOnSuspension) {
        this.checkInOnSuspension = checkInOnSuspension;
    }

    public Set<Feature> getFeatures() {
        return features;
    }

    public void setFeatures(Set<Feature> features) {
        this.features = features;
    }

    @Override
    public String toString() {
        return "CheckInPolicy{" +
                "pk=" + pk +
                ", name='" + name + '\'' +
                ", releaseDelayMinutes=" + releaseDelayMinutes +
                ", timeout=" + timeout +
                ", bucketDuration=" + bucketDuration +
                '}';
    }

    /**
     * Returns false when the end time is missing. Otherwise the delay is added first. For example,
     * with a 10-minute delay and HOUR buckets, an end at 13:55 becomes 14:05 and is released once
     * the clock reaches 15:00.
     */
    public boolean released(LocalDateTime endTime) {
        if (endTime == null) return false;
        if (releaseDelayMinutes != null) {
            endTime = endTime.plusMinutes(releaseDelayMinutes);
        }
        return bucketDuration.bucketEnded(endTime);
    }

}
