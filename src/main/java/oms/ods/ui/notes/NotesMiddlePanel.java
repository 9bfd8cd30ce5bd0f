package oms.ods.ui.notes;

import oms.ods.language.LanguageManager;
import oms.ods.ui.ODSButton;

import org.eclipse.swt.widgets.Composite;

/**
 * The bar under the sash, with Edit and Delete for the selected notes; NotesViewer carries them
 * out and enables them as the selection allows.
 */
public class NotesMiddlePanel extends Composite
{
	public ODSButton editButton;
	public ODSButton deleteButton;

	public NotesMiddlePanel(Composite parent, int style)
	{
		super(parent, style);
		NotesSyncPanel.initBar(this, "middle_panel_bg.png");
		editButton = NotesSyncPanel.addButton(this, LanguageManager.NOTE_EDIT);
		deleteButton = NotesSyncPanel.addButton(this, LanguageManager.NOTE_DELETE);
	}
}
