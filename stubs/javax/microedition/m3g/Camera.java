/*
 * Stand-in for the phone's Mobile 3D Graphics API (JSR-184), which no registry serves. It keeps
 * the scene graph and loads models, but draws no 3D.
 */
package javax.microedition.m3g;

public class Camera extends Node {
	float fovy;
	float aspectRatio;
	float near;
	float far;

	public void setPerspective(float fovy, float aspectRatio, float near, float far) {
		this.fovy = fovy;
		this.aspectRatio = aspectRatio;
		this.near = near;
		this.far = far;
	}
}
