/*
 * Groups vectors by bottom-up hierarchical clustering: it starts with one cluster per vector and
 * keeps merging the two closest clusters, tracked in a shrinking distance matrix, until the
 * requested count remains. After each merge, distances to the merged cluster are recomputed by
 * single, complete, average or Ward linkage, as chosen by the linkage field. cluster() reads the
 * members of an existing Clustering, rebuilds vectors and levels, calls agglomerate(), then maps
 * the result back to the original member ids, keys and feature rows. main runs the same merging on
 * loaded data and prints scores. agglomerate() reads vectors, levels, level and clusterCount, so
 * these must all be set before it runs.
 */
package clustering.agglomerative;

import clustering.Cluster;
import clustering.Clustering;
import clustering.DataRow;
import clustering.HierarchicalClusterer;

import java.util.ArrayList;
import java.util.StringTokenizer;

import launch.ChartSettings;
import launch.Run;

public class agglomerative {
	private DataRow[] vectors;
	/**
	 * Each entry lists the clusters that exist after that many merges. A new level starts as a
	 * copy of the previous list, but the Cluster objects are shared, so merging into one also
	 * changes it in earlier levels.
	 */
	private ArrayList[] levels;
	private int clusterCount = 1;
	/**
	 * Index of the current level, advanced once per merge; it ends at vectors.length -
	 * clusterCount.
	 */
	private int level = 0;
	//1 (single) corresponds to minimum distance, 2 (complete) corresponds to maximum distance, 3 (average) corresponds to average distance
	//any other value corresponds to the change in total SSE (ward's)
	private int linkage = 1;
	
