/*
 * Reverse engineers a small SQLite database into a JDX mapping and Java classes, then proves the
 * output is usable. reverseEngineer writes a minimal .jdx header, runs JDXGen's mapping and class
 * generation, and compiles the sources with the system Java compiler. It then reads the generated
 * .revjdx back through JDXMeta with the compiled classes loaded. The first test runs this on four
 * tables, once with accessor methods and once, after moving the database, with JSON mappings. The
 * second test checks the answers FRDialog accepts when asked to overwrite a file.
 */
package com.zaltavo.jdxtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaltavo.jdx.ClassInfo;
import com.zaltavo.jdx.DatabaseInfo;
import com.zaltavo.jdx.JDXMeta;
import com.zaltavo.jx.JXUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Properties;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReverseEngineeringTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Reverse engineers dir/rev.db as JDXGen.reverseEngg does behind its licence check; returns the .revjdx text. */
	private String reverseEngineer(File dir, String options) throws Exception {
		// The header names the database, the package and the output directory, followed by the
		// caller's options. Both callers end their options with a newline, so the closing ";"
		// lands on a line of its own.
		String header = "JDX_DATABASE jdbc:sqlite:" + new File(dir, "rev.db") + "\nJDX_OBJECT_MODEL_PACKAGE rev\n"
				+ "JDX_OUTPUT_DIRECTORY " + new File(dir, "src/rev") + "\n" + options + ";\n";
		String orm = JDXTestSupport.write(new File(dir, "rev.jdx"), header);
		Properties config = JDXTestSupport.config(orm, "REV_ENGG");
		DatabaseInfo db = new DatabaseInfo(config, null, new Hashtable());
		JDXGen gen = new JDXGen(db.getDBType(), 5, null);
		// Any option text containing "JSON" selects JSON mode. The superclass is set only in
		// config, which generateClassesDef receives, and not in the header passed to
		// generateConfigFile.
		boolean json = options.contains("JSON");
		if (json) {
			config.setProperty("JDX_SUPERCLASS_NAME", "JDX_JSONObject");
		}
		gen.generateConfigFile(db, orm + ".revjdx", ".", json, header, null);
		gen.generateClassesDef(db, "rev", config, json, null);
		// Releases the connections db opened before a second DatabaseInfo is built from the
		// generated mapping.
		db.disposeAllConnections();

		// The generated classes compile, and the mapping reads back with them
		File classes = tmp.newFolder();
		String[] sources = new File(dir, "src/rev").list();
		// File.list gives no fixed order, so the names are sorted before being compared as one
		// string. The call returns null if generation created no src/rev directory.
		java.util.Arrays.sort(sources);
		assertEquals("[dept.java, emp.java, emp_tag.java, empstag.java]", java.util.Arrays.toString(sources));
		// Null streams make the compiler use the standard console streams. The test's own class
		// path is passed so the generated sources can see the same libraries, and a nonzero return
		// code means compilation failed.
		int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), "-cp", System.getProperty("java.class.path"),
				new File(dir, "src/rev/dept.java").getPath(), new File(dir, "src/rev/emp.java").getPath(),
				new File(dir, "src/rev/emp_tag.java").getPath(), new File(dir, "src/rev/empstag.java").getPath());
		assertEquals(0, rc);
		Hashtable specialArgs = new Hashtable();
		// The compiled rev classes reach the read-back DatabaseInfo only through this loader,
		// stored in specialArgs under key 1.
		specialArgs.put(Integer.valueOf(1), new URLClassLoader(new URL[] { classes.toURI().toURL() }));
		DatabaseInfo readBack = new DatabaseInfo(JXUtilities.getJDXConfigFromFile(orm + ".revjdx"), null, specialArgs);
		// getJDXConfig reads from this reader before processInput does, and both calls share its
		// position, so the two must stay in this order.
		BufferedReader reader = JXUtilities.getBufferedReader(orm + ".revjdx");
		JDXMeta meta = new JDXMeta(5);
		meta.setJDXObjectmodelPackage(JXUtilities.getJDXConfig(reader).getProperty("JDX_OBJECT_MODEL_PACKAGE"));
		meta.processInput(readBack, reader);
		ClassInfo dept = readBack.getClassInfo("rev.dept");
		// deptId is INTEGER PRIMARY KEY AUTOINCREMENT, so it maps as value-generated and nullable;
		// budget has no NOT NULL, so it is nullable.
		assertTrue(dept.getAttrib("deptId").isValueRDBMSGenerated() && dept.getAttrib("budget").getNullable());
		assertEquals("deptId", dept.getPrimaryKeyAttribs()[0].getName());
		return JDXTestSupport.read(orm + ".revjdx");
	}

	@Test
	public void mappingAndClassesFromTheTables() throws Exception {
		File dir = tmp.newFolder();
		// Connecting to a missing SQLite file creates it. The connection is closed before
		// reverseEngineer opens its own.
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(dir, "rev.db")); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE dept (deptId INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR(40) NOT NULL, budget DOUBLE)");
			s.execute("CREATE TABLE emp (empId INTEGER NOT NULL, deptId INTEGER NOT NULL, title VARCHAR(20) NOT NULL, PRIMARY KEY (empId))");
			// the pattern emp_tag also matches empstag: each class holds its own table's columns only
			s.execute("CREATE TABLE emp_tag (empId INTEGER NOT NULL, tag VARCHAR(20) NOT NULL, PRIMARY KEY (empId, tag))");
			s.execute("CREATE TABLE empstag (label VARCHAR(20) NOT NULL, hits INTEGER NOT NULL, PRIMARY KEY (label))");
		}
		String revjdx = reverseEngineer(dir, "JDX_GENERATE_ACCESSOR_METHODS TRUE\nJDX_SUPERCLASS_NAME java.lang.Object\n");
		assertTrue(revjdx, revjdx.startsWith("JDX_DATABASE jdbc:sqlite:"));
		// Only dept has SQLMAP lines: deptId and budget are nullable, while name is NOT NULL. emp,
		// where every column is NOT NULL, gets its primary key and nothing else.
		assertTrue(revjdx, revjdx.contains(";\nCLASS .dept TABLE dept\n    PRIMARY_KEY deptId \n    SQLMAP FOR deptId NULLABLE\n"
				+ "    SQLMAP FOR budget NULLABLE\n    RDBMS_GENERATED deptId\n;\nCLASS .emp TABLE emp\n    PRIMARY_KEY empId \n;\n"));
		String emp = JDXTestSupport.read(new File(dir, "src/rev/emp.java").getPath());
		assertTrue(emp, emp.contains("package rev;\n\npublic class emp extends java.lang.Object {\n    private int  empId;\n"));
		assertTrue(emp, emp.contains("    private java.lang.String  title;\n") && emp.contains("    public void setTitle (java.lang.String p_title) {"));
		String empTag = JDXTestSupport.read(new File(dir, "src/rev/emp_tag.java").getPath());
		assertTrue(empTag, empTag.contains("    private int  empId;\n    private java.lang.String  tag;\n\n") && !empTag.contains("hits"));

		File jsonDir = tmp.newFolder();
		// Moving the database to a fresh folder gives the JSON run its own rev.jdx and src/rev, so
		// files from the first run cannot satisfy its checks.
		new File(dir, "rev.db").renameTo(new File(jsonDir, "rev.db"));
		revjdx = reverseEngineer(jsonDir, "JDX_GENERATE_JSON_MAPPINGS TRUE\n");
		// In JSON mode columns become typed VIRTUAL_ATTRIB entries, and the class defines no field
		// of its own: dept has no deptId.
		assertTrue(revjdx, revjdx.contains("CLASS .emp TABLE emp\n    VIRTUAL_ATTRIB empId ATTRIB_TYPE int\n"));
		String dept = JDXTestSupport.read(new File(jsonDir, "src/rev/dept.java").getPath());
		assertTrue(dept, dept.contains("public class dept extends JDX_JSONObject {") && !dept.contains("deptId"));
	}

	@Test
	public void overwriteAnswers() throws Exception {
		File existing = tmp.newFile();
		String file = existing.getPath();
		// Each pair is an answer and the expected result; only "Y" means yes, so "", "N" and "x"
		// give false. The following "Y" line answers a second prompt, showing that a plain answer
		// covers one file only.
		for (String[] c : new String[][] { { "Y", "true" }, { "N", "false" }, { "", "false" }, { "x", "false" } }) {
			FRDialog dialog = new FRDialog("Overwrite ", new BufferedReader(new StringReader(c[0] + "\nY\n")));
			assertEquals(c[0], Boolean.valueOf(c[1]), dialog.okToWrite(file));
			assertTrue(dialog.okToWrite(file)); // asks again
		}
		// "A" makes every later call return true without reading input, so the "N" line is never
		// used.
		FRDialog always = new FRDialog("Overwrite ", new BufferedReader(new StringReader("A\nN\n")));
		assertTrue(always.okToWrite(file) && always.okToWrite(file));
		FRDialog cancel = new FRDialog("Overwrite ", new BufferedReader(new StringReader("C\nY\n")));
		// After "C", even a file that does not exist is refused, so cancelling lasts for all later
		// calls on that dialog.
		assertFalse(cancel.okToWrite(file) || cancel.okToWrite(new File(tmp.getRoot(), "new").getPath()));
		// A file that does not exist is allowed without a prompt, so a null reader is never read
		// here.
		assertTrue(new FRDialog("Overwrite ", null).okToWrite(new File(tmp.getRoot(), "new").getPath()));
	}
}
