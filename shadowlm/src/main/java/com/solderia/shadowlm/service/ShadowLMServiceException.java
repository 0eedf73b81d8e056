package com.solderia.shadowlm.service;

import javax.persistence.RollbackException;
import javax.validation.ConstraintViolationException;
import javax.xml.ws.WebFault;

import org.springframework.transaction.TransactionSystemException;

@WebFault
public class ShadowLMServiceException extends Exception {

    public ShadowLMServiceException() {
    }

    public ShadowLMServiceException(String message) {
        super(message);
    }

    public ShadowLMServiceException(Exception exception) {
        // Both the message and the cause come from the unwrapped exception, so callers see the
        // underlying persistence or validation error, not the Spring transaction wrapper.
        super(toMessage(unwrap(exception)), unwrap(exception));
    }

    public ShadowLMServiceException(String message, Throwable throwable) {
        super(message, throwable);
    }

    /**
     * Strips at most one TransactionSystemException layer and then at most one RollbackException
     * layer that has a cause, in that order. Any deeper nesting is returned as is.
     */
    private static Throwable unwrap(Throwable t) {
        if (t instanceof TransactionSystemException) {
            t = t.getCause();
        }
        if (t instanceof RollbackException && t.getCause() != null) {
            t = t.getCause();
        }
        return t;
    }

    private static String toMessage(Throwable t) {
        if (t instanceof ConstraintViolationException) {
            // Only the first violation's message is reported. Any other violations stay reachable
            // through the cause.
            return ((ConstraintViolationException) t).getConstraintViolations().iterator().next().getMessage();
        }
        // Falls back to the class name so the fault message is never null.
        return t.getMessage() == null ? t.getClass().getName() : t.getMessage();
    }
}
