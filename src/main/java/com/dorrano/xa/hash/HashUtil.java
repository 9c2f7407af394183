/*
 * Loads a comma-separated node list once, when the class initializes. `hash` maps a string uid to
 * one of those nodes by taking its hashCode modulo the node count. UidMappingUtil reads the same
 * list for numeric uids.
 */
package com.dorrano.xa.hash;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * 节点hash工具：从classpath上的nodehash.properties读取节点(nodes=ip1,ip2,...)，把uid映射到其中一个节点.
 */
public final class HashUtil {
	private static final HashUtil m_instance = new HashUtil();
	public static final HashUtil getInstance(){return m_instance;}
	
	private final List<String> nodes = new ArrayList<String>();
	
	private HashUtil(){
		InputStream in = this.getClass().getResourceAsStream("/nodehash.properties");
		Properties props = new Properties();
		try {
			props.load(new InputStreamReader(in, "UTF-8"));
		} catch (IOException e) {e.printStackTrace();}
		
		// Blank entries and surrounding spaces are dropped, so "a, ,b" yields [a, b]; a missing
		// key gives an empty list.
		for(String node:props.getProperty("nodes","").split(",")){
			if(node.trim().length()>0)
				nodes.add(node.trim());
		}
	}
	
	/**
	 * 所有节点的host
	 */
	public List<String> nodes(){
		return nodes;
	}
	
	/**
	 * 同一个uid总是落在同一个节点上
	 */
	public String hash(String uid){
		// floorMod keeps the index in [0, size) even for a negative hashCode, e.g. -7 over 3 nodes
		// gives 2; an empty list makes it throw ArithmeticException.
		return nodes.get(Math.floorMod(uid.hashCode(), nodes.size()));
	}
}
