package oms.ods.ui.contacts;

import oms.ods.language.LanguageManager;
import oms.ods.ui.ODSButton;
import oms.ods.ui.ODSButtonFactory;

import org.eclipse.swt.widgets.Composite;

/**
 * The bar over the contacts list with New, Edit and Delete in a row from the left;
 * ContactsViewer carries them out.
 */
public class ContactsTopPanel extends Composite {

	public ODSButton newButton;
	public ODSButton editButton;
	public ODSButton deleteButton;

	public ContactsTopPanel(Composite parent, int style) {
		super(parent, style);
		ODSButtonFactory.initBar(this, "top_panel_bg.png");
		newButton = ODSButtonFactory.addBarButton(this, null, LanguageManager.CONTACT_NEW);
		editButton = ODSButtonFactory.addBarButton(this, null, LanguageManager.CONTACT_EDIT);
		deleteButton = ODSButtonFactory.addBarButton(this, null, LanguageManager.CONTACT_DELETE);
	}
}
