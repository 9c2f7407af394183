package com.dorrano.mysql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * A class of its own, so that a hot2cold that keeps its connections drains no pool another test needs.
 */
public class Hot2coldFailureTest {
	
	/**
	 * If a failed call kept its connection, a pool under 60 would run dry and the last call would
	 * wait until the 20 s timeout fails the test.
	 */
	@Test(timeout=20000)
	public void hot2coldGivesItsConnectionBackWhenItFails() throws Exception{
		MySqlResourceManager rm = MySqlResourceManager.getInstance();
		rm.createDBIfNotExist("hcf_proj");
		for(int i=0;i<60;i++){
			try{
				// A day with dashes throws NumberFormatException; the day must be digits only, as
				// in 20130105.
				rm.hot2cold("hcf_proj", "2013-01-05");
				fail();
			}catch(NumberFormatException e){}
		}
		// A call after the failures must still get a connection.
		assertEquals(0, rm.hot2cold("hcf_proj", "19990101"));
	}
}
