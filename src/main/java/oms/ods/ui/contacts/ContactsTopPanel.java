package oms.ods.ui.contacts;

import oms.ods.language.LanguageManager;
import oms.ods.ui.ODSButton;
import oms.ods.ui.ODSButtonFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;

/**
 * The bar over the contacts list with New, Edit and Delete in a row from the left, after the
 * sync actions of ContactsPanel; ContactsViewer carries out the buttons.
 */
public class ContactsTopPanel extends Composite {

	/**
	 * Holds the sync actions of ContactsPanel.
	 */
	public ToolBar syncBar;

	public ODSButton newButton;
	public ODSButton editButton;
	public ODSButton deleteButton;

	public ContactsTopPanel(Composite parent, int style) {
		super(parent, style);
		ODSButtonFactory.initBar(this, "top_panel_bg.png");
		syncBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
		newButton = ODSButtonFactory.addBarButton(this, null, LanguageManager.CONTACT_NEW);
		editButton = ODSButtonFactory.addBarButton(this, null, LanguageManager.CONTACT_EDIT);
		deleteButton = ODSButtonFactory.addBarButton(this, null, LanguageManager.CONTACT_DELETE);
	}
}
