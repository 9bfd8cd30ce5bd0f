package oms.ods.ui;

import oms.ods.language.LanguageManager;
import oms.ods.staus.IDeviceConnectionObserver;
import oms.ods.staus.OdsStatus;
import oms.ods.syncml.SyncEngine;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Lets the user pick one sync direction from the bits of syncType (1, 2 or 4). After it closes,
 * callers read syncDevice, syncMode and isSelectModeCancel.
 */
public class SyncDeviceSelectDialog extends Dialog{
	
	public int syncDevice;
	
	private int mSyncType;
	
	private Button mSyncDeviceButton;
	private Button mSyncOutlookButton;
	private Button mSyncDeviceOutlookButton;
	private Button startSyncButton;
	
	private Button advancedButton;
	public int syncMode;
	
	public boolean isSelectModeCancel=false;
	
	private boolean isSingleSyncType = false;

    private static final int ADVANCED_ID = 22;
	private static final int START_SYNC_ID = 23;
	
	/**
	 * mObserver is a field initializer, so it is already set when the constructor body registers
	 * it. close() undoes the registration.
	 */
	public SyncDeviceSelectDialog(Shell parentShell, int syncType) {
		super(parentShell);
		mSyncType = syncType;
		OdsStatus.registerObserver(mObserver);
		isSingleSyncType(syncType);
	}
	
    public boolean close() {
    	OdsStatus.unregisterObserver(mObserver);
    	mObserver = null;
    	return super.close();
    }

