/*
 * Builds a Swing demo panel around a date selector supplied by a subclass: a control strip on top,
 * the embedded selector in the centre and a scrolling log of recent events at the bottom. The
 * constructor runs initObject before initPanel, so a subclass can set up its own selection state
 * before the abstract hooks createHoverOnPopup and createEmbeddedPanel use it. The checkboxes and
 * font box push their settings straight into the embedded selector and keep them in protected
 * fields, which subclasses copy onto the selectors they open in dialogs. Every reported event is
 * logged through displayMessage.
 */
package uk.co.quadadex.date.demo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

import uk.co.quadadex.date.AbstractDateSelector;
import uk.co.quadadex.swingaddons.SelectableLineBorder;

/**
 * A demonstration panel for a date selection component
 * 
 */
public abstract class AbstractSelectorDemo extends JPanel {
  private static final long serialVersionUID = 8070920177737844373L;

  // Maximum number of past messages to display
  private static final int MAX_MESSAGES = 8;

  protected JButton dateBtn;
  protected JLabel hoverLbl;

  /**
   * Created by createEmbeddedPanel partway through initPanel and null before that, so code that
   * touches it works only once construction has reached that call.
   */
  protected AbstractDateSelector embeddedPanel;
  protected boolean showWeekNumbers = true;
  protected boolean showDayNames = true;

  /**
   * Font last chosen in the font box, starting as this panel's own font; subclasses apply it to
   * the selectors they show in dialogs.
   */
  protected Font font;

  private JList actionList;
  /**
   * Most recent log messages, oldest first, never more than MAX_MESSAGES of them.
   */
  private Vector<String> msgs = new Vector<String>();

  protected boolean showOtherDays = true;

  /**
   * initObject runs here inside the superclass constructor, before any subclass field
   * initializers, so a subclass field assigned in initObject must not also have an initializer or
   * it would be overwritten afterwards.
   */
  protected AbstractSelectorDemo() {
    initObject();
    initPanel();
  }

  /**
   * This method creates the main panel and widgets.
   */
  private void initPanel() {
    setBorder(new EmptyBorder(5, 5, 5, 5));
    setLayout(new BorderLayout(5, 5));
    JPanel top = new JPanel();
    top.setLayout(new GridLayout(0, 2, 10, 10));
    top.setBorder(new CompoundBorder(new SelectableLineBorder(SelectableLineBorder.Side.BOTTOM,
        Color.BLACK), new EmptyBorder(5, 5, 10, 5)));

    dateBtn = new JButton("Click to Select a Date");
    dateBtn.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        showSelectorDialog();
      }
    });
    top.add(dateBtn);

    hoverLbl = new JLabel("Hover to Select a Date", SwingConstants.CENTER);
    hoverLbl.setBorder(new EtchedBorder());
    // Called before the embedded selector exists, so an implementation must not use embeddedPanel
    // while setting up, only inside the listeners it registers.
    createHoverOnPopup();
    top.add(hoverLbl);

    JCheckBox chk = new JCheckBox("Show week numbers", showWeekNumbers);
    chk.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        showWeekNumbers = ((JCheckBox) e.getSource()).isSelected();
        embeddedPanel.setShowWeekNums(showWeekNumbers);
      }
    });
    top.add(chk);

    chk = new JCheckBox("Show day names", showDayNames);
    chk.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        showDayNames = ((JCheckBox) e.getSource()).isSelected();
        embeddedPanel.setShowDayNames(showDayNames);
      }
    });
    top.add(chk);

    chk = new JCheckBox("Show other month days", showOtherDays);
    chk.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        showOtherDays = ((JCheckBox) e.getSource()).isSelected();
        embeddedPanel.setShowSurroundingDays(showOtherDays);
      }
    });
    top.add(chk);

    JPanel p = new JPanel();
    p.add(new JLabel("Font Size", SwingConstants.RIGHT));
    JComboBox fontCB = new JComboBox(new Integer[] {6, 7, 8, 9, 10, 11, 12, 14, 16, 18, 20});
    font = getFont();
    // The selection is set before the listener is added, so this does not fire the listener while
    // embeddedPanel is still null.
    fontCB.setSelectedItem(Integer.valueOf(font.getSize()));
    fontCB.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        // The chosen size is applied to the embedded selector's current font; for example,
        // choosing 14 derives a 14-point version of it, which is also kept in font for later
        // dialogs.
        Font f = embeddedPanel.getFont();
        font = f.deriveFont(((Integer) ((JComboBox) e.getSource()).getSelectedItem())
            .floatValue());
        embeddedPanel.setFont(font);
      }
    });
    p.add(fontCB);
    top.add(p);

    add(top, BorderLayout.NORTH);

    embeddedPanel = createEmbeddedPanel();

    embeddedPanel.addDayActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        // Assumes every day action event comes from a DayButton; the logged message reports that
        // button's day number.
        AbstractDateSelector.DayButton btn = (AbstractDateSelector.DayButton) e.getSource();
        String msg = new StringBuilder("Day Button clicked for day No. ").append(btn.getDay())
            .toString();
        displayMessage(msg);
      }
    });

    add(embeddedPanel, BorderLayout.CENTER);

    // create list to display all the event messages sent from the date selection panels
    actionList = new JList();
    add(new JScrollPane(actionList), BorderLayout.SOUTH);
  }

  protected abstract void createHoverOnPopup();

  /**
   * Create the date selection component to display embedded in the main panel.
   */
  protected abstract AbstractDateSelector createEmbeddedPanel();

  /**
   * Show the date selection component in a modal dialog.
   */
  protected abstract void showSelectorDialog();

  /**
   * Display a new message which was reported from one of the date selectors
   */
  protected void displayMessage(String msg) {
    msgs.add(msg);
    // Keeps a sliding window: adding a ninth message drops the oldest, so eight remain.
    if (msgs.size() > MAX_MESSAGES) {
      msgs.removeElementAt(0);
    }
    actionList.setListData(msgs);
    // Returns keyboard focus to the embedded selector after each logged event.
    embeddedPanel.requestFocus();
  }

  /**
   * Hook run by the constructor before any widgets exist; subclasses override it to create their
   * selection state.
   */
  protected void initObject() {
    // nothing to do
  }
}
