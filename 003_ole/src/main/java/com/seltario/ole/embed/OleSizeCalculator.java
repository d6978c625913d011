package com.seltario.ole.embed;

import java.util.Locale;

/**
 * Turns a size in pixels into the display size of a VML shape.
 */
public class OleSizeCalculator {

	/**
	 * The size of a picture of the given pixels at the given dots per inch, in points,
	 * as a VML style.
	 */
	public static String getDisplaySize(int width, int height, double dpi) {
		return String.format(Locale.ROOT, "width:%.2fpt;height:%.2fpt", width * 72 / dpi, height * 72 / dpi);
	}
}
