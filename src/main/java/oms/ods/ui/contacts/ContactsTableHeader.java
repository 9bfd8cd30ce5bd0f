package oms.ods.ui.contacts;

import oms.ods.language.LanguageManager;
import oms.ods.ui.TableHeader;
import oms.ods.ui.layout.MainFrameLayout;

import org.eclipse.swt.widgets.Composite;

/**
 * The header of the contacts list: the check column, then display name, first name and last
 * name, lined up with the table's columns through the layout.
 */
public class ContactsTableHeader extends TableHeader
{
    public ContactsTableHeader(Composite parent, int style, MainFrameLayout layout)
    {
        super(parent, style, layout, new String[] { LanguageManager.CONTACT_EDITOR_DISPLAYNAME,
                LanguageManager.CONTACT_EDITOR_FIRSTNAME, LanguageManager.CONTACT_EDITOR_LASTNAME });
    }
}
