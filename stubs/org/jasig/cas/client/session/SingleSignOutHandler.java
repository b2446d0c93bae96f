/*
 * Replaces cas-client-core's SingleSignOutHandler (this build puts it before the jar on the
 * classpath): SSOAuthenticationFilter reads the static logoutSession map that the published class
 * lacks. It keeps the members that the jar's SingleSignOutFilter and
 * SingleSignOutHttpSessionListener call. On CAS's logout request it takes the CAS assertion from the
 * ticket's session and notes the session's id in logoutSession, leaving the session alive so that
 * SSOAuthenticationFilter answers its next request.
 */
package org.jasig.cas.client.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jasig.cas.client.util.CommonUtils;
import org.jasig.cas.client.util.XmlUtils;

public final class SingleSignOutHandler {

    /** Ids of the sessions that CAS logged out, until their next request. */
    public static final Map<String, Long> logoutSession = new ConcurrentHashMap<String, Long>();

    private SessionMappingStorage sessionMappingStorage = new HashMapBackedSessionMappingStorage();
    private String artifactParameterName = "ticket";
    private String logoutParameterName = "logoutRequest";

    public void setSessionMappingStorage(SessionMappingStorage storage) {
        this.sessionMappingStorage = storage;
    }

    public SessionMappingStorage getSessionMappingStorage() {
        return sessionMappingStorage;
    }

    public void setArtifactParameterName(String name) {
        this.artifactParameterName = name;
    }

    public void setLogoutParameterName(String name) {
        this.logoutParameterName = name;
    }

    public void init() {
        CommonUtils.assertNotNull(artifactParameterName, "artifactParameterName cannot be null.");
        CommonUtils.assertNotNull(logoutParameterName, "logoutParameterName cannot be null.");
        CommonUtils.assertNotNull(sessionMappingStorage, "sessionMappingStorage cannot be null.");
    }

    public boolean isTokenRequest(HttpServletRequest request) {
        return CommonUtils.isNotBlank(CommonUtils.safeGetParameter(request, artifactParameterName));
    }

    public boolean isLogoutRequest(HttpServletRequest request) {
        return "POST".equals(request.getMethod())
                && CommonUtils.isNotBlank(CommonUtils.safeGetParameter(request, logoutParameterName));
    }

    /** Maps the request's ticket to its session, replacing the session's earlier mapping. */
    public void recordSession(HttpServletRequest request) {
        HttpSession session = request.getSession(true);
        sessionMappingStorage.removeBySessionById(session.getId());
        sessionMappingStorage.addSessionById(
                CommonUtils.safeGetParameter(request, artifactParameterName), session);
    }

    /** Logs out the session of the ticket named in CAS's logout request. */
    public void destroySession(HttpServletRequest request) {
        String ticket = XmlUtils.getTextForElement(
                CommonUtils.safeGetParameter(request, logoutParameterName), "SessionIndex");
        if (CommonUtils.isBlank(ticket)) {
            return;
        }
        HttpSession session = sessionMappingStorage.removeSessionByMappingId(ticket);
        if (session != null) {
            try {
                // cas-client-core invalidates the session at this point. This stub only drops the
                // assertion and records the session id.
                session.removeAttribute("_const_cas_assertion_");
                logoutSession.put(session.getId(), System.currentTimeMillis());
            } catch (IllegalStateException e) {
                // the session has already ended
            }
        }
    }
}
