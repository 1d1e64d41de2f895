/*
 * Stand-in for the phone's Mobile 3D Graphics API (JSR-184), which no registry serves. It keeps
 * the scene graph and loads models, but draws no 3D.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
	private final Vector children = new Vector();

	/** A node has at most one parent, so a node that has one must be removed from it first. */
	public void addChild(Node child) {
		if (child == null)
			throw new NullPointerException();
		// Unlike M3G, this stub does not refuse an ancestor of this.
		if (child == this || child instanceof World || child.parent != null)
			throw new IllegalArgumentException();
		children.addElement(child);
		child.parent = this;
	}

	public void removeChild(Node child) {
		if (child != null && child.parent == this) {
			children.removeElement(child);
			child.parent = null;
		}
	}

	public Object3D find(int userID) {
		Object3D found = super.find(userID);
		for (int i = 0; found == null && i < children.size(); i++)
			found = ((Object3D) children.elementAt(i)).find(userID);
		return found;
	}
}
