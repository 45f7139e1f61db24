/*
 * Paints a Swing button as a filled oval with an oval outline.
 */
package com.zaltavo.jdxtools;

import java.awt.Graphics;

import javax.swing.JButton;

/**
 A button drawn as an oval.
 */
public class RoundButton extends JButton {
	public RoundButton(String label) {
		super(label);
		// Stops the look and feel from filling the rectangle, so only the oval shows.
		setContentAreaFilled(false);
	}

	protected void paintComponent(Graphics g) {
		// Darkens the fill while the button is armed; super then draws the label over the oval.
		g.setColor(getModel().isArmed() ? getBackground().darker() : getBackground());
		g.fillOval(0, 0, getWidth() - 1, getHeight() - 1);
		super.paintComponent(g);
	}

	protected void paintBorder(Graphics g) {
		g.setColor(getForeground());
		g.drawOval(0, 0, getWidth() - 1, getHeight() - 1);
	}
}
