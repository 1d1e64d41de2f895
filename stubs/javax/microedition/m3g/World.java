/*
 * Stand-in for the phone's Mobile 3D Graphics API (JSR-184), which no registry serves. It keeps
 * the scene graph and loads models, but draws no 3D.
 */
package javax.microedition.m3g;

public class World extends Group {
	Camera activeCamera;
	Background background;

	public void setActiveCamera(Camera camera) {
		if (camera == null)
			throw new NullPointerException();
		activeCamera = camera;
	}

	public void setBackground(Background background) {
		this.background = background;
	}
}
