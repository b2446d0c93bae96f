/*
 * Stores pairs of CAS settings: a login URL, a server URL prefix and a server name. Each setter
 * fills one primary value and its Ex alternate. Each getter returns the primary for
 * ServerType.DEFAULT and the Ex value for any other type.
 */
package com.sf.integration.cas.cfgex;

public class CASServerEx {

    private String casServerLoginUrl;
    private String casServerLoginUrlEx;
    private String casServerUrlPrefix;
    private String casServerUrlPrefixEx;
    private String serverName;
    private String serverNameEx;

    public CASServerEx() {

    }

    public void setCasServerLoginUrl(String casServerLoginUrl,String casServerLoginUrlEx) {
        this.casServerLoginUrl = casServerLoginUrl;
        this.casServerLoginUrlEx = casServerLoginUrlEx;
    }


    public void setCasServerUrlPrefix(String casServerUrlPrefix, String casServerUrlPrefixEx) {
        this.casServerUrlPrefix = casServerUrlPrefix;
        this.casServerUrlPrefixEx = casServerUrlPrefixEx;
    }

    public void setServerName(String serverName, String serverNameEx) {
        this.serverName = serverName;
        this.serverNameEx = serverNameEx;
    }

    /**
     * Any type other than DEFAULT, including null, selects the Ex value.
     */
    public String getCasServerLoginUrl(ServerType serverType) {
        return serverType == ServerType.DEFAULT ? casServerLoginUrl : casServerLoginUrlEx;
    }

    public String getCasServerUrlPrefix(ServerType serverType) {
        return serverType == ServerType.DEFAULT ? casServerUrlPrefix : casServerUrlPrefixEx;
    }
    
    public String getServerName(ServerType serverType) {
        return serverType == ServerType.DEFAULT ? serverName : serverNameEx;
    }

}
