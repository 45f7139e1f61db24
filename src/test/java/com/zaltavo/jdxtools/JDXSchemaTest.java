package com.zaltavo.jdxtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zaltavo.jdx.DatabaseInfo;
import com.zaltavo.jdx.JDXException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JDXSchemaTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Runs main in this JVM and returns what it printed; a thrown exception is appended as
	 * "thrown: " plus the exception, so one string carries both the output and the failure.
	 */
	private String run(String... args) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream saved = System.out;
		// Autoflush, so text printed before an exception is already in the buffer.
		System.setOut(new PrintStream(out, true));
		try {
			JDXSchema.main(args);
		} catch (Exception e) {
			return out + "thrown: " + e;
		} finally {
			// Restored even when main throws; otherwise later tests would print into this buffer.
			System.setOut(saved);
		}
		return out.toString();
	}

	@Test
	public void commandLineStopsAtUsageErrorsAndTheLicence() throws Exception {
		// -DONT_EXIT makes main return or throw instead of ending the JVM that runs the tests.
		String help = run("-DONT_EXIT", "-help", "example/demo.jdx");
		assertTrue(help.contains("Usage:") && help.contains("metaForceCreate   =>") && !help.contains("thrown"));
		assertTrue(run("-DONT_EXIT", "-bogus", "example/demo.jdx").contains("thrown: java.lang.Exception: Error: Unknown JDXSchema option: bogus"));
		String refused = run("-DONT_EXIT", "-DEBUG3", "-IGNORE_WARNINGS", "-create", "example/demo.jdx");
		assertTrue(refused, refused.startsWith("JDXSchema (Version: 05.03)"));
		assertTrue(refused, refused.contains("No valid JDX licence is installed\nthrown: " + JDXException.class.getName()));
		// without -DONT_EXIT, a failed run ends the process with status 1 and the help with 0
		assertEquals(1, exitStatus("-bogus", "example/demo.jdx"));
		assertEquals(0, exitStatus("-help", "example/demo.jdx"));
	}

	/**
	 * Runs JDXSchema in a new JVM with this java and class path, since without -DONT_EXIT it ends
	 * its own process. Its stderr is merged into stdout and both are discarded, so neither pipe
	 * can fill and block waitFor.
	 */
	private int exitStatus(String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), JDXSchema.class.getName()));
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start().waitFor();
	}

	@Test
	public void scriptsOfTheExampleMapping() throws Exception {
		String orm = JDXTestSupport.copyExample(tmp.getRoot());
		JDXTestSupport.writeScripts(JDXTestSupport.readMapping(orm), orm);
		assertEquals("CREATE TABLE Dept(deptId INTEGER NOT NULL, name VARCHAR(255) NOT NULL, CONSTRAINT JDX_PK_Dept PRIMARY KEY (deptId))\n\n"
				+ "CREATE TABLE Employee(empId INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL, name VARCHAR(40) NOT NULL, deptId INTEGER NOT NULL, "
				+ "salary DOUBLE PRECISION NOT NULL, manager VARCHAR(255) )\n\n", JDXTestSupport.read(orm + ".create"));
		// The SQLite run writes no constraint statements, so the .alter file is empty.
		assertEquals("", JDXTestSupport.read(orm + ".alter"));
		assertEquals("DROP TABLE Dept\n\nDROP TABLE Employee\n\n", JDXTestSupport.read(orm + ".drop"));

		// Another database: the constraints, the BYVALUE collection's key on the element's table
		JDXTestSupport.write(new File(orm), JDXTestSupport.read(orm).replaceFirst("jdbc:sqlite:\\S+", "jdbc:mysql://localhost/demo"));
		JDXTestSupport.writeScripts(JDXTestSupport.readMapping(orm), orm);
		assertTrue(JDXTestSupport.read(orm + ".create").contains("empId INTEGER AUTO_INCREMENT  NOT NULL, name VARCHAR(40) NOT NULL"));
		assertEquals("ALTER TABLE Employee ADD CONSTRAINT JDX_FK_jdxdemo_Dept_employees FOREIGN KEY (deptId) REFERENCES Dept(deptId)\n\n"
				+ "ALTER TABLE Employee ADD CONSTRAINT JDX_FK_jdxdemo_Employee_dept FOREIGN KEY (deptId) REFERENCES Dept(deptId)\n\n",
				JDXTestSupport.read(orm + ".alter"));
		assertTrue(JDXTestSupport.read(orm + ".drop").startsWith("ALTER TABLE Employee DROP FOREIGN KEY JDX_FK_jdxdemo_Dept_employees\n\n"));
	}
}
