/*
 * The viewer is the single SWT Listener for the table, the three buttons and the header's check
 * label, and handleEvent routes each event by widget and type. load rebuilds the rows from
 * NotesOperator and stores each note in its row's data, which selectedId, delete and load read
 * back. showSelection sets the check images and the button states, and fills the details. Change
 * notices pass through ShellHelper onto the UI thread before load runs.
 */
package oms.ods.ui.notes;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import android.util.Log;

import oms.android.vdata.note.NoteStructure;
import oms.ods.language.LanguageManager;
import oms.ods.res.Res;
import oms.ods.syncml.datastore.IDataChangeObserver;
import oms.ods.syncml.datastore.notes.NotesOperator;
import oms.util.ShellHelper;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Lists the stored notes (check image, summary, created, modified) and shows the selected ones
 * in the details. Carries out New, Edit, Delete, the header's check label, a double-click (edit)
 * and the DEL key (delete); the list reloads on each change notice of NotesOperator.
 */
public class NotesViewer implements Listener, IDataChangeObserver
{
	/**
	 * This tag is used for log lines and for the posts made through safeAsyncCall.
	 */
	private static final String TAG = "NotesViewer";

	private static final int COLUMN_CHECK = 0;
	private static final int COLUMN_SUMMARY = 1;
	private static final int COLUMN_CREATED = 2;
	private static final int COLUMN_MODIFIED = 3;

	private StyledText mDetails;
	private Table mTable;
	private Shell mShell;
	private NotesSyncPanel mSyncPanel;
	private NotesMiddlePanel mMiddlePanel;
	private NotesTableHeader mHeader;
	/**
	 * The pattern gives minute precision on a 24-hour clock.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	public NotesViewer(StyledText details, Table table, NotesSyncPanel syncPanel,
			NotesMiddlePanel middlePanel, NotesTableHeader header)
	{
		mDetails = details;
		mTable = table;
		mShell = table.getShell();
		mSyncPanel = syncPanel;
		mMiddlePanel = middlePanel;
		mHeader = header;

		// The columns are created in the order of the COLUMN constants; only the check column is
		// centred.
		for (int i = COLUMN_CHECK; i <= COLUMN_MODIFIED; i++)
		{
			new TableColumn(table, i == COLUMN_CHECK ? SWT.CENTER : SWT.LEFT);
		}
		table.addListener(SWT.Selection, this);
		// DefaultSelection comes from a double-click or Enter on a row, and handleEvent treats it
		// as Edit.
		table.addListener(SWT.DefaultSelection, this);
		table.addListener(SWT.KeyDown, this);
		syncPanel.newButton.addListener(SWT.Selection, this);
		middlePanel.editButton.addListener(SWT.Selection, this);
		middlePanel.deleteButton.addListener(SWT.Selection, this);
		header.checkLabel.addListener(SWT.MouseUp, this);

		NotesOperator.instance().registerObserver(this);
		table.addDisposeListener(new DisposeListener()
		{
			public void widgetDisposed(DisposeEvent e)
			{
				NotesOperator.instance().unregisterObserver(NotesViewer.this);
			}
		});
		load();
	}

	public void handleEvent(Event event)
	{
		// Widget tests come first because the buttons also send SWT.Selection. Only a Selection
		// left over, from the table, reaches the last branch.
		if (event.widget == mSyncPanel.newButton)
		{
			EditNoteDlg.createNote(mShell).open();
		}
		else if (event.widget == mMiddlePanel.editButton || event.type == SWT.DefaultSelection)
		{
			edit();
		}
		else if (event.widget == mMiddlePanel.deleteButton
				|| (event.type == SWT.KeyDown && event.keyCode == SWT.DEL))
		{
			delete();
		}
		else if (event.widget == mHeader.checkLabel)
		{
			// All selected turns into none, anything else into all.
			if (mTable.getItemCount() > 0 && mTable.getSelectionCount() == mTable.getItemCount())
			{
				// Without the item-count guard, an empty table would count as all selected.
				mTable.deselectAll();
			}
			else
			{
				mTable.selectAll();
			}
			// selectAll and deselectAll send no selection event, so the display is refreshed here
			// by hand.
			showSelection();
		}
		else if (event.type == SWT.Selection)
		{
			showSelection();
		}
	}

	/**
	 * The notice may come from any thread; the list reloads on the UI thread.
	 */
	public void changed()
	{
		ShellHelper.safeAsyncCall(TAG, mShell, new Runnable()
		{
			public void run()
			{
				// The shell can outlive the table, so the table is checked again when the post
				// runs.
				if (!mTable.isDisposed())
				{
					load();
				}
			}
		});
	}

