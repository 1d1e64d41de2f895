/*
 * Stand-in for the phone's Mobile 3D Graphics API (JSR-184), which no registry serves. It keeps
 * the scene graph and loads models, but draws no 3D.
 */
package javax.microedition.m3g;

public class Light extends Node {
	public static final int AMBIENT = 128;

	int color = 0xFFFFFF;
	float intensity = 1;
	int mode = 129;

	public void setColor(int RGB) {
		color = RGB;
	}

	public void setIntensity(float intensity) {
		this.intensity = intensity;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}
}
