package clustering.mst;

import clustering.Clustering;
import clustering.DataVector;
import launch.ChartSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.StringTokenizer;

import javax.swing.JProgressBar;

/**
 * Computes the MST and FDR cutoff for a set of data vectors.
 * 
 *
 */
public class MSTCluster {
	/** Significance value for the FDR Expected value cutoff **/
	private double significance = .1;
	/** How many iterations to run in computing the FDR cutoff **/
	int iterations = 1;
	/** Whether to sample using the FDR methodology's random mapping (default) or using the gaussian method **/
	boolean gaussian = false;
	/** A matrix of the RGB colors for each node **/
	private int[][] colors;
	/** The cluster label for each node **/
	private int[] labels;
	/** The current set of vectors **/
	private float[][] points;
	/** The weight of each node **/
	private double[] weights;
	/** The progress bar updated while sampling **/
	JProgressBar progressBar;
	/** The cutoff values for the randomized assortations of vectors **/
	double[][] referenceValues;
	/** The edges in the MST **/
	private double[][] mstEdges;
	/** The current progress of executing FDR clustering **/
	int progress = 1;
	private boolean initialized = false;
	private Clustering result;
	private ChartSettings settings;
	
	public MSTCluster(boolean printOutput) {
	}
	
	/**
	 * Runs the MST clustering algorithm
	 * @param progressBar The progress bar to report progress on
	 * @param points A matrix of all the points to compute an MST over
	 * @param metadata A text description of the data to be included w/ the dendrogram
	 * @param significance The significance value to use when computing the FDR cutoff
	 * @param iterations The number of times to randomize the data points and run the MST
	 * 		in order to get a significance value of the FDR cutoff
	 * @param gaussian Ignored; the gaussian method is always used
	 * @param settings the chart settings of the clustering
	 */
	public final void setup(JProgressBar progressBar, float points[][], String metadata,
							double significance, int iterations, boolean gaussian,
							ChartSettings settings) {
		this.significance = significance;
		this.iterations = iterations;
		this.progressBar = progressBar;
		// The gaussian argument is overwritten here, so SampleTask always takes the Gaussian
		// branch.
		this.gaussian = true;
		this.settings = settings;
		// One reduced point per input point is allocated, but only the first ceil(n/4) slots get
		// filled; the rest stay at the origin.
		float[][] denPoints = new float[points.length][3];
		float[][] tempPoints = new float[4][3];
		
		this.points = points;
		// Rows are shared with the caller's arrays, not copied; only the outer array is new.
		float temp[][] = new float[this.points.length][3];
		for (int i = 0; i < temp.length; i++) {
			temp[i] = this.points[i];
		}
		this.points = temp;
		int j = 0, k = 0;
		// every group of 4 consecutive points is reduced to its center
		for (int i = 0; i < points.length; i++, k++) {
			if (k == 4) {
				// Each full group of four rows collapses to the midpoint of its bounding box, e.g.
				// x values 0,1,2,6 give 3.
				denPoints[j++] = centerOf(tempPoints); 
				tempPoints = new float[4][3];
				k = 0;
			}
			for (int m = 0; m < 3; m++) {
				tempPoints[k][m] = points[i][m];
			}				
		}
		// The last group is flushed after the loop; a partial group keeps zero rows, which pull
		// its box toward the origin.
		denPoints[j] = centerOf(tempPoints); 
		points = denPoints;
		// This call also fills the colors, labels and weights fields, so it must run before the
		// grouping loop below.
		String[][] parseMetaData = parseInput(metadata);

		ArrayList[] publicationLists = new ArrayList[points.length];
		int[][] temp_colors = new int[points.length][3];
		ArrayList[] temp_labels = new ArrayList[points.length];
		ArrayList[] temp_weights = new ArrayList[points.length];
		int numberOfRealParents = 0;
		for (int i = 0; i < parseMetaData.length; i++) {
			// The second metadata column is a parent index into the reduced points; it must be
			// below points.length or this throws.
			if (publicationLists[Integer.valueOf(parseMetaData[i][1])] == null) {
				publicationLists[Integer.valueOf(parseMetaData[i][1])] = new ArrayList(); 
				temp_labels[Integer.valueOf(parseMetaData[i][1])] = new ArrayList();
				temp_weights[Integer.valueOf(parseMetaData[i][1])] = new ArrayList();
				numberOfRealParents++;
			}// if
			publicationLists[Integer.valueOf(parseMetaData[i][1])].add(parseMetaData[i][0]);
			// When several entries share a parent, the color of the last one wins.
			temp_colors[Integer.valueOf(parseMetaData[i][1])] = colors[i];
			temp_labels[Integer.valueOf(parseMetaData[i][1])].add(Integer.valueOf(labels[i]));
			temp_weights[Integer.valueOf(parseMetaData[i][1])].add(Double.valueOf(weights[i]));
		}// for		
		
		ArrayList[] lists = new ArrayList[numberOfRealParents];
		ArrayList[] labels = new ArrayList[numberOfRealParents];
		ArrayList[] weights = new ArrayList[numberOfRealParents];
		colors = new int[numberOfRealParents][3];
		int count = 0;
		for (int i = 0; i < publicationLists.length; i++) {// compact the per-parent data, skipping unused parents
			if (publicationLists[i] != null) {
				lists[count] = publicationLists[i];
				colors[count] = temp_colors[i];
				labels[count] = temp_labels[i];
				weights[count] = temp_weights[i];
				count++;
			}// if
		}// for("recalculating" temp variables)
		
		DataVector[] dataVectors = new DataVector[numberOfRealParents];
		count = 0;
		// Walking parents in index order keeps dataVectors aligned with the compacted lists,
		// labels and colors.
		for (int i = 0; i < points.length; i++) {
			if (publicationLists[i] != null) {
				dataVectors[count++] = new DataVector(points[i]);
			}// if			
		}
		// The real MST is needed before findCutoff, which compares its weights against the
		// reference values.
		mstEdges = computeMst(dataVectors); // preliminary run
		// This blocks until all sampling threads have filled referenceValues.
		buildReference(dataVectors);
		double cutoff = findCutoff();
		result = new Clustering(dataVectors, mstEdges, lists, labels, this.points, cutoff, this.labels.length, this.settings);
	}// setup
	
