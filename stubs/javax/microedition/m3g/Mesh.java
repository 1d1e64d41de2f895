/*
 * Stand-in for the phone's Mobile 3D Graphics API (JSR-184), which no registry serves. It keeps
 * the scene graph and loads models, but draws no 3D.
 */
package javax.microedition.m3g;

public class Mesh extends Node {
	// One Appearance per submesh; the Loader makes meshes.
	Appearance[] appearances;

	/**
	 * There is no public constructor, unlike the real Mesh.
	 */
	Mesh() {
	}

	public Appearance getAppearance(int index) {
		return appearances[index];
	}

	public void setAppearance(int index, Appearance appearance) {
		appearances[index] = appearance;
	}

	public Object3D find(int userID) {
		Object3D found = super.find(userID);
		for (int i = 0; found == null && i < appearances.length; i++)
			if (appearances[i] != null)
				found = appearances[i].find(userID);
		return found;
	}
}
