package com.zaltavo.jdx;

/**
 JDX metadata (config/jdxmeta.jdx): a mapped class of an application and its table.
 */
public class JDXClassMeta {
	public String appId;
	public String className;
	public String tableName;
}
