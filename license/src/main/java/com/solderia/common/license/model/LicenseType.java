/*
 * License editions, each with a display text that toString returns and getByDescription turns back
 * into the constant.
 */
package com.solderia.common.license.model;

public enum LicenseType {
    EVALUATION("Evaluation"), LIGHT("Light"), SINGLE_VENDOR("SingleVendor"), PRO("Pro"),
    ENTERPRISE("Enterprise"), ACADEMIC("Academic"), LEGACY("Legacy"), NOT_LICENSED("NotLicensed");

    private String description;

    private LicenseType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return description;
    }

    /**
     * Exact, case-sensitive match on that text: "pro" or a null argument gives null rather than
     * PRO.
     */
    public static LicenseType getByDescription(String description) {
        for (LicenseType type: values()) {
            if (type.getDescription().equals(description)) {
                return type;
            }
        }

        return null;
    }
}
