/*
 * Serves a Struts2 action that writes an HTML administration page for the SysConfig runtime
 * configuration straight to the response. execute reads the request parameters t, v and k, falling
 * back to a key stored in the session, and picks one of three page writers. It shows a
 * not-initialized page when SysConfig has no SysInfo, the key form when the key does not match,
 * and otherwise the full status page. After a match the key is kept in the session, so later links
 * without k still pass. t=r reloads the cache, t=s sets the refresh interval from v, and t=c drops
 * the session key. The msg field carries the r or s outcome into the status page.
 */
package com.bribedex.cfg.action;

import com.bribedex.cfg.SysConfig;

import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.ServletActionContext;

/**
 * 系统配置界面
 */
public class SysConfigAction {
    /**
     * Shared by every instance; execute logs only the exception message for interval parse
     * failures and for any failure while writing the page.
     */
    private static final Log logger = LogFactory.getLog(SysConfigAction.class);
    /**
     * Instance field used by every page writer for the current-time row and by getDateStr;
     * SimpleDateFormat keeps mutable state, so one formatter belongs to one action object.
     */
    private final DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Reset to "无" at the start of each execute, replaced by the r or s branch, then printed
     * escaped in the status page's operation row.
     */
    private String msg = null;

    private String getStr(Object obj) {
        // Null becomes the literal text "null", so table cells show that word instead of an empty
        // cell; used for the config instance, the run thread and the last error message.
        return obj == null ? "null" : obj.toString();
    }

    /**
     * Dates use this action's yyyy-MM-dd HH:mm:ss format, for example 2000-01-01 08:30:00.
     */
    private String getDateStr(Date dt) {
        // A null date prints as "null", matching getStr, so the date rows never throw on unset
        // times.
        return dt == null ? "null" : fmt.format(dt);
    }

