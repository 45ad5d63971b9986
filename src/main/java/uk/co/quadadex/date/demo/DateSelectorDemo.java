/*
 * Demonstrates the single date selector by keeping one mutable date that the embedded panel, the
 * hover popup and the modal dialog all update. Each path writes the chosen date into selectedDate,
 * logs it as an ISO date through displayMessage and pushes it into the embedded selector, so that
 * all views agree. Selectors are given immutable DateTime copies of the date, built with its own
 * chronology.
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
import org.joda.time.MutableDateTime;
import org.joda.time.format.ISODateTimeFormat;

import uk.co.quadadex.date.AbstractDateSelector;
import uk.co.quadadex.date.DateSelector;

/**
 * A demonstration panel for the Date selector
 * 
 */
public class DateSelectorDemo extends AbstractSelectorDemo {
	 private static final long serialVersionUID = 6306653208309519528L;
	/**
	 * Shared selection, created in initObject so that it exists before the panel and popup are
	 * built.
	 */
	protected MutableDateTime selectedDate;
	
	/**
	 * Shows the demo in a frame that exits the program when closed; setVisible on a JFrame does
	 * not wait for the frame to close, so the returned date is the value held when the frame
	 * appears.
	 */
	public static DateTime show(final DateSelectorDemo panel) {
		JFrame dlg = new JFrame("Date Selection Test");
		dlg.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		dlg.add(panel);
		dlg.pack();
		
		panel.embeddedPanel.requestFocus();
		
		// Centre the dialog
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Dimension screenSize = toolkit.getScreenSize();
		Dimension d = dlg.getSize();
		// Centres the frame: a 1920 by 1080 screen and a 400 by 600 frame give a top-left corner
		// at 760, 240.
		dlg.setLocation((screenSize.width - d.width) / 2, (screenSize.height - d.height) / 2);
		
		dlg.setVisible(true);
		return panel.selectedDate.toDateTime(panel.selectedDate.getChronology());
	}

	@Override
	protected void initObject() {
		selectedDate = new MutableDateTime();
	}

	@Override
	protected AbstractDateSelector createEmbeddedPanel() {
		DateSelector panel = new DateSelector(selectedDate.toDateTime(selectedDate.getChronology()), false);
		panel.requestFocusInWindow();

		panel.addDateChangedListener(new ChangeListener() {
			@Override
			public void stateChanged(final ChangeEvent e) {
				// Reads the field embeddedPanel rather than the local panel; the field is assigned
				// only after this method returns, so this relies on no change event arriving
				// before then.
				selectedDate.setMillis(((DateSelector)embeddedPanel).getSelectedDate().getMillis());
				String msg = new StringBuilder("Embedded Panel: Date changed to ").append(ISODateTimeFormat.date().print(selectedDate)).toString();
				displayMessage(msg);
			}
		});
		return panel;
	}
	
	@Override
	protected void createHoverOnPopup() {
		// The popup is given the mutable date itself rather than a copy.
		DateSelector.setPopupOnHoverForComponent(hoverLbl, selectedDate, new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// set the selected date from the event sent by the date selector
				selectedDate.setMillis(((DateSelector)e.getSource()).getSelectedDate().getMillis());
				String msg = new StringBuilder("Hover Panel: Date changed to ").append(ISODateTimeFormat.date().print(selectedDate)).toString();
				displayMessage(msg);
				// ... and then input into the embedded date selector
				((DateSelector)embeddedPanel).setSelectedDate(selectedDate.toDateTime(selectedDate.getChronology()));
			}
		});
	}
	

  @Override
  protected void showSelectorDialog() {
    // The dialog selector starts from a copy of the current date and takes the demo's current
    // display options and font.
    DateSelector dts = new DateSelector(selectedDate.toDateTime(selectedDate.getChronology()), true);
    dts.setShowWeekNums(showWeekNumbers);
    dts.setShowDayNames(showDayNames);
    dts.setShowSurroundingDays(showOtherDays);
    dts.setFont(font);

    DateTime d = DateSelector.show(dateBtn, "Select Date", dts);
    if (d != null) {
      // setDate replaces only the date fields and keeps selectedDate's time of day, unlike the
      // setMillis calls on the other paths; a null result leaves the selection and log unchanged.
      selectedDate.setDate(d.getMillis());
      String msg =
          new StringBuilder("Dialog Panel: Date changed to ").append(
              ISODateTimeFormat.date().print(selectedDate)).toString();
      displayMessage(msg);
      // update the embedded panel to show the new date
      ((DateSelector) embeddedPanel).setSelectedDate(d);
    }
  }

	@SuppressWarnings("nls")
	public static void main(String[] args) {
		try {
			// Set before the demo is built so that its components use the system look and feel; on
			// failure the default look and feel stays.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			// not important if cannot set system look and feel
		}

		DateSelectorDemo cp = new DateSelectorDemo();
		show(cp);
	}
}
