package com.zaltavo.jdx;

/**
 The key of a JOIN_COLLECTION_CLASS; the mapping parser does not support it, so nothing
 creates one. A plain holder of what its getters return.
 */
public class JoinCollectionReferenceKeyInfo extends CollectionReferenceKeyInfo {
	String joinReferenceKeyName;
	String joinKeySourceAttribNames;

	JoinCollectionReferenceKeyInfo(ClassInfo classInfo, AttribInfo[] sourceAttribs) {
		super(classInfo, sourceAttribs);
	}

	public String getjoinReferenceKeyName() {
		return joinReferenceKeyName;
	}

	public String getJoinKeySourceAttribNames() {
		return joinKeySourceAttribNames;
	}
}
