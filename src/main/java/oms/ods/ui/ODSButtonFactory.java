package oms.ods.ui;

import oms.ods.res.Res;

import org.eclipse.swt.graphics.Image;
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
}
