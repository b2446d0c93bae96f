/*
 * Extends the CAS 2.0 proxy-receiving ticket validation filter with local post-login handling,
 * validation retries and localized error pages. initInternal reads init parameters through the
 * ConfigEx-aware getPropertyFromInitParams. From them it sets the validate callback, logout URL
 * and retry limit, plus an optional second ticket validator for another CAS server. After a ticket
 * validates, onSuccessfulValidation clears the session retry counter and hands the principal to
 * the callback, turning each callback failure into an error page or a redirect. After a failure,
 * onFailedValidation redirects back up to validateRetryCount times, counted in the session, then
 * shows the logout page or a built-in HTML message.
 */
package com.sf.integration.cas.filter;

import com.sf.integration.BeanFactory;
import com.sf.integration.ICASConfig;
import com.sf.integration.cas.cfgex.CASSelectorFactory;
import com.sf.integration.cas.cfgex.CASServerEx;
import com.sf.integration.cas.cfgex.ConfigEx;
import com.sf.integration.cas.cfgex.ConfigExUtil;
import com.sf.integration.cas.cfgex.ServerType;
import com.sf.integration.cas.filter.cassource.Cas20ProxyReceivingTicketValidationFilter;
import com.sf.integration.cas.filter.error.DynamicPasswordError;
import com.sf.integration.cas.filter.error.UserNotFoundError;
import com.sf.integration.cas.filter.util.ServletUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jasig.cas.client.validation.Assertion;
import org.jasig.cas.client.validation.TicketValidator;

public class Cas20ProxyReceivingTicketValidationFilterEx extends Cas20ProxyReceivingTicketValidationFilter {
	
	/**
	 * Session key holding how many retry redirects were sent after failed validations. It is
	 * removed on a successful validation.
	 */
	private static final String SESSION_CAS_RETRY_COUNT = "_CAS_RETRY_COUNT_"; //重试标识
	
	private IValidateTicketCallback validateCallback;  //认证后的回调
	
	private String logoutUrl;  //当validate失败时，系统一页重定向的url
	
	private int validateRetryCount = 3; //validate重试次数，默认为3次
	
	/**
	 * Validator for the second CAS server. It is built in initInternal only when a prefix for
	 * ServerType.OTHER reads back non-null; otherwise it stays null.
	 */
	private TicketValidator ticketValidatorEx;
	
	@Override
	protected void initInternal(FilterConfig filterConfig) throws ServletException {
		super.initInternal(filterConfig);
		
		String appName = filterConfig.getServletContext().getServletContextName();
	       // The ticket storage comes from the superclass. The memcached storage needs the web app
	       // name to prefix its cache keys.
	       if (this.proxyGrantingTicketStorage instanceof MemcachedBackedProxyGrantingTicketStorageImpl) {
	            MemcachedBackedProxyGrantingTicketStorageImpl mstorage = (MemcachedBackedProxyGrantingTicketStorageImpl)this.proxyGrantingTicketStorage;
	            mstorage.setAppName(appName);
	        }		
	    
		
		//init validate callback
		String validateCallbackClass = getPropertyFromInitParams(filterConfig, "validateCallback", null);
		if(validateCallbackClass == null){
			log.warn(new StringBuilder().append("!!! please ").append("config [CAS Validation Filter]'s validateCallback class.").toString());
		} else{
			try {
				// The named class needs a public no-argument constructor. Any failure here is only
				// logged and falls through to the default callback below.
				this.validateCallback = (IValidateTicketCallback) Class.forName(validateCallbackClass).newInstance();
			} catch (Exception e) {
				log.error(new StringBuilder().append("!!! instance ").append(validateCallbackClass)
						.append(" error.").toString());
			}
		}
		if(validateCallback == null){
			log.warn(new StringBuilder().append("!!! use default validateCallback class ").append(AsuraValidateTicketCallback.class.getName()).toString());
			this.validateCallback = new AsuraValidateTicketCallback();
		}
		
		//init logoutUrl
		this.logoutUrl = filterConfig.getInitParameter("logoutUrl");
		if(logoutUrl == null){
			// When the init parameter is absent, the value comes from the CAS config bean. It may
			// still be null, in which case showErrorPage writes the built-in message instead of
			// redirecting.
			ICASConfig config = BeanFactory.getBean(BeanFactory.BEAN_CAS_CONFIG, false);
			this.logoutUrl = config.getConfig("logoutUrl");
		}
		
		
		String _validateRetryCount = getPropertyFromInitParams(filterConfig, "validateRetryCount", "3");
		// A non-numeric value makes parseInt throw NumberFormatException, which stops filter init.
		this.validateRetryCount = Integer.parseInt(_validateRetryCount);
		

		String casServerUrlPrefix = getPropertyFromInitParams(filterConfig, "casServerUrlPrefix", null);
		String casServerUrlPrefixEx = getPropertyFromInitParams(filterConfig, "casServerUrlPrefixEx", null);

		CASServerEx casServerEx = CASSelectorFactory.getInstance().getCasServerEx();
		// Both prefixes are registered on the shared CASServerEx obtained from CASSelectorFactory.
		// The second validator is built only if the OTHER prefix then reads back non-null.
		casServerEx.setCasServerUrlPrefix(casServerUrlPrefix, casServerUrlPrefixEx);
		if ((casServerEx.getCasServerUrlPrefix(ServerType.OTHER) != null)) {
			this.ticketValidatorEx = getTicketValidator(filterConfig, "casServerUrlPrefixEx");
		}
	}
	
