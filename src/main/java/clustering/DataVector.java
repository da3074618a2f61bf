/*
 * Wraps a row of numbers as a double array. The int and float constructors copy into a new array,
 * while the double constructor keeps the caller's array itself.
 */
package clustering;

import java.io.Serializable;

/** DataVector, holding numeric data values. */
public final class DataVector implements Serializable {

	double[] values;
	
	public DataVector(final int[] ai) {
		values = new double[ai.length];

		for (int i = 0; i < values.length; i++) {
			values[i] = ai[i];
		}
	}

	public DataVector(final float[] ai) {
		values = new double[ai.length];

		for (int i = 0; i < values.length; i++) {
			values[i] = ai[i];
		}
	}

	public DataVector(final double[] a) {
		values = a;
	}

	public final double[] getValues() {
		return values;
	}
}//end class
