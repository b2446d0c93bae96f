/*
 * Stand-in for a CAS server (a sign-in service is not rebuilt here): only what lets the library
 * run. Each servlet mapping is one server with its own tickets. /login?service=S shows a one-field
 * form and, given username, issues a single-use service ticket for that user and S and redirects to
 * S with ticket=; other login parameters become user attributes. /serviceValidate and
 * /proxyValidate answer in CAS 2.0 XML, first calling pgtUrl with a new pgtIou and pgtId when given.
 */
package stub;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CasServerStandIn extends HttpServlet {
    private static final long serialVersionUID = 1L;

    /** ticket to { user, service, attributes } */
    private final Map<String, Object[]> tickets = new ConcurrentHashMap<String, Object[]>();

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = String.valueOf(req.getPathInfo());
        String service = req.getParameter("service");
        if (path.equals("/login")) {
            login(req, resp, service);
        } else if (path.equals("/serviceValidate") || path.equals("/proxyValidate")) {
            validate(req, resp, service);
        } else if (path.equals("/logout")) {
            // The /logout path only echoes its query string and ends no sign-in, unlike a CAS
            // server, which ends the single sign-on session there.
            resp.setContentType("text/plain;charset=utf-8");
            resp.getWriter().write("logged out: " + req.getQueryString());
        } else {
            resp.sendError(404);
        }
    }

    private void login(HttpServletRequest req, HttpServletResponse resp, String service) throws IOException {
        String username = req.getParameter("username");
        if (username == null || service == null) {
            resp.setContentType("text/html;charset=utf-8");
            resp.getWriter().write("<html><body><form method=\"post\">username <input name=\"username\">"
                    + "<input type=\"hidden\" name=\"service\" value=\"" + xml(String.valueOf(service))
                    + "\"><button>login</button></form></body></html>");
            return;
        }
        Map<String, String> attributes = new TreeMap<String, String>();
        for (String name : req.getParameterMap().keySet()) {
            if (!name.equals("username") && !name.equals("service")) {
                attributes.put(name, req.getParameter(name));
            }
        }
        String ticket = "ST-" + UUID.randomUUID();
        tickets.put(ticket, new Object[] {username, service, attributes});
        resp.sendRedirect(service + (service.contains("?") ? "&" : "?") + "ticket=" + ticket);
    }

    @SuppressWarnings("unchecked")
    private void validate(HttpServletRequest req, HttpServletResponse resp, String service) throws IOException {
        String ticket = String.valueOf(req.getParameter("ticket"));
        // Tickets here never expire, unlike CAS, whose unused service tickets time out.
        Object[] issued = tickets.remove(ticket);
        StringBuilder xml = new StringBuilder("<cas:serviceResponse xmlns:cas='http://www.yale.edu/tp/cas'>");
        // A service that does not match the ticket's service answers INVALID_TICKET here, where
        // CAS answers INVALID_SERVICE.
        if (issued == null || !issued[1].equals(service)) {
            xml.append("<cas:authenticationFailure code='INVALID_TICKET'>ticket ").append(xml(ticket))
                    .append(" not recognized</cas:authenticationFailure>");
        } else {
            xml.append("<cas:authenticationSuccess><cas:user>").append(xml((String) issued[0])).append("</cas:user>");
            xml.append("<cas:attributes>");
            for (Map.Entry<String, String> attribute : ((Map<String, String>) issued[2]).entrySet()) {
                xml.append("<cas:").append(attribute.getKey()).append('>').append(xml(attribute.getValue()))
                        .append("</cas:").append(attribute.getKey()).append('>');
            }
            xml.append("</cas:attributes>");
            String pgtUrl = req.getParameter("pgtUrl");
            // The callback is called over whatever scheme pgtUrl has, and its answer is not
            // checked, unlike CAS, which requires an https callback.
            if (pgtUrl != null) {
                String iou = "PGTIOU-" + UUID.randomUUID();
                String pgt = "PGT-" + UUID.randomUUID();
                InputStream in = new URL(pgtUrl + (pgtUrl.contains("?") ? "&" : "?") + "pgtIou="
                        + URLEncoder.encode(iou, "UTF-8") + "&pgtId=" + URLEncoder.encode(pgt, "UTF-8")).openStream();
                in.close();
                xml.append("<cas:proxyGrantingTicket>").append(iou).append("</cas:proxyGrantingTicket>");
            }
            xml.append("</cas:authenticationSuccess>");
        }
        resp.setContentType("text/xml;charset=utf-8");
        resp.getWriter().write(xml.append("</cas:serviceResponse>").toString());
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
