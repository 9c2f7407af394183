package com.dorrano.mysql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * Process-wide facade that forwards each call to the bughash store and, for schema and hot/cold
 * changes, to the seqid store too.
 */
public final class MySqlResourceManager {

  private static final MySqlResourceManager m_instance = new MySqlResourceManager();

  public static final MySqlResourceManager getInstance() {
    return m_instance;
  }

  private MySqlResourceManager() {
  }

  /**
   * True only when both stores have the database; a database present in one store alone reports
   * false.
   */
  public final boolean dbexists(String dbname) {
    return MySql_bughash.getInstance().dbexists(dbname) 
        && MySql_seqid.getInstance().dbexists(dbname);
  }

  /**
   * Creates in bughash then seqid with no rollback, so a failure in seqid leaves the database
   * present in bughash only.
   */
  public void createDBIfNotExist(String dbname) throws SQLException {
    MySql_bughash.getInstance().createDBIfNotExist(dbname);
    MySql_seqid.getInstance().createDBIfNotExist(dbname);
  }

  /**
   * cold2hot for a single user.
   * 
   * @param dbname a project name
   * @param uid uid
   * @throws SQLException exception
   */
  public void cold2hot(String dbname, String uid)
      throws SQLException {
    // Only the bughash store is touched here, unlike hot2cold, which updates both stores.
    MySql_bughash.getInstance().cold2hot(dbname, uid);
  }

  /**
   * hot2cold for the users selected by beforeLastLoginTime.
   *
   * @param dbname a project
   * @param beforeLastLoginTime beforeLastLoginTime
   * @return count reported by the bughash store
   * @throws SQLException exception
   */
  public int hot2cold(String dbname, String beforeLastLoginTime) throws SQLException {
    // Runs bughash first, then seqid; if seqid throws, users already moved by bughash stay moved,
    // and only the bughash count is returned.
    int n = MySql_bughash.getInstance().hot2cold(dbname, beforeLastLoginTime);
    MySql_seqid.getInstance().hot2cold(dbname, beforeLastLoginTime);
    return n;
  }

  /**
   * update single table.
   * @param dbname dbname
   * @param propName propName
   * @param alias alias
   * @param segment segment
   * @throws SQLException exception
   */
  public void updateTable(String dbname, String propName, String alias, String segment)
      throws SQLException {
    // Both stores get the same arguments, bughash first; a failure in seqid leaves the two stores
    // out of step.
    MySql_bughash.getInstance().updateTable(dbname, propName, alias, segment);
    MySql_seqid.getInstance().updateTable(dbname, propName, alias, segment);
  }

  /**
   * create single table.
   * @param dbname dbname
   * @param propName propName
   * @throws SQLException exception
   */
  public void createTable(String dbname, String propName, PropType propType, UpdateFunc updateFunc)
      throws SQLException {
    MySql_bughash.getInstance().createTable(dbname, propName, propType, updateFunc);
    MySql_seqid.getInstance().createTable(dbname, propName, propType, updateFunc);
  }

  /**
   * list all propName.
   * @param dbname dbname
   * @return list
   * @throws SQLException exception
   */
  public List<UserProp> getUserProps(String dbname) throws SQLException {
    // Properties, like all connection getters below, are read from bughash alone.
    return MySql_bughash.getInstance().getUserProps(dbname);
  }

  /**
   * drop table.
   * @param dbname dbname
   * @param propName propName
   * @throws SQLException sqlexception
   */
  public void dropTable(String dbname, String propName) throws SQLException {
    // Drops in bughash before seqid; a failure on the second call leaves the table in seqid only.
    MySql_bughash.getInstance().dropTable(dbname, propName);
    MySql_seqid.getInstance().dropTable(dbname, propName);
  }

  /**
   * Get mysql conn of the local node.
   *
   * @param dbname project dbname
   * @return connection
   * @throws SQLException exception
   */
  public Connection getConnLocalNode(String dbname) throws SQLException {
    return MySql_bughash.getInstance().getConnLocalNode(dbname);
  }

  /**
   * Get mysql conn by uid.
   * @param dbname dbname
   * @param uid uid
   * @return conn
   * @throws SQLException sqlexception
   */
  public Connection getConnByUid(String dbname, String uid) throws SQLException {
    return MySql_bughash.getInstance().getConnByUid(dbname, uid);
  }

  public Connection getConnByNode(String dbname, String node) throws SQLException {
    return MySql_bughash.getInstance().getConnByNode(dbname, node);
  }

}
