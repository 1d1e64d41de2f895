/*
 * Stand-in for the phone's Mobile 3D Graphics API (JSR-184), which no registry serves. It keeps
 * the scene graph and loads models, but draws no 3D.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {
	public static final int RGB = 99;
	public static final int RGBA = 100;

	final int format;
	final Image image;

	/** image is an lcdui Image, whose pixels this Image2D shows. */
	public Image2D(int format, Object image) {
		if (image == null)
			throw new NullPointerException();
		this.format = format;
		// Keeps the Image itself, while M3G copies its pixels.
		this.image = (Image) image;
	}
}
