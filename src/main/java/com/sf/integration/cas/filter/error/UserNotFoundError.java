/*
 * Checked exception built from a message and, optionally, a cause. The validation callback's
 * onSuccessfulValidation declares it.
 */
package com.sf.integration.cas.filter.error;

public class UserNotFoundError extends Exception {
    private static final long serialVersionUID = -4625178046474432127L;

    public UserNotFoundError(String message) {
        super(message);
    }

    public UserNotFoundError(String message, Throwable cause) {
        super(message, cause);
    }
}
