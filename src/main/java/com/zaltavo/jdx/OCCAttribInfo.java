package com.zaltavo.jdx;

import java.lang.reflect.Field;

/**
 The attribute of an OPTIMISTIC_LOCKING_VALUE statement: 0 LCK_TIMESTAMP, 1 LCK_VERSION.
 */
public class OCCAttribInfo extends AttribInfo {
	int occAttribType;

	public OCCAttribInfo(String name, Class type, Field field, int occAttribType) {
		super(name, type, field);
		this.occAttribType = occAttribType;
	}

	public int getOCCAttribType() {
		return occAttribType;
	}
}
