/*
 * Shows a date panel in a borderless, modeless popup window and reports the user's choice. The
 * constructor wraps the panel, places the window near the parent, wires every closing path and
 * then makes the window visible, so callers register listeners through addActionListener after it
 * is already showing. A day click (when the panel has no OK/Cancel row), the OK button or Enter
 * fires one ActionEvent to the listeners and then disposes the window. Escape, or moving the mouse
 * off the panel, disposes it without firing.
 */
package uk.co.quadadex.date;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

abstract class AbstractPopupSelector<P extends AbstractDateSelector<V>, V> extends JDialog
{
  private static final long serialVersionUID = 2594335458785943032L;

  protected P panel;

  private Component owner; 

  private List<ActionListener> actionListeners = new ArrayList<ActionListener>();

  @SuppressWarnings({ "unchecked", "rawtypes" })
  public AbstractPopupSelector(Component parent, P pane)
  {
    // Because the dialog is modeless, setVisible(true) at the end of the constructor returns at
    // once, and the constructor finishes while the popup is on screen.
    super(AbstractDateSelector.getWindowForComponent(parent), Dialog.ModalityType.MODELESS);
    
    this.setUndecorated(true);
    
    this.panel = pane;
    
    this.owner = parent;
    // Gives the panel a reference to the popup that hosts it.
    panel.window = this;
    panel.setBorder(new CompoundBorder(new LineBorder(Color.DARK_GRAY), new EmptyBorder(3, 3, 3, 3)));
    this.add(panel);
    // Packing after the panel is added sizes the window to the panel before it is positioned.
    this.pack();

    if (owner != null)
    {
      setLocationRelativeTo(owner);
    }

    // Listen for when the mouse leaves the calendar bounds
    panel.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseExited(MouseEvent e)
      {
        Dimension size = panel.getSize();
        Point p = e.getPoint();
        // Exit events also arrive when the pointer moves onto a child of the panel, and the point
        // is in panel coordinates, so only a point outside the panel's own bounds closes the
        // popup. With a 200x150 panel, (200, 10) closes it, while (50, 50) does not.
        if (p.x < 0 || p.y < 0 || p.x >= size.width || p.y >= size.height)
        {
          AbstractPopupSelector.this.setVisible(false);
          AbstractPopupSelector.this.dispose();
        }
      }
    });
    // Without an OK/Cancel row a day click commits the choice; with the row, the OK button commits
    // and a day click does not close the popup.
    if (!panel.isShowOkCancelPanel())
      panel.addDayActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          fireActionEvent();
          AbstractPopupSelector.this.setVisible(false);
          AbstractPopupSelector.this.dispose();
        }
      });
    else
      panel.setOkBtnAction(new EnterAction());

    initKeyActions();
    this.setVisible(true);
  }

  private void initKeyActions()
  {
    // close the popup on escape, accept the date on enter
    InputMap imap = panel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    ActionMap amap = panel.getActionMap();

    imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "POPUP_ESC");
    imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "POPUP_ENTER");

    amap.put("POPUP_ESC", new AbstractAction()
    {
		private static final long serialVersionUID = -3120863051757803275L;

	@Override
      public void actionPerformed(ActionEvent e)
      {
        AbstractPopupSelector.this.setVisible(false);
        AbstractPopupSelector.this.dispose();
      }
    });

    amap.put("POPUP_ENTER", new AbstractAction()
    {
		private static final long serialVersionUID = 1610619687910267935L;

	@Override
      public void actionPerformed(ActionEvent e)
      {
        fireActionEvent();
        AbstractPopupSelector.this.setVisible(false);
        AbstractPopupSelector.this.dispose();
      }
    });
  }

  public void addActionListener(ActionListener l)
  {
    actionListeners.add(l);
  }

  public void removeActionListener(ActionListener l)
  {
    actionListeners.remove(l);
  }

  protected void fireActionEvent()
  {
    // The panel is the event source, so listeners can read the chosen value from it. Listeners run
    // in the order they were added, and a listener added twice runs twice.
    ActionEvent event = new ActionEvent(panel, ActionEvent.ACTION_PERFORMED, "New Date");
    for (ActionListener listener : actionListeners)
      listener.actionPerformed(event);
  }

  public abstract P getSelector();

  public abstract V getSelectedDate();
  
  private class EnterAction extends AbstractAction
  {

	private static final long serialVersionUID = 8473847282367196934L;

	EnterAction()
    {
      putValue(NAME, "OK");
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
      fireActionEvent();
      AbstractPopupSelector.this.setVisible(false);
      AbstractPopupSelector.this.dispose();
    }
  }
}
