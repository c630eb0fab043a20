/*
 * Tests SysConfig against an in-memory H2 table. Class setup seeds rows for the own system
 * "IMEServer01", for the default "ctid_policy_properties" and for a foreign system, then
 * initialises the single instance and snapshots its map, error count and thread state. All tests
 * share that instance and table, and may run in any order, so checks on the first load read the
 * snapshot, and counters are compared as differences from a value read inside the test.
 */
package com.bribedex.cfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;

public class SysConfigTest {
	private static DataSource ds;
	private static SysConfig cfg;
	private static SysConfig.SysInfo info;
	// What init() left, before any other test changes the table or the instance.
	private static Map<String, String> startMap;
	private static long startErrors;
	private static boolean startRunning;

	@BeforeClass
	public static void init() throws SQLException {
		ds = TestDb.open("cfg");
		// Each row tests one loading rule: an own row overrides a shared row ('both'), system
		// names match whatever their case, names and values are trimmed ('padded'), a NULL value
		// is dropped, and a foreign system's rows are ignored.
		TestDb.sql(ds, "INSERT INTO T_SYS_CONFIG VALUES ('IMEServer01', NULL, 'x'), ('ctid_policy_properties', 'shared', 'a'),"
				+ " ('CTID_POLICY_PROPERTIES', 'both', 'shared'), ('imeserver01', 'both', 'own'),"
				+ " ('ctid_policy_properties', ' padded ', ' v '), ('IMEServer01', 'nullValue', NULL),"
				+ " ('other', 'foreign', 'x'), ('IMEServer01', 'int', '42'), ('IMEServer01', 'long', '9000000000'),"
				+ " ('IMEServer01', 'bool', 'TRUE'), ('IMEServer01', 'nan', 'abc'), ('IMEServer01', 'empty', '')");
		cfg = SysConfig.getInstance(ds);
		cfg.init();
		info = cfg.getSys();
		startMap = new HashMap<String, String>(info.getMap());
		startErrors = info.getErrorTimes();
		// Both the flag and the live thread must hold, so a set flag over a dead thread fails.
		startRunning = info.isRunning() && info.getRunThread().isAlive();
	}

	@Test
	public void initLoadsSharedRowsThenOwnRowsAndStartsThread() {
		assertEquals("a", startMap.get("shared"));
		assertEquals("own", startMap.get("both"));
		assertEquals("v", startMap.get("padded"));
		assertFalse(startMap.containsKey("nullValue"));
		assertFalse(startMap.containsKey("foreign"));
		assertEquals("IMEServer01", startMap.get("#sys.id"));
		assertEquals("ctid_policy_properties", startMap.get("#sys.defaultConfigName"));
		assertEquals("", startMap.get("#sys.securityKey"));
		assertEquals("T_SYS_CONFIG", startMap.get("#db.tableName"));
		assertEquals("CONFIG_SYSTEM_NAME", startMap.get("#db.sysField"));
		assertEquals("CONFIG_NAME", startMap.get("#db.keyField"));
		assertEquals("CONFIG_CONDITION", startMap.get("#db.valField"));
		// Eight seeded keys reach the map: shared, both, padded, int, long, bool, nan and the
		// empty value. The seven '#' entries describe the system and the table.
		assertEquals(8 + 7, startMap.size());
		assertEquals(0, startErrors);
		assertTrue(startRunning);
	}

	@Test
	public void readValues() {
		assertEquals("a", cfg.get("shared"));
		assertEquals("a", cfg.get("shared", "d"));
		assertEquals(42, cfg.getInt("int"));
		assertEquals(42, cfg.getInt("int", 7));
		assertEquals(9000000000L, cfg.getLong("long"));
		assertEquals(9000000000L, cfg.getLong("long", 7L));
		assertTrue(cfg.getBoolean("bool"));
		assertTrue(cfg.getBoolean("bool", false));
		// A present text that is not "true" gives false, not the default, unlike getInt and
		// getLong.
		assertFalse(cfg.getBoolean("nan", true));
	}

	@Test
	public void missingOrEmptyValuesGiveTheDefault() {
		assertNull(cfg.get("missing"));
		assertEquals("d", cfg.get("missing", "d"));
		// An empty value counts as missing, though the key is in the map.
		assertEquals("d", cfg.get("empty", "d"));
		assertEquals(0, cfg.getInt("missing"));
		assertEquals(7, cfg.getInt("empty", 7));
		assertEquals(7L, cfg.getLong("missing", 7L));
		assertFalse(cfg.getBoolean("missing"));
		assertTrue(cfg.getBoolean("missing", true));
	}

