package com.zaltavo.jdxtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zaltavo.jdx.JDXException;
import com.zaltavo.jdx.JDXS;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import jdxdemo.Dept;
import jdxdemo.Employee;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * These tests drive JDXDemo's own buttons and fields, against a fresh copy of the example database
 * for each test.
 */
public class JDXDemoTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	JDXDemo demo;

	/** JDXDemo.init() on the properties, as myMain runs it before its licence check. */
	static JDXDemo init(Properties props) throws Exception {
		JDXDemo demo = new JDXDemo();
		demo.props = props;
		demo.mode = JDXDemo.MODE_JDXSTUDIO;
		demo.init();
		return demo;
	}

	static Properties properties(String file) throws Exception {
		Properties props = new Properties();
		props.load(new FileInputStream(file));
		return props;
	}

	/** The example's database made by -metaCreate and -init, with the sample rows loaded by the window. */
	@Before
	public void setUp() throws Exception {
		// Option 1 makes the metadata tables; option 5 then makes the data tables and writes the
		// metadata rows into them.
		String orm = JDXTestSupport.copyExample(tmp.getRoot());
		JDXSchemaOperationsTest.execute(orm, 1);
		JDXSchemaOperationsTest.execute(orm, 5);
		Properties props = properties("example/demo.properties");
		props.setProperty("JDX_ORMFile", orm);
		demo = init(props);
		// The first line of the result area shows which database the session reached.
		assertTrue(text(), text().startsWith("Connected to: SQLite 3."));
		demo.fileNameField.setText("example/data.sql");
		demo.executeSqlFileButton.doClick();
		assertTrue(text(), text().endsWith("Successfully executed SQL statements from the file example/data.sql\n"));
	}

	String text() {
		return demo.resultList.getText();
	}

	/** Runs the action while another thread hands the next dialog to the answer. */
	static void withDialog(Consumer<JDialog> answer, Runnable action) {
		// Polls for up to about 10 seconds and answers only the first dialog shown. The answer
		// runs on the event thread, while the action blocks in the modal dialog until the answer
		// closes it.
		Thread answering = new Thread(() -> {
			for (int i = 0; i < 200; i++) {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing()) {
						JDXToolsUtil.waitForMilliseconds(200); // JOptionPane resets its value once it is shown
						try {
							SwingUtilities.invokeAndWait(() -> answer.accept((JDialog) w));
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
						return;
					}
				}
				JDXToolsUtil.waitForMilliseconds(50);
			}
		});
		answering.start();
		action.run();
	}

	static JOptionPane optionPane(Container c) {
		for (Component child : c.getComponents()) {
			// The search is depth first and gives null when no JOptionPane is found.
			JOptionPane found = (child instanceof JOptionPane) ? (JOptionPane) child : (child instanceof Container) ? optionPane((Container) child) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	void search(String className, String criteria, boolean deep) throws Exception {
		demo.classComboBox.setSelectedItem(className);
		demo.criteriaField.setText(criteria);
		(deep ? demo.deepRadio : demo.shallowRadio).setSelected(true);
		demo.performSearch();
	}

	@Test
	public void searchDeepShallowFilteredBoundedStreamedAndXml() throws Exception {
		search("jdxdemo.Dept", "deptId = 1", true);
		// A deep query prints a cycle back to an object already shown as a reference instead of
		// printing the object again.
		assertTrue(text(), text().contains("Object of class jdxdemo.Dept\n    deptId=1\n    name=Engineering\n    employees: 3 element(s)\n"
				+ "        Object of class jdxdemo.Employee\n            empId=1\n            empName=Alice\n"));
		assertTrue(text(), text().contains("            dept:\n                (jdxdemo.Dept object printed above)\n"));
		// Bob before Eve checks the collection's ORDER BY.
		assertTrue(text(), text().indexOf("empName=Bob") < text().indexOf("empName=Eve") && text().endsWith("objects in the query = 1)\n"));
		search("jdxdemo.Dept", "deptId = 1", false);
		assertTrue(text(), text().contains("    employees=null\n"));
		demo.followField.setText("employees");
		search("jdxdemo.Dept", "", false);
		// Following employees on a shallow query fills the collection, but not the employees' own
		// dept.
		assertTrue(text(), text().contains("employees: 3 element(s)") && text().contains("            dept=null\n"));
		demo.followField.setText("");
		demo.ignoreField.setText("dept");
		search("jdxdemo.Employee", "salary > 85000", true);
		// Ignoring dept keeps departments out of a deep employee query; three employees earn more
		// than 85000.
		assertTrue(text(), text().contains("empName=Bob") && !text().contains("jdxdemo.Dept") && text().endsWith("objects in the query = 3)\n"));
		demo.maxObjectsField.setText("2");
		demo.streamCheckBox.setSelected(true);
		search("jdxdemo.Employee", "", false);
		int[] pages = new int[4];
		for (int i = 0; i < 4; i++) {
			// Reads the object count from the last line. Five employees in pages of two give 2, 2,
			// 1, and then 0 once the stream is closed.
			pages[i] = Integer.parseInt(text().replaceAll("(?s).*= (\\d+)\\)\n$", "$1"));
			demo.fetchButton.doClick();
		}
		assertEquals("[2, 2, 1, 0]", Arrays.toString(pages));
		demo.streamCheckBox.setSelected(false);
		demo.xmlCheckBox.setSelected(true);
		demo.maxObjectsField.setText("1");
		search("jdxdemo.Dept", "name = 'Sales'", true);
		assertTrue(text(), text().contains("<Dept>\n  <deptId>2</deptId>\n  <name>Sales</name>\n  <employees>\n    <Employee>\n      <empId>3</empId>\n"));
	}

	@Test
	public void queryRules() throws Exception {
		JDXS jdx = demo.jdxHandle;
		// The quoted 'empName' must stay a literal rather than become a column name.
		jdx.SQLStatement("INSERT INTO Employee (name, deptId, salary) VALUES ('empName', 2, 1)", 0);
		assertEquals(1, jdx.query("jdxdemo.Employee", "empName = 'empName'", -1, 1, null).size());
		Employee alice = (Employee) jdx.query("jdxdemo.Employee", "empName = 'Alice'", -1, 2, null).get(0);
		// The cycle back from the department gives the same Alice instance.
		assertSame(alice, alice.dept.employees[0]);
		assertEquals(0, jdx.queryFetch(5, 1, null).size());
		// A deep query honours IGNORE, so the Sales department's employees stay null.
		List<Object> deep = jdx.query("jdxdemo.Dept", "", -1, 2, Arrays.asList(Arrays.asList(JDXS.IGNORE, Arrays.asList("employees"))));
		assertNull(((Dept) deep.get(1)).employees);
		// An unmapped class fails in the mapping; an unknown attribute passes through to SQL and
		// fails in the database.
		for (String[] bad : new String[][] { { "jdxdemo.Nothing", "" }, { "jdxdemo.Employee", "nosuch = 1" } }) {
			try {
				jdx.query(bad[0], bad[1], -1, 1, null);
				fail(bad[0] + " " + bad[1]);
			} catch (JDXException | java.sql.SQLException expected) {
			}
		}
	}

	@Test
	public void updateDeleteAndSql() throws Exception {
		demo.classComboBox.setSelectedItem("jdxdemo.Employee");
		demo.criteriaField.setText("empName = 'Bob'");
		demo.updateField.setText("salary = 5000 manager = Eve");
		demo.updateButton.doClick();
		assertTrue(text(), text().contains("effected by update = 1)"));
		demo.executeSQL("SELECT salary, manager FROM Employee WHERE name = 'Bob'");
		// The salary is read back as a floating-point value.
		assertTrue(text(), text().contains("salary=5000.0\nmanager=Eve\n") && text().endsWith("(Number of effected rows = 1)\n"));
		demo.executeSQL("UPDATE Employee SET salary = salary + 1 WHERE deptId = 1");
		assertTrue(text(), text().endsWith("(Number of effected rows = 3)\n"));
		try {
			demo.executeSQL("  ");
			fail("empty statement");
		} catch (Exception expected) {
			assertEquals("Must specify an SQL statement", expected.getMessage());
		}
		demo.criteriaField.setText("deptId = 2 AND empName <> 'Carol'");
		withDialog(d -> optionPane(d).setValue(JOptionPane.YES_OPTION), () -> demo.deleteButton.doClick());
		assertTrue(text(), text().contains("effected by delete = 1)"));
		// a department goes with the employees that it holds BYVALUE; an employee leaves its department
		demo.classComboBox.setSelectedItem("jdxdemo.Dept");
		demo.criteriaField.setText("deptId = 1");
		withDialog(d -> optionPane(d).setValue(JOptionPane.YES_OPTION), () -> demo.deleteButton.doClick());
		assertTrue(text(), text().contains("effected by delete = 1)"));
		demo.executeSQL("SELECT (SELECT group_concat(name) FROM Dept) AS depts, (SELECT group_concat(name) FROM Employee) AS employees");
		// Deleting Engineering also deleted its three BYVALUE employees. The earlier delete
		// removed the Sales employee who was not Carol.
		assertTrue(text(), text().contains("depts=Sales\nemployees=Carol\n"));
	}

	@Test
	public void transactionsAndSequence() throws Exception {
		demo.sqlField.setText("UPDATE Dept SET name = 'R&D' WHERE deptId = 1");
		demo.beginButton.doClick();
		demo.executeSqlButton.doClick();
		demo.rollbackButton.doClick();
		demo.executeSQL("SELECT name FROM Dept WHERE deptId = 1");
		assertTrue(text(), text().contains("name=Engineering"));
		demo.beginButton.doClick();
		demo.executeSqlButton.doClick();
		demo.commitButton.doClick();
		demo.executeSQL("SELECT name FROM Dept WHERE deptId = 1");
		assertTrue(text(), text().contains("name=R&D"));
		// a commit that the database refuses while another connection reads is reported, and the transaction stays open
		demo.beginButton.doClick();
		demo.executeSQL("UPDATE Dept SET name = 'Lab' WHERE deptId = 1");
		Connection reader = DriverManager.getConnection("jdbc:sqlite:" + new File(tmp.getRoot(), "demo.db"));
		reader.createStatement().executeQuery("SELECT name FROM Dept").next();
		String[] title = new String[1];
		withDialog(d -> {
			title[0] = d.getTitle();
			optionPane(d).setValue(JOptionPane.OK_OPTION);
		}, () -> demo.commitButton.doClick());
		assertEquals("Error ", title[0]);
		assertTrue(!demo.beginButton.isEnabled());
		reader.close();
		demo.commitButton.doClick();
		demo.executeSQL("SELECT name FROM Dept WHERE deptId = 1");
		assertTrue(text(), text().contains("name=Lab") && demo.beginButton.isEnabled());

		// EmpSeq starts at 1000 and moves by 20. A request for 500 is capped at 100 (1040 to
		// 1140), and an unmapped sequence starts at 1.
		demo.nextSeqButton.doClick();
		assertEquals("Next sequence number for EmpSeq is 1000\n", text());
		demo.getSequence();
		assertEquals("Next sequence number for EmpSeq is 1020\n", text());
		assertEquals(1040, demo.jdxHandle.getNextSequence("EmpSeq", 500));
		assertEquals(1140, demo.jdxHandle.getNextSequence("EmpSeq", 1));
		assertEquals(1, demo.jdxHandle.getNextSequence("Other", 1));
		// two sessions, each on its own connection, never get the same number
		JDXS[] handles = { demo.jdxHandle, init(demo.props).jdxHandle };
		Set<Long> numbers = Collections.synchronizedSet(new HashSet<Long>());
		Thread[] threads = new Thread[2];
		for (int t = 0; t < 2; t++) {
			JDXS handle = handles[t];
			threads[t] = new Thread(() -> {
				for (int i = 0; i < 100; i++) {
					try {
						numbers.add(handle.getNextSequence("EmpSeq", 1));
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			});
			threads[t].start();
		}
		threads[0].join();
		threads[1].join();
		assertEquals(200, numbers.size());
	}

	@Test
	public void panelsHelpClearAndExit() throws Exception {
		// The window must be showing for the isShowing checks on its panels.
		demo.setContentPane(demo.mainPanel);
		demo.pack();
		demo.setVisible(true);
		demo.dbVersionButton.doClick();
		assertTrue(text(), text().startsWith("SQLite 3."));
		demo.optionsButton.doClick();
		assertTrue(demo.followField.isShowing() && !demo.resultList.isShowing());
		demo.resultsButton.doClick();
		assertTrue(demo.resultList.isShowing());
		String[] help = new String[1];
		withDialog(d -> {
			help[0] = ((HelperFrame) d).url.toString();
			d.dispose();
		}, () -> demo.helpButton.doClick());
		assertTrue(help[0], help[0].endsWith("help/jdxdemohelp.htm"));
		demo.clearButton.doClick();
		assertEquals("", text());
		demo.exitButton.doClick();
		// The exit is given time to dispose the window and drop the session.
		JDXToolsUtil.waitForMilliseconds(500);
		assertTrue(demo.exists() && demo.session == null && !demo.isDisplayable());
	}
}
