/*
 * Starts an RMI registry with JXServer on a free loopback port, points a JDXDemo at it through
 * remote.properties, and drives the demo's fields and actions: a search, an update, transactions,
 * raw SQL and a sequence read. After each step it checks the text in resultList. At the end it
 * checks that a JDXS handle kept from before closeCall no longer answers queries. The registry is
 * unexported in finally, so its port is released even when an assertion fails.
 */
package com.zaltavo.jdxtools;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zaltavo.jdx.JDXS;
import com.zaltavo.jx.JXServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RemoteJDXDemoTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void jdxDemoThroughTheJXServerStandIn() throws Exception {
		String orm = JDXTestSupport.copyExample(tmp.getRoot());
		JDXSchemaOperationsTest.execute(orm, 1);
		JDXSchemaOperationsTest.execute(orm, 5);
		int port;
		// Binding port 0 makes the system choose a free loopback port; the socket is closed at
		// once so that JXServer.start can bind the same number.
		try (ServerSocket free = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		Registry registry = JXServer.start(port);
		try {
			Properties props = JDXDemoTest.properties("example/remote.properties");
			// Overrides whatever registry remote.properties names with the one just started, as a
			// URL prefix ending in a slash.
			props.setProperty("RegistryName", "//localhost:" + port + "/");
			props.setProperty("JDXURL", orm);
			JDXDemo demo = JDXDemoTest.init(props);
			assertTrue(demo.resultList.getText().startsWith("Connected to: SQLite 3."));
			demo.executeSQLFromFile("example/data.sql");
			demo.classComboBox.setSelectedItem("jdxdemo.Dept");
			demo.criteriaField.setText("deptId = 1");
			demo.performSearch();
			assertTrue(demo.resultList.getText(), demo.resultList.getText().contains("employees: 3 element(s)"));
			demo.classComboBox.setSelectedItem("jdxdemo.Employee");
			demo.criteriaField.setText("empName = 'Bob'");
			demo.updateField.setText("salary = 5000");
			demo.performUpdate();
			assertTrue(demo.resultList.getText().contains("effected by update = 1)"));
			demo.doTransaction(1);
			demo.executeSQL("DELETE FROM Employee");
			demo.doTransaction(3);
			demo.executeSQL("SELECT COUNT(*) AS n, SUM(salary) AS total FROM Employee");
			assertTrue(demo.resultList.getText(), demo.resultList.getText().contains("n=5\ntotal=365000.0\n"));
			demo.getSequence();
			assertTrue(demo.resultList.getText().contains("EmpSeq is 1000"));
			// The handle is read before closeCall so the closed session can still be probed
			// afterwards. Any Exception counts as a pass, while fail throws an AssertionError,
			// which is an Error and so escapes the catch.
			JDXS handle = demo.jdxHandle;
			demo.closeCall();
			try {
				handle.SQLQuery("SELECT 1", 1, 0);
				fail("the session is closed");
			} catch (Exception expected) {
			}
		} finally {
			// Passing true unexports the registry even if calls are still in progress, so later
			// tests can reuse the port.
			UnicastRemoteObject.unexportObject(registry, true);
		}
	}
}
