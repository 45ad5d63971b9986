/*
 * Drives a real DateSelector through the GuiTest helpers: each test builds one embedded in a
 * frame, as a dialog or as a popup, works it with clicks, posted keys or setter calls, and checks
 * the selected date, the listeners that fire and the grid's labels. Checks inside run see the
 * state right after the handlers ran, while later effects are awaited with eventually. Blocking
 * show calls start through invokeLater and return their result through a CompletableFuture, which
 * leaves the test thread free to close the dialog.
 */
package uk.co.quadadex.date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;
import org.junit.Test;

public class DateSelectorTest extends GuiTest
{
  /**
   * Midnight at the start of the day in the default zone; Joda months run from 1, so 12 is
   * December.
   */
  private static DateTime date(int y, int m, int d)
  {
    return new DateTime(y, m, d, 0, 0);
  }

  /**
   * Built on the event thread, as Swing needs, and shown in a packed frame of its own before it is
   * returned.
   */
  private DateSelector embedded(DateTime d) throws Exception
  {
    DateSelector s = call(() -> new DateSelector(d, false));
    show(s);
    return s;
  }

  /**
   * Index 0 is the month combo and 1 the year combo, in the tree order that all returns.
   */
  private static JComboBox<?> combo(DateSelector s, int i)
  {
    return all(s, JComboBox.class).get(i);
  }

  /**
   * With all four grid parts shown, the second-last child, index 2 of 4, is the column of
   * week-number labels.
   */
  private static List<String> weeks(DateSelector s)
  {
    Container cal = calendar(s);
    return texts(cal.getComponent(cal.getComponentCount() - 2));
  }

  @Test
  public void dayClickSelectsAtOnceAndNotifiesAfterTheDelay() throws Exception
  {
    DateSelector s = embedded(date(2026, 12, 17));
    List<Object> days = new CopyOnWriteArrayList<Object>();
    AtomicInteger changes = new AtomicInteger();
    // Within one event-thread task the date and the button states change at once, while the day
    // action has not yet been delivered.
    run(() -> {
      s.addDayActionListener(e -> days.add(e.getSource()));
      s.addDateChangedListener(e -> changes.incrementAndGet());
      day(s, 5).doClick();
      assertEquals(date(2026, 12, 5), s.getSelectedDate());
      assertTrue(day(s, 5).isSelected());
      assertFalse(day(s, 17).isSelected());
      assertTrue(days.isEmpty());
    });
    // One date change and one day action follow later; the action's source is the clicked day
    // button itself.
    eventually(1, changes::get);
    assertEquals(1, days.size());
    assertSame(call(() -> day(s, 5)), days.get(0));
  }

  @Test
  public void keysMoveByDayWeekMonthAndYear() throws Exception
  {
    DateSelector s = embedded(date(2026, 12, 30));
    // A click leaves the focus on the day, as for a user.
    click(call(() -> day(s, 30)), 0);
    eventually(true, () -> day(s, 30).hasFocus());
    // Right and Left move a day, Down and Up a week (30 December to 6 January), Page Down and Up a
    // month, and End and Home a year; the last Down leaves January 2027 for the combo checks.
    Object[][] steps = {
        {KeyEvent.VK_RIGHT, date(2026, 12, 31)}, {KeyEvent.VK_LEFT, date(2026, 12, 30)},
        {KeyEvent.VK_DOWN, date(2027, 1, 6)}, {KeyEvent.VK_UP, date(2026, 12, 30)},
        {KeyEvent.VK_PAGE_DOWN, date(2027, 1, 30)}, {KeyEvent.VK_PAGE_UP, date(2026, 12, 30)},
        {KeyEvent.VK_END, date(2027, 12, 30)}, {KeyEvent.VK_HOME, date(2026, 12, 30)},
        {KeyEvent.VK_DOWN, date(2027, 1, 6)}};
    for (Object[] step : steps) {
      key(s, (Integer)step[0], 0);
      // Each step starts from the date the previous one left, so it must have landed before the
      // next key is sent.
      eventually(step[1], s::getSelectedDate);
    }
    assertEquals("January", call(() -> combo(s, 0).getSelectedItem()));
    assertEquals(2027, call(() -> combo(s, 1).getSelectedItem()));
    assertTrue(call(() -> day(s, 6).isSelected()));

    // A second press of the same key within 100 ms and without a release is a key repeat that
    // is held back: one step only.
    run(() -> {
      for (int i = 0; i < 2; i++) {
        s.getToolkit().getSystemEventQueue().postEvent(new KeyEvent(day(s, 6), KeyEvent.KEY_PRESSED,
            0, 0, KeyEvent.VK_PAGE_DOWN, KeyEvent.CHAR_UNDEFINED));
      }
    });
    // This empty task queues behind both posted presses, so it returns only once they have been
    // handled.
    run(() -> {});
    // From 6 January one Page Down gives 6 February; two would have given 6 March.
    assertEquals(date(2027, 2, 6), call(s::getSelectedDate));
  }

