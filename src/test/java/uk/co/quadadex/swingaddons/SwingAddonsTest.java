/*
 * Checks VariableGridLayout's sizes, placement and argument checks, SelectableLineBorder's insets
 * and HoverDetector's timing, each on bare components with no window shown.
 */
package uk.co.quadadex.swingaddons;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.junit.Test;

import uk.co.quadadex.date.GuiTest;
import uk.co.quadadex.swingaddons.SelectableLineBorder.Side;

public class SwingAddonsTest extends GuiTest
{
  /**
   * The minimum size is half the preferred size, so minimum sizes come out halved.
   */
  private static JPanel cell(int w, int h)
  {
    JPanel p = new JPanel();
    p.setPreferredSize(new Dimension(w, h));
    p.setMinimumSize(new Dimension(w / 2, h / 2));
    return p;
  }

  @Test
  public void gridSizesEachColumnAndRowByItsLargestCell()
  {
    // Two rows, so four cells make two columns; insets 1 top, 2 left, 3 bottom, 4 right.
    JPanel p = new JPanel(new VariableGridLayout(2, 0, 5, 3));
    p.setBorder(new EmptyBorder(1, 2, 3, 4));
    p.add(cell(10, 20));
    p.add(cell(30, 6));
    p.add(cell(20, 8));
    p.add(cell(6, 12));
    // Cells fill rows first. Column widths are max(10, 20) = 20 and max(30, 6) = 30, and row
    // heights are max(20, 6) = 20 and max(8, 12) = 12, plus gaps of 5 and 3 and the insets.
    assertEquals(new Dimension(2 + 20 + 5 + 30 + 4, 1 + 20 + 3 + 12 + 3), p.getPreferredSize());
    assertEquals(new Dimension(2 + 10 + 5 + 15 + 4, 1 + 10 + 3 + 6 + 3), p.getMinimumSize());

    // Twice the preferred free space: every cell is scaled by two.
    p.setSize(2 + 100 + 5 + 4, 1 + 64 + 3 + 3);
    p.doLayout();
    assertEquals(new Rectangle(2, 1, 40, 40), p.getComponent(0).getBounds());
    assertEquals(new Rectangle(47, 1, 60, 40), p.getComponent(1).getBounds());
    assertEquals(new Rectangle(2, 44, 40, 24), p.getComponent(2).getBounds());
    assertEquals(new Rectangle(47, 44, 60, 24), p.getComponent(3).getBounds());

    // With the rows left open, three columns take seven cells in three rows.
    JPanel q = new JPanel(new VariableGridLayout(0, 3));
    for (int i = 0; i < 7; i++) q.add(cell(10, 10));
    // Seven cells in three columns need three rows.
    assertEquals(new Dimension(30, 30), q.getPreferredSize());

    // Right to left mirrors the left-to-right columns at 0, 15 and 40.
    JPanel rtl = new JPanel(new VariableGridLayout(1, 0, 5, 0));
    rtl.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
    // Left to right, the columns start at 0, 15 and 40 in a width of 70; mirrored, x is 70 - x -
    // width, which gives 60, 35 and 0.
    int[] widths = {10, 20, 30}, xs = {60, 35, 0};
    for (int w : widths) rtl.add(cell(w, 10));
    rtl.setSize(rtl.getPreferredSize());
    rtl.doLayout();
    for (int i = 0; i < widths.length; i++) {
      assertEquals(new Rectangle(xs[i], 0, widths[i], 10), rtl.getComponent(i).getBounds());
    }
  }

  @Test
  public void gridRejectsZeroRowsAndColumns()
  {
    VariableGridLayout l = new VariableGridLayout(0, 2);
    Runnable[] bad = {() -> new VariableGridLayout(0, 0), () -> l.setColumns(0)};
    for (Runnable r : bad) {
      try {
        r.run();
        throw new AssertionError("accepted");
      } catch (IllegalArgumentException expected) {
        // Rejected input leaves the layout as it was, with its two columns.
        assertEquals(2, l.getColumns());
      }
    }
  }

  @Test
  public void borderHasInsetsOnlyOnItsSides()
  {
    SelectableLineBorder b = new SelectableLineBorder(EnumSet.of(Side.LEFT, Side.BOTTOM), Color.BLACK, 3);
    assertEquals(new Insets(0, 3, 3, 0), b.getBorderInsets(null));
    assertEquals(new Insets(0, 3, 3, 0), b.getBorderInsets(null, new Insets(9, 9, 9, 9)));
    // One side alone gives a thickness of 1 on that side.
    assertEquals(new Insets(0, 0, 0, 1), new SelectableLineBorder(Side.RIGHT, Color.BLACK).getBorderInsets(null));
  }

  @Test
  public void hoverFiresOnceAfterTheMouseRestsAndAgainOnlyAfterLeaving() throws Exception
  {
    JLabel owner = new JLabel();
    owner.setSize(50, 20);
    AtomicInteger calls = new AtomicInteger();
    new HoverDetector(owner, () -> { calls.incrementAndGet(); return null; }, 500);

    mouse(owner, MouseEvent.MOUSE_ENTERED, 5, 5);
    Thread.sleep(250);
    mouse(owner, MouseEvent.MOUSE_MOVED, 6, 5);
    Thread.sleep(350);
    // 600 ms after entering, but only 350 ms after the move that restarted the delay.
    assertEquals(0, calls.get());
    eventually(1, calls::get);

    // Leaving onto something that covers the owner, such as the popup, does not re-arm it.
    mouse(owner, MouseEvent.MOUSE_EXITED, 5, 5);
    mouse(owner, MouseEvent.MOUSE_ENTERED, 5, 5);
    // 800 ms is well past the 500 ms delay, yet no second call comes.
    Thread.sleep(800);
    assertEquals(1, calls.get());

    // An exit outside the label's 50 by 20 bounds re-arms the detector, and the next rest fires
    // again.
    mouse(owner, MouseEvent.MOUSE_EXITED, -1, 5);
    mouse(owner, MouseEvent.MOUSE_ENTERED, 5, 5);
    eventually(2, calls::get);
  }
}
