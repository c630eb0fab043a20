/*
 * Drives the /SysConfig Struts action and checks its rendered HTML against a separate H2 database.
 * Setup gives the default configuration the access key 'key' and gives the own system rows with
 * HTML characters, then initialises the shared SysConfig. page() keeps one session across
 * requests. A key sent once therefore keeps later requests on the status page until the "t"="c"
 * request logs out.
 */
package com.bribedex.cfg.action;

import static org.junit.Assert.assertTrue;

import java.sql.SQLException;

import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

import org.apache.struts2.junit.StrutsJUnit4TestCase;
import org.junit.BeforeClass;
import org.junit.Test;

import com.bribedex.cfg.SysConfig;
import com.bribedex.cfg.TestDb;

public class SysConfigActionTest extends StrutsJUnit4TestCase<SysConfigAction> {
    private static final String LOGIN = "<title>系统配置授权</title>";
    private static final String STATUS = "<title>IMEServer01系统配置</title>";
    private static DataSource ds;

    @BeforeClass
    public static void init() throws SQLException {
        ds = TestDb.open("page");
        // The key row sits under the default configuration name, yet the page accepts it for
        // IMEServer01.
        TestDb.sql(ds, "INSERT INTO T_SYS_CONFIG VALUES ('ctid_policy_properties', '#sys.securityKey', 'key'),"
                + " ('IMEServer01', 'b<i>', '<v&>'), ('IMEServer01', 'a', '1')");
        SysConfig.getInstance(ds).init();
    }

    /**
     * One request to /SysConfig with the given parameter names and values, in the session of the
     * previous request.
     */
    private String page(String... params) throws Exception {
        // initServletMockObjects replaces the mock request, so the session is saved first and set
        // again afterwards.
        HttpSession session = request.getSession();
        initServletMockObjects();
        request.setSession(session);
        // Parameters come in name/value pairs. An odd count runs past the array end.
        for (int i = 0; i < params.length; i += 2) {
            request.setParameter(params[i], params[i + 1]);
        }
        return executeAction("/SysConfig");
    }

    @Test
    public void wrongOrMissingKeyGetsTheLoginPage() throws Exception {
        String p = page();
        assertTrue(p.contains(LOGIN) && p.contains("name=\"k\""));
        assertTrue(page("k", "bad").contains(LOGIN));
    }

    @Test
    public void rightKeyShowsTheStatusAndIsKeptInTheSession() throws Exception {
        String p = page("k", "key");
        assertTrue(p.contains(STATUS));
        assertTrue(p.contains("<td align=\"right\">部署系统编号</td><td>IMEServer01</td>"));
        assertTrue(p.contains("<td align=\"right\">配置检查次数</td><td>"));
        int a = p.indexOf("<td align=\"right\">a</td><td>1</td>");
        int b = p.indexOf("<td align=\"right\">b&lt;i&gt;</td><td>&lt;v&amp;&gt;</td>");
        int sys = p.indexOf("<td align=\"right\">#sys.id</td>");
        // '#sys' entries come before the ordinary keys, and 'a' comes before 'b<i>'. The angle
        // brackets and ampersand are escaped in both name and value.
        assertTrue(sys > 0 && sys < a && a < b);
        assertTrue(page().contains(STATUS));
    }

    @Test
    public void refreshShowsAChangedRow() throws Exception {
        page("k", "key");
        // The row changes behind the cache. Only the "t"="r" refresh makes the page show the new
        // value.
        TestDb.sql(ds, "UPDATE T_SYS_CONFIG SET CONFIG_CONDITION = '2' WHERE CONFIG_NAME = 'a'");
        String p = page("t", "r");
        assertTrue(p.contains("<td align=\"right\">操作信息</td><td>刷新缓存成功！</td>"));
        assertTrue(p.contains("<td align=\"right\">a</td><td>2</td>"));
    }

    @Test
    public void setWaitTime() throws Exception {
        page("k", "key");
        String p = page("t", "s", "v", "10000");
        assertTrue(p.contains("<td align=\"right\">操作信息</td><td>设置等待时间成功！</td>"));
        assertTrue(p.contains("<td align=\"right\">配置刷新间隔</td><td>10000</td>"));

        // A value that is not a number shows the parse exception's message, escaped.
        p = page("t", "s", "v", "<x>");
        assertTrue(p.contains("<td align=\"right\">操作信息</td><td>For input string: &quot;&lt;x&gt;&quot;</td>"));

        // 5 is below the minimum, so the interval stays 10000 and the rejection appears as the
        // latest error.
        p = page("t", "s", "v", "5");
        assertTrue(p.contains("<td align=\"right\">配置刷新间隔</td><td>10000</td>"));
        assertTrue(p.contains("<td align=\"right\">最近异常信息</td><td>Invalid waitTime(5&lt;10000)</td>"));
    }

    @Test
    public void logOutDropsTheKeyFromTheSession() throws Exception {
        page("k", "key");
        assertTrue(page("t", "c").contains(LOGIN));
        assertTrue(page().contains(LOGIN));
    }
}
