package oms.ods.ui.notes;

import oms.ods.language.LanguageManager;
import oms.ods.res.Res;
import oms.ods.ui.ODSButton;
import oms.ods.ui.ODSButtonFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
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
		initBar(this, "top_panel_bg.png");
		syncBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
		newButton = addButton(this, LanguageManager.NOTE_NEW);
	}

	/**
	 * Gives a bar of the notes page its background and its row of buttons.
	 */
	static void initBar(Composite bar, String background)
	{
		bar.setBackgroundImage(Res.image(background));
		RowLayout layout = new RowLayout();
		layout.marginTop = 6;
		layout.marginLeft = 8;
		layout.spacing = 6;
		bar.setLayout(layout);
	}

	/**
	 * A button at the end of the bar's row.
	 */
	static ODSButton addButton(Composite bar, String text)
	{
		ODSButton button = ODSButtonFactory.createActionButton(bar, SWT.NONE, null, text);
		button.setLayoutData(new RowData(90, 28));
		return button;
	}
}
