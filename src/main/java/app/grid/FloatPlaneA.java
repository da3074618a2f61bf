/*
 * Stores one row of floats addressed by 1-based row and column indices, which get and set shift
 * down by one, so only row 1 and columns 1 to endCol are in range.
 */
package app.grid;

public final class FloatPlaneA {

    private float matrix[][]; private int startRow;
    private int startCol;

    public FloatPlaneA(GridSolver parent, int startRow, int startCol, int endRow, int endCol) {
    
    	matrix = new float[1][endCol];
    	this.startRow = 1;
    	this.startCol = 1;
    }
    
    public final float get(int row, int col) {

    	row -= startRow;
    	col -= startCol;
    	return matrix[row][col];
    }

    public final void set(int row, int col, float value) {

    	row -= startRow;
    	col -= startCol;
    	matrix[row][col] = value;
    }

}
