/*
 * Turns the JDXS calls into SQL on one JDBC connection, using the class mapping in the
 * DatabaseInfo. A query builds "SELECT *" with where(). fetch() then turns each row into an object
 * through read(), which keeps one object per class and key in a map for the whole call. fill()
 * then loads the followed relationships, one prepared query per object, and recurses into the
 * related objects. A streamed query (flag 16) keeps its result set in stream and streamClass for
 * queryFetch until it runs out or the next query replaces it. delete() removes rows held BYVALUE
 * before their owners, and getNextSequence keeps its counters in the JDX_SEQUENCE table.
 */
package com.zaltavo.jdx;

import com.zaltavo.jx.JXUtilities;

import java.lang.reflect.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 The JDXS handle of a session, over the session's JDBC connection and the class mapping.
 */
public class JDXSImpl implements JDXS {
	/**
	 * Quoted literals are matched as whole tokens so that words inside them are never taken for
	 * attribute names; for example, 'deptId' stays as written.
	 */
	static Pattern predicateTokens = Pattern.compile("'[^']*'|[A-Za-z_][A-Za-z0-9_]*");

	DatabaseInfo db;
	Connection connection;
	/**
	 * Shared by query, queryFetch, fetch and closeStream; a handle has at most one open stream at
	 * a time.
	 */
	ResultSet stream = null; // the open result set of a streamed query
	ClassInfo streamClass = null;

	public JDXSImpl(DatabaseInfo db, Connection connection) {
		this.db = db;
		this.connection = connection;
	}

	private ClassInfo mappedClass(String className) throws JDXException {
		ClassInfo classInfo = db.getClassInfo(className);
		// Collection classes only describe element rows reached through a relationship, so they
		// cannot be queried directly.
		if (classInfo == null || classInfo instanceof CollectionClassInfo) {
			throw new JDXException("Class " + className + " is not mapped");
		}
		return classInfo;
	}

	/** The WHERE clause: the predicate with attribute names made column names outside quotes, and the discriminator. */
	String where(ClassInfo classInfo, String predicate) {
		StringBuffer sql = new StringBuffer();
		Matcher m = predicateTokens.matcher((predicate == null) ? "" : predicate);
		while (m.find()) {
			AttribInfo attribInfo = m.group().startsWith("'") ? null : classInfo.getAttrib(m.group());
			// Tokens that are not attributes, such as AND or LIKE, are kept as they are;
			// quoteReplacement stops a '$' or '\' in a column name from being read as a group
			// reference.
			m.appendReplacement(sql, Matcher.quoteReplacement((attribInfo != null) ? attribInfo.getColumnName() : m.group()));
		}
		m.appendTail(sql);
		String condition = sql.toString().trim();
		// An aggregated class shares its table with other classes, so its rows are picked out by
		// the discriminator; with an empty predicate the discriminator test is the whole
		// condition.
		if (classInfo.isAggregated()) {
			condition = (condition.isEmpty() ? "" : "(" + condition + ") AND ") + classInfo.getDiscriminatingColumnName()
					+ " = '" + classInfo.getDiscriminatingColumnValue() + "'";
		}
		// An empty condition yields "", so the statement gets no WHERE at all.
		return condition.isEmpty() ? "" : " WHERE " + condition;
	}

	public List query(String className, String predicate, long maxObjects, long flags, List attributeFilter) throws Exception {
		ClassInfo classInfo = mappedClass(className);
		// Any earlier stream is closed first, because the fields can hold only one.
		closeStream();
		ResultSet rs = connection.createStatement().executeQuery("SELECT * FROM " + classInfo.getTableName() + where(classInfo, predicate));
		// The statement is left open here; closeStream closes it once fetch reads past the last
		// row, or when the next query starts.
		if ((flags & 16) != 0) {
			stream = rs;
			streamClass = classInfo;
			return fetch(classInfo, rs, maxObjects, flags, attributeFilter);
		}
		try {
			return fetch(classInfo, rs, maxObjects, flags, attributeFilter);
		} finally {
			// Closing the statement also closes its result set.
			rs.getStatement().close();
		}
	}

