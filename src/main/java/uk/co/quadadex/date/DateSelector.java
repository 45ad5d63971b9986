/*
 * Single-date calendar panel backed by a Joda MutableDateTime, with static helpers that show it
 * either in a borderless popup or in a titled dialog. The popup form closes on the first day
 * click. show() builds the panel with an OK/Cancel row and reads the selection once setVisible
 * returns. HoverAction lets a component open a popup seeded from a shared MutableDateTime.
 */
package uk.co.quadadex.date;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.swing.JDialog;

import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;

public class DateSelector extends AbstractDateSelector<DateTime>
{
  private static final long serialVersionUID = -1157816398877047100L;

  public static class PopupDateSelector extends AbstractPopupSelector<DateSelector, DateTime>
  {
	private static final long serialVersionUID = -5818592164102830422L;

	public PopupDateSelector(Component parent, DateSelector pane)
    {
      super(parent, pane);
    }

    @Override
    public DateSelector getSelector()
    {
      return panel;
    }

	@Override
	public DateTime getSelectedDate()
	{
		return panel.getSelectedDate();
	}
  }

  /**
   * @implNote 
   * Adds onhover to component.
   * @param owner
   * @param dt
   * @param l 
   */
  public static void setPopupOnHoverForComponent(Component owner, final MutableDateTime dt, ActionListener l)
  {
    AbstractDateSelector.setPopupOnHoverForComponent(owner,
                                                     new HoverAction(owner, dt, l));
  }

  /**
   * @implNote 
   *  removes onhover from component
   * @param owner
   */
  public static void removePopupOnHoverFromComponent(Component owner)
  {
	  AbstractDateSelector.removePopupOnHoverFromComponent(owner);
  }

  public static PopupDateSelector createPopup(Component owner, DateTime now)
  {
    // Passing false omits the OK/Cancel row, so clicking a day fires the popup's listeners and
    // closes it.
    DateSelector panel = new DateSelector(now, false);
    return createPopup(owner, panel);
  }

  public static PopupDateSelector createPopup(Component owner, DateSelector panel)
  {
	  return new PopupDateSelector(owner, panel);
  }

  public static DateTime show(Component owner, String title, DateTime now)
  {
	  DateSelector panel = new DateSelector(now, true);
	  return show(owner, title, panel);
  }
  
  public static DateTime show(Component owner, String title, DateSelector panel)
  {
	  JDialog dlg = AbstractDateSelector.createDialog(owner, title, panel);
	  dlg.setVisible(true);
      return panel.getSelectedDate();
  }
  
  public DateSelector(DateTime now, boolean includeOkCancel)
  {
	  this(now, includeOkCancel, null);
  }

  public DateSelector(DateTime now, boolean includeOkCancel, Locale loc)
  {
	// The same date is passed as both the base and the end, so the panel starts on a single day.
	super(now, now, includeOkCancel, loc);
    initKeyActions();
  }

  @Override
  public DateTime getSelectedDate()
  {
    if (baseDate == null)
      return null;
    return baseDate.toDateTime(chronology);
  }

  @Override
  public void setSelectedDate(DateTime date)
  {
	// A null date is ignored, and the current selection stays as it was.
	if (date == null)
		return;
	baseDate = date.toMutableDateTime(chronology);
     // Both fields then hold the same MutableDateTime object.
     movingDate = baseDate;
    super.updateOnSettingSelectedDate();
  }

  private static class HoverAction implements Callable
  {
    private MutableDateTime date;
    private ActionListener listener;
    private Component owner;

    HoverAction(Component o, MutableDateTime dt, ActionListener l)
    {
      owner = o;
      date = dt;
      listener = l;
    }

    @Override
    public Object call()
    {
      // Converts the shared mutable date to an immutable DateTime at hover time, so the popup
      // opens on whatever value dt holds at that moment.
      PopupDateSelector dlg = createPopup(owner, date.toDateTime(date.getChronology()));
      dlg.addActionListener(listener);
      dlg.setVisible(true);
      return dlg;
    }
  }
}
