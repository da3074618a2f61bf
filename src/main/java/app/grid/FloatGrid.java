/*
 * Holds a float array whose size is fixed at construction and which callers reach directly through
 * table.
 */
package app.grid;

//Fixed-size two-dimensional float table
public final class FloatGrid {
    
    public float table[][] = null;

    public FloatGrid(GridSolver parent, int dim1, int dim2) {	table = new float[dim1][dim2]; }
}
