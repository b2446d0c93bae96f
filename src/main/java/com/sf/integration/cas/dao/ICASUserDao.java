/*
 * Contract for looking up a local user id from a CAS username, and a user code from that id.
 */
package com.sf.integration.cas.dao;

public interface ICASUserDao {
	Long getUserId(String username);

	String getUserCode(long userid);
}