  @Test
  public void monthButtonsAndCombosMoveTheDate() throws Exception
  {
    DateSelector s = embedded(date(2026, 12, 17));
    AtomicInteger changes = new AtomicInteger();
    run(() -> {
      s.addDateChangedListener(e -> changes.incrementAndGet());
      button(s, ">>").doClick();
      assertEquals(date(2027, 1, 17), s.getSelectedDate());
      button(s, "<<").doClick();
      assertEquals(date(2026, 12, 17), s.getSelectedDate());
      combo(s, 0).setSelectedIndex(2);
      assertEquals(date(2026, 3, 17), s.getSelectedDate());
      combo(s, 1).setSelectedItem(2030);
      assertEquals(date(2030, 3, 17), s.getSelectedDate());
      // One change per move: the two buttons and the two combo choices.
      assertEquals(4, changes.get());
      // The list holds 200 years around the first one; choosing one near either end rebuilds the
      // list around it and applies it.
      combo(s, 1).setSelectedItem(2125);
      assertEquals(date(2125, 3, 17), s.getSelectedDate());
      // The rebuilt list starts 100 years before the chosen year: 2125 gives 2025, and 2025 in
      // turn gives 1925.
      assertEquals(2025, combo(s, 1).getItemAt(0));
      combo(s, 1).setSelectedItem(2025);
      assertEquals(date(2025, 3, 17), s.getSelectedDate());
      assertEquals(1925, combo(s, 1).getItemAt(0));
      // Typed text that is no year is not applied.
      JTextField typed = (JTextField)combo(s, 1).getEditor().getEditorComponent();
      int before = changes.get();
      typed.setText("abc");
      typed.postActionEvent();
      assertEquals(date(2025, 3, 17), s.getSelectedDate());
      assertEquals(before, changes.get());
      // The editor now hands back typed text as text; a year typed next still applies.
      typed.setText("2031");
      typed.postActionEvent();
      assertEquals(date(2031, 3, 17), s.getSelectedDate());
    });
  }

