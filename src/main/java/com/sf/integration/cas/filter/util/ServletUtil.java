/*
 * Works out a request Locale from language, country and variant values, first as ordinary request
 * parameters and then by scanning the raw query string or the referer header. Both paths end in
 * buildLocale, which needs a language before anything else counts. As a result, a country without
 * a language, or a variant without a country, is dropped. When no language is found, getLocale
 * returns null.
 */
package com.sf.integration.cas.filter.util;

import java.net.URLDecoder;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class ServletUtil {
    private static final String LANGUAGE = "language";
    private static final String COUNTRY = "country";
    private static final String VARIANT = "variant";

    public static Locale getLocale(HttpServletRequest req) {
        Locale locale = getLocaleFromParameter(req);
        if (locale == null) {
            locale = getLocaleFromQueryString(req);
        }
        return locale;
    }

    private static Locale getLocaleFromParameter(HttpServletRequest req) {
        String language = req.getParameter(LANGUAGE);
        String country = req.getParameter(COUNTRY);
        String variant = req.getParameter(VARIANT);

        return buildLocale(language, country, variant);
    }

    private static Locale getLocaleFromQueryString(HttpServletRequest req) {
        String queryString = req.getQueryString();
        // The referer is used when the query string is absent or has no "language" substring
        // anywhere in it, not only as a key.
        if (queryString == null || queryString.indexOf(LANGUAGE) == -1) {
            queryString = req.getHeader("referer");
        }
        if (queryString != null) {
            try {
                // The one-argument decode uses the platform default charset; a malformed percent
                // escape throws IllegalArgumentException, and the whole lookup then yields null.
                queryString = URLDecoder.decode(queryString);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        // Each value comes from the decoded text; with no query string and no referer, all three
        // are null and no locale results.
        String language = getParameter(queryString, LANGUAGE);
        String country = getParameter(queryString, COUNTRY);
        String variant = getParameter(queryString, VARIANT);

        return buildLocale(language, country, variant);
    }

    private static Locale buildLocale(String language, String country, String variant) {
        Locale locale = null;
        if (language != null) {
            if (country != null) {
                if (variant != null) {
                    locale = new Locale(language, country, variant);
                } else {
                    locale = new Locale(language, country);
                }
            } else {
                locale = new Locale(language);
            }
        }
        return locale;
    }

    private static String getParameter(String queryString, String paramName) {
        String paramValue = null;

        if (queryString != null) {
            // lastIndexOf makes the last occurrence win. For "language=zh&country=CN", "country="
            // starts at 12, the value starts at 12+7+1=20, no '&' follows, so the end is the
            // length 22 and the result is "CN".
            int beginIndex = queryString.lastIndexOf(paramName + "=");
            if (beginIndex >= 0) {
                beginIndex += paramName.length() + 1;
                int endIndex = queryString.indexOf('&', beginIndex);
                if (endIndex == -1) {
                    endIndex = queryString.length();
                }
                paramValue = queryString.substring(beginIndex, endIndex);
            }
        }

        return paramValue;
    }
}
