/*
 * Lifecycle of a session, saved by constant name, so renaming a constant affects stored rows.
 */
package com.solderia.shadowlm.session;

public enum SessionStatus {
    OPEN,
    SCHEDULED_FOR_RELEASE,
    CLOSED
}
