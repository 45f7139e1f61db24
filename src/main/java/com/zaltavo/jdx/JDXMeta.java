/*
 * Tokenizes a mapping file line by line and builds the DatabaseInfo in passes. The first pass
 * groups lines into statements, each opened by a CLASS or COLLECTION_CLASS header and closed by a
 * line starting with a semicolon, and records SEQUENCE lines at once. Next, each CLASS is loaded
 * and its body applied, and collection classes are built once their element classes exist. Last,
 * the RELATIONSHIP lines held back until then are resolved. setJDXObjectmodelPackage must be
 * called before processInput whenever class names start with a dot.
 */
package com.zaltavo.jdx;

import com.zaltavo.jx.JXUtilities;

import java.io.BufferedReader;
import java.lang.reflect.Array;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 Reads the statements of a class mapping file (after its header) into a DatabaseInfo:
 CLASS, COLLECTION_CLASS and SEQUENCE. Relationships are resolved after all statements
 are read, so a target may be declared later.
 */
public class JDXMeta {
	/**
	 * A token is either a double-quoted run, kept without its quotes and with its spaces, or a run
	 * of non-space characters.
	 */
	static Pattern tokenPattern = Pattern.compile("\"([^\"]*)\"|(\\S+)");

	int debugLevel;
	String objectModelPackage = null;

	public JDXMeta(int debugLevel) {
		this.debugLevel = debugLevel;
	}

	public void setJDXObjectmodelPackage(String objectModelPackage) {
		this.objectModelPackage = objectModelPackage;
	}

	public void processInput(DatabaseInfo db, BufferedReader reader) throws Exception {
		Vector statements = new Vector(); // each a Vector of token lines
		Vector statement = null;
		String line;
		while ((line = reader.readLine()) != null) {
			String[] t = tokens(line);
			// Blank lines and REM lines are skipped anywhere, even inside a statement.
			if (t.length == 0 || t[0].equalsIgnoreCase("REM")) {
				continue;
			}
			// A line starting with a semicolon closes the open statement, and the rest of that
			// line is discarded.
			if (t[0].startsWith(";")) {
				statement = null;
			} else if (statement != null) {
				// Inside a statement every line is kept for later, even a SEQUENCE line, which
				// classStatement then rejects as unsupported.
				statement.add(t);
			} else if (t[0].equalsIgnoreCase("SEQUENCE")) {
				// Needs values after MAX_INCREMENT and START_WITH; if either is missing, parseLong
				// receives null and throws NumberFormatException.
				db.addSequence(new SequenceInfo(t[1], Long.parseLong(after(t, "MAX_INCREMENT")), Long.parseLong(after(t, "START_WITH"))));
			} else if (t[0].equalsIgnoreCase("CLASS") || t[0].equalsIgnoreCase("COLLECTION_CLASS")) {
				statement = new Vector();
				statement.add(t);
				statements.add(statement);
			} else {
				// Outside a statement, only SEQUENCE, CLASS and COLLECTION_CLASS are accepted.
				throw unsupported(t[0], t);
			}
		}

		Vector relationships = new Vector();
		for (int s = 0; s < statements.size(); s++) {
			Vector lines = (Vector) statements.get(s);
			String[] h = (String[]) lines.get(0);
			String className = resolve(tok(h, 1));
			if (h[0].equalsIgnoreCase("CLASS")) {
				Class cls;
				try {
					// Loaded without initialization, through the database's class loader, only so
					// its fields can be read.
					cls = Class.forName(className, false, db.getClassLoader());
				} catch (ClassNotFoundException e) {
					throw new JDXException("Class " + className + " cannot be loaded, in line: " + text(h));
				}
				String tableName = after(h, "TABLE");
				// Without TABLE, the table takes the class's simple name, so jdxdemo.Dept maps to
				// Dept.
				ClassInfo classInfo = new ClassInfo(db, className, cls, (tableName != null) ? tableName : cls.getSimpleName());
				db.addClass(classInfo);
				for (int i = 1; i < lines.size(); i++) {
					classStatement(classInfo, (String[]) lines.get(i), relationships);
				}
			} else {
				// Putting the resolved name in now fixes its position, because the later addClass
				// with the same key leaves the LinkedHashMap order unchanged.
				db.classes.put(className, null); // keeps the mapping order until its element class is known
			}
		}

		// Collection classes are built only after every CLASS is mapped, because their
		// ELEMENT_CLASS must already be in the database.
		for (int s = 0; s < statements.size(); s++) {
			Vector lines = (Vector) statements.get(s);
			String[] h = (String[]) lines.get(0);
			if (h[0].equalsIgnoreCase("COLLECTION_CLASS")) {
				collectionClassStatement(db, lines);
			}
		}

		// Resolved last, so a RELATIONSHIP can name a class or collection class that appears later
		// in the file.
		for (int r = 0; r < relationships.size(); r++) {
			Object[] relationship = (Object[]) relationships.get(r);
			resolveRelationship(db, (ClassInfo) relationship[0], (String[]) relationship[1]);
		}
	}

