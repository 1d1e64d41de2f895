/*
 * Stand-in for the phone's Mobile 3D Graphics API (JSR-184), which no registry serves. It keeps
 * the scene graph and loads models, but draws no 3D.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plain renderer: render clears the viewport to the World's background colour and draws its
 * background image, cropped, at the viewport's corner. No 3D is drawn.
 */
public class Graphics3D {
	private static Graphics3D instance;
	private Graphics target;
	private int viewportX;
	private int viewportY;
	private int viewportWidth;
	private int viewportHeight;

	public static Graphics3D getInstance() {
		if (instance == null)
			instance = new Graphics3D();
		return instance;
	}

	public void bindTarget(Object target) {
		// Binding again never throws here. M3G throws IllegalStateException while a target is
		// bound.
		this.target = (Graphics) target;
	}

	public void setViewport(int x, int y, int width, int height) {
		viewportX = x;
		viewportY = y;
		viewportWidth = width;
		viewportHeight = height;
	}

	public void render(World world) {
		Background background = world.background;
		target.setColor(background == null ? 0 : background.color & 0xFFFFFF);
		target.fillRect(viewportX, viewportY, viewportWidth, viewportHeight);
		if (background == null || background.image == null)
			return;
		Image image = background.image.image;
		int width = Math.min(background.cropWidth, image.getWidth() - background.cropX);
		int height = Math.min(background.cropHeight, image.getHeight() - background.cropY);
		if (width > 0 && height > 0)
			target.drawRegion(image, background.cropX, background.cropY, width, height, 0, viewportX,
					viewportY, Graphics.TOP | Graphics.LEFT);
	}

	public void releaseTarget() {
		target = null;
	}
}
