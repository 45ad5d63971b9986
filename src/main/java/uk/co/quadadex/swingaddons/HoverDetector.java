package uk.co.quadadex.swingaddons;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.concurrent.Callable;

import javax.swing.Timer;

/**
 * Create a delay before a MouseEvent triggers an action
 */
public class HoverDetector extends MouseAdapter {
	private static final int TIME_BEFORE_TRIGGER = 500;
	private boolean triggered = false;
	private Component owner;
	private Timer t;
	private Callable command;
	private int triggerTime;

	/**
	 * Create a delay before a MouseEvent triggers a command
	 * @param parent parent component which will be listened on
	 * @param r action to be triggered
	 */
	public HoverDetector(Component parent, Callable r) {
		this(parent, r, TIME_BEFORE_TRIGGER);
	}
	/**
	 * Create a delay before a MouseEvent triggers a command
	 * @param parent parent component which will be listened on
	 * @param r action to be triggered
	 * @param time delay for trigger
	 */
	public HoverDetector(Component parent, Callable r, int time) {
		owner = parent;
		command = r;
		triggerTime = time;

		owner.addMouseListener(this);
		owner.addMouseMotionListener(this);

		t = new Timer(triggerTime, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					Object obj = command.call();
					if (obj != null)
						handleObject(obj);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		});
		// The timer fires once per start, so the command runs once per hover rather than every
		// triggerTime ms while the mouse stays inside.
		t.setRepeats(false);
	}

	/**
	 * Only a Window result gets handled. It is hidden and disposed when it loses focus, and the
	 * detector is re-armed only if the mouse has left the owner.
	 */
	protected void handleObject(Object obj) {
		if (!(obj instanceof Window))
			return;

		Window w = ((Window) obj);
		w.addWindowFocusListener(new WindowFocusListener() {
			@Override
			public void windowLostFocus(WindowEvent e) {
				w.setVisible(false);
				w.dispose();

				if (owner.isVisible() && owner.getMousePosition() == null)
					// the mouse is no longer over the owner, so allow the detector to fire again
					reset();
			}

			@Override
			public void windowGainedFocus(WindowEvent e) {
			}

		});
	}

	public void remove() {
		owner.removeMouseListener(this);
		owner.removeMouseMotionListener(this);
	}

	public void reset() {
		triggered = false;
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		// triggered stays true after the timer starts until an exit outside the owner or reset(),
		// so re-entering cannot queue the command again.
		if (triggered)
			return;

		triggered = true;
		t.start();
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		// Restarting on each move delays firing until the mouse has rested for triggerTime ms; 500
		// ms with the short constructor.
		if (t.isRunning())
			t.restart();
	}

	@Override
	public void mouseExited(MouseEvent e) {
		if (t.isRunning()) {
			t.stop();
		}

		// An exit whose point still lies within the owner's bounds leaves triggered set, so the
		// next enter does not start the timer.
		if (!owner.contains(e.getPoint())) {
			triggered = false;
		}
	}
}
