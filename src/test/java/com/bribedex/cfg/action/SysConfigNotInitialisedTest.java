/*
 * Calls the listener's start with a null event, so its JNDI lookup fails and nothing is created.
 * The page must then say it is not initialised and must offer no key form.
 */
package com.bribedex.cfg.action;

import static org.junit.Assert.assertTrue;

import org.apache.struts2.junit.StrutsJUnit4TestCase;
import org.junit.Test;

import com.bribedex.cfg.SysConfigListener;

public class SysConfigNotInitialisedTest extends StrutsJUnit4TestCase<SysConfigAction> {
    @Test
    public void withoutADataSourceThePageSaysNotInitialised() throws Exception {
        // No jdbc/SysConfig is bound in this JVM, so the start creates nothing.
        new SysConfigListener().contextInitialized(null);
        String p = executeAction("/SysConfig");
        assertTrue(p.contains("<td align=\"left\" >系统配置未初始化</td>"));
        assertTrue(!p.contains("name=\"k\""));
    }
}
