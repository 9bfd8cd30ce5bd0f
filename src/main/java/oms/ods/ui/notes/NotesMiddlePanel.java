package oms.ods.ui.notes;

import oms.ods.language.LanguageManager;
import oms.ods.ui.ODSButton;
import oms.ods.ui.ODSButtonFactory;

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
		ODSButtonFactory.initBar(this, "middle_panel_bg.png");
		editButton = ODSButtonFactory.addBarButton(this, null, LanguageManager.NOTE_EDIT);
		deleteButton = ODSButtonFactory.addBarButton(this, null, LanguageManager.NOTE_DELETE);
	}
}
