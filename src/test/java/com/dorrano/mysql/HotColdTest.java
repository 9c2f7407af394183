/*
 * Exercises hot/cold moves for one project through MySqlResourceManager, which these tests expect
 * to cover two stores: the bughash store, keyed by string uids, and the seqid vf_ store, keyed by
 * numeric uids. The class setup drops both databases and recreates them once, and tests then share
 * them with distinct uids. hot2cold must move a user's rows from every property table into one
 * properties-formatted cold_user_info value and delete the hot rows. cold2hot must parse that
 * value back.
 */
package com.dorrano.mysql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

public class HotColdTest {
	private static final String P = "hc_proj";
	private static final MySqlResourceManager rm = MySqlResourceManager.getInstance();
	
	@BeforeClass
	public static void createProject() throws Exception{
		Db.drop(P, "vf_"+P);
		rm.createDBIfNotExist(P);
	}
	
	/**
	 * Fresh connections per call, since Db.query closes what it gets.
	 */
	private static Connection bughash() throws SQLException{
		return rm.getConnLocalNode(P);
	}
	
	private static Connection seqid() throws SQLException{
		return MySql_seqid.getInstance().getConnLocalNode(P);
	}
	
	@Test
	public void hot2coldMovesUsersUpToTheDaysLastSecondInBothStores() throws Exception{
		Db.query(bughash(), "insert into last_login_time values (?,?),(?,?)", "old1", 20130105235959L, "new1", 20130106000000L);
		Db.query(bughash(), "insert into grade values (?,?),(?,?)", "old1", 7, "new1", 8);
		Db.query(bughash(), "insert into language values (?,?)", "old1", "zh");
		// The seqid store gets its own old and new users, because one hot2cold call must age users
		// in both stores.
		Db.query(seqid(), "insert into last_login_time values (?,?),(?,?)", 1001, 20130105000000L, 1002, 20130106000000L);
		Db.query(seqid(), "insert into grade values (?,?)", 1001, 5);
		
		// The result is 1 although both old1 and 1001 move, so the count asserted here is not the
		// sum over both stores.
		assertEquals(1, rm.hot2cold(P, "20130105"));
		
		Properties old1 = Db.cold(bughash(), "old1");
		assertEquals(Arrays.asList("20130105235959", "7", "zh"),
				Arrays.asList(old1.getProperty("last_login_time"), old1.getProperty("grade"), old1.getProperty("language")));
		assertEquals(Arrays.asList("new1"), Db.query(bughash(), "select uid from last_login_time where uid in (?,?)", "old1", "new1"));
		assertEquals(Arrays.asList("new1"), Db.query(bughash(), "select uid from grade where uid in (?,?)", "old1", "new1"));
		assertTrue(Db.query(bughash(), "select uid from language where uid=?", "old1").isEmpty());
		assertTrue(Db.query(bughash(), "select uid from cold_user_info where uid=?", "new1").isEmpty());
		
		assertEquals("5", Db.cold(seqid(), 1001).getProperty("grade"));
		assertEquals(Arrays.asList("1002"), Db.query(seqid(), "select uid from last_login_time where uid in (?,?)", 1001, 1002));
		assertTrue(Db.query(seqid(), "select uid from grade where uid=?", 1001).isEmpty());
	}
	
	@Test
	public void hot2coldWithNoOldUserMovesNothing() throws Exception{
		Db.query(bughash(), "insert into last_login_time values (?,?)", "recent", 20200101000000L);
		// A cutoff earlier than every login moves no row and returns 0.
		assertEquals(0, rm.hot2cold(P, "19990101"));
		assertEquals(Arrays.asList("recent"), Db.query(bughash(), "select uid from last_login_time where uid=?", "recent"));
		assertTrue(Db.query(bughash(), "select uid from cold_user_info where uid=?", "recent").isEmpty());
	}
	
	@Test
	public void cold2hotRestoresTheUsersValues() throws Exception{
		// no_such_prop has no table; cold2hot is expected to restore the known keys without
		// failing on it.
		Db.query(bughash(), "insert into cold_user_info values (?,?)", "back1", "grade=9\nlanguage=en\nno_such_prop=1\n");
		rm.cold2hot(P, "back1");
		assertEquals(Arrays.asList("9"), Db.query(bughash(), "select val from grade where uid=?", "back1"));
		assertEquals(Arrays.asList("en"), Db.query(bughash(), "select val from language where uid=?", "back1"));
	}
	
	@Test
	public void cold2hotKeepsHotValuesAndNeedsAColdRow() throws Exception{
		// grade already holds the hot value 3, which cold2hot must leave as is while still filling
		// version, which had no hot row.
		Db.query(bughash(), "insert into grade values (?,?)", "keep1", 3);
		Db.query(bughash(), "insert into cold_user_info values (?,?)", "keep1", "grade=4\nversion=1.2\n");
		rm.cold2hot(P, "keep1");
		assertEquals(Arrays.asList("3"), Db.query(bughash(), "select val from grade where uid=?", "keep1"));
		assertEquals(Arrays.asList("1.2"), Db.query(bughash(), "select val from version where uid=?", "keep1"));
		
		// A uid with no cold_user_info row must create no hot row in any default table.
		rm.cold2hot(P, "nocold");
		for(String prop:MySql_bughash.DEFAULT_PROPS)
			assertTrue(prop, Db.query(bughash(), "select uid from `"+prop+"` where uid=?", "nocold").isEmpty());
	}
	
	@Test
	public void seqidCold2hotTakesANumericUid() throws Exception{
		Db.query(seqid(), "insert into cold_user_info values (?,?)", 2001, "pay_amount=300\n");
		MySql_seqid.getInstance().cold2hot(P, 2001L);
		assertEquals(Arrays.asList("300"), Db.query(seqid(), "select val from pay_amount where uid=?", 2001));
	}
}
