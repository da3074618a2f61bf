package clustering.kmeans;

import clustering.Cluster;
import clustering.Clustering;
import clustering.DataRow;
import clustering.HierarchicalClusterer;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import launch.ChartSettings;

/**
 * Cluster a tab delimited file using K-Means.  The 0th column is assumed to be an integer id and only columns 1..N
 * are used for the clustering (the id is attached to the cluster to identify which vector it represents).  When reading
 * a file, the largest id is used as the number of clusters to create.  A "?" value is read as 0.
 * 
 * Expected file format:
 * 
 * 0	1.0	0.0	2.3	5.8	-0.2	-0.2	0.0	0.0	3.1	8.1	0.3	0.0	0.0	0.0	8.3	0.0
 */
public class runKMeans {
	private static boolean shuffle = true;
	private static double[] averages = new double[4];
	
	public static void main (String[] args) {
		int c;
		
		// Header for the F, P, R and NMI columns; the first argument is the input file path.
		System.out.println(args[0] + "\n\tF\tP\tR\tNMI");
		
		// Runs once with c = 0; the cluster count then comes from the largest id in the file.
		for (c=0;c<=0;c++) {
			ArrayList[] kClusters = loadAndCluster(args[0],args,true,c,shuffle);       // load and cluster
			
			// Scored as agglomerative.main scores: members index rows named by their id, which is
			// the row's class.
			ChartSettings o = new ChartSettings();
			ArrayList<DataRow> rows = new ArrayList<DataRow>();
			Clustering scored = new Clustering();
			scored.clusters = new Cluster[kClusters.length];
			for (int k=0;k<kClusters.length;k++) {
				scored.clusters[k] = new Cluster();
				for (int m=0;m<kClusters[k].size();m++) {
					scored.clusters[k].members.add(rows.size());
					rows.add(new DataRow(new float[0], String.valueOf((int)((double[]) kClusters[k].get(m))[0])));
				}
			}
			o.dataRows = rows.toArray(new DataRow[0]);
			new HierarchicalClusterer(scored, o).computeScores(false);
			double[] scores = {scored.fMeasure, scored.precision, scored.recall, scored.nmi};
			System.out.println(c + "\t" + scores[0] + "\t" + scores[1] + "\t" + scores[2] + "\t" + scores[3]);
			for (int s=0;s<4;s++)
				averages[s] += scores[s];
		}

		// c is now the number of passes, so the sums become means.
		System.out.println("\nave\t" + averages[0] / c + "\t" + averages[1] / c + "\t" + averages[2] / c + "\t" + averages[3] / c);
	}
	
