/*
 * ODSButton paints itself on a canvas. Each setter stores its value and calls redraw, and the
 * paint listener reads those fields to draw the background, the icon and the text. contentSize
 * measures the icon and the text together, and two methods share it: computeSize uses it for the
 * preferred size and paint uses it to centre the content. A mouse-up inside the client area
 * becomes an SWT.Selection event, which addSelectionListener turns into widgetSelected calls.
 */
package oms.ods.ui;

import oms.ods.res.Res;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * The suite's push button: a background image stretched to its size, an optional icon and text
 * in the middle. A checked button shows the checked background instead; a release of the left
 * mouse button over it sends SWT.Selection with the button as the event's widget.
 */
public class ODSButton extends Canvas {

	/**
	 * Added on both sides of the width but only once to the height.
	 */
	private static final int PADDING = 12;
	/**
	 * Space between the icon and the text, used only when both are present.
	 */
	private static final int GAP = 4;

	private String mText;
	private Image mIcon;
	private Image mDefaultBackground;
	private boolean mChecked;

	public ODSButton(Composite parent, int style) {
		// Double buffering keeps the stretched background from flickering on each redraw.
		super(parent, style | SWT.DOUBLE_BUFFERED);
		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				paint(e.gc);
			}
		});
		addListener(SWT.MouseUp, new Listener() {
			public void handleEvent(Event event) {
				// Only button 1 counts, and only when it is released inside the client area, so
				// moving off the button before releasing does not select it.
				if (event.button == 1 && getClientArea().contains(event.x, event.y)) {
					notifyListeners(SWT.Selection, new Event());
				}
			}
		});
	}

	public void addSelectionListener(final SelectionListener listener) {
		addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// Each call adds a new untyped listener around the typed one, so adding the same
				// listener twice calls it twice.
				listener.widgetSelected(new SelectionEvent(event));
			}
		});
	}

	public void setText(String text) {
		mText = text;
		redraw();
	}

	public void setIcon(Image icon) {
		mIcon = icon;
		redraw();
	}

	public void setDefaultBackgroundImage(Image image) {
		mDefaultBackground = image;
		redraw();
	}

	public void updateChecked(boolean checked) {
		mChecked = checked;
		redraw();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Redraws so that the text colour follows the state: black when enabled, dark gray when
		// disabled.
		redraw();
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		Point content = contentSize(null);
		// Example: 60x15 text and a 16x16 icon give content 60+4+16 = 80 by 16, so the preferred
		// size is 80+24 = 104 by 16+12 = 28.
		int width = wHint == SWT.DEFAULT ? content.x + 2 * PADDING : wHint;
		int height = hHint == SWT.DEFAULT ? content.y + PADDING : hHint;
		return new Point(width, height);
	}

	/**
	 * The icon and the text side by side; gc may be null, then a GC is made for the text.
	 */
	private Point contentSize(GC gc) {
		Point size = new Point(0, 0);
		if (mText != null && mText.length() > 0) {
			// Without a caller's GC, a temporary GC on this control measures the text and is
			// disposed at once; paint passes its own GC.
			GC textGc = gc == null ? new GC(this) : gc;
			size = textGc.textExtent(mText);
			if (gc == null) {
				textGc.dispose();
			}
		}
		if (mIcon != null) {
			Rectangle icon = mIcon.getBounds();
			// GAP is added only when text already took width, so an icon alone is exactly its own
			// width.
			size.x += icon.width + (size.x > 0 ? GAP : 0);
			size.y = Math.max(size.y, icon.height);
		}
		return size;
	}

	private void paint(GC gc) {
		Rectangle area = getClientArea();
		// When the button is not checked and no default image was set, background is null and no
		// image is drawn.
		Image background = mChecked ? Res.image("button_background_checked.png")
				: mDefaultBackground;
		if (background != null) {
			Rectangle b = background.getBounds();
			// Scales the whole image to the client area, whatever the image's own size.
			gc.drawImage(background, 0, 0, b.width, b.height, 0, 0, area.width, area.height);
		}
		Point content = contentSize(gc);
		// When the content is wider than the button, x goes negative and the content is clipped on
		// both sides.
		int x = (area.width - content.x) / 2;
		if (mIcon != null) {
			Rectangle icon = mIcon.getBounds();
			gc.drawImage(mIcon, x, (area.height - icon.height) / 2);
			x += icon.width + GAP;
		}
		if (mText != null) {
			gc.setForeground(getDisplay().getSystemColor(
					isEnabled() ? SWT.COLOR_BLACK : SWT.COLOR_DARK_GRAY));
			// The last argument draws the text transparent so the background image shows behind
			// it; y centres the text's height.
			gc.drawText(mText, x, (area.height - gc.textExtent(mText).y) / 2, true);
		}
	}
}
