package oms.ods.ui;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

/**
 * The suite's message box: a title, a message with the icon of its type (MessageDialog's
 * constants) and a row of buttons; open() returns the index of the button pressed.
 */
public class ODSMessageDialog extends MessageDialog {

	public ODSMessageDialog(Shell parentShell, String dialogTitle, Image dialogTitleImage,
			String dialogMessage, int dialogImageType, String[] dialogButtonLabels,
			int defaultIndex) {
		super(parentShell, dialogTitle, dialogTitleImage, dialogMessage, dialogImageType,
				dialogButtonLabels, defaultIndex);
	}
}
