package uk.co.quadadex.date;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.DefaultComboBoxModel;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.joda.time.Chronology;
import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.MutableDateTime;
import org.joda.time.ReadableDateTime;

import uk.co.quadadex.swingaddons.HoverDetector;
import uk.co.quadadex.swingaddons.SelectableLineBorder;
import uk.co.quadadex.swingaddons.SelectableLineBorder.Side;
import uk.co.quadadex.swingaddons.VariableGridLayout;

/**
 *
 * A superclass for panels that will display and allow a user to select a date from a calendar like display.
 * This class handles all the visualisation and UI interaction. 
 * Concrete classes will have to implement the methods/interface to set and 
 * retrieve the value of the selected date.
 * 
 * <br><br>All date calculations use the chronology of the base date passed to the constructor.
 * 
 * <br><br> When dates are participating in range selection, one date is fixed (the base date) and the other moves.
 * Holding shift while selecting changes the moving date; otherwise the base date is brought onto the moving date,
 * changed from there, and the moving date is set to it. The days of the displayed month that lie within the range
 * are shown selected.
 * <br>
 * Navigating this tool can be done from the keyboard with the following shortcut keys:<br>
 * <ul>
 * <li>The arrow keys will navigate the days. 
 * <ul><li>left and right will move one day back and forwards respectively 
 * <li>up and down will move one week back and forwards respectively.</ul></li></ul>
 * <ul><li>Pressing the page-up and page-down keys will move the showing month back and forwards by one month and the Home and End keys will do the same but a year at a time.
 * <li>If the buttons panel is visible:
 * <ul><li>Pressing the escape key is equivalent to clicking the Cancel button
 * <li>Pressing the enter key is equivalent to clicking the OK button</ul></li></ul>
 * 
 */
public abstract class AbstractDateSelector<T> extends JPanel
{
  private static final long serialVersionUID = -5551953076052424333L;

  /** {@link InputMap} name for the enter key. */
  protected static final String ACTION_NAME_ENTER = "ENTER";
  /** {@link InputMap} name for the escape key. */
  protected static final String ACTION_NAME_ESC = "ESC";

  /** {@link InputMap} name for the End key. */
  protected static final String ACTION_NAME_YEAR_INC = "Year+1";
  /** {@link InputMap} name for the Home key. */
  protected static final String ACTION_NAME_YEAR_DEC = "Year-1";

  /** {@link InputMap} name for the Page Down key. */
  protected static final String ACTION_NAME_MONTH_INC = "Month+1";
  /** {@link InputMap} name for the Page Up key. */
  protected static final String ACTION_NAME_MONTH_DEC = "Month-1";

  /** {@link InputMap} name for the down arrow key. */
  protected static final String ACTION_NAME_WEEK_INC = "Day+7";
  /** {@link InputMap} name for the up arrow key. */
  protected static final String ACTION_NAME_WEEK_DEC = "Day-7";

  /** {@link InputMap} name for the right arrow key. */
  protected static final String ACTION_NAME_DAY_INC = "Day+1";
  /** {@link InputMap} name for the left arrow key. */
  protected static final String ACTION_NAME_DAY_DEC = "Day-1";
  
  
  /** Number of years displayed in the combobox of selectable years. */
  private static final int MAX_YEARS = 200;

  /** Flag for centralising the week numbers, day names and day buttons in the available space. */
  private static final boolean CENTRALISE_DAYS_DISPLAY = true;
  
  /** Milliseconds to wait after a day button is pressed before notifying the day and date change listeners. */
  private static final int TIME_DELAY_BTN_SELECTED = 500;

  /**
   * The delay in milliseconds before registering a second key press for the same key.  
   * Without this, holding down a key would move through the dates too quickly.
   */
  private static final long KEY_REPETITION_DELAY = 100;


  /** Hover detectors registered for each component. */
  private static Map<Component, HoverDetector> hoverPopupMap = new HashMap<Component,HoverDetector>();

  static void setPopupOnHoverForComponent(Component owner, Callable callBack)
  {
    // The map is static, so registrations are shared by all selectors. A second registration for
    // the same owner replaces its map entry.
    HoverDetector popupAction = new HoverDetector(owner, callBack);
    hoverPopupMap.put(owner, popupAction);
  }

  static void removePopupOnHoverFromComponent(Component owner) 
  {
    // Components with no registration are ignored.
    HoverDetector popupAction = hoverPopupMap.remove(owner);
    if (popupAction != null) popupAction.remove();
  }

  static JDialog createDialog(Component owner, String title, AbstractDateSelector panel)
  {
    // Application modal: while shown, the dialog blocks input to the application's other windows
    // until OK or Cancel hides it.
    JDialog dlg = new JDialog(getWindowForComponent(owner), Dialog.ModalityType.APPLICATION_MODAL);
    
    if (title != null) dlg.setTitle(title);
    
    // OK and Cancel close the window held here.
    panel.window = dlg;
    dlg.add(panel);
    dlg.pack();
    if (owner != null) dlg.setLocationRelativeTo(owner);
    
    return dlg;
 }
  /**
  * Retrieves the closest <code>Frame</code> or <code>Dialog</code> for the given parent
  * component, searching up through its ancestors.  If none is found
  * then the default root frame is returned.
  *
  * @param parentComponent  The component to find the closest window
  *                         container of.
  * @return The closest <code>Frame</code> or <code>Dialog</code> container.
  * @exception HeadlessException Thrown if <code>GraphicsEnvironment.isHeadless</code>
  *                              returns <code>true</code>.
  * @see GraphicsEnvironment#isHeadless
  */
  static Window getWindowForComponent(Component parentComponent)
  throws HeadlessException
  {
     // Walks up the parents. A null component or parent ends at the shared root frame from
     // JOptionPane, and windows other than Frame or Dialog are passed over.
     if (parentComponent == null)
         return JOptionPane.getRootFrame();
     if (parentComponent instanceof Frame || parentComponent instanceof Dialog)
         return (Window)parentComponent;
     return getWindowForComponent(parentComponent.getParent());
  }

  
  
