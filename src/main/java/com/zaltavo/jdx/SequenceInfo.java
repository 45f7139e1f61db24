/*
 * Holds a sequence's name, maximum increment and starting value as passed to the constructor; the
 * getters return them unchanged.
 */
package com.zaltavo.jdx;

/**
 A SEQUENCE statement of the class mapping file.
 */
public class SequenceInfo {
	String name;
	long maxIncrement;
	long startingValue;

	public SequenceInfo(String name, long maxIncrement, long startingValue) {
		this.name = name;
		this.maxIncrement = maxIncrement;
		this.startingValue = startingValue;
	}

	public String getName() {
		return name;
	}

	public long getMaxIncrement() {
		return maxIncrement;
	}

	public long getStartingValue() {
		return startingValue;
	}
}
