package oms.ods.ui;

import oms.ods.res.Res;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Makes the suite's buttons.
 */
public class ODSButtonFactory {

	/**
	 * A push button on the default background, with image as its icon and text as its label;
	 * either may be null.
	 */
	public static ODSButton createActionButton(Composite parent, int style, Image image,
			String text) {
		ODSButton button = new ODSButton(parent, style);
		button.setDefaultBackgroundImage(Res.image("button_background_default.png"));
		button.setIcon(image);
		button.setText(text);
		return button;
	}

	/**
	 * Gives a bar of buttons its background and its row of buttons from the left.
	 */
	public static void initBar(Composite bar, String background) {
		bar.setBackgroundImage(Res.image(background));
		RowLayout layout = new RowLayout();
		layout.marginTop = 6;
		layout.marginLeft = 8;
		layout.spacing = 6;
		bar.setLayout(layout);
	}

	/**
	 * A button at the end of the bar's row, with image as its icon (may be null).
	 */
	public static ODSButton addBarButton(Composite bar, Image image, String text) {
		ODSButton button = createActionButton(bar, SWT.NONE, image, text);
		button.setLayoutData(new RowData(90, 28));
		return button;
	}
}
