/*
 * Describes one database and everything mapped onto it. The constructor reads the URL from
 * JDX_DATABASE, derives a type code from its prefix, and chooses the class loader for mapped
 * classes. With REV_ENGG it also builds classes from the database's own tables. Classes, tables
 * and sequences sit in insertion-ordered maps, so the enumerations follow the order of the mapping
 * file. Connections are opened on demand, remembered, and closed together by
 * disposeAllConnections.
 */
package com.zaltavo.jdx;

import com.zaltavo.jx.JXUtilities;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Vector;

/**
 The database of a class mapping: its URL and type, the mapped classes, tables and sequences,
 and the connections opened to it. With JDX_PURPOSE=REV_ENGG the classes are read from the
 tables of the database.
 */
public class DatabaseInfo {
	String dbUrl;
	int dbType;
	ClassLoader classLoader;
	LinkedHashMap classes = new LinkedHashMap();
	LinkedHashMap tables = new LinkedHashMap();
	LinkedHashMap sequences = new LinkedHashMap();
	Vector connections = new Vector();

	public DatabaseInfo(Properties config, Class cl, Hashtable specialArgs) throws Exception {
		this.dbUrl = config.getProperty("JDX_DATABASE");
		// Without a URL no connection can be opened, so construction stops here.
		if (dbUrl == null) {
			throw new JDXException("JDX_DATABASE is not specified");
		}
		// The code depends on the URL prefix alone; any prefix not listed gets 0.
		if (dbUrl.startsWith("jdbc:sqlite:")) {
			dbType = 23;
		} else if (dbUrl.startsWith("jdbc:mysql:") || dbUrl.startsWith("jdbc:mariadb:")) {
			dbType = 19;
		} else if (dbUrl.startsWith("jdbc:oracle:")) {
			dbType = 9;
		} else {
			dbType = 0;
		}
		// A ClassLoader passed under key 1 of specialArgs wins, then the loader of cl, then the
		// thread's context loader. DatabaseAndJDX_Initializer passes neither, so it gets the
		// context loader.
		if (specialArgs != null && specialArgs.get(Integer.valueOf(1)) != null) {
			classLoader = (ClassLoader) specialArgs.get(Integer.valueOf(1));
		} else if (cl != null) {
			classLoader = cl.getClassLoader();
		} else {
			classLoader = Thread.currentThread().getContextClassLoader();
		}
		if ("REV_ENGG".equals(config.getProperty("JDX_PURPOSE"))) {
			readDatabaseTables();
		}
	}

	/** A ClassInfo per user table: an attribute per column, the primary key and the auto-increment columns. */
	private void readDatabaseTables() throws Exception {
		// This connection stays tracked in connections until disposeAllConnections closes it.
		DatabaseMetaData md = getConnection().getMetaData();
		ResultSet tableRs = md.getTables(null, null, "%", new String[] { "TABLE" });
		Vector tableNames = new Vector();
		while (tableRs.next()) {
			// Tables whose names start with sqlite_, in any case, are skipped because they are
			// SQLite's own tables.
			if (!tableRs.getString("TABLE_NAME").toLowerCase().startsWith("sqlite_")) {
				tableNames.add(tableRs.getString("TABLE_NAME"));
			}
		}
		tableRs.close();
		for (int t = 0; t < tableNames.size(); t++) {
			String tableName = (String) tableNames.get(t);
			// Each table becomes a class named after the table with no Java class, so addFields is
			// not run and every attribute is added below without a Field.
			ClassInfo classInfo = new ClassInfo(this, tableName, null, tableName);
			ResultSet rs = md.getColumns(null, null, tableName, "%");
			while (rs.next()) {
				if (!tableName.equals(rs.getString("TABLE_NAME"))) {
					continue; // the name is a pattern, in which _ stands for any character
				}
				AttribInfo attribInfo = new AttribInfo(rs.getString("COLUMN_NAME"), javaType(rs.getInt("DATA_TYPE")), null);
				attribInfo.nullable = rs.getInt("NULLABLE") == DatabaseMetaData.columnNullable;
				// A column with IS_AUTOINCREMENT of YES is marked as generated by the database, so
				// it appears in getRDBMSGeneratedAttribs.
				attribInfo.rdbmsGenerated = "YES".equalsIgnoreCase(rs.getString("IS_AUTOINCREMENT"));
				classInfo.attribs.add(attribInfo);
			}
			rs.close();
			rs = md.getPrimaryKeys(null, null, tableName);
			Vector keyAttribs = new Vector();
			while (rs.next()) {
				// KEY_SEQ is 1-based and rows can come in any order, so the vector is grown to
				// fit. For example, a row with KEY_SEQ 2 arriving first sets the size to 2 and
				// fills slot 1, and a later KEY_SEQ 1 fills slot 0.
				int keySeq = rs.getInt("KEY_SEQ");
				if (keyAttribs.size() < keySeq) {
					keyAttribs.setSize(keySeq);
				}
				keyAttribs.set(keySeq - 1, classInfo.getAttrib(rs.getString("COLUMN_NAME")));
			}
			rs.close();
			// A table without a primary key gets no reference key, so getPrimaryKeyAttribs returns
			// null for it.
			if (!keyAttribs.isEmpty()) {
				classInfo.referenceKeys.add(new ReferenceKeyInfo("PrimaryKey", classInfo, (AttribInfo[]) keyAttribs.toArray(new AttribInfo[0])));
			}
			addClass(classInfo);
		}
	}