	/**
	 * Cluster a given set of vectors and return a Cluster[].
	 * 
	 * @param data Set of clustered vectors.
	 * @param numClusters Number of clusters to create.
	 * 
	 * @return A Cluster[] whose extras field holds, for each member, the key of its original vector.
	 */
	public static Cluster[] clusterDataset(Clustering data,int numClusters,boolean normalize) {
		ArrayList v = new ArrayList();
		int[] id = new int[data.getSize ()];
		
		String[] list;
		// One extra slot per row holds the id in column 0, ahead of the features.
		double[][] vectors = new double[data.items.length][data.items[0].getValues().length + 1];  // +1 for the id
		String[] str = new String[data.getSize ()];

		for (int c=0;c<data.clusters.length;c++) {
			StringBuffer sb = new StringBuffer();
			
			for (int m=0;m<data.clusters[c].members.size();m++) {
				// Each line starts with the member index, followed by its features, tab separated,
				// in the format loadAndCluster parses.
				sb.append(Integer.valueOf(data.clusters[c].members.get(m).toString()));
				
				double[] d = (double[]) data.clusters[c].vectors.get(m);
				int key = (int)d[0];
				// Rows are stored by their id from column 0, so ids must be valid indexes into
				// items.
				vectors[key] = d;
				
				for (int f=1;f<d.length;f++) {
					sb.append("\t" + d[f]);
				}
				
				// Maps the member index used as the line key back to the vector's id.
				id[Integer.valueOf(data.clusters[c].members.get(m).toString())] = key;
				v.add(sb.toString());
				sb = new StringBuffer();
			}
		}
		
		String[] s = new String[data.getSize ()];
		
		for (int c=0;c<data.items.length;c++) {
			for (int m=0;m<data.itemKeys[c].size();m++) {
				int arrayIdx = Integer.valueOf(data.itemValues[c].get(m).toString());
				s[arrayIdx] = String.valueOf(new StringTokenizer(data.itemKeys[c].get(m).toString(),",").nextToken());
				str[arrayIdx] = data.itemKeys[c].get(m).toString();
			}
		}
		
		list = new String[v.size()];
		
		for (int c=0;c<list.length;c++) {
			list[c] = v.get(c).toString();
		}
		
		// Since usingFile is false, the first argument is ignored and the lines are parsed from
		// list.
		ArrayList[] kClusters = loadAndCluster(list[0],list,false,numClusters,shuffle); 
		Cluster[] res = new Cluster[kClusters.length];
		
		for (int c=0;c<kClusters.length;c++) {
			ArrayList<Integer> idList = new ArrayList<Integer>();
			ArrayList<String> strList = new ArrayList<String>();
			ArrayList<double[]> vecList = new ArrayList<double[]>();
			ArrayList<Integer> exList = new ArrayList<Integer>();
			
			for (int m=0;m<kClusters[c].size();m++) {
				double[] v2 = (double[]) kClusters[c].get(m);
				// Column 0 of the result is the member index written earlier, used to find the id
				// and string.
				int key = (int)v2[0];
				
				idList.add(key);
				strList.add(str[key]);

				// copy the vector's features; slot 0 is left at zero
				double[] tempV = new double[vectors[id[key]].length];
				
				for (int f=1;f<vectors[id[key]].length;f++) {
					tempV[f] = vectors[id[key]][f];
				}
				
				vecList.add(tempV);
				exList.add(id[key]);
			}
			
			res[c] = new Cluster(vecList,strList,idList);
			// The extras field holds each member's original vector key, in member order.
			res[c].extras = exList;
		}
		
		// All edgeUsed flags in the input are cleared before returning.
		for (int c=0;c<data.edgeUsed.length;c++) {
			data.edgeUsed[c] = false;
		}
		
		return res;
	}
	
	private static ArrayList[] loadAndCluster(String file,String[] fileContent,boolean usingFile,int clustersToCreate,boolean shuffle) {
		String line;          
		String[] tokens;        
		double[] tempDouble;
		int numberOfDimensions = 0,i;
		List<double[]> d = new ArrayList();
		double[][] data;
		
		int c = 0;
		
		if (usingFile) {
			try (BufferedReader reader = new BufferedReader (new FileReader (file))) {
		  
				while ((line = reader.readLine()) != null) {
					if (line.length() != 0) {
						tokens = line.split("\t");
		  
						// use the characters prior to the first tab as the class id (key)
						numberOfDimensions = tokens.length;                               
						tempDouble = new double[tokens.length];
						for (i=0;i<tempDouble.length;i++) {
							if (i == 0) {      
								// Ids must parse as integers; a non-integer id throws
								// NumberFormatException.
								tempDouble[i] = Integer.valueOf(tokens[i]);
								
								// When reading a file, the largest id becomes the number of
								// clusters to create.
								if (tempDouble[i] > c)
									c = (int)tempDouble[i];
							}
							else
								tempDouble[i] = tokens[i].equals("?") ? 0.0 : Double.valueOf(tokens[i]);
						}
						
						d.add(tempDouble);
					}      
				}
			}
			catch (IOException e0) {
				// A file that cannot be read ends the run; partial rows would be clustered as if whole.
				throw new UncheckedIOException(e0);
			}
		}
		else {  // using an existing string list of the vectors
			for (int l=0;l<fileContent.length;l++) {
				tokens = fileContent[l].split("\t");
			
				// use the characters prior to the first tab as the class id (key)
				numberOfDimensions = tokens.length;                               
				tempDouble = new double[tokens.length];
				for (i=0;i<tempDouble.length;i++) {
					if (i == 0)      
						tempDouble[i] = Integer.valueOf(tokens[i]);
					else
						tempDouble[i] = tokens[i].equals("?") ? 0.0 : Double.valueOf(tokens[i]);
				}

				d.add(tempDouble);
			}
			
			c = clustersToCreate;
		}
		
		// Rows are replaced by the parsed arrays below, so row lengths follow each line's token
		// count.
		data = new double[d.size()][numberOfDimensions];

		for (int l=0;l<d.size();l++)
			data[l] = d.get(l);
		
		return KMeans.cluster(data,c,shuffle);
	}

}
