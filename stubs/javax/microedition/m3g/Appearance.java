/*
 * Stand-in for the phone's Mobile 3D Graphics API (JSR-184), which no registry serves. It keeps
 * the scene graph and loads models, but draws no 3D.
 */
package javax.microedition.m3g;

public class Appearance extends Object3D {
	CompositingMode compositingMode;
	private final Texture2D[] textures = new Texture2D[2];

	public void setTexture(int index, Texture2D texture) {
		textures[index] = texture;
	}

	public void setCompositingMode(CompositingMode compositingMode) {
		this.compositingMode = compositingMode;
	}
}
