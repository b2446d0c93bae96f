/*
 * Extends the CAS authentication filter with extra ways to let a request through. At init it reads
 * filter parameters through ConfigEx, sets up an SSO TokenFilter only when sso.xml is found and a
 * user DAO bean exists, and passes login URL and server name settings to the CASServerEx from
 * CASSelectorFactory. For each request, beforeRedirect tries in order: a safe-URL pass-through, a
 * CASTGC parameter redirect, an SSO token or cached login, a single-sign-out check, and the static
 * enableCAS switch. The first step that answers the request returns true; false is returned only
 * when none applies.
 */
package com.sf.integration.cas.filter;

import com.sf.framework.mcproxy.client.MCClient;
import com.sf.integration.BeanFactory;
import com.sf.integration.CASConfigImpl;
import com.sf.integration.cas.cfgex.CASSelectorFactory;
import com.sf.integration.cas.cfgex.CASServerEx;
import com.sf.integration.cas.cfgex.ConfigEx;
import com.sf.integration.cas.cfgex.ConfigExUtil;
import com.sf.integration.cas.dao.ICASUserDao;
import com.sf.integration.cas.filter.cassource.AuthenticationFilter;
import com.sf.integration.cas.filter.util.ServletUtil;
import com.sf.integration.sso.ConfigFactory;
import com.sf.integration.sso.Token;
import com.sf.integration.sso.access.TokenFilter;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jasig.cas.client.session.SingleSignOutHandler;
import org.jasig.cas.client.validation.AssertionImpl;

/**
 * 自定义过滤器
 * 功能：
 * <li>1.接收sso token，解析token，设置cas authorization卡</li>
 * <li>2.支持首登域名CASTGC写入Cookie, 控制cookie写入domain</li>
 * <li>3.支持自定义服务端CAS client配置， 见 com.sf.integration.cas.cfgex包</li>
 *
 */
public class SSOAuthenticationFilter extends AuthenticationFilter {

  private static Log logger = LogFactory.getLog(SSOAuthenticationFilter.class);

  /**
   * 首登域名 登陆cookie值
   */
  private final static String CASTGC_TAG = "CASTGC";

  /**
   * 首登域名 登陆cookie 路径
   */
  private final static String CAS_COOKIE_PATH = "/cas";

  /**
   * 首登域名cookie的domain设置
   */
  private String casCookieDomain;

  private Filter tokenFilter;

  private ICASUserDao userDao;

  /**
   * 不用进行cas拦截的路径
   */
  private Set<String> safeUrls;

  /**
   * Held as Object and cast to MCClient in ssoTokenFilter; when non-null it caches user codes
   * under keys built from appName and the session id.
   */
  private Object mcProxy;

  /**
   * Expiry passed with each cache write: 3 * 3600 = 10800.
   */
  private int tokenTimeout = 3 * 3600;

  private String appName;

  /**
   * Static and public, so one switch covers every instance; when false, requests that get past the
   * earlier checks receive an assertion with an empty user name.
   */
  public static boolean enableCAS = true;

  @Override
  protected void initInternal(FilterConfig filterConfig) throws ServletException {
    super.initInternal(filterConfig);
    this.appName = filterConfig.getServletContext().getServletContextName();
    // 不存在sso配置届时就不使用sso配置
    try {
      // SSO support is set up only when sso.xml is found in WEB-INF or through CASConfigImpl;
      // otherwise userDao stays null and beforeRedirect skips the token step.
      if (filterConfig.getServletContext().getResource("/WEB-INF/sso.xml") != null
              || CASConfigImpl.existsFile("sso.xml")) {
        this.userDao = BeanFactory.getBean(BeanFactory.BEAN_CAS_USER_DAO, false);
        this.mcProxy = BeanFactory.getBean(BeanFactory.BEAN_CAS_MCPROXY, false);
        // ssoTokenFilter calls tokenFilter, and it is only reached when userDao is non-null, so
        // both are set together here.
        if (userDao != null) {
          tokenFilter = new TokenFilter();
          tokenFilter.init(filterConfig);
        }
      }
    } catch (Exception e) {
      if (logger.isDebugEnabled()) {
        logger.debug("init SSOAuthenticationFilter error.", e);
      }
      // Any init failure turns the token path off by clearing userDao.
      this.userDao = null;
    }

    this.safeUrls = new HashSet<String>();
    String url = getPropertyFromInitParams(filterConfig, "safeUrls", null);
    if (url != null) {
      // One entry per line, trimmed, blank lines dropped; entries are matched exactly against the
      // servlet path, so "/health" matches only that path.
      String[] urls = url.split("\n");
      for (String s : urls) {
        s = s.trim();
        if (!"".equals(s)) {
          this.safeUrls.add(s);
        }
      }
    }
    this.casCookieDomain =
            getPropertyFromInitParams(filterConfig, "cookieDomain", ".corp.example");

    // 初始化扩展配置
    CASSelectorFactory.getInstance().initSelector(
            getPropertyFromInitParams(filterConfig, "casSelector", null));
    CASServerEx casServerEx = CASSelectorFactory.getInstance().getCasServerEx();
    casServerEx.setCasServerLoginUrl(
            getPropertyFromInitParams(filterConfig, "casServerLoginUrl", null),
            getPropertyFromInitParams(filterConfig, "casServerLoginUrlEx", null));
    casServerEx.setServerName(
            getPropertyFromInitParams(filterConfig, "serverName", null),
            getPropertyFromInitParams(filterConfig, "serverNameEx", null));
  }

