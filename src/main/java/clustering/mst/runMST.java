package clustering.mst;

import clustering.DataVector;
import launch.ChartSettings;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.JProgressBar;

/**
 * Simple MST test class -- accepts a set of points from a flat file and computes a MST clustering
 * 
 *
 */
public class runMST {
	/** The vectors in the dataset that we'd like to compute a MST over **/
	private DataVector[] points;
	/** The id of each point **/
	private int[] ids;
	
	public static void main (String[] input) {
		// Read in the file given
		ArrayList lines = new ArrayList();
		try (BufferedReader reader = new BufferedReader(new FileReader(input[0]))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.length() == 0) {
					continue;
				}
				lines.add(line);
			}// while
		}catch(IOException ioException) {
			// A file that cannot be read ends the run; partial points would be clustered as if whole.
			throw new UncheckedIOException(ioException);
		}// catch
		runMST runner = new runMST();
		// Parse the lines into separate vectors
		runner.points = new DataVector[lines.size()];
		runner.ids = new int[runner.points.length];
		for (int i = 0; i < runner.points.length; i++) {
			// Each input line is tab-separated: integer id, x, y.
			StringTokenizer values = new StringTokenizer(lines.get(i).toString(), "\t");
			runner.ids[i] = Integer.valueOf(values.nextToken());
			double[] vals = new double[3];
			vals[0] = Double.valueOf(values.nextToken());
			vals[1] = Double.valueOf(values.nextToken());
			vals[2] = 0;
			runner.points[i] = new DataVector(vals);
		}// for(creating new points from input file)
		
		// Compute the MST clustering
		runner.runClustering();
	}// main
	
	private void runClustering() {
		// Given points, one must have a representation in a way that the MST algorithm can take
		StringBuffer buffer = new StringBuffer();
		buffer.append(points.length + "\n");
		// Each point is written four times because setup reduces every four consecutive rows to
		// one center, returning the original point.
		float[][] output = new float[points.length << 2][3];
		int count = 0;
		for (int i = 0; i < points.length; i++) {
			// Point i is its own parent and label, with a grey color and weight 0, so every
			// reduced point forms one group.
			buffer.append(ids[i] + " " + i + " 100 100 100 " + i + " 0\n");
			for (int j = 0; j < 4; j++) {
				output[count][0] = (float)points[i].getValues()[0];
				output[count][1] = (float)points[i].getValues()[1];
				output[count++][2] = 0;
			}// for(points[])
		}// for(points)
		String dendrogramMetaData;
		dendrogramMetaData = buffer.toString();

		new MSTCluster(false).setup(new JProgressBar(), output, dendrogramMetaData, 0.10, 10, true, new ChartSettings());
	}// runClustering
}// runMST
