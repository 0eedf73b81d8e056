/*
 * Carries one nullable Long, configurationLastModified, that callers read and write through a
 * plain getter and setter with no checks.
 */
package com.solderia.shadowlm.heartbeat.dto;

public class HeartbeatResponse {
    Long configurationLastModified;

    public Long getConfigurationLastModified() {
        return configurationLastModified;
    }

    public void setConfigurationLastModified(Long configurationLastModified) {
        this.configurationLastModified = configurationLastModified;
    }
}
