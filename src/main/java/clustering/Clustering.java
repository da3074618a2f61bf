package clustering;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import launch.ChartSettings;

/**
 * class clustering, used to store calculation info for each cluster
 * 
 */
public final class Clustering implements Serializable {

	// for algorithm
	public DataVector[] items;
	public double[][] edges;
	public ArrayList[] itemKeys, itemValues;

	public String[] itemNames;
	public double[][] membershipMatrix;
	public double[] columnCounts;
	public double thresholdRatio;
	public Cluster[] clusters;
	public boolean[] edgeUsed;
	private int size = 0;
	private ChartSettings dataset;
	public double fMeasure = 0.0, precision = 0.0, recall = 0.0, nmi = 0.0,	adjustedRandIndex = 0.0;

	/**
	 * Clustering constructor
	 * 
	 * @param vectors
	 *            items
	 * @param edges
	 *            edges (first item, second item, weight)
	 * @param keys
	 * @param values
	 * @param itemWeights
	 * @param thresholdRatio
	 *            threshold ratio
	 * @param clusteringSize
	 * @param dataset
	 *            data set object
	 */
	public Clustering(final DataVector[] vectors, final double[][] edges,
			final ArrayList[] keys, final ArrayList[] values,
			final float[][] itemWeights, final double thresholdRatio,
			final int clusteringSize, final ChartSettings dataset) {

		this.items = vectors;
		this.edges = edges;
		this.itemKeys = keys;
		this.itemValues = values;
		this.thresholdRatio = thresholdRatio;
		edgeUsed = new boolean[edges.length];
		this.size = clusteringSize;
		this.dataset = dataset;
	}

	/**
	 * Clustering object constructor
	 * 
	 * @param vectors
	 *            data vectors
	 * @param keys
	 *            real item keys
	 * @param values
	 *            real item values
	 * @param dataSize
	 *            size
	 */
	public Clustering(final DataVector[] vectors, final ArrayList[] keys,
			final ArrayList[] values, final int dataSize) {
		this.items = vectors;
		this.itemKeys = keys;
		this.itemValues = values;
		this.size = dataSize;
	}

	public Clustering(final ChartSettings dataSetData) {
		this.dataset = dataSetData;
	}

	public Clustering() {
	}

	/**
	 * build cluster membership matrix
	 */
	public final void buildMembership() {

		int size = 0;
		
		// The matrix has one row per member in total, so each member key must be below that total
		// or the write throws.
		for (int i = 0; i < clusters.length; i++) {
			size += clusters[i].members.size();
		}

		// matrix to store item membership (items x clusters, 0 no 1 yes)
		membershipMatrix = new double[size][clusters.length];
		// name of each item
		itemNames = new String[size];

		// record each member's name and mark its cluster
		for (int cluster = 0; cluster < clusters.length; cluster++) {

			for (int item = 0; item < clusters[cluster].members.size(); item++) {

				int key = Integer.valueOf(clusters[cluster].members.get(item).toString());
				itemNames[key] = dataset.dataRows[key].toString();
				membershipMatrix[key][cluster] = 1;
			}
		}
	}

	/**
	 * compute column counts
	 */
	public final void computeColumnCounts() {

		// Throws if the matrix has no rows.
		columnCounts = new double[membershipMatrix[0].length];

		for (int col = 0; col < columnCounts.length; col++) {

			for (int row = 0; row < membershipMatrix.length; row++) {

				if (membershipMatrix[row][col] > 0) {
					// Counts the members of each cluster column; negative or zero entries are
					// ignored.
					columnCounts[col]+= (int) membershipMatrix[row][col];
				}
			}
		}
	}
	
	/**
	 * Hardens the membership matrix so that each item keeps only its
	 * strongest cluster
	 */
	public final void hardenMembership() {
		// for each row, find the max column, then set the
		// membership value for all other columns to 0
		for (int row = 0; row < membershipMatrix.length; row++) {

			double max = 0;
			int index = 0;

			for (int col = 0; col < membershipMatrix[row].length; col++) {

				// Using >= means that on ties the last column wins, and an all-zero row keeps
				// column of the last index with value 0.
				if (membershipMatrix[row][col] >= max) {
					max = membershipMatrix[row][col];
					index = col;
				}
			}
			
			for (int oldCol = 0; oldCol < membershipMatrix[row].length; oldCol++) {
				membershipMatrix[row][oldCol] = 0;
			}

			// keep only the max
			membershipMatrix[row][index] = max;
		}
	}
	
	/**sort edges by weight*/
	public final void sortEdgesByWeight() {
		//Sort the links by weight
		EdgeOrder[] order = new EdgeOrder[edges.length];
		
		for (int i = 0; i < order.length; i++) {
			order[i] = new EdgeOrder(this, edges[i]);
		}

		//orders using the EdgeOrder.compareTo() method of EdgeOrder
		Arrays.sort(order);

		for (int i = 0; i < order.length; i++) {
			edges[i] = order[i].edge;
		}
	}

	/**
	 * @return Returns the size.
	 */
	public final int getSize() {
		return size;
	}

}//end class
