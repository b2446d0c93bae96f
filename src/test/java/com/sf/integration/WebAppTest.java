/*
 * Integration tests that run the CAS and SSO filters in an embedded Jetty on a free port. start
 * writes an sso.xml and registers a user DAO, a memcached client and an SSOTokenEvent in Spring.
 * It maps SSOAuthenticationFilter and then Cas20ProxyReceivingTicketValidationFilterEx in front of
 * the Page servlet, with CasServerStandIn answering under /cas and /cas2. Tests drive the server
 * over HTTP with Browser, which keeps cookies between calls, and read each outcome from Page's
 * one-line body. casOffLetsEveryRequestPassWithAnEmptyAssertion changes the static enableCAS flag
 * and restores it in finally.
 */
package com.sf.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sf.framework.mcproxy.client.MCClient;
import com.sf.integration.cas.cfgex.ICASSelector;
import com.sf.integration.cas.cfgex.ServerType;
import com.sf.integration.cas.dao.ICASUserDao;
import com.sf.integration.cas.filter.AsuraValidateTicketCallback;
import com.sf.integration.cas.filter.Cas20ProxyReceivingTicketValidationFilterEx;
import com.sf.integration.cas.filter.SSOAuthenticationFilter;
import com.sf.integration.cas.filter.ValidateAttribute;
import com.sf.integration.cas.filter.error.DynamicPasswordError;
import com.sf.integration.cas.filter.error.UserNotFoundError;
import com.sf.integration.cas.filter.util.ServletUtil;
import com.sf.integration.sso.Token;
import com.sf.integration.sso.filter.SSOTokenEvent;
import com.sf.integration.sso.filter.TokenValidateFilter;
import com.sf.integration.sso.generate.TokenUrlRewriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.jasig.cas.client.session.SingleSignOutFilter;
import org.jasig.cas.client.session.SingleSignOutHandler;
import org.jasig.cas.client.session.SingleSignOutHttpSessionListener;
import org.jasig.cas.client.validation.Assertion;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.GenericWebApplicationContext;

import stub.CasServerStandIn;

/**
 * The library joined as a web application's web.xml joins it, in an embedded Jetty with the CAS
 * stand-in, against memcached on localhost:11211.
 */
public class WebAppTest {

    /**
     * JUnit creates and deletes this folder around the class. It serves as the web root whose
     * WEB-INF holds the generated sso.xml.
     */
    @ClassRule
    public static TemporaryFolder webRoot = new TemporaryFolder();

    private static Server server;
    private static String base;
    private static int port;
    /**
     * Kept so that markedSessionIsNotAnsweredAsLoggedOut can call the filter instance Jetty
     * created directly.
     */
    private static FilterHolder authenticationFilter;
    /**
     * Shared with Spring and with SSOTokenEvent, so tests can write entries straight into
     * memcached.
     */
    private static MCClient mcClient;

    /** The validateCallback: the default one, but for the dynamicPassCheck and blackList attributes. */
    public static class Callback extends AsuraValidateTicketCallback {
        @Override
        public boolean onSuccessfulValidation(HttpServletRequest req, HttpServletResponse resp, String userName,
                Locale locale, ValidateAttribute attribute) throws UserNotFoundError, DynamicPasswordError {
            // The tests rely on two outcomes here. dynamicPassCheck makes the browser expect a
            // redirect to the dynamic password page, and blackList makes the exception message the
            // whole response body.
            if (attribute.isDynamicPassCheck()) {
                throw new DynamicPasswordError();
            }
            if (attribute.isBlackList()) {
                throw new IllegalStateException("black listed");
            }
            return super.onSuccessfulValidation(req, resp, userName, locale, attribute);
        }
    }

