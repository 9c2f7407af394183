/*
 * Manual driver for MySqlResourceManager. It makes sure database mytest exists, creates tables,
 * updates them with segment text and prints the user properties read back. It then builds a
 * quoted, comma-separated id string. test0 separately round-trips a Properties object through
 * text.
 */
package com.dorrano.mysql;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public class TestMain {
	public static void main(String[] args) throws SQLException, IOException{
		MySqlResourceManager manager = MySqlResourceManager.getInstance();
		
		String dbname = "mytest";
		String tblname = "ref";
		
		manager.createDBIfNotExist(dbname);
		manager.createTable(dbname, tblname, PropType.sql_bigint,UpdateFunc.cover);
		
		Connection conn = manager.getConnLocalNode("mytest");
		List<UserProp> props = manager.getUserProps(dbname);
		System.out.println(Arrays.toString(props.toArray()));
		manager.dbexists("test");
		
		
		manager.createTable( dbname, "happy_life2", PropType.sql_bigint,UpdateFunc.cover);
		manager.updateTable(dbname, "happy_life2", "幸福生活", "这是一个segment" );
		
		manager.updateTable(dbname,tblname,"good", "is this a seg" );
		
		
		// The connection from getConnLocalNode is only closed here; nothing in between uses it.
		conn.close();
        List<String> uids = new LinkedList<String>();
        uids.add("aaaa");
        uids.add("bbbb");
        uids.add("cccc");
        StringBuilder sb = new StringBuilder(2000);
        for (String uid:uids){
            sb.append("'");
            sb.append(uid);
            sb.append("',");
        }
        // With uids aaaa, bbbb and cccc the buffer holds 'aaaa','bbbb','cccc', and substring drops
        // that trailing comma.
        String sql_uids = sb.substring(0, sb.length()-1);
        
        // Deleting the last comma from sb itself gives the same text, which then replaces
        // sql_uids.
        sb.deleteCharAt(sb.lastIndexOf(","));
        sql_uids = sb.toString();
		
       
        
        List<UserProp> seqidProps = MySql_seqid.getInstance().getUserProps(dbname);
        for(UserProp up : seqidProps ){
        	// Properties without an alias are skipped rather than printed as null.
        	if(up.getPropAlias()!=null)
        		System.out.println(up.getPropAlias());
        }
        
        System.out.println(sql_uids);
        
	}
	
	
	public static void test0() throws IOException{
		Properties pp = new Properties();
		pp.setProperty("apple", "is bad");
		pp.setProperty("dell", "is bad too");
		pp.setProperty("瞎子", "很多");
		StringWriter writer = new StringWriter();
		pp.store(writer, " comments ");
		System.out.println(writer.toString());
		
		
		Properties userPropsValue = new Properties();
		// Reads the stored text back into a fresh Properties, which is then emptied.
		userPropsValue.load(new StringReader(writer.toString()));
		userPropsValue.clear();
		
		// valueOf needs the exact constant name and throws IllegalArgumentException otherwise.
		PropType propType = PropType.valueOf("sql_bigint");
		System.out.println(propType.toString());
	}

}
