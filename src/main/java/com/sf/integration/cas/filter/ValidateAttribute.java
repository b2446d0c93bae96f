/*
 * Holds two boolean flags, a dynamic password check and a blacklist flag, with plain getters and
 * setters; both default to false.
 */
package com.sf.integration.cas.filter;

public class ValidateAttribute {
  
  private boolean dynamicPassCheck;
  
  private boolean blackList;

  public boolean isDynamicPassCheck() {
    return dynamicPassCheck;
  }

  public void setDynamicPassCheck(boolean dynamicPassCheck) {
    this.dynamicPassCheck = dynamicPassCheck;
  }

  public boolean isBlackList() {
    return blackList;
  }

  public void setBlackList(boolean blackList) {
    this.blackList = blackList;
  }
  
}
