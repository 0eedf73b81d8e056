/*
 * Holds a user and workstation pair, as built by SessionKey.getUserWorkstationKey, and compares
 * and hashes by both strings, so two keys made separately for the same pair find the same map
 * entry.
 */
package com.solderia.shadowlm.session.dto;

import java.util.Objects;

/**
 * A user at a workstation. Used as a map key, so equality covers both fields.
 */
public class UserWorkstationKey {

    String user;
    String workstation;

    public UserWorkstationKey(String user, String workstation) {
        this.user = user;
        this.workstation = workstation;
    }

    public String getUser() {
        return user;
    }

    public String getWorkstation() {
        return workstation;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserWorkstationKey that = (UserWorkstationKey) o;
        // Objects.equals accepts nulls, so two keys that both lack a workstation are equal.
        return Objects.equals(user, that.user) &&
                Objects.equals(workstation, that.workstation);
    }

    @Override
    public int hashCode() {
        return Objects.hash(user, workstation);
    }

    @Override
    public String toString() {
        return user + "@" + workstation;
    }
}
