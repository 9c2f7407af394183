/*
 * Checks that string and numeric uids always map to a node in the configured list, and that the
 * same string twice maps to the same node. This includes values whose remainder would be negative
 * under %.
 */
package com.dorrano.mysql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorrano.xa.hash.HashUtil;
import com.dorrano.xa.uidmapping.UidMappingUtil;

import java.util.List;

import org.junit.Test;

public class HashTest {
	
	@Test
	public void uidsHashToOneOfTheNodes(){
		List<String> nodes = HashUtil.getInstance().nodes();
		assertFalse(nodes.isEmpty());
		// "polygenelubricants".hashCode() is Integer.MIN_VALUE
		for(String uid:new String[]{"aaaa", "用户", "", "polygenelubricants"}){
			String node = HashUtil.getInstance().hash(uid);
			assertTrue(node, nodes.contains(node));
			assertEquals(node, HashUtil.getInstance().hash(uid));
		}
		// -7 and Long.MIN_VALUE exercise floorMod on negative longs.
		for(long uid:new long[]{0, 7, -7, Long.MIN_VALUE, Long.MAX_VALUE})
			assertTrue(nodes.contains(UidMappingUtil.getInstance().hash(uid)));
	}
}
