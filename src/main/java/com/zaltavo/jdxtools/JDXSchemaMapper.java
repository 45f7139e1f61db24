package com.zaltavo.jdxtools;

import com.zaltavo.jdx.DatabaseInfo;
import com.zaltavo.jdx.JDXMeta;
import com.zaltavo.jdx.JDXSchema2;
import com.zaltavo.jdx.JDXUtil;
import com.zaltavo.jx.JXUtilities;

import java.io.BufferedReader;
import java.util.Hashtable;
import java.util.Properties;

/**
 Runs the schema generation, database initialization and reverse engineering
 operations for a class mapping file.
 */
public class JDXSchemaMapper {
	int debugLevel = JDXToolsUtil.JDXDEFAULT_DEBUG_LEVEL;
	BufferedReader reader;
	String ormFile;  	// Contains both the metadata and the user class definitions
	String metadataFile;	// Strictly the JDX metadata
	int operation = 0;
	Properties config;
	FileRelatedDialog fileDialog;
	ClassLoader classLoader;

	/**
	 * Maps command line codes to bit flags: 0 to 16 (scripts only), 1 to 1, 2 to 2, 3 to 4, 4 to
	 * 24 (16|8), 5 to 28 (16|8|4) and 8 to 128. An unknown code leaves operation at 0.
	 */
	private void initialize(String classMappingFileName, String metadataFileName, int operation, boolean ignoreWarnings, int debugLevel, BufferedReader reader) throws Exception {
		this.ormFile = classMappingFileName;
		this.metadataFile = metadataFileName;
		this.debugLevel = debugLevel;
		this.reader = reader;
		this.config = null;
		this.classLoader = null;

		this.fileDialog = null;
		// Without a reader no overwrite dialog is installed and fileDialog stays null unless
		// setFileRelatedDialog is called later.
		if (reader != null) {
			FRDialog fileDialog = new FRDialog("WARNING !! Do you want to overwrite file ", reader);
			this.setFileRelatedDialog(fileDialog);
		}

		// map the command line operation to the internal operation bit flags
		if (operation == 0) {
			this.operation = 16;
		} else if (operation == 1) {
			this.operation = 1;
		} else if (operation == 2) {
			// The drop confirmation is asked only when warnings are not ignored.
			if (!ignoreWarnings) {
				JDXUtil.checkResponse(reader, "WARNING !! This option will drop existing JDX metadadata tables from the database.  All OR-Mapping information stored in these metadata tables will be lost. Do you want to continue ? <Y/N> ", "Y");
			}
			this.operation = 2;
		} else if (operation == 3) {
			this.operation = 4;
		} else if (operation == 4) {
			if (!ignoreWarnings) {
				JDXUtil.checkResponse(reader, "WARNING !! This option will drop existing data tables for the current set of classes.  Do you want to continue ? <Y/N> ", "Y");
			}
			this.operation = 24;
		} else if (operation == 5) {
			if (!ignoreWarnings) {
				JDXUtil.checkResponse(reader, "WARNING !! This option will drop existing data tables for the current set of classes.  Do you want to continue ? <Y/N> ", "Y");
			}
			this.operation = 28;
		} else if (operation == 8) {
			this.operation = 128;
		}
	}

	/** When input is in a single file */
	public JDXSchemaMapper(String classMappingFileName, int operation, boolean ignoreWarnings, int debugLevel, BufferedReader reader) throws Exception {
		initialize(classMappingFileName, null, operation, ignoreWarnings, debugLevel, reader);
	}


	/** When input is in 2 files  */
	public JDXSchemaMapper(String classMappingFileName, String metadataFileName, int operation, boolean ignoreWarnings, int debugLevel, BufferedReader reader) throws Exception {
		initialize(classMappingFileName, metadataFileName, operation, ignoreWarnings, debugLevel, reader);
	}

