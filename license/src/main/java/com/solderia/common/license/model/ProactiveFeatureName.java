/*
 * Names of proactive features; the single constant USERS uses the text "USERS", which is also its
 * toString.
 */
package com.solderia.common.license.model;

public enum ProactiveFeatureName {
    USERS("USERS");

    public String getDescription() {
        return description;
    }

    private String description;

    ProactiveFeatureName(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }

    /**
     * Scans every constant and keeps the last match. It returns null when none equals the
     * argument, which includes a null argument.
     */
    public static ProactiveFeatureName getByDescription(String description) {
        ProactiveFeatureName feature = null;
        for (ProactiveFeatureName c : ProactiveFeatureName.values())
            if (c.getDescription().equals(description)) feature = c;

        return feature;
    }

}
