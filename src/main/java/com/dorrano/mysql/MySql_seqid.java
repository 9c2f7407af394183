/*
 * Keeps one MySQL database per project, named "vf_" plus the project name, on each node that
 * HashUtil lists, and routes connections to a node by address, by uid hash or to the local
 * machine. Building the singleton reads mysql.properties into one host config per node, then scans
 * every node's database list to record which project databases exist on all of them. Host-level
 * pools with no default schema run database-wide statements, while per-database pools are created
 * lazily on the first connection request. Each user property is a table of uid and val rows listed
 * in sys_meta, and hot2cold and cold2hot move users between those tables and cold_user_info.
 */
package com.dorrano.mysql;

import com.dorrano.xa.hash.HashUtil;
import com.dorrano.xa.uidmapping.UidMappingUtil;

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

public final class MySql_seqid {

	private static final Log logger = LogFactory.getLog(MySql_seqid.class);

	/**
	 * Created eagerly, so class initialization already runs loadConfig and then reloadDBNameSet,
	 * which opens connections to every node.
	 */
	private static final MySql_seqid m_instance = new MySql_seqid();

	public static final MySql_seqid getInstance() {
		return m_instance;
	}

	/**
	 * Keyed by getDSKey, that is "node:dbname", with one MyDB per node and database pair; entries
	 * are added on demand and nothing shown removes them.
	 */
	private final Map<String, MyDB> allds = new ConcurrentHashMap<String, MySql_seqid.MyDB>(1024);

	private final Map<String, MyDBHostConf> allhost = new ConcurrentHashMap<String, MySql_seqid.MyDBHostConf>(11);

	public static final String DBPREFIX = "vf_";

	/**
	 * Defaults below stay in force for any key missing from mysql.properties.
	 */
	private final Conf sysConf = new Conf();

	private final class Conf {
		String user;
		String password;
		int port = 3306;
		int maxActive = 50;
		int initConn = 0;
		int maxIdle = 0;
		/**
		 * 1000 * 3 * 60 = 180000 ms, so idle pooled connections become evictable after three
		 * minutes.
		 */
		long evictableIdleTime = 1000 * 3 * 60;
	}

	private MySql_seqid() {
		loadConfig();
		reloadDBNameSet();
	}

	public static final String SYS_META_TABLE = "sys_meta";
	/**
	 * dropTable returns silently for any of these names, so these property tables cannot be
	 * dropped through it.
	 */
	public static final String[] DEFAULT_PROPS = new String[] {
			"register_time", "last_login_time", "first_pay_time",
			"last_pay_time", "grade", "game_time",
			"pay_amount", "language", "version",
			"platform", "identifier", "ref",
			"ref0", "ref1", "ref2",
			"ref3", "ref4" };

	/**
	 * A read failure is only printed and the defaults are kept, but a present key with a
	 * non-numeric value throws NumberFormatException out of the constructor.
	 */
	private void loadConfig() {
		InputStream dbconf = getClass().getResourceAsStream("/mysql.properties");
		BufferedReader reader = new BufferedReader(new InputStreamReader(dbconf));
		Properties props = new Properties();
		try (reader) {
			props.load(reader);
		} catch (IOException e) {
			e.printStackTrace();
		}
		String user = props.getProperty("user", "no_user_set");
		String password = props.getProperty("password", "no_password_set");

		sysConf.user = user;
		sysConf.password = password;

		if (props.containsKey("port")) {
			int port = Integer.valueOf(props.getProperty("port", "3306"));
			sysConf.port = port;
		}

		if (props.containsKey("max_active")) {
			int max_active = Integer.valueOf(props.getProperty("max_active"));
			sysConf.maxActive = max_active;
		}

		if (props.containsKey("init_conn")) {
			int init_conn = Integer.valueOf(props.getProperty("init_conn"));
			sysConf.initConn = init_conn;
		}

		if (props.containsKey("max_idle")) {
			int max_idle = Integer.valueOf(props.getProperty("max_idle"));
			sysConf.maxIdle = max_idle;
		}

		if (props.containsKey("evictable_idle_time")) {
			long evictable_idle_time = Long.valueOf(props.getProperty("evictable_idle_time"));
			sysConf.evictableIdleTime = evictable_idle_time;
		}

		// Every node gets the same port, credentials and pool limits; only the host differs.
		List<String> nodes = HashUtil.getInstance().nodes();
		for (String host : nodes) {
			MyDBHostConf hostConf = new MyDBHostConf(host, sysConf.port, sysConf.user, sysConf.password).setEvictableIdleTime(
					sysConf.evictableIdleTime).setInitConn(sysConf.initConn).setMaxActive(sysConf.maxActive).setMaxIdle(
					sysConf.maxIdle);
			logger.info("Add node: " + host + " " + hostConf.toString());
			allhost.put(host, hostConf);
		}

		// Registered separately so getConnLocalNode can resolve even when the local address is not
		// a hash node; if it is one, this replaces that entry with an identical config.
		String host = "127.0.0.1";
		MyDBHostConf hostConf = new MyDBHostConf(host, sysConf.port, sysConf.user, sysConf.password).setEvictableIdleTime(
				sysConf.evictableIdleTime).setInitConn(sysConf.initConn).setMaxActive(sysConf.maxActive).setMaxIdle(
				sysConf.maxIdle);
		allhost.put(host, hostConf);
		logger.info("Load mysql config finished.");
	}

