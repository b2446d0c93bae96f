/*
 * Holds the JSP source of the CAS switch page, which CasSwitchServlet writes to disk once and then
 * forwards every request to. The page posts a username, a password and an enableCAS checkbox to
 * "casswitch", the servlet's own path. It reads two request attributes through EL: result, shown
 * in an alert when non-empty, and enableCAS, pasted unquoted into script as the checkbox state.
 * The page is declared as UTF-8, matching the bytes the servlet writes.
 */
package com.sf.integration.cas.service;

/**
 * Only the static page string is shown here, with no methods or constructors; same-package code
 * reads the field directly.
 */
public class CasSwitchPage {
    /**
     * The Chinese labels read username, password, enable CAS and OK, and the alerts ask for a
     * username, a password, and a username free of single quotes. frmSubmit runs those checks
     * before sending. It then sets the checkbox value to true or false, so a checked box posts
     * "true", the exact string the servlet compares against; an unchecked box is not posted at
     * all. Because ${enableCAS} is inserted without quotes, it must render as a bare true or
     * false, which doGet supplies as a Boolean. The Enter key submits through the body handler.
     * When the page is loaded inside a frame, the top window is redirected to it. cw() places the
     * box by screen width and resizes the window.
     */
    static String page = "<%@ page contentType=\"text/html; charset=utf-8\" %>\n"+
            "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">\n"+
            "<html>\n"+
            "\n"+
            "<head>\n"+
            "<title>switch cas login</title>\n"+
            "<style type=\"text/css\">\n"+
            "body {\n"+
            "\tmargin-top: 0px;\n"+
            "\tmargin-bottom: 0px;\n"+
            "\tmargin-left: 0px;\n"+
            "\tmargin-right: 0px;\n"+
            "\tbackground-color: #666777;\n"+
            "}\n"+
            " .txt00{ position: absolute; top: 300px; left:460px; BORDER-RIGHT: 5pt ridge; BORDER-TOP: 5pt ridge; BORDER-LEFT: 5pt ridge; BORDER-BOTTOM: 5pt ridge; BACKGROUND-COLOR: #A1A1A1  }\n"+
            " .txt01{line-height:20px;word-wrap:break-word;font-weight:550;font-size:13px; color:#000000;color: white; font-size: 15pt; font-family: 隶书}\n"+
            " .txt02{ width:160px; height:18px;  }\n"+
            " .txt03{width: 140; font-size: 13pt; height: 34; cursor: pointer;position: relative;top: 2}\n"+
            " .txt04{vertical-align: bottom; text-align: center; font-size: 10pt; color: white; font-weight: bold}\n"+
            " .txt05{text-align: right; vertical-align: bottom; padding-right: 10}\n"+
            "</style>\n"+
            "</head>\n"+
            "\n"+
            "<BODY onKeyDown=\"if (event.keyCode==13) frmSubmit()\">\n"+
            "<form name=\"setCasForm\" method=\"post\" action=\"casswitch\">\n"+
            "<div id=\"infoBox\" class=\"txt00\" >\n"+
            "\t<table cellpadding=\"5\" cellspacing=\"0\" align=\"center\" >\n"+
            "\t\t<tr >\n"+
            "\t      \t<td align=\"right\" width=\"80\" >\n"+
            "\t      \t\t<div align=\"right\" class=\"txt01\" >用户名&nbsp;</div>\n"+
            "\t      \t</td>\n"+
            "\t      \t<td  width=\"100\">\n"+
            "\t      \t\t<input  name=\"username\" class=\"txt02\"  >\n"+
            "\t      \t</td>\n"+
            "\t    </tr>\n"+
            "   \t\t<tr>\n"+
            "\t\t\t<td align=\"right\" width=\"80\">\n"+
            "\t\t\t\t<div align=\"right\" class=\"txt01\" >密&nbsp;&nbsp;码&nbsp;</div>\n"+
            "\t\t\t</td>\n"+
            "\t\t\t<td  width=\"100\">\n"+
            "\t\t\t\t<input class=\"txt02\" name=\"password\" type=\"password\" >\n"+
            "\t\t\t</td>\n"+
            "\t    </tr>\n"+
            "   \t\t<tr>\n"+
            "\t\t\t<td align=\"right\" width=\"80\">\n"+
            "\t\t\t\t<div align=\"right\" class=\"txt01\" >启用CAS</div>\n"+
            "\t\t\t</td>\n"+
            "\t\t\t<td width=\"100\">\n"+
            "\t\t\t\t <input name=\"enableCAS\" type=\"checkbox\" id=\"enableCAS\"/>\n"+
            "\t\t\t</td>\n"+
            "\t    </tr>\n"+
            "   \t\t<tr>\n"+
            "\t\t\t<td colspan=\"2\" align=\"right\">\n"+
            "\t\t\t\t<button name=\"loginbutton\" onclick=\"frmSubmit();return false;\" class=\"txt03\" >确 定</button>\n"+
            "\t\t\t</td>\n"+
            "\t    </tr>\n"+
            "\t    <tr height=\"30\">\n"+
            "\t\t\t<td colspan=\"2\" class=\"txt04\">\n"+
            "\t\t\t\t示例企业  版权所有\n"+
            "\t\t\t</td>\n"+
            "\t    </tr>\n"+
            "\t</table>\n"+
            "</div>\n"+
            "</form>\n"+
            "</BODY>\n"+
            "\n"+
            "<script type=\"text/javascript\" language=\"javascript\">\n"+
            "\n"+
            "\tvar result = \"${result}\";\n"+
            "\tif (result != \"\") {\n"+
            "\t\talert(result);\n"+
            "\t}\n"+
            "\n"+
            "\tdocument.all[\"enableCAS\"].checked = ${enableCAS};\n"+
            "\n"+
            "\tfunction cw(){\n"+
            "\t\tvar winW = screen.availWidth;\n"+
            "\t\tvar winH = screen.availHeight;\n"+
            "\n"+
            "\t\tif (winW > 800) {\n"+
            "\t\t\tinfoBox.style.top = 300;\n"+
            "\t\t} else {\n"+
            "\t\t\tinfoBox.style.top = 260;\n"+
            "\t\t}\n"+
            "\t\tself.moveTo(0,0);\n"+
            "\t\tself.resizeTo(screen.availwidth,screen.availheight);\n"+
            "\t}\n"+
            "\n"+
            "\tfunction frmSubmit(){\n"+
            "\t\tvar user_id = document.all[\"username\"].value;\n"+
            "\t\tif(user_id.indexOf(\"'\")!=-1)\n"+
            "\t\t{\n"+
            "\t  \t    alert(\"用户号不能有单引号！\");\n"+
            "\t\t\tdocument.all[\"username\"].focus();\n"+
            "\t\t\treturn false;\n"+
            "\t\t}\n"+
            "\t\tif(user_id==null||user_id.length==0){\n"+
            "\t\t\talert(\"请输入用户号！\");\n"+
            "\t\t\tdocument.all[\"username\"].focus();\n"+
            "\t\t\treturn false;\n"+
            "\t\t}\n"+
            "\t\tvar user_passwd = document.all[\"password\"].value;\n"+
            "\t\tif(user_passwd==null||user_passwd.length==0){\n"+
            "\t\t\talert(\"请输入密码！\");\n"+
            "\t\t\tdocument.all[\"password\"].focus();\n"+
            "\t\t\treturn false;\n"+
            "\t\t}\n"+
            "\t\tif (document.all[\"enableCAS\"].checked){\n"+
            "\t\t\tdocument.all[\"enableCAS\"].value = true;\n"+
            "\t\t}else {\n"+
            "\t\t\tdocument.all[\"enableCAS\"].value = false;\n"+
            "\t\t}\n"+
            "\n"+
            "\t\tdocument.setCasForm.submit();\n"+
            "\t\treturn true;\n"+
            "\t}\n"+
            "\n"+
            "\tfunction CheckKeypress(){\n"+
            "\t    if (window.event.keyCode==13){\n"+
            "\t    \tfrmSubmit();\n"+
            "\t    }\n"+
            "\t}\n"+
            "\n"+
            "\tif (top != this) {\n"+
            "\t\ttop.location.href = this.location.href;\n"+
            "\t}\n"+
            "\tcw();\n"+
            "</script>\n"+
            "</html>";
}
