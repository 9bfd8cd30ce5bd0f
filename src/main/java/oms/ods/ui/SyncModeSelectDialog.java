/*
 * Lets the user pick a sync mode for one data flow that the caller has already chosen, and exposes
 * the result in the public syncMode field. The constructor maps the flow code 1, 2 or 4 to button
 * and description texts. createDialogArea lays out one radio per mode, each followed by its
 * description label, and each radio writes its SyncEngine mode constant into syncMode. The start
 * button closes with OK and cancel closes with CANCEL. SyncDeviceSelectDialog reads syncMode only
 * after open() returns something other than Window.CANCEL.
 */
package oms.ods.ui;

import oms.ods.GlobalSettings;
import oms.ods.language.LanguageManager;
import oms.ods.syncml.SyncEngine;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class SyncModeSelectDialog extends Dialog {

	/**
	 * Stays at the int default of 0 until a radio is selected, because no radio starts selected.
	 * Each later selection overwrites it, so it holds the last radio picked.
	 */
	public int syncMode;

	/**
	 * This is the only text shared by all three flows, so it is set inline instead of in the
	 * constructor switch.
	 */
	private final String mSlowSyncButtonText = LanguageManager.SyncModeSelectDialog_MERGE_SYNC; 
	private final String mSlowSyncLableText;
	private final String mOneWayFromClientButtonText;
	private final String mOneWayFromClientLableText;
	
	private final String mRefreshFromClientButtonText;
	private final String mRefreshFromClientLableText;
	
	private final String mOneWayFromServerButtonText;
	private final String mOneWayFromServerLableText;
	
	private final String mRefreshFromServerButtonText;
	private final String mRefreshFromServerLableText;
	
	private static final int START_SYNC_ID = 23;

	/**
	 * Each case must assign all eight final text fields. The throwing default lets the compiler
	 * treat them as definitely assigned. For example, SyncDeviceSelectDialog passes 4 when its
	 * third radio was picked, which selects the phone-and-Outlook texts.
	 */
	public SyncModeSelectDialog(int syncDevice, Shell parentShell) {
		super(parentShell);
		switch (syncDevice) {
		case 1:
			mSlowSyncLableText = LanguageManager.SyncModeSelectDialog_MERGE_SYNC_SUITE_AND_PHONE_DESCRIPTION;
			mOneWayFromClientButtonText = LanguageManager.SyncModeSelectDialog_ONE_WAY_FROM_PHONE_TO_SUITE;
			mOneWayFromClientLableText = LanguageManager.SyncModeSelectDialog_ONE_WAY_FROM_PHONE_TO_SUITE_DESCRIPTION;
			mRefreshFromClientButtonText =LanguageManager.SyncModeSelectDialog_REFRESH_FROM_CLIENT_TO_SUITE;
			mRefreshFromClientLableText = LanguageManager.SyncModeSelectDialog_REFRESH_FROM_PHONE_TO_SUITE_DESCRIPTION;
			mOneWayFromServerButtonText =LanguageManager.SyncModeSelectDialog_ONE_WAY_FROM_DESKTOP_SUITE_TO_PHONE;
			mOneWayFromServerLableText =  LanguageManager.SyncModeSelectDialog_ONE_WAY_FROM_DESKTOP_SUITE_TO_PHONE_DESCRIPTION;
			mRefreshFromServerButtonText = LanguageManager.SyncModeSelectDialog_REFRESH_PHONE_FROM_SUITE;
			mRefreshFromServerLableText = LanguageManager.SyncModeSelectDialog_OVERWRITE_PHONE_WITH_SUITE;
			break;
		case 2:
			mSlowSyncLableText = LanguageManager.SyncModeSelectDialog_MERGE_OUTLOOK_AND_SUITE_DESCRIPTION;
			mOneWayFromClientButtonText =LanguageManager.SyncModeSelectDialog_SYNC_OUTLOOK_CHANGE_TO_SUITE;
			mOneWayFromClientLableText = LanguageManager.SyncModeSelectDialog_SYNC_OUTLOOK_CHANGE_TO_SUITE_DESCRIPTION;
			mRefreshFromClientButtonText = LanguageManager.SyncModeSelectDialog_REFRESH_FROM_OUTLOOK_TO_SUITE;
			mRefreshFromClientLableText = LanguageManager.SyncModeSelectDialog_REFRESH_FROM_OUTLOOK_TO_SUITE_DESCRIPTION;
			mOneWayFromServerButtonText = LanguageManager.SyncModeSelectDialog_ONE_WAY_FROM_SUITE_TO_OUTLOOK;
			mOneWayFromServerLableText = LanguageManager.SyncModeSelectDialog_ONE_WAY_FROM_SUITE_TO_OUTLOOK_DESCRIPTION;
			mRefreshFromServerButtonText=LanguageManager.SyncModeSelectDialog_REFRESH_OUTLOOK_FROM_SUITE;
			mRefreshFromServerLableText = LanguageManager.SyncModeSelectDialog_REFRESH_OUTLOOK_FROM_SUITE_DESCRIPTION;
			break;
		case 4:
			mSlowSyncLableText = LanguageManager.SyncModeSelectDialog_MERGE_OUTLOOK_AND_PHONE_DESCRIPTION;
			mOneWayFromClientButtonText = LanguageManager.SyncModeSelectDialog_ONE_WAY_FROM_PHONE_TO_OUTLOOK;
			mOneWayFromClientLableText = LanguageManager.SyncModeSelectDialog_ONE_WAY_FROM_PHONE_TO_OUTLOOK_DESCRIPTION;
			mRefreshFromClientButtonText =  LanguageManager.SyncModeSelectDialog_REFRESH_OUTLOOK_FROM_PHONE;
			mRefreshFromClientLableText = LanguageManager.SyncModeSelectDialog_REFRESH_OUTLOOK_FROM_PHONE_DESCRIPTION;
			mOneWayFromServerButtonText = LanguageManager.SyncModeSelectDialog_ONE_WAY_FROM_OUTLOOK_TO_PHONE;
			mOneWayFromServerLableText =LanguageManager.SyncModeSelectDialog_ONE_WAY_FROM_OUTLOOK_TO_PHONE_DESCRIPTION;
			mRefreshFromServerButtonText = LanguageManager.SyncModeSelectDialog_REFRESH_PHONE_FROM_OUTLOOK;
			mRefreshFromServerLableText = LanguageManager.SyncModeSelectDialog_REFRESH_PHONE_FROM_OUTLOOK_DESCRIPTION;
			break;

		// Reached for 0 or a combined bit value such as 3, so the dialog is never built without
		// texts.
		default:
			throw new RuntimeException("");
		}

	}

	/**
	 * Configure the shell
	 */
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(LanguageManager.SELECT_SYNC_MODE);
	}

	/**
	 * Radios share one parent composite, so SWT lets only one of them be selected at a time.
	 */
	private Button createSyncModeButton(Composite parent, String name) {
		Button button = new Button(parent, SWT.RADIO);
		GridData data = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1,
				1);
		data.grabExcessHorizontalSpace = true;
		data.heightHint = 20;
		button.setLayoutData(data);
		button.setText(name);
		button.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		return button;
	}

	/**
	 * Labels get a slightly smaller height hint than radios (18 against 20) and the same white
	 * background as the container.
	 */
	private Label createSyncModeLabel(Composite parent,String name) {
		Label label = new Label(parent, SWT.WRAP);
		GridData data = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1,
				1);
		data.grabExcessHorizontalSpace = true;
		data.heightHint = 18;
		label.setLayoutData(data);
		label.setText(name);
		label.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		return label;
	}

	/**
	 * Create the dialog area
	 */
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// A single column places each description label directly under its radio.
		GridLayout gridLayout = new GridLayout(1, false);
		container.setLayout(gridLayout);
		parent.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		container.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));

		// The button variable is reused for every radio. Each listener captures its own constant,
		// so no reference to the widget needs to be kept.
		Button button = createSyncModeButton(container, mSlowSyncButtonText);
		
		button.addSelectionListener(new SelectionAdapter() {
							
			public void widgetSelected(SelectionEvent e) {
				syncMode = SyncEngine.SLOW;
			}
			
		});
		createSyncModeLabel(container, mSlowSyncLableText);
		
		// The one-way rows are optional. When the setting is off, neither the radio nor its label
		// is added, so syncMode cannot become ONE_WAY_FROM_CLIENT.
		if(GlobalSettings.is_Support_oneway_from_client()){
			button = createSyncModeButton(container, mOneWayFromClientButtonText);
			
			button.addSelectionListener(new SelectionAdapter() {
				
				public void widgetSelected(SelectionEvent e) {
					syncMode = SyncEngine.ONE_WAY_FROM_CLIENT;
				}
				
			});
			
			createSyncModeLabel(container, mOneWayFromClientLableText);
		}
		
		button = createSyncModeButton(container,  mRefreshFromClientButtonText);
		
		button.addSelectionListener(new SelectionAdapter() {
			
			public void widgetSelected(SelectionEvent e) {
				syncMode = SyncEngine.REFRESH_FROM_CLIENT;
			}
			
		});
		

		createSyncModeLabel(container,  mRefreshFromClientLableText);
		
		// Same rule as the client row: with the setting off, ONE_WAY_FROM_SERVER cannot be chosen.
		if(GlobalSettings.is_Support_oneway_from_server()){
			button = createSyncModeButton(container,  mOneWayFromServerButtonText);
			
			button.addSelectionListener(new SelectionAdapter() {
				
				public void widgetSelected(SelectionEvent e) {
					syncMode = SyncEngine.ONE_WAY_FROM_SERVER;
				}
				
			});
			
			createSyncModeLabel(container, mOneWayFromServerLableText);
		}
		
		button = createSyncModeButton(container, mRefreshFromServerButtonText );
		
		button.addSelectionListener(new SelectionAdapter() {
			
			public void widgetSelected(SelectionEvent e) {
				syncMode = SyncEngine.REFRESH_FROM_SERVER;
			}
			
		});
		

		createSyncModeLabel(container,mRefreshFromServerLableText );
		
		
		return container;
	}
	
	/**
	 * Replaces the default OK and Cancel pair. START_SYNC_ID is a custom id, so buttonPressed has
	 * to route it itself.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, START_SYNC_ID,
				LanguageManager.SYNC_SELECT_START_SYNC, true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				LanguageManager.SYNC_SELECT_CANCEL, false);
		parent.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
	}
	
	/**
	 * Overridden so the custom start id reaches okPressed. Ids other than the two created buttons
	 * fall through and do nothing.
	 */
	protected void buttonPressed(int buttonId) {
		switch (buttonId) {
		case START_SYNC_ID:{
			// okPressed sets the OK return code and closes the dialog. syncMode is left as the
			// last radio set it.
			okPressed();
			break;
		}
		case IDialogConstants.CANCEL_ID:{
			// Delegated to JFace, which calls cancelPressed for CANCEL_ID and sets the CANCEL
			// return code that the caller checks.
			super.buttonPressed(IDialogConstants.CANCEL_ID);
			break;
		}
		default:
			break;
		}
		
	}
	

}