	/**
	 * exists becomes true once a database is found on every node, and nothing shown sets it back
	 * to false.
	 */
	private final class DBStatus {
		boolean exists = false;
		long lastCheck = -1L;
		int failedCnt = 0;
	}

	private final Map<String, DBStatus> dbstatus = new ConcurrentHashMap<String, MySql_seqid.DBStatus>();
	/**
	 * Shared five-minute throttle for reloadDBNameSet; dbexists also reads it without holding the
	 * lock.
	 */
	private long lastCheckDBStatus = -1;

	/**
	 * 只有每个节点上都有这个dbname时才认为它存在；
	 * 之前检查存在而这一次不是所有节点都有的，报个警告
	 */
	private final synchronized void reloadDBNameSet() {
		// 挂了多少个Node就报多少个节点没dbname 不够准确

		if (System.currentTimeMillis() - lastCheckDBStatus < 5 * 60 * 1000) {
			// Any call within 300000 ms of the previous scan does nothing; the initial -1 lets the
			// first call through.
			return;
		}
		// Stamped before scanning, so a scan that fails on some nodes still blocks the next
		// attempt for five minutes.
		lastCheckDBStatus = System.currentTimeMillis();

		// Counts how many nodes list each database name; with three nodes, a database found on two
		// ends with count 2.
		Map<String, Integer> cntMap = new ConcurrentHashMap<String, Integer>();

		List<String> nodes = HashUtil.getInstance().nodes();
		int shards = nodes.size();

		for (String node : nodes) {
			MyDBHostConf conf = allhost.get(node);
			try {
				List<String> alldbname = conf.getAllDBName();
				for (String db : alldbname) {
					Integer preCnt = cntMap.get(db);
					if (preCnt == null) {
						cntMap.put(db, 1);
					} else {
						cntMap.put(db, preCnt + 1);
					}
				}
			} catch (SQLException e1) {
				// A failing node adds no counts, so in this round every database falls short of
				// the shard count and none can newly become existing.
				e1.printStackTrace();
			}
		}

		// check errors
		for (Map.Entry<String, Integer> e : cntMap.entrySet()) {
			String db = e.getKey();
			Integer cnt = e.getValue();

			DBStatus status = dbstatus.get(db);
			if (status == null) {
				status = new DBStatus();
				dbstatus.put(db, status);
			}

			// With 3 shards, a count of 3 marks the database existing; a count of 2 only logs a
			// warning if an earlier scan had already marked it. A database absent from every node
			// gets no entry here, so its status stays unchanged.
			if (cnt != shards) {
				if (status.exists == true) { // 之前的检查确保都是存在的，而这一次有的存在有的挂了 所以发出警告
					logger.warn("previous test is ok,BUT this time is bad.dbname:" + db + " count:" + cnt);
				}
			} else {
				status.exists = true;
			}
			status.lastCheck = System.currentTimeMillis();
		}

		logger.info("Reload db name set finished.");
	}

	public final String getDataBaseName(String projectName) {
		// For example "game" becomes "vf_game".
		return DBPREFIX + projectName;
	}

	private static String escapeIdentifier(String name) {
		// Doubles each backtick so the name can sit inside a backtick-quoted identifier, e.g. a`b
		// becomes a``b.
		return name.replace("`", "``");
	}

