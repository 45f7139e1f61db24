/*
 * Holds the mapping of one class: its table, shared by name through DatabaseInfo, its attributes
 * in four lists (simple, complex, implicit and optimistic locking), and its reference keys. When a
 * Java class is given, the constructor fills the simple and complex lists by reflection. JDXMeta
 * then adds keys, virtual attributes and flags directly to these fields. The filtered getters test
 * each attribute's ignore flag and build a new Vector on every call, so an IGNORE statement takes
 * effect without removing anything.
 */
package com.zaltavo.jdx;

import com.zaltavo.jx.JXUtilities;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 A mapped class (a CLASS statement) with its table, attributes and keys. The attributes
 come from the Java class by reflection, superclass fields first.
 */
public class ClassInfo {
	String name;
	Class javaClass; // null for a class read from the database tables
	DatabaseInfo databaseInfo;
	TableInfo tableInfo;
	Vector attribs = new Vector(); // simple and virtual attributes, ignored ones included
	Vector complexAttribs = new Vector();
	Vector implicitAttribs = new Vector();
	Vector occAttribs = new Vector();
	Vector referenceKeys = new Vector();
	String discriminatingColumnName = null;
	String discriminatingColumnValue = null;

	public ClassInfo(DatabaseInfo databaseInfo, String name, Class javaClass, String tableName) {
		this.databaseInfo = databaseInfo;
		this.name = name;
		this.javaClass = javaClass;
		// The table is looked up by name through DatabaseInfo, so classes that name the same table
		// share one TableInfo.
		this.tableInfo = databaseInfo.getTableInfo(tableName, this);
		if (javaClass != null) {
			addFields(javaClass);
		}
	}

