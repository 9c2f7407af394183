package com.dorrano.mysql;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The stores read which databases exist when their class loads (and again at most every five
 * minutes), so the databases are made here, in this class's own JVM, before the stores load.
 */
public class DbExistsTest {
	
	@BeforeClass
	public static void createDatabasesBeforeTheStoresLoad() throws Exception{
		// Dropping vf_ex_half leaves ex_half in the bughash store only; ex_missing is in neither
		// store.
		Db.drop("vf_ex_half", "ex_missing", "vf_ex_missing");
		for(String db:new String[]{"ex_proj", "vf_ex_proj", "ex_half"})
			Db.query(Db.server(), "create database if not exists `"+db+"`");
	}
	
	@Test
	public void dbexistsNeedsTheDatabaseInBothStores(){
		// This is the first use of the stores in this JVM, so they see the databases made above.
		MySqlResourceManager rm = MySqlResourceManager.getInstance();
		assertTrue(rm.dbexists("ex_proj"));
		// The bughash store finds ex_half alone, yet the manager wants the vf_ database too.
		assertTrue(MySql_bughash.getInstance().dbexists("ex_half"));
		assertFalse(rm.dbexists("ex_half"));
		assertFalse(rm.dbexists("ex_missing"));
	}
}
