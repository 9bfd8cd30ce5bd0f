/*
 * Shows one month of calendar events as a table with a check column, above a details pane that a
 * sash can resize. loadData asks the EventsLoader for the events between the first and last day of
 * the month, computed from a date, and stores them in mEvents. It then hands that array to the
 * TableViewer, so table row i is always mEvents[i]. The check images in column 0 mirror the table
 * selection: row clicks, check-image clicks and the header's check label each update both.
 * setCheckColumnImage then sets the header icon. Selecting one row writes its details, several
 * rows write a count, and the Delete key removes the selected events and reloads the same month.
 */
package oms.ods.ui.calendar;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import oms.android.vdata.calendar.CalendarStruct;
import oms.ods.language.LanguageManager;
import oms.ods.protocol.TextUtils;
import oms.ods.res.Res;
import oms.ods.syncml.datastore.calendar.EventOperator;
import oms.ods.syncml.datastore.calendar.EventRecurrencOperator;
import oms.ods.ui.calendar.views.ICalendarViewOperation;
import oms.ods.ui.calendar.views.IEvent;
import oms.ods.ui.calendar.views.IViewEventsListener;
import oms.ods.ui.calendar.views.MonthDateCompute;
import oms.ods.ui.layout.MainFrameLayout;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class CalendarListPanel extends Composite implements
		SelectionListener, KeyListener, ICalendarViewOperation, MouseListener {

	// table columns
	private static final int COLUMN_CHECK = 0;
	/**
	 * These indexes must match the order in which buildAndLayoutTable adds its five columns,
	 * because the label provider and the check-image code address columns by number.
	 */
	private static final int COLUMN_TITLE = 1;
	private static final int COLUMN_START_TIME = 2;
	private static final int COLUMN_END_TIME = 3;
	private static final int COLUMN_DESCRIPTION = 4;

	/**
	 * The header shows one of these two icons, and setHeaderListener tests which one is showing
	 * with equals to decide whether a click selects all rows or none.
	 */
	private final Image checkAll = Res.image("column_check_all.png");
	private final Image checkNone = Res.image("column_check_none.png");
	private TableViewer viewer;
	private StyledText eventDetails = null;
	/**
	 * The date of the last load; keyReleased reloads with it after a delete, so the same month
	 * stays on screen.
	 */
	private long mStartTime;
	EventsLoader eventLoader;
	/**
	 * Rows in table order, replaced on every load; code indexes it with table selection indices,
	 * which works only because the content provider returns this array unchanged.
	 */
	MyEvent[] mEvents;
	private CLabel checkLabel;
	private CalendarTableHeader header;
	// the details' font, made on the first use and disposed with the panel
	private Font detailsFont;

	// the repeat type
	public static final int DOES_NOT_REPEAT = 0;
	/**
	 * Repeat codes compared with the result of EventRecurrencOperator.getRepeatPosition;
	 * putRepeatValue also uses each code as its own index into CalendarUtils.REPEAT.
	 */
	public static final int REPEATS_DAILY = 1;
	public static final int REPEATS_EVERY_WEEKDAY = 2;
	public static final int REPEATS_WEEKLY_ON_DAY = 3;
	public static final int REPEATS_MONTHLY_ON_DAY_COUNT = 4;
	public static final int REPEATS_MONTHLY_ON_DAY = 5;
	public static final int REPEATS_YEARLY = 6;
	public static final int REPEATS_CUSTOM = 7;
	
	/**
	 * Only the header's check-label handler tests this for null; widgetSelected and
	 * widgetDefaultSelected call it directly, so setListener has to be called before the user can
	 * select rows.
	 */
	IViewEventsListener listener;

	/**
	 * Lays out from top to bottom: the header, the table down to the sash, the details caption
	 * under the sash, and the styled text down to the bottom edge. The viewer and the details text
	 * must exist before loadData runs at the end, since it uses both.
	 */
	public CalendarListPanel(long date, EventsLoader eventLoader,
			Composite parent, int style, final MainFrameLayout layout) {
		super(parent, style);
		this.eventLoader = eventLoader;
		final FormLayout formLayout = new FormLayout();
		formLayout.marginHeight = 2;
		formLayout.marginLeft = 0;
		formLayout.marginRight = 0;
		this.setLayout(formLayout);

		final Sash sash = new Sash(this, SWT.HORIZONTAL | SWT.SMOOTH);
		sash.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		// Dragging the sash re-attaches its bottom edge at the drag y in pixels and re-lays out
		// the parent, so the table above and the details below change height together.
		sash.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent event) {
				final FormData sashFormData = (FormData) sash.getLayoutData();
				sashFormData.bottom = new FormAttachment(0, event.y);
				sash.getParent().layout();
			}
		});
		FormData data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		// The sash starts with its bottom at 66% of the panel height, which gives the table about
		// two thirds of the space.
		data.bottom = new FormAttachment(66, 0);
		sash.setLayoutData(data);

		header = new CalendarTableHeader(this, SWT.NONE, layout);
		data = new FormData();
		data.left = new FormAttachment(0, -1);
		data.right = new FormAttachment(100, 0);
		data.top = new FormAttachment(0, -1);
		header.setLayoutData(data);

		setHeaderListener(header);

		final Table listPanel = new Table(this, SWT.MULTI | SWT.FULL_SELECTION);
		data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		data.top = new FormAttachment(header, 0);
		data.bottom = new FormAttachment(sash, 0);
		listPanel.setLayoutData(data);
		layout.setTableLayout(listPanel, 5);
		listPanel.addMouseListener(this);

		final CLabel label_details = new CLabel(this, SWT.NONE);
		label_details.setBackground(Res.image("detail_label_bg.png"));
		label_details.setText("   " + LanguageManager.CALENDAR_DETAIL_INFO);
		label_details.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		// A font created here is not freed with its widget, so the dispose listener frees it. It
		// also frees detailsFont, which is created lazily and may still be null.
		final Font labelFont = new Font(Display.getCurrent(),"Segoe UI", 10,SWT.NORMAL);
		label_details.setFont(labelFont);
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				labelFont.dispose();
				if (detailsFont != null) {
					detailsFont.dispose();
				}
			}
		});
		data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		data.top = new FormAttachment(sash,0);
		label_details.setLayoutData(data);


		final StyledText details = new StyledText(this, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
		details.setBackground(Res.getColor("detailsBackgroundColor"));
		data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		data.top = new FormAttachment(label_details, 0);
		data.bottom = new FormAttachment(100, 0);
		details.setLayoutData(data);
		details.setLeftMargin(10);
		details.setTopMargin(10);
		details.setLineSpacing(2);
		eventDetails = details;

		// The viewer needs its content and label providers before the first setInput, which
		// happens in loadData.
		viewer = buildAndLayoutTable(listPanel);
		attachContentProvider(viewer);
		attachLabelProvider(viewer);
		listPanel.addSelectionListener(this);
		listPanel.addKeyListener(this);

		setTableListeners(viewer);
		this.loadData(date);
	}
	
	private void setHeaderListener(CalendarTableHeader header) {
		checkLabel = header.checkLabel;
		checkLabel.addMouseListener(new MouseAdapter() {

			// A release counts only if it falls inside the label's client area, so pressing on the
			// label and dragging off it does nothing. Otherwise each click flips between selecting
			// all rows and selecting none.
			public void mouseUp(final MouseEvent e) {
				final Point mousePoint = new Point(e.x, e.y);
				final Rectangle area = checkLabel.getClientArea();

				if (!area.contains(mousePoint))
					return;

				if (checkLabel.getImage().equals(checkAll)) {
					checkLabel.setImage(checkNone);
					handleSelectNone();
				} else {
					checkLabel.setImage(checkAll);
					handleSelectAll();
				}
				
				if (listener != null) {
					listener.selection();
				}

			}

		});
	}

	private void setTableListeners(final TableViewer tableViewer) {
		final Table table = tableViewer.getTable();
		table.addListener(SWT.MeasureItem, new Listener() {
			public void handleEvent(final Event event) {
				// Every row is measured at a fixed 24 pixels high, whatever its content.
				event.height = 24;
			}
		});
	}

	/**
	 * For any date in a month, MonthDateCompute gives that month's first and last day, and the
	 * events in that span become the rows. The cast needs the loader to return an array whose
	 * actual type is MyEvent[].
	 */
	private void loadData(long date) {
		mStartTime = date;
		final MonthDateCompute computer = new MonthDateCompute(mStartTime);

		mEvents = (MyEvent[]) eventLoader.loadEvent(computer.getFirtDayDateTime(),computer.getLastDayDateTime());

		// New input renders every row unchecked. With nothing selected, setCheckColumnImage then
		// shows the none icon, and the details are cleared to match.
		viewer.setInput(mEvents);
		setCheckColumnImage();
		eventDetails.setText("");
	}

	private void attachLabelProvider(final TableViewer viewer) {
		viewer.setLabelProvider(new ITableLabelProvider() {
			public Image getColumnImage(final Object element, final int columnIndex) {
				switch (columnIndex) {
				case COLUMN_CHECK:
					// Every row starts with the unchecked image. Later check states are set
					// straight on the TableItems, so any re-render through this provider, such as
					// a reload, resets them.
					return Res.image("icon_uncheck.png");
				}
				return null;
			}

			public String getColumnText(final Object element, final int columnIndex) {
				final CalendarStruct.EventStruct eventStruct = ((MyEvent) element).event;
				switch (columnIndex) {
				case COLUMN_CHECK:
					return null;
				case COLUMN_TITLE:
					final String title = eventStruct.getTitle();
					return title == null ? "" : title;
				case COLUMN_START_TIME:
					long startDate = eventStruct.getDtStart();
					// Only all-day events are adjusted through CalendarUtils.getAllDayEventTime
					// before formatting. showEventDetails converts by timezone instead, so the
					// table and the details can format the same event differently.
					if (eventStruct.getAllDay()) {
						startDate = CalendarUtils.getAllDayEventTime(
								new Date(startDate)).getTime();
					}
					return CalendarUtils.formatDateTime(startDate);
				case COLUMN_END_TIME:
					long endDate = eventStruct.getDtEnd();
					if (eventStruct.getAllDay()) {
						endDate = CalendarUtils.getAllDayEventTime(
								new Date(endDate)).getTime();
					}
					return CalendarUtils.formatDateTime(endDate);
				case COLUMN_DESCRIPTION:
					final String des = eventStruct.getDescription();
					return des == null ? "" : des;
				default:
					// Reached only for an index past the five defined columns.
					return LanguageManager.CALENDAR_INVALID_COLUMN + ": " + columnIndex;
				}
			}

			public void addListener(final ILabelProviderListener lpl) {
			}

			public void dispose() {
			}

			public boolean isLabelProperty(final Object element, final String property) {
				return false;
			}

			public void removeListener(final ILabelProviderListener lpl) {
			}

		});
	}

	private void attachContentProvider(final TableViewer viewer) {
		viewer.setContentProvider(new IStructuredContentProvider() {
			public Object[] getElements(final Object inputElement) {
				// The input must be an Object[]; loadData passes mEvents, and rows appear in array
				// order.
				return (Object[]) inputElement;
			}

			public void dispose() {
			}

			public void inputChanged(final Viewer viewer, final Object oldInput,
					final Object newInput) {
			}

		});
	}

	private TableViewer buildAndLayoutTable(final Table table) {
		final TableViewer tableViewer = new TableViewer(table);

		new TableColumn(table, SWT.CENTER);
		new TableColumn(table, SWT.LEFT);
		new TableColumn(table, SWT.LEFT);
		new TableColumn(table, SWT.LEFT);
		new TableColumn(table, SWT.LEFT);
		return tableViewer;
	}

	public void widgetDefaultSelected(SelectionEvent e) {
		listener.selection();
	}

	/**
	 * Clears every check image, then checks only the selected rows. For example, with rows 1 and 3
	 * selected, both get the checked image and the details read "2" plus the multi-selection text.
	 * A selection count of zero goes through handleSelectNone instead.
	 */
	public void widgetSelected(final SelectionEvent e) {
		if (e.widget == viewer.getTable()) {
			final Table table = viewer.getTable();
			final int selectionCount = table.getSelectionCount();
			if (selectionCount <= 0) {
				handleSelectNone();
				return ;
			}
			final Image check = Res.image("icon_checked.png");
			final Image uncheck = Res.image("icon_uncheck.png");
			for (final TableItem item : table.getItems()) {
				item.setImage(COLUMN_CHECK, uncheck);
			}

			// With one row selected, its index points straight into mEvents, so that event's
			// details are shown.
			if (selectionCount == 1) {
				final int index = table.getSelectionIndex();
				if (index < 0) {
					return ;
				}
				table.getItem(index).setImage(COLUMN_CHECK, check);
				showEventDetails(mEvents[index].event);
				listener.selection();
			} else {
				for (final TableItem item : table.getSelection()) {
					item.setImage(COLUMN_CHECK, check);
				}
				showMultiText(selectionCount);
				listener.selection();
			}
			setCheckColumnImage();
		} else {
			viewer.getTable().deselectAll();
		}
	}

	private void showEventDetails(final CalendarStruct.EventStruct event) {
		if (event == null) {
			eventDetails.setText("");
			return;
		}
		EventRecurrencOperator ero=new EventRecurrencOperator();
		final StringBuffer eventDetail = new StringBuffer();
		final String title = event.getTitle();
		final String dtStart;
		final String dtEnd;
		// Start and end are converted from UTC to local time only when the event's timezone is
		// "UTC" in any letter case; otherwise the stored values are formatted as they are.
		if (event.getTimezone() != null
				&& event.getTimezone().equalsIgnoreCase("UTC")) {
			dtStart = CalendarUtils.formatDateTime(CalendarUtils
					.UtcLongToLocalLong(event.getDtStart()));
			dtEnd = CalendarUtils.formatDateTime(CalendarUtils
					.UtcLongToLocalLong(event.getDtEnd()));
		} else {
			dtStart = CalendarUtils.formatDateTime(event.getDtStart());
			dtEnd = CalendarUtils.formatDateTime(event.getDtEnd());
		}
		final boolean isAllDay = event.getAllDay();
		// A reminder of 0 is shown as no reminder. Any other value is printed as a number of
		// minutes by putReminderValue.
		final int reminder = EventOperator.getReminderValue(event);
		final int repeatType = ero.getRepeatPosition(event);
		final String location = event.getLocation();
		final String description = event.getDescription();

		eventDetail
				.append(LanguageManager.CALENDAR_LIST_PANEL_TITLE_DETAIL + putStringValue(title) + "\n")
				.append(LanguageManager.CALENDAR_LIST_PANEL_START_DETAIL
						+ putStringValue(dtStart) + "\n")
				.append(LanguageManager.CALENDAR_LIST_PANEL_END_DETAIL
						+ putStringValue(dtEnd) + "\n")
				.append(LanguageManager.CALENDAR_LIST_PANEL_ALL_DAY_DETAIL
						+ putBooleanValue(isAllDay) + "\n")
				.append(LanguageManager.CALENDAR_LIST_PANEL_REMINDER_DETAIL
						+ putReminderValue(reminder) + "\n")
				.append(LanguageManager.CALENDAR_LIST_PANEL_REPEAT_DETAIL
						+ putRepeatValue(repeatType) + "\n")
				.append(LanguageManager.CALENDAR_LIST_PANEL_LOCATION_DETAIL
						+ putStringValue(location) + "\n")
				.append(LanguageManager.CALENDAR_LIST_PANEL_DESCRIPTION_DETAIL
						+ putStringValue(description) + "\n");

		eventDetails.setText(eventDetail.toString());
		// The enlarged font is made once, at 5/4 of the current height using integer arithmetic,
		// so 8 gives 10 and 9 gives 11. setTextFont reuses it, and the dispose listener frees it.
		final FontData data = eventDetails.getFont().getFontData()[0];
		if (detailsFont == null) {
			detailsFont = new Font(eventDetails.getDisplay(),
					data.getName(), data.getHeight() * 5 / 4, data.getStyle());
		}
		final StyleRange[] styles = new StyleRange[1];
		styles[0] = new StyleRange();
		styles[0].font = detailsFont;
		styles[0].fontStyle = SWT.NORMAL;
		// The pair {start 0, length of whole text} makes the single style cover all of the text,
		// so this must run after setText.
		final int[] ranges = new int[]{0, eventDetails.getText().length()};

		eventDetails.setStyleRanges(ranges, styles);
	}

	private String putStringValue(final String value) {
		if (TextUtils.isEmpty(value)) {
			return "";
		} else {
			return value;
		}
	}

	/**
	 * Takes a Boolean, so the boxed all-day flag may be null; null is treated as false.
	 */
	private String putBooleanValue(final Boolean value) {
		if (value != null && value) {
			return LanguageManager.CALENDAR_LIST_ALL_DAY_TRUE;
		} else {
			return LanguageManager.CALENDAR_LIST_ALL_DAY_FALSE;
		}
	}

	/**
	 * A value of 15, for example, becomes "15" followed by the localized minutes text.
	 */
	private String putReminderValue(final int reminder) {
		if (reminder == 0) {
			return LanguageManager.CALENDAR_LIST_PANEL_NO_REMINDER;
		} else {
			return reminder + LanguageManager.CALENDAR_LIST_PANEL_MINUTES;
		}
	}

	/**
	 * Codes 1 through 7 read the REPEAT entry at the same index. Code 0 and any code outside that
	 * range fall back to the does-not-repeat entry.
	 */
	private String putRepeatValue(final int repeat) {
		switch (repeat) {
		case REPEATS_DAILY:
			return CalendarUtils.REPEAT[REPEATS_DAILY];
		case REPEATS_EVERY_WEEKDAY:
			return CalendarUtils.REPEAT[REPEATS_EVERY_WEEKDAY];
		case REPEATS_WEEKLY_ON_DAY:
			return CalendarUtils.REPEAT[REPEATS_WEEKLY_ON_DAY];
		case REPEATS_MONTHLY_ON_DAY_COUNT:
			return CalendarUtils.REPEAT[REPEATS_MONTHLY_ON_DAY_COUNT];
		case REPEATS_MONTHLY_ON_DAY:
			return CalendarUtils.REPEAT[REPEATS_MONTHLY_ON_DAY];
		case REPEATS_YEARLY:
			return CalendarUtils.REPEAT[REPEATS_YEARLY];
		case REPEATS_CUSTOM:
			return CalendarUtils.REPEAT[REPEATS_CUSTOM];
		case DOES_NOT_REPEAT:
		default:
			return CalendarUtils.REPEAT[DOES_NOT_REPEAT];
		}
	}

	@Override
	public void keyPressed(final KeyEvent event) {
	}

	@Override
	public void keyReleased(final KeyEvent ke) {
		// Only the Delete key acts, and only while at least one row is selected.
		if (viewer.getTable().getSelectionCount() <= 0) {
			return;
		}

		if (ke.keyCode != SWT.DEL) {
			return;
		}

		final List<IEvent> events = getSelection();
		MyEvent e;
		// Each selected event is deleted by its id together with its start and end. The reload
		// afterwards rebuilds rows, check images and the header icon from the loader's new result.
		for (final IEvent event : events) {
			e = (MyEvent) event;
			CalendarViewer.actionDel(e.getEventId(), e.start, e.end, getShell());
		}
		refresh(mStartTime);
	}

	@Override
	public void deselectAll() {
	}

	@Override
	public Long getSelectedEnd() {
		// This list view has no selected time range, so both getSelectedEnd and getSelectedStart
		// return null.
		return null;
	}

	@Override
	public List<IEvent> getSelection() {
		final List<IEvent> rtEvents = new ArrayList<IEvent>();
		final int[] selectedItems = viewer.getTable().getSelectionIndices();

		// Returns an empty list when there is no selection data or nothing has been loaded.
		if (selectedItems == null || mEvents == null) {
			return rtEvents;
		}

		for (final int id : selectedItems) {
			// Indices at or past the end of mEvents are skipped, so the result never holds more
			// events than were loaded.
			if (id < mEvents.length) {
				rtEvents.add(mEvents[id]);
			}
		}

		return rtEvents;
	}

	@Override
	public Long getSelectedStart() {
		return null;
	}

	@Override
	public void refresh(final long date) {
		// Reloading replaces all rows, which drops the current selection and clears the details
		// pane.
		loadData(date);
	}

	@Override
	public void release() {
		dispose();
	}

	@Override
	public void selectAll() {
	}

	@Override
	public void setListener(IViewEventsListener listener) {
		this.listener = listener;
	}

	@Override
	public void mouseDoubleClick(MouseEvent e) {
	}

	@Override
	public void mouseDown(final MouseEvent event) {
		// Acts only when the click lands inside a cell's image bounds. In the check column, it
		// flips that row's image, and unchecking also deselects the row.
		if (event.widget == viewer.getTable()) {
			final Table table = viewer.getTable();

			final Point pt = new Point(event.x, event.y);

			final TableItem item = table.getItem(pt);
			if (item == null) {
				return;
			}

			final Image check = Res.image("icon_checked.png");
			final Image uncheck = Res.image("icon_uncheck.png");

			for (int i = 0; i < table.getColumnCount(); i++) {
				final Rectangle rect = item.getImageBounds(i);
				if (rect.contains(pt)) {
					final int itemIndex = table.indexOf(item);
					if (i == COLUMN_CHECK) {
						if (item.getImage(COLUMN_CHECK) == check) {
							item.setImage(COLUMN_CHECK, uncheck);
							table.deselect(itemIndex);
						} else {
							item.setImage(COLUMN_CHECK,check);
						}
						
						// rebuild the table selection from the checked rows
						final TableItem[] items = table.getItems();
						// The checked rows then become the selection. For example, with rows 0 and
						// 2 checked, checking row 1 selects {0, 1, 2}. The == test counts a row as
						// checked only when its image is the same object that Res.image returned
						// here.
						final List<Integer> selections = new ArrayList<Integer>();
						
						for(int j=0;j<items.length;j++){
							if(items[j].getImage(COLUMN_CHECK) == check){
								selections.add(j);
							}
						}
						
						final int size = selections.size();
						final int[] ses = new int[size];
						
						for(int j=0;j<size;j++){
							ses[j] = selections.get(j);
						}
						
						table.select(ses);
					}
				}
				// Runs after each column's bounds test, so the header icon follows any change made
				// above.
				setCheckColumnImage();
			}
		}
	}

	@Override
	public void mouseUp(final MouseEvent e) {
	}

	/**
	 * Checks and selects every row, then shows the count of all rows in the details pane instead
	 * of one event.
	 */
	private void handleSelectAll() {
		final Image check = Res.image("icon_checked.png");
		final Table table = viewer.getTable();
		for (final TableItem item : table.getItems()) {
			item.setImage(COLUMN_CHECK, check);
		}
		table.selectAll();
		showMultiText(table.getItemCount());
	}

	/**
	 * Unchecks and deselects every row and empties the details pane; the header icon is set by the
	 * caller.
	 */
	private void handleSelectNone() {
		final Image uncheck = Res.image("icon_uncheck.png");
		final Table table = viewer.getTable();
		for (final TableItem item : table.getItems()) {
			item.setImage(COLUMN_CHECK, uncheck);
		}
		table.deselectAll();
		eventDetails.setText("");
	}

	private void setCheckColumnImage() {
		final Table table = viewer.getTable();
		final int selections = table.getSelectionCount();
		final int count = table.getItemCount();
		// The all icon appears only when every row is selected and there is at least one row. For
		// example, 4 of 4 rows gives the all icon, while 3 of 4 rows or an empty table gives the
		// none icon.
		if (selections == count && count != 0) {
			checkLabel.setImage(checkAll);
		} else {
			checkLabel.setImage(checkNone);
		}
	}
	
	private void showMultiText(final int count) {
		// For example, a count of 3 writes "3" followed by the localized multi-selection text,
		// then enlarges it.
		eventDetails.setText(String.valueOf(count) + " "
				+ LanguageManager.NOTE_MULTI_SELECTION_DESC);
		setTextFont();
	}
	
	/**
	 * Uses the same lazily created enlarged font as showEventDetails and covers the current full
	 * text, so it must be called after setText.
	 */
	private void setTextFont() {
		final FontData data = eventDetails.getFont().getFontData()[0];
		if (detailsFont == null) {
			detailsFont = new Font(eventDetails.getDisplay(),
					data.getName(), data.getHeight() * 5 / 4, data.getStyle());
		}
		final StyleRange[] styles = new StyleRange[1];
		styles[0] = new StyleRange();
		styles[0].font = detailsFont;
		styles[0].fontStyle = SWT.NORMAL;
		final int[] ranges = new int[]{0, eventDetails.getText().length()};

		eventDetails.setStyleRanges(ranges, styles);
	}
}
