package com.zaltavo.jdx;

/**
 A COLLECTION_CLASS: a collection (1 ARRAY, 2 VECTOR, 4 JAVACOLLECTION) of element class
 objects stored in the element table.
 */
public class CollectionClassInfo extends ClassInfo {
	int collectionType;
	ClassInfo elementClassInfo;

	public CollectionClassInfo(DatabaseInfo databaseInfo, String name, int collectionType, ClassInfo elementClassInfo, String tableName) {
		super(databaseInfo, name, null, tableName);
		this.collectionType = collectionType;
		this.elementClassInfo = elementClassInfo;
		this.attribs = elementClassInfo.attribs;
	}

	public int getCollectionType() {
		return collectionType;
	}

	public ClassInfo getElementClassInfo() {
		return elementClassInfo;
	}
}
