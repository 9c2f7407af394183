/*
 * Values of sys_meta.prop_orig; createTable writes user, and updateTable and dropTable match it.
 */
package com.dorrano.mysql;

public enum PropOrig {
  sys, user,
}
