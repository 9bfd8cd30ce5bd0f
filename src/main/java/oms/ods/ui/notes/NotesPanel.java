/*
 * Builds the notes screen inside one FormLayout composite. From top to bottom it holds a sync bar,
 * a table header, the notes table, a draggable horizontal sash, a middle panel, and a details
 * label over a read-only details view. Every widget is positioned by attaching to the panel edges
 * or to a widget created earlier, so the order of the create methods matters. A NotesViewer gets
 * the details view, the table, the sync bar, the middle panel and the header. The two sync actions
 * placed in the sync bar pass that viewer to SyncOperationUI, with sync type 1 for the device and
 * 2 for Outlook.
 */
package oms.ods.ui.notes;

import oms.ods.language.LanguageManager;
import oms.ods.res.Res;
import oms.ods.staus.OdsStatus;
import oms.ods.ui.SyncOperationUI;
import oms.ods.ui.layout.MainFrameLayout;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Table;

/**
 * 
 * The Notes component. Creates all sub components of notes.
 *
 */
public class NotesPanel extends Composite 
{	
	private NotesTableHeader header = null;
	private Sash sash = null;
	private NotesSyncPanel syncPanel = null;
	private NotesMiddlePanel middlePanel = null;
	private Table listPanel = null;
	private StyledText details = null;
	private CLabel label_details = null;
	
	private ActionContributionItem phoneSyncItem;
	private DeviceSyncAction phoneSyncAction;
	private ActionContributionItem outlookSyncItem;
	private OutlookSyncAction outlookSyncAction;
	/**
	 * Created in createListPanel and passed to every sync run through SyncOperationUI.
	 */
	private NotesViewer mViewer = null;
	
	public NotesPanel(Composite parent, int style, MainFrameLayout layout) 
	{
		super(parent, style);
		initialize(layout);
		// Must follow initialize, because the actions are added to syncPanel.syncBar.
		creatActions();
	}
	
