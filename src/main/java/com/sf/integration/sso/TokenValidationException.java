/*
 * Unchecked subtype of TokenException, built from a message only, so a catch of TokenException
 * also receives it.
 */
package com.sf.integration.sso;

public class TokenValidationException extends TokenException {
    private static final long serialVersionUID = -1830212263409476510L;

    public TokenValidationException(String message) {
        super(message);
    }
}
