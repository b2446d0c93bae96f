/*
 * DEFAULT picks primary values in CASServerEx; OTHER picks the Ex alternates.
 */
package com.sf.integration.cas.cfgex;

public enum ServerType {
    DEFAULT, OTHER
}
