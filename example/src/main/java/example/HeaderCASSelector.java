package example;

import com.sf.integration.cas.cfgex.ICASSelector;
import com.sf.integration.cas.cfgex.ServerType;

import javax.servlet.http.HttpServletRequest;

/** Picks the Ex CAS addresses for a request with the header "X-CAS-Server: other". */
public class HeaderCASSelector implements ICASSelector {

    public ServerType getServerType(HttpServletRequest request) {
        // The header must equal "other" exactly, case included. A missing header or any other
        // value picks DEFAULT.
        return "other".equals(request.getHeader("X-CAS-Server")) ? ServerType.OTHER : ServerType.DEFAULT;
    }
}
