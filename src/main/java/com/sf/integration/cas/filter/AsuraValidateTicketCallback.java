/*
 * Default validate-ticket callback. After CAS accepts a ticket, it resolves the username to a
 * local user id and stores that id in the session. It then stores the request locale in the
 * session and in a cookie.
 */
package com.sf.integration.cas.filter;

import com.sf.integration.BeanFactory;
import com.sf.integration.cas.dao.ICASUserDao;
import com.sf.integration.cas.filter.error.DynamicPasswordError;
import com.sf.integration.cas.filter.error.UserNotFoundError;

import java.util.Locale;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AsuraValidateTicketCallback implements IValidateTicketCallback {

	/**
	 * Fetched once, when the callback is constructed. The filter builds one instance during its
	 * init.
	 */
	private ICASUserDao userDao = BeanFactory.getBean(BeanFactory.BEAN_CAS_USER_DAO, true);

	@Override
	public boolean onSuccessfulValidation(HttpServletRequest req, HttpServletResponse resp, String userName,
			Locale locale, ValidateAttribute attribute) throws UserNotFoundError, DynamicPasswordError {
		setUserContext(req, resp, userName);

		setContextLocale(req, resp, locale);
		return true;
	}

	private void setUserContext(HttpServletRequest req, HttpServletResponse resp, String userName)
			throws UserNotFoundError {
		// The catch also wraps the not-found error thrown inside this try. So a null id and any
		// DAO exception both reach the caller as UserNotFoundError with the same message.
		try {
			Long userId = userDao.getUserId(userName);
			if (userId == null) {
				throw new UserNotFoundError(new StringBuilder("can't find user [").append(userName)
						.append("] in system.").toString());
			}
			req.getSession().setAttribute("__com.sf.framework.server.core.USER_ID_KEY__", userId);
		} catch (Exception e) {
			throw new UserNotFoundError(new StringBuilder("can't find user [").append(userName).append("] in system.")
					.toString(), e);
		}
	}

	private void setContextLocale(HttpServletRequest req, HttpServletResponse resp, Locale locale) {
		// A null locale leaves both the session and the cookie untouched.
		if (locale != null) {
			req.getSession().setAttribute("__com.sf.framework.server.core.LOCALE_KEY__", locale);
			Cookie cookie = new Cookie("locale", locale.toString());
			// Servlet cookie age is in seconds, so the locale cookie lasts 60000 seconds, about
			// 16.7 hours. Path / shares it with the whole host.
			cookie.setMaxAge(60000);
			cookie.setPath("/");
			resp.addCookie(cookie);
		}
	}
}