	/**
	 * Given an array of float variables, computes the center of their
	 * space in 3D.
	 * @param points The points to compute the middle of
	 * @return The x,y,z centroid of the input points
	 */
	private static float[] centerOf(float points[][]) {
		// Only three coordinates are read, so each row needs at least three entries.
		float center[] = new float[points[0].length];
		float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE,
			minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
		for (int i = 0; i < points.length; i++) {
			if (points[i][0] > maxX) {
				maxX = points[i][0];
			}
			if (points[i][1] > maxY) {
				maxY = points[i][1];
			}
			if (points[i][2] > maxZ) {
				maxZ = points[i][2];
			}
			if (points[i][0] < minX) {
				minX = points[i][0];
			}
			if (points[i][1] < minY) {
				minY = points[i][1];
			}
			if (points[i][2] < minZ) {
				minZ = points[i][2];
			}
		}// for
		center[0] = (maxX + minX) / 2;
		center[1] = (maxY + minY) / 2;
		center[2] = (maxZ + minZ) / 2;
		return center;
	}
	
	/**
	 * Reads in the input data from the metadata text
	 * @param text A count line followed by one line per point
	 * @return The name and parent of each point
	 */
	private String[][] parseInput(String text) {
		BufferedReader reader;
		String storageLine;
		String[][] tempStorage = new String[1][1];
		int count = 0, firstLine = 0;
		
		try {
			reader = new BufferedReader(new StringReader(text));
			while ((storageLine = reader.readLine()) != null) {
				if (storageLine.length() == 0) {
					continue;
				}
				if (firstLine == 0) {
					firstLine++;
					// The first non-blank line gives the entry count; more lines than that
					// overflow the arrays.
					tempStorage = new String[Integer.valueOf(storageLine).intValue()][2]; 
					colors = new int[tempStorage.length][3];
					labels = new int[tempStorage.length];
					weights = new double[tempStorage.length];
				}// if
				else {
					// parse mainline into name,parent
					StringTokenizer stringTokens = new StringTokenizer(storageLine);
					// Each entry line has seven whitespace tokens: name, parent, three color
					// values, label and weight.
					tempStorage[count][0] = stringTokens.nextToken();// publication
					tempStorage[count][1] = stringTokens.nextToken();// parent
					
					colors[count][0] = Integer.valueOf(stringTokens.nextToken());
					colors[count][1] = Integer.valueOf(stringTokens.nextToken());
					colors[count][2] = Integer.valueOf(stringTokens.nextToken());
					
					labels[count] = Integer.valueOf(stringTokens.nextToken());
					weights[count++] = Double.valueOf(stringTokens.nextToken());
				}
			}
		}catch(IOException ioException) {
			
		}
		return tempStorage;
	}// parseInput
	
