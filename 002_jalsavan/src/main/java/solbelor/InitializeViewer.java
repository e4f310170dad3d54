/*
 * A borderless dialog holding one label, padded 20 pixels above and below and 40 at the sides,
 * sized to fit and centred on the screen.
 */
package solbelor;

import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;

/**
 * The window shown while the viewer is being built.
 */
public class InitializeViewer extends JDialog {

	private static final long serialVersionUID = 1L;

	public InitializeViewer(Frame owner) {
		super(owner, "Solbelor3D");
		setUndecorated(true);
		JLabel label = new JLabel("initializing viewer ...", JLabel.CENTER);
		label.setBorder(BorderFactory.createEmptyBorder(20, 40, 20, 40));
		add(label);
		pack();
		setLocationRelativeTo(null);
	}
}
