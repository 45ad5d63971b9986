/*
 * Tests IntervalSelector, whose selection has one end that stays put and one that moves. A plain
 * click or key gives a one-day interval, Shift moves only the moving end, and the grid shows the
 * moving end's month. Intervals are compared as whole days, from midnight to the midnight after
 * the last day. The tests also check the setters' null handling and what the dialog and popup hand
 * back.
 */
package uk.co.quadadex.date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.junit.Test;

public class IntervalSelectorTest extends GuiTest
{
  /** Whole days from the first to the last, both included. */
  private static Interval days(int m1, int d1, int m2, int d2)
  {
    // days(12, 10, 12, 10) runs from 10 December 00:00 to 11 December 00:00, which is one day.
    return new Interval(new DateTime(2026, m1, d1, 0, 0), new DateTime(2026, m2, d2, 0, 0).plusDays(1));
  }

  /**
   * Selected day numbers in tree order, such as "12 13 14 15".
   */
  private static String selectedDays(IntervalSelector s)
  {
    StringBuilder b = new StringBuilder();
    for (AbstractDateSelector.DayButton d : all(s, AbstractDateSelector.DayButton.class)) {
      if (d.isSelected()) b.append(d.getDay()).append(' ');
    }
    return b.toString().trim();
  }

  @Test
  public void shiftMovesOnlyTheMovingEnd() throws Exception
  {
    IntervalSelector s = call(() -> new IntervalSelector(days(12, 10, 12, 10), false));
    show(s);
    // A plain click gives the single day 12, which stays fixed through the Shift steps below.
    run(() -> day(s, 12).doClick());
    assertEquals(days(12, 12, 12, 12), call(s::getSelectedDate));
    // click posts a real press, so Shift reaches the handler, which doClick cannot do.
    click(call(() -> day(s, 15)), InputEvent.SHIFT_DOWN_MASK);
    eventually(days(12, 12, 12, 15), s::getSelectedDate);
    assertEquals("12 13 14 15", call(() -> selectedDays(s)));
    // The moving end may pass the fixed one: the interval still runs from the earlier day.
    click(call(() -> day(s, 8)), InputEvent.SHIFT_DOWN_MASK);
    eventually(days(12, 8, 12, 12), s::getSelectedDate);
    key(s, KeyEvent.VK_LEFT, InputEvent.SHIFT_DOWN_MASK);
    eventually(days(12, 7, 12, 12), s::getSelectedDate);
    // Shift with Down moves the moving end a week, from 7 to 14, past the fixed 12.
    key(s, KeyEvent.VK_DOWN, InputEvent.SHIFT_DOWN_MASK);
    eventually(days(12, 12, 12, 14), s::getSelectedDate);
    // A plain step starts from the moving end, 14, and drops the range.
    key(s, KeyEvent.VK_RIGHT, 0);
    eventually(days(12, 15, 12, 15), s::getSelectedDate);
    assertEquals("15", call(() -> selectedDays(s)));
  }

  @Test
  public void setSelectedDateRoundTripsAndRejectsNull() throws Exception
  {
    IntervalSelector s = call(() -> new IntervalSelector(days(12, 10, 12, 10), false));
    run(() -> {
      s.setSelectedDate(days(11, 20, 12, 5));
      assertEquals(days(11, 20, 12, 5), s.getSelectedDate());
      // The grid shows the moving end's month, selected from its first day.
      assertEquals("1 2 3 4 5", selectedDays(s));
      // Dates with times and in reverse order give the whole days 18 to 20: the times are dropped
      // and the earlier day starts the interval.
      s.setSelectedDate(new DateTime(2026, 12, 20, 15, 30), new DateTime(2026, 12, 18, 9, 0));
      assertEquals(days(12, 18, 12, 20), s.getSelectedDate());
      assertEquals("18 19 20", selectedDays(s));
      DateTime d = new DateTime(2026, 12, 1, 0, 0);
      Runnable[] nulls = {() -> s.setSelectedDate(null), () -> s.setSelectedDate(null, d),
          () -> s.setSelectedDate(d, null)};
      // Each null form throws and leaves the 18 to 20 interval in place.
      for (Runnable r : nulls) {
        try {
          r.run();
          fail("null accepted");
        } catch (IllegalArgumentException expected) {
          assertEquals(days(12, 18, 12, 20), s.getSelectedDate());
        }
      }
    });
  }

