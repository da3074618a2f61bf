/*
 * Trains a square self-organizing map on the sample vectors and turns it into drawing data. The
 * constructor only copies settings. run wraps each sample in a Neuron, seeds the grid randomly
 * within the data's per-dimension range and trains in two phases. It then records each sample's
 * best matching unit and computes neighbour distances and densities. exportResult must follow run,
 * since it reads the grid, hits, densities and distances that run leaves behind. With circular
 * set, units outside a centred disc are masked out of matching, training and distance calculation.
 */
package app.som;

import clustering.DataRow;
import clustering.DataVector;
import launch.ChartSettings;

import java.util.ArrayList;
import java.util.Random;

public final class SomTrainer implements Runnable {
    /**
     * Steps per training phase; run performs two phases.
     */
    private int iterations;

    /**
     * learning rate
     */
    private double learningRate;

    private double currentRate;

    /**
     * time constant
     */
    private double timeConstant;

    /**
     * exp(-i/timeConstant) for the current step, shared with updateNeighborhood to damp position
     * moves.
     */
    private double decayFactor;

    /**
     * neighborhood radius
     */
    private int radius;

    private int maxGridSize;

    private int minGridSize;

    private int gridSize;

    private boolean circular;

    /**
     * neurons topology
     */
    private Neuron[][] grid;

    /**
     * Samples wrapped as Neurons so the same distance methods apply to data and units.
     */
    private Neuron[] vectors;

    private Neuron average;

    private DataRow[] samples;

    private ChartSettings config;

    private int neighborhoodSize;

    private double scaleFactor;

    /**
     * The defaults below are overwritten by config values, so only config decides the settings; a
     * gridSize of 0 makes run choose the size.
     */
    public SomTrainer(ChartSettings config) {
        iterations = 1000;
        learningRate = 0.9;
        currentRate = 0;
        timeConstant = 0;
        decayFactor = 0;
        radius = 0;

        maxGridSize = 100;
        minGridSize = 30;
        gridSize = 30;

        circular = true;
        scaleFactor = 1.5;

        neighborhoodSize = 0;

        samples = config.dataRows;

        this.config = config;

        iterations = config.iterations;
        maxGridSize = config.maxGridSize;
        minGridSize = config.minGridSize;
        gridSize = config.gridSize;
        circular = config.circular;
        scaleFactor = config.scaleFactor;
    }

    public final void run() {
        vectors = new Neuron[samples.length];

        if (config.useCorrelation) {
            average = new Neuron(samples[0].getVector());
        }

        // Per-dimension bounds of the data, started at the extreme float values so the first
        // sample sets them.
        float[] high = new float[samples[0].getVector().length];
        float[] low = new float[samples[0].getVector().length];

        for (int i = 0; i < high.length; i++) {
            high[i] = -Float.MAX_VALUE;
            low[i] = Float.MAX_VALUE;
        }

        for (int i = 0; i < vectors.length; i++) {
            vectors[i] = new Neuron(samples[i].getVector());

            for (int j = 0; j < vectors[i].getSize(); j++) {
                if (vectors[i].getWeight(j) > high[j]) {
                    high[j] = vectors[i].getWeight(j);
                }

                if (vectors[i].getWeight(j) < low[j]) {
                    low[j] = vectors[i].getWeight(j);
                }
            }
        }

        // Sizes the grid from twice the sample count, e.g. 2000 samples give sqrt(4000) ≈ 63.2,
        // clamped to [minGridSize, maxGridSize] and truncated to 63.
        if (gridSize == 0) {
            int size = (vectors.length << 1);

            gridSize = (int) Math.min(maxGridSize, Math.max(minGridSize, Math.sqrt(size)));
        }

        grid = new Neuron[gridSize][gridSize];

        for (int i = 0; i < grid.length; i++) {
            for (int j = 0; j < grid[i].length; j++) {
                grid[i][j] = new Neuron(vectors[0].getSize(), high, low);

                grid[i][j].position[0] = i;
                grid[i][j].position[1] = j;

                if (config.useCorrelation) {
                    for (int k = 0; k < average.getSize(); k++) {
                        average.setWeight(grid[i][j].getWeight(k), k);
                    }
                }
            }
        }

        radius = gridSize;

        // Makes the radius decay from gridSize to 1 at the last step: with 1000 iterations and
        // radius 30, timeConstant ≈ 1000/3.40 ≈ 294. At i = 294 the decay is e^-1 ≈ 0.37, giving
        // radius ≈ 11 and rate ≈ 0.33.
        timeConstant = (iterations / Math.log(radius));

        if (config.circular) {
            // Integer division halves the side first, e.g. side 30 gives π·15² ≈ 706.
            neighborhoodSize = (int) (Math.PI * Math.pow(grid.length / 2, 2));
        } else {
            neighborhoodSize = (int) Math.pow(grid.length, 2);
        }

        Random r = new Random();

        // A coarse pass with the full radius and rate 0.9, then a fine pass with rate 0.1 and a
        // quarter radius; timeConstant is kept from the first pass.
        for (int h = 0; h < 2; h++) {
            for (int i = 0; i < iterations; i++) {
                int num = r.nextInt(vectors.length);

                // timeConstant is a double, so the division is done in floating point despite -i
                // being an int.
                decayFactor = Math.exp(-i / timeConstant);

                int[] bestMatch = findBestMatch(vectors[num]);

                double currRadius = radius * decayFactor;
                currentRate = learningRate * decayFactor;

                updateNeighborhood(vectors[num], bestMatch, currRadius);
            }

            // Before the fine pass, grid positions pulled toward winners are reset to their cell
            // indices.
            if (h == 0) {
                learningRate = 0.1;
                radius = gridSize / 4;

                for (int i = 0; i < grid.length; i++) {
                    for (int j = 0; j < grid[i].length; j++) {
                        grid[i][j].position[0] = i;
                        grid[i][j].position[1] = j;
                    }
                }
            }
        }

        // Hits depend on the final weights and distances on the final neighbours, so both run
        // after training.
        assignHits();
        computeDistances();
    }

