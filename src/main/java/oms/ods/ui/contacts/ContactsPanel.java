/*
 * Builds the contacts screen and its sync toolbar. A horizontal sash splits a column of top panel,
 * table header and contacts table from a bottom panel. A ContactsViewer is created over those four
 * widgets and is also returned as the search provider. Three toolbar actions are added to the top
 * panel's sync bar. Two of them sync contacts under "./contact" with the phone or with Outlook,
 * and the third shows the latest contact sync log or a notice that none exists.
 */
package oms.ods.ui.contacts;

import android.util.Log;

import java.sql.SQLException;
import java.util.Arrays;

import oms.ods.language.LanguageManager;
import oms.ods.res.Res;
import oms.ods.staus.OdsStatus;
import oms.ods.syncml.SyncLog;
import oms.ods.syncml.db.DatabaseOperator;
import oms.ods.ui.SyncLogDialog;
import oms.ods.ui.SyncLogsData;
import oms.ods.ui.SyncOperationUI;
import oms.ods.ui.layout.MainFrameLayout;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Table;

public class ContactsPanel extends Composite{

	private static final String TAG = "ContactsPanel";

	private ContactsTableHeader header;
	private ContactsTopPanel topPanel=null;
	private Table contactsTable=null;
	private ContactsBottomPanel bottomPanel=null;
	private Sash sash=null;
	private ContactsViewer mViewer;
	
	/**
	 * Each toolbar button is an ActionContributionItem that wraps its Action, and it is forced to
	 * show its label text as well as the icon.
	 */
	private ActionContributionItem phoneSyncItem;//同步到设备按钮Item
	private DeviceSyncAction phoneSyncAction;//同步到设备按钮Action
	private ActionContributionItem outlookSyncItem;//同步到outlook按钮
	private OutlookSyncAction outlookSyncAction;//同步到outlook Action
	private ActionContributionItem syncLogItem;//同步设置日志
	private SyncLogAction syncLogAction;

	/**
	 * Widgets are built before the actions, because creatActions fills topPanel.syncBar, which
	 * only exists after initialize has run.
	 */
	public ContactsPanel(Composite parent, int style, MainFrameLayout layout) {
		super(parent, style);
		initialize(layout);
		creatActions();
	}

	/**
	 * The creation order follows the form attachments. The sash comes first because the bottom
	 * panel and table attach to it, the top panel comes before the header, and the header comes
	 * before the table. The viewer is created last, once all four widgets exist.
	 */
	private void initialize(MainFrameLayout layout) {
		FormLayout formLayout = new FormLayout();
		formLayout.marginHeight = 2;
		formLayout.marginLeft = 2;
		formLayout.marginRight = 0;
		this.setLayout(formLayout);
		createSash();
		createBottomPanel();
		createTopPanel();
		createHeader(layout);
		createListPanel(layout);	
		mViewer = new ContactsViewer(contactsTable, topPanel, bottomPanel, header);
	}
	
