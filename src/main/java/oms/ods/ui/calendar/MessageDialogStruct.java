package oms.ods.ui.calendar;

/**
 * What CalendarShowMessageDialog shows: a title, a message and the name of an image of Res.
 */
public class MessageDialogStruct
{
    public String title;

    public String message;

    public String imageName;
}
