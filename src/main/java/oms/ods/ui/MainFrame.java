package oms.ods.ui;

import oms.ods.language.LanguageManager;
import oms.ods.res.Res;
import oms.ods.staus.IDeviceConnectionObserver;
import oms.ods.staus.OdsStatus;
import oms.ods.syncml.db.DatabaseOperator;
import oms.ods.ui.contacts.ContactsPanel;
import oms.ods.ui.contacts.ISearchProvider;
import oms.ods.ui.layout.MainFrameLayout;
import oms.ods.ui.notes.NotesPanel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The main window: a bar with a button for each page, the commands and the phone's connection
 * state, over the pages, of which one shows at a time.
 */
public class MainFrame implements IDeviceConnectionObserver {

	private MainFrameLayout mLayout;
	private Shell mShell;
	private Composite mPageBar;
	private Composite mCommandBar;
	private CLabel mStatusLabel;
	private Composite mPages;
	private StackLayout mPagesLayout;

	public MainFrame(MainFrameLayout layout, Shell shell, String[] args) {
		mLayout = layout;
		mShell = shell;
		mShell.setText(LanguageManager.MAINFRAME_TITLE);
		mShell.setSize(layout.getWindowSize());
	}

	/**
	 * Builds the window and its pages. A page is one addPage line here, a command one addCommand
	 * line; the first page added shows first.
	 */
	public void Init() {
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		mShell.setLayout(layout);

		Composite bar = new Composite(mShell, SWT.NONE);
		bar.setBackgroundImage(Res.image("top_panel_bg.png"));
		bar.setBackgroundMode(SWT.INHERIT_DEFAULT);
		bar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		bar.setLayout(new GridLayout(3, false));
		mPageBar = new Composite(bar, SWT.NONE);
		mPageBar.setLayout(new RowLayout());
		mCommandBar = new Composite(bar, SWT.NONE);
		mCommandBar.setLayout(new RowLayout());
		mCommandBar.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		mStatusLabel = new CLabel(bar, SWT.NONE);

		mPages = new Composite(mShell, SWT.NONE);
		mPages.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		mPagesLayout = new StackLayout();
		mPages.setLayout(mPagesLayout);

		addPage(LanguageManager.MAINFRAME_NOTES, new NotesPanel(mPages, SWT.NONE, mLayout));
		ContactsPanel contacts = new ContactsPanel(mPages, SWT.NONE, mLayout);
		addPage(LanguageManager.MAINFRAME_CONTACTS, contacts);
		addSearchBox(contacts.getSearchProvider());

		OdsStatus.registerObserver(this);
		mShell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				OdsStatus.unregisterObserver(MainFrame.this);
			}
		});
		changed();
	}

	/**
	 * Adds page, made on the pages' composite, with a button named name in the page bar.
	 */
	public void addPage(String name, final Control page) {
		final ODSButton button = createBarButton(mPageBar, name);
		button.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				showPage(button, page);
			}
		});
		if (mPagesLayout.topControl == null) {
			showPage(button, page);
		}
	}

	/**
	 * Adds a button named text to the command row; command hears its SWT.Selection.
	 */
	public ODSButton addCommand(String text, Listener command) {
		ODSButton button = createBarButton(mCommandBar, text);
		button.addListener(SWT.Selection, command);
		return button;
	}

	/**
	 * A search box at the end of the command row; each change of its text searches provider.
	 */
	private void addSearchBox(final ISearchProvider provider) {
		final Text search = new Text(mCommandBar, SWT.SEARCH | SWT.ICON_CANCEL);
		search.setMessage(LanguageManager.CONTACT_SEARCH);
		search.setLayoutData(new RowData(160, SWT.DEFAULT));
		search.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				provider.search(search.getText());
			}
		});
	}

	private ODSButton createBarButton(Composite row, String text) {
		ODSButton button = ODSButtonFactory.createActionButton(row, SWT.NONE, null, text);
		button.setLayoutData(new RowData(SWT.DEFAULT, 30));
		return button;
	}

	private void showPage(ODSButton button, Control page) {
		for (Control item : mPageBar.getChildren()) {
			((ODSButton) item).updateChecked(item == button);
		}
		mPagesLayout.topControl = page;
		mPages.layout();
	}

	/**
	 * The phone came or went: the bar says which.
	 */
	public void changed() {
		boolean connected = OdsStatus.isDeviceConnected();
		mStatusLabel.setImage(Res.image(connected ? "phone_connected.png"
				: "phone_disconnected.png"));
		mStatusLabel.setText(connected ? LanguageManager.MAINFRAME_PHONE_CONNECTED
				: LanguageManager.MAINFRAME_PHONE_DISCONNECTED);
		mStatusLabel.getParent().layout();
	}

	/**
	 * Ends what the window started, after the window is gone: the database closes.
	 */
	public void close() {
		DatabaseOperator.instance().close();
	}
}
