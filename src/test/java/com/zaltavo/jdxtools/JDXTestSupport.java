package com.zaltavo.jdxtools;

import com.zaltavo.jdx.DatabaseInfo;
import com.zaltavo.jdx.JDXMeta;
import com.zaltavo.jx.JXUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Properties;

/** Helpers of the tests: copies of the example's mapping on a database of their own, and the steps behind the licence checks. */
class JDXTestSupport {
	/** A copy of example/demo.jdx (and of config/jdxmeta.jdx) whose database is dir/demo.db. */
	static String copyExample(File dir) throws Exception {
		// The mapping copy below points at this copy of jdxmeta.jdx, so the file must be in dir
		// too.
		Files.copy(new File("config/jdxmeta.jdx").toPath(), new File(dir, "jdxmeta.jdx").toPath());
		// Each test gets a database of its own in dir, so example/demo.db is never written.
		String mapping = read("example/demo.jdx")
				.replace("jdbc:sqlite:example/demo.db", "jdbc:sqlite:" + new File(dir, "demo.db"))
				.replace("config/jdxmeta.jdx", new File(dir, "jdxmeta.jdx").getPath());
		return write(new File(dir, "demo.jdx"), mapping);
	}

	static String write(File file, String text) throws Exception {
		// Both write and read use the platform charset, so text written here reads back unchanged.
		Files.write(file.toPath(), text.getBytes());
		return file.getPath();
	}

	static String read(String file) throws Exception {
		return new String(Files.readAllBytes(new File(file).toPath()));
	}

	/** The config as JDXSchemaMapper.setDatabaseInfo reads it. */
	static Properties config(String ormFile, String purpose) throws Exception {
		Properties config = JXUtilities.getJDXConfigFromFile(ormFile);
		config.put("JDX_PURPOSE", purpose);
		config.put("JDX_ORMFile", ormFile);
		return config;
	}

	/** The mapping read into a DatabaseInfo, as JDXSchemaMapper.execute2 reads it. */
	static DatabaseInfo readMapping(String ormFile) throws Exception {
		// The purpose SCHEMA_GEN and the ORM file are put into the config before DatabaseInfo sees
		// it.
		DatabaseInfo db = new DatabaseInfo(config(ormFile, "SCHEMA_GEN"), null, new Hashtable());
		BufferedReader reader = JXUtilities.getBufferedReader(ormFile);
		// getJDXConfig and processInput share one reader, so the statements are read after the
		// header.
		Properties props = JXUtilities.getJDXConfig(reader);
		JDXMeta meta = new JDXMeta(5);
		meta.setJDXObjectmodelPackage(props.getProperty("JDX_OBJECT_MODEL_PACKAGE"));
		meta.processInput(db, reader);
		return db;
	}

	/** Statements after the header "JDX_DATABASE url" read into a DatabaseInfo. */
	static DatabaseInfo readStatements(String url, String statements) throws Exception {
		Properties config = new Properties();
		config.put("JDX_DATABASE", url);
		DatabaseInfo db = new DatabaseInfo(config, null, null);
		JDXMeta meta = new JDXMeta(5);
		meta.setJDXObjectmodelPackage("jdxdemo");
		meta.processInput(db, new BufferedReader(new StringReader(statements)));
		return db;
	}

	/** The scripts base.create, .alter and .drop, written as JDXGen.generateSchemaScripts writes them behind its licence check. */
	static void writeScripts(DatabaseInfo db, String base) throws Exception {
		// Sets up the tables with their attributes, which the three generate calls below then
		// write.
		JDXGen gen = new JDXGen(db.getDBType(), 5, null);
		gen.setupAllTablesWithAttribInfo(db);
		BufferedWriter bw = new BufferedWriter(new FileWriter(base + ".create"));
		gen.generateAllTableStatements(db, bw);
		bw.close();
		bw = new BufferedWriter(new FileWriter(base + ".alter"));
		gen.generateAllConstraintStatements(db, bw);
		bw.close();
		bw = new BufferedWriter(new FileWriter(base + ".drop"));
		gen.generateAllTableDropStatements(db, bw);
		bw.close();
	}
}
