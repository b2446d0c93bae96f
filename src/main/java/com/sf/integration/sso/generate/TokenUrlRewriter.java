/*
 * Builds links that carry an SSO token. rewrite makes a token from the session's user ID, the
 * session ID and this application's ID, passes it to the registered event, and appends it
 * URL-encoded as TOKEN.
 */
package com.sf.integration.sso.generate;

import com.sf.integration.sso.ConfigFactory;
import com.sf.integration.sso.Token;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpSession;

/**
 * 为跳转到其他应用的链接加上当前用户的SSO令牌
 */
public class TokenUrlRewriter {

    private static IGenerateTokenEvent tokenEvent;

    public static void setTokenEvent(IGenerateTokenEvent event) {
        tokenEvent = event;
    }

    /** 生成session用户的令牌，交给令牌事件，返回带 TOKEN 参数的url */
    public static String rewrite(HttpSession session, String url) throws UnsupportedEncodingException {
        Token token = new Token(ConfigFactory.getUserIdManager().getUserId(session), session.getId(),
                ConfigFactory.getApplicationId());
        // setTokenEvent must have run first, because tokenEvent is used without a null check. The
        // event sees the token before the link exists.
        tokenEvent.onCreate(token);
        // For /a?x=1 the result is /a?x=1&TOKEN=..., and for /a it is /a?TOKEN=...
        return url + (url.indexOf('?') < 0 ? "?" : "&") + "TOKEN=" + URLEncoder.encode(token.toString(), "UTF-8");
    }
}
