/*
 * Keeps the full load from ContactsOperator in mContacts and rebuilds the table from it through
 * fill, filtered by the search text. fill records the rows in mShown in row order, so selection
 * indexes map back to contacts. Selection, the header's check label, double-click, DEL and the top
 * panel's buttons all lead to selectionChanged, editContact or deleteContacts. Dialogs and deletes
 * write to the store and leave the table alone; only changed reloads it.
 */
package oms.ods.ui.contacts;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oms.ods.language.LanguageManager;
import oms.ods.res.Res;
import oms.ods.syncml.datastore.IDataChangeObserver;
import oms.ods.syncml.datastore.contacts.ContactStructure;
import oms.ods.syncml.datastore.contacts.ContactsOperator;
import oms.ods.ui.contacts.editor.ContactEditorDlg;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Lists the stored contacts in the table, shows the selection's details in the bottom panel and
 * runs the top panel's New, Edit and Delete. The list reloads on the store's change notice and
 * keeps to the last search.
 */
public class ContactsViewer implements ISearchProvider, IDataChangeObserver {

	/**
	 * These indexes follow the order in which the constructor creates the four columns; column 0
	 * gets only the check image, never text.
	 */
	private static final int COLUMN_CHECK = 0;
	private static final int COLUMN_DISPLAY_NAME = 1;
	private static final int COLUMN_FIRST_NAME = 2;
	private static final int COLUMN_LAST_NAME = 3;

	private Table mTable;
	private ContactsBottomPanel mBottomPanel;
	private ContactsTableHeader mHeader;
	/**
	 * This holds every stored contact before the search filter. It starts empty so fill works
	 * before any load, and it keeps the last good load when loadAll throws.
	 */
	private ContactStructure[] mContacts = new ContactStructure[0];
	/**
	 * The contacts shown, row i being mShown.get(i).
	 */
	private List<ContactStructure> mShown = new ArrayList<ContactStructure>();
	/**
	 * Trimmed and lower-cased by search; an empty value shows every contact.
	 */
	private String mSearchText = "";

