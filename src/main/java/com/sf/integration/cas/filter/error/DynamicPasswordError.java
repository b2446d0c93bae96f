/*
 * Checked exception with only a default constructor and no message.
 */
package com.sf.integration.cas.filter.error;

public class DynamicPasswordError extends Exception {
    private static final long serialVersionUID = 9208695388452221391L;
}
