package com.dorrano.mysql;

import com.dorrano.xa.hash.HashUtil;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

/**
 * Test helper: runs SQL on a connection and closes it.
 */
final class Db {
	private Db(){}
	
	/**
	 * @return the first column of every row, empty for a statement that returns no rows.
	 */
	static List<String> query(Connection conn, String sql, Object... params) throws SQLException{
		// LinkedList is mutable, so both() can append the second store's rows.
		List<String> ret = new LinkedList<String>();
		try{
			// Parameters are bound 1-based, in the order given.
			PreparedStatement stmt = conn.prepareStatement(sql);
			for(int i=0;i<params.length;i++)
				stmt.setObject(i+1, params[i]);
			// execute() is true only when the statement returns a ResultSet; inserts, deletes and
			// DDL give an empty list.
			if(stmt.execute()){
				ResultSet rs = stmt.getResultSet();
				while(rs.next())
					ret.add(rs.getString(1));
			}
		}finally{
			// The connection is always closed, even on failure, so every call needs a fresh one.
			conn.close();
		}
		return ret;
	}
	
	/**
	 * The rows of the project's bughash database followed by those of its vf_ database.
	 */
	static List<String> both(String project, String sql, Object... params) throws SQLException{
		// Bughash rows come first, then vf_ rows; tests compare lists in this order.
		List<String> ret = query(MySql_bughash.getInstance().getConnLocalNode(project), sql, params);
		ret.addAll(query(MySql_seqid.getInstance().getConnLocalNode(project), sql, params));
		return ret;
	}
	
	/**
	 * A connection to the first node with no database, made without the stores.
	 */
	static Connection server() throws SQLException{
		// mysql.properties is loaded here directly so that the store classes do not load, which
		// DbExistsTest needs.
		Properties conf = new Properties();
		try {
			conf.load(Db.class.getResourceAsStream("/mysql.properties"));
		} catch (IOException e) {throw new RuntimeException(e);}
		// The URL ends in "/" with no database, so SQL must name the schema or act server-wide. It
		// throws IndexOutOfBoundsException when nodehash.properties has no nodes.
		String url = "jdbc:mysql://"+HashUtil.getInstance().nodes().get(0)+":"+conf.getProperty("port","3306")+"/";
		return DriverManager.getConnection(url, conf.getProperty("user"), conf.getProperty("password"));
	}
	
	/**
	 * The tables of a database, read without the stores.
	 */
	static List<String> tables(String dbname) throws SQLException{
		return query(server(), "select table_name from information_schema.tables where table_schema=?", dbname);
	}
	
	/**
	 * The properties that hot2cold wrote into cold_user_info for the uid.
	 */
	static Properties cold(Connection conn, Object uid) throws SQLException, IOException{
		Properties pp = new Properties();
		// get(0) throws IndexOutOfBoundsException when the uid has no cold row; a val of
		// "grade=2\n" gives grade=2.
		pp.load(new StringReader(query(conn, "select val from cold_user_info where uid=?", uid).get(0)));
		return pp;
	}
	
	/**
	 * Names go in backticks because identifiers cannot be bound; "if exists" makes a missing
	 * database no error.
	 */
	static void drop(String... dbnames) throws SQLException{
		for(String db:dbnames)
			query(server(), "drop database if exists `"+db+"`");
	}
}