	/**
	 * Fills the list from the store; notes that were selected stay selected.
	 */
	private void load()
	{
		// Ids are read from the row data before removeAll clears the rows and the selection.
		Set<Integer> selected = new HashSet<Integer>();
		for (TableItem item : mTable.getSelection())
		{
			selected.add(((NoteStructure) item.getData()).getId());
		}
		NoteStructure[] notes;
		try
		{
			notes = NotesOperator.instance().loadAll();
		}
		catch (SQLException e)
		{
			Log.e(TAG, e);
			// A failed load leaves the list empty, not as it was.
			notes = new NoteStructure[0];
		}
		mTable.removeAll();
		for (NoteStructure note : notes)
		{
			TableItem item = new TableItem(mTable, SWT.NONE);
			// The row keeps its note, so later lookups need no index mapping.
			item.setData(note);
			item.setText(COLUMN_SUMMARY, note.getSummary());
			item.setText(COLUMN_CREATED, formatDate(note.getCreated()));
			item.setText(COLUMN_MODIFIED, formatDate(note.getModified()));
			if (selected.contains(note.getId()))
			{
				// indexOf gives the index of the row just added.
				mTable.select(mTable.indexOf(item));
			}
		}
		showSelection();
	}

	private String formatDate(Long date)
	{
		// A null time shows as an empty cell.
		return date == null ? "" : mDateFormat.format(new Date(date));
	}

	/**
	 * Checks the selected rows, the header when all are, enables Edit for one and Delete for any,
	 * and shows one note whole or the count of several.
	 */
	private void showSelection()
	{
		TableItem[] items = mTable.getItems();
		for (int i = 0; i < items.length; i++)
		{
			items[i].setImage(COLUMN_CHECK, Res.image(mTable.isSelected(i) ? "icon_checked.png"
					: "icon_uncheck.png"));
		}
		int count = mTable.getSelectionCount();
		mHeader.checkLabel.setImage(Res.image(count > 0 && count == items.length
				? "column_check_all.png" : "column_check_none.png"));
		// Edit is enabled for exactly one selected row, and Delete for one or more.
		mMiddlePanel.editButton.setEnabled(count == 1);
		mMiddlePanel.deleteButton.setEnabled(count > 0);

		String text = "";
		if (count > 1)
		{
			text = count + " " + LanguageManager.NOTE_MULTI_SELECTION_DESC;
		}
		else if (count == 1)
		{
			try
			{
				// The note is reloaded from the store, not taken from the row data, before the
				// body is shown.
				NoteStructure note = (NoteStructure) NotesOperator.instance().load(selectedId());
				if (note != null)
				{
					// The details show the summary, a blank line, then the body, with a null body
					// shown as nothing.
					text = note.getSummary() + "\n\n" + (note.getBody() == null ? "" : note.getBody());
				}
			}
			catch (SQLException e)
			{
				Log.e(TAG, e);
			}
		}
		mDetails.setText(text);
	}

	private int selectedId()
	{
		// This needs at least one selected row; edit and showSelection call it only when exactly
		// one is selected.
		return ((NoteStructure) mTable.getSelection()[0].getData()).getId();
	}

	private void edit()
	{
		if (mTable.getSelectionCount() == 1)
		{
			EditNoteDlg.editNote(mShell, selectedId()).open();
		}
	}

	private void delete()
	{
		if (mTable.getSelectionCount() == 0)
		{
			return;
		}
		MessageDialog dialog = new MessageDialog(mShell,
				LanguageManager.NOTE_DELETE_CONFIRM, null,
				LanguageManager.NOTE_DELETE_CONFIRM_TEXT, MessageDialog.QUESTION, new String[]
				{ LanguageManager.Label_Yes, LanguageManager.Label_No }, 0);
		// Yes is button 0; any other result cancels the delete.
		if (dialog.open() != 0)
		{
			return;
		}
		try
		{
			// The first SQLException ends the loop, so the selected notes after it stay.
			for (TableItem item : mTable.getSelection())
			{
				NotesOperator.instance().delete(((NoteStructure) item.getData()).getId());
			}
		}
		catch (SQLException e)
		{
			Log.e(TAG, e);
		}
	}
}
