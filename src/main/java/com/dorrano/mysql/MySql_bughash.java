/*
 * Keeps one process-wide registry of MySQL connection pools and uses it to create and maintain a
 * database that is replicated on every node that HashUtil lists. Construction reads
 * mysql.properties into a shared Conf and builds one MyDBHostConf per node, plus one for
 * 127.0.0.1. It then scans each node's database list to record which names exist on all of them.
 * Callers get connections by node, by uid hash or for the local host; getConnByNode lazily creates
 * a MyDB per node and database pair, whose pool is built on its first getConn. Schema changes
 * (sys_meta rows plus one uid/val table per property) are applied node by node, while cold2hot and
 * hot2cold move user rows between the per-property tables and cold_user_info, which holds
 * Properties text.
 */
package com.dorrano.mysql;

import com.dorrano.xa.hash.HashUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * mysql工具类，保证只连接到单例的database.
 */
public final class MySql_bughash {
	private static final Log logger = LogFactory.getLog(MySql_bughash.class);
	/**
	 * Built eagerly when the class initializes, so loading the config and the first database scan
	 * both run then, and an exception from either fails class initialization.
	 */
	private static final MySql_bughash m_instance = new MySql_bughash();
	public static final MySql_bughash getInstance(){return m_instance;}
	
	/**
	 * Pools per database, keyed by getDSKey as "nodeIp:dbname"; entries are added under the allds
	 * lock in getConnByNode, and nothing in this class removes them.
	 */
	private final Map<String,MyDB> allds = new ConcurrentHashMap<String, MySql_bughash.MyDB>(1024);
	private final Map<String,MyDBHostConf> allhost = new ConcurrentHashMap<String, MySql_bughash.MyDBHostConf>(11);
	
	private final Conf sysConf = new Conf();
	/**
	 * Defaults apply when mysql.properties lacks a key: port 3306, at most 50 active connections,
	 * none opened at start, maxIdle 0, and idle connections evictable after 1000*60*3 = 180000 ms.
	 */
	private final class Conf{
		String user;
		String password;
		int port = 3306;
		int maxActive=50;
		int initConn= 0;  
		int maxIdle=0;  
		long evictableIdleTime = 1000 * 60 * 3;
	}
	
	/**
	 * loadConfig must run first, because reloadDBNameSet looks up each node in allhost.
	 */
	private MySql_bughash(){
		loadConfig();
		reloadDBNameSet();
	}
	
	public static final String SYS_META_TABLE="sys_meta";
	/**
	 * dropTable refuses to drop any property whose name is in this list.
	 */
	public static final String[] DEFAULT_PROPS = new String[]{"register_time",
			"last_login_time","first_pay_time","last_pay_time","grade",
			"game_time","pay_amount",
			"language", "version","platform","identifier",						
			"ref","ref0","ref1","ref2","ref3","ref4"						
	};
	
