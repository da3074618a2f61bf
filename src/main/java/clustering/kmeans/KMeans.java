/*
 * Runs k-means over rows whose column 0 is an id. cluster moves each id into a Point's label.
 * iterate seeds k centroids, deals the points out in turn, and then keeps moving points to nearer
 * centroids. cluster then rebuilds the rows with the id put back in slot 0. Centroids, clusters
 * and points refer to one another, so a centroid must be attached to its cluster before points
 * join that cluster.
 */
package clustering.kmeans;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;
import java.util.Vector;

public final class KMeans {
  private Cluster[] clusters;
  private int maxIterations = 1000;
  private Vector points = new Vector();
  
  /**
   * Creates a new <code>KMeans</code> instance.
   */
  
  public KMeans () {
  	
  }
  
  private KMeans (int k, int z, Vector p) {
    clusters = new Cluster[k];
    
    for (int i=0;i<k;i++)
      clusters[i] = new Cluster ("Cluster" + i);
    
    maxIterations = 1000;
    points = p;
  }

  public static ArrayList[] cluster(double[][] d, int k, boolean shuffle) {
    // Swaps d.length random pairs in place, so the caller's array is reordered as well.
    if (shuffle) {
      int i,j;
      double[] tempArray;
      Random random = new Random();
      
      for (i=0;i<d.length;i++) {
        j = random.nextInt(d.length);
        int l = random.nextInt(d.length);
        tempArray = d[j];
        d[j] = d[l];
        d[l] = tempArray;
      }
    }
    
    Vector p = new Vector();
    ArrayList[] ret;
    int i;
    
    for (i=0;i<d.length;i++)
      p.add(new Point(d[i],String.valueOf(d[i][0])));
    
    KMeans clusterer;
    
    clusterer = new KMeans(k,1000,p);
    // The dimension leaves out the id column, matching the coordinates each Point keeps.
    clusterer.iterate(d[0].length - 1);
    
    Vector[] a = clusterer.getClusterPoints();
    
    ret = new ArrayList[a.length];

    for (i=0;i<a.length;i++) {
      ret[i] = new ArrayList();
      
      Iterator iter = a[i].iterator();
      
      while (iter.hasNext()) {
        Point pt = (Point) iter.next();
        
        double[] tempD = new double[d[0].length];
        
        tempD[0] = Double.valueOf(pt.getLabel()).doubleValue();
        for (int j = 1; j < d[0].length; j++) {
          tempD[j] = pt.getCoord(j - 1);
        }
        
        ret[i].add(tempD);
      }
    }
    
    return ret;
  }

  
  private void iterate (int dimension) {
    double[] coords = new double[dimension];
    int i,j,k,z;
    
    for (i=1;i<=clusters.length;i++) {
      for (j=0;j<dimension;j++) {
        double maxValue, minValue;
        
        maxValue = ((Point) points.elementAt (0)).getCoord (j);
        
        for (k=0;k<points.size ();k++)
          maxValue = ((Point) points.elementAt (k)).getCoord (j) > maxValue ? ((Point) points.elementAt (k)).getCoord (j) : maxValue;
        
        // Seeds are spaced evenly along the diagonal of the bounding box. With min 0, max 10 and k
        // = 4, clusters 1 to 4 get 2, 4, 6 and 8. Centroid copies coords, so the same array is
        // reused for the next seed.
        coords[j] = minCoord(j) + (maxValue - minCoord(j)) / (clusters.length + 1) * i;
      }
      
      Centroid c = new Centroid (coords);
      
      clusters[i - 1].setCentroid (c);
      c.setCluster (clusters[i - 1]);
    }
    
    z = 0;
    
    // deal the points out to the clusters in turn until every point is placed
    placing:
    while (true) {
      for (j=0;j<clusters.length;j++) {
        // Point z goes to cluster z mod k. For example, seven points over three clusters give
        // sizes 3, 2 and 2.
        clusters[j].addPoint (((Point) points.elementAt (z)));
        
        z++;
        
        if (z >= points.size ())
          break placing;
      }
    }
    
    for (j=0;j<clusters.length;j++)
      clusters[j].getCentroid ().recomputeCentroid (); 
    
    // Always runs exactly maxIterations passes, with no early stop when no point moves.
    for (i=0;i<maxIterations;i++) {
      for (j=0;j<clusters.length;j++) {
        for (k=0;k<clusters[j].getPointCount ();k++) {
          double p = clusters[j].getPoint (k).getDistance ();
          Cluster put = null;
          boolean put_yes = false;
          
          for (z=0;z<clusters.length;z++) {
            // distanceTo also overwrites the point's stored distance, so p starts from the last
            // distance measured. Each strictly closer centroid then replaces p and becomes the
            // target.
            if (p > clusters[j].getPoint (k).distanceTo (clusters[z].getCentroid ())) {
              p = clusters[j].getPoint (k).distanceTo (clusters[z].getCentroid ());
              put = clusters[z];
              put_yes = true;
            }
          }
          
          if (put_yes) {
            put.addPoint (clusters[j].getPoint (k));
            clusters[j].removePoint (clusters[j].getPoint (k));

            // Every centroid is recomputed after a move, which also refreshes each member's
            // distance and each cluster's cost.
            for (z=0;z<clusters.length;z++)
              clusters[z].getCentroid ().recomputeCentroid ();
          }
        }
      }
    }
  }
  
  private Vector[] getClusterPoints() {
    Vector[] ret;
    int i;

    ret = new Vector[clusters.length];
    
    for (i=0;i<clusters.length;i++)
      ret[i] = clusters[i].getPoints();
    
    return ret;
  }
  
  private double minCoord(int dimension) {
    double min;
    
    min = ((Point)points.elementAt(0)).getCoord(dimension);
    
    for (int i=0;i<points.size ();i++)
      min = ((Point)points.elementAt(i)).getCoord(dimension) < min ? ((Point)points.elementAt(i)).getCoord(dimension) : min;
    
    return min;
  }
}
