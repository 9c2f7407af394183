/*
 * Maps a numeric uid to a node from HashUtil's list, using floorMod so that negative uids still
 * land in range, e.g. -7 over 3 nodes gives 2.
 */
package com.dorrano.xa.uidmapping;

import com.dorrano.xa.hash.HashUtil;

import java.util.List;

/**
 * 数字uid到节点的映射，节点取自HashUtil.nodes().
 */
public final class UidMappingUtil {
	private static final UidMappingUtil m_instance = new UidMappingUtil();
	public static final UidMappingUtil getInstance(){return m_instance;}
	
	private UidMappingUtil(){
	}
	
	public String hash(long uid){
		List<String> nodes = HashUtil.getInstance().nodes();
		return nodes.get(Math.floorMod(uid, nodes.size()));
	}
}
