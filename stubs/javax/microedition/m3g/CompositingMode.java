/*
 * Stand-in for the phone's Mobile 3D Graphics API (JSR-184), which no registry serves. It keeps
 * the scene graph and loads models, but draws no 3D.
 */
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
	public static final int ALPHA = 64;

	int blending = 68;

	public void setBlending(int mode) {
		blending = mode;
	}
}
