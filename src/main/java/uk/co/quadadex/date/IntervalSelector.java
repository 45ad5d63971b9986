/*
 * Calendar panel that selects a range of whole days and returns it as a Joda Interval whose end is
 * exclusive. baseDate and movingDate hold the two inclusive end days, in either order.
 * getSelectedDate orders them and adds one day to the later one, while the constructors and
 * setters that take an Interval convert back by subtracting a day from its end. Static helpers
 * show the panel in a popup or a titled dialog, and HoverAction opens a popup from a shared
 * MutableInterval.
 */
package uk.co.quadadex.date;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.swing.InputMap;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.MutableInterval;

public class IntervalSelector extends AbstractDateSelector<Interval>
{
  private static final long serialVersionUID = -2408963551442047759L;

  public static class PopupIntervalSelector extends AbstractPopupSelector<IntervalSelector, Interval>
  {
	private static final long serialVersionUID = -5812051277389233706L;

	public PopupIntervalSelector(Component parent, IntervalSelector pane)
    {
      super(parent, pane);
    }

    @Override
    public IntervalSelector getSelector()
    {
      return panel;
    }

    @Override
    public Interval getSelectedDate()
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
  public static void setPopupOnHoverForComponent(Component owner, final MutableInterval dt, ActionListener l)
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

  public static PopupIntervalSelector createPopup(Component owner, Interval interval)
  {
    // Passing true keeps the OK/Cancel row, so a day click does not close the popup, and the OK
    // button or Enter commits the range.
    IntervalSelector panel = new IntervalSelector(interval, true);
    return createPopup(owner, panel);
  }

  public static PopupIntervalSelector createPopup(Component owner, IntervalSelector panel)
  {
	  return new PopupIntervalSelector(owner, panel);
  }

  public static Interval show(Component owner, String title, Interval now)
  {
	  IntervalSelector panel = new IntervalSelector(now, true);
	  return show(owner, title, panel);
  }
  
  public static Interval show(Component owner, String title, IntervalSelector panel)
  {
	  JDialog dlg = AbstractDateSelector.createDialog(owner, title, panel);
	  dlg.setVisible(true);
      return panel.getSelectedDate();
  }

  public IntervalSelector(Interval interval, boolean includeOkCancel)
  {
	  // The interval end is exclusive, so one day is taken off to get the last included day. For
	  // example, 1 Mar 00:00 to 4 Mar 00:00 starts the panel on 1 Mar through 3 Mar.
	  this(interval.getStart(), interval.getEnd().minusDays(1), includeOkCancel);
  }

  public IntervalSelector(Interval interval, boolean includeOkCancel, Locale loc)
  {
	  this(interval.getStart(), interval.getEnd().minusDays(1), includeOkCancel, loc);
  }
  
  public IntervalSelector(DateTime base, DateTime end, boolean includeOkCancel)
  {
    this(base, end, includeOkCancel, null);
  }

  public IntervalSelector(DateTime base, DateTime end, boolean includeOkCancel, Locale loc)
  {
    super(base, end, includeOkCancel, loc);
    initKeyActions();
  }

  /**
   * extends superclass to also bind the navigation keys with Shift held
   */
  @Override
  protected void initKeyActions()
  {
    super.initKeyActions();
    // Shift plus each navigation key is mapped to the day, week, month and year step action names
    // given by the superclass constants.
    InputMap imap = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

    imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.SHIFT_DOWN_MASK), ACTION_NAME_DAY_DEC);
    imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK), ACTION_NAME_DAY_INC);
    imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.SHIFT_DOWN_MASK), ACTION_NAME_WEEK_DEC);
    imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.SHIFT_DOWN_MASK), ACTION_NAME_WEEK_INC);
    imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, InputEvent.SHIFT_DOWN_MASK), ACTION_NAME_MONTH_DEC);
    imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, InputEvent.SHIFT_DOWN_MASK), ACTION_NAME_MONTH_INC);
    imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, InputEvent.SHIFT_DOWN_MASK), ACTION_NAME_YEAR_DEC);
    imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, InputEvent.SHIFT_DOWN_MASK), ACTION_NAME_YEAR_INC);
  }

  @Override
  public Interval getSelectedDate()
  {
    if (baseDate == null)
      return null;
    DateMidnight bm = baseDate.toDateTime(chronology).toDateMidnight();
    DateMidnight mm = movingDate.toDateTime(chronology).toDateMidnight();
    // Whichever end is earlier becomes the start, and the later end gains a day to make it
    // exclusive. A base of 10 Mar and a moving date of 7 Mar give 7 Mar to 11 Mar. Equal days fall
    // to the else branch and give a one-day interval.
    if (bm.isBefore(mm))
      return new Interval(bm, mm.plusDays(1));
    else
      return new Interval(mm, bm.plusDays(1));
  }

  @Override
  public void setSelectedDate(Interval date)
  {
    // Unlike in the single-date selector, a null value is rejected here rather than ignored.
    if (date == null)
      throw new IllegalArgumentException("The date cannot be null");
    baseDate = date.getStart().toDateMidnight().toMutableDateTime(chronology);
    // The end is truncated to midnight before a day is removed, so an end of 4 Mar 12:00 gives a
    // last day of 3 Mar, and the part of 4 Mar is dropped.
    movingDate = date.getEnd().toDateMidnight().minusDays(1).toMutableDateTime(chronology);
    super.updateOnSettingSelectedDate();
  }

  public void setSelectedDate(DateTime base, DateTime end)
  {
    if (base == null)
      throw new IllegalArgumentException("The base date cannot be null");
    if (end == null)
      throw new IllegalArgumentException("The end date cannot be null");
    // Both arguments are taken as inclusive days, so no day is removed from end.
    baseDate = base.toDateMidnight().toMutableDateTime(chronology);
    movingDate = end.toDateMidnight().toMutableDateTime(chronology);
    super.updateOnSettingSelectedDate();
  }

  private static class HoverAction implements Callable
  {
    private MutableInterval date;
    private ActionListener listener;
    private Component owner;

    HoverAction(Component o, MutableInterval dt, ActionListener l)
    {
      owner = o;
      date = dt;
      listener = l;
    }

    @Override
    public Object call()
    {
      // Copies the shared MutableInterval at hover time, so the popup opens on its current value.
      PopupIntervalSelector dlg = createPopup(owner, date.toInterval());
      dlg.addActionListener(listener);
      dlg.setVisible(true);
      return dlg;
    }
  }
}
