package clustering;

import java.util.ArrayList;
import launch.ChartSettings;

/**
 * Finds connected components in the input data set, following edges whose weight is within the threshold (or that are
 * set in the mask); the output is a partition representing connected components in the graph.
 */
public final class HierarchicalClusterer {

	// items reached while expanding the current component
	private ArrayList pending= new ArrayList();
	/**
	 * Edges are rows of (first item, second item, weight); item ids are stored as doubles and cast
	 * to int.
	 */
	private double[][] edges;
	private DataVector[] items;
	private ArrayList[] itemKeys, itemValues;
	private double threshold;
	private double maxWeight=0.0;
	private Cluster[] clusters;
	private ArrayList[] idLists;
	private boolean hasMask=false;
	private boolean[] mask, edgeUsed;
	private Clustering c;
	private ChartSettings dataset;
	
	/**Constructor
	 * @param c
	 * @param dataSetData*/
	public HierarchicalClusterer(Clustering c, ChartSettings dataSetData) {

		this.c = c;
		this.edges=c.edges;
		this.items=c.items;
		this.itemKeys=c.itemKeys;
		this.itemValues=c.itemValues;
		this.clusters=c.clusters;
		this.threshold = c.thresholdRatio;
		this.edgeUsed=c.edgeUsed; 
		this.dataset = dataSetData;
	}
	
	/**
	 * With a mask, threshold is 0, so only zero-weight edges or masked edges are followed;
	 * c.clusters and c are not kept, so computeScores would fail on this instance.
	 */
	public HierarchicalClusterer(Clustering c, boolean[] mask, ChartSettings dataSetData) {

		this.mask=mask;
		hasMask=true;
		this.edges=c.edges;
		this.items=c.items;
		this.itemKeys=c.itemKeys;
		this.itemValues=c.itemValues;
		this.threshold = 0.0;
		this.edgeUsed=c.edgeUsed; 
		this.dataset = dataSetData;
	}
	
	/** build clusters*/
	public final void buildClusters(boolean useKeys) { 

		boolean[] visited= new boolean[items.length];
		
		ArrayList vectors=new ArrayList(), keys=new ArrayList(), members=new ArrayList(), extras=new ArrayList();
		
		int i=0, largestHitId=0;
		
		// The threshold is relative: an edge joins items when its weight is at most threshold
		// times the largest weight.
		for(i=0;i<edges.length;i++) 
		if(edges[i][2]> maxWeight)
			maxWeight= edges[i][2]; 
			
		//expand from each unvisited item
		for (i = 0; i < items.length; i++) {

			if (!visited[i]) {

				pending.add(i);
				// pending gathers the component, each item once however many paths reach it.
				expand(i, -1); 
				ArrayList vector=new ArrayList(), key=new ArrayList(), values=new ArrayList(), extraVector= new ArrayList();

				for (int ii = 0; ii < pending.size(); ii++) {

					int index = Integer.valueOf(pending.get(ii).toString());

					if (!useKeys) {
						double[] tempRow= new double[items[index].values.length];
					
						for (int iii = 0; iii < tempRow.length; iii++) {
							tempRow[iii] = items[index].values[iii];
						}
						vector.add(tempRow);
						//add as many extra items as there are keys for that vector
					} else {

						for (int iv = 0; iv < itemKeys[index].size(); iv++) {
							double[] tmp= new double[items[index].values.length + 1];
							// With keys, each vector carries its item index in slot 0, then the
							// item's values.
							tmp[0] = index;

							for (int v = 1; v < tmp.length; v++) {
								tmp[v] = items[index].values[v - 1];
							}
							String[] s=itemKeys[index].get(iv).toString().split(",");
							
							if(dataset.hasLabels){
								int id=Integer.valueOf(s[0]);
								if(id> largestHitId)
									largestHitId=id;
							}
							vector.add(tmp);
							values.add(itemValues[index].get(iv).toString());
						}//end for
					}
					//flag for inclusion into a cluster
					visited[index] = true;
				}//end for

				extras.add(extraVector);
				//create a parent array (first item) storing all vectors, keys, and labels for each cluster
				vectors.add(vector);
				keys.add(key);
				members.add(values);
				// pending is shared across seeds, so it must be cleared before the next component.
				pending.clear();
			}//end if
		}//end for

		//create clusters for use in computing F-Measure
		clusters = new Cluster[vectors.size()];

		for (i = 0; i < clusters.length; i++) {
			clusters[i]= new Cluster((ArrayList) vectors.get(i), (ArrayList) keys.get(i), (ArrayList) members.get(i), (ArrayList) extras.get(i));

			if(dataset.hasLabels){
				
				// Reallocated for every cluster, so only the last cluster's ids survive; an id
				// equal to largestHitId indexes past the end only when the id is 0.
				idLists=new ArrayList[largestHitId];
				
				if(useKeys) 
					for (int ii = 0; ii < clusters[i].keys.size(); ii++) {
						
						String[] ar=clusters[i].keys.get(ii).toString().split(",");
						int id= Integer.valueOf(ar[0]);
						
						if(idLists[id-1]==null) 
							idLists[id-1]= new ArrayList();
						
						idLists[id-1].add(id);
					}
			}
		}
		//cleanup
		pending.clear();
	}