	private void initialize(MainFrameLayout layout) 
	{
		FormLayout formLayout = new FormLayout();
		formLayout.marginHeight = 2;
		formLayout.marginLeft = 2;
		formLayout.marginRight = 0;
		setLayout(formLayout);
		
		
		// The sash comes first because the middle panel and the table attach to it. The middle
		// panel precedes createText because the details label attaches to it, and the sync panel
		// precedes the header for the same reason. The list panel comes last because its viewer
		// needs every other widget.
		this.createSash();
		this.createMiddlePanel();
		this.createText();
		this.createSyncPanel();
		this.createHeader(layout);
		this.createListPanel(layout);
		
	}

	
	private void createSash() 
	{
		// Starts with its bottom at 66% of the panel height, which splits the table above from the
		// details below.
		sash = new Sash(this, SWT.HORIZONTAL | SWT.SMOOTH);
		FormData data = new FormData();
		// The -1 offset, repeated throughout the panel, pulls each widget one pixel past the left
		// margin.
		data.left = new FormAttachment(0, -1);
		data.right = new FormAttachment(100, 0);
		data.bottom = new FormAttachment(66, 0);
		sash.setLayoutData(data);
		
		sash.addSelectionListener(new SelectionAdapter() 
		{
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				final FormData sashData = (FormData) sash.getLayoutData();
				// A drag replaces the percentage attachment with a fixed pixel offset e.y from the
				// top. layout() then repositions every widget attached to the sash, and after that
				// the split no longer scales when the panel is resized.
				sashData.bottom = new FormAttachment(0, e.y);
				sash.getParent().layout(); // notice to fresh
			}
		});
	}

	private void createSyncPanel() 
	{
		syncPanel = new NotesSyncPanel(this,SWT.NONE);
		
		FormData data = new FormData();
		data.left = new FormAttachment(0, -1);
		data.right = new FormAttachment(100, 0);
		data.top = new FormAttachment(0, 0);		
		// The sync bar is pinned to the top with a fixed height of 40 pixels.
		data.height = 40;
		syncPanel.setLayoutData(data);
	}
	
	private void createMiddlePanel() 
	{
		middlePanel = new NotesMiddlePanel(this, SWT.NONE);
		
		FormData data = new FormData();
		data.height = 44;
		data.left = new FormAttachment(0, -1);
		data.right = new FormAttachment(100, 0);
		// The middle panel sits directly below the sash with a fixed height of 44 pixels.
		data.top = new FormAttachment(sash, 0);
		middlePanel.setLayoutData(data);		
	}
	
	private void createHeader(MainFrameLayout layout) 
	{		
		header = new NotesTableHeader(this, SWT.NONE, layout);
		FormData data = new FormData();
		data.left = new FormAttachment(0, -1);
		data.right = new FormAttachment(100, 0);
		// A -1 offset overlaps the sync panel by one pixel, so their borders do not double.
		data.top = new FormAttachment(syncPanel, -1);
		header.setLayoutData(data);
	}
	
	private void createListPanel(MainFrameLayout layout)
	{
		listPanel = new Table(this, SWT.MULTI | SWT.FULL_SELECTION);
		// details, syncPanel, middlePanel and header are already built by this point; initialize's
		// order guarantees it.
		mViewer = new NotesViewer(details,listPanel,syncPanel,middlePanel,header);
		FormData data = new FormData();
		data.left = new FormAttachment(0, -1);
		data.right = new FormAttachment(100, 0);
		data.top = new FormAttachment(header, -1);
		// Attaching the bottom to the sash places it at the sash's top edge, so the table fills
		// the space between the header and the sash.
		data.bottom = new FormAttachment(sash, 0, SWT.DEFAULT);
		listPanel.setLayoutData(data);			
		
		listPanel.setBackgroundImage(Res.image("table_bg.png"));
		
		// The same MainFrameLayout object supplies the column widths that NotesTableHeader reads
		// through getColumnWidth(4).
		layout.setTableLayout(listPanel, 4);
	}
	
	private void createText() 
	{
		label_details = new CLabel(this, SWT.NONE);
		
		label_details.setBackground(Res.image("detail_label_bg.png"));		
		// The leading spaces indent the caption inside the label.
		label_details.setText("   " +LanguageManager.NOTE_DETAIL_INFO);
		
		label_details.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		// An SWT Font holds an operating-system resource, so it is disposed together with the
		// label that uses it.
		final Font font = new Font(Display.getCurrent(), "Segoe UI", 10, SWT.NONE);
		label_details.setFont(font);
		label_details.addDisposeListener(e -> font.dispose());
		
		FormData data = new FormData();
		data.left = new FormAttachment(0, -1);
		data.right = new FormAttachment(100, 0);
		data.top = new FormAttachment(middlePanel, 0);		
		label_details.setLayoutData(data);
		
		details = new StyledText(this, SWT.READ_ONLY | SWT.MULTI
				| SWT.WRAP | SWT.H_SCROLL | SWT.V_SCROLL);
		
		details.setBackground(Res.getColor("detailsBackgroundColor"));
		
		data = new FormData();
		// With both top and bottom attached, FormLayout ignores this height, and the attachments
		// decide the size.
		data.height = 220;
		data.left = new FormAttachment(0, -1);
		data.right = new FormAttachment(100, 0);
		data.top = new FormAttachment(label_details, 0);
		data.bottom = new FormAttachment(100, 0); 
		details.setLayoutData(data);
		
		details.setLeftMargin(10);
		details.setTopMargin(10);
		details.setLineSpacing(2);
	}

	/**
	 * Creates the sync actions. 
	 */
	private void creatActions() 
	{
		phoneSyncAction = new DeviceSyncAction();
		phoneSyncItem = new ActionContributionItem(phoneSyncAction);
		// MODE_FORCE_TEXT makes the toolbar item show its text next to the icon.
		phoneSyncItem.setMode(ActionContributionItem.MODE_FORCE_TEXT);	
		
		outlookSyncAction = new OutlookSyncAction();
		outlookSyncItem = new ActionContributionItem(outlookSyncAction);
		outlookSyncItem.setMode(ActionContributionItem.MODE_FORCE_TEXT);
		// Outlook availability is checked once, when the panel is constructed.
		outlookSyncAction.setEnabled(OdsStatus.isOutlookInstalled());	
		// An index of -1 appends each item at the end of the sync bar.
		phoneSyncItem.fill(syncPanel.syncBar, -1);
		outlookSyncItem.fill(syncPanel.syncBar, -1);
	}
	
	class DeviceSyncAction extends Action
	{
		public DeviceSyncAction() 
		{
			super(LanguageManager.NOTE_SYNC_DEVICE, Res.imageDescriptor("sync_icon.png"));
			setToolTipText(LanguageManager.NOTE_SYNC_DEVICE_TOOLTIP);	
		}

		public void run() 
		{
			sync(1);
		}

		/**
		 * Syncs the notes with the devices of syncType (1 the phone, 2 Outlook).
		 */
		void sync(int syncType)
		{
			// The sync type picks the target; the resulting log is shown over this panel's shell,
			// and mViewer is handed over with it.
			new SyncOperationUI(syncType).syncAndShowLog(getShell(), "./note",
					LanguageManager.NOTE, mViewer);
        }
	}
	
	class OutlookSyncAction extends Action 
	{
		public OutlookSyncAction() 
		{
			super(LanguageManager.NOTE_SYNC_OUTLOOK, Res.imageDescriptor("sync_icon.png"));
			setToolTipText(LanguageManager.NOTE_SYNC_OUTLOOK_TOOLTIP);
		}
		public void run() 
		{
			// Reuses the device action's sync method, passing type 2 for Outlook.
			phoneSyncAction.sync(2);
		}
	}
}
