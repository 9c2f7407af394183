/*
 * Creates one project in both stores, then checks that MySql_seqid.dropDBs removes every vf_
 * database on the first node while the bughash database dd_proj survives.
 */
package com.dorrano.mysql;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class SeqidDropDBsTest {
	
	@Test
	public void dropDBsDropsEveryVfDatabaseOnly() throws Exception{
		MySql_bughash.getInstance().createDBIfNotExist("dd_proj");
		MySql_seqid.getInstance().createDBIfNotExist("dd_proj");
		MySql_seqid.getInstance().dropDBs();
		List<String> dbs = Db.query(Db.server(), "show databases");
		assertTrue(dbs.contains("dd_proj"));
		for(String db:dbs)
			assertFalse(db, db.startsWith("vf_"));
	}
}
