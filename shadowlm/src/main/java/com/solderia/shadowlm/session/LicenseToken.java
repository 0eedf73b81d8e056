/*
 * Stores one license token per row, each tied to a feature name, so counting rows with a given
 * name gives the tokens currently held for it. Sessions link to a token either through a foreign
 * key or by keeping its generated key, and the only identity a token has is that key.
 */
package com.solderia.shadowlm.session;

import java.util.Objects;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

@Entity
public class LicenseToken {

    @Id
    @GeneratedValue(strategy= GenerationType.IDENTITY)
    Long pk;

    String featureName;

    public LicenseToken() {
    }

    public LicenseToken(String featureName) {
        this.featureName = featureName;
    }

    public Long getPk() {
        return pk;
    }

    public void setPk(Long pk) {
        this.pk = pk;
    }

    public void setFeatureName(String featureName) {
        this.featureName = featureName;
    }

    public String getFeatureName() {
        return featureName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LicenseToken that = (LicenseToken) o;
        // Equality uses only the generated key. Two unsaved tokens, both with a null key,
        // therefore compare equal, and a token's hash code changes once saving assigns its key.
        return Objects.equals(pk, that.pk);
    }

    @Override
    public int hashCode() {
        return Objects.hash(pk);
    }

    @Override
    public String toString() {
        return "LicenseToken{" +
                "pk='" + pk + '\'' +
                ", featureName='" + featureName + '\'' +
                '}';
    }
}