    /**
     * Scans every unmasked cell and returns the indices of the smallest distance under the
     * configured measure. Cosine takes priority over correlation, and strict less-than keeps the
     * first cell found on ties.
     */
    private int[] findBestMatch(Neuron pat) {
        double minDist = Double.MAX_VALUE;
        double dist;
        int[] bmu = new int[2];

        for (int i = 0; i < grid.length; i++) {
            for (int j = 0; j < grid[i].length; j++) {
                if (!isOutside(i, j)) {
                    if (!config.useCorrelation && !config.useCosine) {
                        dist = grid[i][j].euclidean(pat);
                    } else {
                        if (config.useCosine) {
                            dist = grid[i][j].cosine(pat);
                        } else {
                            dist = grid[i][j].correlation(pat);
                        }
                    }

                    if (dist < minDist) {
                        minDist = dist;

                        bmu[0] = i;
                        bmu[1] = j;
                    }
                }
            }
        }

        return bmu;
    }

    /**
     * Masks cells farther than half the side from the centre cell. For side 30 the centre is
     * (15,15), so corner (0,0) at ≈21.2 is outside, while (15,0) at exactly 15 stays inside.
     * Always false when circular is off.
     */
    private boolean isOutside(int i, int j) {
        if (!circular) {
            return false;
        }

        double dist = Math.sqrt(Math.pow(i - grid.length / 2, 2) + Math.pow(j - grid[0].length / 2, 2));

        if (dist > (grid.length / 2)) {
            return true;
        }

        return false;
    }

    /**
     * The parameter radius shadows the field and carries the decayed radius.
     */
    private void updateNeighborhood(Neuron pat, int[] bmu, double radius) {
        double dist;
        double h;

        float temp;

        for (int i = 0; i < grid.length; i++) {
            for (int j = 0; j < grid[0].length; j++) {
                // A cheap square bound test before computing the true distance.
                if ((Math.abs(i - bmu[0]) > radius) || (Math.abs(j - bmu[1]) > radius)) {
                    continue;
                }

                if (!isOutside(i, j)) {
                    dist = Math.sqrt(Math.pow(i - bmu[0], 2) + Math.pow(j - bmu[1], 2));

                    if (dist > radius) {
                        continue;
                    }

                    // Gaussian neighbourhood weight: 1 at the winner and exp(-0.5) ≈ 0.61 at the
                    // edge of the radius.
                    h = Math.exp(-(Math.pow(dist, 2) / (2 * Math.pow(radius, 2))));

                    for (int k = 0; k < grid[i][j].getSize(); k++) {
                        temp = grid[i][j].getWeight(k);

                        // Moves each weight the fraction h·currentRate of the way toward the
                        // sample.
                        grid[i][j].setWeight((float) (temp + (h * currentRate * (pat.getWeight(k) - temp))), k);

                        if (config.useCorrelation) {
                            // Swaps the old weight's share of the running mean for the new one,
                            // taking neighborhoodSize units as contributing.
                            average.setWeight(((average.getWeight(k) * neighborhoodSize) - temp + grid[i][j].getWeight(k)) / neighborhoodSize, k);
                        }
                    }


                    // Pulls the stored position toward the winner's position by h·0.9·decayFactor,
                    // so positions drift while cells keep their grid indices.
                    grid[i][j].position[0] =
                            (float) (grid[i][j].position[0] + h * 0.9 * decayFactor *
                                    (grid[bmu[0]][bmu[1]].position[0] - grid[i][j].position[0]));

                    grid[i][j].position[1] =
                            (float) (grid[i][j].position[1] + h * 0.9 * decayFactor *
                                    (grid[bmu[0]][bmu[1]].position[1] - grid[i][j].position[1]));
                }
            }
        }
    }

