/*
 * Callback that TokenUrlRewriter gives each newly built token before it returns the link.
 */
package com.sf.integration.sso.generate;

import com.sf.integration.sso.Token;

/**
 * 令牌生成事件，如SSOTokenEvent把令牌存入缓存供验证
 */
public interface IGenerateTokenEvent {

    void onCreate(Token token);
}
