package oms.ods.ui.calendar.views;

import org.eclipse.swt.graphics.Rectangle;

/**
 * An event where a view has drawn it.
 */
public class EventShow
{
    private final IEvent mEvent;

    public final Rectangle bounds;

    public EventShow(IEvent event, Rectangle bounds)
    {
        mEvent = event;
        this.bounds = bounds;
    }

    public IEvent getEvent()
    {
        return mEvent;
    }
}