  /** The number of rows in the date panel displayed depending on the start day and number of days in the month. */
  private int nDayDisplayRows;

  /** The array of week day names. */
  private String[] dayNames;
  /** The array of year months */
  private String[] monthNames;
  /** The array of selectable years. */
  private Integer[] yearNumbers;

  /** The window containing this panel, closed by the OK and Cancel actions. */
  protected Window window;


  /** The panels for the top to bottom display of the week number column, day names row and day buttons respectively. */
  private JPanel weekNumPanel,daysPanel,dayNamesPanel;
  /** The buttons for cancel and ok. */
  private JButton cancelBtn,okBtn;
  /** The combo for selecting the displayed month.  It displays the selectable months once clicked to show a drop down. */
  private JComboBox monthCB;
  /** The combo for selecting the displayed year.  It displays the selectable years once clicked to show a drop down. */
  private JComboBox yearCB;
  /** The day button currently selected. */
  private DayButton selectedDayButton;

  /** The buttons to move the displayed month back and forwards respectively. */
  private JButton nextMonthBtn,prevMonthBtn;
  /** The panels to display the date selection areas and the calendar display respectively. */
  private JPanel dateSelectionPanel,calPanel;
  
  /** While disabled, the calendar panel is not laid out again and combo changes do not notify the date change listeners. */
  private DisableCounter layoutDisabled = new DisableCounter();
  /** While disabled, the month and year combo events are ignored. */
  private DisableCounter eventsDisabled = new DisableCounter();
  /** Holds back key repeats while the selector is displayed. */
  private KeyEventDispatcher keyRepetitionFilter;
  
  /** {@code true} when week numbers are displayed. */
  private boolean showWeekNums = true;
  /** {@code true} when week day names are displayed. */
  private boolean showDayNames = true;
  /** {@code true} when the days of the previous and next months are displayed. */
  private boolean showSurroundingDays = true;
  /** {@code true} when the OK and Cancel buttons are displayed. */
  private boolean showOkCancelPanel = false;

  /** The current date and time at initialisation. */
  private DateTime today;

  /** The list of action listeners to be notified of the date button pressed events. */
  private List<ActionListener> dayListeners = new ArrayList<ActionListener>();
  /** The list of change listeners to be notified of the date change events. */
  private List<ChangeListener> dateChangeListeners = new ArrayList<ChangeListener>();
  
  /**
   * The fixed date of a range selection. It is set to {@code null} when the selection is cancelled. */
  protected MutableDateTime baseDate;
  
  /**
   * The calendar display is always set on this date.
   * However, if a start date has been selected also, then this moving date is the latter. */
  protected MutableDateTime movingDate;
  
  /** 
   * The chronology of the base and moving dates. All date manipulation is performed with this object in order to 
   * comply with the chronology of the displayed date.
   */
  protected Chronology chronology;
  
  /** This array must be ordered to show days 1-31, i.e. maxDays component count and each index corresponds to day number index-1. */
  private DayButton[] daysList;
  
  /** These are the labels to consume empty space in the calendar panel so it looks consistent for all months. */
  private JLabel[] dayLabels;
	
	/** These are the week number labels for the all {@link #nDayDisplayRows} rows. */
	private JLabel[] weekNumLabels;
	
	/**
	 * Creates the selector using the default locale for day and month names.
	 * 
	 * @param base - the base date. The chronology is derived from this instance.
	 * @param end - the moving date. If it is the same object as base, both dates share one object.
	 * @param includeOkCancel - {@code true} to show the OK and Cancel buttons.
	 */
	public AbstractDateSelector(DateTime base, DateTime end, boolean includeOkCancel)
	{
		this(base, end, includeOkCancel, null);
	}

	/**
	 * @param base - the base date. The chronology is derived from this instance.
	 * @param end - the moving date. If it is the same object as base, both dates share one object.
	 * @param includeOkCancel - {@code true} to show the OK and Cancel buttons.
	 * @param loc - The locale used for the textual day and month names.
	 * If this is set to {@code null} the default locale is used.
	 * 
	 */
	public AbstractDateSelector(DateTime base, DateTime end, boolean includeOkCancel, Locale loc)
	{
	  chronology = base.getChronology();
	  
		today = new DateTime(chronology);
		showOkCancelPanel = includeOkCancel;

		initCalendarConstants(loc);
    initYears(base.getYear());
		createDayButtons();
		createSurroundingDayLabels();
		baseDate = base.toMutableDateTime(chronology);
		// For the same object, both fields refer to one MutableDateTime, so a change to either
		// shows in both.
		if (base == end) {
			movingDate = baseDate;
		} else {
			movingDate = end.toMutableDateTime(chronology);
		}
		selectedDayButton = daysList[movingDate.getDayOfMonth()-1];
		
		layoutDisabled.reset();
		eventsDisabled.reset();
		layoutApplicationPanel(movingDate,includeOkCancel);
		initKeyActions();
	}
	
