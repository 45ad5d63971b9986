/*
 * Hosts a DateSelectorDemo inside an applet, building it on the event dispatch thread, framing it
 * with a border and sizing the applet to the demo's preferred size.
 */
package uk.co.quadadex.date.demo;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Simple wrapper for the DateSelectorDemo to run in an applet
 * 
 */
public class DateApplet extends JApplet {
	private static final long serialVersionUID = -3256532281262389796L;
	private DateSelectorDemo demo;

	@Override
	public void init() {
		try {
			// invokeAndWait blocks until the demo is built, so init returns only after the content
			// pane is filled; any failure is printed and the applet is left without the demo.
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					try {
						// Set before the demo is created so that its components pick up the system
						// look and feel.
						UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
					} catch (Exception e) {
						// not important if cannot set system look and feel
					}
					demo = new DateSelectorDemo();
					demo.setBorder(new CompoundBorder(new LineBorder(Color.DARK_GRAY),
							new EmptyBorder(5, 5, 5, 5)));
					getContentPane().add(demo, BorderLayout.CENTER);
					setSize(demo.getPreferredSize());
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("Failed to create the demo");
		}
	}

	@Override
	public void start() {
		// do nothing
	}
}