  /** 读取初始化参数，并交由 ConfigEx 确定最终取值 */
  @Override
  protected final String getPropertyFromInitParams(FilterConfig filterConfig,
                                                   String propertyName, String defaultValue) {
    String value = super.getPropertyFromInitParams(filterConfig, propertyName, defaultValue);
    // The init-param value (or default) and the default are handed to ConfigEx, whose result is
    // final; the method is final so subclasses cannot skip that step.
    return ConfigEx.getConfigValue(propertyName, value, defaultValue);
  }

  /**
   * Returns the CAS login URL for the request.
   */
  @Override
  protected String getCasServerLoginUrl(HttpServletRequest request) {
    return ConfigExUtil.getCasServerLoginUrl(request);
  }

  protected String getServerName(HttpServletRequest request) {
    return ConfigExUtil.getServerName(request);
  }

  @Override
  protected boolean beforeRedirect(ServletRequest servletRequest,
                                   ServletResponse servletResponse, FilterChain filterChain)
          throws IOException, ServletException {
    HttpServletRequest request = (HttpServletRequest) servletRequest;
    // 不需要CAS保护的URL，直接通过
    if (isSafeUrl(request)) {
      // Safe URLs go straight down the chain with no CAS or token handling.
      filterChain.doFilter(servletRequest, servletResponse);
      return true;
    }
    // 检查是否包含CAS服务端登录Cookie CASTGC
    if (checkCASTGC(request, (HttpServletResponse) servletResponse)) {
      // checkCASTGC has already sent a redirect, so the chain is not continued.
      return true;
    }

    // 检查 SSO token
    if (userDao != null && ssoTokenFilter(servletRequest, servletResponse, filterChain)) {
      return true;
    }

    // 检查重复 session 登陆
    if (checkDupLogin(request, servletResponse)) {
      return true;
    }

    // 不开启CAS时直接放行
    if (!SSOAuthenticationFilter.enableCAS) {
      // A session is created so the empty-user assertion is available to later code.
      HttpSession session = request.getSession(true);
      session.setAttribute(CONST_CAS_ASSERTION, new AssertionImpl(""));
      filterChain.doFilter(servletRequest, servletResponse);
      return true;
    }

    return false;
  }

