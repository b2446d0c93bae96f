/*
 * Saves each newly created SSO token in memcached under "SSO_" plus its session id, the key that
 * TokenValidateFilter later reads.
 */
package com.sf.integration.sso.filter;

import com.sf.framework.mcproxy.client.MCClient;
import com.sf.integration.sso.Token;
import com.sf.integration.sso.generate.IGenerateTokenEvent;
import com.sf.integration.sso.generate.TokenUrlRewriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SSOTokenEvent implements IGenerateTokenEvent {
	private static Log logger = LogFactory.getLog(SSOTokenEvent.class);
	private MCClient mcProxy;
	/**
	 * Expiry passed to set: 3 * 60 * 60 = 10800.
	 */
	private int tokenTimeout = 3 * 60 * 60;

	public SSOTokenEvent() {
		TokenUrlRewriter.setTokenEvent(this);
	}

	public void onCreate(Token token) {
		String key = "SSO_" + token.getSessionId();
		try {
			// mcProxy must be injected first; a null proxy or a cache error is only logged, never
			// rethrown.
			mcProxy.set(key, tokenTimeout, token.toString());
		} catch (Exception e) {
			logger.error("put token to memcached error.", e);
		}
	}
	
	public void setMcProxy(MCClient mcProxy) {
		this.mcProxy = mcProxy;
	}

	public void setTokenTimeout(int tokenTimeout) {
		this.tokenTimeout = tokenTimeout;
	}

}