	/**expand a cluster out from a given seed
	 * @param root
	 * @param parent*/
	private boolean expand(int root, int parent) {
		
		// An item already in pending is not entered again, so a cycle among kept edges ends.
		for (int i = 0; i < edges.length; i++) {

			//if we're acting on an edge of this root, and we're not coming back out again
			if (((int) edges[i][0]==root && (int) edges[i][1]==parent) || ((int) edges[i][1]==root && (int) edges[i][0]==parent))
				continue;
						
			if (((int) edges[i][0]==root || (int) edges[i][1]==root)) {
				
				if (((int) edges[i][0]==root) && (edges[i][2]<=(threshold*maxWeight) || (hasMask && mask[i])) && !pending.contains((int) edges[i][1])) {
					pending.add((int) edges[i][1]);
					edgeUsed[i]=true;
					expand((int) edges[i][1], root);						
				}
				
				if (((int) edges[i][1]==root) && (edges[i][2]<=(threshold*maxWeight)|| (hasMask && mask[i])) && !pending.contains((int) edges[i][0])) {
					pending.add((int) edges[i][0]);
					edgeUsed[i]=true;
					expand((int) edges[i][0], root);			
				}
			}//end if
		}//end for
		
		return false;
	}

	/**computes F score, NMI and adjusted Rand index of the clusters against the reference classes*/
	public final void computeScores(boolean useReferenceMeta) {

		// Class ids are 1-based, so the largest id sets the number of reference classes.
		int largestHitId=0;

		for (int i = 0; i < clusters.length; i++){
			for (int ii = 0; ii < clusters[i].members.size(); ii++) {
				String thisLabel=dataset.dataRows[Integer.valueOf(clusters[i].members.get(ii).toString())].getName();
				String[] s=thisLabel.split(",");
				int id= Integer.valueOf(s[0]);
				
				if(id> largestHitId) 
					largestHitId=id;
			}
		}
		//load reference clusters
		idLists=new ArrayList[largestHitId];
		
		//loads reference class for holding all elements
		for (int i = 0; i < clusters.length; i++) {
			for (int ii = 0; ii < clusters[i].members.size(); ii++) {
				
				String thisLabel=dataset.dataRows[Integer.valueOf(clusters[i].members.get(ii).toString())].getName();
				
				String[] s=thisLabel.split(",");
			
				int id= Integer.valueOf(s[0]);
				
				// Classes never seen stay null and would throw in the metrics.
				if(idLists[id-1]==null) 
					idLists[id-1]= new ArrayList();
				
				idLists[id-1].add(id);
				
			}//end for
		}//end for
		
		// Reference lists are built from the same members, so every member belongs to exactly one
		// class.
		ClusterMetrics metrics= new ClusterMetrics(idLists, clusters, dataset);
		double[] fScore = metrics.computeFScores();
		double nmi = metrics.computeNmi();
		double adjustedRand=metrics.computeAdjustedRand();
		c.fMeasure = fScore[0];
		c.precision = fScore[1];
		c.recall = fScore[2];
		c.nmi= nmi;
		c.adjustedRandIndex=adjustedRand;
	}

	/**Returns cluster list
	 * @return*/
	public final Cluster[] getClusters() {
		return clusters;
	}

}//end