	private void createSash(){
		sash = new Sash(ContactsPanel.this, SWT.HORIZONTAL | SWT.SMOOTH);
		FormData data = new FormData();
		data.left = new FormAttachment(0, -1);
		data.right = new FormAttachment(100, 0);
		// The sash starts at 66% of the panel height, so about two thirds goes to the table area
		// and the rest to the bottom panel.
		data.bottom = new FormAttachment(66, 0);
		sash.setLayoutData(data);
		sash.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent event){
				FormData data = (FormData)sash.getLayoutData();
				// Dragging replaces the percentage with a fixed pixel offset from the top
				// (event.y). Re-running layout moves the table and bottom panel, which are
				// attached to the sash.
				data.bottom = new FormAttachment(0, event.y);
				sash.getParent().layout();
			}
			});
	}
	
	private void createHeader(MainFrameLayout layout) {
		header = new ContactsTableHeader(this, SWT.NONE, layout);
		FormData formData = new FormData();
		formData.left = new FormAttachment(0, -1);
		formData.right = new FormAttachment(100, 0);
		// The header is attached below the top panel's bottom edge with a one-pixel overlap, so
		// topPanel must already be created.
		formData.top = new FormAttachment(topPanel, -1);
		header.setLayoutData(formData);
	}

	private void createListPanel(MainFrameLayout layout) {
		contactsTable = new Table(this, SWT.MULTI | SWT.FULL_SELECTION);
		FormData formData = new FormData();
		formData.left = new FormAttachment(0, -1);
		formData.right = new FormAttachment(100, 0);
		formData.top = new FormAttachment(header, 0);
		// The table fills the space between the header and the sash, so it grows and shrinks as
		// the sash moves.
		formData.bottom = new FormAttachment(sash, 0, SWT.DEFAULT);
		contactsTable.setLayoutData(formData);
		layout.setTableLayout(contactsTable, 4);
	}

	private void createBottomPanel() {
		bottomPanel = new ContactsBottomPanel(ContactsPanel.this, SWT.NONE);
		FormData formData = new FormData();
		formData.top = new FormAttachment(sash, 0);
		formData.left = new FormAttachment(0, -1);
		formData.right = new FormAttachment(100, 0);
		formData.bottom = new FormAttachment(100, 0);
		bottomPanel.setLayoutData(formData);
	}

	private void createTopPanel() {
		topPanel = new ContactsTopPanel(ContactsPanel.this, SWT.NONE);
		FormData formData1 = new FormData();
		formData1.left = new FormAttachment(0, -1);
		formData1.right = new FormAttachment(100, 0);
		formData1.top = new FormAttachment(0, 0);
		// The top panel has a fixed height of 40 pixels, and everything below it is positioned
		// relative to it.
		formData1.height = 40;
		topPanel.setLayoutData(formData1);
	}
	
	private void creatActions(){		
		phoneSyncAction = new DeviceSyncAction();		
		phoneSyncItem  = new ActionContributionItem(phoneSyncAction);
		phoneSyncItem.setMode(ActionContributionItem.MODE_FORCE_TEXT);
		
		outlookSyncAction = new OutlookSyncAction();
		outlookSyncItem = new ActionContributionItem(outlookSyncAction);
		outlookSyncItem.setMode(ActionContributionItem.MODE_FORCE_TEXT);
		// The Outlook button is enabled only when OdsStatus reports Outlook as installed, and this
		// is checked once at construction.
		outlookSyncAction.setEnabled(OdsStatus.isOutlookInstalled());
		
		syncLogAction = new SyncLogAction();
		syncLogItem = new ActionContributionItem(syncLogAction);
		syncLogItem.setMode(ActionContributionItem.MODE_FORCE_TEXT);		
		// A fill index of -1 appends each item, so the buttons appear in the order returned by
		// getToolBarActions.
		for (ActionContributionItem item : getToolBarActions()) {
			item.fill(topPanel.syncBar, -1);
		}
	}
	
	public Iterable<ActionContributionItem> getToolBarActions() {
		return Arrays.asList(phoneSyncItem, outlookSyncItem, syncLogItem);
	}
	
	class DeviceSyncAction extends Action{
		public DeviceSyncAction(){
			super(LanguageManager.CONTACT_SYNC_DEVICE,Res.imageDescriptor("sync_icon.png"));
			setToolTipText(LanguageManager.CONTACT_SYNC_DEVICE_TOOLTIP);
		}
		public void run(){
			sync(1);
		}

		/**
		 * Syncs the contacts with the devices of syncType (1 the phone, 2 Outlook).
		 */
		void sync(int syncType){
			// Each sync type uses the same "./contact" path and contacts title. The viewer is
			// passed to SyncOperationUI along with the shell.
			new SyncOperationUI(syncType).syncAndShowLog(getShell(), "./contact",
					LanguageManager.CONTACTS, mViewer);
		}
	}
	
	class OutlookSyncAction extends Action{
		public OutlookSyncAction(){
			super(LanguageManager.CONTACT_SYNC_OUTLOOK,Res.imageDescriptor("sync_icon.png"));
			setToolTipText(LanguageManager.CONTACT_SYNC_OUTLOOK_TOOLTIP);
		}
		public void run() {
			// This delegates to the device action with type 2, so it relies on phoneSyncAction
			// having been created first in creatActions.
			phoneSyncAction.sync(2);
		}
	}
	
	class SyncLogAction extends Action{
		public SyncLogAction(){
			super(LanguageManager.CONTACT_SYNC_LOG,Res.imageDescriptor("sync_icon.png"));
			setToolTipText(LanguageManager.CONTACT_SYNC_LOG_DES);
		}
		public void run() {
			// A logId of 0 stands for no log. It also stands when the database lookup throws,
			// because the exception is only logged and the 0 is kept.
			int logId = 0;
			try {
				logId = SyncLog.loadLastId(DatabaseOperator.instance().getConn(), "./contact");
			} catch (SQLException e) {
				Log.e(TAG, e);
			}
			if (logId == 0) {
				new MessageDialog(getShell(), LanguageManager.CONTACTS, null,
						LanguageManager.CONTACT_SYNC_LOG_NONE, MessageDialog.INFORMATION,
						new String[] { LanguageManager.LABEL_OK }, 0).open();
				return;
			}
			SyncLogsData log = new SyncLogsData();
			// The dialog receives a SyncLogsData that holds the single latest contacts log entry.
			log.add(LanguageManager.CONTACTS, logId, 0);
			new SyncLogDialog(getShell(), log).open();
		}		
	}
	
	public ISearchProvider getSearchProvider() {
		return mViewer;
	}
}
