/*
 * Tests project management through MySqlResourceManager against both stores. Db.both reads the
 * bughash database and then the vf_ one and concatenates the rows. So a two-element list with
 * equal values means both stores agree. The project is dropped and created once per class, and
 * tests share it, each adding tables under its own names. grade is a default prop that several
 * tests expect to keep.
 */
package com.dorrano.mysql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorrano.xa.hash.HashUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceManagerTest {
	private static final String P = "rm_proj";
	private static final MySqlResourceManager rm = MySqlResourceManager.getInstance();
	
	@BeforeClass
	public static void createProject() throws Exception{
		Db.drop(P, "vf_"+P);
		rm.createDBIfNotExist(P);
	}
	
	@Test
	public void createDBIfNotExistRunsTheInitScriptOnceInBothStores() throws Exception{
		List<String> tables = new ArrayList<String>(Arrays.asList(MySql_bughash.DEFAULT_PROPS));
		tables.add("sys_meta");
		tables.add("cold_user_info");
		for(String db:new String[]{P, "vf_"+P}){
			assertTrue(Db.tables(db).containsAll(tables));
			// Db.server connects with no database selected, hence the backquoted schema prefix;
			// default props must be registered with origin sys.
			assertTrue(Db.query(Db.server(), "select prop_name from `"+db+"`.sys_meta where prop_orig=?", "sys").containsAll(Arrays.asList(MySql_bughash.DEFAULT_PROPS)));
		}
		
		// a node that has the database already is skipped, so the script does not put the row back
		Db.both(P, "delete from sys_meta where prop_name=?", "ref4");
		rm.createDBIfNotExist(P);
		assertTrue(Db.both(P, "select prop_name from sys_meta where prop_name=?", "ref4").isEmpty());
	}
	
	@Test
	public void createTableAddsUserRowAndTableInBothStores() throws Exception{
		// createTable through the manager must record origin user and create the table in both
		// stores.
		rm.createTable(P, "score", PropType.sql_bigint, UpdateFunc.inc);
		assertEquals(Arrays.asList("sql_bigint inc user", "sql_bigint inc user"),
				Db.both(P, "select concat_ws(' ',prop_type,prop_func,prop_orig) from sys_meta where prop_name=?", "score"));
		assertEquals(Arrays.asList("score", "score"), Db.both(P, "show tables like ?", "score"));
	}
	
	@Test
	public void bughashCreateTableTakesTheOrigin() throws Exception{
		// MySql_bughash.createTable takes an explicit origin and touches only the bughash
		// database. rm.getConnLocalNode reaches that database, as
		// connectionsReachTheProjectDatabase asserts.
		MySql_bughash.getInstance().createTable(P, "origin_sys", PropType.sql_string, UpdateFunc.once, PropOrig.sys);
		assertEquals(Arrays.asList("sql_string once sys"), Db.query(rm.getConnLocalNode(P),
				"select concat_ws(' ',prop_type,prop_func,prop_orig) from sys_meta where prop_name=?", "origin_sys"));
		assertEquals(Arrays.asList("origin_sys"), Db.query(rm.getConnLocalNode(P), "show tables like ?", "origin_sys"));
	}
	
	@Test
	public void updateTableChangesUserRowsOnly() throws Exception{
		rm.createTable(P, "nick", PropType.sql_string, UpdateFunc.cover);
		rm.updateTable(P, "nick", "昵称", "seg1");
		// grade is a sys property, so updating it must leave prop_alias and prop_segm null; the
		// select yields 1 per store when both are null.
		rm.updateTable(P, "grade", "等级", "seg2");
		assertEquals(Arrays.asList("昵称 seg1", "昵称 seg1"),
				Db.both(P, "select concat_ws(' ',prop_alias,prop_segm) from sys_meta where prop_name=?", "nick"));
		assertEquals(Arrays.asList("1", "1"),
				Db.both(P, "select prop_alias is null and prop_segm is null from sys_meta where prop_name=?", "grade"));
	}
	
	@Test
	public void getUserPropsListsSysAndUserProperties() throws Exception{
		rm.createTable(P, "level", PropType.sql_bigint, UpdateFunc.cover);
		rm.updateTable(P, "level", "lv", "s");
		Map<String,UserProp> props = new HashMap<String, UserProp>();
		// Indexes the returned props by name to check both the sys defaults and the user-created
		// level.
		for(UserProp up:rm.getUserProps(P))
			props.put(up.getPropName(), up);
		assertTrue(props.keySet().containsAll(Arrays.asList(MySql_bughash.DEFAULT_PROPS)));
		UserProp login = props.get("last_login_time");
		assertEquals(PropType.sql_datetime, login.getPropType());
		assertEquals(PropOrig.sys, login.getPropOrig());
		UserProp level = props.get("level");
		assertEquals(Arrays.asList(PropType.sql_bigint, UpdateFunc.cover, PropOrig.user, "lv", "s"),
				Arrays.asList(level.getPropType(), level.getPropFunc(), level.getPropOrig(), level.getPropAlias(), level.getPropSegm()));
	}
	
	@Test
	public void dropTableRemovesUserProperty() throws Exception{
		rm.createTable(P, "tmp", PropType.sql_bigint, UpdateFunc.cover);
		rm.dropTable(P, "tmp");
		assertTrue(Db.both(P, "select prop_name from sys_meta where prop_name=?", "tmp").isEmpty());
		assertTrue(Db.both(P, "show tables like ?", "tmp").isEmpty());
	}
	
	@Test
	public void dropTableLeavesDefaultPropsAndSysRows() throws Exception{
		MySql_bughash.getInstance().createTable(P, "sys_extra", PropType.sql_bigint, UpdateFunc.once, PropOrig.sys);
		// Dropping a default prop or a sys-origin one must leave both its table and its sys_meta
		// row in place.
		rm.dropTable(P, "grade");
		rm.dropTable(P, "sys_extra");
		assertEquals(Arrays.asList("grade", "grade"), Db.both(P, "show tables like ?", "grade"));
		assertEquals(Arrays.asList("grade", "grade"), Db.both(P, "select prop_name from sys_meta where prop_name=?", "grade"));
		assertEquals(Arrays.asList("sys_extra"), Db.query(rm.getConnLocalNode(P), "select prop_name from sys_meta where prop_name=?", "sys_extra"));
	}
	
	@Test
	public void connectionsReachTheProjectDatabase() throws Exception{
		// The first configured node is used, since any listed node should be accepted.
		String node = HashUtil.getInstance().nodes().get(0);
		assertEquals(Arrays.asList(P), Db.query(rm.getConnLocalNode(P), "select database()"));
		assertEquals(Arrays.asList(P), Db.query(rm.getConnByUid(P, "someone"), "select database()"));
		assertEquals(Arrays.asList(P), Db.query(rm.getConnByNode(P, node), "select database()"));
		// The seqid store takes a numeric uid and reaches vf_ plus the project name.
		assertEquals(Arrays.asList("vf_"+P), Db.query(MySql_seqid.getInstance().getConnByUid(P, 42L), "select database()"));
		try{
			// An unknown node must fail with a message naming nodehash.properties, the file the
			// node list is read from.
			rm.getConnByNode(P, "no-such-node");
			fail();
		}catch(RuntimeException e){
			assertTrue(e.getMessage(), e.getMessage().contains("nodehash.properties"));
		}
	}
}