	/**
	 * Builds level 0 with one singleton cluster per vector index. levels gets n-(k-1) slots, one
	 * for the start and one per merge: for n=5 and k=2 there are 4 levels, filled by 3 merges. A
	 * clusterCount above n leaves no room for level 0, and construction throws.
	 */
	private agglomerative(DataRow[] vectors, int clusterCount, int linkage)
	{
		this.vectors = vectors;
		this.clusterCount = clusterCount;
		levels =  new ArrayList[vectors.length-(clusterCount-1)];
		for(int i = 0; i < levels.length; i++)levels[i] = new ArrayList();
		for(int i = 0; i < vectors.length; i++)
		{
			Cluster cluster = new Cluster();
			cluster.addVector(i);
			levels[0].add(cluster);
			
		}
		// the linkage argument is ignored; complete linkage is always used here
		this.linkage = 2;
	}
	/**
	 * Leaves every field at its default; cluster() sets vectors, levels, level, clusterCount and
	 * linkage before it merges.
	 */
	public agglomerative()
	{
		
	}
	public final Cluster[] cluster(Clustering clustering, int clusterCount,int linkage, boolean equalization)
	{
		ArrayList<DataRow> vectorsPoss = new ArrayList<DataRow>();
		// z maps a member id to the row index stored at position 0 of that member's vector, so the
		// member's row can be found in breakSims later.
		int z[] = new int[clustering.getSize()];
		// Each full row, index column included, is stored at the slot named by its own row index,
		// so rows may arrive in any cluster order.
		double[][] breakSims = new double[clustering.items.length][clustering.items[0].getValues().length+1];
		String[] keys = new String[clustering.getSize()];
		for(int k = 0; k < clustering.clusters.length;k++)
		{
			for(int b = 0; b < clustering.clusters[k].members.size(); b++)
			{
				String key = clustering.clusters[k].members.get(b).toString();
				double[]row = (double[])clustering.clusters[k].vectors.get(b);
				
				int index = (int) row[0];
				breakSims[index] = row;
				float[] tempVector = new float[row.length-1];
				// The index column is dropped here, so distances use only the features.
				for(int p = 1; p < row.length; p++)tempVector[p-1] = (float) row[p];
				z[Integer.valueOf(clustering.clusters[k].members.get(b).toString())] = index;
				// The DataRow is named by the member id, and agglomerate() copies that name into
				// members, which lets the result loop below look ids up in keys and z.
				vectorsPoss.add(new DataRow(tempVector, key));
			}
	
		}
		vectors = new DataRow[vectorsPoss.size()];
		for(int k = 0; k < vectorsPoss.size(); k++)
			vectors[k] = vectorsPoss.get(k);
		String[] breakSimIndeces = new String[clustering.getSize()];
		for(int k = 0; k < clustering.items.length; k++)
		{
			for(int b = 0; b < clustering.itemKeys[k].size(); b++)
			{
				int val = Integer.valueOf(clustering.itemValues[k].get(b).toString());
				breakSimIndeces[val] = String.valueOf(new StringTokenizer(clustering.itemKeys[k].get(b).toString(), ",").nextToken());	
				// keys is indexed by item value, so each member id gets its full key string.
				keys[val] = clustering.itemKeys[k].get(b).toString();
			}
		}
		//re-chop levels
		this.clusterCount = clusterCount;
		// The levels are rebuilt for this call, and merging starts again from level 0, where every
		// vector is its own singleton cluster.
		level = 0;
		// Sized as in the constructor: one level per merge plus level 0.
		levels =  new ArrayList[vectors.length-(clusterCount-1)];
		for(int i = 0; i < levels.length; i++)levels[i] = new ArrayList();
		for(int i = 0; i < vectors.length; i++)
		{
			Cluster cluster = new Cluster();
			cluster.addVector(i);
			levels[0].add(cluster);	
		}
		
		//now perform hierarchical clustering
		this.linkage = linkage;
		// The clusters returned here name their members by member id, not by position in vectors.
		Cluster[] result = agglomerate();
		for(int k = 0; k < result.length; k++)
		{
			ArrayList members = new ArrayList();
			ArrayList keyLabels = new ArrayList();
			ArrayList zVector = new ArrayList();
			ArrayList zindex = new ArrayList();
			for(int b = 0; b < result[k].members.size(); b++)
			{
				int index = Integer.valueOf(result[k].members.get(b).toString());
				members.add(index);
				keyLabels.add(keys[index]);
				double[] row = new double[breakSims[z[index]].length];
							
				// The copy starts at 1, so element 0, which held the row index in breakSims, stays
				// 0; the index itself is kept in zindex and stored as extras.
				for(int p = 1; p < breakSims[z[index]].length; p++)row[p] = breakSims[z[index]][p];
				zVector.add(row);
				zindex.add(z[index]);
			}
			// Each cluster is replaced by a new one built from feature rows, key labels and member
			// ids, all in the same member order.
			result[k] = new Cluster(zVector, keyLabels,members);
				
			result[k].extras = zindex;
		}
		// Every edgeUsed flag on the input clustering is cleared before returning.
		for(int k = 0; k < clustering.edgeUsed.length; k++)clustering.edgeUsed[k] = false;
		return result;
	}
	/**
	 * Loads data from the command-line settings, merges it with complete linkage into
	 * ch.clusterCount clusters, wraps them in a Clustering and prints F-measure, precision, recall
	 * and NMI.
	 */
	public static void main(String[] args) {
		ChartSettings ch = new ChartSettings();
		ch.parseArgs(args);
		ch.dataRows = new Run().loadData(ch);
		System.out.println(ch.dataRows.length+" "+ch.clusterCount);
		// agglomerate() records each member by its row's name, and computeScores reads members as
		// row indices, so the rows are handed over named by their index.
		DataRow[] indexed = new DataRow[ch.dataRows.length];
		for(int i = 0; i < indexed.length; i++)indexed[i] = new DataRow(ch.dataRows[i].getVector(), String.valueOf(i));
		agglomerative model = new agglomerative(indexed, ch.clusterCount,2);
		Cluster[] clusters = model.agglomerate();
		Clustering cl = new Clustering();
		cl.clusters = clusters;
		HierarchicalClusterer hClusterer = new HierarchicalClusterer(cl, ch);
		hClusterer.computeScores(false);
		System.out.println(cl.fMeasure+" "+cl.precision+" "+cl.recall+" "+cl.nmi);
		
	}
	/**
	 * Computes all pairwise distances once, then performs vectors.length - clusterCount merges.
	 * Each merge copies the current level forward, merges the closest pair there, and replaces the
	 * matrix with one a row and column smaller, so matrix index i always refers to position i of
	 * the current level list. Returns the final level's clusters, with keys and members filled
	 * from each vector's string form and name.
	 */
	private Cluster[] agglomerate()
	{
		float[][] distanceMatrix = new float[vectors.length][vectors.length];
		
		for(int r = 0; r < vectors.length; r++)
		{
			for(int c = r+1; c < vectors.length; c++)//grid it
			{
				// Only the upper triangle is read later, and it is mirrored to keep the matrix
				// symmetric; the diagonal stays 0 but is never scanned.
				distanceMatrix[r][c] = distanceMatrix[c][r] = euclideanDistance(vectors[r].getVector(),vectors[c].getVector());
			}
		}
		int length = vectors.length;
		
		// With 6 vectors and clusterCount 2 this runs for remaining 6, 5, 4 and 3, which is four
		// merges.
		for(int remaining = length; remaining > clusterCount; remaining--)//repeat untill number of clusters is reached
		{
			//find min
			float min = Float.MAX_VALUE;
			int minIndexR = 0;
			int minIndexC = 0;
			// Only c > r is scanned, so minIndexR < minIndexC; the strict comparison keeps the
			// first pair found when distances tie.
			for(int r = 0; r < distanceMatrix.length; r++)
			{
				for(int c = r+1; c < distanceMatrix.length; c++)
				{
					if(r != c && distanceMatrix[r][c] < min)//check the minimum distance
					{
						min = distanceMatrix[r][c];
						minIndexR = r;
						minIndexC = c;
					}
				}
			}
			//update distance matrix and levels
			for(int i = 0; i < levels[level].size(); i++)levels[level+1].add(levels[level].get(i));
			level++;
			// The cluster at the higher index is folded into the one at the lower index.
			Cluster cluster1 = (Cluster)levels[level].get(minIndexC);
			Cluster cluster2 = (Cluster)levels[level].get(minIndexR);
			for(int i = 0; i < cluster1.vectors.size(); i++)cluster2.addVector(cluster1.vectors.get(i));
			//levels[level][minIndexR] has all the vectors of cluster1
			levels[level].remove(minIndexR);
			levels[level].add(minIndexR, cluster2);
			levels[level].remove(minIndexC);
			//the merged cluster is now in levels[level] at index minIndexR, and the removed cluster is minIndexC
			//here is the matrix update
			
			float[][] matrix = new float[distanceMatrix.length-1][distanceMatrix.length-1];
			
			// r and c walk the old matrix while r2 and c2 walk the new one. Row minIndexC is
			// skipped by decrementing r2 before the loop increments it, and column minIndexC holds
			// c2 back the same way. With minIndexC = 2 in a 4x4 matrix, old row 3 becomes new row
			// 2.
			for(int r = 0, r2 = 0;r < distanceMatrix.length;r++,r2++)
			{
				for(int c = r+1, c2 = r2+1; c < distanceMatrix.length; c++,c2++)
				{
					if(r != c)
					{
						if(r == minIndexC)
						{
							r2--;break;
						}
						if(c == minIndexC)
						{
							c2--;
							continue;
						}
						// Cells with no merged index are copied across unchanged. Row and
						// column minIndexR get distances recomputed against the merged cluster.
						if(r != minIndexR && c != minIndexR)matrix[r2][c2] = matrix[c2][r2] = distanceMatrix[r][c];
						else
						{
							min = Float.MAX_VALUE;
							float max = Float.MIN_VALUE;
							float sim = 0;
							// levels[level] has already lost minIndexC, so r2 and c2 point at the
							// same clusters the new matrix describes.
							Cluster columnCluster= (Cluster)levels[level].get(c2); int columnMember = 0;
							Cluster rowCluster = (Cluster)levels[level].get(r2); int rowMember = 0;
							//euclidean already assigned... so do the other ones... single, complete, average
							if(this.linkage < 4)//single, complete or average
							{
								// One pass over all member pairs gives min, max and sum; for
								// average, the sum is divided by the pair count, which is 6 pairs
								// for clusters of 2 and 3 members.
								for(rowMember = 0; rowMember < rowCluster.vectors.size(); rowMember++)
								{
									for(columnMember = 0; columnMember < columnCluster.vectors.size(); columnMember++)
									{
										int vector1Index = Integer.valueOf(rowCluster.vectors.get(rowMember).toString());
										int vector2Index = Integer.valueOf(columnCluster.vectors.get(columnMember).toString());
										float distance = euclideanDistance(vectors[vector1Index].getVector(), vectors[vector2Index].getVector());
										if(min > distance)min = distance;
										if(max < distance)max = distance;
										sim +=distance;
									}
								}
								sim = sim/(rowCluster.vectors.size()*columnCluster.vectors.size());
							}
							if(this.linkage == 1)matrix[r2][c2] = matrix[c2][r2] =  min;//single
							else if(this.linkage == 2)matrix[r2][c2] = matrix[c2][r2] = max;//complete
							else if(this.linkage == 3)matrix[r2][c2] = matrix[c2][r2] = sim;//average
							else//ward's
							{
								// Ward cost is the SSE of the two clusters around their joint mean
								// minus each cluster's SSE around its own mean. In one dimension,
								// singletons at 0 and 2 each have SSE 0, and their joint mean 1
								// gives SSE 1+1 = 2, so the cost is 2.
								float wardsSSE_R_C = 0;//rowCluster & columnCluster
								float wardsSSE_K = 0;//rowCluster
								float wardsSSE_I = 0;//columnCluster
								float[] mK = new float[vectors[0].getVector().length];
								float[] mI = new float[vectors[0].getVector().length];
								float[] mRC = new float[vectors[0].getVector().length];
								for(rowMember = 0; rowMember< rowCluster.vectors.size(); rowMember++)
								{
									int vector1Index = Integer.valueOf(rowCluster.vectors.get(rowMember).toString());
									for(int p = 0; p < vectors[vector1Index].getVector().length; p++)
									{
										mK[p] += vectors[vector1Index].getVector()[p];
									}
								}
								for(columnMember = 0; columnMember < columnCluster.vectors.size(); columnMember++)
								{
									int vector1Index = Integer.valueOf(columnCluster.vectors.get(columnMember).toString());
									for(int p = 0; p < vectors[vector1Index].getVector().length; p++)
									{
										mI[p] += vectors[vector1Index].getVector()[p];
									}
								}
								
								// The joint mean must be taken from the raw sums before mK and mI
								// are turned into per-cluster means in the same pass.
								for(int p = 0; p < mRC.length; p++)
								{
									mRC[p] = (mK[p]+mI[p]);
									mRC[p] = mRC[p]/(rowCluster.vectors.size()+columnCluster.vectors.size());
									mK[p] = mK[p]/rowCluster.vectors.size();
									mI[p] = mI[p]/columnCluster.vectors.size();
								}
								for(rowMember = 0; rowMember< rowCluster.vectors.size(); rowMember++)
								{
									int vector1Index = Integer.valueOf(rowCluster.vectors.get(rowMember).toString());
									double s1 = 0, s2 = 0;
									for(int p = 0; p < vectors[vector1Index].getVector().length; p++)
									{
										s1 +=  Math.pow(vectors[vector1Index].getVector()[p]-mK[p], 2);
										s2 += Math.pow(vectors[vector1Index].getVector()[p]-mRC[p], 2);
									}
									wardsSSE_K +=s1;
									wardsSSE_R_C +=s2;
								}
								for(columnMember = 0; columnMember < columnCluster.vectors.size(); columnMember++)
								{
									int vector2Index = Integer.valueOf(columnCluster.vectors.get(columnMember).toString());
									double s1 = 0, s2 = 0;
									for(int p = 0; p < vectors[vector2Index].getVector().length; p++)
									{
										s1 += Math.pow(vectors[vector2Index].getVector()[p]-mI[p], 2);
										s2 += Math.pow(vectors[vector2Index].getVector()[p]-mRC[p], 2);
									}
									wardsSSE_I +=s1;
									wardsSSE_R_C +=s2;
								}
								matrix[r2][c2] = matrix[c2][r2] = wardsSSE_R_C-(wardsSSE_K+wardsSSE_I);//minimum change in total SSE
							}
							
						}
					}
				}
			}
			// The compacted matrix replaces the old one, so the next scan works on remaining-1
			// clusters.
			distanceMatrix = matrix;
			
		}
		// Once the loop ends, level equals vectors.length - clusterCount and that level holds
		// clusterCount clusters.
		Cluster[] clusters = new Cluster[this.levels[this.level].size()];
		for(int i = 0; i < this.levels[this.level].size(); i++)
		{
			Cluster cluster = (Cluster)this.levels[this.level].get(i);
			for(int j = 0; j < cluster.vectors.size(); j++)
			{
				// keys and members are appended to, so any entries a cluster already holds are
				// kept.
				cluster.keys.add((this.vectors[Integer.valueOf(cluster.vectors.get(j).toString())].toString()));
				cluster.members.add(this.vectors[Integer.valueOf(cluster.vectors.get(j).toString())].getName());
				
			}
			clusters[i] = cluster;
		}
		return clusters;
	}

	/**
	 * Sums over a's length, so b must be at least as long; squares accumulate in a float, and the
	 * square root is cast back to float.
	 */
	private static float euclideanDistance(float[] a, float[] b) {
		float result = 0;
		for(int i = 0; i < a.length; i++)
		{
			result += Math.pow(a[i]-b[i],2);
		}
		return (float)Math.sqrt(result);
	}

}
