package oms.ods.ui.calendar;

import oms.ods.language.LanguageManager;
import oms.ods.res.Res;
import oms.ods.ui.ISourceToolBarListener;
import oms.ods.ui.ODSButton;
import oms.ods.ui.ODSButtonFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * The bar over the calendar views with Sync, New, Edit and Delete. The listener hears the code of
 * the pressed button, and enable and disable take the same codes: 1 sync, 2 delete, 3 edit, 4 new.
 */
public class SelectCalPanel extends Composite
{
    private ISourceToolBarListener mListener;

    /** The buttons by their code, from 1 on. */
    private ODSButton[] mButtons = new ODSButton[5];

    public SelectCalPanel(Composite parent, int style)
    {
        super(parent, style);
        ODSButtonFactory.initBar(this, "top_panel_bg.png");

        int[] codes = { 1, 4, 3, 2 };
        String[] texts = { LanguageManager.CALENDAR_SYNC_DEVICE, LanguageManager.CALENDAR_NEW,
                LanguageManager.CALENDAR_EDIT, LanguageManager.CALENDAR_DELETE };
        for (int i = 0; i < codes.length; i++)
        {
            final int code = codes[i];
            mButtons[code] = ODSButtonFactory.addBarButton(this,
                    code == 1 ? Res.image("sync_icon.png") : null, texts[i]);
            mButtons[code].addListener(SWT.Selection, new Listener()
            {
                public void handleEvent(Event event)
                {
                    if (mListener != null)
                    {
                        mListener.action(code);
                    }
                }
            });
        }
        mButtons[1].setToolTipText(LanguageManager.CALENDAR_SYNC_DEVICE_TOOLTIP);
    }

    public void setListener(ISourceToolBarListener listener)
    {
        mListener = listener;
    }

    public void enable(int code)
    {
        mButtons[code].setEnabled(true);
    }

    public void disable(int code)
    {
        mButtons[code].setEnabled(false);
    }
}
