/*
 * Keeps a process-wide cache of string configuration values read from a database table, and
 * refreshes it on a background thread. SysConfig is a lazily created singleton built from a
 * DataSource. init does a forced load and then starts the polling thread; close stops that thread.
 * SysInfo holds the map, the counters and the timestamps, and load reads rows for the default
 * config name first and then for the id. The typed getters parse the cached strings and fall back
 * to a default, sending failures through setLastErrorMsg.
 */
package com.bribedex.cfg;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SysConfig {
	private static final Log logger = LogFactory.getLog(SysConfig.class);
	/**
	 * Only the DataSource overload of getInstance sets this, so until then getInstance() and
	 * getSysInfo return null.
	 */
	private static SysConfig sysConfig = null;

	public static SysConfig getInstance() {
		return sysConfig;
	}

	/**
	 * Only the first call builds the instance; any later datasource argument is ignored and the
	 * existing instance is returned.
	 */
	public static SysConfig getInstance(DataSource datasource) {
		if (sysConfig == null) {
			sysConfig = new SysConfig(datasource);
		}

		return sysConfig;
	}

	public static SysInfo getSysInfo() {
		if (sysConfig != null) {
			return sysConfig.sysInfo;
		}
		return null;
	}

	private DataBaseInfo dbInfo = null;
	private SysInfo sysInfo = null;

	public DataBaseInfo getDb() {
		return dbInfo;
	}

	public SysInfo getSys() {
		return sysInfo;
	}

	private SysConfig(DataSource datasource) {
		dbInfo = new DataBaseInfo();
		sysInfo = new SysInfo(datasource);
	}

	/**
	 * A forced load fills the map before the thread starts, so reads don't wait for the first poll
	 * (120 seconds by default).
	 */
	public void init() {
		if (sysInfo != null) {
			sysInfo.load(true);
			sysInfo.startThread();
		}
	}

	public void close() {
		if (sysInfo != null) {
			sysInfo.closeThread();
		}
	}

	public String get(String key) {
		return get(key, null);
	}

	/**
	 * An empty stored value also yields the default, because getMapValue treats empty as missing;
	 * each call counts as one use.
	 */
	public String get(String key, String defaultValue) {
		String ret = sysInfo.getMapValue(key);
		return ret != null ? ret : defaultValue;
	}

	public int getInt(String key) {
		return getInt(key, 0);
	}

	/**
	 * A value of "42" returns 42. A value of "4x" logs an error, raises errorTimes and returns the
	 * default. A missing key returns the default after getMapValue has already logged it.
	 */
	public int getInt(String key, int defaultValue) {
		try {
			String s = get(key);
			if (s == null)
				return defaultValue;
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			sysInfo.setLastErrorMsg(new StringBuilder("getInt(\"").append(key).append("\")").append(e.getMessage())
					.toString());
		}
		return defaultValue;
	}

	public long getLong(String key) {
		return getLong(key, 0L);
	}

	public long getLong(String key, long defaultValue) {
		try {
			String s = get(key);
			if (s == null)
				return defaultValue;
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			sysInfo.setLastErrorMsg(new StringBuilder("getLong(\"").append(key).append("\")").append(e.getMessage())
					.toString());
		}
		return defaultValue;
	}

	public boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	/**
	 * Boolean.parseBoolean returns true only for "true", ignoring case, so a value such as "yes"
	 * gives false rather than the default.
	 */
	public boolean getBoolean(String key, boolean defaultValue) {
		try {
			String s = get(key);
			if (s == null)
				return defaultValue;
			return Boolean.parseBoolean(s);
		} catch (NumberFormatException e) {
			sysInfo.setLastErrorMsg(new StringBuilder("getBoolean(\"").append(key).append("\")").append(e.getMessage())
					.toString());
		}
		return defaultValue;
	}

	/**
	 * The names are read on every load, both to build the query and to fill the "#db." keys, so a
	 * setter takes effect at the next load.
	 */
	public class DataBaseInfo {
		private String tableName = "T_SYS_CONFIG";
		private String sysField = "CONFIG_SYSTEM_NAME";
		private String keyField = "CONFIG_NAME";
		private String valField = "CONFIG_CONDITION";

		public String getTableName() {
			return tableName;
		}

		public String getSysField() {
			return sysField;
		}

		public String getKeyField() {
			return keyField;
		}

		public String getValField() {
			return valField;
		}

		public void setTableName(String tableName) {
			this.tableName = tableName;
		}

		public void setSysField(String sysField) {
			this.sysField = sysField;
		}

		public void setKeyField(String keyField) {
			this.keyField = keyField;
		}

		public void setValField(String valField) {
			this.valField = valField;
		}
	}

	public class SysInfo {
		private String id = "IMEServer01";
		private String defaultConfigName = "ctid_policy_properties";
		private String securityKey = "";
		private DataSource datasource = null;
		/**
		 * load swaps in a whole new map rather than editing this one, so readers see either the
		 * old contents or the new ones.
		 */
		private Map<String, String> map = new ConcurrentHashMap<String, String>();

		private boolean running = false;
		private Thread runThread = null;
		private long usedTimes = 0L;
		private long updateTimes = 0L;
		private long checkTimes = 0L;
		private long errorTimes = 0L;
		/**
		 * Milliseconds between polls; setWaitTime accepts only 10000 to 3600000, that is 10
		 * seconds to one hour.
		 */
		private long waitTime = 120000L;
		private Date createTime = null;
		private Date runTime = null;
		private Date lastErrorTime = null;
		private Date lastCheckTime = null;
		private Date lastUpdateTime = null;
		private Date lastUsedTime = null;
		private String lastErrorMsg = null;

		public SysInfo(DataSource datasource) {
			this.datasource = datasource;
			this.createTime = new Date();
		}

		public String getId() {
			return this.id;
		}

		public String getDefaultConfigName() {
			return this.defaultConfigName;
		}

		public String getSecurityKey() {
			return this.securityKey;
		}

		/**
		 * Reads the key that load copies from the securityKey field, which a table row with the
		 * same name overrides; an empty value counts as missing and gives "".
		 */
		public String getSecurityKeyFromMap() {
			return getMapValue("#sys.securityKey", "");
		}

		public DataSource getDatasource() {
			return this.datasource;
		}

		public Map<String, String> getMap() {
			return this.map;
		}

		/**
		 * Only this public lookup counts usage; the private overload does not, so
		 * getSecurityKeyFromMap leaves usedTimes unchanged.
		 */
		public String getMapValue(String key) {
			this.usedTimes += 1L;
			this.lastUsedTime = new Date();
			return getMapValue(key, null);
		}

		private String getMapValue(String key, String defaultValue) {
			String ret = this.map.get(key);
			// Every miss, including an empty value, goes through setLastErrorMsg and so raises
			// errorTimes.
			if (ret == null || ret.length() == 0) {
				setLastErrorMsg(new StringBuilder("get(\"").append(key).append("\") is null or length = 0").toString());
				return defaultValue;
			}
			return ret;
		}

		public boolean isRunning() {
			return this.running;
		}

		public Thread getRunThread() {
			return this.runThread;
		}

		public long getUsedTimes() {
			return this.usedTimes;
		}

		public long getUpdateTimes() {
			return this.updateTimes;
		}

		public long getCheckTimes() {
			return this.checkTimes;
		}

		public long getErrorTimes() {
			return this.errorTimes;
		}

		public long getWaitTime() {
			return this.waitTime;
		}

		public Date getCreateTime() {
			return this.createTime;
		}

		public Date getRunTime() {
			return this.runTime;
		}

		public Date getLastErrorTime() {
			return this.lastErrorTime;
		}

		public Date getLastCheckTime() {
			return this.lastCheckTime;
		}

		public Date getLastUpdateTime() {
			return this.lastUpdateTime;
		}

		public Date getLastUsedTime() {
			return this.lastUsedTime;
		}

		public String getLastErrorMsg() {
			return this.lastErrorMsg;
		}

		public void setId(String id) {
			this.id = id;
		}

		public void setDefaultConfigName(String defaultConfigName) {
			this.defaultConfigName = defaultConfigName;
		}

		public void setSecurityKey(String securityKey) {
			this.securityKey = securityKey;
		}

		/**
		 * Shared sink for all recorded failures: it counts the failure, stamps the time and logs
		 * the message at error level.
		 */
		public void setLastErrorMsg(String errMsg) {
			this.errorTimes += 1L;
			this.lastErrorTime = new Date();
			this.lastErrorMsg = errMsg;
			logger.error(errMsg);
		}

		/**
		 * Clearing the flag makes the polling loop exit at its next check, and the interrupt cuts
		 * short a sleep in progress.
		 */
		public void setStatus(boolean status) {
			this.running = status;
			if (!status && this.runThread != null)
				this.runThread.interrupt();
		}

		public void setWaitTime(long waitTime) {
			// For example, 5000 fails the lower bound, so the error is recorded and waitTime keeps
			// its old value.
			if (waitTime > 3600000L) {
				setLastErrorMsg(
						new StringBuilder("Invalid waitTime(").append(waitTime).append(">3600000)").toString());
				return;
			}
			if (waitTime < 10000L) {
				setLastErrorMsg(
						new StringBuilder("Invalid waitTime(").append(waitTime).append("<10000)").toString());
				return;
			}
			this.waitTime = waitTime;
		}

		// True when every key of subMap is in map with an equal value.
		private boolean isSubMap(Map<String, String> subMap, Map<String, String> map) {
			// load calls this in both directions, and containment both ways means the two maps are
			// equal.
			for (String key : subMap.keySet()) {
				if (!map.containsKey(key))
					return false;
				String subVal = subMap.get(key);
				String val = map.get(key);
				if (subVal != null) {
					if (!subVal.equals(val))
						return false;
				} else if (val != null)
					return false;
			}
			return true;
		}

		// A failed query is thrown to load, which records it and keeps the current map.
		private void fillMapBySql(Connection conn, String query, String sysName, Map<String, String> fillMap)
				throws SQLException {
			PreparedStatement ps = conn.prepareStatement(query);
			try {
				// Binds the single placeholder; both sides are upper-cased, so the system name
				// matches regardless of case.
				ps.setString(1, sysName);
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					String key = rs.getString(1);
					String value = rs.getString(2);
					// Rows with a null key or value are skipped, and both are trimmed before being
					// stored.
					if (key != null && value != null)
						fillMap.put(key.trim(), value.trim());
				}
				rs.close();
			} finally {
				// Closing the statement also closes its result set.
				ps.close();
			}
		}

		/**
		 * With forceUpdate true the map is replaced even when nothing changed; the polling thread
		 * passes false.
		 */
		public void load(boolean forceUpdate) {
			this.checkTimes += 1L;
			this.lastCheckTime = new Date();
			Connection connection = null;
			try {
				// Results go into a fresh map, so a failure partway through leaves the current map
				// in place.
				Map<String, String> tmpMap = new ConcurrentHashMap<String, String>();
				connection = this.datasource.getConnection();
				// These settings go in first, so a table row with the same key overwrites them.
				tmpMap.put("#sys.id", this.id);
				tmpMap.put("#sys.defaultConfigName", this.defaultConfigName);
				tmpMap.put("#sys.securityKey", this.securityKey);
				tmpMap.put("#db.tableName", dbInfo.getTableName());
				tmpMap.put("#db.sysField", dbInfo.getSysField());
				tmpMap.put("#db.keyField", dbInfo.getKeyField());
				tmpMap.put("#db.valField", dbInfo.getValField());
				// With the default names this builds SELECT CONFIG_NAME,CONFIG_CONDITION FROM
				// T_SYS_CONFIG WHERE UPPER(CONFIG_SYSTEM_NAME) = UPPER(?).
				String query = new StringBuilder("SELECT ").append(dbInfo.getKeyField()).append(",")
						.append(dbInfo.getValField()).append(" FROM ")
						.append(dbInfo.getTableName()).append(" WHERE UPPER(")
						.append(dbInfo.getSysField()).append(") = UPPER(?)").toString();
				fillMapBySql(connection, query, this.defaultConfigName, tmpMap);

				// The id pass runs second, so its rows override the defaults. A key found under
				// both "ctid_policy_properties" and "IMEServer01" ends up with the latter's value.
				fillMapBySql(connection, query, this.id, tmpMap);
				if (forceUpdate || !isSubMap(this.map, tmpMap) || !isSubMap(tmpMap, this.map)) {
					this.lastUpdateTime = new Date();
					this.updateTimes += 1L;
					this.map = tmpMap;
					if (forceUpdate) {
						logger.info("Configuration force update flag is true, update cacheMap");
					} else {
						logger.info("Configuration have been changed, update cacheMap");
					}
				}
			} catch (Exception e) {
				// Any exception, including failure to get a connection, is only recorded, and the
				// previous map stays in use.
				setLastErrorMsg(e.getMessage());
			} finally {
				if (connection != null)
					try {
						connection.close();
					} catch (Exception e) {
						setLastErrorMsg(e.getMessage());
					}
			}
		}

		/**
		 * setStatus(true) runs before start, so the loop condition already holds at the thread's
		 * first check.
		 */
		public void startThread() {
			this.runThread = new Thread(new Runnable() {
				@Override
				public void run() {
					runTime = new Date();
					logger.info(" SysConfig thread start...");
					// Each pass sleeps and then loads, so the first reload comes one waitTime
					// after start. An interrupt from setStatus(false) ends the sleep, but one more
					// load(false) still runs before the loop exits.
					while (running) {
						if (logger.isDebugEnabled()) {
							logger.debug(new StringBuilder("[").append(String.format("%03d", checkTimes))
									.append("]SysConfig running...").toString());
						}
						try {
							Thread.sleep(waitTime);
						} catch (InterruptedException e) {
							logger.error(e.getMessage());
						}
						load(false);
					}
					logger.info(" SysConfig thread end.");
				}
			});
			setStatus(true);
			this.runThread.start();
		}

		/**
		 * Waits up to 3 seconds for the loop to finish, then interrupts it in case it is still
		 * busy. It clears the reference so that a later startThread can create a new thread.
		 */
		public synchronized void closeThread() {
			setStatus(false);
			if (this.runThread != null) {
				try {
					this.runThread.join(3000L);
					this.runThread.interrupt();
				} catch (InterruptedException e) {
					logger.error(e.getMessage());
				}
				this.runThread = null;
			}
		}
	}
}
