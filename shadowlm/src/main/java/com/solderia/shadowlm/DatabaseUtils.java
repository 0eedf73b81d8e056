package com.solderia.shadowlm;

import javax.persistence.PersistenceException;
import javax.validation.ConstraintViolationException;

/**
 * Database helpers.
 */
public final class DatabaseUtils {

    private DatabaseUtils() {
    }

    /**
     * Never returns normally: a save that failed must fail the call. A bean validation
     * ConstraintViolationException found in the cause chain is thrown itself, so that the fault
     * carries the violation's message; any other failure rethrows the given exception.
     */
    public static void rethrowPersistenceException(PersistenceException e) {
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            if (cause instanceof ConstraintViolationException) {
                throw (ConstraintViolationException) cause;
            }
        }
        throw e;
    }
}
