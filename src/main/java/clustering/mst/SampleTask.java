package clustering.mst;

import clustering.DataVector;

import java.util.Random;

/**
 * Can be launched as a Thread to compute a set of mst variables for
 * a FDR cutoff value
 * 
 *
 */
public final class SampleTask implements Runnable {
	private int startIndex, endIndex;
	private DataVector[] samplePoints;
	private Random random;
	private double maxX, minX, maxY, minY;
	private MSTCluster owner;
	
	/**
	 * Creates a new SampleTask for a given range of iterations to compute
	 * @param owner The parent launcher contextual information
	 * @param startIndex Where to start looping
	 * @param endIndex Where to finish looping
	 * @param parsedInput The set of points that we'll be randomly mapping
	 * @param maxX Highest x value
	 * @param maxY Highest y value
	 * @param maxZ Highest z value
	 * @param minX Lowest x value
	 * @param minY Lowest y value
	 * @param minZ Lowest z value
	 * @param avgZ The average z value
	 */
	public SampleTask(MSTCluster owner, int startIndex, int endIndex, DataVector[] parsedInput, 
			double maxX, double maxY, double maxZ, 
			double minX, double minY, double minZ, double avgZ) {
		this.owner = owner;
		this.random = new Random();
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.samplePoints = parsedInput;
		this.maxX = maxX;
		this.maxY = maxY;
		this.minX = minX;
		this.minY = minY;
	}
	
	/** Runs the MST computations **/
	public final void run() {
		// Only the x and y range are used; z ranges and the z average passed to the constructor
		// are not stored.
		double totalArea = (maxX - minX) * (maxY - minY);
		double pointsPerMeterSquare = samplePoints.length / totalArea;
		double scalingFactor = (maxX - minX) / (maxY - minY); // ratio of the x extent to the y extent
		double xStdDev, yStdDev;
		// Chosen so that xStdDev/yStdDev equals the x/y extent ratio and their product is 1000
		// divided by point density.
		xStdDev = Math.sqrt((1000 / pointsPerMeterSquare) / (1/scalingFactor));
		yStdDev = (1000 / pointsPerMeterSquare) / xStdDev;
		for (int i = startIndex; i < endIndex; i++) {
			owner.progressBar.setValue((int)((100.0 * owner.progress++)/owner.iterations));
			DataVector[] b = new DataVector[Math.min(1000, samplePoints.length)];
			for (int j = 0; j < b.length; j++) {
				double[] doubles = new double[3];
				if (owner.gaussian) {// Gaussian sampling
					// A sample of fewer than 1000 points is scaled by the full extent; a sample of
					// 1000 by the standard deviations that keep the data's density.
					doubles[0] = random.nextGaussian() * (b.length < 1000 ? (maxX - minX) : xStdDev);
					doubles[1] = random.nextGaussian() * (b.length < 1000 ? (maxY - minY) : yStdDev);
					doubles[2] = 0;
				}// if
				else {
					doubles[0] = random.nextDouble() * (maxX - minX);
					doubles[1] = random.nextDouble() * (maxY - minY);
					doubles[2] = 0;
				}
				b[j] = new DataVector(doubles);
			}// for(creating new vectors)
			double[][] mst = owner.computeMst(b);
			double[] weights = MSTCluster.extractWeights(mst);
			for (int k = 0; k < mst.length; k++) {
				// Writes into row i of the shared array; rows must exist for every i below
				// endIndex.
				owner.referenceValues[i][k] = weights[k];
			}// for
		}// for
	}// run
}// SampleTask