	public ContactsViewer(Table table, ContactsTopPanel topPanel,
			ContactsBottomPanel bottomPanel, ContactsTableHeader header) {
		mTable = table;
		mBottomPanel = bottomPanel;
		mHeader = header;

		new TableColumn(table, SWT.CENTER);
		new TableColumn(table, SWT.LEFT);
		new TableColumn(table, SWT.LEFT);
		new TableColumn(table, SWT.LEFT);

		table.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				selectionChanged();
			}
		});
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				editContact();
			}
		});
		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				if (e.keyCode == SWT.DEL) {
					deleteContacts();
				}
			}
		});
		// The header's check selects every row, or none when all are selected.
		header.checkLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// With no rows, 0 would equal 0 and count as all selected; the guard sends an
				// empty table to selectAll instead.
				if (mTable.getItemCount() > 0
						&& mTable.getSelectionCount() == mTable.getItemCount()) {
					mTable.deselectAll();
				} else {
					mTable.selectAll();
				}
				// SWT's selectAll and deselectAll send no selection event, so the checks and
				// details are refreshed here by hand.
				selectionChanged();
			}
		});
		topPanel.newButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Nothing here refreshes the list; the table changes only when changed reloads it.
				ContactEditorDlg.createContact(mTable.getShell()).open();
			}
		});
		topPanel.editButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				editContact();
			}
		});
		topPanel.deleteButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				deleteContacts();
			}
		});

		// The viewer is registered for change notices and unregistered when the table is disposed,
		// so no notice reaches a disposed table.
		ContactsOperator.instance().registerObserver(this);
		table.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				ContactsOperator.instance().unregisterObserver(ContactsViewer.this);
			}
		});
		changed();
	}

	/**
	 * Reloads the stored contacts after a change.
	 */
	public void changed() {
		try {
			// On SQLException, mContacts keeps the previous load and fill still runs with it.
			mContacts = ContactsOperator.instance().loadAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		fill();
	}

	public void search(String text) {
		// A null text counts as empty. For example, " OFF " is stored as "off".
		mSearchText = text == null ? "" : text.trim().toLowerCase();
		fill();
	}

	/**
	 * Matching is a case-insensitive substring test on any of the three names. For example, "off"
	 * matches a display name "Home Office".
	 */
	private boolean matches(ContactStructure contact) {
		return mSearchText.length() == 0 || holds(contact.getDisplayName())
				|| holds(contact.getFirstName()) || holds(contact.getLastName());
	}

	private boolean holds(String name) {
		return name != null && name.toLowerCase().contains(mSearchText);
	}

	/**
	 * Rebuilds the rows from the stored contacts that match the search. Contacts that were
	 * selected and are still shown stay selected.
	 */
	private void fill() {
		// Ids are saved before removeAll clears the selection, because row indexes shift once the
		// filter changes.
		Set<Integer> selected = new HashSet<Integer>();
		for (ContactStructure contact : getSelection()) {
			selected.add(contact.getId());
		}
		mTable.removeAll();
		mShown.clear();
		for (ContactStructure contact : mContacts) {
			if (!matches(contact)) {
				continue;
			}
			TableItem item = new TableItem(mTable, SWT.NONE);
			item.setText(COLUMN_DISPLAY_NAME, text(contact.getDisplayName()));
			item.setText(COLUMN_FIRST_NAME, text(contact.getFirstName()));
			item.setText(COLUMN_LAST_NAME, text(contact.getLastName()));
			if (selected.contains(contact.getId())) {
				// Before the add, mShown.size() is the index of the row just created.
				mTable.select(mShown.size());
			}
			mShown.add(contact);
		}
		selectionChanged();
	}

	private static String text(String value) {
		return value == null ? "" : value;
	}

	private List<ContactStructure> getSelection() {
		List<ContactStructure> result = new ArrayList<ContactStructure>();
		// These indexes are valid only while mShown follows the rows, which fill ensures.
		for (int index : mTable.getSelectionIndices()) {
			result.add(mShown.get(index));
		}
		return result;
	}

	/**
	 * Checks the selected rows and shows one contact's details, or the count of several.
	 */
	private void selectionChanged() {
		for (int i = 0; i < mTable.getItemCount(); i++) {
			mTable.getItem(i).setImage(COLUMN_CHECK,
					Res.image(mTable.isSelected(i) ? "icon_checked.png" : "icon_uncheck.png"));
		}
		int count = mTable.getSelectionCount();
		mHeader.checkLabel.setImage(Res.image(count > 0 && count == mTable.getItemCount()
				? "column_check_all.png" : "column_check_none.png"));
		if (count == 1) {
			// With exactly one row selected, getSelectionIndex is that row.
			mBottomPanel.showContact(mShown.get(mTable.getSelectionIndex()));
		} else if (count > 1) {
			mBottomPanel.showSelectionCount(count);
		} else {
			mBottomPanel.showContact(null);
		}
	}

	private void editContact() {
		// A double-click or Edit with several rows selected does nothing.
		if (mTable.getSelectionCount() == 1) {
			int id = mShown.get(mTable.getSelectionIndex()).getId();
			ContactEditorDlg.editContact(mTable.getShell(), id).open();
		}
	}

	/**
	 * Asks first, then deletes every selected contact.
	 */
	private void deleteContacts() {
		// The selection is taken before the dialog opens.
		List<ContactStructure> selection = getSelection();
		if (selection.isEmpty()) {
			return;
		}
		MessageDialog dialog = new MessageDialog(mTable.getShell(),
				LanguageManager.CONTACT_DELETE_CONFIRM, null,
				LanguageManager.CONTACT_DELETE_CONFIRM_TEXT, MessageDialog.QUESTION,
				new String[] { LanguageManager.Label_Yes, LanguageManager.Label_No }, 0);
		// Yes is button 0 and the default; No or closing the dialog returns another value.
		if (dialog.open() != 0) {
			return;
		}
		// The first SQLException ends the loop, so the selected contacts after it are not deleted.
		try {
			for (ContactStructure contact : selection) {
				ContactsOperator.instance().delete(contact.getId());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