	@Override
	protected final String getPropertyFromInitParams(FilterConfig filterConfig, String propertyName, String defaultValue) {
		String value = super.getPropertyFromInitParams( filterConfig,  propertyName,  defaultValue);
		return ConfigEx.getConfigValue(propertyName, value, defaultValue);
	}
	
	
	@Override
	protected boolean onSuccessfulValidation(HttpServletRequest req, HttpServletResponse resp, Assertion assertion) {
		// The superclass result is kept only when the principal name is empty. Otherwise the
		// callback's result replaces it.
		boolean success = super.onSuccessfulValidation(req, resp, assertion);
		
		//login success clear retry counter, only on an existing session
        if(req instanceof HttpServletRequest)
        {
            // getSession(false) avoids creating a session just to clear the counter.
            HttpSession session = req.getSession(false);
            if(session != null){
            	session.removeAttribute(SESSION_CAS_RETRY_COUNT);
            }
        }
        
		//更新用户上下文信息
		String userName = assertion.getPrincipal().getName();
		
		// A null name also passes this check and reaches the callback.
		if(!"".equals(userName)){
			ValidateAttribute attribute = new ValidateAttribute();
			// Only an attribute equal to the String "true" sets a flag. A missing attribute gives
			// false.
			attribute.setDynamicPassCheck("true".equals(assertion.getPrincipal().getAttributes().get("dynamicPassCheck")));
			attribute.setBlackList("true".equals(assertion.getPrincipal().getAttributes().get("blackList")));
			
			Locale locale = ServletUtil.getLocale(req);
			
			try {
				// Each error type gets its own response. UserNotFoundError writes the localized
				// not-in-system page. DynamicPasswordError redirects to the CAS dynamic password
				// page. Anything else writes the exception text. All three leave success false.
				success = this.validateCallback.onSuccessfulValidation(req, resp, userName, locale, attribute);
			} catch (UserNotFoundError e) {
				log.error("validate callback error.", e);
				onLocalUserError(req, resp);
				success = false;
			} catch (DynamicPasswordError e) {
				log.error("validate callback error.", e);
				onRequiredDynamicPasswordError(req, resp);
				success = false;
			} catch(Exception e){
				log.error("validate callback error.", e);
				onOtherError(req, resp, e.getMessage() != null ? e.getMessage() : e.toString());
				success = false;
			}
		}
		return success;
	}
	


