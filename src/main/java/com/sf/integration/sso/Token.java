/*
 * Immutable SSO token whose text form, userId|sessionId|applicationId, is what travels in the
 * TOKEN parameter. valueOf reads that text back and turns empty or missing parts into null, while
 * toString writes null parts as empty. Equality and hash code both go through the text, so a null
 * part and an empty part compare equal.
 */
package com.sf.integration.sso;

/**
 * SSO令牌：用户ID、签发session的ID、签发应用的ID
 * 文本形式为 userId|sessionId|applicationId
 */
public class Token {

    private static final String SEPARATOR = "|";

    private final String userId;
    private final String sessionId;
    private final String applicationId;

    public Token(String userId, String sessionId, String applicationId) {
        this.userId = userId;
        this.sessionId = sessionId;
        this.applicationId = applicationId;
    }

    /** 读取toString()的文本形式，缺少的部分为null */
    public static Token valueOf(String text) {
        // The separator is escaped because split takes a regular expression, and the -1 limit
        // keeps trailing empty parts. For "a||c" the parts are a, an empty string and c, which
        // gives a null session ID.
        String[] parts = text.split("\\" + SEPARATOR, -1);
        return new Token(part(parts, 0), part(parts, 1), part(parts, 2));
    }

    private static String part(String[] parts, int index) {
        return index < parts.length && parts[index].length() > 0 ? parts[index] : null;
    }

    public String getUserId() {
        return userId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    @Override
    public String toString() {
        return text(userId) + SEPARATOR + text(sessionId) + SEPARATOR + text(applicationId);
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Token && toString().equals(obj.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