    /** The application's page: its user, user id, locale, proxy granting ticket and token link. */
    public static class Page extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // This literal must match the session attribute name that the validation filter stores
            // the assertion under.
            Assertion assertion = (Assertion) req.getSession().getAttribute("_const_cas_assertion_");
            String pgt = null;
            try {
                // The proxy granting ticket is read by reflection from a principal field named
                // proxyGrantingTicket. Any failure, including the NullPointerException from a
                // missing assertion, leaves pgt null.
                Field field = assertion.getPrincipal().getClass().getDeclaredField("proxyGrantingTicket");
                field.setAccessible(true);
                pgt = (String) field.get(assertion.getPrincipal());
            } catch (Exception e) {
                // no assertion yet, or a principal without one
            }
            // The tests parse this format. The link is the last field, so splitting on " link="
            // returns it whole. A missing assertion prints user=null.
            resp.getWriter().write("user=" + (assertion == null ? null : assertion.getPrincipal().getName())
                    + " id=" + req.getSession().getAttribute("__com.sf.framework.server.core.USER_ID_KEY__")
                    + " locale=" + req.getSession().getAttribute("__com.sf.framework.server.core.LOCALE_KEY__")
                    + " pgt=" + pgt
                    + " link=" + TokenUrlRewriter.rewrite(req.getSession(), req.getRequestURL().toString()));
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // The port is chosen first because base, the sso.xml validate URL and the filter
        // parameters all need it before Jetty starts.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        base = "http://localhost:" + port;
        File webInf = webRoot.newFolder("WEB-INF");
        // The application trusts itself, so a token link issued here is checked by posting it to
        // this same server's /sso/tokenValidate. UserCodeManager supplies the token's user ID.
        Files.write(new File(webInf, "sso.xml").toPath(), ("<sso application=\"test\">"
                + "<userIdManager>com.sf.integration.sso.UserCodeManager</userIdManager>"
                + "<trust application=\"test\" validateUrl=\"" + base + "/sso/tokenValidate\"/></sso>").getBytes("UTF-8"));

        final List<String> users = Arrays.asList("alice", "bob");
        mcClient = new MCClient("localhost:11211");
        GenericWebApplicationContext spring = new GenericWebApplicationContext();
        // alice and bob get ids 1 and 2, their list position plus one, and getUserCode reverses
        // that. Any other name or id gives null, which is why carol has no id.
        spring.registerBean("casUserDao", ICASUserDao.class, () -> new ICASUserDao() {
            public Long getUserId(String username) {
                return users.contains(username) ? users.indexOf(username) + 1L : null;
            }

            public String getUserCode(long userid) {
                return userid > 0 && userid <= users.size() ? users.get((int) userid - 1) : null;
            }
        });
        spring.registerBean("casMcProxy", MCClient.class, () -> mcClient);
        // It gets the same memcached client, so the tokens it stores on creation are visible to
        // the validation endpoint.
        spring.registerBean(SSOTokenEvent.class, () -> {
            SSOTokenEvent event = new SSOTokenEvent();
            event.setMcProxy(mcClient);
            return event;
        });

        server = new Server(new InetSocketAddress("localhost", port));
        // SESSIONS turns on HTTP sessions, which the assertion, user id and logout checks all
        // depend on.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setDisplayName("test");
        context.setResourceBase(webRoot.getRoot().getAbsolutePath());
        // Listeners start in the order they are added. Spring is published first, so BeanFactory
        // finds it when it starts.
        context.addEventListener(new ContextLoaderListener(spring));
        context.addEventListener(new BeanFactory());
        context.addEventListener(new SingleSignOutHttpSessionListener());
        EnumSet<DispatcherType> request = EnumSet.of(DispatcherType.REQUEST);
        context.addFilter(TokenValidateFilter.class, "/sso/tokenValidate", request);
        // Receives the logout POST that singleSignOutAnswersTheSessionsNextRequestAndEndsIt sends
        // to /page.
        context.addFilter(SingleSignOutFilter.class, "/page", request);

