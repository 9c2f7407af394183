/*
 * Runs TestMain with System.out redirected to a buffer, then checks the printed lines and the
 * databases it leaves behind.
 */
package com.dorrano.mysql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TestMainTest {
	
	private static String[] run(boolean main) throws Exception{
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// UTF-8 on both sides so the Chinese output compares equal; the finally restores the real
		// stream even when TestMain throws.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try{
			if(main)
				TestMain.main(new String[0]);
			else
				TestMain.test0();
		}finally{
			System.setOut(out);
		}
		// \R splits on any line break, and split drops trailing empty strings, so a final newline
		// adds no extra element.
		return buf.toString("UTF-8").split("\\R");
	}
	
	@Test
	public void mainCreatesTheProjectAndRunsAgain() throws Exception{
		Db.drop("mytest", "vf_mytest");
		// Two runs: the first creates mytest and vf_mytest, and the second must print the same on
		// existing databases.
		for(int i=0;i<2;i++){
			String[] lines = run(true);
			assertEquals(3, lines.length);
			assertTrue(lines[0], lines[0].startsWith("[com.dorrano.mysql.UserProp@"));
			assertEquals("幸福生活", lines[1]);
			assertEquals("'aaaa','bbbb','cccc'", lines[2]);
		}
		for(String db:new String[]{"mytest", "vf_mytest"}){
			List<String> tables = Db.tables(db);
			assertTrue(tables.containsAll(Arrays.asList(MySql_bughash.DEFAULT_PROPS)));
			assertTrue(tables.containsAll(Arrays.asList("sys_meta", "cold_user_info", "ref", "happy_life2")));
		}
		assertEquals(Arrays.asList("幸福生活 这是一个segment", "幸福生活 这是一个segment"),
				Db.both("mytest", "select concat_ws(' ',prop_alias,prop_segm) from sys_meta where prop_name=?", "happy_life2"));
	}
	
	@Test
	public void test0StoresNonLatinKeys() throws Exception{
		String[] lines = run(false);
		assertTrue(Arrays.asList(lines).contains("瞎子=很多"));
		assertEquals("sql_bigint", lines[lines.length-1]);
	}
}