	public List queryFetch(long maxObjects, long flags, List attributeFilter) throws Exception {
		// An empty List means the stream has ended or was never started.
		return (stream == null) ? new ArrayList() : fetch(streamClass, stream, maxObjects, flags, attributeFilter);
	}

	private void closeStream() throws SQLException {
		if (stream != null) {
			stream.getStatement().close();
			stream = null;
		}
	}

	private List fetch(ClassInfo classInfo, ResultSet rs, long maxObjects, long flags, List attributeFilter) throws Exception {
		Map loaded = new HashMap();
		List objects = new ArrayList();
		List fresh = new ArrayList();
		boolean more = true;
		// The size test runs before rs.next(), so no row is used up past the limit. For example,
		// maxObjects 2 over 5 rows reads 2 rows, more stays true, and the stream stays open for
		// queryFetch.
		while ((maxObjects < 0 || objects.size() < maxObjects) && (more = rs.next())) {
			objects.add(read(classInfo, rs, loaded, fresh));
		}
		// Only a stream that has run out is closed; a plain query's statement is closed by query
		// itself.
		if (!more && rs == stream) {
			closeStream();
		}
		// Only objects built in this call are filled, each once, even when several rows map to one
		// object; the loaded map lasts one call, so a later queryFetch builds new objects.
		fill(classInfo, fresh, flags, attributeFilter, loaded);
		return objects;
	}

	/** The object of the current row; one object per row across the query, so that cycles end. */
	private Object read(ClassInfo classInfo, ResultSet rs, Map loaded, List fresh) throws Exception {
		AttribInfo[] key = classInfo.getPrimaryKeyAttribs();
		if (key == null) {
			// A class without a primary key uses all its attributes as its identity.
			key = (AttribInfo[]) JXUtilities.enumToVector(classInfo.getAttribs()).toArray(new AttribInfo[0]);
		}
		// The identity is the class name followed by "|" and each key value, for example
		// "Employee|7".
		StringBuffer id = new StringBuffer(classInfo.getName());
		for (int i = 0; i < key.length; i++) {
			id.append("|" + rs.getObject(key[i].getColumnName()));
		}
		Object object = loaded.get(id.toString());
		if (object == null) {
			object = classInfo.newInstance();
			Enumeration attribInfo_ = classInfo.getAttribs();
			while (attribInfo_.hasMoreElements()) {
				AttribInfo attribInfo = (AttribInfo) attribInfo_.nextElement();
				Class type = JXUtilities.wrap(attribInfo.getType());
				// A java.util.Date column is read as a Timestamp, which is a Date subclass and so
				// fits the field; primitive types are wrapped because getObject needs a class of
				// objects.
				Object value = rs.getObject(attribInfo.getColumnName(), (type == Date.class) ? Timestamp.class : type);
				// setValue skips a null for a primitive field, so the field keeps its default
				// value.
				attribInfo.setValue(object, rs.wasNull() ? null : value);
			}
			// The object is registered before any relationship is filled, so a cycle that comes
			// back to this row gets the same object.
			loaded.put(id.toString(), object);
			fresh.add(object);
		}
		return object;
	}

	private static boolean listed(List attributeFilter, Integer kind, String attribName) {
		// A null filter lists nothing; each entry is [FOLLOW or IGNORE, List of names].
		for (int i = 0; attributeFilter != null && i < attributeFilter.size(); i++) {
			List entry = (List) attributeFilter.get(i);
			if (kind.equals(entry.get(0)) && ((List) entry.get(1)).contains(attribName)) {
				return true;
			}
		}
		return false;
	}

