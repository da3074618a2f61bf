/*
 * Holds size points, each slot filled with a fresh zeroed Point so none is null.
 */
package app.grid;

public final class PointRing {

    public Point nodes[] = null;

    public PointRing(GridSolver parent, int size) {

    	nodes = new Point[size]; for (int i = 0;i < size;i++) { nodes[i] = new Point(); }
    }
}
