package com.zaltavo.jdx;

import com.zaltavo.jx.JXUtilities;

import java.io.BufferedReader;

/**
 Utilities of JDX: user responses, DDL names, the application id and the licence checks.
 */
public class JDXUtil {
	static String appId = null;

	/**
	 Stand-in for the maker's licence check, which cannot be had here: it always refuses.
	 */
	public static void check_lic_expired() throws JDXException {
		String message = "No valid JDX licence is installed";
		JXUtilities.log(message);
		throw new JDXException(message);
	}

	/**
	 Stand-in for the maker's licence check of the JDX tools, which cannot be had here: it always refuses.
	 */
	public static void verifyJDXBasicToolsLic(String version) throws JDXException {
		check_lic_expired();
	}

	/** Prints the prompt and returns the next line of the reader, trimmed. */
	public static String getResponse(BufferedReader reader, String prompt) throws Exception {
		System.out.print(prompt);
		System.out.flush();
		String response = reader.readLine();
		if (response == null) {
			throw new JDXException("No response to: " + prompt);
		}
		return response.trim();
	}

	public static void checkResponse(BufferedReader reader, String prompt, String expected) throws Exception {
		String response = getResponse(reader, prompt);
		if (!response.equalsIgnoreCase(expected)) {
			throw new JDXException("Operation cancelled by the response " + response);
		}
	}

	/** The name with each character other than a letter, digit or '_' made '_', cut to maxLength. */
	public static String getNormalizedDDLName(String name, int maxLength) {
		String normalized = name.replaceAll("[^A-Za-z0-9_]", "_");
		return (normalized.length() > maxLength) ? normalized.substring(0, maxLength) : normalized;
	}

	public static void setAppId(String id) {
		appId = id;
	}

	public static String getAppId() {
		return appId;
	}
}