	/** Fills the relationships that are followed, or that a deep query does not ignore. */
	private void fill(ClassInfo classInfo, List objects, long flags, List attributeFilter, Map loaded) throws Exception {
		Enumeration complexAttribInfo_ = classInfo.getComplexAttribs();
		while (complexAttribInfo_.hasMoreElements()) {
			ComplexAttribInfo ca = (ComplexAttribInfo) complexAttribInfo_.nextElement();
			String name = ca.getName();
			// A relationship is loaded if the filter lists it as FOLLOW, or if the query is deep
			// (flag 2) and the filter does not IGNORE it. For example, flags 1 with FOLLOW
			// ["dept"] loads just dept.
			if (ca.getTargetKey() == null || !(listed(attributeFilter, FOLLOW, name)
					|| ((flags & 2) != 0 && !listed(attributeFilter, IGNORE, name)))) {
				continue;
			}
			ClassInfo element = element(ca);
			StringBuffer sql = new StringBuffer("SELECT *" + related(ca));
			// Only collections have an ordering; a single reference takes the first row.
			AttribInfo[] orderBy = ca.isCollection() ? ((CollectionReferenceKeyInfo) ca.getTargetKey()).getOrderByAttribs() : null;
			for (int i = 0; orderBy != null && i < orderBy.length; i++) {
				sql.append(((i == 0) ? " ORDER BY " : ", ") + orderBy[i].getColumnName()
						+ (((CollectionReferenceKeyInfo) ca.getTargetKey()).getOrderByDesc() ? " DESC" : ""));
			}
			for (int o = 0; o < objects.size(); o++) {
				// The parameters line up with the "?" of related(), in the order of the source
				// attributes.
				PreparedStatement ps = prepare(sql.toString(), sourceValues(ca, objects.get(o)));
				ResultSet rs = ps.executeQuery();
				List related = new ArrayList();
				List fresh = new ArrayList();
				while (rs.next()) {
					related.add(read(element, rs, loaded, fresh));
				}
				ps.close();
				// Only rows new to this call are filled further, so Employee.dept to
				// Dept.employees ends at employees already loaded.
				fill(element, fresh, flags, attributeFilter, loaded);
				Object value = related.isEmpty() ? null : related.get(0);
				if (ca.isArray()) {
					// An array gets its exact component type, and a length of zero when no rows
					// match, never null.
					value = related.toArray((Object[]) Array.newInstance(ca.getComponentType(), related.size()));
				} else if (ca.isCollection()) {
					// A Vector field gets a Vector; any other collection field gets the ArrayList.
					value = Vector.class.isAssignableFrom(ca.getType()) ? new Vector(related) : related;
				}
				ca.setValue(objects.get(o), value);
			}
		}
	}

	/** The class of the objects that a relationship holds: its collection's element class, or its target class. */
	private static ClassInfo element(ComplexAttribInfo ca) {
		ClassInfo target = ca.getTargetKey().getClassInfo();
		return ca.isCollection() ? ((CollectionClassInfo) target).getElementClassInfo() : target;
	}

	/** " FROM table WHERE ..." of the rows that a relationship holds, with a parameter for each of its source attributes. */
	private String related(ComplexAttribInfo ca) {
		AttribInfo[] keyAttribs = ca.getTargetKey().getSourceAttribs();
		StringBuffer predicate = new StringBuffer();
		for (int i = 0; i < keyAttribs.length; i++) {
			// Attribute names are used here and where() turns them into columns; for example,
			// deptId becomes "DEPT_ID = ?" if DEPT_ID is its column.
			predicate.append(((i > 0) ? " AND " : "") + keyAttribs[i].getName() + " = ?");
		}
		// A collection's table is its element table, and its attributes are those of the element
		// class, so element(ca) can resolve the names.
		return " FROM " + ca.getTargetKey().getClassInfo().getTableName() + where(element(ca), predicate.toString());
	}

	private static List sourceValues(ComplexAttribInfo ca, Object object) throws Exception {
		List sourceValues = new ArrayList();
		for (int i = 0; i < ca.getSourceAttribs().length; i++) {
			sourceValues.add(ca.getSourceAttribs()[i].getValue(object));
		}
		return sourceValues;
	}

