/*
 * Works both selector demos through each of their three ways to choose a day. It checks the
 * message each choice logs and the selection the demo stores, then the message list's limit. It
 * also checks that the applet's init builds one date demo.
 */
package uk.co.quadadex.date.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BiFunction;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.joda.time.LocalDate;
import org.junit.Test;

import uk.co.quadadex.date.GuiTest;

public class DemoTest extends GuiTest
{
  private static List<Object> messages(AbstractSelectorDemo demo)
  {
    // The first JList in the demo holds the logged messages.
    ListModel<?> m = all(demo, JList.class).get(0).getModel();
    List<Object> list = new ArrayList<Object>();
    for (int i = 0; i < m.getSize(); i++) list.add(m.getElementAt(i));
    return list;
  }

  /** Chooses a day in the embedded panel, in the dialog behind the button and in the hover popup. */
  private static void chooseEverywhere(AbstractSelectorDemo demo, BiFunction<String, LocalDate, String> message,
      Callable<LocalDate> selected, boolean popupHasOk) throws Exception
  {
    show(demo);
    String[] sources = {"Embedded", "Dialog", "Hover"};
    int[] days = {5, 9, 13};
    for (int i = 0; i < sources.length; i++) {
      int n = days[i];
      if (i == 0) {
        run(() -> day(demo.embeddedPanel, n).doClick());
      } else {
        // The click is left to a later event-thread task, so the test thread stays free to find
        // and close the dialog it opens.
        if (i == 1) SwingUtilities.invokeLater(demo.dateBtn::doClick);
        else mouse(demo.hoverLbl, MouseEvent.MOUSE_ENTERED, 5, 5);
        // Both the dialog and the hover popup are found as a JDialog.
        JDialog d = showing(JDialog.class);
        boolean ok = i == 1 || popupHasOk;
        run(() -> {
          day(d, n).doClick();
          if (ok) button(d, "OK").doClick();
        });
      }
      // The expected date has the same month and year as the demo's current selection, with day n.
      LocalDate expected = call(selected).withDayOfMonth(n);
      String msg = message.apply(sources[i], expected);
      eventually(true, () -> messages(demo).contains(msg));
      assertEquals(expected, call(selected));
    }

    run(() -> {
      // Ten messages leave the newest eight, m2 to m9, oldest first.
      for (int i = 0; i < 10; i++) demo.displayMessage("m" + i);
      List<Object> kept = messages(demo);
      assertEquals(8, kept.size());
      assertEquals("m2", kept.get(0));
      assertEquals("m9", kept.get(7));
    });
  }

  @Test
  public void dateDemoTakesDaysFromEverySelector() throws Exception
  {
    DateSelectorDemo demo = call(DateSelectorDemo::new);
    chooseEverywhere(demo, (src, d) -> src + " Panel: Date changed to " + d,
        () -> demo.selectedDate.toDateTime().toLocalDate(), false);
  }

  @Test
  public void intervalDemoTakesDaysFromEverySelector() throws Exception
  {
    IntervalSelectorDemo demo = call(IntervalSelectorDemo::new);
    chooseEverywhere(demo, (src, d) -> src + " Panel: Date range changed to " + d + " - " + d,
        () -> {
          // The interval demo's selection is one whole day.
          assertEquals(1, demo.selectedDate.toDuration().getStandardDays());
          return demo.selectedDate.getStart().toLocalDate();
        }, true);
  }

  @Test
  public void appletInitBuildsTheDemo() throws Exception
  {
    // init runs on the test thread, as in DateAppletViewer; only the check reads on the event
    // thread.
    DateApplet applet = new DateApplet();
    applet.init();
    assertTrue(call(() -> all(applet.getContentPane(), DateSelectorDemo.class).size() == 1));
  }
}
