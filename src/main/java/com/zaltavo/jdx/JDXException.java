package com.zaltavo.jdx;

/**
 The exception JDX throws for a mapping, schema or runtime error.
 */
public class JDXException extends Exception {
	public JDXException(String message) {
		super(message);
	}
}
