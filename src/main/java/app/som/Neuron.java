/*
 * Holds one map unit, or one sample wrapped as a unit, as a weight vector with its grid position.
 * SomTrainer compares instances with the three distance methods and moves weights and positions
 * while training. It then stores matching sample indices, a density and neighbour distances.
 */
package app.som;

import java.util.ArrayList;
import java.util.Random;

public final class Neuron {
    /**
     * weights vector for the neuron
     */
    private float[] weights;

    /**
     * neuron's position in the grid
     */
    public float[] position;

    /**
     * vector index for elements matching the neuron
     */
    private ArrayList hits;

    private double density;

    /**
     * The trainer writes these as (column, row) offsets 0 to 2.
     */
    private double[][] distances;

    public Neuron(float[] weights) {
        position = new float[2];
        hits = new ArrayList();
        distances = new double[5][5];
        // Copies the input so weight updates leave the caller's array alone.
        this.weights = new float[weights.length];
        for (int i = 0; i < this.weights.length; i++) {
            this.weights[i] = weights[i];
        }
    }

    public Neuron(int size, float[] high, float[] low) {
        position = new float[2];
        hits = new ArrayList();
        distances = new double[5][5];
        weights = new float[size];

        Random r = new Random();

        for (int i = 0; i < weights.length; i++) {
            // Uniform draw between each dimension's low and high; both arrays need at least size
            // entries.
            weights[i] = low[i] + r.nextFloat() * (high[i] - low[i]);
        }
    }

    public final int getSize() {
        return weights.length;
    }

    public final float getWeight(int i) {
        return weights[i];
    }

    public final void setWeight(float val, int i) {
        weights[i] = val;
    }

    /**
     * Sum of squared differences with no square root, which ranks neurons the same as true
     * Euclidean distance.
     */
    public final double euclidean(Neuron ref) {
        float dist = 0;

        for (int i = 0; i < weights.length; i++) {
            dist += Math.pow(weights[i] - ref.weights[i], 2);
        }

        return dist;
    }

    /**
     * One minus Pearson correlation, so 0 for the same shape and 2 for the opposite; sx is the
     * mean of ref and sy the mean of this neuron.
     */
    public final double correlation(Neuron ref) {
        float normX = 0;
        float normY = 0;

        float sum = 0;
        float sx = 0;
        float sy = 0;

        for (int i = 0; i < this.weights.length; i++) {
            sx += ref.weights[i];
            sy += weights[i];
        }

        sx /= weights.length;
        sy /= weights.length;

        for (int i = 0; i < weights.length; i++) {
            sum += (weights[i] - sy) * (ref.weights[i] - sx);

            normX += Math.pow(weights[i] - sy, 2);
            normY += Math.pow(ref.weights[i] - sx, 2);
        }

        double div = Math.sqrt(normX * normY);

        return 1 - (sum / div);
    }

    /**
     * One minus cosine similarity, e.g. (1,0) against (0,1) gives 1 - 0/1 = 1.
     */
    public final double cosine(Neuron ref) {
        float sum = 0, NormX = 0, NormY = 0;
        double div;

        for (int i = 0; i < weights.length; i++) {
            sum += weights[i] * ref.weights[i];

            NormX += Math.pow(weights[i], 2);
            NormY += Math.pow(ref.weights[i], 2);
        }

        div = Math.sqrt(NormX * NormY);

        return 1 - (sum / div);
    }

    public final void addHit(int key) {
        hits.add(Integer.valueOf(key));
    }

    public final ArrayList getHits() {
        return hits;
    }

    public final void setDensity(double dens) {
        density = dens;
    }

    public final double getDensity() {
        return density;
    }

    public final void setDistance(double dist, int i, int j) {
        distances[i][j] = dist;
    }

    public final double getDistance(int i, int j) {
        return distances[i][j];
    }

    /**
     * Divides all 25 entries; the trainer passes its largest neighbour distance.
     */
    public final void normalizeDistances(double max) {
        for (int i = 0; i < distances.length; i++) {
            for (int j = 0; j < distances[i].length; j++) {
                distances[i][j] = distances[i][j] / max;
            }
        }
    }
}
