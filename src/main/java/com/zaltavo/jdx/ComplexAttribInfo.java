package com.zaltavo.jdx;

import java.lang.reflect.Field;

/**
 An attribute that refers to another object or a collection; its RELATIONSHIP gives the
 target key and the source attributes. Containment: 1 reference, 2 BYVALUE.
 */
public class ComplexAttribInfo extends AttribInfo {
	int containment = 1;
	ReferenceKeyInfo targetKey = null;
	AttribInfo[] sourceAttribs = new AttribInfo[0];

	public ComplexAttribInfo(String name, Class type, Field field) {
		super(name, type, field);
	}

	public int getAttribContainment() {
		return containment;
	}

	public ReferenceKeyInfo getTargetKey() {
		return targetKey;
	}

	public AttribInfo[] getSourceAttribs() {
		return sourceAttribs;
	}

	public String getTargetClassName() {
		return targetKey.getClassInfo().getName();
	}

	public boolean isCollection() {
		return (targetKey != null) && (targetKey.getClassInfo() instanceof CollectionClassInfo);
	}

	public String getComplexAttribTypeName() {
		return getTypeName();
	}

	// The mapping statements that would set these are not supported
	public boolean joinCollection() {
		return false;
	}

	public boolean isInverseTarget() {
		return false;
	}

	public String getInverseOwningAttributeName() {
		return null;
	}

	public boolean referenceCastDone() {
		return false;
	}

	public boolean heterogeneousTarget() {
		return false;
	}

	public boolean autoInstantiate() {
		return false;
	}
}