        // One holder is mapped to two paths, so /page and /proxyCallback share a single filter
        // instance.
        authenticationFilter = new FilterHolder(SSOAuthenticationFilter.class);
        authenticationFilter.setInitParameter("casServerLoginUrl", base + "/cas/login");
        // The Ex values are used when HeaderSelector answers OTHER. The login test expects
        // /cas2/login with the ex.localhost service host.
        authenticationFilter.setInitParameter("casServerLoginUrlEx", base + "/cas2/login");
        authenticationFilter.setInitParameter("serverName", base);
        authenticationFilter.setInitParameter("serverNameEx", "http://ex.localhost:" + port);
        authenticationFilter.setInitParameter("casSelector", HeaderSelector.class.getName());
        authenticationFilter.setInitParameter("cookieDomain", "localhost");
        // Paths separated by newlines, with a leading space and a trailing newline. /proxyCallback
        // has to pass without a login, because the callback arrives with no session.
        authenticationFilter.setInitParameter("safeUrls", "/other\n /proxyCallback\n");
        context.addFilter(authenticationFilter, "/page", request);
        context.addFilter(authenticationFilter, "/proxyCallback", request);

        // Mapped after the authentication filter on the same paths, so Jetty runs it second. A
        // request with a ticket passes authentication and is validated here.
        FilterHolder validationFilter = new FilterHolder(Cas20ProxyReceivingTicketValidationFilterEx.class);
        validationFilter.setInitParameter("casServerUrlPrefix", base + "/cas");
        validationFilter.setInitParameter("casServerUrlPrefixEx", base + "/cas2");
        validationFilter.setInitParameter("serverName", base);
        validationFilter.setInitParameter("validateCallback", Callback.class.getName());
        validationFilter.setInitParameter("logoutUrl", base + "/cas/logout");
        validationFilter.setInitParameter("proxyCallbackUrl", base + "/proxyCallback");
        validationFilter.setInitParameter("proxyReceptorUrl", "/proxyCallback");
        // Proxy granting tickets are kept in memcached through this storage class, which is
        // created by name.
        validationFilter.setInitParameter("proxyGrantingTicketStorageClass",
                "com.sf.integration.cas.filter.MemcachedBackedProxyGrantingTicketStorageImpl");
        context.addFilter(validationFilter, "/page", request);
        context.addFilter(validationFilter, "/proxyCallback", request);

        context.addServlet(CasServerStandIn.class, "/cas/*");
        context.addServlet(CasServerStandIn.class, "/cas2/*");
        context.addServlet(Page.class, "/page");
        server.setHandler(context);
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    public static class HeaderSelector implements ICASSelector {
        public ServerType getServerType(HttpServletRequest request) {
            return request.getHeader("X-CAS-Server") == null ? ServerType.DEFAULT
                    : ServerType.OTHER;
        }
    }

    /** A client that keeps its cookies and follows no redirect. */
    static class Browser {
        /**
         * Insertion-ordered map from name to value. A later Set-Cookie with the same name replaces
         * the earlier value.
         */
        final Map<String, String> cookies = new LinkedHashMap<String, String>();
        int status;
        String location;
        String body;
        List<String> setCookies;

        Browser get(String url, String... headers) throws IOException {
            return send(url, null, headers);
        }

