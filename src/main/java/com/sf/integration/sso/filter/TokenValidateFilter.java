/*
 * Answers a validation request whose body is one Java-serialized string token. It reads the
 * string, parses it into a Token, and compares it with the copy stored in memcached under "SSO_"
 * plus its session id, the same key SSOTokenEvent writes. Success sets status 200; any failure,
 * from deserialization to mismatch, is answered with 403 and the exception message. The filter
 * never calls chain.doFilter, so each request ends here, and init must run first to load mcProxy.
 */
package com.sf.integration.sso.filter;

import com.sf.framework.mcproxy.client.MCClient;
import com.sf.integration.BeanFactory;
import com.sf.integration.sso.Token;
import com.sf.integration.sso.TokenException;
import com.sf.integration.sso.TokenValidationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TokenValidateFilter implements Filter {
	private static Log logger = LogFactory
			.getLog(TokenValidateFilter.class);

	private MCClient mcProxy;

	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		HttpServletResponse resp = (HttpServletResponse) response;
		try {
			// Only the first object in the body is read; anything after it is ignored.
			ObjectInputStream in = createTokenInputStream(
					request.getInputStream());
			Object remoteSIGN = in.readObject();
			String token = null;
			if (remoteSIGN != null) {
				token = remoteSIGN.toString();
			}
			// A body holding a serialized null gives a null token and therefore a 403.
			if (token == null) {
				throw new TokenException("token is null!");
			}
			validateToken(token);
			resp.setStatus(HttpServletResponse.SC_OK);
		} catch (TokenException e) {
			logger.debug(
					"TokenValidateServlet===TokenException:" + e.getMessage(),
					e);
			System.out.println("令牌验证失败: " + e.getMessage());
			resp.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
		} catch (Exception e) {
			logger.debug(
					"TokenValidateServlet===Exception:" + e.getMessage(), e);
			System.out.println("令牌验证失败: " + e.getMessage());
			resp.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
		}
	}

	public void init(FilterConfig filterConfig) throws ServletException {
		mcProxy = BeanFactory.getBean(BeanFactory.BEAN_CAS_MCPROXY, true);
	}

	public void destroy() {
	}

	private static ObjectInputStream createTokenInputStream(InputStream input)
			throws IOException {
		return new ObjectInputStream(input) {
			protected Class<?> resolveClass(ObjectStreamClass desc)
					throws IOException, ClassNotFoundException {
				// Any class descriptor other than String raises InvalidClassException, which the
				// generic catch turns into a 403.
				if (!String.class.getName().equals(desc.getName())) {
					throw new InvalidClassException(desc.getName(),
							"unexpected token class");
				}
				return super.resolveClass(desc);
			}
		};
	}

	/**
	 * 根据 token 的 sessionId 从缓存获取 token 对象
	 * 
	 * @param tokenSessionId
	 *            token 的 sessionId
	 * @return token，缓存中不存在时为 null
	 */
	private Token getToken(String tokenSessionId) {
		// On a cache miss this returns null, which validateToken treats as a mismatch.
		String tokenStr = (String) mcProxy.get("SSO_"+tokenSessionId);

		return tokenStr == null ? null : Token.valueOf(tokenStr);
	}

	/**
	 * 验证token是否是缓存中该session的token
	 * 
	 * @param tokenString
	 */
	private void validateToken(String tokenString) {
		if (tokenString == null) {
			throw new TokenValidationException("令牌不能为空值!");
		}

		Token token = Token.valueOf(tokenString);

		// All three ids must be present; the session id is also the cache key used below.
		if (token.getUserId() == null || token.getSessionId() == null
				|| token.getApplicationId() == null) {

			throw new TokenValidationException("令牌的 " + "userId:"
					+ token.getUserId() + "sessionId:" + token.getSessionId()
					+ "applicationId:" + token.getApplicationId() + " 不能有空值!");
		}

		Token sessionToken = getToken(token.getSessionId());
		// Matching uses Token.equals against the cached token; an entry that expired after its
		// timeout comes back null and fails here too.
		if (sessionToken == null || !sessionToken.equals(token)) {
			throw new TokenValidationException("sso token 不匹配: " + "request token: "
					+ token);
		}
	}
}
