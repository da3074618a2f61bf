/*
 * Scores a clustering against reference classes. The constructor turns each cluster member into
 * its reference class id, read from the first comma field of that member's data-row name. Each
 * scoring method then rebuilds a clusters-by-classes count table from those ids and derives either
 * the weighted F-measure with precision and recall, normalized mutual information, or the adjusted
 * Rand index. Class ids are 1-based and must not exceed the number of reference classes, since id
 * k is counted in column k-1.
 */
package clustering;

import java.util.ArrayList;
import launch.ChartSettings;

public final class ClusterMetrics {

	/**
	 * Indexed by class id minus one; only the size of each list is read, as that class's member
	 * count.
	 */
	private ArrayList[] referenceClasses;
	/**
	 * One list per cluster, holding a one-element array with each member's class id.
	 */
	private ArrayList[] predictedClusters;
	private ArrayList[] clusterMembers;

	/**Creates scoring data for a clustering
	 * @param classes
	 * @param clusters
	 * @param chart*/
	public ClusterMetrics(final ArrayList[] classes, final Cluster[] clusters, final ChartSettings chart) {
		
		this.referenceClasses = classes;

		predictedClusters = new ArrayList[clusters.length];
		clusterMembers = new ArrayList[clusters.length];
		
		for (int i = 0; i < clusters.length; i++) {
			predictedClusters[i] = new ArrayList();
			// clusterMembers shares each cluster's own members list.
			clusterMembers[i] = clusters[i].members;

			for (int ii = 0; ii < clusters[i].members.size(); ii++) {
			
				double[] ar = new double[1];
				
				// A member whose data row is named "2,x" is recorded as class 2.
				ar[0] = Integer.valueOf(
						chart.dataRows[Integer.valueOf(clusters[i].members.get(ii).toString())].getName().split(",")[0]).intValue();
				predictedClusters[i].add(ar);
			}	
		}		
	}//end method
	
	/**Computes the class-size weighted F-measure, precision and recall
	 * @return*/
	public final double[] computeFScores() {

		double totalF = 0.0, totalPrecision = 0.0, totalRecall = 0.0;
		int memberCount = 0;
		int[][] counts = new int[predictedClusters.length][referenceClasses.length];
		
		for (int i = 0; i < predictedClusters.length; i++){
			for (int ii = 0; ii < predictedClusters[i].size(); ii++) {
				memberCount++;
				double[] ar = (double[]) predictedClusters[i].get(ii);
				// memberCount ends as the total over all clusters and serves as N in every score.
				counts[i][(int) ar[0] - 1]++;
			}
		}
		
		for (int global = 0; global < referenceClasses.length; global++) {
			double maxF = 0.0, thisPrecision = 0.0, thisRecall = 0.0;
		
			for (int local = 0; local < predictedClusters.length; local++) {
				
				// Empty clusters are skipped so no size of zero is divided by. A cluster sharing
				// no members with the class gives precision and recall of 0 and an fScore of NaN,
				// which never passes the greater-than test below.
				if (predictedClusters[local].size() != 0) {
					
					double precision = (double) counts[local][global]	/ predictedClusters[local].size();
					double recall = (double) counts[local][global] / referenceClasses[global].size();
					double fScore = ( (precision * 2) * recall) / (precision + recall);
				
					if (fScore > maxF) {
						//find highest match for each class
						maxF = fScore;
						thisPrecision = precision;
						thisRecall = recall;
					}			
				}
			}
			//weight by class size
			totalF += ((double) referenceClasses[global].size() / memberCount) * maxF;
			totalPrecision += ((double) referenceClasses[global].size() / memberCount) * thisPrecision;
			totalRecall += ((double) referenceClasses[global].size() / memberCount) * thisRecall;
		}
		
		double[] scores = {totalF, totalPrecision, totalRecall};
		
		return scores;
	}
	
