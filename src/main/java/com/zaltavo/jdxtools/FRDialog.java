package com.zaltavo.jdxtools;

import com.zaltavo.jdx.JDXUtil;
import com.zaltavo.jx.JXUtilities;

import java.io.BufferedReader;
import java.io.File;

/**
 This class implements an interface for asking a response from the user.
 Possible responses are:
 <ol>
 <li> 'Y' for Yes to proceed writing the output file.
 <li>'N' for No to terminate the current operation
 <li>'A' for Always to continue overwriting a file if it exists.
      This is treated as the first Yes.
 <li>'C' for cancel to terminate the current operation and also any
         further operations to follow involving any other file(s).
</ol>
*/
public class FRDialog implements FileRelatedDialog {
	/**
	 * Responses are compared case-insensitively, so "y" and "Y" both mean Yes.
	 */
	private static String yesKey      = "Y"; 
	private static String alwaysKey = "A";
	private static String noKey       = "N";
	private static String cancelKey = "C"; 
	private static String promptSuffix = " ? " + 
		"Yes|No|AlwaysYes|Cancel <" + yesKey + "|" 
		                                    + noKey + "|" 
		                                    + alwaysKey + "|" 
											+ cancelKey + ">";

	private boolean alwaysOverWrite = false;
	private boolean neverWrite = false;
	private String messagePrefix;
	BufferedReader reader;
	
	public FRDialog(String prefix, BufferedReader reader) {
		this.messagePrefix = prefix;
		this.reader = reader;
	}

	public void setAlwaysOverWrite(boolean newValue) {
		alwaysOverWrite = newValue;
	}

	public void setNeverWrite(boolean newValue) {
		neverWrite = newValue;
	}

/**
  Ask the user to allow overwriting of the file.

  @param fileName The name of the file. 

  @return 'true for yes to proceed with overwriting the output file
           'false' for No to not write anything
 */
	public boolean okToWrite(String fileName) {
		// Checked before alwaysOverWrite so that a Cancel refuses every later file, even after an
		// earlier Always.
		if (neverWrite) {
			return false;
		}
 
		if (alwaysOverWrite) {
			return true;
		}
 
		// A file that does not exist yet needs no confirmation; only existing files trigger the
		// prompt.
		if (!new File(fileName).exists()) {
			return true; // original fileName does not exist
		}

		String choice;
		try {
			// If reading the response fails, the exception is printed and the file is treated as
			// No.
			choice = JDXUtil.getResponse(reader, messagePrefix + fileName + promptSuffix);
		} catch (Exception e) {
			JXUtilities.printRegularException(e);
			return false;
		}

		if (choice.equalsIgnoreCase(yesKey)) {
			return true;
		} else if (choice.equalsIgnoreCase(noKey)) {
			return false;
		} else if (choice.equalsIgnoreCase(alwaysKey)) {
			// Always sticks for this dialog instance, so later existing files are overwritten
			// without asking.
			setAlwaysOverWrite(true);
			return true;
		} else if (choice.equalsIgnoreCase(cancelKey)) {
			// Cancel sticks as well: every later call returns false without prompting.
			setNeverWrite(true);
			return false;
		} else {
		 // Any unrecognized answer, including an empty one, counts as No.
		 return false;
		}
	}
}