    /**
     * Records each sample index on its best matching unit after training.
     */
    private void assignHits() {
        for (int i = 0; i < vectors.length; i++) {
            int[] bmu = findBestMatch(vectors[i]);

            grid[bmu[0]][bmu[1]].addHit(i);

            DataVector repr = new DataVector(bmu);
        }
    }

    /**
     * For each unmasked cell, measures distances to up to eight unmasked neighbours and keeps
     * their mean as the density. It tracks the largest single neighbour distance across the map,
     * and a second pass scales both.
     */
    private void computeDistances() {
        double max = 0;
        double mean;
        double divide;
        double distance = 0;

        int col;
        int row;

        ArrayList meanDistance = new ArrayList();

        for (int i = 0; i < grid.length; i++) {
            for (int j = 0; j < grid[i].length; j++) {
                mean = divide = 0;
                col = row = 0;

                if (isOutside(i, j)) {
                    continue;
                }

                // The bounds clip the 3×3 window at the grid edges, e.g. at i = 0 k runs over 0
                // and 1 only.
                for (int k = ((i > 0) ? i - 1 : i); k < ((i < grid.length - 1) ? i + 2 : i + 1); k++) {
                    for (int l = ((j > 0) ? j - 1 : j); l < ((j < grid[i].length - 1) ? j + 2 : j + 1); l++) {
                        if ((k == i) && (l == j)) {
                            continue;
                        }

                        if (isOutside(k, l)) {
                            continue;
                        }

                        // Maps the neighbour offset to slots 0 to 2, stored as (column, row), so
                        // slot (1,1) for the cell itself is never written here.
                        if (l < j) {
                            col = 0;
                        } else if (l == j) {
                            col = 1;
                        } else {
                            col = 2;
                        }

                        if (k < i) {
                            row = 0;
                        } else if (k == i) {
                            row = 1;
                        } else {
                            row = 2;
                        }

                        if (((l - 1) == j) && (k == i)) {
                            col = 2;
                        }

                        grid[i][j].setDistance(grid[i][j].euclidean(grid[k][l]), col, row);

                        mean += grid[i][j].getDistance(col, row);

                        if (grid[i][j].getDistance(col, row) > distance) {
                            distance = grid[i][j].getDistance(col, row);
                        }

                        divide++;
                    }
                }

                // A cell with no usable neighbour keeps density 0 and zero distances and does not
                // count toward max.
                if (divide != 0) {
                    mean = mean / divide;
                } else {
                    continue;
                }

                // Slots still at zero, such as edge or masked neighbours and the centre slot, take
                // the mean, which keeps them from winning the minimum search in exportResult.
                for (int k = 0; k < 3; k++) {
                    for (int l = 0; l < 3; l++) {
                        if (grid[i][j].getDistance(k, l) == 0) {
                            grid[i][j].setDistance(mean, k, l);
                        }
                    }
                }

                grid[i][j].setDensity(mean);

                if (max < mean) {
                    max = mean;
                }

                meanDistance.add(Double.valueOf(mean));
            }
        }

        for (int i = 0; i < grid.length; i++) {
            for (int j = 0; j < grid[i].length; j++) {
                // Any mean at or above max/scaleFactor saturates to 1, e.g. scaleFactor 1.5 and
                // mean = max/2 give 0.75.
                double dens = grid[i][j].getDensity() / (max / scaleFactor);

                grid[i][j].setDensity(Math.min(1, dens));

                // Scales by the largest single neighbour distance, so every stored distance ends
                // in 0 to 1.
                grid[i][j].normalizeDistances(distance);
            }
        }
    }