  @Test
  public void showReturnsTheIntervalOnOkAndNullOnCancel() throws Exception
  {
    String[] buttons = {"OK", "Cancel"};
    Interval[] expected = {days(12, 3, 12, 3), null};
    // Each dialog opens on 10 to 12 December and gets day 3 clicked; OK then hands back 3 December
    // alone, and Cancel hands back null.
    for (int i = 0; i < buttons.length; i++) {
      CompletableFuture<Interval> result = new CompletableFuture<Interval>();
      SwingUtilities.invokeLater(() -> result.complete(IntervalSelector.show(null, "Range", days(12, 10, 12, 12))));
      JDialog dlg = showing(JDialog.class);
      String b = buttons[i];
      run(() -> {
        day(dlg, 3).doClick();
        button(dlg, b).doClick();
      });
      assertEquals(expected[i], result.get(5, TimeUnit.SECONDS));
    }
  }

  @Test
  public void popupFiresOnOkAndEnter() throws Exception
  {
    JFrame f = show(new JLabel("owner"));
    List<Interval> chosen = new CopyOnWriteArrayList<Interval>();
    for (boolean enter : new boolean[] {false, true}) {
      IntervalSelector.PopupIntervalSelector p =
          call(() -> IntervalSelector.createPopup(f.getContentPane(), days(12, 10, 12, 12)));
      run(() -> {
        p.addActionListener(e -> chosen.add(((IntervalSelector)e.getSource()).getSelectedDate()));
        day(p, 4).doClick();
      });
      // A day click alone leaves the popup open.
      Thread.sleep(700);
      assertTrue(call(p::isShowing));
      // Enter goes to the selector, where the focus must lie for key to send it.
      if (enter) key(p.getSelector(), KeyEvent.VK_ENTER, 0);
      else run(() -> button(p, "OK").doClick());
      eventually(false, p::isShowing);
    }
    // Each popup fires once, with the clicked day alone.
    assertEquals(2, chosen.size());
    assertEquals(days(12, 4, 12, 4), chosen.get(0));
    assertEquals(days(12, 4, 12, 4), chosen.get(1));
  }

  @Test
  public void plainStepsStartFromTheShownMonthOfARangeAcrossMonths() throws Exception
  {
    // 22 Dec 2026 - 2 Jan 2027: the grid shows January 2027, the moving end's month.
    Interval range = new Interval(new DateTime(2026, 12, 22, 0, 0), new DateTime(2027, 1, 3, 0, 0));
    IntervalSelector s = call(() -> new IntervalSelector(range, false));
    show(s);
    // Reads the shown month, counted from 1, and the year, as "1/2027".
    Callable<String> combos = () -> {
      List<JComboBox> c = all(s, JComboBox.class);
      return (c.get(0).getSelectedIndex() + 1) + "/" + c.get(1).getSelectedItem();
    };
    assertEquals("1/2027", call(combos));
    run(() -> s.setFont(s.getFont().deriveFont(16f)));
    // Rebuilding for a new font keeps the shown month.
    assertEquals("1/2027", call(combos));
    // Without Shift, a click, a day step, a month step and a chosen month each give one day in,
    // or a month on from, the shown month.
    Step[] steps = {() -> run(() -> day(s, 5).doClick()), () -> key(s, KeyEvent.VK_RIGHT, 0),
        () -> key(s, KeyEvent.VK_PAGE_DOWN, 0), () -> run(() -> all(s, JComboBox.class).get(0).setSelectedIndex(2))};
    // The range's moving end is 2 January, so Right gives 3 January, Page Down gives 2 February
    // and choosing March gives 2 March, while a click on 5 gives 5 January.
    int[][] expected = {{1, 5}, {1, 3}, {2, 2}, {3, 2}};
    for (int i = 0; i < steps.length; i++) {
      run(() -> {
        s.setSelectedDate(range);
        // The focus is put on a day so the key steps reach the grid.
        day(s, 2).requestFocusInWindow();
      });
      steps[i].run();
      DateTime d = new DateTime(2027, expected[i][0], expected[i][1], 0, 0);
      eventually(new Interval(d, d.plusDays(1)), s::getSelectedDate);
      assertEquals(expected[i][0] + "/2027", call(combos));
    }
  }
}
