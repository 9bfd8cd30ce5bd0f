package oms.ods.ui.calendar;

import oms.ods.language.LanguageManager;
import oms.ods.ui.TableHeader;
import oms.ods.ui.layout.MainFrameLayout;

import org.eclipse.swt.widgets.Composite;

/**
 * The header of the calendar list: the check label that selects all or none, then title, start,
 * end and description, lined up with the list's five columns.
 */
public class CalendarTableHeader extends TableHeader
{
    public CalendarTableHeader(Composite parent, int style, MainFrameLayout layout)
    {
        super(parent, style, layout, new String[] { LanguageManager.CALENDAR_TITLE,
                LanguageManager.CALENDAR_START_TIME, LanguageManager.CALENDAR_END_TIME,
                LanguageManager.CALENDAR_DESCRIPTION });
    }
}