	/**
	 * Returns true once a retry redirect has been sent. Returns false after the error page or
	 * logout redirect has been produced.
	 */
	protected boolean onFailedValidation(HttpServletRequest req, HttpServletResponse resp) {
		//尝试重新登录
		if(this.retryValidate(req, resp)){
			return true;
		}
		//重定向到退出页面
		showErrorPage(req, resp);
		return false;
	}
	
    protected String getServerName(HttpServletRequest request)
    {
		 return ConfigExUtil.getServerName(request);
    }
	
	@Override
	protected TicketValidator getTicketValidator(HttpServletRequest request) {
        // Requests the selector marks DEFAULT use the superclass validator. Any other type gets
        // ticketValidatorEx, which is null when no OTHER prefix was configured.
        ServerType serverType = CASSelectorFactory.getInstance().getSelector().getServerType(request);
        if (serverType == ServerType.DEFAULT) {
                return super.getTicketValidator(request);
        }
        return ticketValidatorEx;
    }
	
	
	

	private void showErrorPage(HttpServletRequest req, HttpServletResponse resp){
		Locale locale = ServletUtil.getLocale(req);
		//显示特定的错误页面
		if(logoutUrl != null){
			try {
				String url = logoutUrl;
				if(locale != null){
					// The locale travels as query parameters. A logoutUrl without '?' and locale
					// en_US gets ?language=en&country=US&variant= appended; a URL already holding
					// '?' gets & instead.
					url = (url.contains("?")) ? url + "&" : url + "?";
					url = url + "language=" + locale.getLanguage() + "&country=" + locale.getCountry() + "&variant=" + locale.getVariant();
				}
				HttpSession session = req.getSession();
				session.invalidate();
				
				resp.sendRedirect(url);
				

				log.info("validate user error, redirect to: " + url);
				return;
			} catch (IOException e) {
				log.error("redirect to url error: " + logoutUrl, e);
			}
		}
		
		// The map key is language_country. A null locale, or one not in the map such as fr_FR or a
		// bare en (key en_), falls back to the zh_CN bytes.
		String localeStr = (locale == null) ? "zh_CN" : locale.getLanguage() + "_" + locale.getCountry();
		byte[] res = userLoginErrorMsg.get(localeStr);
		if(res == null){
			res = userLoginErrorMsg.get("zh_CN");
		}
		try {
			resp.getOutputStream().write(res);
			HttpSession session = req.getSession(false);
			if(session != null){
				session.invalidate();
			}
		} catch (IOException e) {
			log.error("validate error.", e);
		}
	}
	

	
	private boolean retryValidate(HttpServletRequest request, HttpServletResponse response){
		// getSession() creates a session if needed, so the counter persists across the retry
		// redirects.
		HttpSession session = request.getSession();
		 Integer retry = (Integer) session.getAttribute(SESSION_CAS_RETRY_COUNT);
	     if (retry == null)  retry = 0;

	     // With the default limit 3, failures one to three store counts 1, 2 and 3 and redirect.
	     // The fourth failure reads 3, fails this test and returns false.
	     if (retry < this.validateRetryCount)
	     {
	    	 String url = constructServiceUrl(request, response);
	    	 try {
	    		 // The count is stored before redirecting. If sendRedirect throws IOException, the
	    		 // error is logged and the method returns false with the count already raised.
	    		 session.setAttribute(SESSION_CAS_RETRY_COUNT, retry + 1);
				response.sendRedirect(url);
				return true;
			} catch (IOException e) {
				log.error("redirect error: " + url, e);
			}
	     }
	     
	     return false;
	}
	
