package oms.ods.res;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * The suite's images and colours. Each image is loaded once from the theme's drawable folder and
 * kept, so the same name always gives the same Image.
 */
public class Res {

	/**
	 * The theme: 0 by default, 1 when the system property ods.themeStyle says so.
	 */
	public static int themeStyle = Integer.getInteger("ods.themeStyle", 0);

	private static Display sDisplay;
	private static String sPath;
	private static final Map<String, Image> sImages = new HashMap<String, Image>();
	private static final Map<String, Color> sColors = new HashMap<String, Color>();
	private static final Map<String, RGB> COLOR_VALUES = new HashMap<String, RGB>();
	static {
		COLOR_VALUES.put("detailsBackgroundColor", new RGB(245, 248, 252));
		COLOR_VALUES.put("tableHeaderTop", new RGB(250, 250, 250));
		COLOR_VALUES.put("tableHeaderBottom", new RGB(214, 222, 232));
		COLOR_VALUES.put("tableHeaderVertical", new RGB(160, 170, 185));
	}

	public static void initial(Display display, String path) {
		sDisplay = display;
		sPath = path;
	}

	public static synchronized Image image(String name) {
		Image image = sImages.get(name);
		if (image == null) {
			image = new Image(sDisplay, sPath + name);
			sImages.put(name, image);
		}
		return image;
	}

	public static ImageDescriptor imageDescriptor(String name) {
		return ImageDescriptor.createFromImage(image(name));
	}

	public static synchronized Color getColor(String name) {
		Color color = sColors.get(name);
		if (color == null) {
			color = new Color(sDisplay, COLOR_VALUES.get(name));
			sColors.put(name, color);
		}
		return color;
	}
}