	private void classStatement(ClassInfo classInfo, String[] t, Vector relationships) throws Exception {
		String keyword = t[0].toUpperCase();
		if (keyword.equals("PRIMARY_KEY")) {
			// Inserted at index 0 so that getReferenceKeys lists the primary key first.
			classInfo.referenceKeys.add(0, new ReferenceKeyInfo("PrimaryKey", classInfo, attribs(classInfo, t, 1)));
		} else if (keyword.equals("REFERENCE_KEY")) {
			classInfo.referenceKeys.add(new ReferenceKeyInfo(tok(t, 1), classInfo, attribs(classInfo, t, 2)));
		} else if (keyword.equals("RELATIONSHIP")) {
			// Only recorded here; resolveRelationship handles it once all classes exist.
			relationships.add(new Object[] { classInfo, t });
		} else if (keyword.equals("SQLMAP") && tok(t, 1).equalsIgnoreCase("FOR")) {
			// The attribute can come from any of the class's four lists.
			AttribInfo attribInfo = attrib(classInfo, tok(t, 2), t);
			if (after(t, "COLUMN_NAME") != null) {
				attribInfo.columnName = after(t, "COLUMN_NAME");
			}
			if (after(t, "SQLTYPE") != null) {
				attribInfo.sqlType = after(t, "SQLTYPE");
			}
			// Only a final NULLABLE token counts, and it is ORed in, so a later SQLMAP cannot make
			// the attribute non-nullable again.
			attribInfo.nullable |= t[t.length - 1].equalsIgnoreCase("NULLABLE");
		} else if (keyword.equals("RDBMS_GENERATED") || keyword.equals("IGNORE")) {
			// Each listed name is looked up in all four lists, so IGNORE can drop a complex
			// attribute, which then shows in getIgnoredAttribs and not in getComplexAttribs.
			AttribInfo[] attribInfos = attribs(classInfo, t, 1);
			for (int i = 0; i < attribInfos.length; i++) {
				if (keyword.equals("IGNORE")) {
					attribInfos[i].ignore = true;
				} else {
					attribInfos[i].rdbmsGenerated = true;
				}
			}
		} else if (keyword.equals("VIRTUAL_ATTRIB")) {
			// Has no Field, so AttribInfo keeps its value in the JSON object of a JDX_JSONObject.
			classInfo.attribs.add(new AttribInfo(tok(t, 1), typeOf(classInfo, after(t, "ATTRIB_TYPE"), t), null));
		} else if (keyword.equals("IMPLICIT_ATTRIB")) {
			classInfo.implicitAttribs.add(new AttribInfo(tok(t, 1), typeOf(classInfo, after(t, "ATTRIB_TYPE"), t), null));
		} else if (keyword.equals("OPTIMISTIC_LOCKING_VALUE")) {
			int occType;
			Class occClass;
			if (tok(t, 1).equalsIgnoreCase("LCK_TIMESTAMP")) {
				occType = 0;
				occClass = Timestamp.class;
			} else if (tok(t, 1).equalsIgnoreCase("LCK_VERSION")) {
				occType = 1;
				occClass = long.class;
			} else {
				throw unsupported(tok(t, 1), t);
			}
			String attribName = after(t, "ATTRIB");
			// If the class already has an attribute of this name, the lock value reuses its type
			// and Field; otherwise it becomes a virtual attribute of type Timestamp or long.
			AttribInfo field = classInfo.getAttrib(attribName);
			OCCAttribInfo occAttribInfo = new OCCAttribInfo(attribName,
					(field != null) ? field.type : occClass, (field != null) ? field.field : null, occType);
			// RDBMS_GENERATED counts only as the last token of the line.
			occAttribInfo.rdbmsGenerated = t[t.length - 1].equalsIgnoreCase("RDBMS_GENERATED");
			classInfo.occAttribs.add(occAttribInfo);
		} else if (keyword.equals("AGGREGATED_TABLE")) {
			// Setting a discriminating column makes isAggregated return true.
			classInfo.discriminatingColumnName = after(t, "DISCRIMINATING_COLUMN_NAME");
			classInfo.discriminatingColumnValue = after(t, "DISCRIMINATING_COLUMN_VALUE");
		} else {
			throw unsupported(t[0], t);
		}
	}

