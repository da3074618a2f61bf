/*
 * Keeps a private copy of a cluster centre and moves it to the mean of its cluster's points, then
 * refreshes each point's distance and the cluster's total.
 */
package clustering.kmeans;

final class Centroid {
  private double[] coords;
  private Cluster cluster;
  
  /**
   * Creates a new <code>Centroid</code> instance.
   *
   */
  public Centroid (double[] c) {
    coords = new double[c.length];
    
    for (int i=0;i<c.length;i++)
      coords[i] = c[i];
  }
  
  /**
   * Requires setCluster first. The coordinates are replaced before distances are recomputed, so
   * every point is measured against the new mean.
   */
  public final void recomputeCentroid () {
    int c = cluster.getPointCount ();
    int i,j;
    double[] a;

    a = new double[coords.length];
    
    for (i=0;i<c;i++)
      for (j=0;j<coords.length;j++)
        a[j] += cluster.getPoint (i).getCoord (j);

    for (i=0;i<coords.length;i++)
      coords[i] = a[i] / c;

    for (i=0;i<coords.length;i++)
      a[i] = 0;
    
    for (i=0;i<c;i++)
      cluster.getPoint (i).computeDistance ();
    
    cluster.updateCost ();
  }

  public final void setCluster (Cluster c) {
  	cluster = c;
  }
  
  public final double getCoord (int i) {
  	return coords[i];
  }

}