	/**
	 * Reads mysql.properties from the classpath root; an IOException is only printed, leaving user
	 * and password at their "no_*_set" fallbacks. A non-numeric value for a numeric key throws
	 * NumberFormatException out of the constructor.
	 */
	private void loadConfig(){
		InputStream dbconf = this.getClass().getResourceAsStream("/mysql.properties");
		BufferedReader reader = new BufferedReader(new InputStreamReader(dbconf));

		Properties props = new Properties();
		// The try-with-resources on the existing reader closes it, and with it the resource
		// stream, even when load fails.
		try (reader) {
			props.load(reader);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		String user = props.getProperty("user","no_user_set");
		String password = props.getProperty("password","no_password_set");
		sysConf.user = user;
		sysConf.password = password;
		
		if(props.containsKey("port")){
			// The "3306" fallback is never used here, since the key is known to be present.
			int port = Integer.valueOf(props.getProperty("port","3306"));
			sysConf.port = port;
		}
		if(props.containsKey("max_active")){
			int max_active=Integer.valueOf(props.getProperty("max_active"));
			sysConf.maxActive = max_active;
		}
		if(props.containsKey("init_conn")){
			int init_conn = Integer.valueOf(props.getProperty("init_conn"));
			sysConf.initConn = init_conn;
		}
		if(props.containsKey("max_idle")){
			int max_idle = Integer.valueOf(props.getProperty("max_idle"));
			sysConf.maxIdle = max_idle;
		}
		if(props.containsKey("evictable_idle_time")){
			long evictable_idle_time = Long.valueOf(props.getProperty("evictable_idle_time"));
			sysConf.evictableIdleTime = evictable_idle_time;
		}
		
		List<String> nodes = HashUtil.getInstance().nodes();
		// Every node gets its own host conf with the same credentials and pool limits; only the
		// host differs.
		for(String node:nodes){
			MyDBHostConf hostConf= new MyDBHostConf(node, sysConf.port, sysConf.user, sysConf.password)
								.setEvictableIdleTime(sysConf.evictableIdleTime).setInitConn(sysConf.initConn)
								.setMaxActive(sysConf.maxActive).setMaxIdle(sysConf.maxIdle);
			logger.info("Add node: " + node + " " + hostConf.toString());
			allhost.put(node,hostConf);
		}
		
		// add local host
		String host = "127.0.0.1";
		MyDBHostConf hostConf= new MyDBHostConf(host, sysConf.port, sysConf.user, sysConf.password)
											.setEvictableIdleTime(sysConf.evictableIdleTime).setInitConn(sysConf.initConn)
											.setMaxActive(sysConf.maxActive).setMaxIdle(sysConf.maxIdle);
		allhost.put(host,hostConf);
		logger.info("Load mysql config finished.");
	}

	
	// 各数据库在所有节点上的存在状态
	private final Map<String,DBStatus> dbstatus=new ConcurrentHashMap<String, DBStatus>();
	/**
	 * Per-database result of the periodic scan; exists becomes true the first time the name is
	 * found on every node, and the shown code never sets it back to false.
	 */
	private final class DBStatus{
		boolean exists=false;
		long lastCheck=-1;
		int failedCnt=0;
	}
	
	/**
	 * Starting at -1 means the first reloadDBNameSet call always passes the throttle check.
	 */
	private long lastCheckDBStatus=-1;
	/**
	 * 重新加载db name，5分钟一次
	 */
	private synchronized final void reloadDBNameSet(){
		long ts=System.currentTimeMillis();
		long interval = 1000*60*5;
		// Example: a call 200000 ms after the last scan returns at once, since 200000 < 300000.
		if(ts-lastCheckDBStatus < interval)
			return;
		
		// The timestamp is recorded before scanning, so even a scan that fails on every node waits
		// the full five minutes before the next attempt.
		lastCheckDBStatus=ts;
		// Counts, for each database name, how many nodes reported it.
		Map<String,Integer> m = new ConcurrentHashMap<String, Integer>();
		
		List<String> nodes = HashUtil.getInstance().nodes();
		int shards = nodes.size();
		for(String node:nodes){
			MyDBHostConf conf = allhost.get(node);

			try {
				List<String> alldbname = conf.getAllDBName();
				for(String db:alldbname){
					Integer preCnt=m.get(db);
					if(preCnt==null){
						m.put(db, 1);
					}else{
						m.put(db, preCnt+1);
					}
				}
			} catch (SQLException e1) {e1.printStackTrace();}
		}
		
		for(Map.Entry<String, Integer> e:m.entrySet()){
			String db=e.getKey();
			Integer cnt=e.getValue();

			DBStatus status = dbstatus.get(db);
			if(status==null){
				status=new DBStatus();
				dbstatus.put(db, status);
			}
			
			// Compares against the node count: with 3 shards, a count of 3 marks the name as
			// existing, while a count of 2 leaves the status unchanged and only logs a warning if
			// it was already true.
			if(cnt!=shards ){
				if(status.exists){
					logger.warn("previous test is ok,BUT this time is bad.dbname:"+db+" count:"+cnt);
				}
			}else{
				status.exists=true;
			}
			status.lastCheck=ts;
		}
		logger.info("Reload db name set finished.");
	}
	
	/**
	 * check whether the database exist of not.
	 * @param dbname
	 * @return
	 */
	public final boolean dbexists(String dbname){
		// Unknown names trigger a rescan only once five minutes have passed since the last one;
		// otherwise they report false without touching the servers.
		DBStatus status = dbstatus.get(dbname);
		if(status==null){
			if((System.currentTimeMillis()-lastCheckDBStatus)>(1000*60*5)){
				reloadDBNameSet();
				status = dbstatus.get(dbname);
				if(status!=null)
					return status.exists;
				else
					return false;
			}else{
				return false;
			}
		}else
			return status.exists;
	}
	
	private final String getDSKey(String dbname, String nodeIp){
		return nodeIp+":"+dbname;
	}
	/**
	 * Called only from getConnByNode while it holds the allds lock, so the containsKey check and
	 * the put cannot interleave with another caller's. A node missing from allhost fails fast with
	 * a RuntimeException.
	 */
	private void tryCreateDBDS(String dbname, String node){
		MyDBHostConf hostConf = allhost.get(node);
		if(hostConf==null){
			throw new RuntimeException("node:"+node+" doesn't exist in nodehash.properties.");
		}
		if(!allds.containsKey(getDSKey(dbname,node))){				
			MyDBConf dbconf = new MyDBConf(hostConf, dbname);
			// MyDB's constructor rejects a null name, "mysql" and "information_schema", so no
			// entry is stored for them.
			MyDB db = new MyDB(dbconf);
			
			allds.put(getDSKey(dbname,node), db);
		}
	}
	
	/**
	 * 如果不存在则在各节点上创建database,并执行初始化sql.
	 * @param dbname database name
	 * @throws SQLException 
	 */
	public void createDBIfNotExist(String dbname) throws SQLException{
		if(allds.containsKey(dbname)){
			logger.warn("already exists a same database name of "+dbname);
			return;
		}

		// The name is wrapped in backticks, and "if not exists" makes rerunning the statement
		// harmless.
		String sql_db="create database if not exists `"+dbname+"` character set utf8;";
		// With no leading slash, the script is looked up relative to this class's package. Each
		// kept line runs as one statement, so a statement split over several lines would run in
		// pieces.
		InputStream initDb = this.getClass().getResourceAsStream("res_init_db.sql");
		BufferedReader reader = new BufferedReader(new InputStreamReader(initDb));
		String line=null;
		List<String> sqls=new LinkedList<String>();
		try (reader) {
			while( (line=reader.readLine())!=null ){
				// Skips blank lines and any line of five or fewer non-space characters.
				if(line.trim().length()>5)
					sqls.add(line);
			}
		} catch (IOException e1) {e1.printStackTrace();}
		
		Connection conn=null;
		Statement stmt=null;
		
		List<String> nodes = HashUtil.getInstance().nodes();
		for(String node:nodes){
			List<String> allDBName = allhost.get(node).getAllDBName();
			
			// Nodes that already have the database are skipped entirely, so the init script runs
			// only where the database is newly created.
			if(allDBName.contains(dbname)){
				continue;
			}
		
			try {
				// The host-level pool has no default database, so the create statement can run
				// before the database exists.
				conn=allhost.get(node).getDS().getConnection();
				stmt = conn.createStatement();
				stmt.execute(sql_db);
			}catch(SQLException e) {throw e;}
			finally{
				try {
					if(stmt!=null)stmt.close();
					if(conn!=null)conn.close();
				} catch (SQLException e) {e.printStackTrace();}
			}
			
			try{
				// This must follow the create step, because the MyDB pool's URL names the database
				// itself.
				conn=getConnByNode(dbname,node);
				stmt = conn.createStatement();
				
				for(String sql:sqls){
					stmt.execute(sql);
				}
			}catch(SQLException e) {throw e;}
			finally{
				try {
					if(stmt!=null)stmt.close();
					if(conn!=null)conn.close();
				} catch (SQLException e) {e.printStackTrace();}
			}
		}
	}
	
	/**
	 * 把user从cold table中挖到其他分离属性的表中。
	 * @param dbname
	 * @param uid
	 * @throws SQLException 
	 */
	public void cold2hot(String dbname,String uid) throws SQLException{
		// The uid's hash picks the node, so the cold row, sys_meta and the property tables are all
		// read and written on that one node.
		Connection conn = getConnByUid(dbname, uid);		
		try{

			Properties userPropsValue = new Properties();
			ResultSet rs=null;
			String cold_sql = "select uid,val from `cold_user_info` where uid=?;";
			PreparedStatement stmt = conn.prepareStatement(cold_sql);
			stmt.setString(1, uid);
			rs=stmt.executeQuery();
			// Only the first matching row is read; with no row, the Properties stay empty and
			// nothing is inserted.
			if(rs.next()){
				String value=rs.getString("val");
				try {
					// The text is the Properties format that hot2cold writes with store.
					userPropsValue.load(new StringReader(value));
				} catch (IOException e) {e.printStackTrace();}
			}
			rs.close();
			stmt.close();
			
			List<String> userPropsName=new LinkedList<String>();					
			// get all props of this node database.
			PreparedStatement stmt1=null;
			ResultSet rs1 = null;
			String meta_sql = "select prop_name,prop_type from sys_meta";
			stmt1=conn.prepareStatement(meta_sql);
			rs1=stmt1.executeQuery();
			while(rs1.next()){
				String user_prop=rs1.getString("prop_name");
				userPropsName.add(user_prop);
			}
			rs1.close();
			stmt1.close();
			
			// for diff prop table
			PreparedStatement stmt2 =null;
			// Only properties listed in this node's sys_meta and present in the cold value are
			// copied; the cold_user_info row itself is not changed here.
			for(String pname:userPropsName){
				String pvalue = userPropsValue.getProperty(pname);
				if(pvalue!=null){
					// Each property has its own table named after it; "insert ignore" keeps any
					// row the uid already has there.
					String insert_sql = "insert ignore into `"+pname+"` set uid=?,val=?;";
					stmt2=conn.prepareStatement(insert_sql);
					stmt2.setString(1, uid);
					stmt2.setString(2, pvalue);
					stmt2.executeUpdate();
					stmt2.close();
				}
			}

		}finally{
			conn.close();
		}
	}
	
	/**
	 * 把user对应属性的table中迁移到cold table中来。删除旧数据,返回迁移到cold的user记录条数。
	 * @param dbname
	 * @param beforeLastLoginTime 如果user最后登录时间不晚于该日期的最后一秒,那么移动到cold table
	 * @throws SQLException 
	 */
	public int hot2cold(String dbname,String beforeLastLoginTime) throws SQLException{
		// At most 100 users move per call, and the return value is the number of uids taken in
		// this batch.
		int delCount=100;
		List<String> uids = new LinkedList<String>();
		Map<String, Properties> delObjMap = new HashMap<String, Properties>();
	
		Connection conn = getConnLocalNode(dbname);
		try{
			String baseTable = "last_login_time";
			// get uids
			String sql = "select uid,val from `last_login_time` where val <="+((Long.valueOf(beforeLastLoginTime)*1000000)+235959)+"  limit "+delCount+";";

			PreparedStatement stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			while(rs.next()){
				String uid=rs.getString("uid");
				String val=rs.getString("val");
				uids.add(uid);
			
				Properties pp=new Properties();
				pp.put(baseTable, val);
				delObjMap.put(uid, pp);
			}
			rs.close();
			stmt.close();
			// end get uids
		
			String sql_uids="?";
			StringBuilder sb = new StringBuilder(2000);
			for(int i=0;i<uids.size();i++){
				sb.append("?,");
			}
			if(uids.size()>0){
				sql_uids=sb.substring(0,sb.length()-1);
			}
		
			// get props from other tables.
			List<UserProp> userProps = getUserProps(dbname);
			for(UserProp up:userProps){
				// The base table is skipped because its value was already collected in the first
				// query.
				if(baseTable.equals(up.getPropName())){
					continue;
				}
				String sql1 = "select uid,val from `"+up.getPropName()+"` where uid in ( "+sql_uids+" )";
				PreparedStatement stmt1 = conn.prepareStatement(sql1);
				bindUids(stmt1, uids);
				ResultSet rs1 = stmt1.executeQuery();
				while(rs1.next()){
					String uid = rs1.getString("uid");
					String val = rs1.getString("val");

					Properties pp = delObjMap.get(uid);
					// Every uid returned here was in the IN list, so the map already has it; the
					// null branch is only a fallback.
					if(pp==null){
						pp=new Properties();
						delObjMap.put(uid, pp);
					}
					pp.put(up.getPropName(), val);
				}
				rs1.close();
				stmt1.close();
			}
		
		
			// "replace into" overwrites any existing cold row for the same uid; all rows go in one
			// batch.
			String sql1="replace into `cold_user_info` set uid=?,val=?;";
			PreparedStatement stmt1=conn.prepareStatement(sql1);
			for(Map.Entry<String, Properties> e:delObjMap.entrySet()){
				String uid=e.getKey();
				Properties pp=e.getValue();
			
				StringWriter writer = new StringWriter(1024);
				// store writes header comment lines before the entries, and Properties.load skips
				// them when cold2hot reads the value back.
				try {pp.store(writer, "");} catch (IOException e1) {e1.printStackTrace();}
				String val = writer.toString();
			
				stmt1.setString(1, uid);
				stmt1.setString(2, val);
			
				stmt1.addBatch();
			}
			stmt1.executeBatch();
		
			// The hot rows are deleted only after the cold batch has executed, so a failure in the
			// batch leaves them in place.
			String sql2 = "delete from `"+baseTable+"` where uid in ("+sql_uids+");";
			PreparedStatement stmt2 = conn.prepareStatement(sql2);
			bindUids(stmt2, uids);
			stmt2.execute();
			stmt2.close();
		
			// The property list is read again here rather than reusing userProps.
			List<UserProp> userProps1 = getUserProps(dbname);
			for(UserProp up:userProps1){
				if(baseTable.equals(up.getPropName())){
					continue;
				}
				String sql3 = "delete from `"+up.getPropName()+"` where uid in ( "+sql_uids+" )";
				PreparedStatement stmt3 = conn.prepareStatement(sql3);
				bindUids(stmt3, uids);
				stmt3.execute();
				stmt3.close();
			}
			return uids.size();
		}finally{
			conn.close();
		}
	}
	
	/**
	 * Binds uids to placeholders 1..n in list order, so the list must be the one that sized
	 * sql_uids. An empty list binds only the single placeholder.
	 */
	private static void bindUids(PreparedStatement stmt, List<String> uids) throws SQLException{
		if(uids.isEmpty()){
			stmt.setString(1, "");
			return;
		}
		int i=1;
		for(String uid:uids){
			stmt.setString(i++, uid);
		}
	}
	
	/**
	 * 更新属性的别名和分段信息
	 * @param dbname
	 * @param propName
	 * @param aliasName
	 * @param segm
	 * @throws SQLException 
	 */
	public void updateTable(String dbname, String propName, String aliasName, String segm) throws SQLException{
		Connection conn=null;
		PreparedStatement stmt=null;
		
		List<String> nodes = HashUtil.getInstance().nodes();
		for(String node:nodes){
			
			try{
				conn = getConnByNode(dbname, node);
				String meta_sql= "update `sys_meta` set prop_alias=?,prop_segm=? where prop_orig='user' and prop_name=?;";
				stmt=conn.prepareStatement(meta_sql);
				stmt.setString(1, aliasName);
				stmt.setString(2, segm);
				stmt.setString(3, propName);
				stmt.executeUpdate();
				// Closing an already closed JDBC statement has no effect, so the extra close in
				// the finally block is harmless.
				stmt.close();
			}catch(SQLException e){
				throw e;
			}finally{
				try {
					if(stmt!=null)stmt.close();
				} catch (Exception e) {e.printStackTrace();}
				
				try {
					if(conn!=null)conn.close();
				} catch (Exception e) {e.printStackTrace();}
			}
		}
	}
	
	/**
	 * 创建table
	 * props表一般的表结构由几部分组成。一个是映射表，一个是user的属性表。user的属性表存放user属性的值。table name 就是属性名字 而每个user对应到哪个值 就看 mapping table的 关系。
	 * 主表 为： sys_meta 有哪些属性 每个属性的类型是namevalue还是？ get/set
	 * @param dbname
	 * @param propName
	 * @param type
	 * @param func
	 * @throws SQLException
	 */
	public void createTable(String dbname,String propName, PropType type,UpdateFunc func) throws SQLException{
		Connection conn=null;
		PreparedStatement stmt=null;
		
		List<String> nodes = HashUtil.getInstance().nodes();
		for(String node:nodes){
			
			try{
				conn = getConnByNode(dbname, node);
				String meta_sql= "insert ignore into `sys_meta` set prop_name=?,prop_type=?,prop_func=?,prop_orig=?;";
				stmt=conn.prepareStatement(meta_sql);
				stmt.setString(1, propName);
				stmt.setString(2, type.toString());
				stmt.setString(3, func.toString());
				stmt.setString(4, PropOrig.user.toString());
				stmt.executeUpdate();
				stmt.close();

				String templ = "create table if not exists `$$` ( "
						+ "`uid` varchar(20) not null, "
						+ "val "+type.toSql()+", "
						+ "primary key(`uid`), "
						+ "key `idx_val` (`val`) "
						+ ") ENGINE=InnoDB DEFAULT CHARSET=utf8;";
				// The property name is placed verbatim inside the backticks.
				String user_table_sql = templ.replace("$$", propName);
				stmt=conn.prepareStatement(user_table_sql);
				stmt.executeUpdate();
				stmt.close();
				
			}catch(SQLException e){
				throw e;
			}finally{
				try {
					if(stmt!=null)stmt.close();
				} catch (Exception e) {e.printStackTrace();}
				
				try {
					if(conn!=null)conn.close();
				} catch (Exception e) {e.printStackTrace();}
			}
		}
	}
	
	/**
	 * Same steps as the four-argument version, but with the caller's origin stored in prop_orig.
	 */
	public void createTable(String dbname,String propName, PropType type,UpdateFunc func,PropOrig po) throws SQLException{
		Connection conn=null;
		PreparedStatement stmt=null;
		
		List<String> nodes = HashUtil.getInstance().nodes();
		for(String node:nodes){	
			try{
				conn = getConnByNode(dbname, node);
				String meta_sql= "insert ignore into `sys_meta` set prop_name=?,prop_type=?,prop_func=?,prop_orig=?;";
				stmt=conn.prepareStatement(meta_sql);
				stmt.setString(1, propName);
				stmt.setString(2, type.toString());
				stmt.setString(3, func.toString());
				stmt.setString(4, po.toString());
				stmt.executeUpdate();
				stmt.close();

				String templ = "create table if not exists `$$` ( "
						+ "`uid` varchar(20) not null, "
						+ "val "+type.toSql()+", "
						+ "primary key(`uid`), "
						+ "key `idx_val` (`val`) "
						+ ") ENGINE=InnoDB DEFAULT CHARSET=utf8;";
				
				String user_table_sql = templ.replace("$$", propName);
				stmt=conn.prepareStatement(user_table_sql);
				stmt.executeUpdate();
				stmt.close();
				
			}catch(SQLException e){
				throw e;
			}finally{
				try {
					if(stmt!=null)stmt.close();
				} catch (Exception e) {e.printStackTrace();}
				
				try {
					if(conn!=null)conn.close();
				} catch (Exception e) {e.printStackTrace();}
			}
		}
	}
	
	/**
	 * 获取user的属性列表
	 * @param dbname
	 * @throws SQLException 
	 */
	public List<UserProp> getUserProps(String dbname) throws SQLException{
		Connection conn=null;
		Statement stmt=null;
		ResultSet rs= null;
		
		List<UserProp> userProps= new LinkedList<UserProp>();

		try{
			List<String> nodes = HashUtil.getInstance().nodes();
			conn = getConnByNode(dbname, nodes.get(0));
			String meta_sql="select * from sys_meta";
			stmt=conn.createStatement();
			rs=stmt.executeQuery(meta_sql);
			while(rs.next()){
				String propName=rs.getString("prop_name");
				String propType = rs.getString("prop_type");
				String propFunc = rs.getString("prop_func");
				String propOrig = rs.getString("prop_orig");
				String propAlias = rs.getString("prop_alias");
				String propSegm = rs.getString("prop_segm");
				
				UserProp up = new UserProp(propName, PropType.valueOf(propType), UpdateFunc.valueOf(propFunc), PropOrig.valueOf(propOrig),propAlias,propSegm);
				userProps.add(up);
			}
		}catch(SQLException e){throw e;
		}finally{
			try {
				if(stmt!=null)stmt.close();
			} catch (Exception e) {e.printStackTrace();}
			
			try {
				if(conn!=null)conn.close();
			} catch (Exception e) {e.printStackTrace();}
		}
		return userProps;
	}
	
	
	/**
	 * 删除单个属性的table,不允许删除default里面的属性
	 * @param dbname
	 * @param propName
	 */
	public void dropTable(String dbname,String propName) throws SQLException{
		// Default properties are refused silently, with no exception and no change on any node.
		for(String s:DEFAULT_PROPS){
			if(s.equals(propName))
				return;
		}
		
		Connection conn=null;
		PreparedStatement stmt=null;
		
		List<String> nodes = HashUtil.getInstance().nodes();
		for(String node:nodes){
			
			try{
				conn = getConnByNode(dbname, node);
				// 删除表中表示
				String meta_sql= "delete from `sys_meta` where prop_name=? and prop_orig='user'";
				stmt=conn.prepareStatement(meta_sql);
				stmt.setString(1, propName);
				stmt.executeUpdate();
				stmt.close();
				// 删除属性表
				String templ = "drop table if exists `$$`;";
				String user_table_sql = templ.replace("$$", propName);
				stmt=conn.prepareStatement(user_table_sql);
				stmt.executeUpdate();
				stmt.close();
			}catch(SQLException e){
				throw e;
			}finally{
				try {
					if(stmt!=null)stmt.close();
				} catch (Exception e) {e.printStackTrace();}
				
				try {
					if(conn!=null)conn.close();
				} catch (Exception e) {e.printStackTrace();}
			}
		}
	}
	
	
	public Connection getConnLocalNode(String dbname) throws SQLException{
		// A null name gives a null connection rather than an exception.
		if(dbname==null){
			return null;
		}
		
		String node = "127.0.0.1";
		return getConnByNode(dbname, node);
	}
	
	/**
	 * 根据dbname以及uid的hash值，获取相应的数据库连接。
	 * @param dbname
	 * @param uid 不可为空
	 * @return
	 * @throws SQLException
	 */
	public Connection getConnByUid(String dbname, String uid) throws SQLException{
		if(dbname==null){
			return null;
		}
		// The node string from the hash must match an allhost key, or tryCreateDBDS throws a
		// RuntimeException.
		String node = HashUtil.getInstance().hash(uid);
		return getConnByNode(dbname,node);
	}	
	
	/**
	 * 根据dbname以及ip，获取相应的数据库连接。
	 * @param dbname
	 * @param node
	 * @return
	 * @throws SQLException
	 */
	public Connection getConnByNode(String dbname,String node) throws SQLException{				
		if(dbname==null || node==null){ return null; }
		
		// Logs at info level on every call, including when the pool already exists.
		logger.info("Get connection by node "+dbname+" "+node);
		
		String key = getDSKey(dbname,node);
		MyDB mydb = allds.get(key);
		if(mydb==null){
			// Double-checked: the lock-free get serves the common case, and the second get under
			// the lock keeps two threads from creating two MyDBs for the same key.
			synchronized(allds){
				mydb = allds.get(key);
				if(mydb ==null){
						tryCreateDBDS(dbname,node);
						mydb=allds.get(key);
				}
			}
		}
		if(mydb==null)
			throw new RuntimeException("no such database:"+dbname);
		return mydb.getConn();
	}
	
	/**
	 * Connection settings for one MySQL server; the setters return this so loadConfig can chain
	 * them.
	 */
	private static final class MyDBHostConf{
		private String host;
		private int port;
		private String user;
		private String password;
		private int initConn= 0;  
		private int maxActive=50;  
		private int maxIdle=0;  
		private long evictableIdleTime = 1000 * 60 * 3;  
		private int dbnum=0;
			
		public MyDBHostConf(String host, int port, String user, String password) {
			this.host = host;
			this.port = port;
			this.user = user;
			this.password = password;
		}
		
		public MyDBHostConf setInitConn(int initConn) {
			this.initConn = initConn;
			return this;
		}
		public MyDBHostConf setMaxActive(int maxActive) {
			this.maxActive = maxActive;
			return this;
		}
		public MyDBHostConf setMaxIdle(int maxIdle) {
			this.maxIdle = maxIdle;
			return this;
		}
		public MyDBHostConf setEvictableIdleTime(long evictableIdleTime) {
			this.evictableIdleTime = evictableIdleTime;
			return this;
		}
		
		public String getKey(){
			return host+":"+port;
		}
		
		/**
		 * Static, so every MyDBHostConf with the same host and port reuses the pool created by the
		 * first getDS call, with that caller's settings.
		 */
		private static final Map<String,BasicDataSource> dbhostsds=new ConcurrentHashMap<String, BasicDataSource>();
		private  BasicDataSource getDS(){
			BasicDataSource ds = dbhostsds.get(getKey());
			if(ds==null){
				ds = new BasicDataSource();
				
				// With an empty database path, the URL ends in "/" and connections have no default
				// database, as "show databases" and "create database" need.
				String db="";  
				String url = "jdbc:mysql://"+host+":"+port+"/"+db+"?autoReconnect=true&useUnicode=true&characterEncoding=utf-8";
				ds.setUrl(url);
				ds.setDriverClassName("com.mysql.jdbc.Driver");
				ds.setUsername(user);
				ds.setPassword(password);
				ds.setInitialSize(initConn);  
				ds.setMaxIdle(maxIdle);  
				ds.setMaxActive(maxActive);  
				ds.setMinEvictableIdleTimeMillis(evictableIdleTime);
				
				dbhostsds.put(getKey(),ds);
			}
			return ds; 
		}
			
		/**
		 * Lists the server's databases except mysql and information_schema; other system schemas
		 * are returned too. dbnum records how many were returned.
		 */
		public synchronized List<String> getAllDBName() throws SQLException{
			BasicDataSource ds = getDS();
			List<String> retList = new LinkedList<String>();
			Connection conn = ds.getConnection();
			try{
				PreparedStatement pstmt = conn.prepareStatement("show databases;");
				ResultSet rs = pstmt.executeQuery();
				while(rs.next()){
					String dbname=rs.getString(1);
					if("mysql".equalsIgnoreCase(dbname) || "information_schema".equalsIgnoreCase(dbname))
						continue;
					retList.add(dbname);
				}
				dbnum= retList.size();
			}finally{
				conn.close();
			}
			return retList;
		}
	}
	/**
	 * Pairs a host's settings with one database name for MyDB.
	 */
	private static final class MyDBConf{
		private String dbname;
		private MyDBHostConf hostConf;
		public MyDBConf(MyDBHostConf hostConf,String dbname) {
			this.hostConf = hostConf;
			this.dbname=dbname;
		}
		
	}
	
	/**
	 * One pool per node and database; ds is volatile so that the double-checked creation in
	 * getConn publishes a fully configured pool.
	 */
	private static final class MyDB{
		private volatile BasicDataSource ds;
		private MyDBConf conf;
		
		private long lastUsed=-1;
		/**
		 * Only validates the name and logs; no connection is made until getConn.
		 */
		public MyDB(MyDBConf conf){
			this.conf=conf;
			
			String dbname=conf.dbname;
			if(dbname==null)
				throw new RuntimeException("try to create a datasource for a null database.");
			if("mysql".equalsIgnoreCase(dbname) || "information_schema".equalsIgnoreCase(dbname))
				throw new RuntimeException("forbidden access to mysql database "+dbname);
					
			logger.info("Init Mysql: "+conf.hostConf.host+" "+conf.hostConf.port+" "+conf.hostConf.user);				
		}
		
		public Connection getConn() throws SQLException{
			if(ds==null){
				synchronized(this){
					if(ds==null){
							// Unlike the host pool, this URL names the database, so connections
							// start inside it.
							String url = "jdbc:mysql://"+conf.hostConf.host+":"+conf.hostConf.port+"/"+conf.dbname+"?autoReconnect=true&useUnicode=true&characterEncoding=utf-8";
							// A local variable is configured first and only then assigned to the
							// volatile field, so other threads never see a half-configured pool.
							BasicDataSource ds = new BasicDataSource();
						
							ds.setUrl(url);
							ds.setDriverClassName("com.mysql.jdbc.Driver");
							ds.setUsername(conf.hostConf.user);
							ds.setPassword(conf.hostConf.password);
							ds.setInitialSize(conf.hostConf.initConn);
							ds.setMaxIdle(conf.hostConf.maxIdle);
							ds.setMaxActive(conf.hostConf.maxActive);
							ds.setMinEvictableIdleTimeMillis(conf.hostConf.evictableIdleTime);
							this.ds = ds;
					}
				}
			}
			lastUsed=System.currentTimeMillis();
			// BasicDataSource opens its connections on demand, so connection errors first appear
			// here rather than at construction.
			return ds.getConnection();
		}
		
	}
	
	
}