  @Test
  public void calendarPlacesDaysUnderTheirWeekdaysWithIsoWeekNumbers() throws Exception
  {
    DateSelector s = embedded(date(2026, 12, 17));
    run(() -> {
      // With both headers shown, the day cells are the fourth part: 42 cells in six rows of seven.
      Container days = (Container)calendar(s).getComponent(3);
      // 1 Dec 2026 is a Tuesday, the second column; a whole row of November stands above it.
      int first = Arrays.asList(days.getComponents()).indexOf(day(s, 1));
      // Seven November cells fill row 0 and Monday 30 November takes index 7, so Tuesday 1
      // December lands at 8.
      assertEquals(8, first);
      assertEquals("23", ((JLabel)days.getComponent(0)).getText());
      // Index 41 is Sunday 3 January 2027: 31 December sits at 8 + 30 = 38, then 1, 2 and 3
      // January follow.
      assertEquals("3", ((JLabel)days.getComponent(41)).getText());
      // 23 November 2026 falls in ISO week 48, and 2026, which starts on a Thursday, has 53 weeks,
      // so the rows run 48 to 53.
      assertEquals(Arrays.asList("48", "49", "50", "51", "52", "53"), weeks(s));

      s.setShowSurroundingDays(false);
      // Hidden surrounding days leave their cells blank, and row 0, which is all November, loses
      // its week number too.
      assertEquals("", ((JLabel)days.getComponent(0)).getText());
      assertEquals("", ((JLabel)days.getComponent(41)).getText());
      assertEquals("", weeks(s).get(0));

      s.setShowSurroundingDays(true);
      s.setShowWeekNums(false);
      // The grid has four parts with both headers, two without week numbers and one without
      // either.
      assertEquals(2, calendar(s).getComponentCount());
      s.setShowDayNames(false);
      assertEquals(1, calendar(s).getComponentCount());
      assertTrue(texts(s).indexOf("Mon") < 0);
      s.setShowWeekNums(true);
      s.setShowDayNames(true);
      assertEquals(4, calendar(s).getComponentCount());

      s.setFont(s.getFont().deriveFont(20f));
      assertEquals(20, day(s, 1).getFont().getSize());
      assertEquals(20, combo(s, 0).getFont().getSize());
      assertEquals(4, calendar(s).getComponentCount());

      // Week numbers wrap at the ends of ISO years, also when the date lies near a year's end.
      Object[][] cases = {
          {date(2021, 1, 20), 0, "53"}, {date(2026, 12, 17), 5, "53"}, {date(2028, 1, 30), 0, "52"},
          {date(2028, 1, 1), 0, "52"}, {date(2028, 1, 1), 1, "1"}, {date(2025, 12, 29), 0, "48"}};
      // In January 2021 row 0 runs from 28 December 2020, week 53 of 2020. 1 January 2028 is a
      // Saturday, so row 0 is week 52 of 2027 and row 1, from 3 January, is week 1. 29 December
      // 2025 lies in week 1 of 2026, yet its grid's row 0, from 24 November, is week 48.
      for (Object[] c : cases) {
        s.setSelectedDate((DateTime)c[0]);
        assertEquals(c[0] + " row " + c[1], c[2], weeks(s).get((Integer)c[1]));
      }
    });
  }

  @Test
  public void okCancelButtonsFollowTheSetting() throws Exception
  {
    DateSelector s = embedded(date(2026, 12, 17));
    run(() -> {
      assertNull(button(s, "OK"));
      s.setShowOkCancelPanel(true);
      assertNotNull(button(s, "OK"));
      assertNotNull(button(s, "Cancel"));
      s.setShowOkCancelPanel(false);
      assertNull(button(s, "OK"));
      assertNull(button(s, "Cancel"));
    });
    // Enter follows the setting too: it is OK while the buttons show and does nothing otherwise.
    for (boolean ok : new boolean[] {true, false}) {
      // The constructor gets the opposite flag, so the outcome shows that the later setter
      // decides.
      DateSelector t = call(() -> new DateSelector(date(2026, 12, 17), !ok));
      run(() -> t.setShowOkCancelPanel(ok));
      CompletableFuture<DateTime> result = new CompletableFuture<DateTime>();
      // show returns only once the dialog closes, so it runs as a later event-thread task and its
      // date comes back through the future.
      SwingUtilities.invokeLater(() -> result.complete(DateSelector.show(null, "Pick", t)));
      JDialog d = showing(JDialog.class);
      run(() -> day(d, 3).doClick());
      key(d, KeyEvent.VK_ENTER, 0);
      if (ok) assertEquals(date(2026, 12, 3), result.get(5, TimeUnit.SECONDS));
      else assertTrue(call(d::isShowing));
    }
  }

