package com.zaltavo.jdx;

/**
 A JOIN_COLLECTION_CLASS; the mapping parser does not support it, so nothing creates one.
 A plain holder of what its getters return.
 */
public class JoinCollectionClassInfo extends CollectionClassInfo {
	String originalElementClassName;
	JoinCollectionReferenceKeyInfo joinCollectionReferenceKeyInfo;
	ClassInfo elementViewClassInfo;

	JoinCollectionClassInfo(DatabaseInfo databaseInfo, String name, ClassInfo elementClassInfo, String tableName) {
		super(databaseInfo, name, 1, elementClassInfo, tableName);
	}

	public String getOriginalElementClassName() {
		return originalElementClassName;
	}

	public JoinCollectionReferenceKeyInfo getJoinCollectionReferenceKeyInfo() {
		return joinCollectionReferenceKeyInfo;
	}

	public ClassInfo getElementViewClassInfo() {
		return elementViewClassInfo;
	}
}
