<%@ page contentType="text/html; charset=utf-8" import="org.jasig.cas.client.validation.Assertion,com.sf.integration.sso.generate.TokenUrlRewriter" %>
<% Assertion assertion = (Assertion) session.getAttribute("_const_cas_assertion_"); %>
<html><body>
<p>user: <%= assertion == null ? "" : assertion.getPrincipal().getName() %></p>
<p>user id: <%= session.getAttribute("__com.sf.framework.server.core.USER_ID_KEY__") %></p>
<p>locale: <%= session.getAttribute("__com.sf.framework.server.core.LOCALE_KEY__") %></p>
<p><a id="token" href="<%= TokenUrlRewriter.rewrite(session, request.getRequestURL().toString()) %>">this page with an SSO token</a></p>
</body></html>
