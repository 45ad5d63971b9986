package uk.co.quadadex.date.demo;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Stands in for the applet host (a browser's applet plug-in or the former appletviewer), which
 * JDK 17 no longer has: it does the host's part for {@link DateApplet} and no more.
 */
public class DateAppletViewer {
	public static void main(String[] args) {
		final DateApplet applet = new DateApplet();
		// Like a host, init and start are called off the event thread; init waits on it itself.
		applet.init();
		applet.start();
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				JFrame frame = new JFrame("Date Applet");
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.add(applet);
				frame.pack();
				frame.setVisible(true);
			}
		});
	}
}
