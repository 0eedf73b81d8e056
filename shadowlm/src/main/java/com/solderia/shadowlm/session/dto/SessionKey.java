package com.solderia.shadowlm.session.dto;

import com.solderia.shadowlm.configuration.Feature;
import com.solderia.shadowlm.session.Session;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Identifies one consumption of a product: who (user at workstation), which process, and which
 * product version. Agents report these in reportSessions; the service also uses them as map keys,
 * so equality covers all five fields.
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class SessionKey {

    String product;
    String version;
    String user;
    String workstation;
    String processId;

    public SessionKey() {
    }

    public SessionKey(String product, String version, String user, String workstation, String processId) {
        this.product = product;
        this.version = version;
        this.user = user;
        this.workstation = workstation;
        this.processId = processId;
    }

    /**
     * No version and no process id.
     */
    public SessionKey(String product, String user, String workstation) {
        this(product, null, user, workstation, null);
    }

    /**
     * No version.
     */
    public SessionKey(String product, String user, String workstation, String processId) {
        this(product, null, user, workstation, processId);
    }

    /**
     * The key of an existing session; the same as {@link Session#getSessionKey()}.
     */
    public SessionKey(Session session) {
        this(session.getFeatureName(), session.getFeatureVersion(), session.getUser(), session.getWorkstation(), session.getProcessId());
    }

    /**
     * The same key for another feature: only the product changes to the feature's name.
     */
    public SessionKey(SessionKey sessionKey, Feature feature) {
        this(feature.getName(), sessionKey.version, sessionKey.user, sessionKey.workstation, sessionKey.processId);
    }

    public String getProduct() {
        return product;
    }

    public String getVersion() {
        return version;
    }

    public String getUser() {
        return user;
    }

    public String getWorkstation() {
        return workstation;
    }

    public String getProcessId() {
        return processId;
    }

    public UserWorkstationKey getUserWorkstationKey() {
        return new UserWorkstationKey(user, workstation);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SessionKey that = (SessionKey) o;
        return Objects.equals(product, that.product) &&
                Objects.equals(version, that.version) &&
                Objects.equals(user, that.user) &&
                Objects.equals(workstation, that.workstation) &&
                Objects.equals(processId, that.processId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(product, version, user, workstation, processId);
    }

    @Override
    public String toString() {
        return "SessionKey{" +
                "product='" + product + '\'' +
                ", version='" + version + '\'' +
                ", user='" + user + '\'' +
                ", workstation='" + workstation + '\'' +
                ", processId='" + processId + '\'' +
                '}';
    }
}
