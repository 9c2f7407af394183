/*
 * Describes one user property: name, SQL type, update mode, origin, alias and segment. All six are
 * set only by the constructor and read through getters. The class is Serializable with a fixed
 * serialVersionUID.
 */
package com.dorrano.mysql;

import java.io.Serializable;

public class UserProp implements Serializable{
	 

	private static final long serialVersionUID = -8264743038575083339L;
	private String propName;
	 private PropType propType;
	 private UpdateFunc propFunc;
	 private PropOrig propOrig;
	 private String  propAlias;
	 private String propSegm;
	 /**
	  * Arguments are stored as given; none is checked for null.
	  */
	 public UserProp(String propName,PropType propType,UpdateFunc propFunc,PropOrig orig,String propAliasName,String segm){
		 this.propName = propName;
		 this.propType = propType;
		 this.propFunc = propFunc;
		 this.propOrig = orig;
		 this.propAlias = propAliasName;
		 this.propSegm = segm;
	 }
	 public String getPropName() {
		return propName;
	}

	public PropType getPropType() {
		return propType;
	}

	public UpdateFunc getPropFunc() {
		return propFunc;
	}

	public PropOrig getPropOrig() {
		return propOrig;
	}

	/**
	 * May be null; TestMain checks for that before printing.
	 */
	public String getPropAlias() {
		return propAlias;
	}
	public String getPropSegm() {
		return propSegm;
	}
}
