/*
 * Draws the header row above the notes table as four CLabels side by side over a background image,
 * in the order check, summary, created and last modified. The check column has the fixed table
 * check width, the summary and created columns each take layout.getColumnWidth(4), and the
 * last-modified column stretches to the right edge. A shared paint listener draws top, bottom and
 * left border lines on the three text labels. The check label gets its own listener, which omits
 * the left line. Each label attaches to the one built before it, so the constructor must call the
 * init methods in order.
 */
package oms.ods.ui.notes;

import oms.ods.language.LanguageManager;
import oms.ods.res.Res;
import oms.ods.ui.layout.MainFrameLayout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * 
* This class is the header of table. 
*
 */
public class NotesTableHeader extends Composite 
{    
    public CLabel checkLabel;           //CheckBox
    private CLabel titleLabel;         //Title
    private CLabel createLabel;  //Created Date/Time
    private CLabel lastModifyLabel;   //Last Modified Date/Time
    
    public NotesTableHeader(Composite parent, int style, MainFrameLayout layout) 
    {
        super(parent, style);
        
        setLayout(new FormLayout()); 
        
        setBackgroundImage(Res.image("table_header_bg.png"));
        // INHERIT_FORCE makes the child labels show the header's background image behind their
        // text.
        setBackgroundMode(SWT.INHERIT_FORCE);
        
        PaintListener paintB = new PaintListener()
        {
            public void paintControl(PaintEvent e)
            {
                GC gc = e.gc;
                // Only the width and height of the bounds are used, so the lines are drawn in the
                // label's own coordinates.
                Rectangle rect = ((Composite) e.getSource()).getBounds();
                gc.setLineWidth(1);
                gc.setForeground(Res.getColor("tableHeaderTop"));
                // A line at y = 1 draws the top edge and one at height - 1 the bottom; for
                // example, a 24-pixel label gets lines at y = 1 and y = 23.
                gc.drawLine(0, 1, rect.width, 1);
                
                gc.setForeground(Res.getColor("tableHeaderBottom"));
                gc.drawLine(0, rect .height-1, rect.width, rect .height-1);
                
                gc.setForeground(Res.getColor("tableHeaderVertical"));
                // The vertical line at x = 0 draws a separator at the left edge of each text
                // column.
                gc.drawLine(0, 0, 0, rect .height);
        
            }
        };
        
        // The summary and created columns both use this width, so they line up with the table's
        // columns from the same layout.
        int width = layout.getColumnWidth(4);       
        // Each later init method attaches to the label set here or just before it, so the order of
        // these four calls matters.
        initCheckLabel();
        initTitleLabel(paintB, width);
        initStartLabel(paintB, width);
        initEndLabel(paintB);           
    } 

    private void initEndLabel(PaintListener paintB) 
    {
        lastModifyLabel = new CLabel(this, SWT.NONE);
        lastModifyLabel.setAlignment(SWT.LEFT);
        FormData data = new FormData();
        // Starting at the created label's right edge and reaching 100% of the header, this column
        // takes all the width that remains.
        data.left = new FormAttachment(createLabel, 0);
        data.top = new FormAttachment(0, 0);
        data.bottom = new FormAttachment(100, 0);
        data.right = new FormAttachment(100, 0);
        lastModifyLabel.setLayoutData(data);
        lastModifyLabel.setText(LanguageManager.NOTE_LAST_MODIFIED_TIME);
        setCLabelStyle(lastModifyLabel,paintB);
    }

    private void initStartLabel(PaintListener paintB, int width) 
    {
        createLabel = new CLabel(this, SWT.NONE);   
        createLabel.setAlignment(SWT.LEFT);
        FormData data = new FormData();
        data.left = new FormAttachment(titleLabel, 0);
        data.top = new FormAttachment(0, 0);
        data.bottom = new FormAttachment(100, 0);
        data.width = width;
        createLabel.setLayoutData(data);
        createLabel.setText(LanguageManager.NOTE_CREATED_TIME);
        setCLabelStyle(createLabel,paintB);
    }
    
    private void initTitleLabel(PaintListener paintB, int width) 
    {
        titleLabel = new CLabel(this, SWT.NONE);
        titleLabel .setAlignment(SWT.LEFT);
        FormData data = new FormData();
        data.left = new FormAttachment(checkLabel, 0);
        data.top = new FormAttachment(0, 0);
        data.bottom = new FormAttachment(100, 0);
        data.width = width;
        titleLabel.setLayoutData(data);
        titleLabel.setText(LanguageManager.NOTE_SUMMARY);
        setCLabelStyle(titleLabel,paintB);
    }

    private void initCheckLabel() 
    {
        final Image checkNone = Res.image("column_check_none.png");
        checkLabel = new CLabel(this, SWT.NONE);
        checkLabel.setAlignment(SWT.CENTER);
        FormData data = new FormData();
        data.left = new FormAttachment(0, 0);
        data.top = new FormAttachment(0, 0);
        data.bottom = new FormAttachment(100, 0);
        // The check column has the table's fixed check column width.
        data.width = MainFrameLayout.CHECK_COLUMN_WIDTH;
        checkLabel.setLayoutData(data);
        checkLabel.setImage(checkNone);
        // Unlike the shared listener, this one draws no vertical line, so no separator appears
        // before the first column.
        checkLabel.addPaintListener(new PaintListener(){
            public void paintControl(PaintEvent e)
            {
                GC gc = e.gc;
                Rectangle rect = ((Composite) e.getSource()).getBounds();
                gc.setLineWidth(1);
                gc.setForeground(Res.getColor("tableHeaderTop"));
                gc.drawLine(0, 1, rect.width, 1);
                
                gc.setForeground(Res.getColor("tableHeaderBottom"));
                gc.drawLine(0, rect .height-1, rect.width, rect .height-1);
            }
        });
    }
    
    private void setCLabelStyle(CLabel label, PaintListener paintB)
    {
        label.setForeground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
        // Each label gets its own 9-point font, which is disposed together with the label.
        final Font font = new Font(Display.getCurrent(), "Segoe UI", 9, SWT.NONE);
        label.setFont(font);
        label.addDisposeListener(e -> font.dispose());
        // The same listener instance is added to all three text labels.
        label.addPaintListener(paintB);
    }
}
