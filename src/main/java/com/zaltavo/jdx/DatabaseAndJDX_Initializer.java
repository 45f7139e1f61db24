/*
 * Loads a mapping file into a DatabaseInfo, optionally creates its tables, and wraps the result in
 * a JDXSetup; getJdxSetup returns null until execute has run.
 */
package com.zaltavo.jdx;

import com.zaltavo.jx.JXUtilities;

import java.io.BufferedReader;
import java.util.Hashtable;
import java.util.Properties;

/**
 Reads a class mapping file into a DatabaseInfo and, if asked, creates its data tables.
 */
public class DatabaseAndJDX_Initializer {
	String ormFile;
	boolean createTables;
	JDXSetup jdxSetup = null;

	public DatabaseAndJDX_Initializer(String ormFile, boolean createTables) {
		this.ormFile = ormFile;
		this.createTables = createTables;
	}

	public void execute() throws Exception {
		BufferedReader reader = JXUtilities.getBufferedReader(ormFile);
		// The same reader then continues after the header, so processInput sees only the mapping
		// statements.
		Properties config = JXUtilities.getJDXConfig(reader);
		DatabaseInfo db = new DatabaseInfo(config, null, new Hashtable());
		JDXMeta meta = new JDXMeta(5);
		// Set before processInput, which needs it to resolve class names that start with a dot.
		if (!JXUtilities.isNullOrEmpty(config.getProperty("JDX_OBJECT_MODEL_PACKAGE"))) {
			meta.setJDXObjectmodelPackage(config.getProperty("JDX_OBJECT_MODEL_PACKAGE"));
		}
		meta.processInput(db, reader);
		reader.close();
		if (createTables) {
			JDXSchema2.initDatabase(config, db, ormFile, 8, 5);
		}
		jdxSetup = new JDXSetup(db);
	}

	public JDXSetup getJdxSetup() {
		return jdxSetup;
	}
}
