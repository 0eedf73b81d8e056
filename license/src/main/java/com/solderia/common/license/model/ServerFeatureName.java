/*
 * Server feature names, each tied to the exact text that toString prints and getByDescription
 * reads. The texts mix upper case, mixed case and underscores, for example Number_of_Ports next to
 * Number_Of_Unmanaged_Processes, so callers must spell them exactly.
 */
package com.solderia.common.license.model;

public enum ServerFeatureName {
    /**
     * Its text equals DomainConstants.LICENSE_TYPE_FEATURE.
     */
    LICENSE_TYPE("LICENSE_TYPE"),
    VENDORS("VENDORS"),
    USERS("USERS"),
    NUMBER_OF_PORTS("Number_of_Ports"),
    DB_FIREBIRD("DB_Firebird"),
    DB_SQL_SERVER("DB_SQL_Server"),
    DB_ORACLE("DB_Oracle"),
    DB_MYSQL("DB_MySQL"),
    PROJECTS_BILLING("Projects_Billing"),
    GROUPS_BILLING("Groups_Billing"),
    ROLES_BASED_SECURITY("Roles_Based_Security"),
    LDAP_GROUP_SYNCHRONIZATION("LDAP_Group_Synchronization"),
    ALERTS("Alerts"),
    FLEXLM_OPTION_FILE_MANAGEMENT("FLEXlm_Option_File_Management"),
    ACTIVE_AGENT_ARCGIS("Active_Agent_ARCGIS"),
    ACTIVE_AGENT_ADSKFLEX("Active_Agent_adskflex"),
    ACTIVE_AGENT_MLM("Active_Agent_MLM"),
    ACTIVE_AGENT_SW_D("Active_Agent_SW_D"),
    ACTUAL_USAGE("Actual_Usage"),
    READ_LICENSE_FILE("Read_License_File"),
    ACTIVE_SUSPEND_RESUME("Active_Suspend_Resume"),
    NUMBER_OF_UNMANAGED_PROCESSES("Number_Of_Unmanaged_Processes"),
    LICENSE_USAGE_ARCHIVE("License_Usage_Archive"),
    /**
     * Same text as DomainConstants.MULTIPLE_POOL_VENDOR_FEATURE and the one entry of
     * MULTIPLE_VALUE_FEATURES.
     */
    MULTIPLE_POOL_VENDOR("Multiple_Pool_Vendor"),
    ROUTER("Router"),
    REPORTS_SCHEDULER("Reports_Scheduler");

    public String getDescription() {
        return description;
    }

    private String description;

    ServerFeatureName(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }

    /**
     * Linear scan over all constants that keeps the last match. The match is case-sensitive, so
     * "number_of_ports" returns null, as does a null argument.
     */
    public static ServerFeatureName getByDescription(String description) {
        ServerFeatureName feature = null;
        for (ServerFeatureName c : ServerFeatureName.values())
            if (c.getDescription().equals(description)) feature = c;

        return feature;
    }
}
