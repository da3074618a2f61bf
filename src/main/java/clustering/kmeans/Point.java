/*
 * Stores a row's features without its id column, together with a label, its cluster and the
 * Euclidean distance last measured to a centroid.
 */
package clustering.kmeans;

final class Point {
  private double[] coords;
  private String label;
  private Cluster cluster;
  private double distance;
  
  /**
   * Creates a new <code>Point</code> instance.
   */
  public Point (double[] c, String s) {
    // Column 0 is dropped, so a row of length 1 gives an empty point.
    coords = new double[c.length - 1];
    
    for (int i=1;i<c.length;i++)
      coords[i - 1] = c[i];

    label = s;
    cluster = null;
  }
  
  /**
   * The distance is computed at once, so the cluster's centroid must already be set.
   */
  public final void setCluster (Cluster c) {
    cluster = c;
    computeDistance ();
  }
  
  public final void computeDistance () {
    double x = 0;
    int i;
    
    for (i=0;i<coords.length;i++)   
      x += Math.pow (coords[i] - cluster.getCentroid ().getCoord (i), 2);
  
    distance = Math.sqrt (x);
  }
  
  public final double distanceTo (Centroid c) {
    double x = 0;
    int i;
    
    for (i=0;i<coords.length;i++)   
      x += Math.pow (coords[i] - c.getCoord (i), 2);
  
    // Overwrites the stored distance, so getDistance afterwards returns this value rather than the
    // distance to the point's own centroid.
    distance = Math.sqrt (x);
    
    return distance;
  }  
  
  public final double getCoord (int i) {
    return coords[i];
  }
  
  public final double getDistance () {
    return distance;
  }

  public final String getLabel () {
    return label;
  }

}