	/* Sets up the arrays of day names and month names in the given locale and the number
	 * of rows needed to display a month. It uses the chronology to build the values. 
	 */
	private void initCalendarConstants(Locale loc)
	{
	  MutableDateTime m = new MutableDateTime(chronology);
	  m.setMonthOfYear(DateTimeConstants.JANUARY);
	  m.setDayOfWeek(DateTimeConstants.MONDAY);
	  
	  // Names start on a Monday, matching the grid, whose first column is day of week 1.
	  String[] names = new String[m.dayOfWeek().getMaximumValueOverall()];
	  for (int i=0;i<names.length;i++) {
	    names[i] = m.dayOfWeek().getAsShortText(loc);
	    m.addDays(1);
	  }
	  dayNames = names;
	  names = new String[m.monthOfYear().getMaximumValueOverall()];
	  // Reset to January because the day loop may have moved the date past it.
	  m.setMonthOfYear(DateTimeConstants.JANUARY);
    for (int i=0;i<names.length;i++) {
      names[i] = m.monthOfYear().getAsText(loc);
      m.addMonths(1);
    }
	  monthNames = names;
	  // Rows for the longest month plus one spare row: with 31 days and 7-day weeks, (31 + 6) / 7
	  // + 1 = 6 rows, 42 cells. startOfMonthWeekday may fill the spare row with a week of the
	  // previous month.
	  nDayDisplayRows = (m.dayOfMonth().getMaximumValueOverall() + dayNames.length -1) / dayNames.length + 1;
	}
	/* Create a list of years all focused around the year parameter.
   * MAX_YEARS number of years will be created, half of which is before and after the year passed into this method.
   */
  private void initYears(int year)
  {
    Integer years[] = new Integer[MAX_YEARS];
    // The list starts half its length before the year: for 2000 it holds 1900..2099.
    int y = year-years.length/2;
    for (int i=0;i<years.length;i++) {
      years[i] = y+i;
    }
    yearNumbers = years;
  }
  
