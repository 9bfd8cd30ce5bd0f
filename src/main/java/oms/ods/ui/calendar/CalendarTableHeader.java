package oms.ods.ui.calendar;

import oms.ods.language.LanguageManager;
import oms.ods.res.Res;
import oms.ods.ui.layout.MainFrameLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * The header of the calendar list: the check label that selects all or none, then title, start,
 * end and description, lined up with the list's five columns.
 */
public class CalendarTableHeader extends Composite
{
    public CLabel checkLabel;

    public CalendarTableHeader(Composite parent, int style, MainFrameLayout layout)
    {
        super(parent, style);
        setLayout(new FormLayout());
        setBackgroundImage(Res.image("table_header_bg.png"));
        setBackgroundMode(SWT.INHERIT_FORCE);

        String[] titles = { null, LanguageManager.CALENDAR_TITLE,
                LanguageManager.CALENDAR_START_TIME, LanguageManager.CALENDAR_END_TIME,
                LanguageManager.CALENDAR_DESCRIPTION };
        Font font = new Font(getDisplay(), "Segoe UI", 9, SWT.NONE);
        CLabel previous = null;
        for (int i = 0; i < titles.length; i++)
        {
            final boolean separator = i > 0;
            CLabel label = new CLabel(this, SWT.NONE);
            FormData data = new FormData();
            data.left = previous == null ? new FormAttachment(0, 0) : new FormAttachment(
                    previous, 0);
            data.top = new FormAttachment(0, 0);
            data.bottom = new FormAttachment(100, 0);
            if (i == 0)
            {
                data.width = MainFrameLayout.CHECK_COLUMN_WIDTH;
                label.setAlignment(SWT.CENTER);
                label.setImage(Res.image("column_check_none.png"));
                checkLabel = label;
            }
            else if (i < titles.length - 1)
            {
                data.width = layout.getColumnWidth(titles.length);
            }
            else
            {
                data.right = new FormAttachment(100, 0);
            }
            label.setLayoutData(data);
            if (separator)
            {
                label.setText(titles[i]);
                label.setForeground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
                label.setFont(font);
            }
            // Lines at the top and bottom of each label, and a separator left of each column title.
            label.addPaintListener(new PaintListener()
            {
                public void paintControl(PaintEvent e)
                {
                    GC gc = e.gc;
                    Rectangle rect = ((Composite) e.getSource()).getBounds();
                    gc.setForeground(Res.getColor("tableHeaderTop"));
                    gc.drawLine(0, 1, rect.width, 1);
                    gc.setForeground(Res.getColor("tableHeaderBottom"));
                    gc.drawLine(0, rect.height - 1, rect.width, rect.height - 1);
                    if (separator)
                    {
                        gc.setForeground(Res.getColor("tableHeaderVertical"));
                        gc.drawLine(0, 0, 0, rect.height);
                    }
                }
            });
            previous = label;
        }
    }
}