        Browser send(String url, byte[] data, String... headers) throws IOException {
            // Relative URLs are resolved against base, and absolute ones, such as CAS redirect
            // locations, are used as they are.
            HttpURLConnection conn = (HttpURLConnection) new URL(url.startsWith("http") ? url : base + url).openConnection();
            conn.setInstanceFollowRedirects(false);
            StringBuilder cookie = new StringBuilder();
            for (Map.Entry<String, String> entry : cookies.entrySet()) {
                cookie.append(entry.getKey()).append('=').append(entry.getValue()).append("; ");
            }
            conn.setRequestProperty("Cookie", cookie.toString());
            // headers alternates names and values, so an odd count throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < headers.length; i += 2) {
                conn.setRequestProperty(headers[i], headers[i + 1]);
            }
            if (data != null) {
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(data);
                }
            }
            status = conn.getResponseCode();
            location = conn.getHeaderField("Location");
            setCookies = conn.getHeaderFields().get("Set-Cookie");
            if (setCookies != null) {
                for (String set : setCookies) {
                    // Only the name=value pair before the first semicolon is kept. Attributes such
                    // as Path and Domain stay visible only in setCookies.
                    String pair = set.split(";")[0];
                    cookies.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                }
            }
            // getInputStream throws on 4xx and 5xx answers, so the error stream is read instead.
            // It is null when there is no body.
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0;) {
                    bytes.write(buffer, 0, n);
                }
                in.close();
            }
            body = bytes.toString("UTF-8");
            return this;
        }
    }

    private static String encode(String text) throws IOException {
        return URLEncoder.encode(text, "UTF-8");
    }

    /** Signs the browser in at the CAS stand-in from pageUrl; returns the URL with the ticket. */
    private static String signIn(Browser browser, String pageUrl, String user, String loginParameters)
            throws IOException {
        // Three requests are made. The page redirects to CAS login. A second Browser without
        // cookies signs in at that URL and is redirected to the page with a ticket. The original
        // browser then follows that URL, so validation happens in its own session.
        String login = browser.get(pageUrl).location;
        String ticketUrl = new Browser().get(login + "&username=" + user + loginParameters).location;
        browser.get(ticketUrl);
        return ticketUrl;
    }

    @Test
    public void loginRedirectGoesToTheSelectedCasServerAndSafeUrlsPass() throws IOException {
        // An unauthenticated request is redirected with its full URL, query included, encoded as
        // the service.
        Browser browser = new Browser().get("/page?x=1");
        assertEquals(302, browser.status);
        assertEquals(base + "/cas/login?service=" + encode(base + "/page?x=1"), browser.location);

        // The header switches both the login server and the service host to the Ex values.
        browser.get("/page", "X-CAS-Server", "other");
        assertEquals(base + "/cas2/login?service=" + encode("http://ex.localhost:" + port + "/page"), browser.location);

        // No servlet is mapped to /proxyCallback, so this 200 must be written by one of its
        // filters after the safeUrls check lets it pass.
        assertEquals(200, new Browser().get("/proxyCallback").status);
    }

    @Test
    public void castgcParameterBecomesACookieAndIsDropped() throws IOException {
        // The CASTGC parameter is expected to become a cookie scoped to /cas on the cookieDomain,
        // with a redirect to the same URL without that parameter.
        Browser browser = new Browser().get("/page?a=1&CASTGC=TGT-9");
        assertEquals(302, browser.status);
        assertEquals(base + "/page?a=1", browser.location);
        String cookie = browser.setCookies.toString();
        assertTrue(cookie, cookie.contains("CASTGC=TGT-9") && cookie.contains("Path=/cas") && cookie.contains("Domain=localhost"));
    }

    @Test
    public void validTicketSignsInWithUserContextAndProxyTicket() throws IOException {
        Browser browser = new Browser();
        String page = "/page?language=en&country=US";
        signIn(browser, page, "alice", "");
        // After validation, the redirect returns to the page URL with its query kept and the
        // ticket removed. The language and country parameters show up in the locale cookie as
        // en_US.
        assertEquals(302, browser.status);
        assertEquals(base + page, browser.location);
        assertEquals("en_US", browser.cookies.get("locale"));
        String body = browser.get("/page").body;
        // alice has id 1 from the DAO above. A pgt starting with PGT- shows that a proxy granting
        // ticket came in through /proxyCallback and was attached to the principal.
        assertTrue(body, body.startsWith("user=alice id=1 locale=en_US pgt=PGT-"));
    }

    @Test
    public void validationErrorsAnswerPerCase() throws IOException {
        Browser browser = new Browser();
        // carol has no id in the DAO. The message language follows the page's locale: English for
        // en_US, and the other text for fr_FR.
        signIn(browser, "/page?language=en&country=US", "carol", "");
        assertTrue(browser.body, browser.body.contains("The local system does not open the user's permission"));
        signIn(browser, "/page?language=fr&country=FR", "carol", "");
        assertTrue(browser.body, browser.body.contains("本地系统没有开通用户的权限"));

        // The extra login parameter makes the ticket carry dynamicPassCheck, so Callback throws
        // DynamicPasswordError. The browser is expected at the dynamic password page, with the
        // page's service URL unencoded and without its query.
        signIn(browser, "/page?x=1", "alice", "&dynamicPassCheck=true");
        assertEquals(base + "/cas/dyncardpassword?service=" + base + "/page", browser.location);

        // blackList makes Callback throw IllegalStateException, and its message is expected as the
        // whole body.
        signIn(browser, "/page", "alice", "&blackList=true");
        assertEquals("black listed", browser.body);
    }

    @Test
    public void rejectedTicketRetriesUntilTheCountThenLogoutUrl() throws IOException {
        Browser browser = new Browser();
        String page = "/page?language=en&country=US";
        // Two rejected tickets come before sign-in. After sign-in, three more each redirect back
        // to the page, and the fourth goes to the logout URL with language, country and an empty
        // variant.
        browser.get(page + "&ticket=ST-bad");
        browser.get(page + "&ticket=ST-bad");
        signIn(browser, page, "alice", "");
        for (int i = 0; i < 3; i++) {
            assertEquals(base + page, browser.get(page + "&ticket=ST-bad").location);
        }
        assertEquals(base + "/cas/logout?language=en&country=US&variant=",
                browser.get(page + "&ticket=ST-bad").location);
    }

    @Test
    public void singleSignOutAnswersTheSessionsNextRequestAndEndsIt() throws IOException {
        Browser browser = new Browser();
        String ticketUrl = signIn(browser, "/page", "alice", "");
        // The service ticket is the text after ticket= in the URL that signIn followed.
        String ticket = ticketUrl.substring(ticketUrl.indexOf("ticket=") + 7);
        // A SAML LogoutRequest whose SessionIndex is that ticket. A separate browser posts it as
        // the logoutRequest form field, in the same shape a CAS server sends.
        String logout = "<samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
                + "<samlp:SessionIndex>" + ticket + "</samlp:SessionIndex></samlp:LogoutRequest>";
        new Browser().send("/page", ("logoutRequest=" + encode(logout)).getBytes("UTF-8"),
                "Content-Type", "application/x-www-form-urlencoded");

        // The locale cookie selects the English message. The first request after the logout gets
        // the logged-out answer, and the next one is redirected to login, which shows the session
        // has ended.
        browser.cookies.put("locale", "en_US");
        assertTrue(browser.get("/page").body.contains("You need to log in to use the system properly"));
        assertEquals(302, browser.get("/page").status);
    }

    @Test
    public void markedSessionIsNotAnsweredAsLoggedOut() throws Exception {
        // A session already marked with _is_logout_ and listed in
        // SingleSignOutHandler.logoutSession is expected to be redirected to login instead of
        // getting the logged-out answer. The mark should be removed and the session left valid.
        MockHttpSession session = new MockHttpSession();
        session.setNew(false);
        session.setAttribute("_is_logout_", "1");
        SingleSignOutHandler.logoutSession.put(session.getId(), 0L);
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/page");
        request.setSession(session);
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The filter is called directly with mocks, bypassing Jetty, so the session can be
        // prepared exactly.
        authenticationFilter.getFilter().doFilter(request, response, new MockFilterChain());
        assertTrue(response.getRedirectedUrl(), response.getRedirectedUrl().startsWith(base + "/cas/login"));
        assertNull(session.getAttribute("_is_logout_"));
        assertFalse(session.isInvalid());
        // The entry is removed so that later tests do not see this session ID in the static map.
        SingleSignOutHandler.logoutSession.remove(session.getId());
    }

    @Test
    public void casOffLetsEveryRequestPassWithAnEmptyAssertion() throws IOException {
        SSOAuthenticationFilter.enableCAS = false;
        try {
            Browser browser = new Browser().get("/page");
            assertEquals(200, browser.status);
            // "user= " followed by a space shows that the page found an assertion with an empty
            // principal name. A missing assertion would print user=null.
            assertTrue(browser.body, browser.body.startsWith("user= "));
        } finally {
            SSOAuthenticationFilter.enableCAS = true;
        }
    }

    @Test
    public void tokenLinkSignsAnotherSessionInAndATamperedOneDoesNot() throws IOException {
        Browser issuer = new Browser();
        signIn(issuer, "/page", "alice", "");
        // The token's user ID comes from the UserCodeManager named in sso.xml and is expected to
        // be USER_CODEalice.
        String link = issuer.get("/page").body.split(" link=")[1];
        assertTrue(link, link.startsWith(base + "/page?TOKEN=USER_CODEalice"));

        // A fresh browser that follows the link is checked through /sso/tokenValidate and signed
        // in as alice in its own session. Its next plain request therefore also shows alice.
        Browser other = new Browser().get(link);
        assertEquals(200, other.status);
        assertTrue(other.body, other.body.contains(" id=1 "));
        assertTrue(other.body, other.get("/page").body.startsWith("user=alice id=1 "));

        // Changing the user inside the token makes the check fail, so the request falls through to
        // the normal login redirect.
        Browser tampered = new Browser().get(link.replace("alice", "bob"));
        assertEquals(302, tampered.status);
        assertTrue(tampered.location.startsWith(base + "/cas/login"));

        // The decoded token, with another user swapped in, is posted straight to the endpoint. The
        // endpoint must answer 403 without echoing the cached token.
        String token = URLDecoder.decode(link.substring(link.indexOf("TOKEN=") + 6), "UTF-8");
        Browser check = new Browser().send("/sso/tokenValidate", serialized(token.replace("alice", "bob")));
        assertEquals(403, check.status);
        assertFalse("the answer shows the cached token", check.body.contains(token));
    }

    @Test
    public void sessionCachedInMemcachedIsSignedInAndReachesThePage() throws IOException {
        Browser browser = new Browser().get("/page");
        // The key is test_ followed by the session ID without the part after a dot that Jetty adds
        // to the cookie. The value bob is expected to sign the session in with id 2.
        mcClient.set("test_" + browser.cookies.get("JSESSIONID").split("\\.")[0], 60, "bob");
        assertTrue(browser.body, browser.get("/page").body.startsWith("user=bob id=2 "));
    }

    /**
     * Java-serializes an object as the request body, the same way TokenFilter.postToken sends
     * token text.
     */
    private static byte[] serialized(Object object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        return bytes.toByteArray();
    }

    @Test
    public void tokenCheckRejectsOtherClassesMissingFieldsAndUncachedTokens() throws IOException {
        Browser browser = new Browser();
        // 403 is expected for an Integer, a token missing its session ID, a token whose session
        // has no cached entry, and an empty body.
        assertEquals(403, browser.send("/sso/tokenValidate", serialized(42)).status);
        assertEquals(403, browser.send("/sso/tokenValidate", serialized("USER_CODEalice||test")).status);
        assertEquals(403, browser.send("/sso/tokenValidate", serialized("USER_CODEalice|no-such-session|test")).status);
        assertEquals(403, browser.send("/sso/tokenValidate", new byte[0]).status);
    }

    @Test
    public void tokenTextFormReadsBackAndMissingPartsAreNull() {
        // First a round trip through the text form. Then a two-part text reads with a null
        // application ID, and a text with an empty first part reads with a null user ID.
        Token token = new Token("USER_CODEalice", "node0abc", "test");
        assertEquals(token, Token.valueOf(token.toString()));
        Token partial = Token.valueOf("USER_CODEalice|node0abc");
        assertEquals("node0abc", partial.getSessionId());
        assertNull(partial.getApplicationId());
        assertNull(Token.valueOf("|x|y").getUserId());
    }

    @Test
    public void localeComesFromParametersThenQueryStringThenReferer() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        // With nothing set there is no locale. A referer query gives France, the request's query
        // string overrides it, and parameters override both.
        assertNull(ServletUtil.getLocale(request));
        request.addHeader("referer", "http://localhost/a?language=fr&country=FR");
        assertEquals(Locale.FRANCE, ServletUtil.getLocale(request));
        request.setQueryString("language=zh&country=TW");
        assertEquals(Locale.TAIWAN, ServletUtil.getLocale(request));
        request.addParameter("language", "en");
        request.addParameter("country", "US");
        assertEquals(Locale.US, ServletUtil.getLocale(request));
    }
}