  protected void initKeyActions()
	{
		InputMap imap = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT,0),ACTION_NAME_DAY_DEC);
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT,0),ACTION_NAME_DAY_INC);
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP,0),ACTION_NAME_WEEK_DEC);
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN,0),ACTION_NAME_WEEK_INC);
		ActionMap amap = getActionMap();
		amap.put(ACTION_NAME_DAY_INC, new DayChangeAction(1));
		amap.put(ACTION_NAME_DAY_DEC, new DayChangeAction(-1));
		amap.put(ACTION_NAME_WEEK_INC,new DayChangeAction(dayNames.length));
		amap.put(ACTION_NAME_WEEK_DEC,new DayChangeAction(-dayNames.length));
		
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP,0),ACTION_NAME_MONTH_DEC);
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN,0),ACTION_NAME_MONTH_INC);
		amap.put(ACTION_NAME_MONTH_INC,new MonthChangeAction(1));
		amap.put(ACTION_NAME_MONTH_DEC,new MonthChangeAction(-1));
		
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME,0),ACTION_NAME_YEAR_DEC);
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END,0),ACTION_NAME_YEAR_INC);
		// A year step is one full cycle of month names.
		amap.put(ACTION_NAME_YEAR_INC,new MonthChangeAction(monthNames.length));
		amap.put(ACTION_NAME_YEAR_DEC,new MonthChangeAction(-monthNames.length));
		
		initOkCancelKeys();
		
		//Consumes presses of the same key repeated within KEY_REPETITION_DELAY milliseconds.
		// It is registered only while the selector is displayable, see addNotify and removeNotify.
		keyRepetitionFilter = new KeyEventDispatcher() {
			private long time = 0;
			private int key;
			@Override
      public boolean dispatchKeyEvent(KeyEvent e) {
				int id = e.getID();
				// A release clears the time, so the next press of any key always passes.
				if (id == KeyEvent.KEY_RELEASED) time = 0;
				else if (id == KeyEvent.KEY_PRESSED) {
					long timeNow = System.currentTimeMillis();
					int keyNow = e.getKeyCode();
					// A press passes if it is a different key or comes at least
					// KEY_REPETITION_DELAY ms after the last passed press, so auto-repeat moves at
					// most about ten steps a second.
					if (keyNow != key || timeNow >= time+KEY_REPETITION_DELAY) {
						time = timeNow;
						key = keyNow;
					} else {
						e.consume();
						return true;
					}
				}
				return false;
      }
		};
	}
	
	@Override
	public void addNotify()
	{
		super.addNotify();
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyRepetitionFilter);
	}
	
	@Override
	public void removeNotify()
	{
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyRepetitionFilter);
		super.removeNotify();
	}
	
	/** Binds Enter and Escape while the OK and Cancel panel is shown, and unbinds them otherwise. */
	private void initOkCancelKeys()
	{
		InputMap imap = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		ActionMap amap = getActionMap();
		if (showOkCancelPanel) {
			imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0),ACTION_NAME_ESC);
			imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0),ACTION_NAME_ENTER);
			amap.put(ACTION_NAME_ESC,new EscapeAction());
			amap.put(ACTION_NAME_ENTER,new EnterAction());
		} else {
			imap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0));
			imap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0));
			amap.remove(ACTION_NAME_ESC);
			amap.remove(ACTION_NAME_ENTER);
		}
	}
	
	private void initApplicationPanel(ReadableDateTime start)
	{
    setLayout(new BorderLayout(0,5));
		setBorder(new EmptyBorder(5,5,5,5));

		calPanel = new JPanel();
		daysPanel = new JPanel();
		daysPanel.setLayout(new GridLayout(0,dayNames.length,2,2));
		dateSelectionPanel = initDateSelectionPanel(start);
		dayNamesPanel = initDayNamesPanel();
		weekNumPanel = initWeekNumberPanel();
	}
	
	private void layoutApplicationPanel(ReadableDateTime start,boolean includeOkCancel)
	{
		removeAll();
		initApplicationPanel(start);

		add(dateSelectionPanel,BorderLayout.NORTH);
		// This is a placeholder. BorderLayout keeps one component per region, so adding calPanel
		// to CENTER below replaces it.
		add(new JPanel(),BorderLayout.CENTER);
		if (includeOkCancel) {
			JPanel ctrl = initOkCancelPanel();
			add(ctrl,BorderLayout.SOUTH);
		}
		layoutCalendarPanel();
		add(calPanel,BorderLayout.CENTER);
	}
	
	/**
	 * Creates the panel with the previous and next month buttons and the month and year combo boxes.
	 */
	private JPanel initDateSelectionPanel(ReadableDateTime start)
	{
		JPanel top = new JPanel();
		prevMonthBtn = new JButton("<<");
		prevMonthBtn.setFont(getFont());
		prevMonthBtn.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
			  // This disable nests with the one inside addMonths, and the counter keeps layout off
			  // until both are released. One layout and one notification follow.
			  layoutDisabled.disable();
			  boolean single = (e.getModifiers() & ActionEvent.SHIFT_MASK) != ActionEvent.SHIFT_MASK;
			  if (single) baseDate.setDate(movingDate);
			  addMonths(single,-1);
			  layoutDisabled.enable();
			  layoutCalendarPanel();
	      fireDateChangeListener();
			}
		});
		top.add(prevMonthBtn);

		monthCB = new JComboBox(monthNames);
		monthCB.setFont(getFont());
		monthCB.setSelectedIndex(start.getMonthOfYear()-1);
		monthCB.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
			  // Ignored while updateOnSettingSelectedDate syncs the combo to dates that are
			  // already set.
			  if (eventsDisabled.isDisabled()) return;
			  
				int month = ((JComboBox)e.getSource()).getSelectedIndex()+1;
				if ((e.getModifiers() & ActionEvent.SHIFT_MASK) == ActionEvent.SHIFT_MASK) {
					movingDate.setMonthOfYear(month);
				} else {
					baseDate.setDate(movingDate);
					baseDate.setMonthOfYear(month);
					movingDate.setDate(baseDate);
				}
				if (!layoutDisabled.isDisabled()) {
					layoutCalendarPanel();
					fireDateChangeListener();
				}
			}
		});
		top.add(monthCB);

		yearCB = new JComboBox(yearNumbers);
		yearCB.setFont(getFont());
		yearCB.setSelectedItem(start.getYear());
		yearCB.setEditable(true);
		yearCB.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
			  if (eventsDisabled.isDisabled()) return;

			  // Once the editor has shown text that is no year, it hands back typed years as text too.
			  Integer ny;
			  try {
			    ny = Integer.valueOf(String.valueOf(((JComboBox)e.getSource()).getSelectedItem()));
			  } catch (NumberFormatException ex) {
			    return; // Typed text that is no year is not applied.
			  }
			  int y = ny;
				// Only years at least 10 inside either end of the list are applied. A list built
				// around 2000 holds 1900..2099, so 1910..2089 apply directly and other years
				// rebuild the list around them.
				if (y >= yearNumbers[0]+10 && y <= yearNumbers[yearNumbers.length-1]-10) {
  				if ((e.getModifiers() & ActionEvent.SHIFT_MASK) == ActionEvent.SHIFT_MASK) {
  					movingDate.setYear(y);
  				} else {
  				  baseDate.setDate(movingDate);
  				  baseDate.setYear(y);
  					movingDate.setDate(baseDate);
  				}
  				if (!layoutDisabled.isDisabled()) {
  					layoutCalendarPanel();
  					fireDateChangeListener();
  				}
				} else {
				  // Year close to the edge of the list: rebuild the list around it, select it again and
				  // apply it, as the combo sends no event while this one is being handled.
				  initYears(y);
				  DefaultComboBoxModel m = (DefaultComboBoxModel)yearCB.getModel();
				  m.removeAllElements();
				  for (int i=0;i<yearNumbers.length;i++) {
				    m.addElement(yearNumbers[i]);
				  }
				  yearCB.setSelectedItem(ny);
				  actionPerformed(e);
				}
			}
		});
		top.add(yearCB);

		nextMonthBtn = new JButton(">>");
		nextMonthBtn.setFont(getFont());
		nextMonthBtn.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{

			  layoutDisabled.disable();
			  boolean single = (e.getModifiers() & ActionEvent.SHIFT_MASK) != ActionEvent.SHIFT_MASK;
			  if (single) baseDate.setDate(movingDate);
			  addMonths(single,1);
			  layoutDisabled.enable();
				layoutCalendarPanel();
				fireDateChangeListener();
			}
		});
		top.add(nextMonthBtn);
		
		return top;
	}
	
	private JPanel initDayNamesPanel()
	{
		int nDaysInWeek = dayNames.length;
		JPanel p = new JPanel();
		p.setLayout(new GridLayout(1,nDaysInWeek));
		p.setBorder(new CompoundBorder(new EmptyBorder(0,0,3,0), 
				new SelectableLineBorder(EnumSet.of(Side.BOTTOM,Side.TOP),Color.BLACK,1)));
		for (int i=0; i<dayNames.length ; i++) {
			JLabel lbl = new JLabel(dayNames[i],SwingConstants.CENTER);
			lbl.setFont(getFont());
			p.add(lbl);
		}
		return p;
	}
	
	private void layoutCalendarPanel()
	{
	  if (layoutDisabled.isDisabled()) return;
	  
		calPanel.setLayout(new VariableGridLayout(showDayNames?2:1,0));
		calPanel.removeAll();

		layoutDaysDisplay();
		
		// An empty cell goes in front of the day names when the week-number column is also shown.
		if (showWeekNums && showDayNames) calPanel.add(new JLabel());
		if (showDayNames) calPanel.add(dayNamesPanel);
		if (showWeekNums) {
			updateWeekNumberPanel();
			calPanel.add(weekNumPanel);
		}
		calPanel.add(daysPanel);
		revalidate();
		repaint();
	}
	/**
	 * Creates the day buttons. Pressing a button selects its day at once; the day listeners and the
	 * date change listeners are notified after {@link #TIME_DELAY_BTN_SELECTED} milliseconds.
	 */
	private void createDayButtons()
	{
		// One listener, and so one timer, is shared by all day buttons.
		ActionListener listener = new ActionListener()
		{
		  private Timer t = new Timer(TIME_DELAY_BTN_SELECTED,new ActionListener()
		  {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          fireDayBtnListener(event);
          fireDateChangeListener();
        }
		  });
		  private ActionEvent event;
		  
		  {
		    t.setRepeats(false);
		  }
		  
			@Override
			public void actionPerformed(ActionEvent e)
			{
			  // Restarting the one-shot timer folds presses within TIME_DELAY_BTN_SELECTED ms into
			  // one notification carrying the last press's event. The dates and the button
			  // selection change at once. The Swing timer fires on the event thread, so the event
			  // field is written and read on one thread.
			  t.restart();
			  event = e;
				selectedDayButton = (DayButton)e.getSource();
				if ((e.getModifiers() & ActionEvent.SHIFT_MASK) == ActionEvent.SHIFT_MASK) {
				  movingDate.setDayOfMonth(selectedDayButton.day);
				} else {
				  baseDate.setDate(movingDate);
				  baseDate.setDayOfMonth(selectedDayButton.day);
					movingDate.setDate(baseDate);
				}
				selectBtns();
			}
		};

		// One button per possible day, and the button for day d is at index d - 1.
		int maxdays = today.dayOfMonth().getMaximumValueOverall();
		daysList = new DayButton[maxdays];
		for (int i=0; i<maxdays; i++) {
			DayButton daybtn = new DayButton(i+1);
			daybtn.addActionListener(listener);
			daysList[i] = daybtn;
		}
	}
	
  /* Create all labels that can surround any one month to create the calendar panel look. */
  private void createSurroundingDayLabels()
  {
    int mindays = today.dayOfMonth().getMinimumValueOverall();
    // A month uses rows * week length minus its day count labels around its buttons, so this count
    // covers every month length.
    int nLbls = nDayDisplayRows*dayNames.length - mindays;
    dayLabels = new JLabel[nLbls];
    for (int i=0;i<nLbls;i++) {
      dayLabels[i] = new JLabel("",SwingConstants.CENTER);
    }
  }

  private JPanel initWeekNumberPanel()
	{
		JPanel p = new JPanel();
		p.setFont(getFont());
		p.setLayout(new GridLayout(0,1,0,2));
		p.setBorder(new CompoundBorder(new EmptyBorder(0,0,0,3), 
				new SelectableLineBorder(EnumSet.of(Side.RIGHT,Side.LEFT),Color.BLACK,1)));
		weekNumLabels = new JLabel[nDayDisplayRows];
		for (int i=0; i<nDayDisplayRows; i++) {
			JLabel lbl = new JLabel("",SwingConstants.CENTER);
			lbl.setFont(getFont());
			p.add(lbl);
			weekNumLabels[i] = lbl;
		}
		return p;
	}
	
	private void updateWeekNumberPanel()
	{
		// A copy on the 15th, which always lies in its own year's week-year, unlike days near the
		// year's ends.
		MutableDateTime date = movingDate.copy();
		date.setDayOfMonth(15);
		int offset = startOfMonthWeekday(date);
		// Week number of the first grid row is the 15th's week minus the rows above it. For
		// the 10th in week 15 with offset 0, (0 + 9) / 7 = 1, so the first row shows week 14.
		int wkRow1 = date.getWeekOfWeekyear() - (offset + date.getDayOfMonth()-1)/dayNames.length;
		final int maxNumWeeks;
		// In January the first rows can belong to the previous year's last week, so that year's
		// week count is used for wrapping.
		if (date.getMonthOfYear() == DateTimeConstants.JANUARY) {
			date.addYears(-1);
			maxNumWeeks = date.weekOfWeekyear().getMaximumValue();
			date.addYears(+1);
		} else {
			maxNumWeeks = date.weekOfWeekyear().getMaximumValue();
		}
		final int maxDays = date.dayOfMonth().getMaximumValue();
		
		int extraLabels = 0;
		// This is the count of trailing empty cells minus (week length - 1), so it is positive
		// only when the last row holds no day. With offset 2 and 30 days, 42 - 6 - 2 - 30 = 4, so
		// the last row's number is blanked.
		if (!showSurroundingDays) extraLabels = nDayDisplayRows*dayNames.length -(dayNames.length-1) -offset -maxDays;

		// Every week label gets the preferred size of a four-digit label in the current font, so
		// the column width does not change with the numbers shown.
		JLabel lbl = new JLabel("8888");
		lbl.setFont(getFont());
		Dimension d = lbl.getPreferredSize();
		for (int i=0; i<weekNumLabels.length; i++) {
			String text;
			// Blank the week numbers of rows that hold no day: the last row, the row before it
			// when more than two weeks are empty, and the first row when the offset spans a whole
			// week.
			if ((extraLabels>0&&i==nDayDisplayRows-1)
					|| (extraLabels>dayNames.length&&i==nDayDisplayRows-2)
					|| (!showSurroundingDays && offset>=dayNames.length && i==0)) {
				text = "";
			} else {
				int wk = wkRow1+i;
				// Numbers past the year's last week wrap to 1, and numbers below 1 wrap to the
				// last week.
				if (wk > maxNumWeeks) wk -= maxNumWeeks;
				else if (wk < 1) wk += maxNumWeeks;
				text = String.valueOf(wk);
			}
			lbl = weekNumLabels[i];
			lbl.setText(text);
			lbl.setFont(getFont());
			lbl.setPreferredSize(d);
			weekNumPanel.add(lbl);
		}
	}
	
	private JPanel initOkCancelPanel()
	{
		JPanel bot = new JPanel();
		okBtn = new JButton();
		okBtn.setFont(getFont());
		okBtn.setAction(new EnterAction());
		bot.add(okBtn);
		cancelBtn = new JButton();
		cancelBtn.setFont(getFont());
		cancelBtn.setAction(new EscapeAction());
		bot.add(cancelBtn);
		return bot;
	}
	
	/**
	 * Adds ncount months to the base date or the moving date and sets the combo boxes to the resulting month and year.
	 * @param single - {@code true} to move the base date, {@code false} to move the moving date. 
	 * @param ncount - the number of months to move
	 */
	private void addMonths(boolean single, int ncount)
	{
	  MutableDateTime date;
	  
	  if (single) date = baseDate;
	  else date = movingDate;
	  
		date.addMonths(ncount);
		// Without shift the moving date follows at once, so the combo listeners see both dates on one day.
		if (single) movingDate.setDate(baseDate);
		int m = date.getMonthOfYear();
		
		while (m > monthNames.length) m -= monthNames.length;
		while (m < 1) m += monthNames.length;

		// Setting the combos fires their listeners. With layout disabled these still update the
		// dates but neither lay out nor notify, which is left to the caller.
		layoutDisabled.disable();
		yearCB.setSelectedItem(date.getYear());
		monthCB.setSelectedIndex(m-1);
		layoutDisabled.enable();
	}
	
	private JPanel layoutDaysDisplay()
	{
		daysPanel.removeAll();

		MutableDateTime date = movingDate;
		int offset = startOfMonthWeekday(date);

		int maxDays = date.dayOfMonth().getMaximumValue();

		selectBtns();

		Dimension daysPreferredSize = daysList[0].getPreferredSize();
		int lblIndex = 0;
		if (showSurroundingDays) {
			// Leading cells show the last days of the previous month: with a 28-day previous month
			// and offset 3 they read 26, 27, 28.
			int max = date.toDateTime(date.getChronology()).minusMonths(1).dayOfMonth().getMaximumValue();
			for (int i=offset-1;i>=0;i--) {
			  JLabel lbl = dayLabels[lblIndex++];
				lbl.setText(String.valueOf(max-i));
				lbl.setFont(getFont());
				lbl.setPreferredSize(daysPreferredSize);
				daysPanel.add(lbl);
			}
		} else {
			for (int i=0; i<offset; i++) {
			  JLabel lbl = dayLabels[lblIndex++];
				lbl.setText("");
				lbl.setFont(getFont());
				lbl.setPreferredSize(daysPreferredSize);
				daysPanel.add(lbl);
			}
		}

		boolean todayDisplayed = date.getYear() == today.getYear() && date.getMonthOfYear() == today.getMonthOfYear();
		int todayDay = today.getDayOfMonth();
		for (int i=0; i<maxDays; i++) {
			DayButton btn = daysList[i];
			if (todayDisplayed && todayDay == i+1) {
				btn.setForeground(Color.RED);
			} else {
				btn.setForeground(Color.BLACK);
			}
			daysPanel.add(btn);
		}

		// Trailing cells fill the grid to rows * week length: offset 3 and 31 days leave 42 - 3 -
		// 31 = 8 cells, numbered 1..8 when surrounding days are shown.
		int extraLabels = nDayDisplayRows*dayNames.length - offset - maxDays;
		for (int i=0; i<extraLabels; i++) {
		  JLabel lbl = dayLabels[lblIndex++];
			if (showSurroundingDays) lbl.setText(String.valueOf(i+1));
			else lbl.setText("");
			lbl.setFont(getFont());
			lbl.setPreferredSize(daysPreferredSize);
			daysPanel.add(lbl);
		}
		// Keeping focus on a day button keeps the WHEN_ANCESTOR_OF_FOCUSED_COMPONENT key bindings
		// active.
		selectedDayButton.requestFocus();
		return daysPanel;
	}
	
	private void selectBtns()
	{
		int ds,de;

		// Computes the selected range as 0-based indices into daysList for the displayed month,
		// which is the moving date's month. When the base date lies in another month the range
		// runs to the month's edge: from day 1 when the base is earlier, to the last day when it
		// is later. Equal dates give ds = de, so one button is selected.
		if (baseDate.getYear() != movingDate.getYear() || baseDate.getMonthOfYear() != movingDate.getMonthOfYear()) {
			//different years or months
		  if (baseDate.isBefore(movingDate)) { //moving date is at the end of calendar display for selected date
		    ds = 0;
		    de = movingDate.getDayOfMonth()-1;
			} else {  //moving day is at the start of calendar display
			  ds = movingDate.getDayOfMonth()-1;
			  de = movingDate.dayOfMonth().getMaximumValue()-1;
			}
		} else if (baseDate.isBefore(movingDate)) { //base left of moving date
		  ds = baseDate.getDayOfMonth()-1;
		  de = movingDate.getDayOfMonth()-1;
		} else { //reverse layout (base to the right of selected date)
      ds = movingDate.getDayOfMonth()-1;
      de = baseDate.getDayOfMonth()-1;
    }
		
		int i;
		for (i=0;i<ds;i++) {
			daysList[i].setSelected(false);
		}
		for (i=ds;i<=de;i++) {
			daysList[i].setSelected(true);
		}
		for (i=de+1;i<daysList.length;i++) {
			daysList[i].setSelected(false);
		}
	}
	
	/**
	 * Returns the number of cells before the first day of the month of the given date.
	 * When the display has a spare row and the month starts early in the week, a whole week is added.
   */
	private int startOfMonthWeekday(MutableDateTime date)
	{
		int currentDay = date.getDayOfMonth();
		int ndays = dayNames.length;
		// The offset is the day of week of the 1st minus one, with Monday in the first column: for
		// the 10th falling on a Wednesday, 3 - 10 % 7 = 0, so the 1st is a Monday and no cells
		// precede it.
		int offset = date.getDayOfWeek()-(currentDay % ndays);
		if (offset < 0) offset += ndays;
		else if (offset >= ndays) offset -= ndays;
		// When the grid has more than a week of spare cells and the month starts in the first half
		// of the week, a whole row is put in front, e.g. offset 0 becomes 7, so previous-month
		// days show above the 1st.
		if (nDayDisplayRows*ndays-date.dayOfMonth().getMaximumValue() > ndays && offset < ndays/2) offset += ndays;
		return offset;
	}

	/**
	 * Returns the selected date.
	 */
	public abstract T getSelectedDate();
	/**
	 * Must set both the baseDate and movingDate.
	 * Then call {@link #updateOnSettingSelectedDate()}.
	 */
  public abstract void setSelectedDate(T dt);

  protected void updateOnSettingSelectedDate()
  {
    eventsDisabled.disable();
    // Adding zero months only syncs the combos, to the base date when both dates are equal and to
    // the moving date otherwise. Events are disabled so the combo listeners do not overwrite the
    // dates the subclass has just set.
    addMonths(baseDate.isEqual(movingDate),0);
    eventsDisabled.enable();
    
    layoutCalendarPanel();
    
    fireDateChangeListener();
  }


	public boolean isShowWeekNums()
	{
		return showWeekNums;
	}


	public void setShowWeekNums(boolean showWeekNums)
	{
		if (showWeekNums != this.showWeekNums) {
			this.showWeekNums = showWeekNums;
			layoutCalendarPanel();
		}
	}

	public boolean isShowDayNames()
	{
		return showDayNames;
	}

	public void setShowDayNames(boolean showDayNames)
	{
		if (showDayNames != this.showDayNames) {
			this.showDayNames = showDayNames;
			layoutCalendarPanel();
		}
	}

	public boolean isShowSurroundingDays()
	{
		return showSurroundingDays;
	}

	public void setShowSurroundingDays(boolean showSurroundingDays)
	{
		if (showSurroundingDays != this.showSurroundingDays) {
			this.showSurroundingDays = showSurroundingDays;
			layoutCalendarPanel();
		}
	}

	public boolean isShowOkCancelPanel() {
		return showOkCancelPanel;
	}

	public void setShowOkCancelPanel(boolean show) {
		if (showOkCancelPanel != show) {
			showOkCancelPanel = show;
			layoutApplicationPanel(movingDate,showOkCancelPanel);
			initOkCancelKeys();
		}
	}

	public void addDayActionListener(ActionListener l) {
		dayListeners.add(l);
	}

	public void removeDayActionListener(ActionListener l) {
		dayListeners.remove(l);
	}
	
	public void addDateChangedListener(ChangeListener l) {
    dateChangeListeners.add(l);
  }

  public void removeDateChangedListener(ChangeListener l) {
    dateChangeListeners.remove(l);
  }

	/** Notify all date change listeners of a date change. */
	protected void fireDateChangeListener()
	{
	  ChangeEvent e = new ChangeEvent(this);
	  for (ChangeListener dl : dateChangeListeners) {
	    dl.stateChanged(e);
	  }
	}

	protected void fireDayBtnListener(ActionEvent e)
	{
    for (ActionListener l : dayListeners) {
      l.actionPerformed(e);
    }
	}
	
	/**
	 * Add ndays to the base date or the moving date and click the button of the resulting day.
	 * If the result lies in another month, the display is moved to that month first.
	 */
	private void addDays(boolean single, int ndays)
	{
		if (selectedDayButton == null) return;

		MutableDateTime date;
		
		if (single) date = baseDate;
		else date = movingDate;
		
		int index = 0,day = movingDate.getDayOfMonth();
		// Stay in the displayed month when the target day lies within 1 to the month length.
		// Otherwise the date itself moves, e.g. day 30 + 7 in a 31-day month lands on the 6th of
		// the next month, and the combos and grid follow before the click.
		if (day+ndays <= date.dayOfMonth().getMaximumValue() && day+ndays > 0) {
			index = day+ndays-1;
		} else {
			date.addDays(ndays);
			index = date.getDayOfMonth()-1;
			addMonths(single,0);
			layoutCalendarPanel();
		}
		
		// The click goes through the day button listener, which sets the day and starts the
		// delayed notification.
		selectedDayButton = daysList[index];
		selectedDayButton.doClick();
	}
	
	@Override
	public void setFont(Font f)
	{
		super.setFont(f);
		// daysList is still null when the JPanel constructor installs the look-and-feel font,
		// before this class's fields exist. The child components are not built yet at that point.
		if (daysList != null) {
			for (DayButton btn : daysList) {
				btn.setFont(f);
			}
			nextMonthBtn.setFont(f);
			prevMonthBtn.setFont(f);
			monthCB.setFont(f);
			yearCB.setFont(f);
			for (Component c : dayNamesPanel.getComponents()) {
				c.setFont(f);
			}
			for (Component c : weekNumPanel.getComponents()) {
				c.setFont(f);
			}
			// Rebuilds the whole panel so component sizes follow the new font.
			layoutApplicationPanel(movingDate,showOkCancelPanel);
		}
	}
	
	/**
	 * Replaces the action of the OK button. 
	 */
	public void setOkBtnAction(Action a)
	{
		okBtn.setAction(a);
	}
	public void setCancelBtnAction(Action a)
	{
		cancelBtn.setAction(a);
	}
	
	private class EnterAction extends AbstractAction
	{
		private static final long serialVersionUID = 8473847282367196934L;

		EnterAction() {
			putValue(NAME, "OK");
		}
		
		@Override
		public void actionPerformed(ActionEvent e)
		{
			window.setVisible(false);
			window.dispose();
			fireDateChangeListener();
		}
	}

	private class EscapeAction extends AbstractAction
	{
		private static final long serialVersionUID = 124723384721294196L;
		
		EscapeAction() {
			putValue(NAME, "Cancel");
		}
		
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// A null base date marks the selection as cancelled. Unlike OK, no change notification
			// is sent.
			baseDate = null;
			window.setVisible(false);
			window.dispose();
		}
	}

	/** The toggle button for one day of the month. */
	public static class DayButton extends JToggleButton
	{
		private static final long serialVersionUID = 4399751865083856271L;
		private int day;

		DayButton(int d) {
			super(String.valueOf(d));
			day = d;
			// Newer look and feels bind the arrow keys of a toggle button to moving within its button
			// group. Day buttons have no group, and the arrows belong to the selector's navigation.
			getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).clear();
		}

		public int getDay(){
			return day;
		}
		
		@Override
		public String toString() {
			return new StringBuilder("Day ").append(day).append(": ").append(super.toString()).toString();
		}
	}

	private class DayChangeAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		int ndays = 0;
		DayChangeAction(int days) {
			ndays = days;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
		  // Without shift, the base date moves and the moving date follows it. With shift, only
		  // the moving date moves.
		  boolean start = (e.getModifiers() & ActionEvent.SHIFT_MASK) != ActionEvent.SHIFT_MASK;
		  if (start) baseDate.setDate(movingDate);
			addDays(start,ndays);
		}
	}
	private class MonthChangeAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		int nMonths = 0;
		MonthChangeAction(int months) {
			nMonths = months;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
      boolean start = (e.getModifiers() & ActionEvent.SHIFT_MASK) != ActionEvent.SHIFT_MASK;
      if (start) baseDate.setDate(movingDate);
			addMonths(start,nMonths);
			layoutCalendarPanel();
      fireDateChangeListener();
		}
	}
	
	private class DisableCounter
	{
	  int count = 0;
	  void disable() {
	    count++;
	  }
	  void enable() { count--;}
	  void reset() { count = 0;}
	  /**
	   * Disabled while more disables than enables have been made. reset makes it enabled whatever
	   * the count.
	   */
	  boolean isDisabled() {
	    if (count > 0) return true;
	    else return false;
	  }
	}
	
}
