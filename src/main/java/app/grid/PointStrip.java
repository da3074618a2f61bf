/*
 * Keeps an array of size points, each a fresh zeroed Point, so no slot is null.
 */
package app.grid;

public final class PointStrip {

    public Point nodes[] = null;

    public PointStrip(GridSolver parent, int size) {

    nodes = new Point[size];
    for (int i = 0;i < size;i++)
      nodes[i] = new Point();
    }
}