	private void collectionClassStatement(DatabaseInfo db, Vector lines) throws Exception {
		String[] h = (String[]) lines.get(0);
		// String.valueOf turns a missing COLLECTION_TYPE into the text null, which is then
		// reported as the unsupported keyword NULL.
		String typeName = String.valueOf(after(h, "COLLECTION_TYPE")).toUpperCase();
		int collectionType;
		if (typeName.equals("ARRAY")) {
			collectionType = 1;
		} else if (typeName.equals("VECTOR")) {
			collectionType = 2;
		} else if (typeName.equals("JAVACOLLECTION")) {
			collectionType = 4;
		} else {
			throw unsupported(typeName, h);
		}
		// A missing ELEMENT_CLASS likewise becomes the text null and fails as a class that is not
		// mapped.
		ClassInfo elementClassInfo = mappedClass(db, String.valueOf(after(h, "ELEMENT_CLASS")), h);
		String tableName = after(h, "ELEMENT_TABLE");
		CollectionClassInfo classInfo = new CollectionClassInfo(db, resolve(tok(h, 1)), collectionType, elementClassInfo,
				(tableName != null) ? tableName : elementClassInfo.getTableName());
		db.addClass(classInfo);
		// The key starts with no attributes; a PRIMARY_KEY line in the body fills them in.
		CollectionReferenceKeyInfo key = new CollectionReferenceKeyInfo(classInfo, new AttribInfo[0]);
		classInfo.referenceKeys.add(key);
		for (int i = 1; i < lines.size(); i++) {
			String[] t = (String[]) lines.get(i);
			if (t[0].equalsIgnoreCase("PRIMARY_KEY")) {
				// Attribute names in a collection body are looked up in the element class, not in
				// the collection.
				key.sourceAttribs = attribs(elementClassInfo, t, 1);
			} else if (t[0].equalsIgnoreCase("ORDERBY") || t[0].equalsIgnoreCase("ORDERBY_DESC")) {
				key.orderByAttribs = attribs(elementClassInfo, t, 1);
				// When several ORDERBY lines appear, the last one sets both the attributes and the
				// direction.
				key.orderByDesc = t[0].equalsIgnoreCase("ORDERBY_DESC");
			} else {
				throw unsupported(t[0], t);
			}
		}
	}

	// RELATIONSHIP <attr> REFERENCES <class> [BYVALUE] [REFERENCED_KEY <keyName>] WITH <attr>...
	private void resolveRelationship(DatabaseInfo db, ClassInfo classInfo, String[] t) throws Exception {
		AttribInfo attribInfo = attrib(classInfo, tok(t, 1), t);
		if (!(attribInfo instanceof ComplexAttribInfo)) {
			throw new JDXException("Attribute " + tok(t, 1) + " of class " + classInfo.getName() + " is not a reference, in line: " + text(t));
		}
		if (!tok(t, 2).equalsIgnoreCase("REFERENCES") || tok(t, 3).startsWith("!")) {
			throw unsupported(tok(t, 3).startsWith("!") ? "!" : tok(t, 2), t);
		}
		ComplexAttribInfo complexAttribInfo = (ComplexAttribInfo) attribInfo;
		// The target must already be a mapped class or collection class; a target with a leading !
		// was rejected above.
		ClassInfo target = mappedClass(db, tok(t, 3), t);
		// i walks the optional parts. For RELATIONSHIP employees REFERENCES .EmpColl BYVALUE WITH
		// deptId, containment becomes 2, i reaches WITH at 5, the target key is PrimaryKey, and
		// the source attributes are [deptId].
		int i = 4;
		String keyName = "PrimaryKey";
		if (tok(t, i).equalsIgnoreCase("BYVALUE")) {
			complexAttribInfo.containment = 2;
			i++;
		}
		if (tok(t, i).equalsIgnoreCase("REFERENCED_KEY")) {
			keyName = tok(t, i + 1);
			i += 2;
		}
		if (!tok(t, i).equalsIgnoreCase("WITH")) {
			throw unsupported(tok(t, i), t);
		}
		// The key name matches case-insensitively; a missing key stops the load with its name in
		// the message.
		complexAttribInfo.targetKey = target.getReferenceKey(keyName);
		if (complexAttribInfo.targetKey == null) {
			throw new JDXException("Key " + keyName + " of class " + target.getName() + " not found, in line: " + text(t));
		}
		// Every token after WITH must name an attribute of the source class; with no tokens there,
		// the array is empty.
		complexAttribInfo.sourceAttribs = attribs(classInfo, t, i + 1);
	}

