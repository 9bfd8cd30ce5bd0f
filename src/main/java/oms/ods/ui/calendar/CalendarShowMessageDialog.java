package oms.ods.ui.calendar;

import oms.ods.language.LanguageManager;
import oms.ods.res.Res;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

public class CalendarShowMessageDialog
{
    /**
     * Shows the message with its image and an OK button, and waits until it is closed.
     */
    public static void showMessageDialog(final MessageDialogStruct struct, Shell shell)
    {
        MessageDialog dialog = new MessageDialog(shell, struct.title, null, struct.message,
                MessageDialog.NONE, new String[] { LanguageManager.LABEL_OK }, 0)
        {
            @Override
            public Image getImage()
            {
                return struct.imageName == null ? null : Res.image(struct.imageName);
            }
        };
        dialog.open();
    }
}