	@Test
	public void valuesThatAreNoNumbersGiveTheDefaultAndAreRecorded() {
		// The count is read here because other tests also add errors.
		long errors = info.getErrorTimes();
		assertEquals(5, cfg.getInt("nan", 5));
		assertEquals(errors + 1, info.getErrorTimes());
		assertTrue(info.getLastErrorMsg().startsWith("getInt(\"nan\")"));
		assertEquals(6L, cfg.getLong("nan", 6L));
		assertEquals(errors + 2, info.getErrorTimes());
		assertTrue(info.getLastErrorMsg().startsWith("getLong(\"nan\")"));
	}

	@Test
	public void loadReplacesTheMapOnlyWhenRowsChanged() throws SQLException {
		TestDb.sql(ds, "INSERT INTO T_SYS_CONFIG VALUES ('IMEServer01', 'fresh', '1')");
		Map<String, String> before = info.getMap();
		long updates = info.getUpdateTimes();
		info.load(false);
		assertEquals("1", cfg.get("fresh"));
		// A reload that finds new rows installs a new map object and counts one update.
		assertNotSame(before, info.getMap());
		assertEquals(updates + 1, info.getUpdateTimes());

		before = info.getMap();
		info.load(false);
		// Identical rows keep the same map object and leave the update count unchanged.
		assertSame(before, info.getMap());
		assertEquals(updates + 1, info.getUpdateTimes());
	}

	@Test
	public void waitTimeOutsideItsRangeKeepsTheOldValueAndIsRecorded() {
		info.setWaitTime(20000L);
		assertEquals(20000L, info.getWaitTime());
		long errors = info.getErrorTimes();
		// The accepted range is 10000 to 3600000 inclusive, so the value one below and the value
		// one above are each rejected with their own message.
		info.setWaitTime(9999L);
		assertEquals("Invalid waitTime(9999<10000)", info.getLastErrorMsg());
		info.setWaitTime(3600001L);
		assertEquals("Invalid waitTime(3600001>3600000)", info.getLastErrorMsg());
		assertEquals(20000L, info.getWaitTime());
		assertEquals(errors + 2, info.getErrorTimes());
	}

	@Test
	public void otherTableAndColumnNamesTakeEffectOnNextLoadAndFailingQueriesAreRecordedAndKeepTheMap() throws SQLException {
		TestDb.sql(ds, "CREATE TABLE T_OTHER (SYS VARCHAR(50), K VARCHAR(50), V VARCHAR(50))");
		TestDb.sql(ds, "INSERT INTO T_OTHER VALUES ('IMEServer01', 'shared', 'other')");
		SysConfig.DataBaseInfo db = cfg.getDb();
		// The finally block restores the column names and reloads, so the other tests see
		// T_SYS_CONFIG again even when an assertion fails.
		try {
			db.setTableName("T_OTHER");
			db.setSysField("SYS");
			db.setKeyField("K");
			db.setValField("V");
			// Setting the names does not reload by itself. The old map stays until load.
			assertEquals("a", cfg.get("shared"));
			info.load(false);
			assertEquals("other", cfg.get("shared"));
			// The '#db' entries show the table that the last successful load used.
			assertEquals("T_OTHER", cfg.get("#db.tableName"));

			long errors = info.getErrorTimes();
			db.setTableName("T_MISSING");
			// A query on a missing table is recorded as an error, and the last good map stays in
			// place.
			info.load(false);
			assertEquals(errors + 1, info.getErrorTimes());
			assertTrue(info.getLastErrorMsg().contains("T_MISSING"));
			assertEquals("other", cfg.get("shared"));
			assertEquals("T_OTHER", cfg.get("#db.tableName"));
		} finally {
			db.setTableName("T_SYS_CONFIG");
			db.setSysField("CONFIG_SYSTEM_NAME");
			db.setKeyField("CONFIG_NAME");
			db.setValField("CONFIG_CONDITION");
			info.load(false);
		}
	}

	@Test
	public void closeEndsTheThread() {
		Thread thread = info.getRunThread();
		// After close the shared instance has no refresh thread for any test that runs later.
		cfg.close();
		assertFalse(info.isRunning());
		assertNull(info.getRunThread());
		assertFalse(thread.isAlive());
	}
}