	String resolve(String className) {
		// A leading dot gets the package prepended, so jdxdemo and .Dept give jdxdemo.Dept; with
		// no package set, the name keeps its dot.
		return (className.startsWith(".") && objectModelPackage != null) ? objectModelPackage + className : className;
	}

	private ClassInfo mappedClass(DatabaseInfo db, String className, String[] t) throws JDXException {
		ClassInfo classInfo = db.getClassInfo(resolve(className));
		if (classInfo == null) {
			throw new JDXException("Class " + className + " is not mapped, in line: " + text(t));
		}
		return classInfo;
	}

	private Class typeOf(ClassInfo classInfo, String typeName, String[] t) throws Exception {
		if (typeName == null) {
			throw new JDXException("ATTRIB_TYPE missing in line: " + text(t));
		}
		// Array names lose one [] per recursion: int[][] first resolves int, then builds int[] and
		// int[][] from empty arrays.
		if (typeName.endsWith("[]")) {
			return Array.newInstance(typeOf(classInfo, typeName.substring(0, typeName.length() - 2), t), 0).getClass();
		}
		// A name matching a key class of JXUtilities.wrappers is taken from there; Class.forName
		// below cannot load primitive names such as int.
		Enumeration type_ = JXUtilities.wrappers.keys();
		while (type_.hasMoreElements()) {
			Class type = (Class) type_.nextElement();
			if (type.getName().equals(typeName)) {
				return type;
			}
		}
		return Class.forName(typeName, false, classInfo.databaseInfo.getClassLoader());
	}

	private static AttribInfo attrib(ClassInfo classInfo, String name, String[] t) throws JDXException {
		AttribInfo attribInfo = classInfo.getAttrib(name);
		if (attribInfo == null) {
			throw new JDXException("Unknown attribute " + name + " of class " + classInfo.getName() + " in line: " + text(t));
		}
		return attribInfo;
	}

	private static AttribInfo[] attribs(ClassInfo classInfo, String[] t, int from) throws JDXException {
		// Math.max keeps the size at zero when from lies past the end of the line.
		AttribInfo[] attribInfos = new AttribInfo[Math.max(0, t.length - from)];
		for (int i = 0; i < attribInfos.length; i++) {
			attribInfos[i] = attrib(classInfo, t[from + i], t);
		}
		return attribInfos;
	}

	static String[] tokens(String line) {
		Vector tokens = new Vector();
		Matcher m = tokenPattern.matcher(line);
		while (m.find()) {
			tokens.add((m.group(1) != null) ? m.group(1) : m.group(2));
		}
		return (String[]) tokens.toArray(new String[0]);
	}

	private static String tok(String[] t, int i) {
		// Returns an empty string past the end, so keyword comparisons need no length checks.
		return (i < t.length) ? t[i] : "";
	}

	private static String after(String[] t, String keyword) {
		// Stops before the last token, since a keyword there would have no value; the first
		// case-insensitive match wins.
		for (int i = 0; i < t.length - 1; i++) {
			if (t[i].equalsIgnoreCase(keyword)) {
				return t[i + 1];
			}
		}
		return null;
	}

	private static String text(String[] t) {
		return String.join(" ", t);
	}

	private static JDXException unsupported(String keyword, String[] t) {
		return new JDXException("Unsupported keyword " + keyword + " in line: " + text(t));
	}
}
