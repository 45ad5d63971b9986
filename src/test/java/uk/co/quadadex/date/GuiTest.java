/*
 * Base for the GUI tests. call and run hand work to the event thread, wait for it and rethrow its
 * failure on the test thread. eventually and showing poll for later effects for at most 5 s, and
 * the finders walk the component tree depth first. key and click post input through the system
 * event queue, while mouse dispatches it straight to a component. After each test every window is
 * disposed, so none carries over into the next.
 */
package uk.co.quadadex.date;

import static org.junit.Assert.assertEquals;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;

/** Drives the real Swing components on the event thread, as a user or a program does. */
public abstract class GuiTest
{
  /**
   * Like Runnable but allowed to throw checked exceptions, so steps can call call, key and the
   * other helpers.
   */
  public interface Step { void run() throws Exception; }

  @After
  public void closeWindows() throws Exception
  {
    run(() -> { for (Window w : Window.getWindows()) w.dispose(); });
  }

  /**
   * Runs c through invokeAndWait, which throws an Error when called on the event thread itself, so
   * this must start from another thread. Whatever c throws is kept and rethrown here as it stands,
   * so an assertion failing inside run fails the test with its own message rather than wrapped.
   */
  public static <T> T call(Callable<T> c) throws Exception
  {
    AtomicReference<T> result = new AtomicReference<T>();
    AtomicReference<Throwable> error = new AtomicReference<Throwable>();
    SwingUtilities.invokeAndWait(() -> {
      try { result.set(c.call()); } catch (Throwable e) { error.set(e); }
    });
    if (error.get() instanceof Exception) throw (Exception)error.get();
    if (error.get() != null) throw (Error)error.get();
    return result.get();
  }

  public static void run(Step s) throws Exception
  {
    call(() -> { s.run(); return null; });
  }

  /** Polls on the event thread until the value equals the expected one, for at most 5 s. */
  public static void eventually(Object expected, Callable<?> actual) throws Exception
  {
    Object last = null;
    // Each try reads on the event thread, then sleeps 20 ms; once time runs out, assertEquals
    // reports the last value read.
    for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
      last = call(actual);
      if (Objects.equals(expected, last)) return;
    }
    assertEquals(expected, last);
  }

  public static JFrame show(Component c) throws Exception
  {
    return call(() -> {
      JFrame f = new JFrame();
      f.add(c);
      f.pack();
      f.setVisible(true);
      return f;
    });
  }

  /**
   * Visits the root first, then each child's subtree in component order, so list indices follow
   * the tree order that combo and weeks count on.
   */
  public static <T extends Component> List<T> all(Component root, Class<T> type)
  {
    List<T> found = new ArrayList<T>();
    if (type.isInstance(root)) found.add(type.cast(root));
    if (root instanceof Container) {
      for (Component c : ((Container)root).getComponents()) found.addAll(all(c, type));
    }
    return found;
  }

  public static AbstractButton button(Component root, String text)
  {
    // Returns the first button with exactly this text, or null, which the tests use to check that
    // a button is absent.
    for (AbstractButton b : all(root, AbstractButton.class)) if (text.equals(b.getText())) return b;
    return null;
  }

  public static AbstractDateSelector.DayButton day(Component root, int d)
  {
    for (AbstractDateSelector.DayButton b : all(root, AbstractDateSelector.DayButton.class)) if (b.getDay() == d) return b;
    return null;
  }

  /** The calendar grid: optional corner cell, day names, week numbers, then the day cells. */
  public static Container calendar(AbstractDateSelector<?> s)
  {
    // The selector must use a BorderLayout, and the grid is its CENTER component.
    return (Container)((BorderLayout)s.getLayout()).getLayoutComponent(BorderLayout.CENTER);
  }

  public static List<String> texts(Component root)
  {
    List<String> t = new ArrayList<String>();
    for (JLabel l : all(root, JLabel.class)) t.add(l.getText());
    return t;
  }

  public static <T extends Window> T shown(Class<T> type) throws Exception
  {
    return call(() -> {
      for (Window w : Window.getWindows()) if (type.isInstance(w) && w.isShowing()) return type.cast(w);
      return null;
    });
  }

  /** Waits up to 5 s for a window of the type to show. */
  public static <T extends Window> T showing(Class<T> type) throws Exception
  {
    for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
      T w = shown(type);
      if (w != null) return w;
    }
    throw new AssertionError("no " + type.getSimpleName() + " shown");
  }

  /** Presses and releases a key, as the keyboard does, once the focus lies inside the target. */
  public static void key(Component target, int code, int modifiers) throws Exception
  {
    KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
    Component[] owner = new Component[1];
    // Waits until the focus owner is the target or lies inside it, then sends the key to that
    // owner, so the focused component's key handling sees it. Press and release share one
    // timestamp, and the empty run waits until both are handled.
    eventually(true, () -> (owner[0] = kfm.getFocusOwner()) != null && SwingUtilities.isDescendingFrom(owner[0], target));
    EventQueue q = Toolkit.getDefaultToolkit().getSystemEventQueue();
    long t = System.currentTimeMillis();
    q.postEvent(new KeyEvent(owner[0], KeyEvent.KEY_PRESSED, t, modifiers, code, KeyEvent.CHAR_UNDEFINED));
    q.postEvent(new KeyEvent(owner[0], KeyEvent.KEY_RELEASED, t, modifiers, code, KeyEvent.CHAR_UNDEFINED));
    run(() -> {});
  }

  /** Clicks with the mouse, holding the given modifier keys. */
  public static void click(Component c, int modifiers) throws Exception
  {
    EventQueue q = Toolkit.getDefaultToolkit().getSystemEventQueue();
    long t = System.currentTimeMillis();
    // The press carries BUTTON1_DOWN_MASK besides the modifiers, and the release carries only the
    // modifiers; both are at (3, 3) with one click.
    q.postEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, t,
        modifiers | InputEvent.BUTTON1_DOWN_MASK, 3, 3, 1, false, MouseEvent.BUTTON1));
    q.postEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, t, modifiers, 3, 3, 1, false, MouseEvent.BUTTON1));
    run(() -> {});
  }

  /** Sends a mouse event straight to a component's listeners. */
  public static void mouse(Component c, int id, int x, int y) throws Exception
  {
    // dispatchEvent delivers at once on the event thread, outside the queue, with no button and a
    // click count of 0.
    run(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, 0, false)));
  }
}