	/**
	 * Used only for testing the MST
	 * @param args 
	 */
	public static void main(String args[]) {
		DataVector v[] = new DataVector[5000];
		Random r = new Random();
		for (int i = 0; i < v.length; i++) {
			double[] doubles = new double[3];
			doubles[0] = r.nextDouble();
			doubles[1] = r.nextDouble();
			doubles[2] = r.nextDouble();
			v[i] = new DataVector(doubles);
		}
		
		new MSTCluster(false).computeMst(v);
	}
	
	/**
	 * Computes a MST for a given set of vectors
	 * @param v The vectors to compute a MST over
	 * @return The edges in the MST
	 */
	public final double[][] computeMst(DataVector[] v) {
		// A single vector gives zero edges; an empty array gives a negative size and throws.
		double[][] edges = new double[v.length-1][3];
		// This holds n-1 + (n-1)^2/2 slots, at least the n(n-1)/2 pairs; e.g. n=5 gives 4+8=12
		// slots for 10 pairs.
		float[] distances = new float[edges.length + (edges.length * edges.length)/2];
		// Vertex indices are stored as short, so more than 32767 vectors overflow them.
		short[][] vertices = new short[distances.length][2];
		int count = 0;
		for (int i = 0; i < v.length-1; i++) {
			for (int j = i+1; j < v.length; j++) {
				vertices[count][0] = (short)i;
				vertices[count++][1] = (short)j;
				double sum = 0;
				double[] X1 = v[i].getValues(), X2 = v[j].getValues();
				for (int k = 0; k < X1.length; k++) {
					sum += Math.pow(X1[k] - X2[k], 2);
				}
				distances[count-1] = (float)Math.sqrt(sum);
			}/* for */
		}/* for */

		/* Run the MST */
		KruskalState st = new KruskalState();
		int i, j, k, l, m;
		// One union node is made per distance slot, more than the vertex count, so every vertex
		// index is in range.
		st.nodes = new UnionNode[distances.length];
		st.edges = new Edge[distances.length];
		st.sortedIndex = new int[st.edges.length];
		st.pointCount = distances.length;
		st.edgeCount = distances.length;
		
		for (i = 0; i < st.pointCount; i++) {
			UnionNode n = new UnionNode();
			st.nodes[i] = n;
		}
	
		for (i = 0; i < st.edgeCount; i++) {
			Edge e = new Edge();
			e.from = vertices[i][0];
			e.to = vertices[i][1];
			e.weight = distances[i];
			st.edges[i] = e;
		}
	
		for (i = 0; i < st.edgeCount; i++) {
			st.edges[i].state = -1;
		}
	
		for (i = 0; i < st.edgeCount; i++) {
			st.sortedIndex[i] = i;
		}
	
		for (i = 0; i < st.edgeCount; i++) {
			st.edges[i].state = -1;
		}
		// Sorts indices by ascending weight so edges are taken lightest first, as Kruskal's method
		// needs.
		st.sortEdges (0, st.edgeCount - 1);
		for (i = 0; i < st.edgeCount; i++) {
			st.edges[i].state = -1;
		}
	
		for (i = 0; i < st.pointCount; i++) {
			st.nodes[i].component = i;
			st.nodes[i].first = i;
			st.nodes[i].next = -1;
		}
		st.processed = 0;
		st.mergeCount = 0;
		// Steps alternate: the default case marks the next edge as examined, then case 3 accepts
		// or rejects it.
		st.step = 2;
		while (st.processed < st.edgeCount) {
			k = st.step;
			switch (k) {
				case 3:
				{
					l = st.edges[st.sortedIndex[st.processed]].from;
					m = st.edges[st.sortedIndex[st.processed]].to;
						// Both ends already in one component means the edge would close a cycle,
						// so it is rejected.
						if (st.nodes[l].component == st.nodes[m].component) {
							st.edges[st.sortedIndex[st.processed++]].state = -2;
						} else {
								st.mergeCount++;
								st.edges[st.sortedIndex[st.processed++]].state = 2;
								// Walk to the tail of l's member list so m's list can be appended
								// to it.
								for (j = l; st.nodes[j].next >= 0; j = st.nodes[j].next
										);
								st.nodes[j].next = st.nodes[m].first;
								k = st.nodes[l].first;
								j = st.nodes[l].component;
								
								// Every member of m's old component is relabeled to l's component
								// and head.
								for (i = st.nodes[m].first; i >= 0; i = st.nodes[i].next
										) {
									st.nodes[i].first = k;
									st.nodes[i].component = j;
								}
							}
						st.step = 2;
					break;
				}
	
				default:
				{
					st.edges[st.sortedIndex[st.processed]].state = 1;
					st.step = 3;
					break;
				}
	
			}	
		}
		int count2 = 0;
		for (int x = 0; x < st.edges.length; x++) {
			// Accepted edges are collected in original index order, not weight order.
			if (st.edges[x].state == 2) {
				edges[count2][0] = st.edges[x].from;
				edges[count2][1] = st.edges[x].to;
				edges[count2++][2] = st.edges[x].weight;
			}// if
		}// for(edges)
		return edges;
	}
	