	/**
	 * Recurses up to the top superclass before reading the declared fields, so inherited
	 * attributes come first; for a subclass of Employee, empId through dept come before the
	 * subclass's own fields.
	 */
	private void addFields(Class cls) {
		if (cls.getSuperclass() != null) {
			addFields(cls.getSuperclass());
		}
		Field[] fields = cls.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			Field f = fields[i];
			int modifiers = f.getModifiers();
			// Static, transient and synthetic fields are never mapped. Fields declared by
			// JDX_JSONObject itself are skipped too, because its attributes are virtual ones whose
			// values are kept in its JSON object.
			if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || f.isSynthetic()
					|| cls == JDX_JSONObject.class) {
				continue;
			}
			// Lets AttribInfo.getValue and setValue reach private fields.
			f.setAccessible(true);
			Class type = f.getType();
			// Types accepted by JXUtilities.isPrimitivePrime, plus BigDecimal, any Date subtype
			// and byte[], become simple attributes. Every other type, such as Employee.dept or
			// Dept.employees, is complex and gets its target only from a RELATIONSHIP.
			if (JXUtilities.isPrimitivePrime(type) || type == BigDecimal.class || Date.class.isAssignableFrom(type)
					|| type == byte[].class) {
				attribs.add(new AttribInfo(f.getName(), type, f));
			} else {
				complexAttribs.add(new ComplexAttribInfo(f.getName(), type, f));
			}
		}
	}

	/**
	 * Keeps, in list order, the attributes whose ignore flag equals the argument: false gives the
	 * mapped ones and true the ignored ones.
	 */
	static Enumeration select(Vector attributes, boolean ignored) {
		Vector selected = new Vector();
		for (int i = 0; i < attributes.size(); i++) {
			if (((AttribInfo) attributes.get(i)).ignore == ignored) {
				selected.add(attributes.get(i));
			}
		}
		return selected.elements();
	}

	/** The attribute (simple, complex, implicit or optimistic locking) of this name, or null. */
	public AttribInfo getAttrib(String attribName) {
		// Searched in this fixed order with an exact, case-sensitive name, so a name in attribs
		// hides the same name in any later list.
		Vector[] lists = { attribs, complexAttribs, implicitAttribs, occAttribs };
		for (int l = 0; l < lists.length; l++) {
			for (int i = 0; i < lists[l].size(); i++) {
				if (((AttribInfo) lists[l].get(i)).getName().equals(attribName)) {
					return (AttribInfo) lists[l].get(i);
				}
			}
		}
		return null;
	}

	public Object newInstance() throws Exception {
		return javaClass.getDeclaredConstructor().newInstance();
	}

	public String getName() {
		return name;
	}

	public TableInfo getTableInfo() {
		return tableInfo;
	}

	public String getTableName() {
		return tableInfo.getName();
	}

	public int getDBType() {
		return databaseInfo.getDBType();
	}

	public Enumeration getAttribs() {
		return select(attribs, false);
	}

	public Enumeration getIgnoredAttribs() {
		// Ignored attributes can be simple or complex, so both lists are merged before filtering;
		// implicit and locking attributes are never included.
		Vector all = new Vector(attribs);
		all.addAll(complexAttribs);
		return select(all, true);
	}

	public Enumeration getComplexAttribs() {
		return select(complexAttribs, false);
	}

	public Enumeration getImplicitAttribs() {
		return implicitAttribs.elements();
	}

	public Enumeration getOCCAttribs() {
		return occAttribs.elements();
	}

	public Enumeration getEmbeddedComplexAttribs() {
		return new Vector().elements();
	}

	public Enumeration getRDBMSGeneratedAttribs() {
		Vector generated = new Vector();
		// Built from getAttribs, so an attribute that is both ignored and RDBMS_GENERATED is left
		// out.
		Enumeration attribInfo_ = getAttribs();
		while (attribInfo_.hasMoreElements()) {
			AttribInfo attribInfo = (AttribInfo) attribInfo_.nextElement();
			if (attribInfo.rdbmsGenerated) {
				generated.add(attribInfo);
			}
		}
		return generated.elements();
	}

	public Enumeration getReferenceKeys() {
		return referenceKeys.elements();
	}

	public ReferenceKeyInfo getReferenceKey(String keyName) {
		for (int i = 0; i < referenceKeys.size(); i++) {
			// Key names compare case-insensitively, so a REFERENCED_KEY of primarykey finds the
			// primary key.
			if (((ReferenceKeyInfo) referenceKeys.get(i)).getKeyName().equalsIgnoreCase(keyName)) {
				return (ReferenceKeyInfo) referenceKeys.get(i);
			}
		}
		return null;
	}

	public ReferenceKeyInfo getPrimaryKeyInfo() {
		return getReferenceKey("PrimaryKey");
	}

	public AttribInfo[] getPrimaryKeyAttribs() {
		ReferenceKeyInfo primaryKey = getPrimaryKeyInfo();
		// Null when the class has no PrimaryKey, as for a database table read without a primary
		// key.
		return (primaryKey == null) ? null : primaryKey.getSourceAttribs();
	}

	public boolean isVirtual() {
		return false;
	}

	public boolean isAbstract() {
		// A class read from the database has no Java class and so counts as not abstract.
		return (javaClass != null) && Modifier.isAbstract(javaClass.getModifiers());
	}

	public boolean isAggregated() {
		return discriminatingColumnName != null;
	}

	public String getDiscriminatingColumnName() {
		return discriminatingColumnName;
	}

	public String getDiscriminatingColumnValue() {
		return discriminatingColumnValue;
	}

	// The mapping statements that would set these (CACHE, SECONDARY_CACHE, QUERY_NAME) are not supported
	public Object getCache() {
		return null;
	}

	public int getCacheMode() {
		return -1;
	}

	public String getCachePopulatePredicate() {
		return null;
	}

	public int getCacheConfig() {
		return -1;
	}

	public int getCacheMaxSize() {
		return -1;
	}

	public int getSecondaryCacheType() {
		return -1;
	}

	public String getSecondaryCacheName() {
		return null;
	}

	public Enumeration getNamedQueryKeys() {
		return new Vector().elements();
	}

	public Enumeration getNamedQueryPredicates() {
		return new Vector().elements();
	}
}