	/**
	 * Answers from the cached status; an unknown name triggers a rescan only when the last scan is
	 * over five minutes old, otherwise it reports false without asking the nodes.
	 */
	public final boolean dbexists(String projectName) {
		String dbname = getDataBaseName(projectName);
		DBStatus status = dbstatus.get(dbname);
		if (status == null) {
			// 如果dbstatus上次检查超过5分钟 且当前确定不存在
			if (System.currentTimeMillis() - lastCheckDBStatus > 1000 * 60 * 5) {
				reloadDBNameSet();
				status = dbstatus.get(dbname);
				if (status != null) {
					return status.exists;
				}
				return false;
			}
			return false;
		}
		return status.exists;
	}

	private final String getDSKey(String dbname, String nodeIp) {
		// Node first, then database, e.g. "host:vf_game"; the same database on different nodes
		// gets different pools.
		return nodeIp + ":" + dbname;
	}

	/**
	 * Only registers a MyDB; no connection is opened until its getConn runs. getConnByNode calls
	 * this while holding the allds lock, which is what keeps one entry per key.
	 */
	private void tryCreateDBDS(String dbname, String node) {
		MyDBHostConf hostConf = allhost.get(node);
		if (hostConf == null) {
			throw new RuntimeException("node:" + node + " doesn't exist in nodehash.properties.");
		}
		if (!allds.containsKey(getDSKey(dbname, node))) {
			MyDBConf dbconf = new MyDBConf(hostConf, dbname);
			MyDB db = new MyDB(dbconf);
			allds.put(getDSKey(dbname, node), db);
		}
	}

