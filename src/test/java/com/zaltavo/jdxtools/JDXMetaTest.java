package com.zaltavo.jdxtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zaltavo.jdx.AttribInfo;
import com.zaltavo.jdx.ClassInfo;
import com.zaltavo.jdx.ComplexAttribInfo;
import com.zaltavo.jdx.DatabaseInfo;
import com.zaltavo.jdx.JDXException;
import com.zaltavo.jx.JXUtilities;

import org.junit.Test;

public class JDXMetaTest {
	@Test
	public void mappingRules() throws Exception {
		// A leading "." names a class in jdxdemo. Keywords are case-insensitive, REM lines are
		// skipped, and a relationship may name a class declared later.
		DatabaseInfo db = JDXTestSupport.readStatements("jdbc:sqlite:x.db", "CLASS .Employee TABLE Emp\n"
				+ "    PRIMARY_KEY empId\n    REFERENCE_KEY byName empName deptId\n"
				+ "    SQLMAP FOR salary COLUMN_NAME pay SQLTYPE \"NUMERIC(9, 2)\" NULLABLE\n    IGNORE manager\n"
				+ "    RELATIONSHIP dept REFERENCES .Dept REFERENCED_KEY named WITH deptId\n;\n"
				+ "REM a class declared after the relationship to it, with the default table\n"
				+ "class .Dept\n    primary_key deptId\n    REFERENCE_KEY named name\n    IGNORE employees\n;\n");
		ClassInfo emp = db.getClassInfo("jdxdemo.Employee");
		assertEquals("Emp", emp.getTableName());
		assertEquals("Dept", db.getClassInfo("jdxdemo.Dept").getTableName());
		AttribInfo salary = emp.getAttrib("salary");
		assertEquals("pay", salary.getColumnName());
		assertEquals("NUMERIC(9, 2)", salary.getSQLType(23, null));
		assertTrue(salary.getNullable());
		// A string attribute without SQLMAP gets VARCHAR(255).
		assertEquals("VARCHAR(255)", emp.getAttrib("empName").getSQLType(23, null));
		// Source names come back space-separated, with a trailing space.
		assertEquals("empName deptId ", emp.getReferenceKey("byName").getSourceAttribNames());
		// Ignored attributes and relationships are not among the simple attributes.
		assertEquals("[empId, empName, deptId, salary]", names(emp.getAttribs()));
		assertEquals("[manager]", names(emp.getIgnoredAttribs()));
		ComplexAttribInfo dept = (ComplexAttribInfo) emp.getAttrib("dept");
		assertEquals("named", dept.getTargetKey().getKeyName());
		// A plain RELATIONSHIP has containment 1, not BYVALUE.
		assertEquals(1, dept.getAttribContainment());
		assertEquals("deptId", dept.getSourceAttribs()[0].getName());
		// IGNORE employees leaves Dept with no relationships.
		assertFalse(db.getClassInfo("jdxdemo.Dept").getComplexAttribs().hasMoreElements());
	}

	private static String names(java.util.Enumeration attribs) {
		java.util.Vector names = new java.util.Vector();
		for (Object a : JXUtilities.enumToVector(attribs)) {
			names.add(((AttribInfo) a).getName());
		}
		return names.toString();
	}

	@Test
	public void mappingErrorsNameTheirCause() throws Exception {
		String[][] cases = {
				{ "CLASS .Missing TABLE M\n;\n", "Class jdxdemo.Missing cannot be loaded" },
				{ "CLASS .Dept\n    PRIMARY_KEY deptNo\n;\n", "Unknown attribute deptNo of class jdxdemo.Dept in line: PRIMARY_KEY deptNo" },
				{ "CLASS .Dept\n    PRIMARY_KEY deptId\n;\nCLASS .Employee\n    RELATIONSHIP dept REFERENCES .Dept WITH deptNo\n;\n",
						"Unknown attribute deptNo of class jdxdemo.Employee" },
				{ "CLASS .Dept\n    CACHE MODE READONLY\n;\n", "Unsupported keyword CACHE in line: CACHE MODE READONLY" },
				{ "CLASS .Employee\n    RELATIONSHIP dept REFERENCES !.Dept WITH deptId\n;\n", "Unsupported keyword !" },
				{ "STORED_PROC p\n", "Unsupported keyword STORED_PROC" } };
		for (String[] c : cases) {
			try {
				JDXTestSupport.readStatements("jdbc:sqlite:x.db", c[0]);
				fail(c[1]);
			} catch (JDXException e) {
				// Only the start of each message is fixed; the rest may carry more detail.
				assertTrue(e.getMessage(), e.getMessage().startsWith(c[1]));
			}
		}
	}
}
