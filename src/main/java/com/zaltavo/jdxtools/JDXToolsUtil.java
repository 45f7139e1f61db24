/*
 * Static helpers for the tool GUIs: building buttons with optional tooltip, font, rollover border
 * and icon, opening help pages in HelperFrame, and showing confirm, warning and error dialogs
 * whose message sits in a wrapped, scrolled text area. Warning and error dialogs beep with
 * one-second pauses before appearing, timed with a shared lock object, so they hold the calling
 * thread for those pauses. Also doubles path separators in file names and switches component
 * cursors.
 */
package com.zaltavo.jdxtools;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class JDXToolsUtil {

// common error, warning and message dialogs
	static char fileSeparator = 	System.getProperty("file.separator").charAt(0);

	public final static int JDXDEFAULT_DEBUG_LEVEL = 5;
	/**
	 * Used only as the monitor for the timed wait in waitForMilliseconds.
	 */
	private static Integer sleepLock = new Integer(1);

	private static Font errorFont = new Font("SansSerif", Font.BOLD, 12);
	private static Font warningFont = new Font("SansSerif", Font.BOLD, 12);
	private static Font confirmFont = new Font("SansSerif", Font.BOLD, 12);
	/**
	 * Taken from a fresh JOptionPane so message areas blend with the option pane around them.
	 */
	private static Color dialogBackground = new JOptionPane().getBackground();

	/**
	 * A null toolTip or font leaves that property unchanged; the same component is returned, which
	 * lets callers cast it back to its own type.
	 */
	public static JComponent initComponent(JComponent component, String toolTip, Font font) {
		if (toolTip != null)
			component.setToolTipText(toolTip);

		if (font != null)
			component.setFont(font);

		return component;
	}

	public static void applyBorderRollOver(JButton button) {
		button.setRolloverEnabled(true);
		button.setFocusPainted(true);
		button.setBorderPainted(false);
		button.addMouseListener(new RollOverBorderListener());
	}

	public static JButton createLoadedButton(String label, String toolTip, ActionListener listener, Font font, boolean rolloverEnabled, boolean rounded) {
		JButton button = null;
		if (rounded) {
			button = new RoundButton(label);
		} else {
			button = new JButton(label);
		}

		if (listener != null) {
			button.addActionListener(listener);
		}
		if (rolloverEnabled) {
			applyBorderRollOver(button);
		}

		return (JButton) initComponent(button, toolTip, font);
	}
	

	public static JButton createLoadedImageButton(String name, String toolTip, ActionListener listener, Font font, Icon img, boolean rolloverEnabled, boolean rounded) {
		JButton button = createLoadedButton(name, toolTip, listener, font, rolloverEnabled, rounded);
		button.setIcon(img);
		return button;
	}

	public static JButton createLoadedImageButton(String name, String toolTip, ActionListener listener, Font font, Icon img, boolean rolloverEnabled) {
		return createLoadedButton(name, toolTip, listener, font, rolloverEnabled, false);
	}

	public static ImageIcon getImageIcon(String resourceName) {
		URL url = resourceName.getClass().getResource(resourceName);
		if (url == null) {
			return null;
		} else {
			return new ImageIcon(url);
		}
	}

	public final static JButton getHelpButton(final String helpResource, String toolTip, final JFrame frame) {
			return createLoadedButton("Help", toolTip, 
					new ActionListener() {
				public final void actionPerformed(ActionEvent event) {
					// helpResource is resolved relative to this listener's class, so against the
					// com.zaltavo.jdxtools package unless it starts with '/'; the call returns
					// only after the modal help dialog is closed.
					try {
						getHelpDialog(this.getClass().getResource(helpResource), frame);
					} catch (IOException e) {
					 JDXToolsUtil.showErrorDialog("Exception occured in creating help dialog frame using " + helpResource, e.toString());
					}
				}
			}, null, false, false);
	}

	public final static void getHelpDialog(URL helpURL, JFrame frame) throws IOException {
		new HelperFrame("JDX Help", helpURL, frame);
	}

	private static final JScrollPane createMessageScrollPane(String str, Color backgroundColor, Font font) {
		// One row per 40 characters plus two, capped at 10: a 100-character message gives 100/40+2
		// = 4 rows, while a 400-character one would give 12 and is cut to 10, with the rest
		// reached by scrolling.
		int rows = str.length()/40 + 2;
		if (rows > 10) {
			rows = 10;
		}
		JTextArea stxt = new JTextArea(  str, rows, 40);
		stxt.setBackground(backgroundColor);
		stxt.setFont(font);
		stxt.setLineWrap(true);
		stxt.setWrapStyleWord(true);

		return  (new JScrollPane(stxt));
	}

	public static void ringBell() {
		Toolkit.getDefaultToolkit().beep();
	}

	/**
	 * Appends every character and repeats each separator, so with '/' as separator 'a/b' becomes
	 * 'a//b'; null returns null and an empty name returns an empty string.
	 */
	public static String normalizeFileName(String fileName) {
		if (fileName == null) {
			return null;
		}
 
		StringBuffer sbuf = new StringBuffer();
		char chars[] = fileName.toCharArray();
		int len = chars.length;
		for (int i=0; i<len; i++) {
			char c = chars[i];
			sbuf.append(c);
			if (c == fileSeparator) {
				sbuf.append(c);
			}
		}
		return sbuf.toString();
	}

	public static void showConfirmDialog(String title, String message) {

		ringBell();
		JOptionPane.showConfirmDialog(
			null, 
			createMessageScrollPane(message, dialogBackground, confirmFont), 
			title, // title
			JOptionPane.DEFAULT_OPTION, 
			JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Returns the index JOptionPane reports for the chosen button (yes, no or cancel), or
	 * CLOSED_OPTION when the window is closed.
	 */
	public static int showWarningDialog(String title, String message) {
		ringBell();
		waitForMilliseconds(1000);
		ringBell();
		return JOptionPane.showOptionDialog(
			null, 
			createMessageScrollPane(message, dialogBackground, warningFont), 
			title, // title
			JOptionPane.YES_NO_CANCEL_OPTION, 
			JOptionPane.WARNING_MESSAGE,
			null, //Icon
			null, // options
			"NO"); // default choice
	}

	/**
	 * Three beeps one second apart, so the caller waits about two seconds before the dialog
	 * appears, then until it is dismissed.
	 */
	public static void showErrorDialog(String title, String message) {
		ringBell();
		waitForMilliseconds(1000);
		ringBell();
		waitForMilliseconds(1000);
		ringBell();
		JOptionPane.showConfirmDialog( // no need for return value
			null, 
			createMessageScrollPane(message, dialogBackground, errorFont), 
			title, // title
			JOptionPane.DEFAULT_OPTION,
			JOptionPane.ERROR_MESSAGE);
	}

	public static void waitForMilliseconds(long milliseconds) {
		// Any exception, an interrupt included, is swallowed and simply ends the wait early.
		try {
			synchronized (sleepLock) {
				sleepLock.wait(milliseconds);
			}
		} catch (Exception ee) {}
	}

	public static void showDefaultCursor(Component comp) {
		comp.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	public static void showWaitCursor(Component comp) {
		comp.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}
}
