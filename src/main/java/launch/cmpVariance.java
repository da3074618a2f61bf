package launch;

import clustering.Cluster;
import clustering.DataRow;
import clustering.Clustering;
import clustering.HierarchicalClusterer;

import java.io.File;

/**
 * Scores the clusters formed by each column of the input clusterings' vectors.
 */
@SuppressWarnings("unchecked")
public class cmpVariance {

	public static void main(String[] args) {
	    // The first argument names the clusterings whose vectors are scored column by column; the
	    // second names the comparison clusterings.
	    File in = new File(args[0]);
	    DataRow[] inputClusterings;
	    ChartSettings o;
	    int K=0;
	    Run landCProcess;
	    
	    /* set landC options */ 
	    landCProcess = new Run();
	    o = new ChartSettings();
	    o.parseArgs(args);
	    o.inputName=in.toString();
	    // Options are parsed once here only to read the input clusterings; each column below
	    // parses them afresh so earlier changes to inputName and rows do not carry over.
	    inputClusterings = landCProcess.loadData(o);
	    
	    /* score each column of the input vectors */
	    for (int i = 0; i < inputClusterings[0].getVector().length; i++) {
	      o = new ChartSettings();
	      o.parseArgs(args);
	      /* read the comparison clusterings from the second argument */
	      o.inputName=args[1];
	      DataRow[] compareClusterings = landCProcess.loadData(o);
	      o.dataRows  =inputClusterings;
	      /* convert column i of the clusterings to a cluster solution for scoring */
	      Clustering[] compress = new Clustering[1];
	      compress[0] = new Clustering();
	      int k = o.clusterCount;	    
	    
	      // Cluster labels in the vectors are 1-based: label cl goes to slot cl-1, so every label
	      // must lie in 1..clusterCount.
	      compress[0].clusters = new Cluster[k];
	      for (int j = 0; j < compress[0].clusters.length; j++)
	        compress[0].clusters[j] = new Cluster();
	    
	      // The loop bound comes from the comparison file but indexes the input clusterings, so
	      // there must be at least as many input clusterings as comparison ones.
	      for (int j = 0; j < compareClusterings.length; j++) {
	        // Clustering names must parse as integers or this throws NumberFormatException.
	        K = Integer.valueOf(inputClusterings[j].getName()).intValue();
	        int cl=(int)inputClusterings[j].getVector()[i];
	        compress[0].clusters[cl-1].keys.add(Integer.valueOf(cl));
	        compress[0].clusters[cl-1].members.add(Integer.valueOf(j));
	      }
	    
	      /* compute measure, save it but don't do anything else */
	      HierarchicalClusterer hClust = new HierarchicalClusterer(compress[0], o);
	      // Passing false computes the scores on the given clusters without rebuilding them.
	      hClust.computeScores(false);
	      System.out.println(compress[0].fMeasure+" "+compress[0].precision+" "+compress[0].recall+" "+compress[0].nmi+" "+compress[0].adjustedRandIndex);
	    }
	  }
}
