package oms.ods.supkupdate;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * The dialog that shows the phone software update wizard.
 */
public class UpdateWizardDialog extends WizardDialog {

	public UpdateWizardDialog(Shell parentShell, IWizard newWizard) {
		super(parentShell, newWizard);
	}
}
