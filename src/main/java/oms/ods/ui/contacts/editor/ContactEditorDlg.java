package oms.ods.ui.contacts.editor;

import java.sql.SQLException;

import oms.ods.language.LanguageManager;
import oms.ods.syncml.datastore.contacts.ContactStructure;
import oms.ods.syncml.datastore.contacts.ContactsOperator;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 
 * Contact create and edit dialog: the names and the blocked flag, edited in a NameArea.
 *
 */
public class ContactEditorDlg extends Dialog
{
	/**
	 * 0 for a new contact, else the id of the contact edited.
	 */
	private int mContactId;
	private String mWindowTitle;
	private NameArea mNameArea;

	private ContactEditorDlg(Shell parentShell)
	{
		super(parentShell);
	}

	public static ContactEditorDlg createContact(Shell shell)
	{
		ContactEditorDlg dialog = new ContactEditorDlg(shell);
		dialog.mWindowTitle = LanguageManager.CONTACT_EDITOR_WINDOW_NEW;
		return dialog;
	}

	public static ContactEditorDlg editContact(Shell shell, int contactId)
	{
		ContactEditorDlg dialog = new ContactEditorDlg(shell);
		dialog.mWindowTitle = LanguageManager.CONTACT_EDITOR_WINDOW_EDIT;
		dialog.mContactId = contactId;
		return dialog;
	}

	@Override
	protected void configureShell(Shell shell)
	{
		super.configureShell(shell);
		shell.setText(mWindowTitle);
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite comp = (Composite) super.createDialogArea(parent);
		mNameArea = new NameArea(comp, SWT.NONE);
		if (mContactId != 0)
		{
			try
			{
				// A contact that cannot be loaded leaves the fields empty.
				ContactStructure contact = ContactsOperator.instance().load(mContactId);
				if (contact != null)
				{
					mNameArea.setFirstName(contact.getFirstName());
					mNameArea.setLastName(contact.getLastName());
					mNameArea.setTextName(contact.getDisplayName());
					mNameArea.setBlocked(contact.getBlocked());
				}
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
		}
		return comp;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		createButton(parent, IDialogConstants.OK_ID, LanguageManager.LABEL_OK, true);
		createButton(parent, IDialogConstants.CANCEL_ID, LanguageManager.CONTACT_CANCEL, false);
	}

	/**
	 * A contact without a first or last name is refused with a warning and the dialog stays open;
	 * so does a failed save.
	 */
	@Override
	protected void okPressed()
	{
		// OK by the Enter key leaves the name field that has focus only now, so that NameArea
		// composes the display name before it is read.
		getButton(IDialogConstants.OK_ID).setFocus();
		if (mNameArea.isNullName())
		{
			new MessageDialog(getShell(), LanguageManager.CONTACTS, null,
					LanguageManager.CONTACT_EDITOR_ERROR_NAME_EMPTY, MessageDialog.WARNING,
					new String[] { LanguageManager.LABEL_OK }, 0).open();
			return;
		}
		if (!mNameArea.checkContent())
		{
			return;
		}
		ContactStructure contact = new ContactStructure();
		contact.setFirstName(mNameArea.getFirstName());
		contact.setLastName(mNameArea.getLastName());
		contact.setDisplayName(mNameArea.getTextName());
		contact.setBlocked(mNameArea.getBlocked());
		try
		{
			if (mContactId == 0)
			{
				ContactsOperator.instance().add(contact);
			}
			else
			{
				ContactsOperator.instance().update(mContactId, contact);
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			return;
		}
		super.okPressed();
	}
}
