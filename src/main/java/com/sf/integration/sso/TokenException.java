/*
 * Unchecked base exception for SSO token problems, built from a message only.
 */
package com.sf.integration.sso;

public class TokenException extends RuntimeException {
    private static final long serialVersionUID = 3902165581744186623L;

    public TokenException(String message) {
        super(message);
    }
}