	/**
	 * Configure the shell
	 */
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if(!isSingleSyncType){
			shell.setText(LanguageManager.SyncDeviceSelectDialog_SELECT_SYNC_DATA_FLOW);
		}
		else{
			shell.setText(LanguageManager.SELECT_DEVICE_SHELL_TITLE);
		}
	}
	
	private Button createSyncModeButton(Composite parent,String name){
		Button button = new Button(parent, SWT.RADIO);
		GridData data = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		data.grabExcessHorizontalSpace = true;
		data.heightHint = 20;
		button.setLayoutData(data);
		button.setText(name);
		button.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		return button;
	}
	
	/**
	 * Observer for device connection status; updates the enabled state of the sync buttons.
	 */
	private IDeviceConnectionObserver mObserver = new IDeviceConnectionObserver() {
		
		public void changed() {
			updateButtonsStatus();
		}
		
	};
	
	/**
	 * Runs both while the dialog area is built and on every connection change. JFace builds the
	 * button bar after the dialog area, so startSyncButton is still null during createDialogArea.
	 * The start and advanced state is therefore only touched once both buttons exist, and only in
	 * the radio layout: the single-type layout has no radios and keeps both enabled.
	 */
	private void updateButtonsStatus() {
		if (mSyncDeviceButton != null) {
			mSyncDeviceButton.setEnabled(OdsStatus.isDeviceConnected());
		}
		if (mSyncOutlookButton != null) {
			mSyncOutlookButton.setEnabled(OdsStatus.isOutlookInstalled());
		}
		if (mSyncDeviceOutlookButton != null) {
			mSyncDeviceOutlookButton.setEnabled(OdsStatus.isDeviceConnected() && 
					OdsStatus.isOutlookInstalled());
		}
		if (startSyncButton != null && !isSingleSyncType) {
			if (!hasEnabledSyncButton()) {
				startSyncButton.setEnabled(false);
				advancedButton.setEnabled(false);
			} else {
				startSyncButton.setEnabled(true);
				advancedButton.setEnabled(true);
			}
		}
	}
	
	// Buttons that were not created (sync type not requested) count as disabled
	private boolean hasEnabledSyncButton() {
		return (mSyncDeviceButton != null && mSyncDeviceButton.isEnabled())
				|| (mSyncOutlookButton != null && mSyncOutlookButton.isEnabled())
				|| (mSyncDeviceOutlookButton != null && mSyncDeviceOutlookButton.isEnabled());
	}
	
	
	/**
	 * Only the exact values 1, 2 and 4 count as a single type. Combined masks such as 3 or 7, and
	 * any other value, get the radio layout.
	 */
	private void isSingleSyncType(int syncType){
		switch (syncType) {
		case 1:
		case 2:
		case 4:
			isSingleSyncType = true;
			break;
		default:
			isSingleSyncType = false;
			break;
		}
	}
	
	/**
	 * Create the dialog area
	 */
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(1, false));
		Color white = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
		parent.setBackground(white);
		container.setBackground(white);
		if(!isSingleSyncType){
			if((mSyncType & 1) !=0 ){
				mSyncDeviceButton = createSyncModeButton(container,LanguageManager.SYNC_PC_WITH_PHONE);
				mSyncDeviceButton.addSelectionListener(new SelectionAdapter(){
					public void widgetSelected(SelectionEvent e) {
						syncDevice = 1;
					}
					
				});
			}
			if((mSyncType & 2) !=0 ){
				mSyncOutlookButton = createSyncModeButton(container,LanguageManager.SYNC_PC_WITH_OUTLOOK);
				mSyncOutlookButton.addSelectionListener(new SelectionAdapter(){
					public void widgetSelected(SelectionEvent e) {
						syncDevice = 2;
					}
					
				});
			}
			if((mSyncType & 4) != 0){
				mSyncDeviceOutlookButton = createSyncModeButton(container,LanguageManager.SYNC_PHONE_WITH_OUTLOOK);
				mSyncDeviceOutlookButton.addSelectionListener(new SelectionAdapter(){
					public void widgetSelected(SelectionEvent e) {
						syncDevice = 4;
					}
					
				});
			}
			updateButtonsStatus();
		} else {
			Label label = new Label(parent, SWT.WRAP);
			GridData data = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
			data.grabExcessHorizontalSpace = true;
			data.heightHint = 40;
			label.setLayoutData(data);
			label.setText(LanguageManager.SELECT_DEVICE_SHELL_TITLE);
			label.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
			syncDevice = mSyncType;
		}
		return container;
	}
	
	/**
	 * Create the start sync and advanced buttons
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		startSyncButton = createButton(parent, START_SYNC_ID,
				LanguageManager.SYNC_SELECT_START_SYNC, true);
		advancedButton = createButton(parent, ADVANCED_ID,
				LanguageManager.SYNC_SELECT_ADVANCED, false);
		// The single-type layout creates no radios, and hasEnabledSyncButton() would then be
		// false. This guard keeps Start and Advanced enabled in that case.
		if (mSyncDeviceButton != null || mSyncOutlookButton != null || mSyncDeviceOutlookButton != null) {
			if (!hasEnabledSyncButton()) {
				startSyncButton.setEnabled(false);
				advancedButton.setEnabled(false);
			}
		}
		parent.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
	}
	
	protected void buttonPressed(int buttonId) {
		switch (buttonId) {
		case START_SYNC_ID:{
			// TWO_WAY marks a plain start. The mode dialog sets a value from 201 to 205 instead.
			syncMode = SyncEngine.TWO_WAY;
			okPressed();
			break;
		}
		case ADVANCED_ID:{
			// In the radio layout syncDevice stays 0 until a radio is picked. The mode dialog
			// throws for anything but 1, 2 or 4, so until then this dialog stays open.
			if(syncDevice == 0){
				break;
			}
			// okPressed() closes this dialog with the OK code before the mode dialog opens, so the
			// mode dialog takes this dialog's parent. A cancel there still leaves this dialog's
			// return code as OK, so callers must check isSelectModeCancel.
			okPressed();
			SyncModeSelectDialog modeDlg = new SyncModeSelectDialog(syncDevice,getParentShell());
			// On a cancel syncMode keeps whatever value it had before.
			if(modeDlg.open() == Window.CANCEL){
				isSelectModeCancel =true; 
				return;
			}
			else{
				syncMode = modeDlg.syncMode;
				break;
			}
		}
		default:
			break;
		}
		
	}

}