	/**
	 * Randomly maps points to 2D to see what kind of cutoff values we would get
	 * @param b The points to randomly map
	 */
	private void buildReference(DataVector[] b) {
		// Maxima start at 0, so inputs with all-negative coordinates give a max of 0.
		double maxX = 0;
		double maxY = 0;
		double maxZ = 0;
		double aveZ = 0;
		double minX = Double.MAX_VALUE;
		double minY = Double.MAX_VALUE;
		double minZ = Double.MAX_VALUE;
		
		// Each sample row holds one MST weight per edge, at most 1000 since samples cap at 1000
		// points.
		referenceValues = new double[iterations][Math.min(1000, b.length-1)];
		
		for (int i = 0; i < b.length; i++) {
			if (b[i].getValues()[0] > maxX) {
				maxX = b[i].getValues()[0];
			}
			if (b[i].getValues()[1] > maxY) {
				maxY = b[i].getValues()[1];
			}
			if (b[i].getValues()[2] > maxZ) {
				maxZ = b[i].getValues()[2];
			}
			if (b[i].getValues()[0] < minX) {
				minX = b[i].getValues()[0];
			}
			if (b[i].getValues()[1] < minY) {
				minY = b[i].getValues()[1];
			}
			if (b[i].getValues()[2] < minZ) {
				minZ = b[i].getValues()[2];
			}
			aveZ += b[i].getValues()[2];
		}// for
		aveZ /= b.length;

		progressBar.setStringPainted(true);

		// A single worker gets the whole iteration range 0 to iterations.
		Thread[] t = new Thread[1];
		for (int i = 0; i < t.length; i++) {
			t[i] = new Thread(new SampleTask(this, i*iterations/t.length, (i+1)*iterations/t.length, b,
					maxX, maxY, maxZ, minX, minY, minZ, aveZ));
			t[i].start();
		}
		try {
			for (int i = 0; i < t.length; i++) {
				t[i].join();
			}
		} catch(Exception e) {
			
		}
	}// buildReference
	
	/**
	 * Extracts the weights for a given mst computed on a set of vectors
	 * @param mst The MST that we want to extract the weights of
	 * @return An array containing all of the weights in the MSTCluster
	 */
	public static double[] extractWeights(double[][] mst) {
		double[] ret = new double[mst.length];
		for (int i = 0; i < mst.length; i++) {
			ret[i] = mst[i][2];
		}// for
		Arrays.sort(ret);
		return ret;
	}// extractWeights
	
	/**
	 * Finds the cutoff point from reference values
	 * @return The cutoff point
	 */
	private double findCutoff() {
		double retValue = 0;

		double[] weights = extractWeights(mstEdges);
		
		for (int i = 0; i < weights.length; i++) {
			int count = 0;
			for (int j = 0; j < referenceValues.length; j++) {
				for (int k = 0; k < referenceValues[j].length; k++) {
					if (referenceValues[j][k] <= weights[i]) {
						count++;
					}
				}/* for */
			}/* for */
			// Fraction of all reference weights that are at or below this real MST weight.
			double avg = (double)count/(referenceValues.length * referenceValues[0].length);
			// Returns the last weight before the fraction passed the significance, scaled by the
			// largest weight, so the result lies in 0..1.
			if (avg > significance) {//if more than significance of the reference data is less than the cluster threshold, then cluster cutoff point...
				return (retValue/weights[weights.length-1]);
			}// if
			else {
				retValue = weights[i];
			}
		}// for
		return (retValue/weights[weights.length-1]);
	}// findCutoff
	
	public final Clustering getResult() {
		return result;
	}// getResult
}// MSTCluster
