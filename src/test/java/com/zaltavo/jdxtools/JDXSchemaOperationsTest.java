package com.zaltavo.jdxtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zaltavo.jdx.DatabaseInfo;
import com.zaltavo.jdx.JDXException;
import com.zaltavo.jdx.JDXMeta;
import com.zaltavo.jdx.JDXSchema2;
import com.zaltavo.jdx.JDXUtil;
import com.zaltavo.jx.JXUtilities;

import java.io.BufferedReader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JDXSchemaOperationsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** JDXSchemaMapper for a command line option; its warnings answered Y. */
	static JDXSchemaMapper mapper(String orm, int option) throws Exception {
		// The reader answers the first warning "Y" so the operation goes ahead.
		JDXSchemaMapper mapper = new JDXSchemaMapper(orm, option, false, 5, new BufferedReader(new StringReader("Y\n")));
		mapper.config = JDXTestSupport.config(orm, "SCHEMA_GEN");
		return mapper;
	}

	/** What execute2 does for the option: the scripts it writes behind JDXGen's licence check, then JDXSchema2. */
	static void execute(String orm, int option) throws Exception {
		JDXSchemaMapper mapper = mapper(orm, option);
		DatabaseInfo db = JDXTestSupport.readMapping(orm);
		// Bit 0x10 writes scripts, and bits 1 and 2 work on the metadata.
		if ((mapper.operation & 0x10) != 0) {
			JDXTestSupport.writeScripts(db, orm);
		}
		if ((mapper.operation & 3) != 0) {
			String metaFile = mapper.config.getProperty("JDX_METADATA_FILE");
			DatabaseInfo metaDb = new DatabaseInfo(mapper.config, null, null);
			BufferedReader reader = JXUtilities.getBufferedReader(metaFile);
			JXUtilities.getJDXConfig(reader);
			new JDXMeta(5).processInput(metaDb, reader);
			JDXTestSupport.writeScripts(metaDb, metaFile);
		}
		try {
			JDXSchema2.initDatabase(mapper.config, db, orm, mapper.operation, 5);
		} finally {
			db.disposeAllConnections();
			db.disposeAllConnections();
		}
	}

	static Connection connect(String orm) throws Exception {
		return DriverManager.getConnection(JXUtilities.getJDXConfigFromFile(orm).getProperty("JDX_DATABASE"));
	}

	@Test
	public void createMakesTheDataTablesTwice() throws Exception {
		String orm = JDXTestSupport.copyExample(tmp.getRoot());
		// Option 4 run twice makes the data tables again without failing.
		execute(orm, 4);
		execute(orm, 4);
		try (Connection c = connect(orm); Statement s = c.createStatement()) {
			s.execute("INSERT INTO Dept (deptId, name) VALUES (1, 'Engineering')");
			s.execute("INSERT INTO Employee (name, deptId, salary) VALUES ('Alice', 1, 10)");
			// The primary key refuses a duplicate deptId, and name is NOT NULL.
			for (String refused : new String[] { "INSERT INTO Dept (deptId, name) VALUES (1, 'Again')",
					"INSERT INTO Employee (deptId, salary) VALUES (1, 10)" }) {
				try {
					s.execute(refused);
					fail(refused);
				} catch (SQLException expected) {
				}
			}
		}
	}

	@Test
	public void metadataTablesAndRows() throws Exception {
		String orm = JDXTestSupport.copyExample(tmp.getRoot());
		execute(orm, 1);
		try {
			// Option 1 refuses tables that already exist; option 2 can run twice.
			execute(orm, 1);
			fail("metaCreate on existing tables");
		} catch (SQLException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("already exists"));
		}
		execute(orm, 2);
		execute(orm, 2);
		try (Connection c = connect(orm); Statement s = c.createStatement()) {
			// Rows of another appId must survive -init; the stale 'demo' row x.Old must be
			// replaced.
			s.execute("INSERT INTO JDX_CLASSMETA (appId, className, tableName) VALUES ('other', 'x.Y', 'Y')");
			s.execute("INSERT INTO JDX_CLASSMETA (appId, className, tableName) VALUES ('demo', 'x.Old', 'Old')");
		}
		JDXUtil.setAppId("demo");
		execute(orm, 5); // -init: the data tables and the metadata
		JDXSchemaMapper metaInit = mapper(orm, 3);
		DatabaseInfo db = new DatabaseInfo(metaInit.config, null, null);
		metaInit.execute2(db);
		db.disposeAllConnections();
		try (Connection c = connect(orm); Statement s = c.createStatement()) {
			ResultSet rs = s.executeQuery("SELECT appId, className, tableName FROM JDX_CLASSMETA ORDER BY appId, className");
			String rows = "";
			while (rs.next()) {
				rows += rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) + "\n";
			}
			assertEquals("demo jdxdemo.Dept Dept\ndemo jdxdemo.Employee Employee\ndemo jdxdemo.EmployeeArray Employee\nother x.Y Y\n", rows);
			// The data tables are still there after the metadata step.
			s.executeQuery("SELECT deptId FROM Dept").close();
		}
	}

	@Test
	public void aRefusedWarningStopsTheOperation() throws Exception {
		String orm = JDXTestSupport.copyExample(tmp.getRoot());
		// Refusing the warning throws before anything touches the database, so no demo.db is
		// created.
		for (int option : new int[] { 2, 4, 5 }) {
			try {
				new JDXSchemaMapper(orm, option, false, 5, new BufferedReader(new StringReader("n\n")));
				fail("option " + option);
			} catch (JDXException expected) {
			}
		}
		// The operation comes to 24, which is 16 plus 8.
		assertEquals(24, new JDXSchemaMapper(orm, 4, true, 5, null).operation);
		assertTrue(!new java.io.File(tmp.getRoot(), "demo.db").exists());
	}
}