  /**
   * 检查请求参数中是否带有CASTGC，有则写入cookie并去掉该参数后重定向。
   * @return 如果检测到CASTGC并且写入cookie和重定向成功返回true，否则返回false
   * @throws IOException 重定向异常
   */
  private boolean checkCASTGC(HttpServletRequest request, HttpServletResponse response)
          throws IOException {
    String CASTGC = request.getParameter(CASTGC_TAG);
    if (CASTGC != null) {
      // The cookie is scoped to the /cas path and the configured domain so it is sent to the CAS
      // server.
      Cookie casCookie = new Cookie(CASTGC_TAG, CASTGC);
      casCookie.setPath(CAS_COOKIE_PATH);
      casCookie.setDomain(casCookieDomain);
      response.addCookie(casCookie);
      // 去掉url中的 CASTGC 参数并重定向
      StringBuilder params = null;
      Enumeration<?> paramNames = request.getParameterNames();
      while (paramNames.hasMoreElements()) {
        String paramName = (String) paramNames.nextElement();
        if (!CASTGC_TAG.equals(paramName)) {
          if (params == null)
            params = new StringBuilder();
          for (String value : request.getParameterValues(paramName)) {
            params.append("&").append(URLEncoder.encode(paramName, "UTF-8")).append("=")
                    .append(URLEncoder.encode(value, "UTF-8"));
          }
        }
      }
      String newUrl = request.getRequestURI();
      if (params != null) {
        // getRequestURI carries no query string, so the rebuilt parameters are added back: for
        // /app/p?a=1&CASTGC=x&b=2 the redirect goes to /app/p?a=1&b=2 (order follows
        // getParameterNames); the first "&" becomes "?", and if CASTGC was the only parameter the
        // bare URI is used.
        params.setCharAt(0, '?');
        newUrl = newUrl + params.toString();
      }
      response.sendRedirect(newUrl);
      return true;
    }
    return false;
  }

  /**
   * 通过SSO TOKEN或缓存中的登录信息设置用户认证
   * @return 如果检测到用户信息并写入session返回true，否则返回false
   */
  private boolean ssoTokenFilter(ServletRequest servletRequest, ServletResponse servletResponse,
                                 FilterChain filterChain) throws IOException, ServletException {
    // With a TOKEN parameter whose application id ConfigFactory knows, TokenFilter runs and the
    // user id it leaves in the session becomes a user code; without one, a code cached for this
    // session is reused. Returns true when a user was set.
    HttpSession session = ((HttpServletRequest) servletRequest).getSession(true);
    String tokenStr = servletRequest.getParameter("TOKEN");
    MCClient mclient = (MCClient) this.mcProxy;
    boolean containSsoToken = tokenStr != null;
    if (containSsoToken) {
      Token token = Token.valueOf(tokenStr);
      if (ConfigFactory.getApplication(token.getApplicationId()) != null) {
        // 设置语言
        setSsoLocale((HttpServletRequest) servletRequest, (HttpServletResponse) servletResponse);
        // 获取当前登陆用户
        tokenFilter.doFilter(servletRequest, servletResponse, filterChain);
        // Read after tokenFilter.doFilter, which is expected to have stored the id in the session.
        String userId = ConfigFactory.getUserIdManager().getUserId(session);
        if (userId == null) {
          containSsoToken = false;
        } else {
          String userCode = null;
          // An id prefixed USER_CODE carries the code directly, e.g. USER_CODE12345 gives 12345;
          // any other id must parse as a long and is looked up, and a non-numeric id throws
          // NumberFormatException.
          if (userId.startsWith("USER_CODE")) {
            userCode = userId.substring("USER_CODE".length());
          } else {
            userCode = this.userDao.getUserCode(Long.parseLong(userId));
          }
          if (userCode == null) {
            // A known id with no matching code aborts the request rather than falling back to CAS.
            throw new RuntimeException(String.format("can't find user id [%s] in system.", userId));
          }
          session.setAttribute(CONST_CAS_ASSERTION, new AssertionImpl(userCode));
          if (mclient != null) {
            // Two entries per session: the user code, and under the _TOKEN_USER suffix the
            // external user as userId@applicationId; the no-token branch below reads both back.
            String key = appName + "_" + session.getId();
            mclient.set(key, tokenTimeout, userCode);
            String outUser = token.getUserId() + "@" + token.getApplicationId();
            key = appName + "_" + session.getId() + "_TOKEN_USER";
            mclient.set(key, tokenTimeout, outUser);
          }
        }
      } else {
        containSsoToken = false;
      }
    } else {
      if (mclient != null) {
        String key = appName + "_" + session.getId();
        String userCode = (String) mclient.get(key);
        if (userCode != null) {
          session.setAttribute(CONST_CAS_ASSERTION, new AssertionImpl(userCode));

          // The numeric id is restored into the session as well, when the DAO finds one.
          Long userId = this.userDao.getUserId(userCode);
          if (userId != null) {
            session.setAttribute("__com.sf.framework.server.core.USER_ID_KEY__", userId);
          }

          key = appName + "_" + session.getId() + "_TOKEN_USER";
          String outUser = (String) mclient.get(key);
          if (outUser != null) {
            session.setAttribute("TOKEN_USER", outUser);
          }
          // This branch passes the request on itself before reporting success.
          filterChain.doFilter(servletRequest, servletResponse);
          containSsoToken = true;
        }
      }
    }
    return containSsoToken;
  }

