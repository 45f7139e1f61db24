/*
 * Builds a database from the SQL scripts that sit beside the metadata file and the mapping file,
 * then can record which table each mapped class uses. initDatabase picks its steps from the
 * operation bits and hands each script file to runScript, which executes it line by line on the
 * one shared connection. Failures in drop scripts are tolerated, while failures in create and
 * alter scripts propagate.
 */
package com.zaltavo.jdx;

import com.zaltavo.jx.JXUtilities;

import java.io.BufferedReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Properties;

/**
 Carries out JDXSchema's database operations with the SQL scripts that JDXGen writes.
 */
public class JDXSchema2 {
	/**
	 Operation bits, carried out in this order on a connection of db: 2 drops and creates the
	 metadata tables, 1 creates them, 8 drops and creates the data tables, 4 records the metadata.
	 */
	public static void initDatabase(Properties config, DatabaseInfo db, String ormFile, int operation, int debugLevel) throws Exception {
		Connection connection = db.getConnection();
		String metadataFile = config.getProperty("JDX_METADATA_FILE");
		if ((operation & 2) != 0) {
			// Failures are ignored so that dropping tables that do not exist yet does not stop the
			// run.
			runScript(connection, metadataFile + ".drop", true, debugLevel);
		}
		// Testing mask 3 makes bit 2 recreate as well as drop: operation 2 drops and then creates,
		// while operation 1 only creates.
		if ((operation & 3) != 0) {
			runScript(connection, metadataFile + ".create", false, debugLevel);
			runScript(connection, metadataFile + ".alter", false, debugLevel);
		}
		if ((operation & 8) != 0) {
			runScript(connection, ormFile + ".drop", true, debugLevel);
			runScript(connection, ormFile + ".create", false, debugLevel);
			runScript(connection, ormFile + ".alter", false, debugLevel);
		}
		if ((operation & 4) != 0) {
			// Falls back to the mapping file's base name, so config/shop.jdx gives shop.
			String appId = (JDXUtil.getAppId() != null) ? JDXUtil.getAppId() : JXUtilities.getAppName(ormFile);
			// Deleting the application's rows first means a rerun replaces them instead of adding
			// duplicates.
			PreparedStatement delete = connection.prepareStatement("DELETE FROM JDX_CLASSMETA WHERE appId = ?");
			delete.setString(1, appId);
			delete.executeUpdate();
			delete.close();
			PreparedStatement insert = connection.prepareStatement("INSERT INTO JDX_CLASSMETA (appId, className, tableName) VALUES (?, ?, ?)");
			Enumeration classInfo_ = db.getClasses();
			while (classInfo_.hasMoreElements()) {
				// Each class of db yields one row, so the table ends up with one row per mapped
				// class for this appId.
				ClassInfo classInfo = (ClassInfo) classInfo_.nextElement();
				insert.setString(1, appId);
				insert.setString(2, classInfo.getName());
				insert.setString(3, classInfo.getTableName());
				insert.executeUpdate();
			}
			insert.close();
			JXUtilities.debugMessage(5, debugLevel, "Recorded the JDX metadata of " + appId);
		}
	}

	/** Runs each non-empty line of the script as a statement. */
	static void runScript(Connection connection, String fileName, boolean ignoreFailures, int debugLevel) throws Exception {
		BufferedReader reader = JXUtilities.getBufferedReader(fileName);
		Statement statement = connection.createStatement();
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().length() == 0) {
					continue;
				}
				try {
					// Each line must hold one whole statement, because a statement spread over
					// several lines would be executed in pieces.
					statement.execute(line.trim());
				} catch (SQLException e) {
					if (!ignoreFailures) {
						throw e;
					}
				}
			}
		} finally {
			// Runs even when a statement fails and the exception propagates.
			statement.close();
			reader.close();
		}
		// Logged only when debugLevel is 5 or lower.
		JXUtilities.debugMessage(5, debugLevel, "Executed SQL script file:" + fileName);
	}
}
