/*
 * Stand-in for the phone's Mobile 3D Graphics API (JSR-184), which no registry serves. It keeps
 * the scene graph and loads models, but draws no 3D.
 */
package javax.microedition.m3g;

/**
 * Keeps the four parts that are applied as T R S M: translation, orientation (a unit quaternion
 * x, y, z, w), scale, and the general matrix M.
 */
public abstract class Transformable extends Object3D {
	private final float[] translation = new float[3];
	private final float[] orientation = { 0, 0, 0, 1 };
	private final float[] scale = { 1, 1, 1 };
	private final Transform transform = new Transform();

	public void setTranslation(float tx, float ty, float tz) {
		translation[0] = tx;
		translation[1] = ty;
		translation[2] = tz;
	}

	public void translate(float tx, float ty, float tz) {
		setTranslation(translation[0] + tx, translation[1] + ty, translation[2] + tz);
	}

	public void getTranslation(float[] xyz) {
		System.arraycopy(translation, 0, xyz, 0, 3);
	}

	public void setOrientation(float angle, float ax, float ay, float az) {
		System.arraycopy(quaternion(angle, ax, ay, az), 0, orientation, 0, 4);
	}

	/** Multiplies the rotation by angle degrees about the axis on the right of the orientation. */
	public void postRotate(float angle, float ax, float ay, float az) {
		float[] q = orientation;
		float[] r = quaternion(angle, ax, ay, az);
		float x = q[3] * r[0] + q[0] * r[3] + q[1] * r[2] - q[2] * r[1];
		float y = q[3] * r[1] - q[0] * r[2] + q[1] * r[3] + q[2] * r[0];
		float z = q[3] * r[2] + q[0] * r[1] - q[1] * r[0] + q[2] * r[3];
		float w = q[3] * r[3] - q[0] * r[0] - q[1] * r[1] - q[2] * r[2];
		float length = (float) Math.sqrt(x * x + y * y + z * z + w * w);
		q[0] = x / length;
		q[1] = y / length;
		q[2] = z / length;
		q[3] = w / length;
	}

	/** Gives the angle in degrees, then the axis. */
	public void getOrientation(float[] angleAxis) {
		float w = Math.max(-1, Math.min(1, orientation[3]));
		float sine = (float) Math.sqrt(1 - w * w);
		angleAxis[0] = (float) Math.toDegrees(2 * Math.acos(w));
		for (int i = 0; i < 3; i++)
			angleAxis[i + 1] = sine == 0 ? 0 : orientation[i] / sine;
	}

	public void setScale(float sx, float sy, float sz) {
		scale[0] = sx;
		scale[1] = sy;
		scale[2] = sz;
	}

	public void setTransform(Transform transform) {
		// There is no bottom-row check, whereas the real class throws IllegalArgumentException
		// when a Node gets a matrix whose bottom row is not 0 0 0 1.
		this.transform.set(transform == null ? new Transform().matrix : transform.matrix);
	}

	public void getTransform(Transform transform) {
		transform.set(this.transform.matrix);
	}

	private static float[] quaternion(float angle, float ax, float ay, float az) {
		float length = (float) Math.sqrt(ax * ax + ay * ay + az * az);
		if (angle == 0)
			return new float[] { 0, 0, 0, 1 };
		if (length == 0)
			throw new IllegalArgumentException();
		float sine = (float) Math.sin(Math.toRadians(angle) / 2) / length;
		return new float[] { ax * sine, ay * sine, az * sine, (float) Math.cos(Math.toRadians(angle) / 2) };
	}
}
