package com.zaltavo.jdx;

/**
 The key of a collection class: attributes of its element class, with the element ordering.
 */
public class CollectionReferenceKeyInfo extends ReferenceKeyInfo {
	AttribInfo[] orderByAttribs = null;
	boolean orderByDesc = false;

	public CollectionReferenceKeyInfo(ClassInfo classInfo, AttribInfo[] sourceAttribs) {
		super("PrimaryKey", classInfo, sourceAttribs);
	}

	public AttribInfo[] getOrderByAttribs() {
		return orderByAttribs;
	}

	public boolean getOrderByDesc() {
		return orderByDesc;
	}
}