	private void onLocalUserError(HttpServletRequest req, HttpServletResponse resp){
		 Locale locale = ServletUtil.getLocale(req);
			
		 // Uses the same locale key and zh_CN fallback as showErrorPage, but with the
		 // not-in-system messages.
		 String localeStr = (locale == null) ? "zh_CN" : locale.getLanguage() + "_" + locale.getCountry();
		 
		 byte[] res = userNotInSystemMsg.get(localeStr);
		 if(res == null){
			 res = userNotInSystemMsg.get("zh_CN");
		 }
		 try {
			resp.getOutputStream().write(res);
			HttpSession session = req.getSession(false);
	        if (session != null) {
	        	session.invalidate();
	        }
		} catch (IOException e) {
			log.error("on local user error.", e);
		}
	}
	/**
	 * 要求动态密码验证
	 * @param req
	 * @param resp
	 */
	private void onRequiredDynamicPasswordError(HttpServletRequest req, HttpServletResponse resp){
		try {
			// The session is dropped before redirecting, so no session state from this rejected
			// login is kept.
			HttpSession session = req.getSession(false);
	        if (session != null) {
	        	session.invalidate();
	        }
	        
			String casServerUrlPrefix = ConfigExUtil.getCasServerUrlPrefix(req);
			// Appends a slash when missing, so prefixes ending in cas and cas/ both lead to
			// cas/dyncardpassword.
			if(!casServerUrlPrefix.endsWith("/")){
				casServerUrlPrefix = casServerUrlPrefix + "/";
			}
			// The service parameter is getRequestURL, which leaves out the query string.
			String url = casServerUrlPrefix + "dyncardpassword?service=" + req.getRequestURL();
			resp.sendRedirect(url);
		} catch (Exception e) {
			log.error("on require dynamic password error.", e);
		}
	}
	
	private void onOtherError(HttpServletRequest req, HttpServletResponse resp, String error){
		try {
			// getBytes() with no argument uses the platform default charset, unlike the UTF-8
			// pages below.
			resp.getOutputStream().write(error.getBytes());
			HttpSession session = req.getSession(false);
	        if (session != null) {
	        	session.invalidate();
	        }
		} catch (IOException e) {
			log.error("on local user error.", e);
		}
	}
	
	private static Map<String, byte[]> userLoginErrorMsg;
	private static Map<String, byte[]> userNotInSystemMsg;
	
	static{
		// Both message tables are built once, when the class loads. An encoding failure becomes a
		// RuntimeException, which aborts class initialization.
		userLoginErrorMsg = initUserLoginErrorMsgLocal();
		
		userNotInSystemMsg = initUserNotInSystemMsgLocal();
	}
	
	private static Map<String, byte[]> initUserLoginErrorMsgLocal(){
		Map<String, byte[]> map = new HashMap<String, byte[]>();
		
		String s1 = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n"
				+ "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n"
				+ "<head>\n"
				+ "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n"
				+ "</head>\n";
		String s2 = "\n</html>";
		try {
			String s = s1 + "您提供的凭证有误。请登录！" + s2;
			// Each value is a complete HTML page encoded as UTF-8 to match its meta charset, and
			// it is written to the response unchanged.
			map.put("zh_CN", s.getBytes("utf8"));
			
			s = s1 + "您提供的凭证有误。请登录！" + s2;
			map.put("zh_TW", s.getBytes("utf8"));
			
			s = s1 + "The credentials you provided cannot be determined to be authentic.Please login!" + s2;
			map.put("en_US", s.getBytes("utf8"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		return map;
	}
	
	
	private static Map<String, byte[]> initUserNotInSystemMsgLocal(){
		Map<String, byte[]> map = new HashMap<String, byte[]>();
		
		String s1 = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n"
				+ "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n"
				+ "<head>\n"
				+ "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n"
				+ "</head>\n";
		String s2 = "\n</html>";
		try {
			// Keys zh_CN, zh_TW and en_US match the language_country strings built in
			// onLocalUserError.
			String s = s1 + "本地系统没有开通用户的权限，请联系系统管理员！" + s2;
			map.put("zh_CN", s.getBytes("utf8"));
			
			s = s1 + "本地系統沒有開通用戶的權限，請聯繫系統管理員！" + s2;
			map.put("zh_TW", s.getBytes("utf8"));
			
			s = s1 + "The local system does not open the user's permission, please contact your system administrator!" + s2;
			map.put("en_US", s.getBytes("utf8"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		return map;
	}
	
	
}
