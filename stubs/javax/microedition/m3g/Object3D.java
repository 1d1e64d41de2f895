/*
 * Stand-in for the phone's Mobile 3D Graphics API (JSR-184), which no registry serves. It keeps
 * the scene graph and loads models, but draws no 3D.
 */
package javax.microedition.m3g;

public abstract class Object3D {
	int userID;

	/** Returns this object, or an object reachable from it, whose user ID is userID. */
	public Object3D find(int userID) {
		// This checks only this object, unlike the real find, which also searches the objects this
		// one references.
		return this.userID == userID ? this : null;
	}
}