	/**computes normalized mutual information*/
	public final double computeNmi() {

		int memberCount = 0;
		int[][] counts = new int[predictedClusters.length][referenceClasses.length];
		
		for (int i = 0; i < predictedClusters.length; i++) {
			for (int ii = 0; ii < predictedClusters[i].size(); ii++) {
				memberCount++;
				double[] ar = (double[]) predictedClusters[i].get(ii);
				counts[i][(int) ar[0] - 1]++;
			}
		}
		
		double mi = 0.0, entClass = 0.0, entGroup = 0.0;
	
		for (int i = 0; i < predictedClusters.length; i++) {
	
			if (predictedClusters[i].size() != 0) {
	
				for (int ii = 0; ii < referenceClasses.length; ii++) {

					double nu = (double) counts[i][ii] * memberCount;
					double de = (double) referenceClasses[ii].size() * predictedClusters[i].size();
					double rat = nu / de;
					// Adds n_ij * log2(n_ij * N / (n_j * n_i)), which is mutual information times
					// N. A zero count gives 0 times negative infinity, i.e. NaN, which the check
					// below turns into 0.
					double thisMi = counts[i][ii] * (Math.log(rat) / Math.log(2));

					if (Double.isNaN(thisMi)) {
						thisMi = 0.0;
					}

					mi += thisMi;
				}
			}
		}
		
		for (int i = 0; i < referenceClasses.length; i++) {
			double nu = referenceClasses[i].size();
			double de = memberCount;
			double rat = nu / de;
			// rat is at most 1, so each term is zero or negative and both entropy sums come out
			// negative and scaled by N like mi. Their product is positive and the N factors cancel
			// in the ratio.
			double thisE = nu * (Math.log(rat) / Math.log(2));
			entClass += thisE;
		}
		
		for (int i = 0; i < predictedClusters.length; i++) {
			if (predictedClusters[i].size() != 0) {
				double nu = predictedClusters[i].size();
				double de = memberCount;
				double rat = nu / de;
				double thisE = nu * (Math.log(rat) / Math.log(2));
				entGroup += thisE;
			}
		}
			
		double de = Math.sqrt(entClass * entGroup);
		double rat = (mi / de);
		
		return rat;
	}
	
	/**computes adjusted rand index*/
	public final double computeAdjustedRand() {
		
		int memberCount = 0;
		int[][] counts = new int[predictedClusters.length][referenceClasses.length];
		
		for (int i = 0; i < predictedClusters.length; i++) {
			for (int ii = 0; ii < predictedClusters[i].size(); ii++) {
				memberCount++;
				double[] ar = (double[]) predictedClusters[i].get(ii);
				counts[i][(int) ar[0] - 1]++;
			}
		}
		
		int sharedPairs = 0, clusterPairs = 0, classPairs = 0;
		// The division is integer, so with memberCount of 1 or less this is 1/0 = Infinity.
		double rat = Math.pow(
				((memberCount) * (memberCount - 1)) / 2,	-1);

		for (int i = 0; i < predictedClusters.length; i++) {
			int nu = predictedClusters[i].size() * (predictedClusters[i].size() - 1);
			clusterPairs += nu / 2;
		}
		
		for (int i = 0; i < referenceClasses.length; i++) {
			int nu = referenceClasses[i].size() * (referenceClasses[i].size() - 1);
			classPairs += nu / 2;
		}
			
		for (int i = 0; i < predictedClusters.length; i++) {
			for (int ii = 0; ii < referenceClasses.length; ii++) {
				int nu = counts[i][ii] * (counts[i][ii] - 1);
				sharedPairs += nu / 2;
			}
		}
		
		// Four members in one cluster with two classes of 2 give clusterPairs 6, classPairs 2,
		// sharedPairs 2 and rat 1/6. The expected term is therefore 2, so ari = (2-2)/(4-2) = 0.
		double ari = (sharedPairs - (((double) clusterPairs * classPairs) * rat))	/ ((0.5 * (clusterPairs + classPairs)) - (((double) clusterPairs * classPairs) * rat));
		
		return ari;
	}
}//end class
