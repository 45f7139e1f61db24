/*
 * Names a key of a class and the attributes it covers, and tells whether it is the primary key.
 */
package com.zaltavo.jdx;

/**
 A key of a class (its PrimaryKey or a REFERENCE_KEY) over some of its attributes.
 */
public class ReferenceKeyInfo {
	String keyName;
	ClassInfo classInfo;
	AttribInfo[] sourceAttribs;

	public ReferenceKeyInfo(String keyName, ClassInfo classInfo, AttribInfo[] sourceAttribs) {
		this.keyName = keyName;
		this.classInfo = classInfo;
		this.sourceAttribs = sourceAttribs;
	}

	public String getKeyName() {
		return keyName;
	}

	public ClassInfo getClassInfo() {
		return classInfo;
	}

	public AttribInfo[] getSourceAttribs() {
		return sourceAttribs;
	}

	public boolean isPrimaryKey() {
		// Matches PrimaryKey in any letter case; keyName must not be null.
		return keyName.equalsIgnoreCase("PrimaryKey");
	}

	public String getSourceAttribNames() {
		StringBuffer names = new StringBuffer();
		for (int i = 0; i < sourceAttribs.length; i++) {
			// Every mapped name is followed by a space, so two attributes give "id code " and an
			// empty array gives "".
			names.append(sourceAttribs[i].getMappedName() + " ");
		}
		return names.toString();
	}
}
