/*
 * Shows the page at a URL in a read-only pane inside a modal dialog placed over the parent frame,
 * closed by its OK button or close box. The constructor loads the page via setContents, wraps it
 * in a scroll pane, adds the button row, then blocks in show() until dispose runs.
 */
package com.zaltavo.jdxtools;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 A modal dialog that displays the page at a given URL with an OK button.
*/
public class HelperFrame extends JDialog {
	JEditorPane editorPane;
	URL url;
	JPanel buttonPanel;
	JButton okButton;
	JScrollPane scrollPane;

	public HelperFrame(String title, URL url, JFrame parent) {
		super(parent);

		setLocation(parent.getLocation());
		setTitle(title);

		this.url = url;
		// Creates editorPane, so it must come before the scroll pane that wraps it is built.
		setContents();

		scrollPane = new JScrollPane(editorPane);
		getContentPane().add(scrollPane, BorderLayout.CENTER);

		okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent event) {
				dispose();
			}
		});

		buttonPanel = new JPanel();
		buttonPanel.add(okButton);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		addWindowListener(new WindowAdapter() {
			public final void windowClosing(WindowEvent w) {
				dispose();
			}
		});

		setSize(675, 600);

		setModal(true);
		show();
	}

	public void setContents() {
		editorPane = new JEditorPane();
		editorPane.setEditable(false);
		try {
			editorPane.setPage(url);
		} catch (IOException e) {
			// On a load failure the dialog still opens, showing an empty pane.
			System.err.println("Attempted to read a bad URL: " + url);
		}
	}
}
