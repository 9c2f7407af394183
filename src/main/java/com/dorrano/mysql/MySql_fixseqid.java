/*
 * Manages MySQL connection pools for a set of database nodes and runs schema and data operations
 * on them. Each project lives in a database named with the fix_ prefix on every node. Construction
 * reads pool settings and builds one host configuration per node, plus one for the local host. It
 * then counts which database names appear on every node. Connections come from lazily created
 * pools cached under "node:dbname". Schema changes loop over every node, while hot2cold and
 * cold2hot move a user's property rows to and from a single cold_user_info record on one node.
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

public final class MySql_fixseqid {
  /**
   * Declared before m_instance because static initializers run in order, and the constructor
   * already logs through loadConfig and MyDB.
   */
  private static final Log logger = LogFactory.getLog(MySql_fixseqid.class);
  /**
   * Eager singleton: the constructor runs during class initialization, so any runtime exception it
   * throws surfaces as an ExceptionInInitializerError.
   */
  private static final MySql_fixseqid m_instance =  new MySql_fixseqid();
  public static final MySql_fixseqid getInstance(){return m_instance;}

  private MySql_fixseqid(){
    // Must run first: reloadDBNameSet reads allhost, which loadConfig fills.
    loadConfig();
    reloadDBNameSet();
  }
  
  /**
   * Property names that dropTable refuses to drop; no other method here consults this list.
   */
  public static final String[] DEFAULT_PROPS = new String[]{"register_time", "last_login_time", "first_pay_time", "last_pay_time", "grade", "game_time", "pay_amount", "language", "version", "platform", "identifier", "ref", "ref0", "ref1", "ref2", "ref3", "ref4"};

  /**
   * initial setting for this class.
   */
  private void loadConfig(){
    // The leading slash makes this resolve at the classpath root. An IOException during load is
    // only printed, which leaves the defaults below and in Conf in effect.
    InputStream dbconf = getClass().getResourceAsStream("/mysql.properties");
    BufferedReader reader = new BufferedReader(new InputStreamReader(dbconf));
    Properties props = new Properties();
    try (reader) {
      props.load(reader);
    } catch (IOException e) {
      e.printStackTrace();
    }
    // Absent credentials fall back to placeholder strings rather than null.
    String user = props.getProperty("user","no_user_set");
    String password = props.getProperty("password","no_password_set");
    sysConf.user = user;
    sysConf.password = password;

    // Each optional key overrides its Conf default only when present; a value that is not a number
    // throws NumberFormatException out of the constructor.
    if(props.containsKey("port")){
      int port = Integer.valueOf(props.getProperty("port","3306"));
      sysConf.port = port;
    }
    if(props.containsKey("max_active")){
      int max_active = Integer.valueOf(props.getProperty("max_active"));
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
    
    // Every node gets the same port, credentials and pool limits. allhost is keyed by the node
    // string exactly as HashUtil returns it, which is what getConnByNode and createDBIfNotExist
    // look up.
    List<String> nodes = HashUtil.getInstance().nodes();
    for(String node: nodes){
      MyDBHostConf hostConf = new MyDBHostConf(node, sysConf.port, sysConf.user, sysConf.password)
        .setEvictableIdleTime(sysConf.evictableIdleTime)
        .setInitConn(sysConf.initConn)
        .setMaxActive(sysConf.maxActive)
        .setMaxIdle(sysConf.maxIdle)
      ;
      logger.info("Add node: " + node + " " + hostConf.toString());
      allhost.put(node, hostConf);
    }
    {
      // The local host is always registered, so getConnLocalNode finds a configuration even when
      // it is not in the node list. If it is in the list, this entry replaces the earlier one with
      // identical settings.
      String host = "127.0.0.1";
      MyDBHostConf hostConf = new MyDBHostConf(host, sysConf.port, sysConf.user, sysConf.password)
        .setEvictableIdleTime(sysConf.evictableIdleTime)
        .setInitConn(sysConf.initConn)
        .setMaxActive(sysConf.maxActive)
        .setMaxIdle(sysConf.maxIdle)
        ;
      allhost.put(host, hostConf);
    }
    logger.info("Load mysql config finished.");
  }
  
  private final Map<String,MyDB> allds = new ConcurrentHashMap<String, MySql_fixseqid.MyDB>(1024);
  /**
   * Host configurations keyed by node string; written only during construction.
   */
  private final Map<String,MyDBHostConf> allhost = new ConcurrentHashMap<String, MySql_fixseqid.MyDBHostConf>(11);
  
  public static final String DBPREFIX = "fix_";

  /**
   * Global settings read from mysql.properties and copied into each MyDBHostConf.
   */
  private final Conf sysConf = new Conf();
  /**
   * the configure struct.
   */
  private final class Conf{
    String user;
    String password;
    int port = 3306;
    int maxActive = 50;
    int initConn = 0;
    int maxIdle = 0;
    /**
     * Milliseconds; 180000 is three minutes.
     */
    long evictableIdleTime = 180000;
  }
  
  
  /**
   * Result of the database-name count for one full database name, stored in dbstatus.
   */
  private final class DBStatus{
    /**
     * Set true once the name was found on every node; reloadDBNameSet never sets it back to false.
     */
    boolean exists = false;
    long lastCheck = -1;
    int failedCnt=0;
  }
  private final Map<String,DBStatus> dbstatus = new ConcurrentHashMap<String, MySql_fixseqid.DBStatus>();
  /**
   * Time of the last name count; -1 makes the first call, from the constructor, run.
   */
  private long lastCheckDBStatus = -1;
  
  /**
   * reload all database name, for database existence check.
   * 
   */
  private final synchronized void reloadDBNameSet(){
    // Throttle: at most one count per 5*60*1000 = 300000 ms, and calls inside that window return
    // at once. Being synchronized, two callers cannot both pass this check.
    if((System.currentTimeMillis()-lastCheckDBStatus)<5*60*1000)
      return;
    lastCheckDBStatus = System.currentTimeMillis();
    
    // For each database name, the number of nodes that listed it.
    final Map<String,Integer> cntMap = new ConcurrentHashMap<String, Integer>();
    List<String> nodes = HashUtil.getInstance().nodes();
    int shards = nodes.size();
    for (String node:nodes){
      MyDBHostConf conf = allhost.get(node);
      try {
        // If a node's listing throws, the error is only printed and the node is skipped. Its
        // databases then count one short and cannot reach the full node count this round.
        List<String> alldbname = conf.getAllDBName();
        for (String db:alldbname){
          Integer preCnt = cntMap.get(db);
          if(preCnt==null){
            cntMap.put(db, 1);
          }else{
            cntMap.put(db, preCnt+1);
          }
        }
      } catch (SQLException e1) {
        e1.printStackTrace();
      }
    }
    for(Map.Entry<String, Integer> e:cntMap.entrySet()){
      String db = e.getKey();
      Integer cnt = e.getValue();
      DBStatus status = dbstatus.get(db);
      if(status==null){
        status = new DBStatus();
        dbstatus.put(db, status);
      }
      // Example with 3 nodes: fix_demo found on 3 gives cnt 3 and exists true. Found on only 2,
      // exists keeps its old value, with a warning logged only if that value was true.
      if(cnt!=shards){
        if(status.exists){
          logger.warn("previous test is ok,BUT this time is bad.dbname:" + db + " count:"+cnt);
        }
      }else{
        status.exists = true;
      }
      status.lastCheck = System.currentTimeMillis();
    }
    logger.info("Reload db name set finished.");
  }
  
  
  /**
   * Connection settings for one MySQL server, plus a server-level pool used to list and create
   * databases.
   */
  private final static class MyDBHostConf{
    private String host;
    private int port;
    private String user;
    private String password;
    private int initConn=0;
    private int maxActive=50;
    private int maxIdle=0;
    private long evictableIdleTime=180000;
    
    /**
     * Count of non-system databases from the last getAllDBName call.
     */
    private int dbnum = 0;
    
    /**
     * Static, so every MyDBHostConf with the same host:port key shares one pool.
     */
    private final static Map<String,BasicDataSource> dbhostsds = new ConcurrentHashMap<String, BasicDataSource>();
    public MyDBHostConf(String host, int port, String user, String password){
      this.host = host;
      this.port = port;
      this.user = user;
      this.password = password;
    }
    
    public MyDBHostConf setInitConn(int initConn){
      this.initConn = initConn;
      return this;
    }
    
    public MyDBHostConf setMaxActive(int maxActive){
      this.maxActive = maxActive;
      return this;
    }
    
    public MyDBHostConf setMaxIdle(int maxIdle){
      this.maxIdle = maxIdle;
      return this;
    }
    
    public MyDBHostConf setEvictableIdleTime(long evictableIdleTime){
      this.evictableIdleTime = evictableIdleTime;
      return this;
    }
    
    /**
     * e.g. host "dbhost" and port 3306 give "dbhost:3306", the key into dbhostsds.
     */
    public String getKey(){
      return host+":"+port;
    }
    
    private BasicDataSource getDS(){
      BasicDataSource ds = dbhostsds.get(getKey());
      if(ds==null){
        ds = new BasicDataSource();
        // An empty database name means the URL selects no default schema; show databases and
        // create database need none.
        String db = "";
        String url = "jdbc:mysql://"+host+":"+port+"/"+db+"?autoReconnect=true&useUnicode=true&characterEncoding=utf-8";
        ds.setUrl(url);
        ds.setDriverClassName("com.mysql.jdbc.Driver");
        ds.setUsername(this.user);
        ds.setPassword(this.password);
        ds.setInitialSize(this.initConn);
        ds.setMaxIdle(this.maxIdle);
        ds.setMaxActive(this.maxActive);
        ds.setMinEvictableIdleTimeMillis(this.evictableIdleTime);
        dbhostsds.put(getKey(), ds);
      }
      return ds;
    }
    
    /**
     * Lists the databases on this server, leaving out mysql and information_schema
     * (case-insensitive). The connection goes back to the pool in finally, even when the query
     * throws.
     */
    public synchronized List<String> getAllDBName() throws SQLException{
      BasicDataSource ds = getDS();
      List<String> retList = new LinkedList<String>();
      Connection conn = ds.getConnection();
      try{
        PreparedStatement pstmt = conn.prepareStatement("show databases;");
        ResultSet rs = pstmt.executeQuery();
        while(rs.next()){
          String dbname = rs.getString(1);
          if ("mysql".equalsIgnoreCase(dbname) || "information_schema".equalsIgnoreCase(dbname))
            continue;
          retList.add(dbname);
        }
        dbnum = retList.size();
      }catch(SQLException e){
        throw e;
      }finally{
        conn.close();
      }
      return retList;
    }
  }
  
  /**
   * Pairs a database name with the host configuration it lives on.
   */
  private final static class MyDBConf{
    private String dbname;
    private MyDBHostConf hostConf;
    public MyDBConf(MyDBHostConf hostConf, String dbname){
      this.hostConf = hostConf;
      this.dbname = dbname;
    }
  }
  
  /**
   * Holds the pool for one database on one host; the constructor only validates and logs, and the
   * pool is built on the first getConn.
   */
  private final static class MyDB{
    private volatile BasicDataSource ds;
    
    private MyDBConf conf;
    
    private long lastUsed = -1;
    
    public MyDB(MyDBConf conf){
      this.conf = conf;
      String dbname = conf.dbname;
      // Null names and the system databases mysql and information_schema are refused here, so
      // getConnByNode never opens a pool on them.
      if (dbname==null) throw new RuntimeException("try to create a datasource for a null database.");
      if ("mysql".equalsIgnoreCase(dbname) || "information_schema".equalsIgnoreCase(dbname))
        throw new RuntimeException("forbidden access to mysql database "+dbname);
      logger.info("Init Mysql: " 
          + conf.hostConf.host +" "
          + conf.hostConf.port +" "
          + conf.hostConf.user);
    }
    
    /**
     * The pool is created lazily with double-checked locking, and set in the volatile ds once configured.
     */
    public Connection getConn() throws SQLException{
      if (ds==null){
        synchronized (this) {
          if (ds==null){
            // Unlike the host pool, this URL names the project database, so statements on these
            // connections reach its tables without qualifying the names.
            String url = "jdbc:mysql://"+conf.hostConf.host+":"+conf.hostConf.port+"/"+conf.dbname+"?autoReconnect=true&useUnicode=true&characterEncoding=utf-8";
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
      // Recorded on each call, before the pool hands out a connection.
      lastUsed = System.currentTimeMillis();
      return ds.getConnection();
    }
  }
  
  /**
   * e.g. project "demo" maps to database "fix_demo".
   */
  public final String getDataBaseName(String projectName){
    return DBPREFIX + projectName;
  }
  
  /**
   * Answers from the cached name count. A known name is answered from the cache, however old it
   * is. An unknown name triggers a reload only if the last count is older than 300000 ms;
   * otherwise it is reported absent.
   */
  public final boolean dbexists(String projectName){
    String dbname = getDataBaseName(projectName);
    DBStatus status = dbstatus.get(dbname);
    if(status==null){
      if ((System.currentTimeMillis() - lastCheckDBStatus)>5*60*1000){
        reloadDBNameSet();
        status = dbstatus.get(dbname);
        if(status!=null){
          return status.exists;
        }else{
          return false;
        }
        
      }else{
        return false;
      }
    }
    return status.exists;
  }
  
  private final String getDSKey(String dbname, String nodeIp){
    return nodeIp + ":" + dbname;
  }
  
  /**
   * escape a name for use inside a backtick quoted mysql identifier.
   */
  private static String escapeIdentifier(String name){
    // Doubling backticks lets a name like a`b be written as `a``b`, so it cannot close the quoted
    // identifier early.
    return name.replace("`", "``");
  }
  
  /**
   * getConnByNode calls this while holding the allds lock, so the containsKey check and the put
   * cannot race with another creator of the same key.
   */
  private void tryCreateDBDS(String dbname, String node){
    MyDBHostConf hostConf = allhost.get(node);
    // A node missing from allhost is rejected rather than given a pool.
    if(hostConf==null){
      throw new RuntimeException("node:"+node+" doesn't exist in nodehash.properties.");
    }
    if(!allds.containsKey(getDSKey(dbname, node))){
      MyDBConf dbconf = new MyDBConf(hostConf, dbname);
      MyDB db = new MyDB(dbconf);
      allds.put(getDSKey(dbname, node), db);
    }
  }
  
  public void createDBIfNotExist(String projectName) throws SQLException{
    String dbname = getDataBaseName(projectName);
    if(allds.containsKey(dbname)){
      logger.warn("already exists a same database name of "+dbname);
      return;
    }
    
    
    /**
     * create database if not exists |dbname| character set utf8;
     */
    String sql_db = "create database if not exists `" + escapeIdentifier(dbname) + "` character set utf8;";
    
    // No leading slash, so the script is resolved next to this class in its package.
    InputStream initDb = getClass().getResourceAsStream("res_init_db_fixseqid.sql");
    BufferedReader reader = new BufferedReader(new InputStreamReader(initDb));
    String line = null;
    
    List<String> sqls = new LinkedList<String>();
    try (reader) {
      while((line=reader.readLine())!=null){
        // Lines whose trimmed length is 5 or less are dropped. Every other line runs as one
        // statement, so each statement in the script must fit on a single line.
        if(line.trim().length()>5){
          sqls.add(line);
        }
      }
    } catch (IOException e1) {
      e1.printStackTrace();
    }
    
    Connection conn = null;
    Statement stmt = null;
    
    List<String> nodes = HashUtil.getInstance().nodes();
    // On each node the database is created through the server-level pool, then the init script
    // runs through the per-database pool. A node that already lists the database is skipped
    // entirely, script included.
    for(String node:nodes){
      List<String> allDBName = allhost.get(node).getAllDBName();
      if(allDBName.contains(dbname))
        continue;
      try{
        conn = allhost.get(node).getDS().getConnection();
        stmt = conn.createStatement();
        stmt.execute(sql_db);
      }catch(SQLException e){
        throw e;
      }finally{
        try{if(stmt!=null)stmt.close();if(conn!=null)conn.close();}catch(SQLException e){e.printStackTrace();}
      }
      
      try{
        conn = getConnByNode(projectName, node);
        stmt = conn.createStatement();
        for(String sql:sqls){
          stmt.execute(sql);
        }
      }catch(SQLException e){
        throw e;
      }finally{
        try{if(stmt!=null)stmt.close();if(conn!=null)conn.close();}catch(SQLException e){e.printStackTrace();}
      }
    }
  }
  
  /**
   * Restores one user's properties from the cold record on the node chosen by uid. Only properties
   * listed in sys_meta and present in the record are written.
   */
  public void cold2hot(String projectName, long uid) throws SQLException{
    Connection conn = getConnByUid(projectName,uid);
    try{
      Properties userPropsValue = new Properties();
      {
        ResultSet rs = null;
        String cold_sql = "select uid,val from `cold_user_info` where uid=?;";
        PreparedStatement stmt = conn.prepareStatement(cold_sql);
        stmt.setLong(1, uid);
        rs = stmt.executeQuery();
        if(rs.next()){
          String value = rs.getString("val");
          try {
            // The cold value is the Properties text that hot2cold writes; Properties.load skips
            // its comment header lines.
            userPropsValue.load(new StringReader(value));
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
        rs.close();
        stmt.close();
      }
      List<String> userPropsName = new LinkedList<String>();
      {
        String meta_sql = "select prop_name,prop_type from sys_meta";
        PreparedStatement stmt = conn.prepareStatement(meta_sql);
        ResultSet rs = stmt.executeQuery();
        while (rs.next()) {
          String user_prop = rs.getString("prop_name");
          userPropsName.add(user_prop);
        }
        rs.close();
        stmt.close();
      }
      {
        PreparedStatement stmt = null;
        for(String pname:userPropsName){
          String pvalue = userPropsValue.getProperty(pname);
          if(pvalue!=null){
            // insert ignore keeps any row already present for this uid, so a hot value is never
            // overwritten by the cold copy.
            String insert_sql = "insert ignore into `" + escapeIdentifier(pname) +"` set uid=?,val=?;";
            stmt = conn.prepareStatement(insert_sql);
            stmt.setLong(1, uid);
            stmt.setString(2, pvalue);
            stmt.executeUpdate();
            stmt.close();
          }
        }
      }
    }catch(SQLException e){
      throw e;
    }finally{
      conn.close();
    }
    
  }

  /**
   * @param projectName
   * @return the number of users which are moved to cold.
   * @throws SQLException 
   */
  public int hot2cold(String projectName, String beforeLastLoginTime) throws SQLException{
    // Batch size: at most 100 users move per call, and the return value reports how many did.
    int delCount = 100;
    List<Long> uids = new LinkedList<Long>();
    Map<Long, Properties> delObjMap = new HashMap<Long, Properties>();
    // Works on the local node only, whichever node the users hash to.
    Connection conn = getConnLocalNode(projectName);
    try{
      {
        String baseTable = "last_login_time";
        // The numeric argument is multiplied by 1000000 and 235959 is added; e.g. "12" gives the
        // bound 12235959, and rows with val at or below it are selected. A non-numeric argument
        // throws NumberFormatException before any query runs.
        String sql = "select uid,val from `last_login_time` where val <="+((Long.valueOf(beforeLastLoginTime)*1000000L)+235959)
                                                      +"  limit "
                                                      + delCount +";";
        PreparedStatement stmt = conn.prepareStatement(sql);
        ResultSet rs = stmt.executeQuery();
        while(rs.next()){
          long uid = rs.getLong("uid");
          String val = rs.getString("val");
          uids.add(uid);
          Properties pp  = new Properties();
          pp.put("last_login_time", val);
          delObjMap.put(uid,pp);
        }
        rs.close();
        stmt.close();
      }
      
      // "''" keeps each IN clause syntactically valid when no uid was selected.
      String sql_uids = "''";
      {
        /**
         * for every other property table, select uid,val from `<propname>` where uid in (`uids`);
         */
        {
          StringBuilder sb = new StringBuilder(2000);
          // Each uid is quoted and followed by a comma, and the trailing comma is cut off: uids 5
          // and 9 give '5','9'.
          for(Long uid:uids){
            sb.append("'");sb.append(uid);sb.append("',");
          }
          if(uids.size()>0){
            sql_uids = sb.substring(0, sb.length()-1);
          }
        }
        // The property list comes from the first node's sys_meta (see getUserProps), but it is
        // applied to tables on the local node.
        List<UserProp> userProps = getUserProps(projectName);
        for(UserProp up:userProps){
          if("last_login_time".equals(up.getPropName())){
            continue;
          }
          String sql = "select uid,val from `"+escapeIdentifier(up.getPropName())+"` where uid in ( "+sql_uids+" )";
          Statement stmt = conn.createStatement();
          ResultSet rs = stmt.executeQuery(sql);
          while(rs.next()){
            Long uid = rs.getLong("uid");
            String val = rs.getString("val");
            Properties pp = delObjMap.get(uid);
            if(pp==null){
              pp = new Properties();
              delObjMap.put(uid, pp);
            }
            pp.put(up.getPropName(), val);
          }
          rs.close();
          stmt.close();
        }
      }

      {
        /**
         * store these properties into cold_user_info, uncompressed.
         */
        String sql = "replace into `cold_user_info` set uid=?,val=?;";
        PreparedStatement stmt = conn.prepareStatement(sql);
        for(Map.Entry<Long, Properties> e:delObjMap.entrySet()){
          Long uid = e.getKey();
          Properties pp = e.getValue();
          StringWriter writer = new StringWriter(1024);
          try{
            // Properties.store writes a comment line for the empty comment and a date line, then
            // one key=value line per property.
            pp.store(writer, "");
          } catch (IOException e1) {
            e1.printStackTrace();
          }
          String val = writer.toString();
          stmt.setLong(1, uid);
          stmt.setString(2, val);
          stmt.addBatch();
        }
        stmt.executeBatch();
      }

      {
        /**
         * delete from last_login_time;
         */
        String sql = "delete from `last_login_time` where uid in ("+sql_uids+");";
        Statement stmt = conn.createStatement();
        stmt.execute(sql);
        stmt.close();
      }
      {
        /**
         * delete from `<propname>` for every property in sys_meta except last_login_time.
         */
        List<UserProp> userProps = getUserProps(projectName);
        for(UserProp up:userProps){
          if("last_login_time".equals(up.getPropName())){
            continue;
          }
          String sql = "delete from `" + escapeIdentifier(up.getPropName()) + "` where uid in ( "+sql_uids+" )";
          Statement stmt = conn.createStatement();
          stmt.execute(sql);
          stmt.close();
        }
      }
    }catch(SQLException e){
      throw e;
    }finally{
      conn.close();
    }
    
    // The number of users selected, from 0 to 100.
    return uids.size();
  }
  
  
  /**
   * Changes the alias and segment of a user-origin property in sys_meta on every node; the where
   * clause leaves sys rows alone. Nodes are processed in order, and an exception stops the loop
   * with earlier nodes already changed.
   */
  public void updateTable(String projectName, String propName, String aliasName, String segm) throws SQLException{
    Connection conn = null;
    PreparedStatement stmt = null;
    List<String> nodes = HashUtil.getInstance().nodes();
    for(String node:nodes){
      try{
        conn = getConnByNode(projectName, node);
        String meta_sql = "update `sys_meta` set prop_alias=?,prop_segm=? where prop_orig='user' and prop_name=?;";
        stmt = conn.prepareStatement(meta_sql);
        stmt.setString(1, aliasName);
        stmt.setString(2, segm);
        stmt.setString(3, propName);
        stmt.executeUpdate();
        stmt.close();
        
        
      }catch(SQLException e){
        throw e;
      }finally{
        try{if(stmt!=null)stmt.close();}catch(Exception e){e.printStackTrace();}
        try{if(conn!=null)conn.close();}catch(Exception e){e.printStackTrace();} 
      }
    }
  }
  
  /**
   * Registers a property on every node: first a sys_meta row with origin user, then a table with
   * uid as primary key and an indexed val whose SQL type comes from type.toSql(). Both statements
   * do nothing for a property that already exists.
   */
  public void createTable(String projectName, String propName, PropType type, UpdateFunc func) throws SQLException{
    Connection conn = null;
    PreparedStatement stmt = null;
    List<String> nodes = HashUtil.getInstance().nodes();
    for(String node:nodes){
      try{
        conn = getConnByNode(projectName, node);
        String meta_sql = "insert ignore into `sys_meta` set prop_name=?,prop_type=?,prop_func=?,prop_orig=?;";
        stmt = conn.prepareStatement(meta_sql);
        stmt.setString(1, propName);
        stmt.setString(2, type.toString());
        stmt.setString(3, func.toString());
        stmt.setString(4, PropOrig.user.toString());
        stmt.executeUpdate();
        stmt.close();
        
        String templ = "create table if not exists `$$` ( `uid` bigint, val "+type.toSql()+", primary key(`uid`), key `idx_val` (`val`) ) ENGINE=InnoDB DEFAULT CHARSET=utf8;";
        // e.g. property score gives the table `score`.
        String user_table_sql = templ.replace("$$", escapeIdentifier(propName));
        stmt = conn.prepareStatement(user_table_sql);
        stmt.executeUpdate();
        stmt.close();
        
      }catch(SQLException e){
        throw e;
      }finally{
        try{if(stmt!=null)stmt.close();}catch(Exception e){e.printStackTrace();}
        try{if(conn!=null)conn.close();}catch(Exception e){e.printStackTrace();} 
      }
    }
  }

  /**
   * Reads sys_meta from the first node only, relying on the schema methods having written every
   * node. Each row's prop_orig must name a PropOrig constant, or valueOf throws
   * IllegalArgumentException.
   */
  public List<UserProp> getUserProps(String projectName) throws SQLException{
    Connection conn = null;
    Statement stmt = null;
    ResultSet rs = null;
    List<UserProp> userProps = new LinkedList<UserProp>();
    try {
      List<String> nodes = HashUtil.getInstance().nodes();
      conn = getConnByNode(projectName, nodes.get(0));
      String meta_sql = "select * from sys_meta";
      stmt = conn.createStatement();
      rs = stmt.executeQuery(meta_sql);
      while (rs.next()) {
        String propName = rs.getString("prop_name");
        String propType = rs.getString("prop_type");
        String propFunc = rs.getString("prop_func");
        String propOrig = rs.getString("prop_orig");
        String propAlias = rs.getString("prop_alias");
        String propSegm = rs.getString("prop_segm");
        UserProp up = new UserProp(propName, PropType.valueOf(propType), UpdateFunc.valueOf(propFunc), PropOrig.valueOf(propOrig), propAlias, propSegm);
        userProps.add(up);
      }
    }catch(SQLException e){
      throw e;
    }finally{
      try{if(stmt!=null)stmt.close();}catch(Exception e){e.printStackTrace();}
      try{if(conn!=null)conn.close();}catch(Exception e){e.printStackTrace();}
    }
    return userProps;
  }
  
  /**
   * Names in DEFAULT_PROPS are skipped silently. On each node, the sys_meta row is deleted only if
   * its origin is user, but the table is dropped whatever its origin.
   */
  public void dropTable(String projectName, String propName) throws SQLException{
    for(String s:DEFAULT_PROPS){
      if(s.equals(propName)){
        //Cannot drop mysql default property
        return;
      }
    }
    Connection conn = null;
    PreparedStatement stmt = null;
    List<String> nodes = HashUtil.getInstance().nodes();
    for(String node:nodes){
      try{
        conn = getConnByNode(projectName, node);
        String meta_sql = "delete from `sys_meta` where prop_name=? and prop_orig='user'";
        stmt = conn.prepareStatement(meta_sql);
        stmt.setString(1, propName);
        stmt.executeUpdate();
        stmt.close();
        
        String templ = "drop table if exists `$$`;";
        String user_table_sql = templ.replace("$$", escapeIdentifier(propName));
        stmt = conn.prepareStatement(user_table_sql);
        stmt.executeUpdate();
        stmt.close();
        
      }catch(SQLException e){
        throw e;
      }finally{
        try{if(stmt!=null)stmt.close();}catch(Exception e){e.printStackTrace();}
        try{if(conn!=null)conn.close();}catch(Exception e){e.printStackTrace();} 
      }
    }
  }
  
  /**
   * @param projectName
   * @return a connection to this local node.
   * @throws SQLException
   */
  public Connection getConnLocalNode(String projectName) throws SQLException{
    // A null project yields null here and in the two methods below, not an exception.
    if(projectName==null)
      return null;
    String node = "127.0.0.1";
    return getConnByNode(projectName, node);
  }
  
  /**
   * get connection of table of user.
   */
  public Connection getConnByUid(String projectName,long uid) throws SQLException{
    if(projectName==null)
      return null;
    // UidMappingUtil picks the node for the uid; it must be a key of allhost, or getConnByNode
    // throws.
    String node = UidMappingUtil.getInstance().hash(uid);
    return getConnByNode(projectName, node);
  }
  
  public Connection getConnByNode(String projectName, String node) throws SQLException{
    if(projectName==null)
      return null;
    String dbname = getDataBaseName(projectName);
    logger.info("Get connection by node " + dbname + " " + node);
    String key = getDSKey(dbname, node);
    // Double-checked lookup: the unlocked get serves the common case, and the second get under the
    // allds lock ensures only one MyDB is created per key.
    MyDB mydb = allds.get(key);
    if (mydb==null){
      synchronized (allds) {
        mydb = allds.get(key);
        if(mydb==null){
          tryCreateDBDS(dbname, node);
          mydb = allds.get(key);
        }
      }
    }
    if(mydb==null){ 
      throw new RuntimeException("no such database:"+dbname);
    }
    // Each call takes a fresh pooled connection, which the caller must close.
    return mydb.getConn();
  }
  
}
