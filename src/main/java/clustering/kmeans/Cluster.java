/*
 * Groups points under one centroid and keeps totalDistance as the sum of the points' stored
 * distances, recomputed after each add or remove.
 */
package clustering.kmeans;

import java.util.Vector;

final class Cluster {
  private Centroid centroid = null;
  private double totalDistance;
  private Vector points = new Vector();

  /**
   * Creates a new <code>Cluster</code> instance.
   */
  public Cluster (String s) {

  }
  
  public final void setCentroid (Centroid c) {
    centroid = c;
  }
  
  public final Centroid getCentroid () {
    return centroid;
  }

  /**
   * Setting the point's cluster computes its distance to this cluster's centroid, so setCentroid
   * must be called before any point is added.
   */
  public final void addPoint (Point p) {
    p.setCluster (this);
    points.addElement (p);
    updateCost ();
  }
  
  public final void removePoint (Point p) {
    points.removeElement (p);
    updateCost ();
  }
  
  public final int getPointCount () {
    return points.size ();
  }
  
  public final Point getPoint (int i) {
    return (Point) points.elementAt (i);
  }
  
  public final void updateCost () {
    int c = points.size ();
    int i;
    
    double d = 0;
    
    for (i=0;i<c;i++)
      d += ((Point) points.elementAt (i)).getDistance ();
    
    totalDistance = d;
  }
  
  /**
   * Returns the live internal vector, not a copy.
   */
  public final Vector getPoints () {
    return points;
  }
}
