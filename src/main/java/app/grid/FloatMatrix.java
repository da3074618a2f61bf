/*
 * Wraps a rows-by-cols float array that callers read and write directly through table.
 */
package app.grid;

public final class FloatMatrix {
    
    public float table[][] = null;

    public FloatMatrix(GridSolver parent, int rows, int cols) {	table = new float[rows][cols]; }

}