	/**
	 * Drops every database whose name starts with "vf_" on each hash node, through the host-level
	 * pool. The first SQLException ends the loop, and databases already dropped stay dropped;
	 * allds still holds entries for them.
	 */
	public void dropDBs() throws SQLException {

		Connection conn = null;
		Statement stmt = null;
		List<String> nodes = HashUtil.getInstance().nodes();
		for (String node : nodes) {
			logger.info("Begin to check node " + node);
			try {
				conn = allhost.get(node).getDS().getConnection();
				stmt = conn.createStatement();
				List<String> dbs = allhost.get(node).getAllDBName();
				for (String dbname : dbs) {
					if (dbname.startsWith(DBPREFIX)) {
						String sql_db = "DROP DATABASE `" + escapeIdentifier(dbname) + "`;";
						stmt.execute(sql_db);
						logger.info("Drop " + dbname + " successfully! " + node);
					}
				}
			} catch (SQLException e) {
				throw e;
			} finally {
				try {
					if (stmt != null) {
						stmt.close();
					}
					if (conn != null) {
						conn.close();
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Creates the project database on each hash node that lacks it and runs the init script there.
	 * A node that already has the database is skipped completely, script included.
	 */
	public void createDBIfNotExist(String projectName) throws SQLException {

		String dbname = getDataBaseName(projectName);
		if (allds.containsKey(dbname)) {
			logger.warn("already exists a same database name of " + dbname);
			return;
		}

		/**
		 * 在各个节点都创建这个库并初始化，即使这个节点不服务这个项目
		 */

		String sql_db = "create database if not exists `" + escapeIdentifier(dbname) + "` character set utf8;";
		// No leading slash, so the script is looked up next to this class's package rather than at
		// the classpath root.
		InputStream initDb = getClass().getResourceAsStream("res_init_db_seqid.sql");
		BufferedReader reader = new BufferedReader(new InputStreamReader(initDb));
		String line = null;
		List<String> sqls = new LinkedList<String>();
		try (reader) {
			while ((line = reader.readLine()) != null) {
				// Lines of five characters or fewer after trimming, such as blank lines, are
				// skipped; each remaining line is executed as one whole statement.
				if (line.trim().length() > 5) {
					sqls.add(line);
				}
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		Connection conn = null;
		Statement stmt = null;

		List<String> nodes = HashUtil.getInstance().nodes();

		for (String node : nodes) {

			List<String> allDBName = allhost.get(node).getAllDBName();
			if (allDBName.contains(dbname)) {
				// 该节点上已存在此DB
				continue;
			}

			try {
				// Host-level pool, because the database does not exist yet and cannot be the
				// connection's schema.
				conn = allhost.get(node).getDS().getConnection();
				stmt = conn.createStatement();
				stmt.execute(sql_db);
			} catch (SQLException e) {
				throw e;
			} finally {
				try {
					if (stmt != null) {
						stmt.close();
					}
					if (conn != null) {
						conn.close();
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}

			try {
				// Now that the database exists, this goes through the per-database pool, which is
				// created here on first use, so the script's statements apply to the new database.
				conn = getConnByNode(projectName, node);
				stmt = conn.createStatement();
				for (String sql : sqls) {
					stmt.execute(sql);
				}
			} catch (SQLException e) {
				throw e;
			} finally {
				try {
					if (stmt != null) {
						stmt.close();
					}
					if (conn != null) {
						conn.close();
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Restores one user on the node chosen by the uid hash. The cold row is left in place, and
	 * insert ignore keeps any value already present in a property table.
	 */
	public void cold2hot(String projectName, long uid) throws SQLException {
		Connection conn = getConnByUid(projectName, uid);

		try {
			Properties userPropsValue = new Properties();
			ResultSet rs = null;
			String cold_sql = "select uid,val from `cold_user_info` where uid=?;";
			PreparedStatement stmt = conn.prepareStatement(cold_sql);
			stmt.setLong(1, uid);
			rs = stmt.executeQuery();
			// With no cold row the Properties stay empty and the loop below inserts nothing.
			if (rs.next()) {
				String value = rs.getString("val");
				try {
					userPropsValue.load(new StringReader(value));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			rs.close();
			stmt.close();

			List<String> userPropsName = new LinkedList<String>();
			PreparedStatement stmt1 = null;
			ResultSet rs1 = null;
			// 获取所有 user property 的 name
			String meta_sql = "select prop_name,prop_type from sys_meta";
			stmt1 = conn.prepareStatement(meta_sql);
			rs1 = stmt1.executeQuery();
			while (rs1.next()) {
				String user_prop = rs1.getString("prop_name");
				userPropsName.add(user_prop);
			}
			rs1.close();
			stmt1.close();

			// 将冷备区数据插入序列表
			PreparedStatement stmt2 = null;
			// Each property name is also its table name, hence the escaped identifier.
			for (String pname : userPropsName) {
				String pvalue = userPropsValue.getProperty(pname);
				if (pvalue != null) {
					String insert_sql = "insert ignore into `" + escapeIdentifier(pname) + "` set uid=?,val=?;";
					stmt2 = conn.prepareStatement(insert_sql);
					stmt2.setLong(1, uid);
					stmt2.setString(2, pvalue);
					stmt2.executeUpdate();
					stmt2.close();
				}
			}
		} finally {
			conn.close();
		}
	}

	/**
	 * Archives at most 100 users from the local node and returns how many were moved, so callers
	 * can repeat until it returns 0. beforeLastLoginTime is parsed as a long; a day value D gives
	 * D * 1000000 + 235959, the last second of D when val holds the day followed by HHMMSS.
	 */
	public int hot2cold(String projectName, String beforeLastLoginTime) throws SQLException {
		int delCount = 100;
		List<Long> uids = new LinkedList<Long>();
		Map<Long, Properties> delObjMap = new HashMap<Long, Properties>();
		Connection conn = getConnLocalNode(projectName);
		try {
			String baseTable = "last_login_time";
			// 日期后补 235959，取到当天的最后一秒
			String sql = "select uid,val from `" + baseTable + "` where val <=" + (Long.valueOf(beforeLastLoginTime) * 1000000 + 235959)
					+ "  limit " + delCount + ";";
			PreparedStatement stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				long uid = rs.getLong("uid");
				String val = rs.getString("val");
				uids.add(uid);
				Properties pp = new Properties();
				pp.put(baseTable, val);
				delObjMap.put(uid, pp);
			}
			rs.close();
			stmt.close();

			// With no uids the list stays '' so the IN clauses still parse and match nothing; uids
			// 7 and 9 give '7','9' once the trailing comma is cut.
			String sql_uids = "''";
			StringBuilder sb = new StringBuilder(2000);

			for (Long uid : uids) {
				sb.append("'");
				sb.append(uid);
				sb.append("',");
			}
			if (uids.size() > 0) {
				sql_uids = sb.substring(0, sb.length() - 1);
			}

			// Metadata comes from the first hash node, not the local one, so both nodes are
			// expected to list the same properties.
			List<UserProp> userProps = getUserProps(projectName);
			for (UserProp up : userProps) {
				if ("last_login_time".equals(up.getPropName())) {
					continue;
				}

				String sql1 = "select uid,val from `" + escapeIdentifier(up.getPropName()) + "` where uid in ( " + sql_uids + " )";
				Statement stmt1 = conn.createStatement();
				ResultSet rs1 = stmt1.executeQuery(sql1);
				while (rs1.next()) {
					Long uid = rs1.getLong("uid");
					String val = rs1.getString("val");
					// last_login_time was already stored per uid above; each further property is
					// added to the same Properties object.
					Properties pp = delObjMap.get(uid);
					if (pp == null) {
						pp = new Properties();
						delObjMap.put(uid, pp);
					}
					pp.put(up.getPropName(), val);
				}
				rs1.close();
				stmt1.close();
			}

			// replace overwrites any earlier cold row for the same uid with the full new snapshot.
			String sql1 = "replace into `cold_user_info` set uid=?,val=?;";
			PreparedStatement stmt1 = conn.prepareStatement(sql1);
			for (Map.Entry<Long, Properties> e : delObjMap.entrySet()) {
				Long uid = e.getKey();
				Properties pp = e.getValue();
				StringWriter writer = new StringWriter(1024);
				try {
					// store writes a comment header, which Properties.load in cold2hot skips, so
					// only the key=value lines come back.
					pp.store(writer, "");
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				String val = writer.toString();
				stmt1.setLong(1, uid);
				stmt1.setString(2, val);
				stmt1.addBatch();
			}
			stmt1.executeBatch();

			// Removal runs only after the batch insert has returned, so a failed copy throws
			// before any hot row is deleted.
			String sql2 = "delete from `" + baseTable + "` where uid in (" + sql_uids + ");";
			Statement stmt2 = conn.createStatement();
			stmt2.execute(sql2);
			stmt2.close();

			List<UserProp> userProps1 = getUserProps(projectName);
			for (UserProp up : userProps1) {
				if ("last_login_time".equals(up.getPropName())) {
					continue;
				}
				String sql3 = "delete from `" + escapeIdentifier(up.getPropName()) + "` where uid in ( " + sql_uids + " )";
				Statement stmt3 = conn.createStatement();
				stmt3.execute(sql3);
				stmt3.close();
			}
		} finally {
			conn.close();
		}
		return uids.size();
	}

	/**
	 * Changes alias and segment only for user-origin properties, on every hash node; the first
	 * failure stops the loop and leaves earlier nodes already updated.
	 */
	public void updateTable(String projectName, String propName, String aliasName, String segm) throws SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;

		List<String> nodes = HashUtil.getInstance().nodes();

		for (String node : nodes) {
			try {
				conn = getConnByNode(projectName, node);

				String meta_sql = "update `sys_meta` set prop_alias=?,prop_segm=? where prop_orig='user' and prop_name=?;";
				stmt = conn.prepareStatement(meta_sql);
				stmt.setString(1, aliasName);
				stmt.setString(2, segm);
				stmt.setString(3, propName);
				stmt.executeUpdate();
				stmt.close();

			} catch (SQLException e) {
				throw e;
			} finally {
				try {
					if (stmt != null) {
						stmt.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					if (conn != null) {
						conn.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * On every hash node, registers the property in sys_meta and creates its table with a uid
	 * primary key and an indexed val of the type's SQL type. insert ignore and if not exists let a
	 * repeated call pass without changing an existing definition.
	 */
	public void createTable(String projectName, String propName, PropType type, UpdateFunc func) throws SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;

		List<String> nodes = HashUtil.getInstance().nodes();

		for (String node : nodes) {
			try {
				conn = getConnByNode(projectName, node);

				String meta_sql = "insert ignore into `" + SYS_META_TABLE
						+ "` set prop_name=?,prop_type=?,prop_func=?,prop_orig=?;";
				stmt = conn.prepareStatement(meta_sql);
				stmt.setString(1, propName);
				stmt.setString(2, type.toString());
				stmt.setString(3, func.toString());
				stmt.setString(4, PropOrig.user.toString());
				stmt.executeUpdate();
				stmt.close();

				String templ = "create table if not exists `$$` ( `uid` bigint, val " + type.toSql()
						+ ", primary key(`uid`), key `idx_val` (`val`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8;";
				// Replace, not a bound parameter, because a table name cannot be passed as a
				// statement parameter.
				String user_table_sql = templ.replace("$$", escapeIdentifier(propName));
				stmt = conn.prepareStatement(user_table_sql);
				stmt.executeUpdate();
				stmt.close();

			} catch (SQLException e) {
				throw e;
			} finally {
				try {
					if (stmt != null) {
						stmt.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					if (conn != null) {
						conn.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * 获取项目的property元数据
	 * 不关心这些 metadata 在每个shard中的一致性
	 */
	public List<UserProp> getUserProps(String projectName) throws SQLException {
		// Reads only the first hash node; nodes.get(0) throws IndexOutOfBoundsException when the
		// node list is empty.
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;

		List<UserProp> userProps = new LinkedList<UserProp>();

		try {
			List<String> nodes = HashUtil.getInstance().nodes();
			conn = getConnByNode(projectName, nodes.get(0));

			String meta_sql = "select * from " + SYS_META_TABLE;
			stmt = conn.createStatement();
			rs = stmt.executeQuery(meta_sql);
			while (rs.next()) {
				String propName = rs.getString("prop_name");
				String propType = rs.getString("prop_type");
				String propFunc = rs.getString("prop_func");
				String propOrig = rs.getString("prop_orig");
				String propAlias = rs.getString("prop_alias");
				String propSegm = rs.getString("prop_segm");
				// Each stored string is converted back through valueOf, so every row's type, func
				// and orig must match a constant name.
				UserProp up = new UserProp(propName, PropType.valueOf(propType), UpdateFunc.valueOf(propFunc), PropOrig
						.valueOf(propOrig), propAlias, propSegm);

				userProps.add(up);
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return userProps;
	}

	/**
	 * Removes the property's user-origin metadata row and drops its table on every hash node; the
	 * drop runs even when no metadata row was deleted.
	 */
	public void dropTable(String projectName, String propName) throws SQLException {
		for (String s : DEFAULT_PROPS) {
			if (s.equals(propName)) {
				return;
			}
		}

		Connection conn = null;
		PreparedStatement stmt = null;
		List<String> nodes = HashUtil.getInstance().nodes();

		for (String node : nodes) {
			try {
				conn = getConnByNode(projectName, node);
				String meta_sql = "delete from `" + SYS_META_TABLE + "` where prop_name=? and prop_orig='user'";
				stmt = conn.prepareStatement(meta_sql);
				stmt.setString(1, propName);
				stmt.executeUpdate();
				stmt.close();

				String templ = "drop table if exists `$$`;";
				String user_table_sql = templ.replace("$$", escapeIdentifier(propName));
				stmt = conn.prepareStatement(user_table_sql);
				stmt.executeUpdate();
				stmt.close();

			} catch (SQLException e) {
				throw e;
			} finally {
				try {
					if (stmt != null) {
						stmt.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					if (conn != null) {
						conn.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 返回本机的db连接
	 */
	public Connection getConnLocalNode(String projectName) throws SQLException {
		if (projectName == null) {
			// A null project name yields null instead of an exception, here and in the two methods
			// below.
			return null;
		}
		String node = "127.0.0.1";// 本机的ip
		return getConnByNode(projectName, node);
	}

	/**
	 * uid获取可用的db连接
	 */
	public Connection getConnByUid(String projectName, long uid) throws SQLException {
		if (projectName == null) {
			return null;
		}
		// The uid hash picks the node address, which must be a key of allhost or tryCreateDBDS
		// throws.
		String node = UidMappingUtil.getInstance().hash(uid);
		return getConnByNode(projectName, node);
	}

	/**
	 * 节点ip获取可用的连接
	 */
	public Connection getConnByNode(String projectName, String node) throws SQLException {
		if (projectName == null) {
			return null;
		}

		String dbname = getDataBaseName(projectName);
		logger.info("Get connection by node " + dbname + " " + node);
		String key = getDSKey(dbname, node);
		// Unlocked read first; the locked second lookup ensures that only one thread registers the
		// MyDB for a new key.
		MyDB mydb = allds.get(key);
		if (mydb == null) {
			synchronized (allds) {
				mydb = allds.get(key);
				if (mydb == null) {
					tryCreateDBDS(dbname, node);
					mydb = allds.get(key);
				}
			}
		}
		if (mydb == null) {
			// tryCreateDBDS either inserts the key or throws, so this is reached only if the entry
			// is gone again.
			throw new RuntimeException("no such database:" + dbname);
		}
		return mydb.getConn();
	}

	private static final class MyDBHostConf {
		private String host;
		private int port;
		private String user;
		private String password;
		private int initConn = 0;
		private int maxActive = 50;
		private int maxIdle = 0;
		private long evictableIdleTime = 1000 * 3 * 60;

		/**
		 * Set to the number of databases found by the latest getAllDBName call.
		 */
		private int dbnum = 0;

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

		public String getKey() {
			return host + ":" + port;
		}

		/**
		 * Static and keyed by host:port, so configs with the same host and port share one pool,
		 * built with the settings of whichever config asked first.
		 */
		private final static Map<String, BasicDataSource> dbhostsds = new ConcurrentHashMap<String, BasicDataSource>();

		private BasicDataSource getDS() {
			BasicDataSource ds = dbhostsds.get(getKey());
			if (ds == null) {
				ds = new BasicDataSource();
				String db = "";
				// Empty database segment, so connections from this pool start with no default
				// schema and suit server-wide statements.
				String url = "jdbc:mysql://" + host + ":" + port + "/" + db
						+ "?autoReconnect=true&useUnicode=true&characterEncoding=utf-8";
				ds.setUrl(url);
				ds.setDriverClassName("com.mysql.jdbc.Driver");
				ds.setUsername(user);
				ds.setPassword(password);
				ds.setInitialSize(initConn);
				ds.setMaxIdle(maxIdle);
				ds.setMaxActive(maxActive);
				ds.setMinEvictableIdleTimeMillis(evictableIdleTime);
				dbhostsds.put(getKey(), ds);
			}
			return ds;
		}

		/**
		 * Synchronized per host config; lists every database except mysql and information_schema,
		 * compared ignoring case.
		 */
		public synchronized List<String> getAllDBName() throws SQLException {
			BasicDataSource ds = getDS();
			List<String> retList = new LinkedList<String>();
			Connection conn = ds.getConnection();
			try {
				PreparedStatement pstmt = conn.prepareStatement("show databases;");
				ResultSet rs = pstmt.executeQuery();
				while (rs.next()) {
					String dbname = rs.getString(1);
					if (!"mysql".equalsIgnoreCase(dbname) && !"information_schema".equalsIgnoreCase(dbname)) {
						retList.add(dbname);
					}
				}
				dbnum = retList.size();
				return retList;
			} finally {
				conn.close();
			}
		}
	}

	/**
	 * Pairs a database name with the host config whose address, credentials and pool limits its
	 * pool will use.
	 */
	private static final class MyDBConf {
		private String dbname;
		private MyDBHostConf hostConf;

		public MyDBConf(MyDBHostConf hostConf, String dbname) {
			this.hostConf = hostConf;
			this.dbname = dbname;
		}
	}

	private static final class MyDB {
		/**
		 * volatile so that the double-checked creation in getConn publishes a fully configured
		 * pool to other threads.
		 */
		private volatile BasicDataSource ds;
		private MyDBConf conf;

		private long lastUsed = -1L;

		/**
		 * Rejects null and the two system database names; the pool itself is not built here.
		 */
		public MyDB(MyDBConf conf) {
			this.conf = conf;
			String dbname = conf.dbname;
			if (dbname == null) {
				throw new RuntimeException("try to create a datasource for a null database.");
			} else {
				if ("mysql".equalsIgnoreCase(dbname) || "information_schema".equalsIgnoreCase(dbname)) {
					throw new RuntimeException("forbidden access to mysql database " + dbname);
				} else {
					logger.info("Init Mysql: " + conf.hostConf.host + " " + conf.hostConf.port + " " + conf.hostConf.user);
				}
			}
		}

		/**
		 * The first call builds a pool whose URL names this database, with the host's limits;
		 * later calls reuse it. Connections are borrowed, so closing one returns it to the pool.
		 */
		public Connection getConn() throws SQLException {
			if (ds == null) {
				synchronized (this) {
					if (ds == null) {
						String url = "jdbc:mysql://" + conf.hostConf.host + ":" + conf.hostConf.port + "/" + conf.dbname
								+ "?autoReconnect=true&useUnicode=true&characterEncoding=utf-8";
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
			lastUsed = System.currentTimeMillis();
			return ds.getConnection();
		}
	}

}
