package com.zaltavo.jdx;

import com.zaltavo.jx.JXUtilities;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONObject;

/**
 An attribute of a mapped class and the column it is stored in.
 */
public class AttribInfo {
	static Hashtable defaultSQLTypes = new Hashtable();
	static {
		String[] pairs = { "int", "INTEGER", "long", "BIGINT", "short", "SMALLINT", "byte", "SMALLINT",
				"boolean", "BOOLEAN", "float", "REAL", "double", "DOUBLE PRECISION", "char", "CHAR(1)",
				"java.lang.String", "VARCHAR(255)", "java.math.BigDecimal", "DECIMAL(19,4)",
				"java.util.Date", "TIMESTAMP", "java.sql.Timestamp", "TIMESTAMP", "java.sql.Date", "DATE",
				"java.sql.Time", "TIME", "byte[]", "BLOB" };
		for (int i = 0; i < pairs.length; i += 2) {
			defaultSQLTypes.put(pairs[i], pairs[i + 1]);
		}
	}

	String name;
	Class type;
	Field field; // null for an attribute that the Java class does not declare
	String columnName;
	boolean nullable = false;
	String sqlType = null; // the explicit SQLTYPE
	boolean ignore = false;
	boolean rdbmsGenerated = false;

	public AttribInfo(String name, Class type, Field field) {
		this.name = name;
		this.type = type;
		this.field = field;
		this.columnName = name;
	}

	public String getName() {
		return name;
	}

	public String getMappedName() {
		return name;
	}

	public Class getType() {
		return type;
	}

	public String getTypeName() {
		return type.getTypeName();
	}

	public boolean isArray() {
		return type.isArray();
	}

	public Class getComponentType() {
		return type.getComponentType();
	}

	public String getColumnName() {
		return columnName;
	}

	public boolean getNullable() {
		return nullable;
	}

	public boolean getIgnore() {
		return ignore;
	}

	public boolean isValueRDBMSGenerated() {
		return rdbmsGenerated;
	}

	public boolean isSQLTypeExplicitlySet() {
		return sqlType != null;
	}

	public String getSQLType() {
		return sqlType;
	}

	/** The explicit SQL type, else the DDL config's type for the Java type, else the default. */
	public String getSQLType(int dbType, Properties ddlConfig) {
		if (sqlType != null) {
			return sqlType;
		}
		String typeName = getTypeName();
		if (ddlConfig != null && ddlConfig.getProperty(typeName) != null) {
			return ddlConfig.getProperty(typeName);
		}
		String sqlTypeName = (String) defaultSQLTypes.get(JXUtilities.unwrap(type).getTypeName());
		return (sqlTypeName != null) ? sqlTypeName : "VARCHAR(255)";
	}

	/** The value of this attribute in an object; a virtual attribute's value is kept in its JSON object. */
	public Object getValue(Object object) throws Exception {
		if (field != null) {
			return field.get(object);
		}
		Object value = ((JDX_JSONObject) object).jsonObject.opt(name);
		return (value == JSONObject.NULL) ? null : value;
	}

	public void setValue(Object object, Object value) throws Exception {
		if (field == null) {
			((JDX_JSONObject) object).jsonObject.putOpt(name, value);
		} else if (value != null || !type.isPrimitive()) {
			field.set(object, value);
		}
	}
}
