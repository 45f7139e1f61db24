package com.zaltavo.jdxtools;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

/**
 This listener turns on the border of a button when
 the mouse enters the bounding rectangle of the button, and resets the border to false when the mouse exits the bounding rectangle of the button.
 */
final class RollOverBorderListener extends MouseAdapter {
	public final void mouseEntered(MouseEvent event) {
		// The cast assumes the listener is attached only to JButtons, as applyBorderRollOver does.
		// Attaching it to another component throws ClassCastException.
		JButton comp = (JButton) event.getComponent();
		comp.setBorderPainted(true);
	}

	/**
	 * Restores the borderless look set by applyBorderRollOver.
	 */
	public final void mouseExited(MouseEvent event) {
		JButton comp = (JButton) event.getComponent();
		comp.setBorderPainted(false);
	}
}
