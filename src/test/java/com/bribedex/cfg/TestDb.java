package com.bribedex.cfg;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;

/**
 * H2 in memory with table T_SYS_CONFIG from the schema file that the main code ships.
 */
public class TestDb {
	public static DataSource open(String name) {
		JdbcDataSource ds = new JdbcDataSource();
		ds.setURL("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'");
		return ds;
	}

	public static void sql(DataSource ds, String sql) throws SQLException {
		try (Connection c = ds.getConnection()) {
			c.createStatement().execute(sql);
		}
	}
}
