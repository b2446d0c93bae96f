/*
 * Stand-in for the framework's user id manager, which can't be had: keeps the signed-in user's id
 * in the session under the key that AsuraValidateTicketCallback writes.
 */
package com.sf.framework.server.core.integration;

import javax.servlet.http.HttpSession;

public class C2UserIdManager {

    public static final String USER_ID_KEY = "__com.sf.framework.server.core.USER_ID_KEY__";

    private static final String USER_CODE = "USER_CODE";

    /** The session's user id as a String, or null. */
    public String getUserId(HttpSession session) {
        Object userId = session.getAttribute(USER_ID_KEY);
        return userId == null ? null : userId.toString();
    }

    /** Stores the id; an id of the form USER_CODE&lt;code&gt; is first turned into the local id. */
    public void setUserId(HttpSession session, String userId) {
        if (userId.startsWith(USER_CODE)) {
            userId = getUserIdByUserCode(userId.substring(USER_CODE.length()));
        }
        session.setAttribute(USER_ID_KEY, Long.valueOf(userId));
    }

    /** The local user id of a user code; here they are the same. */
    protected String getUserIdByUserCode(String userCode) {
        return userCode;
    }
}
