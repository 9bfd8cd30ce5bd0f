package oms.ods.ui.notes;

import oms.ods.language.LanguageManager;
import oms.ods.ui.ODSButton;
import oms.ods.ui.ODSButtonFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;

/**
 * The bar over the notes list. Its buttons sit in a row from the left, in the order they are
 * made; NotesViewer carries them out.
 */
public class NotesSyncPanel extends Composite
{
	/**
	 * Holds the sync actions of NotesPanel.
	 */
	public ToolBar syncBar;

	public ODSButton newButton;

	public NotesSyncPanel(Composite parent, int style)
	{
		super(parent, style);
		ODSButtonFactory.initBar(this, "top_panel_bg.png");
		syncBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
		newButton = ODSButtonFactory.addBarButton(this, null, LanguageManager.NOTE_NEW);
	}
}
