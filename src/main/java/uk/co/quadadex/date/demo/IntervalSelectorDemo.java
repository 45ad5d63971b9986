/*
 * Demonstrates the interval selector in the same way as the date demo, with one mutable interval
 * shared by the embedded panel, the hover popup and the modal dialog. Each path copies the chosen
 * interval into selectedDate, logs it and sends it to the embedded selector. Logged ranges print
 * the start date and the end date minus one day, so the end is treated as exclusive.
 */
package uk.co.quadadex.date.demo;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.MutableInterval;
import org.joda.time.format.ISODateTimeFormat;

import uk.co.quadadex.date.AbstractDateSelector;
import uk.co.quadadex.date.IntervalSelector;

/**
 * A demonstration panel for the IntervalSelector
 * 
 */
public class IntervalSelectorDemo extends AbstractSelectorDemo {
	private static final long serialVersionUID = -385311542972213231L;
	/**
	 * Shared selection, set up in initObject before the selectors are built.
	 */
	protected MutableInterval selectedDate;
	
	public static Interval show(final IntervalSelectorDemo panel) {
		JFrame dlg = new JFrame("Interval Selection Test");
		dlg.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		dlg.add(panel);
		dlg.pack();
		
		panel.embeddedPanel.requestFocus();
		
		// Centre the dialog
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Dimension screenSize = toolkit.getScreenSize();
		Dimension d = dlg.getSize();
		dlg.setLocation((screenSize.width - d.width) / 2, (screenSize.height - d.height) / 2);
		
		dlg.setVisible(true);
		// Returns an immutable copy taken once the frame appears; the frame's close operation
		// exits the program.
		return panel.selectedDate.toInterval();
	}

	@Override
	protected void initObject() {
		DateTime now = new DateTime();
		// Starts as a one-day range from now, so a log line for this range prints the same date on
		// both sides: a start on day 14 and an end on day 15 is shown as 14 - 14.
		selectedDate = new MutableInterval(now, now.plusDays(1));
	}

	@SuppressWarnings("deprecation")
	@Override
	protected AbstractDateSelector createEmbeddedPanel() {
		// Passes a fresh Interval built from the current start and end, so the selector does not
		// share the mutable interval.
		IntervalSelector panel = new IntervalSelector(new Interval(selectedDate.getStart(), selectedDate.getEnd()), false);
		panel.requestFocusInWindow();

		panel.addDateChangedListener(new ChangeListener() {
			@Override
			public void stateChanged(final ChangeEvent e) {
				// As in the date demo, this reads the embeddedPanel field, which is set only after
				// this method returns.
				selectedDate.setInterval(((IntervalSelector)embeddedPanel).getSelectedDate());
				// The end is shown one day earlier: an end that falls on day 15 is logged as day
				// 14.
				String msg = new StringBuilder("Embedded Panel: Date range changed to ").append(ISODateTimeFormat.date().print(selectedDate.getStart())).append(" - ").append(ISODateTimeFormat.date().print(selectedDate.getEnd().minusDays(1))).toString();
				displayMessage(msg);
			}
		});
		return panel;
	}
	
	@Override
	protected void createHoverOnPopup() {
		// The popup receives the mutable interval itself, and the listener copies the popup's
		// choice into it with setInterval.
		IntervalSelector.setPopupOnHoverForComponent(hoverLbl, selectedDate, new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// set the selected date from the event sent by the date selector
				selectedDate.setInterval(((IntervalSelector)e.getSource()).getSelectedDate());
				String msg = new StringBuilder("Hover Panel: Date range changed to ").append(ISODateTimeFormat.date().print(selectedDate.getStart())).append(" - ").append(ISODateTimeFormat.date().print(selectedDate.getEnd().minusDays(1))).toString();
				displayMessage(msg);
				// ... and then input into the embedded date selector
				((IntervalSelector)embeddedPanel).setSelectedDate(selectedDate.toInterval());
			}
		});
	}
	
  @Override
  protected void showSelectorDialog() {
    // A new modal selector starts from a copy of the current interval and takes the demo's current
    // display options and font.
    IntervalSelector dts = new IntervalSelector(selectedDate.toInterval(), true);
    dts.setShowWeekNums(showWeekNumbers);
    dts.setShowDayNames(showDayNames);
    dts.setShowSurroundingDays(showOtherDays);
    dts.setFont(font);

    Interval d = IntervalSelector.show(dateBtn, "Select Date", dts);
    if (d != null) {
      // A null result leaves the selection and log unchanged; otherwise the result replaces both
      // ends of selectedDate and is also sent as is to the embedded selector.
      selectedDate.setInterval(d);
      String msg =
          new StringBuilder("Dialog Panel: Date range changed to ").append(
              ISODateTimeFormat.date().print(selectedDate.getStart())).append(" - ").append(
              ISODateTimeFormat.date().print(selectedDate.getEnd().minusDays(1))).toString();
      displayMessage(msg);
      // update the embedded panel to show the new date
      ((IntervalSelector) embeddedPanel).setSelectedDate(d);
    }
  }

	@SuppressWarnings("nls")
	public static void main(String[] args) {
		try {
			// Set before the demo is built so that its components use the system look and feel; on
			// failure the default stays.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			// not important if cannot set system look and feel
		}

		IntervalSelectorDemo cp = new IntervalSelectorDemo();
		show(cp);
	}
}
