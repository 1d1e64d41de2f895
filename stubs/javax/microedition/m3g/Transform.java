/*
 * Stand-in for the phone's Mobile 3D Graphics API (JSR-184), which no registry serves. It keeps
 * the scene graph and loads models, but draws no 3D.
 */
package javax.microedition.m3g;

/** A 4x4 matrix, kept in row-major order. */
public class Transform {
	final float[] matrix = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };

	public void set(float[] matrix) {
		if (matrix.length < 16)
			throw new IllegalArgumentException();
		System.arraycopy(matrix, 0, this.matrix, 0, 16);
	}

	/** this = this * transform. */
	public void postMultiply(Transform transform) {
		float[] product = new float[16];
		for (int row = 0; row < 4; row++)
			for (int column = 0; column < 4; column++)
				for (int k = 0; k < 4; k++)
					product[row * 4 + column] += matrix[row * 4 + k] * transform.matrix[k * 4 + column];
		System.arraycopy(product, 0, matrix, 0, 16);
	}
}
