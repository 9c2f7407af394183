/*
 * Checks the fix_-prefixed store of MySql_fixseqid for one project. The class setup drops and
 * recreates its database once. Each test then writes rows through the local-node connection and
 * reads them back with the Db helpers. The tests share that database, so each uses its own uids.
 */
package com.dorrano.mysql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

public class FixseqidTest {
	private static final String P = "fx_proj";
	private static final MySql_fixseqid fix = MySql_fixseqid.getInstance();
	
	@BeforeClass
	public static void createProject() throws Exception{
		Db.drop("fix_"+P);
		fix.createDBIfNotExist(P);
	}
	
	/**
	 * A new connection on every call, because Db.query closes the one it is given.
	 */
	private static Connection local() throws SQLException{
		return fix.getConnLocalNode(P);
	}
	
	@Test
	public void createDBIfNotExistMakesTheFixDatabase() throws Exception{
		List<String> tables = Db.tables("fix_"+P);
		assertTrue(tables.containsAll(Arrays.asList(MySql_fixseqid.DEFAULT_PROPS)));
		assertTrue(tables.containsAll(Arrays.asList("sys_meta", "cold_user_info")));
		assertEquals(MySql_fixseqid.DEFAULT_PROPS.length, Db.query(local(), "select prop_name from sys_meta where prop_orig=?", "sys").size());
	}
	
	@Test
	public void hot2coldMovesOldUsers() throws Exception{
		// 20130105235959 is the last second of the cutoff day and 20130106000000 the first second
		// after it, so only 3001 counts as old and hot2cold returns 1.
		Db.query(local(), "insert into last_login_time values (?,?),(?,?)", 3001, 20130105235959L, 3002, 20130106000000L);
		Db.query(local(), "insert into grade values (?,?)", 3001, 1);
		assertEquals(1, fix.hot2cold(P, "20130105"));
		Properties pp = Db.cold(local(), 3001);
		assertEquals(Arrays.asList("20130105235959", "1"), Arrays.asList(pp.getProperty("last_login_time"), pp.getProperty("grade")));
		assertEquals(Arrays.asList("3002"), Db.query(local(), "select uid from last_login_time where uid in (?,?)", 3001, 3002));
		assertTrue(Db.query(local(), "select uid from grade where uid=?", 3001).isEmpty());
	}
	
	@Test
	public void cold2hotTakesANumericUid() throws Exception{
		Db.query(local(), "insert into cold_user_info values (?,?)", 4001, "grade=2\n");
		fix.cold2hot(P, 4001L);
		assertEquals(Arrays.asList("2"), Db.query(local(), "select val from grade where uid=?", 4001));
		// getConnByUid with a numeric uid must land in the same fix_ database as the local node.
		assertEquals(Arrays.asList("fix_"+P), Db.query(fix.getConnByUid(P, 4001L), "select database()"));
	}
}
