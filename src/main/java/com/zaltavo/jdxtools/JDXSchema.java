/*
 * Parses the JDXSchema command line and hands one schema operation on a class mapping file to
 * JDXSchemaMapper. Every argument but the last must be a '-' option, and the last is always taken
 * as the mapping file name. Options are read left to right, so a later operation option replaces
 * an earlier one. The static dontExit flag, set by -DONT_EXIT, decides whether help, success and
 * failure end the JVM through System.exit or return to the caller, with errors rethrown.
 */
package com.zaltavo.jdxtools;

import com.zaltavo.jdx.JDXUtil;
import com.zaltavo.jx.JXUtilities;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 Command line tool that creates SQL scripts, data tables and JDX metadata
 from a class mapping file, or reverse engineers Java class definitions
 from the database tables.
 */
public class JDXSchema {
	public final static String HELP_KEY = "help";
	public final static String QMARK_KEY = "?";
	public final static String DEBUG_KEY = "DEBUG";
	public final static String IGNORE_WARNING_KEY = "IGNORE_WARNINGS";
	public final static String DONT_EXIT_KEY = "DONT_EXIT";
	/**
	 * Reset at the start of each main call, so the flag never carries over between calls in one
	 * JVM.
	 */
	private static boolean dontExit = false;


	static String usage = "Usage: " + "java -DJX_HOME=<JX-HOME-DIR> [-Djdbc.drivers=<JDBC-DRIVER-NAME>] [-DJDX_DDL_CONFIG=<DDL-CONFIG-FILE>] [-Djava.security.policy==<SECURITY-POLICY-FILE>] com.zaltavo.jdxtools.JDXSchema [-metaCreate | -metaForceCreate | -metaInit | -create | -init | -reverseEng | -IGNORE_WARNINGS | -help] <classMappingFileName>";
	private static void printUsage() {
		JXUtilities.log(usage);
		JXUtilities.log("    where <JX-HOME-DIR>     => The home directory of JX installation");
		JXUtilities.log("          <JDBC-DRIVER-NAME>=> The class name of the JDBC driver to be used (default is JDBC-ODBC driver)");
		JXUtilities.log("          <DDL-CONFIG-FILE> => The file containing optional overriding SQL data type names");
		JXUtilities.log("          <SECURITY-POLICY-FILE> => The file (for example, %JX_HOME%\\config\\java2.security.policy) containing security (about io etc) policies for the Java2 platform");
		JXUtilities.log("          metaCreate        => Create JDX metadata tables");
		JXUtilities.log("          metaForceCreate   => Create JDX metadata tables after dropping existing metadata tables, if any");
		JXUtilities.log("          metaInit          => Just initialize JDX metadata");
		JXUtilities.log("          create            => Just create data tables");
		JXUtilities.log("          init              => metaInit + create");
		JXUtilities.log("          reverseEng        => Reverse engineer Java class definitions from the database tables");
		JXUtilities.log("          IGNORE_RARNINGS   => Don't warn for droppping any existing database tables");
		JXUtilities.log("     No option specified    => Just create the SQL scripts for data tables");
	}

	public final static String copyRight = "(c)1997-2024 Example Vendor Inc. All rights reserved";
	public final static String patentRight = "(c)1997-2024 Example Vendor Inc. All rights reserved. Patented Technology (US Patents 6163776, 10437564)";

	public static void main(String[] args) throws Exception {
		dontExit = false;

		try {
			int debugLevel = JDXToolsUtil.JDXDEFAULT_DEBUG_LEVEL;
			// Stays 0 when no operation option is given, which JDXSchemaMapper treats as
			// generating the SQL scripts only; other values are the codes set in the loop below.
			int operation = 0;
			boolean ignoreWarnings = false;
			String classMappingFileName = null;
			JXUtilities.log("JDXSchema (Version: 05.03) " + copyRight);

			int count = args.length;
			if (count <= 0) {
				String errMsg = "Error: Incomplete JDXSchema command";
				JXUtilities.log(errMsg);
				JXUtilities.log(usage);
				throw new Exception(errMsg);
			}

			// Help given as the first argument is answered before anything else, so '-help' alone
			// works even though the loop below never reads the last argument.
			String firstArg = args[0];
			if (firstArg.startsWith("-")) {
				String option = firstArg.substring(1);
				if (option.equalsIgnoreCase(HELP_KEY) || option.equalsIgnoreCase(QMARK_KEY)) {
					printUsage();
					if (dontExit) {
						return;
					} else {
						System.exit(0);
					}
				}
			}

			// Stops one short of the end because the last argument is the mapping file; with a
			// single argument the loop runs zero times.
			for (int i = 0; i < count -1; i++) {
				String arg = args[i];
				String errMsg; 
				if (!arg.startsWith("-")) {
					errMsg = "Error: A JDXSchema option should start with '-'";
					JXUtilities.log(errMsg);
					JXUtilities.log(usage);
					throw new Exception(errMsg);
				}

				arg = arg.substring(1);
				if (arg.equalsIgnoreCase("metaCreate")) {
					operation = 1;
				} else if (arg.equalsIgnoreCase("metaForceCreate")) {
					operation = 2;
				} else if (arg.equalsIgnoreCase("metaInit")) {
					operation = 3;
				} else if (arg.equalsIgnoreCase("create")) {
					operation = 4;
				} else if (arg.equalsIgnoreCase("init")) {
					operation = 5;
				} else if (arg.equalsIgnoreCase("reverseEng")) {
					operation = 8;
				} else if (arg.equalsIgnoreCase(DONT_EXIT_KEY)) {
					dontExit = true;
				} else if (arg.equalsIgnoreCase(HELP_KEY) || arg.equalsIgnoreCase(QMARK_KEY)) {
					printUsage();
					if (dontExit) {
						return;
					} else {
						System.exit(0);
					}
				} else if (arg.startsWith(DEBUG_KEY)) {
					debugLevel = 0;
					String levelStr = arg.substring(DEBUG_KEY.length());
					int length = levelStr.length();
					if (length != 0) {
						debugLevel = new Integer(levelStr).intValue();
					}
				} else if (arg.equalsIgnoreCase(IGNORE_WARNING_KEY)) {
					ignoreWarnings = true;
				} else {
					errMsg = "Error: Unknown JDXSchema option: " + arg;
					JXUtilities.log(errMsg);
					JXUtilities.log(usage);
					throw new Exception(errMsg);
				}
			}

			classMappingFileName = args[count-1];
			JDXUtil.setAppId(JXUtilities.getAppName(classMappingFileName));

			JDXUtil.check_lic_expired();
			JDXUtil.verifyJDXBasicToolsLic("05.03"); 

			try {
				// The mapper uses this console reader for its yes/no confirmations before dropping
				// tables and overwriting files.
				BufferedReader reader = new BufferedReader(new InputStreamReader(System.in), 8192);
				JDXSchemaMapper mapper = new JDXSchemaMapper(classMappingFileName, operation, ignoreWarnings, debugLevel, reader);
				mapper.execute();
			} catch (Exception schException) {
				JXUtilities.printRegularException(schException);
				throw schException;
			}
		} catch (Exception e) {
			// With DONT_EXIT the exception reaches the caller; otherwise the JVM exits with status
			// 1.
			if (dontExit) {
				throw e;
			} else {
				System.exit(1);
			}
		}
		if (dontExit) {
			return;
		} else {
			System.exit(0);
		}
	}


}
