package com.bribedex.cfg;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Loads SysConfig from the data source bound at java:comp/env/jdbc/SysConfig when the web application
 * starts, and stops its refresh thread when it stops.
 */
public class SysConfigListener implements ServletContextListener {
	private static final Log logger = LogFactory.getLog(SysConfigListener.class);

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		try {
			DataSource datasource = (DataSource) new InitialContext().lookup("java:comp/env/jdbc/SysConfig");
			SysConfig.getInstance(datasource).init();
		} catch (NamingException e) {
			// Nothing is created, so /SysConfig shows its not-initialised page.
			logger.error(e.getMessage());
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		SysConfig sysConfig = SysConfig.getInstance();
		if (sysConfig != null) {
			sysConfig.close();
		}
	}
}
