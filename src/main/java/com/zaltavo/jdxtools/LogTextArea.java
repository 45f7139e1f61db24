package com.zaltavo.jdxtools;

import javax.swing.JTextArea;

/**
  This is a text area with a logging capability.
*/
final class LogTextArea extends JTextArea {

	public LogTextArea(int cols) {
		// The row count is fixed at 20; only the width varies.
		super(20, cols);
	}

	public final void appendLine(String str) {
		super.append(str + "\n");
	}

	/**
	 * Overridden to clear the text instead of removing child components.
	 */
	public final void removeAll() {
			super.setText("");
	}
}
