/*
 * A JFace dialog that creates a new note or edits a stored one, depending on which static factory
 * built it. The factories set the mode, the window title and, for edits, the note id, all before
 * the dialog opens. createDialogArea builds a single-line title field and a multi-line body field,
 * and initData fills them from NotesOperator when editing. Pressing OK validates the input in
 * confirmTheContent and then writes through NotesOperator's add or update in operateContent. The
 * dialog closes only when both steps succeed, so bad input or a failed write leaves the user's
 * text in place.
 */
package oms.ods.ui.notes;

import java.sql.SQLException;
import java.util.Date;

import oms.android.vdata.note.NoteStructure;
import oms.ods.language.LanguageManager;
import oms.ods.syncml.datastore.notes.NotesOperator;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 
 * Notes create and edit dialog.
 *
 */
public class EditNoteDlg extends Dialog
{
	/**
	 * mState chooses the branch in handleOk and initData and is set only by the two factories.
	 */
	private static final int STATE_CREATE = 1;
	private static final int STATE_EDIT = 2;
	/**
	 * Each limit is used twice: once as the Text widget's typing limit and once in
	 * confirmTheContent.
	 */
	private static final int DEFAULT_SUMMARY_LIMIT_SIZE = 512;
	private static final int DEFAULT_LIMIT_SIZE = 10000;
	
	/**
	 * A dialog built through the constructor alone keeps 0 here, so handleOk matches neither case
	 * and OK does not close it.
	 */
	private int mState;
	private int mNoteId;
	/**
	 * Loaded in initData when editing; operateContent copies its creation time into the updated
	 * note.
	 */
	private NoteStructure noteFromDevice;

	private String windowTitle;
	/**
	 * Set only in the create branch of handleOk; operateContent reads it to choose add over
	 * update.
	 */
	private boolean mNewNote;
	private Label labelTitle;
	private Text textTitle;
	private Label labelNote;
	private Text textNote;
	private Composite comp;
	
		
	/**
	 * Protected, so callers go through createNote or editNote, which set the mode and title.
	 */
	protected EditNoteDlg(Shell parentShell)
	{
		super(parentShell);
	}

	/**
	 * A custom button id. Dialog.buttonPressed acts only on the OK and Cancel ids, so Reset clears
	 * the fields without closing the dialog.
	 */
	private static final int RESET_ID = 22;


	@Override
	protected void configureShell(Shell shell)
	{
		super.configureShell(shell);
		// windowTitle has to be set before open(), since configureShell runs when the shell is
		// created; both factories do this.
		shell.setText(windowTitle);
	}

	@Override
	protected int getShellStyle()
	{
		return super.getShellStyle() | SWT.MAX;		
	}
	