	public List xmlize(List objects, int depth, Hashtable objectTable) throws Exception {
		List xml = new ArrayList();
		for (int i = 0; i < objects.size(); i++) {
			StringBuffer buffer = new StringBuffer();
			// Each object gets a new written-map, so every document is complete on its own; depth
			// sets the starting indent.
			toXML(objects.get(i).getClass().getSimpleName(), objects.get(i), depth, new IdentityHashMap(), buffer);
			xml.add(buffer.toString());
		}
		return xml;
	}

	/** Writes an element for the value: its mapped attributes, or its elements, or its text; an object written before stays empty. */
	private void toXML(String tag, Object value, int depth, Map written, StringBuffer buffer) throws Exception {
		String indent = JXUtilities.repeat("  ", depth);
		if (value == null) {
			return;
		}
		if (!JXUtilities.isStructured(value)) {
			// Only &, < and > are escaped, which is enough for element text.
			String text = value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			buffer.append(indent + "<" + tag + ">" + text + "</" + tag + ">\n");
			return;
		}
		Object[] elements = JXUtilities.elements(value);
		ClassInfo classInfo = db.getClassInfo(value.getClass().getName());
		// put() returns the earlier entry, so an object met again, or a structured object that is
		// not mapped, becomes an empty element; collections are not tracked.
		if (elements == null && (classInfo == null || written.put(value, value) != null)) {
			buffer.append(indent + "<" + tag + "/>\n");
			return;
		}
		buffer.append(indent + "<" + tag + ">\n");
		for (int i = 0; elements != null && i < elements.length; i++) {
			toXML(elements[i].getClass().getSimpleName(), elements[i], depth + 1, written, buffer);
		}
		if (elements == null) {
			Vector attribs = JXUtilities.enumToVector(classInfo.getAttribs());
			// Simple attributes come first, then relationships.
			attribs.addAll(JXUtilities.enumToVector(classInfo.getComplexAttribs()));
			for (int i = 0; i < attribs.size(); i++) {
				AttribInfo attribInfo = (AttribInfo) attribs.get(i);
				toXML(attribInfo.getName(), attribInfo.getValue(value), depth + 1, written, buffer);
			}
		}
		buffer.append(indent + "</" + tag + ">\n");
	}

	public long update2(String className, String predicate, List newValues, long flags) throws Exception {
		ClassInfo classInfo = mappedClass(className);
		StringBuffer assignments = new StringBuffer();
		List values = new ArrayList();
		// newValues alternates name and value; for example, ["salary", 5000.0, "manager", "X"]
		// gives "SALARY = ?, MANAGER = ?" with the two values bound in that order.
		for (int i = 0; i < newValues.size(); i += 2) {
			AttribInfo attribInfo = classInfo.getAttrib((String) newValues.get(i));
			// A relationship has no single column to set, so it is rejected.
			if (attribInfo == null || attribInfo instanceof ComplexAttribInfo) {
				throw new JDXException("Unknown attribute " + newValues.get(i) + " of class " + className);
			}
			assignments.append(((i > 0) ? ", " : "") + attribInfo.getColumnName() + " = ?");
			values.add(newValues.get(i + 1));
		}
		return update("UPDATE " + classInfo.getTableName() + " SET " + assignments + where(classInfo, predicate), values);
	}

	public long delete2(String className, String predicate, long flags) throws Exception {
		ClassInfo classInfo = mappedClass(className);
		return delete(classInfo, " FROM " + classInfo.getTableName() + where(classInfo, predicate), new ArrayList());
	}

	/** Deletes the rows "FROM ... WHERE ...", after the objects that they hold BYVALUE (and theirs in turn); returns the row count. */
	private long delete(ClassInfo classInfo, String from, List values) throws Exception {
		PreparedStatement ps = prepare("SELECT *" + from, values);
		// The rows are read first, shallow and with no filter, to get the source values of their
		// BYVALUE children.
		List objects = fetch(classInfo, ps.executeQuery(), -1, 1, null);
		ps.close();
		Enumeration complexAttribInfo_ = classInfo.getComplexAttribs();
		while (complexAttribInfo_.hasMoreElements()) {
			ComplexAttribInfo ca = (ComplexAttribInfo) complexAttribInfo_.nextElement();
			for (int o = 0; ca.getAttribContainment() == 2 && o < objects.size(); o++) {
				// Children are deleted before their owner, recursively; their counts are not added
				// to the result.
				delete(element(ca), related(ca), sourceValues(ca, objects.get(o)));
			}
		}
		return update("DELETE" + from, values);
	}