    /**
     * HTML转义，防止请求参数内容被当作页面代码输出
     */
    private String escapeHtml(String s) {
        if (s == null) {
            // Returning "null" instead of null keeps escapeHtml(msg) and the cache rows printable
            // when a value is missing.
            return "null";
        }
        // The length is only a starting capacity; the builder grows when entities expand, e.g.
        // "a<b" (3 chars) becomes "a&lt;b" (6 chars).
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                // Each input char is handled once and the output is never rescanned, so an '&'
                // produced by another entity is not escaped again.
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private String getJARVersion() {
        // Reads the Specification-Version attribute from the manifest of the JAR holding this
        // package; it is null when classes load from a plain directory or the attribute is absent,
        // and then the page shows "unknown".
        String s = this.getClass().getPackage().getSpecificationVersion();
        return s == null ? "unknown" : s;
    }

    private String getJARDate() {
        // Reads the Specification-Title attribute, which the page prints in the 构建时间 row; absent
        // values show "unknown".
        String s = this.getClass().getPackage().getSpecificationTitle();
        return s == null ? "unknown" : s;
    }

    /**
     * 未初始化信息
     */
    private void writerNoInitInfo(PrintWriter out) {
        // A null writer makes the method a no-op instead of throwing.
        if (out == null) {
            return;
        }

        out.write("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">");
        out.write("<html xmlns=\"http://www.w3.org/1999/xhtml\">");
        out.write("<head>");
        out.write(" <meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
        out.write(" <title>系统配置授权</title> ");
        out.write(" <style>");
        out.write(" html, body {font-family:'微软雅黑';font-size:14px;color:#333;background:#efefef;}");
        out.write(" table {border-collapse:collapse;border-spacing:0;border:1px solid #888;background:#efefef;}");
        out.write(" th,td {border:1px solid #888;padding:6px 8px;}");
        out.write(" th{font-weight:bold;background:#ddd;}");
        out.write(" </style>");
        out.write("</head>");
        out.write("<body>");
        // The form has no input fields, so submitting it only re-requests the same page.
        out.write("<form action=\"SysConfig\" method=\"post\">");
        out.write("<table width=\"450px\" border=0 align=\"center\" >");
        out.write("<tr><th align=\"left\" colspan=2 >系统配置授权</th></tr>");
        out.write("<tr><th align=\"right\">系统版本</th><td>" + getJARVersion() + "</td></tr>");
        out.write("<tr><th align=\"right\">构建时间</th><td>" + getJARDate() + "</td></tr>");
        out.write("<tr><th align=\"right\">当前时间</th><td>" + fmt.format(new Date()) + "</td></tr>");
        out.write("<tr><th align=\"right\" >系统编号:</th><td align=\"left\" >系统配置未初始化</td></tr>");
        out.write("</table>");
        out.write("</form>");
        out.write("</body>");
        out.write("</html>");
    }

    /**
     * 登录信息
     */
    private void writerLoginInfo(SysConfig.SysInfo sysInfo, PrintWriter out) {
        // sysInfo is not checked here; both callers in execute pass the non-null value they got
        // from SysConfig.getSysInfo().
        if (out == null) {
            return;
        }

        out.write("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">");
        out.write("<html xmlns=\"http://www.w3.org/1999/xhtml\">");
        out.write("<head>");
        out.write(" <meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
        out.write(" <title>系统配置授权</title> ");
        out.write(" <style>");
        out.write(" html, body {font-family:'微软雅黑';font-size:14px;color:#333;background:#efefef;}");
        out.write(" table {border-collapse:collapse;border-spacing:0;border:1px solid #888;background:#efefef;}");
        out.write(" th,td {border:1px solid #888;padding:6px 8px;}");
        out.write(" th{font-weight:bold;background:#ddd;}");
        out.write(" </style>");
        out.write("</head>");
        out.write("<body>");
        out.write("<form action=\"SysConfig\" method=\"post\">");
        out.write("<table width=\"450px\" border=0 align=\"center\" >");
        out.write("<tr><th align=\"left\" colspan=2 >系统配置授权</th></tr>");
        out.write("<tr><th align=\"right\">系统版本</th><td>" + getJARVersion() + "</td></tr>");
        out.write("<tr><th align=\"right\">构建时间</th><td>" + getJARDate() + "</td></tr>");
        out.write("<tr><th align=\"right\">当前时间</th><td>" + fmt.format(new Date()) + "</td></tr>");
        out.write("<tr><th align=\"right\" >系统编号:</th><td align=\"left\" >" + sysInfo.getId() + "</td></tr>");
        // The field name k is the parameter execute reads as securityKey, so posting this form is
        // how a key reaches the match check.
        out.write("<tr><th align=\"right\" >安全秘钥:</th><td align=\"left\" ><input type=\"password\" name=\"k\" style=\"width:301px;\" /></td></tr>");
        out.write("<tr><td align=\"center\" colspan=2 ><input type=\"submit\" value=\"提交\" style=\"width:100%;height:24px;border:1px solid #bbb;\" /></td></tr>");
        out.write("</table>");
        out.write("</form>");
        out.write("</body>");
        out.write("</html>");
    }

    /**
     * 系统配置信息
     */
    private void writerSysConfigInfo(SysConfig.SysInfo sysInfo, PrintWriter out) {
        if (out == null) {
            return;
        }
        // With no SysInfo nothing is written and the response body stays empty.
        if (sysInfo == null) {
            return;
        }

        out.write("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">");
        out.write("<html xmlns=\"http://www.w3.org/1999/xhtml\">");
        out.write("<head>");
        out.write(" <meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
        out.write(" <title>" + sysInfo.getId() + "系统配置</title> ");
        out.write(" <style>");
        out.write(" html, body{font-family:'微软雅黑';font-size:14px;color:#333;background:#efefef;}");
        out.write(" table {border-collapse:collapse;border-spacing:0;border:1px solid #888;background:#efefef;}");
        out.write(" th,td {border:1px solid #888;padding:2px 8px;}");
        out.write(" th{font-weight:bold;background:#ddd;}");
        out.write(" </style>");
        out.write("</head>");
        out.write("<body>");
        out.write("<span style=\"font-size:20px;line-height:1.2em;\"><a href=\"SysConfig\">" + sysInfo.getId() + "系统配置</a></span>");
        out.write("<br/><br/>");
        out.write("<span>输出信息项:</span><br/> ");
        out.write("<table width=\"100%\" height=\"100%\" >");
        out.write("<tr><th align=\"right\" style=\"width:30%;\"></th><th align=\"left\" >输出内容</th></tr>");
        out.write("<tr><td align=\"right\">系统版本</td><td>" + getJARVersion() + "</td></tr>");
        out.write("<tr><th align=\"right\">构建时间</th><td>" + getJARDate() + "</td></tr>");
        out.write("<tr><td align=\"right\">当前时间</td><td>" + fmt.format(new Date()) + "</td></tr>");
        // The t=c link makes execute remove the session key and show the key form again.
        out.write("<tr><td align=\"right\">授权状态</td><td>已授权，点击<a href=\"SysConfig?t=c\">解授权</a></td></tr>");
        // msg is escaped because the s branch may store an exception message built from request
        // input.
        out.write("<tr><td align=\"right\">操作信息</td><td>" + escapeHtml(msg) + "</td></tr>");
        out.write("</table>");
        out.write("<span>快捷设置项:</span><br/> ");
        out.write("<table width=\"100%\" height=\"100%\" >");
        out.write("<tr><th align=\"right\" style=\"width:30%;\">序号</th><th align=\"left\" >快捷内容</th></tr>");
        out.write("<tr><td align=\"right\">1</td><td><a href=\"SysConfig?t=r\">立即刷新配置缓存</a></td></tr>");
        // The interval links send milliseconds as plain numbers: 1000*60*2 = 120000 here, then
        // 10000, 1800000 and 3600000 below; execute parses them with Long.parseLong and passes
        // them to setWaitTime.
        out.write("<tr><td align=\"right\">2</td><td><a href=\"SysConfig?t=s&v=" + (1000 * 60 * 2) + "\">默认缓存刷新间隔(2分钟)</a></td></tr>");
        out.write("<tr><td align=\"right\">3</td><td><a href=\"SysConfig?t=s&v=" + (1000 * 10) + "\">设置缓存刷新间隔(10秒,最短)</a></td></tr>");
        out.write("<tr><td align=\"right\">4</td><td><a href=\"SysConfig?t=s&v=" + (1000 * 60 * 30) + "\">设置缓存刷新间隔(30分钟)</a></td></tr>");
        out.write("<tr><td align=\"right\">5</td><td><a href=\"SysConfig?t=s&v=" + (1000 * 60 * 60) + "\">设置缓存刷新间隔(60分钟,最长)</a></td></tr>");
        out.write("<tr><td align=\"right\">6</td><td>URL格式：SysConfig?t=s&v=微秒数</a></td></tr>");
        out.write("</table>");

        out.write("<span>系统配置项:</span><br/> ");
        out.write("<table width=\"100%\" height=\"100%\" >");
        out.write("<tr><th align=\"right\" style=\"width:30%;\">配置名称</th><th align=\"left\" >配置值</th></tr>");
        out.write("<tr><td align=\"right\">部署系统编号</td><td>" + sysInfo.getId() + "</td></tr>");
        out.write("<tr><td align=\"right\">默认配置名称</td><td>" + sysInfo.getDefaultConfigName() + "</td></tr>");
        out.write("<tr><td align=\"right\">系统运行状态</td><td>" + sysInfo.isRunning() + "</td></tr>");
        // The config instance comes from SysConfig.getInstance(), not from sysInfo, and prints via
        // toString or "null".
        out.write("<tr><td align=\"right\">配置对象实例</td><td>" + getStr(SysConfig.getInstance()) + "</td></tr>");
        out.write("<tr><td align=\"right\">配置线程实例</td><td>" + getStr(sysInfo.getRunThread()) + "</td></tr>");
        out.write("<tr><td align=\"right\">系统创建时间</td><td>" + getDateStr(sysInfo.getCreateTime()) + "</td></tr>");
        out.write("<tr><td align=\"right\">系统启动时间</td><td>" + getDateStr(sysInfo.getRunTime()) + "</td></tr>");
        // Printed raw, so it shows the number last passed through t=s or whatever SysInfo holds.
        out.write("<tr><td align=\"right\">配置刷新间隔</td><td>" + sysInfo.getWaitTime() + "</td></tr>");
        out.write("<tr><td align=\"right\">配置检查次数</td><td>" + sysInfo.getCheckTimes() + "</td></tr>");
        out.write("<tr><td align=\"right\">最近检查时间</td><td>" + getDateStr(sysInfo.getLastCheckTime()) + "</td></tr>");
        out.write("<tr><td align=\"right\">配置更新次数</td><td>" + sysInfo.getUpdateTimes() + "</td></tr>");
        out.write("<tr><td align=\"right\">最近更新时间</td><td>" + getDateStr(sysInfo.getLastUpdateTime()) + "</td></tr>");
        out.write("<tr><td align=\"right\">配置使用次数</td><td>" + sysInfo.getUsedTimes() + "</td></tr>");
        out.write("<tr><td align=\"right\">最近使用时间</td><td>" + getDateStr(sysInfo.getLastUsedTime()) + "</td></tr>");
        out.write("<tr><td align=\"right\">系统异常次数</td><td>" + sysInfo.getErrorTimes() + "</td></tr>");
        out.write("<tr><td align=\"right\">最近异常时间</td><td>" + getDateStr(sysInfo.getLastErrorTime()) + "</td></tr>");
        // The last error text is escaped before insertion since it can contain markup characters.
        out.write("<tr><td align=\"right\">最近异常信息</td><td>" + escapeHtml(getStr(sysInfo.getLastErrorMsg())) + "</td></tr>");
        out.write("</table>");
        // A null map shows the refreshing placeholder row instead of the cache table.
        Map<String, String> map = sysInfo.getMap();
        out.write("<span>系统缓存项:</span><br/> ");
        out.write("<table width=\"100%\" height=\"100%\" >");
        if (map != null) {
            // Entries are copied into a new list so sorting does not touch the map.
            List<Map.Entry<String, String>> list = new ArrayList<Map.Entry<String, String>>(map.entrySet());
            Collections.sort(list, new Comparator<Map.Entry<String, String>>() {
                @Override
                public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
                    // String.compareTo orders by UTF-16 code units, so "B" precedes "a" and "10"
                    // precedes "9".
                    return o1.getKey().compareTo(o2.getKey());
                }
            });

            // Counts the rows written, so the total row equals the entry count; an empty map gives
            // only the header and a total of 0.
            int idx = 0;
            out.write("<tr><th align=\"right\" style=\"width:30%;\">缓存键值</th><th align=\"left\" >缓存内容</th></tr>");
            for (Map.Entry<String, String> e : list) {
                idx++;
                out.write("<tr><td align=\"right\">" + escapeHtml(e.getKey()) + "</td><td>" + escapeHtml(e.getValue()) + "</td></tr>");
            }
            out.write("<tr><th align=\"right\">共计配置个数</th><th align=\"left\">" + idx + "</th></tr>");
        } else {
            out.write("<tr><td align=\"right\">----</td><td>系统正在刷新配置，稍后执行获取缓存内容</td></tr>");
        }
        out.write("</table>");
        out.write("</body>");
        out.write("</html>");
    }

    protected void doGetInfo(HttpServletRequest request, HttpServletResponse response) {

    }

    /**
     * Returns null so Struts2 runs no result view; the whole page is written to the response here.
     */
    public String execute() {
        HttpServletRequest request = ServletActionContext.getRequest();
        HttpServletResponse response = ServletActionContext.getResponse();
        String type = request.getParameter("t");
        String value = request.getParameter("v");
        String securityKey = request.getParameter("k");
        msg = "无";
        if (type == null) {
            // An empty type matches none of r, s or c, so a plain request shows the status page
            // without acting.
            type = "";
        }
        if (securityKey == null) {
            // Falling back to the session key lets the links on the status page, which carry no k,
            // pass the match check.
            securityKey = (String) request.getSession().getAttribute("securityKey");
        }
        try {
            // Content type and charset are set before getWriter, since the servlet writer's
            // encoding is fixed once it is obtained.
            response.setContentType("text/html");
            response.setCharacterEncoding("utf-8");
            response.setHeader("Pragma", "No-cache");
            response.setHeader("Cache-Control", "no-cache");
            response.setDateHeader("Expires", 0);
            // 动态页面，禁用客户端页面缓存
            PrintWriter out = response.getWriter();
            // Without a SysInfo the key is never checked and the not-initialized page is written.
            SysConfig.SysInfo sysInfo = SysConfig.getSysInfo();
            if (sysInfo == null) {
                writerNoInitInfo(out);
            } else {
                // The stored key is the receiver of equals, so a null securityKey (no k and no
                // session key) fails the match and shows the key form.
                if (sysInfo.getSecurityKeyFromMap().equals(securityKey)) {
                    // Stored on every matched request, so a key posted once keeps working for
                    // later requests in the same session.
                    request.getSession().setAttribute("securityKey", securityKey);
                    if (type.equalsIgnoreCase("r")) {
                        // SysInfo is fetched again here rather than using the local sysInfo;
                        // load(false) runs before the page renders, so the cache rows reflect the
                        // reload.
                        SysConfig.getSysInfo().load(false);
                        msg = "刷新缓存成功！";
                    } else if (type.equalsIgnoreCase("s")) {
                        try {
                            // A missing or non-numeric v throws NumberFormatException, caught
                            // below; e.g. v=abc leaves msg as the message For input string: "abc".
                            long waitTime = Long.parseLong(value);
                            SysConfig.getSysInfo().setWaitTime(waitTime);
                            msg = "设置等待时间成功！";
                        } catch (Exception e) {
                            logger.error(e.getMessage());
                            msg = e.getMessage();
                        }
                    }
                    // Tested after r and s; for c the session key is removed and the form is
                    // shown, so the next request without k no longer matches.
                    if (type.equalsIgnoreCase("c")) {
                        request.getSession().removeAttribute("securityKey");
                        writerLoginInfo(sysInfo, out);
                    } else {
                        writerSysConfigInfo(sysInfo, out);
                    }
                } else {
                    // A wrong or missing key shows the form together with the system number from
                    // sysInfo.
                    writerLoginInfo(sysInfo, out);
                }
            }
            // Flushing sends the buffered page to the client.
            out.flush();
        } catch (Exception e) {
            // Any failure is logged by message only; whatever part of the page was already written
            // stays in the response.
            logger.error(e.getMessage());
        }
        return null;
    }

}