	@Override
	protected Point getInitialSize()
	{
		return new Point(500, 400);
	}

	
	@Override
	protected Control createDialogArea(Composite parent) 
	{
		// The superclass returns a composite laid out by a GridLayout, which this cast relies on;
		// two columns put each label beside its field.
		comp = (Composite) super.createDialogArea(parent);
		GridLayout layout = (GridLayout) comp.getLayout();
		layout.numColumns = 2;
		layout.marginHeight = 9;
		layout.marginLeft = 20;
		layout.marginRight = 20;
		layout.horizontalSpacing = 25;
		
		labelTitle = new Label(comp, SWT.NONE);
		GridData data = new GridData();
		labelTitle.setLayoutData(data);
		
		textTitle = new Text(comp, SWT.SINGLE | SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL | SWT.H_SCROLL);
		textTitle.setLayoutData(data);
		
		// Typing stops at the same 512 characters that confirmTheContent later checks.
		textTitle.setTextLimit(DEFAULT_SUMMARY_LIMIT_SIZE);
		
		labelNote = new Label(comp, SWT.NONE);
		
		textNote = new Text(comp, SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
		textNote.setTextLimit(DEFAULT_LIMIT_SIZE);
		// FILL_BOTH lets the body grow with the resizable, maximizable dialog; heightHint gives it
		// a 100-pixel starting height.
		data = new GridData(GridData.FILL_BOTH | SWT.H_SCROLL);
		data.heightHint = 100;
		textNote.setLayoutData(data);
		
		// Runs after every widget exists, because it sets the labels' and fields' text.
		initData();
		
		return comp;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		
		// OK is the default button, so pressing Enter triggers the same validation path.
		createButton(parent, IDialogConstants.OK_ID, LanguageManager.NOTE_OK,
				true);
		createButton(parent, IDialogConstants.CANCEL_ID, LanguageManager.NOTE_CANCEL,
				false);

		createButton(parent, RESET_ID, LanguageManager.NOTE_RESET_ALL, false);
		
	}
	
	private void resetData() 
	{
		textTitle.setText("");
		textNote.setText("");
	}

	/**
	 * Returns true only when validation and the database write both succeed; buttonPressed uses
	 * this to decide whether to close.
	 */
	private boolean handleOk(){
		switch (mState) {
		case STATE_CREATE:
			mNewNote = true;
			return createNote();
		case STATE_EDIT:
			return editNote();
			
		}

		return false;
	}
	
	private boolean editNote() {
		if(!confirmTheContent()){
			return false;
		} else {
			return operateContent();
		}
	}

	/***
	 * Let user confirm the note's content.
	 */

	private boolean createNote()
	{
		// 发生确认框，如果输入的内容为空，则提示输入标题，并拒绝关闭dialog；否则关闭dialog.
		if (!confirmTheContent())
			return false;
		else
		{
			return operateContent();
		}
	}
	
	protected void buttonPressed(int buttonId) 
	{
		// On OK, a false result returns before super.buttonPressed, so okPressed never runs and
		// the dialog stays open.
		switch (buttonId) {
		case IDialogConstants.OK_ID:
		if(!handleOk()) return;
			break;

		case RESET_ID:
			resetData();
			break;
		
		}
		// For OK this reaches okPressed, which closes with the OK return code; Cancel closes the
		// dialog; RESET_ID has no further effect.
		super.buttonPressed(buttonId);
	}

	private void initData()
	{
		labelTitle.setText(LanguageManager.NOTE_TITLE);
		labelNote.setText(LanguageManager.NOTE_CONTENT);
		
		if (mState == STATE_EDIT)
		{
			try
			{
				// If load returns null the fields stay empty; an SQLException is only printed, and
				// the dialog still opens with empty fields.
				noteFromDevice = (NoteStructure) NotesOperator.instance().load(mNoteId);
				if (noteFromDevice != null)
				{
					textTitle.setText(noteFromDevice.getSummary());
					textNote.setText(noteFromDevice.getBody());
				}
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
		}

	}
	
	public static EditNoteDlg createNote(Shell shell)
	{
		EditNoteDlg dialog = new EditNoteDlg(shell);

		dialog.mState = STATE_CREATE;
		dialog.windowTitle = LanguageManager.NOTE_WINDOW_NEW;

		return dialog;
	}
	
	public static EditNoteDlg editNote(Shell shell, int noteId)
	{
		EditNoteDlg dialog = new EditNoteDlg(shell);

		dialog.mState = STATE_EDIT;
		dialog.windowTitle = LanguageManager.NOTE_WINDOW_EDIT;
		dialog.mNoteId = noteId;
		
		return dialog;
	}

	private boolean confirmTheContent()
	{
		// Trimming rejects a title made only of spaces: "   " becomes "" and triggers the
		// empty-title warning.
		String title = textTitle.getText().trim();
		if (title == null || title.isEmpty())
		{
			// After the warning, focus and selection move to the field at fault so the user can
			// retype it.
			showMessageDialog(LanguageManager.NOTE_ERROR_TITLE_EMPTY);
			textTitle.setFocus();
			textTitle.selectAll();
			return false;
		}

		if (title.length() > DEFAULT_SUMMARY_LIMIT_SIZE)
		{
			showMessageDialog(LanguageManager.NOTE_ERROR_TITLE_OUT_OF_LENGTH);
			textTitle.setFocus();
			textTitle.selectAll();
			return false;
		}
		
		// An empty body is allowed; only its trimmed length is checked.
		String notes = textNote.getText().trim();
		if (notes.length() > DEFAULT_LIMIT_SIZE )
		{
			showMessageDialog(LanguageManager.NOTE_ERROR_OUT_OF_LENGTH);
			textNote.setFocus();
			textNote.selectAll();
			return false;
		}
		return true;
	}

	private void showMessageDialog(String message)
	{
		// A modal warning with a single OK button, parented to this dialog's shell.
		MessageDialog messageDialog = new MessageDialog(comp.getShell(), LanguageManager.NOTE, null, message, MessageDialog.WARNING, new String[]
		{ LanguageManager.NOTE_OK }, 0);
		messageDialog.open();
	}
	
	private boolean operateContent()
	{
		// The untrimmed text is stored: a title of "  Hi " is validated as "Hi" but saved with its
		// spaces.
		NoteStructure cs = new NoteStructure();
		cs.setSummary(textTitle.getText());
		cs.setBody(textNote.getText());
		
		try
		{
			if(mNewNote){
				// Creation time is stored as milliseconds since the epoch.
				cs.setCreated(new Date().getTime());
				NotesOperator.instance().add(cs);
			}else{
				// When editing, the original creation time is carried over; if the load had
				// failed, the created field stays at its default.
				if(noteFromDevice !=null){
					cs.setCreated(noteFromDevice.getCreated());
				}
				cs.setModified(new Date().getTime());
				NotesOperator.instance().update(mNoteId,cs);
			}
		} 
		catch (SQLException e) 
		{
			// Returning false keeps the dialog open with the user's input.
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
