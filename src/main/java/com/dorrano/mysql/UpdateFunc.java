/*
 * Update modes a property can use; TestMain passes cover to createTable.
 */
package com.dorrano.mysql;

public enum UpdateFunc {
	cover,once,inc;
}
