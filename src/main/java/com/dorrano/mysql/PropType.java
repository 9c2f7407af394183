/*
 * Maps each property type to the SQL column fragment that toSql returns; datetime is stored as
 * bigint.
 */
package com.dorrano.mysql;

public enum PropType {

	sql_string(" varchar(255) not null "),
	sql_bigint(" bigint "), 
	sql_datetime(" bigint ");
	String sql = "";
	
	PropType(String sql){
		this.sql = sql;
	}
	
	String toSql(){
		return this.sql;
	}

}