	public void setFileRelatedDialog(FileRelatedDialog fileDialog) {
		this.fileDialog = fileDialog;
	}

/**
  This method can be used when the user class definitions get loaded by a custom ClassLoader
  and is not in the CLASSPATH.
  @param classLoader A custom class loader.
 */
	public void setClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

/**
 Loads the configuration from the class mapping file and creates the database info for it.
@return The database info built from the configuration.
 */
	public DatabaseInfo setDatabaseInfo() throws Exception {
		// load user the class mapping file (JDX meta-data)
		config = JXUtilities.getJDXConfigFromFile(ormFile);

		// Reverse engineering passes the mapping file itself; schema generation passes the
		// separate metadata file only when the two-file constructor supplied one.
		if (operation == 128) {
			config.put("JDX_PURPOSE", "REV_ENGG");
			config.put("JDX_ORMFile", ormFile);
		} else {
			config.put("JDX_PURPOSE", "SCHEMA_GEN");
			if (metadataFile != null) {
				config.put("JDX_METADATA_FILE", metadataFile);
			}
		}

		String appId;
		// An app id in the mapping file overrides the one set from the file name.
		if ((appId = config.getProperty("JDX_APP_ID")) != null) {
			JDXUtil.setAppId(appId);
		}

		JDXUtil.verifyJDXBasicToolsLic("05.03");

		config.put("DEBUG_LEVEL", new Integer(debugLevel).toString());

		Class cl = null;
		Hashtable specialArgs = new Hashtable();

		// The custom class loader travels to DatabaseInfo under the Integer key 1.
		if  (classLoader != null) {
			Integer key = new Integer(1);
			specialArgs.put(key, classLoader);
		}

		return new DatabaseInfo(config, cl, specialArgs);
	}

	/**
	 * databaseInfo stays null if setDatabaseInfo throws; otherwise the finally block disposes
	 * connections even when the schema work fails.
	 */
	public void execute() throws Exception {
		DatabaseInfo databaseInfo = null;
		try {
			databaseInfo = setDatabaseInfo();
			executeSchemaOptions(databaseInfo);
		} finally {
			if (databaseInfo != null) {
				databaseInfo.disposeAllConnections();
			}
		}
	}

	public void executeSchemaOptions(DatabaseInfo db) throws Exception {
		execute2(db);
		db.disposeAllConnections();
	}

	public void execute2(DatabaseInfo db) throws Exception {
    	
		JDXGen gen = new JDXGen(db.getDBType(), debugLevel, reader);

// don't create JDX meta-data
		if (operation == 128) {
			// Output is written next to the mapping file, so "app.jdx" becomes "app.jdx.revjdx".
			// Whether an existing file is overwritten is up to fileDialog.
			String output = ormFile + ".revjdx";
			gen.reverseEngg(db, config, ormFile, output, fileDialog);
		} else {
			JDXMeta schGen = new JDXMeta(debugLevel);

			BufferedReader rdr = JXUtilities.getBufferedReader(ormFile);
			Properties props = JXUtilities.getJDXConfig(rdr);
			String classPath;

			if ((classPath = props.getProperty("JDX_OBJECT_MODEL_PACKAGE")) != null && !JXUtilities.isNullOrEmpty(classPath)) {
				schGen.setJDXObjectmodelPackage(classPath);
			}

			schGen.processInput(db, rdr);
			rdr.close();
			rdr = null;

			// Flag 16 generates the data table scripts. Without flag 8 (operation 16 alone) the
			// work ends here; 24 and 28 go on to initialize the database.
			if ((operation & 0x10) != 0) {
				gen.generateSchemaScripts(db, ormFile);
				if ((operation & 8) == 0) {
					return;
				}
			}

			// Metadata table creation: generate the scripts from the separate metadata file
			if ((operation & 1) != 0 || (operation & 2) != 0) {

				JDXMeta ddlSchProc = new JDXMeta(debugLevel); 
				DatabaseInfo ddlDatabaseInfo = new DatabaseInfo(config, null, null); 
				JDXGen metaGen = new JDXGen(ddlDatabaseInfo.getDBType(), debugLevel, reader);
 
				BufferedReader ddlFileReader;
				String ddlFile = config.getProperty("JDX_METADATA_FILE");
				ddlFileReader = JXUtilities.getBufferedReader(ddlFile);
				JXUtilities.getJDXConfig(ddlFileReader);
				ddlSchProc.processInput(ddlDatabaseInfo, ddlFileReader);
				ddlFileReader.close(); 
				ddlFileReader = null; 
 
				metaGen.generateMetaSchemaScripts(ddlDatabaseInfo, ddlFile); 
			}
 
			// Receives the full flag set and decides which tables to initialize.
			JDXSchema2.initDatabase(config, db, ormFile, operation, debugLevel);
		}
	}
}
