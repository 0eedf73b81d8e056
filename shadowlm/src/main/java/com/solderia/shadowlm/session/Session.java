/*
 * Persists one license checkout: who took a feature (user, workstation, process id), how the
 * license is counted, its status and times, and the tokens it holds. The service creates it
 * through the full constructor, which stamps the start time and OPEN. The service then moves it to
 * SCHEDULED_FOR_RELEASE and CLOSED using the status and end setters. The primary token is linked
 * by a many-to-one foreign key. Extra tokens are linked only as key numbers in a collection table,
 * so the database does not tie them to token rows. Equality uses the natural identity of the
 * checkout, not the generated key.
 */
package com.solderia.shadowlm.session;

import com.solderia.shadowlm.configuration.LicenseConsumedBy;
import com.solderia.shadowlm.session.dto.SessionKey;

import java.text.DateFormat;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Version;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

@Entity
public class Session {

    @Id
    @GeneratedValue(strategy= GenerationType.IDENTITY)
    Long pk;

    String user;

    String workstation;

    String processId;

    /**
     * Stored as the constant's name, so renaming an enum constant stops existing rows from
     * loading. The same applies to status below.
     */
    @Enumerated(EnumType.STRING)
    LicenseConsumedBy licenseType;

    @Enumerated(EnumType.STRING)
    SessionStatus status;

    String featureName;

    String featureVersion;

    String featureVendor;

    @Temporal(TemporalType.TIMESTAMP)
    Calendar start;

    /**
     * Stays null while the session is open. It is stamped when the session is scheduled for
     * release or closed, and cleared again if it is put back to OPEN.
     */
    @Temporal(TemporalType.TIMESTAMP)
    Calendar end;

    /**
     * Set only when the session is scheduled for release, copied from the caller's object.
     */
    String bucketName;

