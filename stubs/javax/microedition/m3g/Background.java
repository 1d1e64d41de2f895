/*
 * Stand-in for the phone's Mobile 3D Graphics API (JSR-184), which no registry serves. It keeps
 * the scene graph and loads models, but draws no 3D.
 */
package javax.microedition.m3g;

public class Background extends Object3D {
	int color;
	Image2D image;
	int cropX;
	int cropY;
	int cropWidth;
	int cropHeight;

	public void setColor(int ARGB) {
		color = ARGB;
	}

	/** Setting an image also sets the crop rectangle to the whole image. */
	public void setImage(Image2D image) {
		this.image = image;
		if (image != null)
			setCrop(0, 0, image.image.getWidth(), image.image.getHeight());
	}

	public void setCrop(int cropX, int cropY, int width, int height) {
		this.cropX = cropX;
		this.cropY = cropY;
		cropWidth = width;
		cropHeight = height;
	}
}