    /**
     * Builds drawing data in which each unit becomes a 3×3 block of unit squares on a 3n×3n plane,
     * n being the side. Index 0 holds the square outlines, 1 their shades and 2 a text listing of
     * the samples; indexes 3 and 4 stay null.
     */
    public final Object[] exportResult(double mapDensity) {
        int index = 0;

        StringBuffer only = new StringBuffer();
        ArrayList[] shapes = new ArrayList[(grid.length * grid[0].length) * 3 * 3];
        float[] colshade = new float[shapes.length];

        // Rows run from the top y = 3n - 1 downward, and each quad lists its corners clockwise
        // from the upper left, with z always 0.
        for (int i = (3 * grid.length) - 1; i >= 0; i--) {
            for (int j = 0; j < 3 * grid[0].length; j++) {
                float[][] xyz = new float[4][3];

                xyz[0][0] = j;
                xyz[0][1] = i;
                xyz[0][2] = 0;

                xyz[1][0] = j + 1;
                xyz[1][1] = i;
                xyz[1][2] = 0;

                xyz[2][0] = j + 1;
                xyz[2][1] = i - 1;
                xyz[2][2] = 0;

                xyz[3][0] = j;
                xyz[3][1] = i - 1;
                xyz[3][2] = 0;

                shapes[index] = new ArrayList();
                shapes[index++].add(xyz);
            }
        }

        index = 0;

        // Repeats each unit's shade over 3 sub-rows and 3 sub-columns, so index (3i+h)·3n + 3j + k
        // matches one sub-square. The cube darkens middle values, e.g. density 0.5 gives 255·0.125
        // ≈ 31.9.
        for (int i = 0; i < grid.length; i++) {
            for (int h = 0; h < 3; h++) {
                for (int j = 0; j < grid[0].length; j++) {
                    for (int k = 0; k < 3; k++) {
                        double dens = grid[i][j].getDensity();

                        colshade[index++] = (float) (255 * (Math.pow(dens, 3)));
                    }
                }
            }
        }

        // The text starts with the sample count; each later line is one hit.
        only.append(samples.length + "\n");

        for (int i = 0; i < grid.length; i++) {
            for (int j = 0; j < grid[0].length; j++) {
                if (grid[i][j].getHits().size() > 0) {
                    int row = 0;
                    int col = 0;

                    int base;

                    double min = Double.MAX_VALUE;

                    int[] cell = new int[]{200, 200, 200};

                    // The search does not depend on h, so every hit of a unit gets the same slot.
                    for (int h = 0; h < grid[i][j].getHits().size(); h++) {
                        base = ((grid.length * 9 * i) + (3 * j));

                        col = 1;
                        row = 1;

                        min = Double.MAX_VALUE;

                        // Finds the slot with the smallest normalised neighbour distance; the
                        // first minimum wins.
                        for (int k = 0; k < 3; k++) {
                            for (int l = 0; l < 3; l++) {
                                if (grid[i][j].getDistance(k, l) < min) {
                                    min = grid[i][j].getDistance(k, l);

                                    col = k;
                                    row = l;
                                }
                            }
                        }

                        col += base;

                        // key = (3i + row)·3n + 3j + col, the same sub-square index used for the
                        // shades. E.g. with n = 30, unit (2,5) and slot column 0, row 2 give base
                        // 555 and key 735.
                        int key = col + (row * (3 * grid.length));

                        // Line format: sample text, sub-square key, fixed grey 200 200 200, sample
                        // index and a trailing 0; hit indices are read back through their string
                        // form.
                        only.append(samples[Integer.valueOf(grid[i][j].getHits().get(h).toString())].toString() + " " + key + " " +
                                (cell[0]) + " " + (cell[1]) + " " + (cell[2]) + " " +
                                Integer.valueOf(grid[i][j].getHits().get(h).toString())
                                + " 0\n");
                    }
                }
            }
        }

        Object[] hits = new Object[5];

        hits[0] = shapes;
        hits[1] = colshade;
        hits[2] = only.toString();

        return hits;
    }

    public final int getGridSize() {
        return gridSize;
    }
}
