package com.zaltavo.jdx;

import java.util.Vector;

/**
 A STORED_PROC statement; the mapping parser does not support it, so nothing creates one.
 A plain holder of what its getters return.
 */
public class SPInfo {
	String name;
	Vector resultsetClasses = new Vector();
	ClassInfo outClass;

	public String getName() {
		return name;
	}

	public int getResultsetCount() {
		return resultsetClasses.size();
	}

	/** @param index 1 for the first result set */
	public ClassInfo getResultsetClass(int index) {
		return (ClassInfo) resultsetClasses.get(index - 1);
	}

	public ClassInfo getOutClass() {
		return outClass;
	}
}