    /**
     * The PERSIST cascade lets saving a new session also insert an unsaved token. NotFound IGNORE
     * makes a key that points to a deleted token row load as null instead of raising an error.
     */
    @ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.PERSIST)
    @JoinColumn(name = "fk_license_token")
    @NotFound(action = NotFoundAction.IGNORE)
    LicenseToken licenseToken;

    /**
     * Holds token keys, not token objects, so the orphan-delete query has to test membership by
     * key. The getter returns the live set, which closeSession clears in place, and the setter
     * replaces the whole set.
     */
    @ElementCollection(fetch = FetchType.LAZY)
    @CollectionTable(name = "additional_license_tokens", joinColumns = @JoinColumn(name = "session_id"))
    @Column(name = "license_token_pk")
    @NotFound(action = NotFoundAction.IGNORE)
    private Set<Long> additionalLicenseTokens = new HashSet<>();

    /**
     * Optimistic-lock counter raised on each update, so saving from a stale copy fails instead of
     * overwriting newer data. It is also left out of XML binding.
     */
    @Version
    @XmlTransient
    Long version;

    public Session() {
    }

    /**
     * The arguments start with name, vendor and version, which differs from the field order. Start
     * is the current time in the default zone and status is OPEN. End and bucket stay null, and
     * the extra-token set stays empty.
     */
    public Session(String featureName, String featureVendor, String featureVersion, String user, String workstation, String processId, LicenseConsumedBy licenseType, LicenseToken licenseToken) {
        this.user = user;
        this.workstation = workstation;
        this.featureName = featureName;
        this.featureVendor = featureVendor;
        this.featureVersion = featureVersion;
        this.processId = processId;
        this.start = Calendar.getInstance();
        this.status = SessionStatus.OPEN;
        this.licenseType = licenseType;
        this.licenseToken = licenseToken;
    }

    public Long getPk() {
        return pk;
    }

    public Calendar getStart() {
        return start;
    }

    public void setStart(Calendar start) {
        this.start = start;
    }

    public Calendar getEnd() {
        return end;
    }

    /**
     * Converts through the calendar's own zone and then drops the zone. End must be a
     * GregorianCalendar, or the cast fails.
     */
    public LocalDateTime getEndAsLocal() {
        return end == null ? null : ((GregorianCalendar) end).toZonedDateTime().toLocalDateTime();
    }

    public void setEnd(Calendar end) {
        this.end = end;
    }

    public String getUser() {
        return user;
    }

    public String getWorkstation() {
        return workstation;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setWorkstation(String workstation) {
        this.workstation = workstation;
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public SessionStatus getStatus() {
        return status;
    }

    public void setStatus(SessionStatus status) {
        this.status = status;
    }

    public String getFeatureName() {
        return featureName;
    }

    public void setFeatureName(String featureName) {
        this.featureName = featureName;
    }

    public String getFeatureVendor() {
        return featureVendor;
    }

    public void setFeatureVendor(String featureVendor) {
        this.featureVendor = featureVendor;
    }

    public String getFeatureVersion() {
        return featureVersion;
    }

    public void setFeatureVersion(String featureVersion) {
        this.featureVersion = featureVersion;
    }

    public LicenseToken getLicenseToken() {
        return licenseToken;
    }

    public void setLicenseToken(LicenseToken licenseToken) {
        this.licenseToken = licenseToken;
    }

    public Set<Long> getAdditionalLicenseTokens() {
        return additionalLicenseTokens;
    }

    public void setAdditionalLicenseTokens(Set<Long> additionalLicenseTokens) {
        this.additionalLicenseTokens = additionalLicenseTokens;
    }

    public LicenseConsumedBy getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(LicenseConsumedBy licenseType) {
        this.licenseType = licenseType;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    /**
     * The arguments must not be null. A null stored user or workstation simply gives false.
     */
    public boolean belongsTo(String user, String workstation){
        return user.equals(getUser()) && workstation.equals(getWorkstation());
    }

    public boolean belongsToUser(String user){
        return user.equals(getUser());
    }

    /**
     * Both checks need a non-null status, which the full constructor sets to OPEN.
     */
    public boolean isScheduledForRelease(){
        return status.equals(SessionStatus.SCHEDULED_FOR_RELEASE);
    }

    public boolean isOpen(){
        return status.equals(SessionStatus.OPEN);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Session session = (Session) o;
        // Compares user, workstation, process id, version, license type and start, with the
        // feature name compared ignoring case. Key, vendor, status, end and tokens are left out,
        // so a reloaded or edited row stays equal. A null feature name makes two distinct
        // instances unequal even when every other field matches.
        return
                Objects.equals(user, session.user) &&
                Objects.equals(workstation, session.workstation) &&
                Objects.equals(processId, session.processId) &&
                (featureName != null && featureName.equalsIgnoreCase(session.featureName)) &&
                Objects.equals(featureVersion, session.featureVersion) &&
                Objects.equals(licenseType, session.licenseType) &&
                Objects.equals(start, session.start);
    }

    @Override
    public int hashCode() {
        // Lowercases the feature name with the root locale, so names that are equal ignoring case,
        // such as CAD and cad, get the same hash code, as equals requires.
        return Objects.hash(user, workstation, processId, featureName == null ? null : featureName.toLowerCase(Locale.ROOT), featureVersion, licenseType, start);
    }



    @Override
    public String toString() {
        // Dates are printed in the default locale's date-time format, and the primary token
        // through its own toString.
        return "Session{" +
                "pk=" + pk +
                ", featureName=" + featureName +
                ", featureVendor=" + featureVendor +
                ", featureVersion=" + featureVersion +
                ", licenseType=" + licenseType +
                ", workstation=" + workstation +
                ", user=" + user +
                ", processId=" + processId +
                ", status=" + status +
                ", start=" + (null == start ? "null" : DateFormat.getDateTimeInstance().format(start.getTime())) +
                ", end=" + (null == end ? "null" : DateFormat.getDateTimeInstance().format(end.getTime())) +
                ", version=" + version +
                ", licenseToken=" + licenseToken +
                '}';
    }

    /**
     * Packs the feature name and version with user, workstation and process id. Status, times and
     * tokens are not part of the key.
     */
    public SessionKey getSessionKey() {
        return new SessionKey(featureName, featureVersion, user, workstation, processId);
    }
}
