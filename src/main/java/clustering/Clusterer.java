package clustering;

import app.chart.Canvas;
import java.util.ArrayList;
import launch.ChartSettings;

/**
 * Combines several clusterings of the same rows into one consensus. Every cluster of every
 * clustering votes, row by row, for the reference cluster that its rows weigh most in; each row
 * then keeps the cluster with the most votes.
 */
public final class Clusterer {

	private ArrayList clusterings;
	private boolean useKeys, build;
	private int reference;
	private ChartSettings dataset;

	/**
	 * The status window is accepted but not stored.
	 * @param reference index, among the clusterings, of the one whose clusters are voted for
	 * @param build whether clusters are first built from each clustering's MST edges
	 */
	public Clusterer(ArrayList clusterings, boolean useKeys, int reference, boolean build, ChartSettings dataset, Canvas status) {
		this.clusterings = clusterings;
		this.useKeys = useKeys;
		this.reference = reference;
		this.build = build;
		this.dataset = dataset;
	}

	/**
	 * @return the consensus, one cluster for every reference cluster that won a row, its members
	 * the row indices; null when there is no clustering to combine
	 */
	public final Clustering combine() {
		// sequential mode stores placeholders in place of the runs it has already combined
		ArrayList runs = new ArrayList();
		for (int i = 0; i < clusterings.size(); i++) {
			// Entries that are not a Clustering are skipped, so reference below indexes this
			// filtered list, not clusterings.
			if (clusterings.get(i) instanceof Clustering) {
				runs.add(clusterings.get(i));
			}
		}
		if (runs.size() == 0) {
			return null;
		}

		for (int i = 0; i < runs.size(); i++) {
			Clustering c = (Clustering) runs.get(i);
			// a consensus has no edges, so its clusters are kept as they are
			if (build && c.edges != null) {
				HierarchicalClusterer hClust = new HierarchicalClusterer(c, dataset);
				hClust.buildClusters(useKeys);
				c.clusters = hClust.getClusters();
			}
			if (c.membershipMatrix == null) {
				c.buildMembership();
			}
		}

		double[][] referenceMatrix = ((Clustering) runs.get(reference)).membershipMatrix;
		double[][] votes = new double[referenceMatrix.length][];
		for (int row = 0; row < votes.length; row++) {
			// Cloned so that the votes added below leave the reference matrix, which gives the
			// weights, unchanged. The reference's own membership is the starting tally.
			votes[row] = referenceMatrix[row].clone();
		}

		for (int i = 0; i < runs.size(); i++) {
			if (i == reference) {
				continue;
			}
			Cluster[] clusters = ((Clustering) runs.get(i)).clusters;

			for (int k = 0; k < clusters.length; k++) {
				// the reference column that holds most of this cluster's rows
				double[] weights = new double[referenceMatrix[0].length];
				for (int m = 0; m < clusters[k].members.size(); m++) {
					int row = Integer.valueOf(clusters[k].members.get(m).toString());
					for (int col = 0; col < weights.length; col++) {
						weights[col] += referenceMatrix[row][col];
					}
				}
				// Ties go to the lowest column.
				int best = 0;
				for (int col = 1; col < weights.length; col++) {
					if (weights[col] > weights[best]) {
						best = col;
					}
				}
				for (int m = 0; m < clusters[k].members.size(); m++) {
					// Every member votes for the same column, whatever its own row weighs.
					votes[Integer.valueOf(clusters[k].members.get(m).toString())][best] += 1;
				}
			}
		}

		Clustering result = new Clustering(dataset);
		result.membershipMatrix = votes;
		result.hardenMembership();
		result.computeColumnCounts();

		ArrayList clusters = new ArrayList();
		// Empty columns make no cluster, so cluster indices close up: counted columns 0 and 2
		// become clusters 0 and 1.
		for (int col = 0; col < result.columnCounts.length; col++) {
			if (result.columnCounts[col] > 0) {
				Cluster cluster = new Cluster();
				for (int row = 0; row < votes.length; row++) {
					if (votes[row][col] > 0) {
						cluster.members.add(Integer.valueOf(row));
					}
				}
				clusters.add(cluster);
			}
		}
		result.clusters = (Cluster[]) clusters.toArray(new Cluster[clusters.size()]);
		return result;
	}
}
