/*
 * Shows a modal choice of three radio buttons and turns the one picked into an event action.
 * createDialogArea builds the buttons with the first one checked. okPressed reads the buttons
 * before the superclass closes the dialog, and after that getEventAction gives the result. The
 * mode only picks the title.
 */
package oms.ods.ui.calendar;

import oms.ods.language.LanguageManager;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks which occurrences of a repeating event an edit (mode 0) or a delete (mode 1) is for:
 * getEventAction gives CalendarUtils.CURRENT_EVENT, THIS_AND_FUTURE_EVENTS or ALL_EVENTS.
 */
public class EventActionDialog extends Dialog
{
    /**
     * 1 picks the delete title; any other value picks the edit title.
     */
    private final int mMode;

    /**
     * Kept when the dialog is cancelled, so a caller that reads it then gets CURRENT_EVENT.
     */
    private int mEventAction = CalendarUtils.CURRENT_EVENT;

    private Button[] mButtons;

    public EventActionDialog(Shell shell, int mode)
    {
        super(shell);
        mMode = mode;
    }

    @Override
    protected void configureShell(Shell shell)
    {
        super.configureShell(shell);
        shell.setText(mMode == 1 ? LanguageManager.CALENDAR_DELETE_REPEAT_TITLE
                : LanguageManager.CALENDAR_EDIT_REPEAT_TITLE);
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        Composite container = (Composite) super.createDialogArea(parent);
        container.setLayout(new GridLayout(1, false));
        // In the order of the actions they stand for, from CURRENT_EVENT (1) on.
        String[] texts = { LanguageManager.CALENDAR_ACTION_CURRENT,
                LanguageManager.CALENDAR_ACTION_FOLLOWING, LanguageManager.CALENDAR_ACTION_ALL };
        mButtons = new Button[texts.length];
        for (int i = 0; i < texts.length; i++)
        {
            mButtons[i] = new Button(container, SWT.RADIO);
            mButtons[i].setText(texts[i]);
        }
        // Checking the first button makes CURRENT_EVENT the answer when OK is pressed with no
        // change.
        mButtons[0].setSelection(true);
        return container;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent)
    {
        createButton(parent, IDialogConstants.OK_ID, LanguageManager.CALENDAR_OK, true);
        createButton(parent, IDialogConstants.CANCEL_ID, LanguageManager.CALENDAR_CANCEL, false);
    }

    @Override
    protected void okPressed()
    {
        for (int i = 0; i < mButtons.length; i++)
        {
            if (mButtons[i].getSelection())
            {
                // Button i maps to CURRENT_EVENT + i, so the buttons must stay in the order of the
                // action constants; the third button gives CURRENT_EVENT + 2.
                mEventAction = CalendarUtils.CURRENT_EVENT + i;
            }
        }
        // The buttons are read first, because the superclass closes the dialog and disposes of
        // them.
        super.okPressed();
    }

    public int getEventAction()
    {
        return mEventAction;
    }
}