	/**
	 * Converts a java.sql.Types code into the attribute's Java type. TINYINT and SMALLINT widen to
	 * int and FLOAT to double; any type not listed here, CHAR and VARCHAR included, becomes
	 * String.
	 */
	static Class javaType(int sqlType) {
		switch (sqlType) {
		case Types.BIT: case Types.BOOLEAN: return boolean.class;
		case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: return int.class;
		case Types.BIGINT: return long.class;
		case Types.REAL: return float.class;
		case Types.FLOAT: case Types.DOUBLE: return double.class;
		case Types.NUMERIC: case Types.DECIMAL: return BigDecimal.class;
		case Types.DATE: return Date.class;
		case Types.TIME: return Time.class;
		case Types.TIMESTAMP: return Timestamp.class;
		case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB: return byte[].class;
		default: return String.class;
		}
	}

	/** Opens a new connection to the database; disposeAllConnections() closes it. */
	public Connection getConnection() throws Exception {
		// Every call opens a new connection rather than reusing one, and tracks it for
		// disposeAllConnections.
		Connection connection = DriverManager.getConnection(dbUrl);
		connections.add(connection);
		return connection;
	}

	public void disposeAllConnections() throws Exception {
		for (int i = 0; i < connections.size(); i++) {
			((Connection) connections.get(i)).close();
		}
		// Cleared after closing, so a later dispose leaves the closed connections alone and
		// getDBVersion opens a new one.
		connections.clear();
	}

	public ClassLoader getClassLoader() {
		return classLoader;
	}

	public int getDBType() {
		return dbType;
	}

	public String getDBUrl() {
		return dbUrl;
	}

	/** The product name and version of the database. */
	public String getDBVersion() throws Exception {
		// Reuses the most recently opened connection, and opens and tracks a new one only when
		// none is open.
		return version(connections.isEmpty() ? getConnection() : (Connection) connections.lastElement());
	}

	static String version(Connection connection) throws Exception {
		DatabaseMetaData md = connection.getMetaData();
		return md.getDatabaseProductName() + " " + md.getDatabaseProductVersion();
	}

	/** The table of this name, created for classInfo when no class uses it yet. */
	TableInfo getTableInfo(String tableName, ClassInfo classInfo) {
		// Keys are upper-cased, so Dept and DEPT name the same table; only the first class to ask
		// is passed to the new TableInfo.
		TableInfo tableInfo = (TableInfo) tables.get(tableName.toUpperCase());
		if (tableInfo == null) {
			tableInfo = new TableInfo(tableName, classInfo);
			tables.put(tableName.toUpperCase(), tableInfo);
		}
		return tableInfo;
	}

	void addClass(ClassInfo classInfo) {
		// A later class with the same name replaces the earlier entry, but keeps its original
		// position in the LinkedHashMap.
		classes.put(classInfo.getName(), classInfo);
	}

	public ClassInfo getClassInfo(String className) {
		return (ClassInfo) classes.get(className);
	}

	void addSequence(SequenceInfo sequenceInfo) {
		sequences.put(sequenceInfo.getName(), sequenceInfo);
	}

	public SequenceInfo getSequenceInfo(String name) {
		return (SequenceInfo) sequences.get(name);
	}

	public Enumeration getClasses() {
		// Copies into a new Vector, so changes to the maps during the enumeration do not affect
		// it.
		return new Vector(classes.values()).elements();
	}

	public Enumeration getTables() {
		return new Vector(tables.values()).elements();
	}

	public Enumeration getSequences() {
		return new Vector(sequences.values()).elements();
	}

	public Enumeration getStoredProcs() {
		return new Vector().elements();
	}

	public void dumpClassInfo() {
		Enumeration classInfo_ = getClasses();
		while (classInfo_.hasMoreElements()) {
			ClassInfo classInfo = (ClassInfo) classInfo_.nextElement();
			// Logs one line per class, listing only its simple attributes that are not ignored.
			StringBuffer line = new StringBuffer("Class " + classInfo.getName() + " TABLE " + classInfo.getTableName() + ":");
			Enumeration attribInfo_ = classInfo.getAttribs();
			while (attribInfo_.hasMoreElements()) {
				line.append(" " + ((AttribInfo) attribInfo_.nextElement()).getName());
			}
			JXUtilities.log(line.toString());
		}
	}
}
