package com.zaltavo.jdx;

/**
 JDX metadata (config/jdxmeta.jdx): a sequence and its next free value.
 */
public class JDXSequence {
	public String sequenceName;
	public long nextValue;
}
