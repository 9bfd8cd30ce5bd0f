/*
 * The header lays its labels out in a FormLayout, each attached to the right edge of the one
 * before it, with the check label at the left edge. Every label but the last gets a fixed width:
 * the check label uses CHECK_COLUMN_WIDTH and the title labels use one width from the layout. The
 * header creates one font, shares it across the title labels and disposes it with itself. Two
 * border painters draw the lines, and only the title labels get a separator.
 */
package oms.ods.ui;

import oms.ods.res.Res;
import oms.ods.ui.layout.MainFrameLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The header of a list: the check label that selects all or none, then one label per column
 * title, lined up with the table's columns through the layout; the last one stretches to the
 * right edge.
 */
public class TableHeader extends Composite
{
    public CLabel checkLabel;
    private final Font mFont;

    public TableHeader(Composite parent, int style, MainFrameLayout layout, String[] titles)
    {
        super(parent, style);
        setLayout(new FormLayout());
        setBackgroundImage(Res.image("table_header_bg.png"));
        // INHERIT_FORCE makes the labels draw over the header's background image rather than their
        // own background.
        setBackgroundMode(SWT.INHERIT_FORCE);
        // The header owns this font; the dispose listener below frees it together with the header.
        mFont = new Font(getDisplay(), "Segoe UI", 9, SWT.NONE);
        addDisposeListener(new DisposeListener()
        {
            public void widgetDisposed(DisposeEvent e)
            {
                mFont.dispose();
            }
        });

        checkLabel = new CLabel(this, SWT.NONE);
        checkLabel.setAlignment(SWT.CENTER);
        // The check label starts with the "none" image.
        checkLabel.setImage(Res.image("column_check_none.png"));
        // No separator, because the check label sits at the header's left edge.
        checkLabel.addPaintListener(new BorderPainter(false));
        place(checkLabel, null, MainFrameLayout.CHECK_COLUMN_WIDTH);

        // All title columns get the same width, requested for the number of titles plus one; with
        // 3 titles this asks for getColumnWidth(4).
        int width = layout.getColumnWidth(titles.length + 1);
        Control left = checkLabel;
        // One painter serves every title label; it keeps no state per label.
        PaintListener painter = new BorderPainter(true);
        for (int i = 0; i < titles.length; i++)
        {
            CLabel label = new CLabel(this, SWT.NONE);
            label.setAlignment(SWT.LEFT);
            label.setText(titles[i]);
            label.setForeground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
            label.setFont(mFont);
            label.addPaintListener(painter);
            // The last title gets SWT.DEFAULT, which place turns into an attachment to the right
            // edge.
            place(label, left, i == titles.length - 1 ? SWT.DEFAULT : width);
            left = label;
        }
    }

    private void place(Control label, Control left, int width)
    {
        FormData data = new FormData();
        // Attaching to a control puts this label's left side against that control's right side.
        data.left = left == null ? new FormAttachment(0, 0) : new FormAttachment(left, 0);
        data.top = new FormAttachment(0, 0);
        data.bottom = new FormAttachment(100, 0);
        // SWT.DEFAULT marks the label that stretches instead of taking a fixed width.
        if (width == SWT.DEFAULT)
        {
            data.right = new FormAttachment(100, 0);
        }
        else
        {
            data.width = width;
        }
        label.setLayoutData(data);
    }

    /**
     * Draws a light line at the top, a darker one at the bottom and, for the title columns, a
     * separator at the left edge.
     */
    private static class BorderPainter implements PaintListener
    {
        private final boolean mSeparator;

        BorderPainter(boolean separator)
        {
            mSeparator = separator;
        }

        public void paintControl(PaintEvent e)
        {
            GC gc = e.gc;
            // Only the bounds' width and height are used; drawing is in the label's own
            // coordinates from 0.
            Rectangle rect = ((Control) e.getSource()).getBounds();
            gc.setLineWidth(1);
            gc.setForeground(Res.getColor("tableHeaderTop"));
            // The light line is drawn at y 1 and spans the full width; the dark line sits on the
            // last row.
            gc.drawLine(0, 1, rect.width, 1);
            gc.setForeground(Res.getColor("tableHeaderBottom"));
            gc.drawLine(0, rect.height - 1, rect.width, rect.height - 1);
            if (mSeparator)
            {
                gc.setForeground(Res.getColor("tableHeaderVertical"));
                // The separator sits at x 0, so each title column's left edge marks the boundary
                // with the column before it.
                gc.drawLine(0, 0, 0, rect.height);
            }
        }
    }
}