	public List SQLQuery(String sql, long maxRows, long flags) throws Exception {
		Statement statement = connection.createStatement();
		try {
			ResultSet rs = statement.executeQuery(sql);
			ResultSetMetaData md = rs.getMetaData();
			List rows = new ArrayList();
			// A negative maxRows means all rows, as for maxObjects.
			while ((maxRows < 0 || rows.size() < maxRows) && rs.next()) {
				List row = new ArrayList();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					row.add(md.getColumnLabel(i));
					row.add(rs.getObject(i));
				}
				rows.add(row);
			}
			return rows;
		} finally {
			statement.close();
		}
	}

	public long SQLStatement(String sql, long flags) throws Exception {
		return update(sql, new ArrayList());
	}

	/**
	 The counters are kept in JDX_SEQUENCE; a new one starts at the SEQUENCE's START_WITH, or 1.
	 A counter is read and moved on in one transaction, under its write lock, so sessions on other connections wait for it.
	 */
	public synchronized long getNextSequence(String sequenceName, long increment) throws Exception {
		SequenceInfo sequenceInfo = db.getSequenceInfo(sequenceName);
		// A request larger than the sequence's maximum increment is cut down to it.
		if (sequenceInfo != null && increment > sequenceInfo.getMaxIncrement()) {
			increment = sequenceInfo.getMaxIncrement();
		}
		boolean autoCommit = connection.getAutoCommit();
		connection.setAutoCommit(false);
		try {
			// This no-op update takes the row's write lock before the read, so two sessions cannot
			// read the same value; a missing row locks nothing.
			update("UPDATE JDX_SEQUENCE SET nextValue = nextValue WHERE sequenceName = ?", Arrays.asList(sequenceName)); // the write lock
			PreparedStatement ps = prepare("SELECT nextValue FROM JDX_SEQUENCE WHERE sequenceName = ?", Arrays.asList(sequenceName));
			ResultSet rs = ps.executeQuery();
			boolean exists = rs.next();
			long first = 1;
			if (exists) {
				first = rs.getLong(1);
			} else if (sequenceInfo != null) {
				first = sequenceInfo.getStartingValue();
			}
			ps.close();
			if (exists) {
				// For example, a stored 100 with increment 10 returns 100 and stores 110, so the
				// caller owns 100 to 109.
				update("UPDATE JDX_SEQUENCE SET nextValue = ? WHERE sequenceName = ?", Arrays.asList(first + increment, sequenceName));
			} else {
				update("INSERT INTO JDX_SEQUENCE (nextValue, sequenceName) VALUES (?, ?)", Arrays.asList(first + increment, sequenceName));
			}
			// Commit or rollback happens only if auto-commit was on; inside a caller's transaction
			// both are left to the caller.
			if (autoCommit) {
				connection.commit();
			}
			return first;
		} catch (Exception e) {
			if (autoCommit) {
				connection.rollback();
			}
			throw e;
		} finally {
			// Auto-commit is put back as it was, on success and on failure.
			connection.setAutoCommit(autoCommit);
		}
	}

	public String getDBVersion() throws Exception {
		return DatabaseInfo.version(connection);
	}

	private PreparedStatement prepare(String sql, List values) throws SQLException {
		PreparedStatement ps = connection.prepareStatement(sql);
		for (int i = 0; i < values.size(); i++) {
			// JDBC parameters are numbered from 1.
			ps.setObject(i + 1, values.get(i));
		}
		return ps;
	}

	private long update(String sql, List values) throws SQLException {
		PreparedStatement ps = prepare(sql, values);
		try {
			return ps.executeUpdate();
		} finally {
			ps.close();
		}
	}
}
