/*
 * Builds the SWT main window in Init: a top bar with three grid columns (page buttons, command row
 * and connection label) above a composite whose StackLayout shows one page at a time. Page buttons
 * act as tabs through showPage, which checks the pressed button and raises its page. The frame
 * observes OdsStatus, and changed() enables the phone commands only while a phone is connected;
 * changed() reads widgets made in Init, so Init must run first. updateSuite checks for a new suite
 * build and downloads it in two progress dialogs, and close() closes the database.
 */
package oms.ods.ui;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;

import oms.ods.OdsUtil;
import oms.ods.backup.ObexClientBackup;
import oms.ods.devinf.DevInfData;
import oms.ods.devinf.DeviceInfOperator;
import oms.ods.download.HttpDownloader;
import oms.ods.language.LanguageManager;
import oms.ods.res.Res;
import oms.ods.staus.IDeviceConnectionObserver;
import oms.ods.staus.OdsStatus;
import oms.ods.supkupdate.ObexClientSupkUpdate;
import oms.ods.syncml.db.DatabaseOperator;
import oms.ods.ui.calendar.CalendarPanel;
import oms.ods.ui.calendar.EventTypeStruct;
import oms.ods.ui.contacts.ContactsPanel;
import oms.ods.ui.contacts.ISearchProvider;
import oms.ods.ui.layout.MainFrameLayout;
import oms.ods.ui.notes.NotesPanel;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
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

	private static final String TAG = "MainFrame";

	/**
	 * The name the update server knows the suite's installers by.
	 */
	private static final String ODS_NAME = "ODS";

	/**
	 * Used for the window size here, and passed to each page when Init builds it.
	 */
	private MainFrameLayout mLayout;
	private Shell mShell;
	private Composite mPageBar;
	private Composite mCommandBar;
	private CLabel mStatusLabel;
	/**
	 * The backup and both phone-update buttons are kept so that changed() can enable them only
	 * while the phone is connected.
	 */
	private ODSButton mBackupButton;
	private Composite mPages;
	/**
	 * topControl stays null until the first addPage, and that is how addPage picks the page shown
	 * first.
	 */
	private StackLayout mPagesLayout;
	private ODSButton mUpdatePhoneButton;
	private ODSButton mUpdatePhoneFromFileButton;

	public MainFrame(MainFrameLayout layout, Shell shell, String[] args) {
		// Only the title and size are set here; the widgets come in Init.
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
		// INHERIT_DEFAULT lets the child bars and the label draw over the background image.
		bar.setBackgroundMode(SWT.INHERIT_DEFAULT);
		bar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		// Three columns: the page bar, the command row (which takes the free width and aligns to
		// the end), and the status label.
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
		// Every page must be made with mPages as parent, since StackLayout only shows its own
		// children.
		mPages.setLayout(mPagesLayout);

		addPage(LanguageManager.MAINFRAME_NOTES, new NotesPanel(mPages, SWT.NONE, mLayout));
		addPage(LanguageManager.CALENDAR, new CalendarPanel(new EventTypeStruct(), mPages,
				SWT.NONE, mLayout));
		ContactsPanel contacts = new ContactsPanel(mPages, SWT.NONE, mLayout);
		addPage(LanguageManager.MAINFRAME_CONTACTS, contacts);
		// The search box goes in the command row and searches the contacts page whatever page is
		// showing.
		addSearchBox(contacts.getSearchProvider());

		mBackupButton = addCommand(LanguageManager.MAINFRAME_BACKUP, new Listener() {
			public void handleEvent(Event event) {
				new ObexClientBackup(mShell).DoBackup();
			}
		});
		mUpdatePhoneButton = addCommand(LanguageManager.MAINFRAME_UPDATE_PHONE, new Listener() {
			public void handleEvent(Event event) {
				// This is null until DeviceInfOperator has read the phone's device info, and in
				// that case the click does nothing.
				DevInfData devInf = DeviceInfOperator.instance().getDevInfData();
				if (devInf != null) {
					new ObexClientSupkUpdate(mShell).CheckUpdate(devInf.manufacturer,
							devInf.model, devInf.softwareVersion, true);
				}
			}
		});
		mUpdatePhoneFromFileButton = addCommand(LanguageManager.MAINFRAME_UPDATE_PHONE_FROM_FILE,
				new Listener() {
					public void handleEvent(Event event) {
						new ObexClientSupkUpdate(mShell).DoUpdate();
					}
				});
		addCommand(LanguageManager.MAINFRAME_UPDATE_SUITE, new Listener() {
			public void handleEvent(Event event) {
				updateSuite();
			}
		});

		// Registration comes after every widget that changed() touches exists; the dispose
		// listener takes the frame out of the OdsStatus observers when the shell goes.
		OdsStatus.registerObserver(this);
		mShell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				OdsStatus.unregisterObserver(MainFrame.this);
			}
		});
		// Shows the current connection state at once instead of waiting for the next change.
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
		// Only the first page added shows itself; later pages wait for their button.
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
		// Every child of the page bar is cast to ODSButton, so only buttons made by
		// createBarButton may go there; only the pressed button ends checked.
		for (Control item : mPageBar.getChildren()) {
			((ODSButton) item).updateChecked(item == button);
		}
		mPagesLayout.topControl = page;
		// layout() makes the StackLayout show the new topControl.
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
		// The bar is laid out again because the label's new text and image change its width.
		mStatusLabel.getParent().layout();
		mUpdatePhoneButton.setEnabled(connected);
		mUpdatePhoneFromFileButton.setEnabled(connected);
		mBackupButton.setEnabled(connected);
	}

	/**
	 * Asks the update server for a build of the suite newer than update.cfg's and downloads it
	 * into the upgrade folder (a part-downloaded one goes on where it stopped).
	 */
	private void updateSuite() {
		final HttpDownloader hd = HttpDownloader.createDownloader();
		final String vendor = OdsUtil.GetVendor();
		final String version = OdsUtil.getCurOdsVersion();
		// One-element arrays let the anonymous runnables hand results back, since those runnables
		// can only read final locals.
		final HttpDownloader.ResultItems[] items = new HttpDownloader.ResultItems[1];
		// This check cannot be cancelled, and it runs off the UI thread while the dialog stays
		// responsive.
		runWithProgress(false, new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) {
				monitor.beginTask(LanguageManager.OdsUpdate_Checking, IProgressMonitor.UNKNOWN);
				items[0] = hd.GetODSInfo(vendor, "", version, ODS_NAME);
			}
		});
		// Null means no answer came and shows the network notice; an empty list means there is no
		// newer build.
		if (items[0] == null || items[0].isEmpty()) {
			message(MessageDialog.INFORMATION, (items[0] == null)
					? LanguageManager.NetWork_noavailable : LanguageManager.OdsUpdate_noavailable,
					LanguageManager.LABEL_OK);
			return;
		}
		// Only the first result is offered.
		final HttpDownloader.ResultItem item = items[0].get(0);
		// message returns the index of the pressed button; 0 is Yes, and any other value stops
		// here.
		if (message(MessageDialog.QUESTION, String.format(LanguageManager.OdsUpdate_available,
				item.version), LanguageManager.Label_Yes, LanguageManager.Label_No) != 0) {
			return;
		}
		final String file = hd.getDefaultODSName(item);
		final boolean[] done = new boolean[1];
		runWithProgress(true, new IRunnableWithProgress() {
			public void run(final IProgressMonitor monitor) {
				// The total is item.size, so the increments reported below must add up to the
				// downloaded byte count.
				monitor.beginTask(LanguageManager.OdsUpdate_Downloading, item.size);
				done[0] = hd.downloadODSItem(vendor, "", version, ODS_NAME, item, file,
						new HttpDownloader.DownloadListener() {
							private long mReported;

							public void onWork(long downloadedSize, long totalSize) {
								// worked() takes increments, so only the growth since the last
								// call is reported: 4096 and then 10240 bytes report 4096 and then
								// 6144.
								monitor.worked((int) (downloadedSize - mReported));
								mReported = downloadedSize;
								// Cancelling in the dialog stops the download; done then holds
								// whatever downloadODSItem returns.
								if (monitor.isCanceled()) {
									hd.stopDownload();
								}
							}
						});
			}
		});
		// done stays false if the run threw, because runWithProgress only logs errors, so that
		// case shows the failure message.
		message(done[0] ? MessageDialog.INFORMATION : MessageDialog.ERROR, done[0]
				? String.format(LanguageManager.OdsUpdate_Downloaded, file)
				: LanguageManager.SupkUpdateWizard_DownloadFailed, LanguageManager.LABEL_OK);
	}

	private void runWithProgress(boolean cancelable, IRunnableWithProgress runnable) {
		try {
			// The first argument runs the runnable off the UI thread; errors are logged, and the
			// caller goes on with whatever its holders contain.
			new ProgressMonitorDialog(mShell).run(true, cancelable, runnable);
		} catch (InvocationTargetException e) {
			Log.e(TAG, e);
		} catch (InterruptedException e) {
			Log.e(TAG, e);
		}
	}

	private int message(int type, String text, String... buttons) {
		// Every message uses the update title and no image, with the first button as the default.
		return new ODSMessageDialog(mShell, LanguageManager.OdsUpdate_Title, null, text, type,
				buttons, 0).open();
	}

	/**
	 * Ends what the window started, after the window is gone: the database closes.
	 */
	public void close() {
		// DatabaseOperator.close drops its helper, so a later getConn would open the database
		// again.
		DatabaseOperator.instance().close();
	}
}