  /**
   * The locale is stored in the session and mirrored in a "locale" cookie (max age 60000 seconds,
   * path /), which getNotLoginRespRes later reads.
   */
  private void setSsoLocale(HttpServletRequest req, HttpServletResponse resp) {
    Locale locale = ServletUtil.getLocale(req);
    if (locale != null) {
      req.getSession().setAttribute("__com.sf.framework.server.core.LOCALE_KEY__", locale);
      Cookie cookie = new Cookie("locale", locale.toString());
      cookie.setMaxAge(60000);
      cookie.setPath("/");
      resp.addCookie(cookie);
    }
  }

  private boolean isSafeUrl(HttpServletRequest request) {
    String url = request.getServletPath();
    return this.safeUrls.contains(url);
  }

  /** 检测已被单点登出的session，输出未登录响应 */
  private boolean checkDupLogin(HttpServletRequest request, ServletResponse response) throws IOException {
    // getSession(false) avoids creating a session, and new sessions are skipped. A "_is_logout_"
    // flag of "1" is consumed and lets the request go on to normal handling.
    HttpSession session = request.getSession(false);
    if (session != null && !session.isNew()) {
      Object obj = session.getAttribute("_is_logout_");
      if ("1".equals(obj)) {
        session.removeAttribute("_is_logout_");
        return false;
      }
      String sessionId = session.getId();
      // A session listed as logged out elsewhere is removed from that map, answered with the
      // not-logged-in page and invalidated.
      if (SingleSignOutHandler.logoutSession.containsKey(sessionId)) {
        SingleSignOutHandler.logoutSession.remove(sessionId);
        // 响应未登录结果，结束请求
        response.setContentType("text/html; charset=utf-8");
        response.setCharacterEncoding("UTF-8");
        response.getOutputStream().write(getNotLoginRespRes(request));
        // Invalidated after the response is written so the request ends with no usable session.
        session.invalidate();
        return true;
      }
    }
    return false;
  }

  /** 按cookie中的语言取未登录响应内容，默认 zh_CN */
  private byte[] getNotLoginRespRes(HttpServletRequest request) {
    String locale = null;
    Cookie[] cookies = request.getCookies();
    if (cookies != null) {
      for (Cookie cookie : cookies) {
        if ("locale".equals(cookie.getName())) {
          String value = cookie.getValue();
          // The value is cut to at most two "_" parts: zh_CN_x gives zh_CN, en gives en; missing
          // or unknown values fall back to zh_CN.
          String[] parts = value.split("_");
          if (parts.length > 1) {
            locale = parts[0] + "_" + parts[1];
          } else {
            locale = parts[0];
          }
          break;
        }
      }
    }
    byte[] res = notLoginRespLocal.get(locale);
    if (res == null) {
      res = notLoginRespLocal.get("zh_CN");
    }
    return res;
  }
  /** 对响应数据进行初始化处理 */
  private static Map<String, byte[]> initNotLoginRespLocal() {
    Map<String, byte[]> map = new HashMap<String, byte[]>();
    // Every page carries the same ____isLogin:false____ marker in an HTML comment, whatever the
    // language.
    String s1 = "<!DOCTYPE HTML><html><body>";
    String s2 = "\n<!--\n" +
            "____isLogin:false____\n" +
            "-->\n" +
            "</body></html>";
    try {
      String s = s1 + "您需要登录后才能正常使用系统，谢谢。" + s2;
      map.put("zh_CN", s.getBytes("utf-8"));
      s = s1 + "您需要登錄後才能正常使用系統，謝謝。" + s2;
      map.put("zh_TW", s.getBytes("utf-8"));
      s = s1 + "You need to log in to use the system properly, thank you." + s2;
      map.put("en_US", s.getBytes("utf-8"));
    } catch (Exception e) {
      // getBytes with a charset name throws a checked exception, wrapped here so the static
      // initializer can call this method.
      throw new RuntimeException(e);
    }
    return map;
  }

  /**
   * Filled once when the class loads, with keys zh_CN, zh_TW and en_US.
   */
  private static Map<String, byte[]> notLoginRespLocal;
  static {
    notLoginRespLocal = initNotLoginRespLocal();
  }

}
