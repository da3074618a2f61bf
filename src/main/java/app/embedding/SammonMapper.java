package app.embedding;

import clustering.DataVector;
import clustering.DataRow;

import java.text.DecimalFormat;
import java.util.Random;

import javax.swing.JProgressBar;

public final class SammonMapper
{
	private DataVector[] points;
	private float[][] mappedDistance;
	private int outputDimension = 3;
	private float distanceSum = 0, learningRate = 0.3f;
	private JProgressBar myProgressBar;
	private int epochNum = 100;

	public SammonMapper()
	{
		// a bar of its own takes the progress that map reports
		myProgressBar = new JProgressBar();
	}
    
    public SammonMapper(JProgressBar progressBar, int epochs, int dimension)
    {
    	myProgressBar = progressBar;
    	myProgressBar.setValue(0);
    	myProgressBar.setStringPainted(true);
    	myProgressBar.setString("");
    	
    	// This constructor always embeds into two dimensions; the dimension argument is not read.
    	outputDimension = 2; 
    	epochNum = epochs;
    }
    
	final public float[][] map(DataRow[] rowPoints)
	{
		DecimalFormat formatter = new DecimalFormat("#.###");

		// computeError must run once before updatePoints, which reads mappedDistance from the
		// previous error pass.
		float[][] distance = initialize(rowPoints);
		// fills mappedDistance before the first update
		computeError(distance);

		for (int t=0; t<epochNum; t++)
		{
			updatePoints(distance);
			
			float currentE = computeError(distance);
			
            // Progress runs from 0 to 100·(epochNum−1)/epochNum, e.g. 99 for 100 epochs, and shows
            // the current stress as its text.
            myProgressBar.setValue((int)(100.f*((float)t/(float)epochNum)));	
			myProgressBar.setString(formatter.format(currentE));
		}

		// Each embedded point is written to four consecutive rows, so the result has 4 × n rows of
		// 3 columns; with outputDimension = 2 the third column stays 0.
		float[][] temp = new float[points.length<<2][3];

		int pointNum=0;
		
		for (int i=0; i<temp.length; i+=4)
		{
			for (int j=0; j<4; j++)
				for (int k=0; k < points[pointNum].getValues().length; k++)
				{
					temp[i+j][k] = (float)points[pointNum].getValues()[k];
				}
			pointNum ++;
		}

		return temp;
	}


	private float[][] initialize(DataRow[] rowPoints)
	{
		/* compute distance matrix */
		float[][] distance = new float[rowPoints.length][rowPoints.length];

		for (int i=0; i<distance.length; i++)
			for (int j=i; j<distance.length; j++)
				if (i!=j)
				{
					float[] first = rowPoints[i].getVector();
					float[] second = rowPoints[j].getVector();
					float sum = 0;
					for (int k=0; k<first.length; k++)
						sum += Math.pow(first[k]-second[k], 2.0);
					distance[i][j] = (float)Math.sqrt(sum);
					distance[j][i] = distance[i][j];
				}

		points = new DataVector[distance.length];

		/* get diameter */
		float diameter = 0;
		for (int i=0; i<distance.length; i++)
			for (int j=i; j<distance[i].length; j++)
				if (distance[i][j] > diameter)
					diameter = distance[i][j];

		/* Random initialization */
		Random random = new Random();
		for (int i=0; i<points.length; i++)
		{
			float[] p = new float[outputDimension];
			for (int j=0; j<p.length; j++)
			{
				// Coordinates are random in [0, diameter), so data whose distances are all
				// below 1 is spread out too.
				p[j] = random.nextFloat() * diameter;
			}
			points[i] = new DataVector(p);
		}
		distanceSum = sumUpperTriangle(distance);

		return distance;
	}

	private float computeError(float[][] dist)
	{
		// Rebuilt on every call; the diagonal stays 0.
		mappedDistance = new float[points.length][points.length];

		for (int i=0; i<points.length-1; i++)
			for (int j=i+1; j<points.length; j++)
			{
				float sum = 0;
				for (int k=0; k<points[i].getValues().length; k++)
					sum += Math.pow(points[i].getValues()[k] - points[j].getValues()[k], 2.0);
				mappedDistance[i][j] = (float)Math.sqrt(sum);
				mappedDistance[j][i] = mappedDistance[i][j];
			}

		float E = 0;
		for (int i=0; i<dist.length-1; i++)
			for (int j=i+1; j<dist.length; j++)
			{
				// Zero input distances (duplicate rows) are replaced by 1 in both halves of the
				// matrix, so this and every later division by dist stays finite.
				if (dist[i][j] == 0.0f)
					dist[j][i] = dist[i][j] = 1;

				E += Math.pow(dist[i][j]-mappedDistance[i][j],2.0)/dist[i][j];
			}
		// Stress is normalized by the sum of the upper-triangle input distances computed at
		// initialization.
		return 1.0f / distanceSum * E;
	}

	private static float sumUpperTriangle(float[][] dist)
	{
		float result = 0;
		for(int i=0; i<dist.length-1; i++)
			for(int j=i+1; j<dist.length; j++)
				result += dist[i][j];
		return result;
	}

	private void updatePoints(float[][] dist)
	{
		for (int i=0; i<points.length; i++)
		{
			for (int d=0; d<points[i].getValues().length; d++)
			{
				// first partial derivative of the stress
				float A = 0;
				for (int j=0; j<dist.length; j++)
					if (j!=i)
					{
						A += ((dist[i][j] - mappedDistance[i][j])
								/ (dist[i][j]*mappedDistance[i][j]))
								* ((points[i].getValues()[d] - points[j].getValues()[d]));
					}
				float partialA = (-2)*(1/distanceSum)*A;

				// second partial derivative of the stress
				float B = 0;
				for (int j=0; j<dist.length; j++)
					if (j!=i)
					{
						float diffs = (float)((Math.pow(
								(points[i].getValues()[d] - points[j].getValues()[d]),2.0))
									/mappedDistance[i][j])
								* (1 + ((dist[i][j] - mappedDistance[i][j])
									/mappedDistance[i][j]));

						float diff =
								(dist[i][j] - mappedDistance[i][j])
								- diffs;

						B +=  (1 / (dist[i][j]*mappedDistance[i][j]))  * diff;
					}
				float partialB = (-2)*(1/distanceSum)*B;

				// A zero, NaN or infinite derivative is replaced by a tiny positive value so the
				// Newton step below never divides by zero.
				if (partialA==0 || Float.isNaN(partialA) || Float.isInfinite(partialA))
					partialA = 0.000001f; // stopper
				if (partialB==0 || Float.isNaN(partialB) || Float.isInfinite(partialB))
					partialB = 0.000001f; // stopper

				// Newton-style step: first derivative over the size of the second derivative, so
				// the step always goes down the stress, scaled by learningRate (0.3).
				float step = partialA/Math.abs(partialB);
				points[i].getValues()[d] -= (float)(learningRate * step);

				if (Double.isNaN(points[i].getValues()[d]))
					System.out.println("&&&" +points[i].getValues()[d] +  " " + step +" " + partialA + " " + partialB);

			}
		}
	}
}
