/*
 * Mutable holder of x, y and bias floats, all starting at zero.
 */
package app.grid;

public final class Point {
    
    public float x, y, bias;

    public Point() { bias = 0.0f; y = 0.0f; x = 0.0f; }

}