  @Test
  public void showReturnsTheChosenDateOnOkAndNullOnCancel() throws Exception
  {
    // Each way of closing the dialog after day 3 was clicked, and the date it returns.
    Object[][] closes = {{"OK", date(2026, 12, 3)}, {KeyEvent.VK_ENTER, date(2026, 12, 3)},
        {"Cancel", null}, {KeyEvent.VK_ESCAPE, null}};
    for (Object[] close : closes) {
      CompletableFuture<DateTime> result = new CompletableFuture<DateTime>();
      SwingUtilities.invokeLater(() -> result.complete(DateSelector.show(null, "Pick", date(2026, 12, 17))));
      JDialog d = showing(JDialog.class);
      assertEquals("Pick", call(d::getTitle));
      run(() -> day(d, 3).doClick());
      if (close[0] instanceof String) run(() -> button(d, (String)close[0]).doClick());
      else key(d, (Integer)close[0], 0);
      assertEquals(close[1], result.get(5, TimeUnit.SECONDS));
    }
    // The closed dialogs hold back no key repeats in other windows.
    JTextField field = new JTextField(5);
    show(field);
    // This key first waits for the focus to reach the field, so the two presses below go to it.
    key(field, KeyEvent.VK_A, 0);
    AtomicInteger presses = new AtomicInteger();
    run(() -> {
      field.addKeyListener(new KeyAdapter() {
        @Override public void keyPressed(KeyEvent e) { presses.incrementAndGet(); }
      });
      for (int i = 0; i < 2; i++) {
        field.getToolkit().getSystemEventQueue().postEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED,
            0, 0, KeyEvent.VK_A, KeyEvent.CHAR_UNDEFINED));
      }
    });
    run(() -> {});
    assertEquals(2, presses.get());
  }

  @Test
  public void popupFiresOnADayClickAndClosesOnEscape() throws Exception
  {
    JFrame f = show(new JLabel("owner"));
    List<ActionEvent> events = new CopyOnWriteArrayList<ActionEvent>();
    DateSelector.PopupDateSelector p = call(() -> DateSelector.createPopup(f.getContentPane(), date(2026, 12, 17)));
    run(() -> {
      p.addActionListener(events::add);
      day(p, 9).doClick();
    });
    // One day click both fires the action and closes the popup; the source is the inner selector,
    // which carries the clicked date.
    eventually(false, p::isShowing);
    assertEquals(1, events.size());
    assertSame(call(p::getSelector), events.get(0).getSource());
    assertEquals(date(2026, 12, 9), ((DateSelector)events.get(0).getSource()).getSelectedDate());

    DateSelector.PopupDateSelector q = call(() -> DateSelector.createPopup(f.getContentPane(), date(2026, 12, 17)));
    run(() -> q.addActionListener(events::add));
    // Escape closes this popup without firing, so the count stays at one.
    key(q, KeyEvent.VK_ESCAPE, 0);
    eventually(false, q::isShowing);
    assertEquals(1, events.size());
  }

  @Test
  public void hoverOpensAPopupUntilRemoved() throws Exception
  {
    JLabel owner = new JLabel("hover here");
    show(owner);
    List<DateTime> chosen = new CopyOnWriteArrayList<DateTime>();
    MutableDateTime dt = new MutableDateTime(2026, 12, 17, 0, 0, 0, 0);
    DateSelector.setPopupOnHoverForComponent(owner, dt,
        e -> chosen.add(((DateSelector)e.getSource()).getSelectedDate()));
    // The enter goes straight to the label; showing then waits up to 5 s for the popup that the
    // hover opens.
    mouse(owner, MouseEvent.MOUSE_ENTERED, 5, 5);
    DateSelector.PopupDateSelector p = showing(DateSelector.PopupDateSelector.class);
    run(() -> day(p, 11).doClick());
    eventually(1, chosen::size);
    assertEquals(date(2026, 12, 11), chosen.get(0));

    DateSelector.removePopupOnHoverFromComponent(owner);
    // The exit lies outside the label and 900 ms follow the re-entry, so a hover still attached
    // would have had time to open a popup.
    mouse(owner, MouseEvent.MOUSE_EXITED, -1, -1);
    mouse(owner, MouseEvent.MOUSE_ENTERED, 5, 5);
    Thread.sleep(900);
    assertNull(shown(DateSelector.PopupDateSelector.class));
  }
}
