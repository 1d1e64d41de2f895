/*
 * Stand-in for the phone's Mobile 3D Graphics API (JSR-184), which no registry serves. It keeps
 * the scene graph and loads models, but draws no 3D.
 */
package javax.microedition.m3g;

public class Texture2D extends Transformable {
	final Image2D image;

	public Texture2D(Image2D image) {
		// Image sizes are not checked, unlike the real class, which rejects sizes that are not
		// powers of two.
		if (image == null)
			throw new NullPointerException();
		this.image = image;
	}
}
