/*
 * Turns grouped 3D sample points, with one value per group, into displaced output coordinates. It
 * treats the values as a density on a regular grid, smooths and diffuses that density with cosine
 * and sine transforms, and moves the grid nodes along the velocity the diffusion implies.
 * computePoints drives a run: it scans the sample bounds, sizes the grid, converts samples to grid
 * units, calls accumulateDensity, repeats advectParticles until it returns true, and ends with
 * mapPoints, which sends each sample through mapPoint. The methods share state through fields:
 * density holds cosine coefficients between steps, positionX/Y/Z hold the displaced node positions
 * that mapPoint reads, and the bounds fields switch from domain units to grid units partway
 * through computePoints, so mapPoint is only meaningful after computePoints has filled those
 * grids.
 */
package app.grid;

import java.util.ArrayList;

/**
 * Every grid array here holds gridZ + 1 layers of (gridX + 1) by (gridY + 1) nodes, and the
 * transforms, the interpolation and the mapping index them with exactly those bounds. A change to
 * any grid count must therefore happen in computePoints before the arrays are allocated.
 */
public final class GridSolver {
    /**
     * Twice the base-2 logarithm of the target size, truncated; computePoints recomputes it from
     * firstSize and sets gridX and gridY to 2 raised to half of it, truncated. For firstSize 300:
     * log2 is about 8.23, doubled 16.46, kept as 16, so gridX = gridY = 2^8 = 256. It also feeds
     * the gridZ formula.
     */
    private int sizeExponent;
    /**
     * Base standard deviation, in grid cells, of the Gaussian kernel used by advectParticles. Each
     * smoothing round uses blurWidth * blurGrowth^passCount, so with 0.39 and 1.2 the first three
     * rounds use 0.39, 0.468 and about 0.562.
     */
    private double blurWidth;
    private double blurGrowth;
    /**
     * One entry per cell; get(0) of each entry is cast to float[][] whose rows start with x, y and
     * z. The bounds scan, the grid conversion and mapPoints walk the sets in the same order, which
     * ties each output row to one sample.
     */
    private ArrayList[] sampleSets;
    /**
     * Per-set values, read through cellMap in accumulateDensity; infinite entries are left out of
     * the mean that fills the grid outside the sample box.
     */
    private float[] sampleValues;
    private static String label = null;
    /**
     * Velocity components on the grid at the diffusion time last passed to computeGradients;
     * interpolate reads them at fractional positions during integration.
     */
    private FloatMatrix[] gradX;
    private FloatMatrix[] gradY;
    private FloatMatrix[] gradZ;
    /**
     * Bounds of the square-celled computing box in domain units. One axis is stretched to twice
     * the sample range around its centre and the other is sized to keep cells square; domainMinZ
     * is set to 0 in both branches of computePoints.
     */
    private float domainMaxX;
    private float domainMaxY;
    private float domainMaxZ;
    /**
     * Lowest smoothed density among the interior nodes; advectParticles repeats its blur while
     * this is negative.
     */
    private float minDensity;
    private float domainMinX;
    private float domainMinY;
    private float domainMinZ;
    /**
     * Sample bounding box. The scan in computePoints fills it in domain units and then converts it
     * to grid units, the form in which accumulateDensity compares node indices against it.
     */
    private float maxX;
    private float maxY;
    private float maxZ;
    private float minX;
    private float minY;
    private float minZ;
    /**
     * Scratch grid for computeGradients: first the diffused coefficients, then, after the inverse
     * transform, the diffused density that the gradients are divided by.
     */
    private FloatMatrix[] spectrum;
    /**
     * Between steps this holds the cosine coefficients of the density; advectParticles turns it
     * back into node values to smooth it, then transforms it again.
     */
    private FloatMatrix[] density;
    /**
     * Velocity at each node's current displaced position; an integration step starts from it, and
     * it is refreshed once the step is accepted.
     */
    private FloatMatrix[] velocityX;
    private FloatMatrix[] velocityY;
    private FloatMatrix[] velocityZ;
    /**
     * Displaced node positions in grid units, starting at each node's own indices; after
     * advectParticles they are what mapPoint interpolates between.
     */
    private FloatMatrix[] positionX;
    private FloatMatrix[] positionY;
    private FloatMatrix[] positionZ;
    /**
     * Per-node result of the current integration step, copied into positionX/Y/Z only when the
     * whole sweep is accepted.
     */
    private FloatMatrix[] nextX;
    private FloatMatrix[] nextY;
    private FloatMatrix[] nextZ;
    /**
     * Size of one cell per axis in domain units; subtracting the domain minimum from a coordinate
     * and dividing by this gives grid units.
     */
    private float cellSizeX;
    private float cellSizeY;
    private float cellSizeZ;
    /**
     * Cell counts per axis. Node arrays run from 0 to each count inclusive, and after the border
     * fold in accumulateDensity the node at index gridX repeats index 0 in x and y.
     */
    private int gridX;
    private int gridY;
    private int gridZ;
    /**
     * Number of smoothing rounds done so far, which widens the kernel. It is also raised when the
     * integration step becomes too small, so the retry that follows smooths more.
     */
    private int passCount;
    /**
     * Number of sample sets, each treated as one cell carrying one value.
     */
    private int cellCount;
    private int[] cellFlags;
    /**
     * Maps a set index to its value index; computePoints fills it with the identity and
     * accumulateDensity drops it once used.
     */
    private int[] cellMap;
    /**
     * Per set, the sample coordinates converted to grid units; released at the end of
     * accumulateDensity.
     */
    private PointStrip[] tracks;
    private float[] cellDensity;
    /**
     * Rows of x, y and a third coordinate, one row per sample in set order, with room for four
     * rows per set.
     */
    private float[][] outputPoints;
    /**
     * Values and sets swapped in after the first pass for a second computation.
     */
    private float[] secondValues;
    private ArrayList[] secondSets;
    /**
     * Set after the first pass; the second pass reuses basePoints, takes gridX from secondGridX
     * and has gradY forced to zero.
     */
    private boolean secondPass;
    /**
     * First-pass x and y for each sample row, kept so that the second pass can place them beside
     * its own result.
     */
    private float[][] basePoints;
    /**
     * Set values placed by the truncated coordinates of each set's first sample; accumulateDensity
     * reads it at the world position of each grid node.
     */
    private float[][][] densityCube;
    /**
     * Per set, the truncated x, y and z of its first sample, used as the densityCube index.
     */
    private int[][] cellIndex;
    /**
     * When set, the z grid is fixed at 2 cells, the third output coordinate is 1, and
     * computePoints returns after the first pass.
     */
    private boolean singlePass;
    private boolean refineEnabled;
    private int firstSize;
    private int secondSize;
    /**
     * Separate solver used for mapping on the second pass when refineEnabled is set.
     */
    private GridSolver refiner;
    private int reservedCount;
    /**
     * Recorded on the first pass as gridZ, raised to at least 16, and used as gridX on the second
     * pass.
     */
    private int secondGridX;

    // Approximation of the error function.
    private static double erf(double value) {
        // t maps |value| from [0, infinity) into (0, 1], and the fixed polynomial in t inside the
        // exponent shapes the curve. The result is computed for |value| and then given the sign of
        // value, since the error function is odd. At value 0, t is 1 and the coefficients nearly
        // cancel the -1.26551223 term: the exponent is about 3e-8, so the result lies within about
        // 3e-8 of zero.
        double t = 1.0 / (1.0 + 0.5 * Math.abs(value));
        double result = 1.0 - t * Math.exp(-value * value - 1.26551223 + t * (1.00002368 + t * (0.37409196 + t * (0.09678418
                + t * (-0.18628806
                + t * (0.27886807 + t * (-1.13520398 + t * (1.48851587 + t * (-0.82215223 + t * 0.17087277)))))))));
        if (value >= 0.0) {
            return result;
        }
        return -result;
    }

    /**
     * Builds the density grid from the set values and leaves it as cosine coefficients. Each set's
     * value goes into densityCube at its first sample's truncated coordinates. Each node inside
     * the sample box takes the cube value at its world position, nodes outside take the mean of
     * the finite values, and the periodic border is folded before transformAxes. computePoints
     * must first have allocated density, filled cellMap, cellIndex and tracks, and converted
     * minX..maxY to grid units.
     */
    private void accumulateDensity() {
        double validCount = 0.0;
        double valueSum = 0.0;
        float[] values = new float[this.sampleValues.length];

        // validCount starts negative by one for each excluded value and gains one per cell in the
        // next loop, so it ends as cellCount minus the excluded count. With 5 sets and one
        // infinite value: -1 + 5 = 4, and the mean is the sum of the four finite values divided by
        // 4.
        for (int i = 0; i < this.sampleValues.length; ++i) {
            values[i] = this.sampleValues[i];
            if (values[i] == Double.MAX_VALUE || Double.isInfinite(values[i])) {
                --validCount;
            } else {
                valueSum += values[i];
            }
        }

        // Every weight ends at 1, so the division below leaves each value unchanged.
        double[] weights = new double[this.cellCount];

        for (int j = 0; j < this.cellCount; ++j) {
            ++validCount;
            weights[j] = 0;
            weights[j] += 1;
        }

        float[] cellValues = new float[this.cellCount];
        this.cellDensity = new float[this.cellCount];

        // Values are written in set order, so when two sets share the same truncated coordinates
        // the later set's value replaces the earlier one in the cube, while cellDensity keeps
        // both.
        for (int cell = 0; cell < this.cellCount; ++cell) {
            cellValues[cell] = (float) (values[this.cellMap[cell]] / weights[cell]);
            this.densityCube[this.cellIndex[cell][0]][this.cellIndex[cell][1]][this.cellIndex[cell][2]] = cellValues[cell];
            if (this.secondPass) {
                for (int layer = this.cellIndex[cell][0]; layer < this.cellIndex[cell][0]; ++layer) {
                    this.densityCube[layer][this.cellIndex[cell][1]][this.cellIndex[cell][2]] = cellValues[cell];
                }
            }

            this.cellDensity[cell] = cellValues[cell];
        }

        // If validCount comes out zero, the double division yields NaN or an infinity, and that
        // mean then fills every node outside the sample box.
        float meanValue = (float) (valueSum / validCount);

        // z covers every layer including gridZ, but x and y stop one short of gridX and gridY; the
        // last row and column are filled by the border fold below.
        for (int z = 0; z <= this.gridZ; ++z) {
            for (int x = 0; x < this.gridX; ++x) {
                for (int y = 0; y < this.gridY; ++y) {
                    if (!(x < this.minX) && !(x > this.maxX) && !(y < this.minY) && !(y > this.maxY)) {
                        // Converts node indices back to domain units; the z line needs no offset
                        // because domainMinZ is 0.
                        float worldX = x * this.cellSizeX + this.domainMinX;
                        float worldY = y * this.cellSizeY + this.domainMinY;
                        float worldZ = z * this.cellSizeZ;
                        float cubeX;
                        float cubeY;
                        // Chooses the cube cell for the node's world position. worldX 3.0 with
                        // worldY 2.4 gives cube (2, 3); worldX 3.7 with worldY 5.0 gives (3, 4);
                        // worldX 3.7 with worldY 2.4 gives (3, 3).
                        if (Math.floor(worldX) - worldX == 0.0 && Math.floor(worldY) < worldY) {
                            cubeX = worldX - 1.0F;
                            cubeY = (float) Math.ceil(worldY);
                        } else if (Math.floor(worldY) - worldY == 0.0 && Math.floor(worldX) < worldX) {
                            cubeY = worldY - 1.0F;
                            cubeX = (float) Math.floor(worldX);
                        } else {
                            cubeX = (float) Math.floor(worldX);
                            cubeY = (float) Math.ceil(worldY);
                        }

                        // Nodes within one cell of the box edges snap to the cube edges: the
                        // minimum edge to index 0, the maximum to length - 2. With maxX 9.5 in
                        // domain units the cube has 10 x entries, so a node at the right edge
                        // reads x index 8.
                        if (Math.abs(x - this.minX) < 1.0F) {
                            cubeX = 0.0F;
                        }

                        if (Math.abs(y - this.minY) < 1.0F) {
                            cubeY = 0.0F;
                        }

                        if (Math.abs(x - this.maxX) < 1.0F) {
                            cubeX = this.densityCube.length - 2;
                        }

                        if (Math.abs(y - this.maxY) < 1.0F) {
                            cubeY = this.densityCube[0].length - 2;
                        }

                        // The ceiling can still reach the cube's length a little over one cell
                        // below a non-integer maximum.
                        if (cubeY >= this.densityCube[0].length) {
                            cubeY = this.densityCube[0].length - 1;
                        }

                        int cubeZ;
                        // z is floored and clamped to the cube's last z index, since the z grid
                        // can reach past the highest truncated sample z.
                        if ((cubeZ = (int) Math.floor(worldZ)) >= this.densityCube[0][0].length) {
                            cubeZ = this.densityCube[0][0].length - 1;
                        }

                        // A node's total of exactly 100 or an infinite total is replaced by the
                        // mean of the finite values before the transform.
                        this.density[z].table[x][y] += this.densityCube[(int) cubeX][(int) cubeY][cubeZ];
                        if (this.density[z].table[x][y] == 100.0F || this.density[z].table[x][y] == Double.MAX_VALUE
                                || Double.isInfinite(this.density[z].table[x][y])) {
                            this.density[z].table[x][y] = meanValue;
                        }
                    } else {
                        // Nodes outside the sample box get the mean, so every node carries a value
                        // before the fold and the transform.
                        this.density[z].table[x][y] += meanValue;
                    }
                }
            }
        }

        // Fold the periodic border into the first row and column, then mirror it back.
        for (int z = 0; z <= this.gridZ; ++z) {
            // Folds the periodic copy into the first row and column: (0,0) gains the other three
            // corners, and each edge node gains its opposite edge. With gridX = 4, table[2][0] +=
            // table[2][4]. The additions must come before the copies below, because the copies
            // overwrite the far row and column that the additions read.
            this.density[z].table[0][0] += this.density[z].table[0][this.gridY] + this.density[z].table[this.gridX][0] + this.density[z].table[this.gridX][this.gridY];

            for (int x = 1; x < this.gridX; ++x) {
                this.density[z].table[x][0] += this.density[z].table[x][this.gridY];
            }

            for (int y = 1; y < this.gridY; ++y) {
                this.density[z].table[0][y] += this.density[z].table[this.gridX][y];
            }

            // Mirrors the folded values back, so row gridY equals row 0 and column gridX equals
            // column 0; the second loop runs y up to gridY and so also sets the far corner from
            // table[0][gridY].
            for (int x = 0; x < this.gridX; ++x) {
                this.density[z].table[x][this.gridY] = this.density[z].table[x][0];
            }

            for (int y = 0; y <= this.gridY; ++y) {
                this.density[z].table[this.gridX][y] = this.density[z].table[0][y];
            }
        }

        // Mode 1 leaves unscaled cosine sums in density; later calls with mode -1 apply the 2/n
        // factor that makes the pair undo each other.
        this.transformAxes(this.density, 1, 1);

        // Releases the per-set tracks and index maps; every tracks entry is non-null here because
        // computePoints creates one per set, and a later call needs computePoints to rebuild them.
        for (int cell = 0; cell < this.cellCount; ++cell) {
            this.tracks[cell].nodes = null;
            this.tracks[cell] = null;
        }

        this.tracks = null;
        this.cellFlags = null;
        this.cellMap = null;
    }

    // Complex FFT of the packed data followed by the real-signal unpacking step.
    private void fft1d(float[] data, long n, int sign) {
        // Works in place on 1-based data holding n/2 complex values as real/imaginary pairs in
        // data[1..n]; data[0] is not touched. It bit-reverses the pairs, runs butterfly passes of
        // doubling span, then separates the spectrum of the n real inputs. The halving search in
        // the reversal only yields a permutation when n is a power of two.
        double theta = Math.PI / (n >> 1);
        int direction = 1;
        long half = n >> 1;
        long count = half << 1;
        long j = 1L;

        // Bit-reversal of the complex pairs. For n = 8 the pairs start at 1, 3, 5, 7; j takes 1,
        // 5, 3, 7 as i steps, so only pairs at 3 and 5 are swapped, giving the order 0, 2, 1, 3.
        for (long i = 1L; i < count; i += 2L) {
            if (j > i) {
                float tempReal = data[(int) j];
                data[(int) j] = data[(int) i];
                data[(int) i] = tempReal;
                float tempImag = data[(int) j + 1];
                data[(int) j + 1] = data[(int) i + 1];
                data[(int) i + 1] = tempImag;
            }

            long m = count >> 1;
            for (; m >= 2L && j > m; j -= m, m >>= 1) {
            }

            j += m;
        }

        long step;
        // Each pass doubles the butterfly span mmax. The twiddle (wr, wi) is rotated by the pass
        // angle through the recurrence with wpr = -2 sin^2(angle/2) and wpi = sin(angle), which
        // avoids a sine and cosine call per butterfly.
        for (long mmax = 2L; count > mmax; mmax = step) {
            step = mmax << 1;
            double angle = direction * (6.28318530717959 / mmax);
            double halfSine = Math.sin(angle * 0.5);
            double wpr = halfSine * -2.0 * halfSine;
            double wpi = Math.sin(angle);
            double wr = 1.0;
            double wi = 0.0;

            for (long m = 1L; m < mmax; m += 2L) {
                for (long i = m; i <= count; i += step) {
                    long k = i + mmax;
                    float tempReal = (float) (wr * data[(int) k] - wi * data[(int) k + 1]);
                    float tempImag = (float) (wr * data[(int) k + 1] + wi * data[(int) k]);
                    data[(int) k] = data[(int) i] - tempReal;
                    data[(int) k + 1] = data[(int) i + 1] - tempImag;
                    data[(int) i] += tempReal;
                    data[(int) i + 1] += tempImag;
                }

                double wtemp = wr;
                wr = wr * wpr - wi * wpi + wr;
                wi = wi * wpr + wtemp * wpi + wi;
            }
        }

        // Unpacks the real-signal spectrum: each pair i combines with its mirror at index n + 3 -
        // (i1 + 1), using the half-step twiddle recurrence. For n = 4 the loop has no iterations
        // and only the final step below applies.
        double halfSine = Math.sin(theta * 0.5);
        double wpr = halfSine * -2.0 * halfSine;
        double wpi = Math.sin(theta);
        double wr = wpr + 1.0;
        double wi = wpi;
        long np3 = n + 3L;

        for (long i = 2L; i <= n >> 2; i += 1L) {
            long i1 = i + i - 1L;
            long i2 = 1L + i1;
            long i3 = np3 - i2;
            long i4 = 1L + i3;
            float h1r = 0.5F * (data[(int) i1] + data[(int) i3]);
            float h1i = 0.5F * (data[(int) i2] - data[(int) i4]);
            float h2r = 0.5F * (data[(int) i2] + data[(int) i4]);
            float h2i = -0.5F * (data[(int) i1] - data[(int) i3]);
            data[(int) i1] = (float) (h1r + wr * h2r - wi * h2i);
            data[(int) i2] = (float) (h1i + wr * h2i + wi * h2r);
            data[(int) i3] = (float) (h1r - wr * h2r + wi * h2i);
            data[(int) i4] = (float) (-h1i + wr * h2i + wi * h2r);
            double wtemp = wr;
            wr = wr * wpr - wi * wpi + wr;
            wi = wi * wpr + wtemp * wpi + wi;
        }

        // The first pair becomes the sum and difference of its parts, packing the zero-frequency
        // and highest-frequency terms into data[1] and data[2].
        float first = data[1];
        data[1] = first + data[2];
        data[2] = first - data[2];
    }

    // Cosine transform of n + 1 values.
    private void realFft1d(float[] data, int n, int mode) {
        // Copies data into a 1-based buffer of n + 2 floats, folds the n + 1 inputs into n values
        // plus a running sum, runs fft1d on the n values, then rebuilds the odd-index terms as
        // cumulative sums. For n = 4: values[1..5] hold the inputs, the loop pairs index 2 with 4,
        // index 3 stays, and after the transform values[5] takes values[2]. data needs at least n
        // + 1 entries.
        double wi = 0.0;
        double wr = 1.0;
        float[] values = new float[n + 2];

        for (int k = 1; k <= n + 1; ++k) {
            values[k] = data[k - 1];
        }

        double theta = Math.PI / n;
        double halfSine = Math.sin(theta * 0.5);
        double wpr = halfSine * -2.0 * halfSine;
        double wpi = Math.sin(theta);
        // sum starts as half the difference of the two end values, and values[1] becomes their
        // average; the loop then adds the twiddled differences of the mirrored pairs.
        float sum = (float) (0.5 * (values[1] - values[n + 1]));
        values[1] = (float) (0.5 * (values[1] + values[n + 1]));
        int mirror = n + 2;

        // Pairs index j with n + 2 - j, replacing them by their half-sum shifted by plus or minus
        // wi times their difference; the index n/2 + 1 is its own mirror and is left as it is.
        for (int j = 2; j <= n >> 1; ++j) {
            double wtemp = wr;
            wr = wr * wpr - wi * wpi + wr;
            wi = wi * wpr + wtemp * wpi + wi;
            float y1 = (float) (0.5 * (values[j] + values[mirror - j]));
            float y2 = values[j] - values[mirror - j];
            values[j] = (float) (y1 - wi * y2);
            values[mirror - j] = (float) (y1 + wi * y2);
            sum = (float) (sum + wr * y2);
        }

        fft1d(values, (long) n, 1);
        // The highest term comes from slot 2 of the packed result, and slot 2 takes the
        // accumulated sum.
        values[n + 1] = values[2];
        values[2] = sum;

        // Each even slot becomes the running sum of itself and the even slots before it, which
        // turns the packed differences into the odd-index coefficients.
        for (int j = 4; j <= n; j += 2) {
            sum += values[j];
            values[j] = sum;
        }

        // Mode 1 returns unscaled results and -1 multiplies by 2/n; any other mode leaves data
        // unchanged.
        if (mode == 1) {
            for (int k = 1; k <= n + 1; ++k) {
                data[k - 1] = values[k];
            }
        } else if (mode == -1) {
            for (int k = 1; k <= n + 1; ++k) {
                data[k - 1] = (float) (2.0 * values[k] / n);
            }
        }
    }

    // Sine transform of n values; the last entry is cleared.
    private void sineTransform1d(float[] data, int n, int mode) {
        // Same scheme as realFft1d for a sine series: n inputs go into a 1-based buffer, mirrored
        // pairs are folded with weight wi, fft1d runs, and a running sum rebuilds the odd-index
        // coefficients. data needs n + 1 entries because index n is written at the end.
        double wi = 0.0;
        double wr = 1.0;
        int mirror = n + 2;
        float[] values = new float[n + 1];

        for (int k = 1; k <= n; ++k) {
            values[k] = data[k - 1];
        }

        double theta = Math.PI / n;
        double halfSine = Math.sin(theta * 0.5);
        double wpr = halfSine * -2.0 * halfSine;
        double wpi = Math.sin(theta);
        // The first entry is cleared, since every sine term is zero at position 0.
        values[1] = 0.0F;

        // Loop runs to n/2 + 1; at that last j the index is its own mirror, so y2 is zero and the
        // entry becomes wi times twice its value.
        for (int j = 2; j <= (n >> 1) + 1; ++j) {
            double wtemp = wr;
            wr = wr * wpr - wi * wpi + wr;
            wi = wi * wpr + wtemp * wpi + wi;
            float y1 = (float) (wi * (values[j] + values[mirror - j]));
            float y2 = (float) (0.5 * (values[j] - values[mirror - j]));
            values[j] = y1 + y2;
            values[mirror - j] = y1 - y2;
        }

        fft1d(values, (long) n, 1);
        // Slot 1 is halved and slot 2 cleared before the running sum interleaves: each odd slot
        // takes the next even slot, and each even slot takes the accumulated sum of the odd slots.
        values[1] = (float) (values[1] * 0.5);
        values[2] = 0.0F;

        float sum = 0.0F;
        for (int j = 1; j <= n - 1; j += 2) {
            sum += values[j];
            values[j] = values[j + 1];
            values[j + 1] = sum;
        }

        if (mode == 1) {
            for (int k = 1; k <= n; ++k) {
                data[k - 1] = values[k];
            }
        } else if (mode == -1) {
            for (int k = 1; k <= n; ++k) {
                data[k - 1] = 2.0F * values[k] / n;
            }
        }

        // Node n lies on the far boundary where every sine term vanishes, so 0 is its exact value.
        data[n] = 0.0F;
    }

    /**
     * Trilinear interpolation of field at fractional grid coordinates. Coordinates sitting in the
     * last cell index of an axis (gridX, gridY or gridZ) have no +1 neighbour, so that axis is
     * dropped and the remaining axes are interpolated; at px = gridX, py = 2.25, pz = 1.5 the
     * result is a bilinear blend in y and z. Casting truncates toward zero, so a coordinate
     * between -1 and 0 uses cell 0 with a negative fraction, and one at -1 or below, or at or
     * beyond count + 1, reads outside the arrays.
     */
    private float interpolate(FloatMatrix[] field, float px, float py, float pz) {
        int cellX = (int) px;
        int cellY = (int) py;
        int cellZ = (int) pz;
        float fracX = px - cellX;
        float fracY = py - cellY;
        float fracZ = pz - cellZ;
        return cellX == this.gridX && cellY == this.gridY && cellZ == this.gridZ ? field[cellZ].table[cellX][cellY] : (cellX == this.gridX && cellZ == this.gridZ ? (1.0F - fracY) * field[cellZ].table[cellX][cellY] + fracY * field[cellZ].table[cellX][cellY + 1] : (cellY == this.gridY && cellZ == this.gridZ ? (1.0F - fracX) * field[cellZ].table[cellX][cellY] + fracX * field[cellZ].table[cellX + 1][cellY] : (cellX == this.gridX && cellY == this.gridY ? (1.0F - fracZ) * field[cellZ].table[cellX][cellY] + fracZ * field[cellZ + 1].table[cellX][cellY] : (cellX == this.gridX ? (1.0F - fracY) * (1.0F - fracZ) * field[cellZ].table[cellX][cellY] + fracY * (1.0F - fracZ) * field[cellZ].table[cellX][cellY + 1] + fracZ * (1.0F - fracY) * field[cellZ + 1].table[cellX][cellY] + fracZ * fracY * field[cellZ + 1].table[cellX][cellY + 1] : (cellY == this.gridY ? (1.0F - fracX) * (1.0F - fracZ) * field[cellZ].table[cellX][cellY] + fracX * (1.0F - fracZ) * field[cellZ].table[cellX + 1][cellY] + fracZ * (1.0F - fracX) * field[cellZ + 1].table[cellX][cellY] + fracZ * fracX * field[cellZ + 1].table[cellX + 1][cellY] : (cellZ == this.gridZ ? (1.0F - fracX) * (1.0F - fracY) * field[cellZ].table[cellX][cellY] + fracX * (1.0F - fracY) * field[cellZ].table[cellX + 1][cellY] + fracY * (1.0F - fracX) * field[cellZ].table[cellX][cellY + 1] + fracY * fracX * field[cellZ].table[cellX + 1][cellY + 1] : (1.0F - fracX) * (1.0F - fracY) * (1.0F - fracZ) * field[cellZ].table[cellX][cellY] + (1.0F - fracX) * fracY * (1.0F - fracZ) * field[cellZ].table[cellX][cellY + 1] + fracX * (1.0F - fracY) * (1.0F - fracZ) * field[cellZ].table[cellX + 1][cellY] + fracX * fracY * (1.0F - fracZ) * field[cellZ].table[cellX + 1][cellY + 1] + (1.0F - fracX) * (1.0F - fracY) * fracZ * field[cellZ + 1].table[cellX][cellY] + (1.0F - fracX) * fracY * fracZ * field[cellZ + 1].table[cellX][cellY + 1] + fracX * (1.0F - fracY) * fracZ * field[cellZ + 1].table[cellX + 1][cellY] + fracX * fracY * fracZ * field[cellZ + 1].table[cellX + 1][cellY + 1]))))));
    }

    // Cosine transform along all three axes; rowMode is used for the innermost axis.
    private void transformAxes(FloatMatrix[] field, int mode, int rowMode) {
        // Applies realFft1d along y on each row in place, along x through the column buffer, then
        // along z through a fresh depth buffer for each node. Each 1-D call needs a contiguous
        // array, so columns and depths are copied out and back. The arrays must have gridZ + 1
        // layers of (gridX + 1) by (gridY + 1) nodes.
        float[] column = new float[this.gridX + 1];

        for (int z = 0; z <= this.gridZ; ++z) {
            for (int x = 0; x <= this.gridX; ++x) {
                realFft1d(field[z].table[x], this.gridY, rowMode);
            }

            for (int y = 0; y <= this.gridY; ++y) {
                for (int x = 0; x <= this.gridX; ++x) {
                    column[x] = field[z].table[x][y];
                }

                realFft1d(column, this.gridX, mode);

                for (int x = 0; x <= this.gridX; ++x) {
                    field[z].table[x][y] = column[x];
                }
            }
        }

        for (int x = 0; x <= this.gridX; ++x) {
            for (int y = 0; y <= this.gridY; ++y) {
                float[] depth = new float[this.gridZ + 1];

                for (int z = 0; z <= this.gridZ; ++z) {
                    depth[z] = field[z].table[x][y];
                }

                realFft1d(depth, this.gridZ, mode);

                for (int z = 0; z <= this.gridZ; ++z) {
                    field[z].table[x][y] = depth[z];
                }
            }
        }
    }

    // Complex FFT over three dimensions given in dims[1..3].
    private static void fft3d(WrappingVolumeCopy data, int[] dims, int dimensionCount, int sign) {
        // Uses 1-based linear indices into data, with real parts at odd indices and imaginary
        // parts at the next index, so the element range is 1 to 2 * total. Axes are handled from
        // dims[3] down to dims[1]; for each axis a bit-reversal pass is followed by butterflies,
        // and previous accumulates the product of the sizes already done. For dims {_, 1, 4, 8}:
        // total is 32, and the first axis gets ip1 = 2, ip2 = 16, ip3 = 64.
        long total = 1L;

        for (int dim = 1; dim <= 3; ++dim) {
            total *= dims[dim];
        }

        long previous = 1L;

        for (int dim = 3; dim > 0; --dim) {
            long size = dims[dim];
            long remaining = total / (size * previous);
            long ip1 = previous << 1;
            long ip2 = ip1 * size;
            long ip3 = ip2 * remaining;
            long reversed = 1L;

            // Bit-reversal along the current axis: whole blocks of ip1 floats are swapped,
            // repeated every ip2 floats through the full range ip3.
            for (long i2 = 1L; i2 <= ip2; i2 += ip1) {
                if (i2 < reversed) {
                    for (long i1 = i2; i1 <= i2 + ip1 - 2L; i1 += 2L) {
                        for (long i3 = i1; i3 <= ip3; i3 += ip2) {
                            long target = reversed + i3 - i2;
                            data.swapLinear((int) i3, (int) target);
                            data.swapLinear((int) i3 + 1, (int) target + 1);
                        }
                    }
                }

                long bit = ip2 >> 1;
                for (; bit >= ip1 && reversed > bit; reversed -= bit, bit >>= 1) {
                }

                reversed += bit;
            }

            long ifp2;
            // Butterflies along the current axis with span ifp1 doubling each pass; sign picks the
            // direction of the twiddle angle, and the twiddle advances by the same sine recurrence
            // as in fft1d, here in float.
            for (long ifp1 = ip1; ifp1 < ip2; ifp1 = ifp2) {
                ifp2 = ifp1 << 1;
                float theta = (float) (sign * 2 * Math.PI / (ifp2 / ip1));
                float halfSine = (float) Math.sin(0.5 * theta);
                float wpr = (float) (-2.0 * halfSine * halfSine);
                float wpi = (float) Math.sin(theta);
                float wr = 1.0F;
                float wi = 0.0F;

                for (long i3 = 1L; i3 <= ifp1; i3 += ip1) {
                    for (long i1 = i3; i1 <= i3 + ip1 - 2L; i1 += 2L) {
                        for (long i2 = i1; i2 <= ip3; i2 += ifp2) {
                            long k1 = i2;
                            long k2 = i2 + ifp1;
                            double tempReal = wr * data.getLinear((int) k2) - wi * data.getLinear((int) k2 + 1);
                            double tempImag = wr * data.getLinear((int) k2 + 1) + wi * data.getLinear((int) k2);
                            data.setLinear((int) k2, (float) (data.getLinear((int) k1) - tempReal));
                            data.setLinear((int) k2 + 1, (float) (data.getLinear((int) k1 + 1) - tempImag));
                            data.addLinear((int) k1, (float) tempReal);
                            data.addLinear((int) k1 + 1, (float) tempImag);
                        }
                    }

                    float wtemp = wr;
                    wr = wr * wpr - wi * wpi + wr;
                    wi = wi * wpr + wtemp * wpi + wi;
                }
            }

            // The next, slower axis steps over all the elements of the axes already transformed.
            previous *= size;
        }
    }

    // Real FFT of a rows x cols plane; the Nyquist values are kept in speq.
    private void realFft3d(WrappingVolumeCopy data, FloatPlaneB speq, int planes, int rows, int cols, int sign) {
        // Real transform of one plane of rows by cols values, viewed as rows by cols/2 complex
        // values for fft3d. On the forward path the first complex value of each row is kept in
        // speq, and the unpacking loop combines each column pair with its mirror in row and
        // column. The check below stops the whole process when the data shape does not match rows
        // by cols.
        int[] dims = new int[4];
        if (data.sizeK * data.sizeL * data.sizeM != rows * 1 * cols) {
            System.err.println("rlft3: problem with dimensions or contiguity of data array\n");
            System.exit(1);
        }

        // c2 is -0.5 forward and +0.5 inverse, the only sign change in the unpacking formulas
        // between directions.
        float c2 = -0.5F * sign;
        double theta = sign * 2 * (Math.PI / cols);
        double halfSine = (float) Math.sin(theta * 0.5);
        double wpr = halfSine * -2.0 * halfSine;
        double wpi = (float) Math.sin(theta);
        // fft3d sees one plane, rows rows and cols/2 complex columns.
        dims[1] = 1;
        dims[2] = rows;
        dims[3] = cols >> 1;
        // Forward runs the complex transform first and unpacks after; the inverse, at the end of
        // this method, packs first and transforms last. The offset shift around each fft3d call is
        // undone right after it, so getAt and setAt below use the usual indexing.
        if (sign == 1) {
            data.shiftOffset(0, 0, -1);
            fft3d(data, dims, 3, sign);
            data.shiftOffset(0, 0, 1);

            // For each row, the first complex value is copied to speq slots 2 * row - 1 and 2 *
            // row before the unpacking loop overwrites columns 1 and 2.
            for (int plane = 1; plane <= 1; ++plane) {
                int slot = 0;

                for (int row = 1; row <= rows; ++row) {
                    ++slot;
                    speq.set(plane, slot, data.getAt(plane, row, 1));
                    ++slot;
                    speq.set(plane, slot, data.getAt(plane, row, 2));
                }
            }
        }

        for (int plane = 1; plane <= 1; ++plane) {
            int mirrorPlane = plane != 1 ? 1 - plane + 2 : 1;
            double wr = 1.0;
            double wi = 0.0;
            int column = 1;
            int step = 1;

            // step counts column pairs from 1 to cols/4 + 1, with column = 2 * step - 1; the
            // twiddle is advanced once per step, after all rows are done.
            while (step <= (cols >> 2) + 1) {
                for (int row = 1; row <= rows; ++row) {
                    if (step == 1) {
                        // Row 1 is its own mirror and any other row r pairs with row rows - r + 2,
                        // whose saved values sit at speq slot 2(rows - r) + 3. With rows = 4, row
                        // 2 reads slots 7 and 8, where row 4 was saved.
                        int mirrorRow = row != 1 ? (rows - row << 1) + 3 : 1;
                        float h1r = 0.5F * (data.getAt(plane, row, 1) + speq.get(mirrorPlane, mirrorRow));
                        float h1i = 0.5F * (data.getAt(plane, row, 2) - speq.get(mirrorPlane, mirrorRow + 1));
                        float h2i = c2 * (data.getAt(plane, row, 1) - speq.get(mirrorPlane, mirrorRow));
                        float h2r = -c2 * (data.getAt(plane, row, 2) + speq.get(mirrorPlane, mirrorRow + 1));
                        data.setAt(plane, row, 1, h1r + h2r);
                        data.setAt(plane, row, 2, h1i + h2i);
                        speq.set(mirrorPlane, mirrorRow, h1r - h2r);
                        speq.set(mirrorPlane, mirrorRow + 1, h2i - h1i);
                    } else {
                        int mirrorRow = row != 1 ? rows - row + 2 : 1;
                        // Mirror column pair: with cols = 8 and step 2, columns 3-4 pair with 7-8.
                        int mirrorColumn = cols + 3 - (step << 1);
                        float h1r = 0.5F * (data.getAt(plane, row, column) + data.getAt(mirrorPlane, mirrorRow, mirrorColumn));
                        float h1i = 0.5F * (data.getAt(plane, row, column + 1) - data.getAt(mirrorPlane, mirrorRow, mirrorColumn + 1));
                        float h2i = c2 * (data.getAt(plane, row, column) - data.getAt(mirrorPlane, mirrorRow, mirrorColumn));
                        float h2r = -c2 * (data.getAt(plane, row, column + 1) + data.getAt(mirrorPlane, mirrorRow, mirrorColumn + 1));
                        data.setAt(plane, row, column, (float) (h1r + wr * h2r - wi * h2i));
                        data.setAt(plane, row, column + 1, (float) (h1i + wr * h2i + wi * h2r));
                        data.setAt(mirrorPlane, mirrorRow, mirrorColumn, (float) (h1r - wr * h2r + wi * h2i));
                        data.setAt(mirrorPlane, mirrorRow, mirrorColumn + 1, (float) (-h1i + wr * h2i + wi * h2r));
                    }
                }

                double wtemp = wr;
                wr = wr * wpr - wi * wpi + wr;
                wi = wi * wpr + wtemp * wpi + wi;
                ++step;
                column += 2;
            }
        }

        // Inverse path: after the packing above, the complex transform with sign -1 returns the
        // real values.
        if (sign == -1) {
            data.shiftOffset(0, 0, -1);
            fft3d(data, dims, 3, sign);
            data.shiftOffset(0, 0, 1);
        }
    }

    /**
     * Array arguments are stored by reference; computePoints reads them and, between passes, swaps
     * the second pair in. Blur defaults and counters are set here, and sizeExponent is recomputed
     * by computePoints.
     */
    public GridSolver(ArrayList[] sampleSets, float[] sampleValues, float[] secondValues, ArrayList[] secondSets, boolean singlePassFlag, boolean refineFlag, int firstSize, int secondSize) {
        this.sizeExponent = 14;
        this.blurWidth = 0.39D;
        this.blurGrowth = 1.2D;
        this.passCount = 0;
        this.secondPass = false;
        this.singlePass = false;
        this.refineEnabled = true;
        this.reservedCount = 0;
        this.secondGridX = 0;
        this.sampleSets = sampleSets;
        this.sampleValues = sampleValues;
        this.secondValues = secondValues;
        this.secondSets = secondSets;
        this.singlePass = true;
        this.refineEnabled = false;
        this.firstSize = firstSize;
        this.secondSize = secondSize;
    }

    /**
     * Runs the full computation and returns rows of mapped coordinates in sample order. Each pass
     * scans bounds, sizes the grid, converts samples to grid units, allocates the grids, builds
     * the density, integrates, and maps. When singlePass is set the method returns after the first
     * pass. The loop allows one pass when refineEnabled is set and two otherwise.
     */
    public final float[][] computePoints() {
        this.sizeExponent = (int) (Math.log(this.firstSize) / Math.log(2.0D) / 0.5D);

        // Each pass reallocates every per-cell array from the current sampleSets, which may be the
        // second sets on the second pass.
        for (int pass = 0; pass < (this.refineEnabled ? 1 : 2); ++pass) {
            this.cellCount = this.sampleSets.length;
            this.cellFlags = new int[this.cellCount];
            this.tracks = new PointStrip[this.cellCount];
            if (!this.secondPass) {
                // basePoints is allocated only on the first pass, because the second pass reads
                // the first pass's x and y from it.
                this.basePoints = new float[this.cellCount << 2][2];
            }

            this.minZ = Float.MAX_VALUE;
            this.minY = Float.MAX_VALUE;
            this.minX = Float.MAX_VALUE;
            this.maxZ = Float.MIN_VALUE;
            this.maxY = Float.MIN_VALUE;
            this.maxX = Float.MIN_VALUE;
            this.cellFlags[0] = 1;

            // Bounding-box scan over every sample; each set also gets a PointStrip sized to its
            // sample count.
            for (int set = 0; set < this.sampleSets.length; ++set) {
                float[][] samples = (float[][]) this.sampleSets[set].get(0);

                for (int s = 0; s < samples.length; ++s) {
                    float sampleX = samples[s][0];
                    float sampleY = samples[s][1];
                    float sampleZ = samples[s][2];
                    if (sampleX < this.minX) {
                        this.minX = sampleX;
                    }

                    if (sampleX > this.maxX) {
                        this.maxX = sampleX;
                    }

                    if (sampleY < this.minY) {
                        this.minY = sampleY;
                    }

                    if (sampleY > this.maxY) {
                        this.maxY = sampleY;
                    }

                    if (sampleZ < this.minZ) {
                        this.minZ = sampleZ;
                    }

                    if (sampleZ > this.maxZ) {
                        this.maxZ = sampleZ;
                    }
                }

                this.tracks[set] = new PointStrip(this, samples.length);
            }

            // Cube indices are truncated sample coordinates, so the cube spans 0 to (int) max on
            // each axis and expects non-negative coordinates.
            this.densityCube = new float[this.secondPass ? 1 * (1 + (int) this.maxX) : 1 + (int) this.maxX][1 + (int) this.maxY][1 + (int) this.maxZ];
            this.cellIndex = new int[this.cellCount][3];
            // maxZ gains one before the aspect ratio is taken; it is converted to grid units
            // later.
            this.maxZ += 1.0F;
            // x and y share one power-of-two count; sizeExponent 16 gives 256 and 15 gives 2^7 =
            // 128.
            this.gridX = (int) Math.pow(2.0D, (int) (0.5D * this.sizeExponent));
            this.gridY = (int) Math.pow(2.0D, (int) (0.5D * this.sizeExponent));
            // Rounded log2 of the x extent relative to the z extent.
            int aspectExponent;
            // Rounds log2 of the ratio to the nearest integer: if floor + ceil exceeds twice the
            // value, the fraction is under one half and floor is taken, else ceil. Ratio 3: log2
            // about 1.585, 1 + 2 = 3 < 3.17, so 2. Ratio 2.5: log2 about 1.32, 3 > 2.64, so 1. An
            // exact power of two gives floor = ceil.
            if (Math.ceil(Math.log((this.maxX - this.minX) / (this.maxZ - this.minZ)) / Math.log(2.0D)) + Math.floor(Math.log((this.maxX - this.minX) / (this.maxZ - this.minZ)) / Math.log(2.0D)) > 2.0D * Math.log((this.maxX - this.minX) / (this.maxZ - this.minZ)) / Math.log(2.0D)) {
                aspectExponent = (int) Math.floor(Math.log((this.maxX - this.minX) / (this.maxZ - this.minZ)) / Math.log(2.0D));
            } else {
                aspectExponent = (int) Math.ceil(Math.log((this.maxX - this.minX) / (this.maxZ - this.minZ)) / Math.log(2.0D));
            }

            // The z count is half of 2 raised to the rounded-up half of (sizeExponent -
            // aspectExponent). With sizeExponent 16 and aspectExponent 2: ceil(7) = 7, 2^7 / 2 =
            // 64.
            this.gridZ = (int) Math.pow(2.0D, (int) Math.ceil(0.5D * (this.sizeExponent - aspectExponent))) / 2;
            // The second pass takes gridX from the value recorded on the first pass and uses gridY
            // as its z count.
            if (this.secondPass) {
                this.gridX = this.secondGridX;
                this.gridZ = this.gridY;
            } else {
                this.secondGridX = Math.max(this.gridZ, 16);
            }

            // Single-pass mode overrides the count computed above with two z cells.
            if (this.singlePass) {
                this.gridZ = 2;
            }

            // Whichever axis needs larger cells gets a domain of twice its sample range, centred
            // on it (max + range/2 down to min - range/2). The other axis takes the width that
            // keeps cells square. With x 0..10, y 0..4 and a 256 by 256 grid: x spans -5..15 and y
            // spans 20 units centred on 2, that is -8..12.
            if ((this.maxX - this.minX) / this.gridX > (this.maxY - this.minY) / this.gridY) {
                this.domainMaxX = (float) (0.5D * (3.0D * this.maxX + -1.0D * this.minX));
                this.domainMinX = (float) (0.5D * (-1.0D * this.maxX + 3.0D * this.minX));
                this.domainMaxY = (float) (0.5D * (this.maxY + this.minY + (this.domainMaxX - this.domainMinX) * this.gridY / this.gridX));
                this.domainMinY = (float) (0.5D * (this.maxY + this.minY - (this.domainMaxX - this.domainMinX) * this.gridY / this.gridX));
                this.domainMaxZ = this.maxZ;
                this.domainMinZ = 0.0F;
            } else {
                this.domainMaxY = (float) (0.5D * (3.0D * this.maxY + -1.0D * this.minY));
                this.domainMinY = (float) (0.5D * (-1.0D * this.maxY + 3.0D * this.minY));
                this.domainMaxX = (float) (0.5D * (this.maxX + this.minX + (this.domainMaxY - this.domainMinY) * this.gridX / this.gridY));
                this.domainMinX = (float) (0.5D * (this.maxX + this.minX - (this.domainMaxY - this.domainMinY) * this.gridX / this.gridY));
                this.domainMaxZ = this.maxZ;
                this.domainMinZ = 0.0F;
            }

            this.cellMap = new int[this.cellCount];
            this.cellSizeX = (this.domainMaxX - this.domainMinX) / this.gridX;
            this.cellSizeY = (this.domainMaxY - this.domainMinY) / this.gridY;
            this.cellSizeZ = this.domainMaxZ / this.gridZ;
            // Warns when the two cell sizes differ by more than 0.1 percent; the run continues
            // either way.
            if (Math.abs(this.cellSizeX / this.cellSizeY - 1.0F) > 0.001D) {
                System.err.println("WARNING: Area elements are not square: " + this.cellSizeX + " : " + this.cellSizeY + "\n");
            }

            int cellSlot = 0;
            int node = 0;
            boolean firstNode = true;

            // Converts every sample to grid units in its set's PointStrip and records the
            // truncated coordinates of each set's first sample in cellIndex.
            for (int set = 0; set < this.sampleSets.length; ++set) {
                this.cellMap[set] = set;
                float[][] samples = (float[][]) this.sampleSets[set].get(0);

                for (int s = 0; s < samples.length; ++s) {
                    float sampleX = samples[s][0];
                    float sampleY = samples[s][1];
                    float sampleZ = samples[s][2];
                    // cellSlot only advances when a set has a first sample, so after an empty set
                    // later sets fill cellIndex one slot earlier than their own index.
                    if (firstNode) {
                        this.cellIndex[cellSlot][0] = (int) sampleX;
                        this.cellIndex[cellSlot][1] = (int) sampleY;
                        this.cellIndex[cellSlot++][2] = (int) sampleZ;
                        firstNode = false;
                    }

                    this.tracks[set].nodes[node].x = (sampleX - this.domainMinX) / this.cellSizeX;
                    this.tracks[set].nodes[node].y = (sampleY - this.domainMinY) / this.cellSizeY;
                    this.tracks[set].nodes[node++].bias = sampleZ / this.cellSizeZ;
                }

                node = 0;
                firstNode = true;
            }

            // Bounds move to grid units for accumulateDensity. Continuing the example above, minX
            // 0 becomes 5 / (20 / 256) = 64 and maxX 10 becomes 192.
            this.minX = (this.minX - this.domainMinX) / this.cellSizeX;
            this.minY = (this.minY - this.domainMinY) / this.cellSizeY;
            this.maxX = (this.maxX - this.domainMinX) / this.cellSizeX;
            this.maxY = (this.maxY - this.domainMinY) / this.cellSizeY;
            this.maxZ /= this.cellSizeZ;
            this.minZ /= this.cellSizeZ;
            // Every grid array gets gridZ + 1 layers of (gridX + 1) by (gridY + 1) nodes, matching
            // the inclusive loops used throughout.
            this.gradZ = new FloatMatrix[this.gridZ + 1];
            this.gradX = new FloatMatrix[this.gridZ + 1];
            this.gradY = new FloatMatrix[this.gridZ + 1];
            this.spectrum = new FloatMatrix[this.gridZ + 1];
            this.density = new FloatMatrix[this.gridZ + 1];
            this.velocityX = new FloatMatrix[this.gridZ + 1];
            this.velocityY = new FloatMatrix[this.gridZ + 1];
            this.velocityZ = new FloatMatrix[this.gridZ + 1];
            this.positionX = new FloatMatrix[this.gridZ + 1];
            this.nextX = new FloatMatrix[this.gridZ + 1];
            this.positionY = new FloatMatrix[this.gridZ + 1];
            this.nextY = new FloatMatrix[this.gridZ + 1];
            this.positionZ = new FloatMatrix[this.gridZ + 1];
            this.nextZ = new FloatMatrix[this.gridZ + 1];

            for (int z = 0; z <= this.gridZ; ++z) {
                this.gradX[z] = new FloatMatrix(this, this.gridX + 1, this.gridY + 1);
                this.gradY[z] = new FloatMatrix(this, this.gridX + 1, this.gridY + 1);
                this.gradZ[z] = new FloatMatrix(this, this.gridX + 1, this.gridY + 1);
                this.spectrum[z] = new FloatMatrix(this, this.gridX + 1, this.gridY + 1);
                this.density[z] = new FloatMatrix(this, this.gridX + 1, this.gridY + 1);
                this.velocityX[z] = new FloatMatrix(this, this.gridX + 1, this.gridY + 1);
                this.velocityY[z] = new FloatMatrix(this, this.gridX + 1, this.gridY + 1);
                this.velocityZ[z] = new FloatMatrix(this, this.gridX + 1, this.gridY + 1);
                this.positionX[z] = new FloatMatrix(this, this.gridX + 1, this.gridY + 1);
                this.nextX[z] = new FloatMatrix(this, this.gridX + 1, this.gridY + 1);
                this.positionY[z] = new FloatMatrix(this, this.gridX + 1, this.gridY + 1);
                this.nextY[z] = new FloatMatrix(this, this.gridX + 1, this.gridY + 1);
                this.positionZ[z] = new FloatMatrix(this, this.gridX + 1, this.gridY + 1);
                this.nextZ[z] = new FloatMatrix(this, this.gridX + 1, this.gridY + 1);
            }

            // Order matters: accumulateDensity leaves cosine coefficients in density, which
            // advectParticles expects on entry.
            this.accumulateDensity();

            // advectParticles returns false after a failed Newton solve or when its step falls
            // below 1e-5. Each call smooths density in place at least once more, with a kernel
            // widened through passCount, before it integrates again from the starting node
            // positions.
            while (!this.advectParticles()) {
            }

            // Reads positionX/Y/Z through mapPoint, so it must follow a successful integration.
            this.mapPoints();
            if (this.singlePass) {
                return this.outputPoints;
            }

            // Second-pass setup: the second values and sets replace the first, and the exponent
            // comes from secondSize.
            this.sampleValues = this.secondValues;
            this.sampleSets = this.secondSets;
            this.secondPass = true;
            this.sizeExponent = (int) (Math.log(this.secondSize) / Math.log(2.0D) / 0.5D);
            // With refinement enabled, a separate single-pass solver is built on the second sets
            // and its result is mapped through mapPoints.
            if (this.refineEnabled) {
                this.refiner = new GridSolver(this.sampleSets, this.sampleValues, null, null, true, false, this.secondSize, this.secondSize);
                this.refiner.computePoints();
                this.mapPoints();
            }
        }

        return this.outputPoints;
    }

    // Maps every sample through the computed displacement grid.
    private void mapPoints() {
        // point is reused across samples, and mapPoint rescales its argument in place; after the
        // first call point refers to whatever mapPoint returned, and its fields are overwritten
        // before each use.
        Point point = new Point();
        // Output rows are indexed by a running count across sets, so the total number of samples
        // must not exceed four per set.
        this.outputPoints = new float[this.cellCount << 2][3];
        int index = 0;

        for (int set = 0; set < this.sampleSets.length; ++set) {
            float[][] samples = (float[][]) this.sampleSets[set].get(0);

            for (int s = 0; s < samples.length; ++s) {
                float sampleX = samples[s][0];
                float sampleY = samples[s][1];
                float sampleZ = samples[s][2];
                point.x = sampleX;
                point.y = sampleY;
                point.bias = sampleZ;
                Point mapped;
                // The condition reduces to secondPass && refineEnabled.
                if (this.secondPass && (!this.secondPass || this.refineEnabled)) {
                    mapped = this.refiner.mapPoint(point);
                } else {
                    mapped = this.mapPoint(point);
                }

                point = mapped;
                // First pass in single-pass mode writes x, y and 1; a first pass otherwise stores
                // x and y in basePoints. The second pass writes the stored x and y beside its own
                // mapped x.
                if (!this.secondPass) {
                    if (this.singlePass) {
                        this.outputPoints[index][0] = point.x;
                        this.outputPoints[index][1] = point.y;
                        this.outputPoints[index][2] = 1.0F;
                    } else {
                        this.basePoints[index][0] = point.x;
                        this.basePoints[index][1] = point.y;
                    }
                } else {
                    this.outputPoints[index][0] = this.basePoints[index][0];
                    this.outputPoints[index][1] = this.basePoints[index][1];
                    this.outputPoints[index][2] = point.x;
                }

                ++index;
            }
        }
    }

    // Maps one sample, given in domain units, through the computed displacement grid.
    final Point mapPoint(Point point) {
        Point mapped;
        Point bottom = new Point();
        Point top = new Point();
        Point left = new Point();
        Point right = new Point();
        Point upperLeft = new Point();
        Point nearColumn = new Point();
        Point farColumn = new Point();
        Point result = new Point();
        // Rescales the argument itself into grid units, so callers see their point changed.
        point.x = (point.x - this.domainMinX) * this.gridX / (this.domainMaxX - this.domainMinX);
        point.y = (point.y - this.domainMinY) * this.gridY / (this.domainMaxY - this.domainMinY);
        point.bias = point.bias * this.gridZ / this.domainMaxZ;
        int cellX = (int) point.x;
        int cellY = (int) point.y;
        int cellZ = (int) point.bias;
        // Cell indices are clamped to the last cell, so a point on or past the far edge uses that
        // cell with a fraction of 1 or more.
        if (cellX >= this.gridX) {
            cellX = this.gridX - 1;
        }

        if (cellY >= this.gridY) {
            cellY = this.gridY - 1;
        }

        if (cellZ >= this.gridZ) {
            cellZ = this.gridZ - 1;
        }

        // Truncation gives 0 for coordinates between -1 and 0, so only points at least one cell
        // before the grid fail this test; they are returned as they are, already rescaled to grid
        // units.
        if (cellX >= 0 && cellX <= this.gridX && cellY >= 0 && cellY <= this.gridY) {
            float tx = point.x - cellX;
            float ty = point.y - cellY;
            float tz = point.bias - cellZ;
            // Displaced positions along the four edges of the cell at the point's fractions:
            // bottom and top vary in x, left and right vary in y.
            bottom.x = (1.0F - tx) * this.positionX[cellZ].table[cellX][cellY] + tx * this.positionX[cellZ].table[cellX + 1][cellY];
            bottom.y = (1.0F - tx) * this.positionY[cellZ].table[cellX][cellY] + tx * this.positionY[cellZ].table[cellX + 1][cellY];
            top.x = (1.0F - tx) * this.positionX[cellZ].table[cellX][cellY + 1] + tx * this.positionX[cellZ].table[cellX + 1][cellY + 1];
            top.y = (1.0F - tx) * this.positionY[cellZ].table[cellX][cellY + 1] + tx * this.positionY[cellZ].table[cellX + 1][cellY + 1];
            left.x = (1.0F - ty) * this.positionX[cellZ].table[cellX][cellY] + ty * this.positionX[cellZ].table[cellX][cellY + 1];
            left.y = (1.0F - ty) * this.positionY[cellZ].table[cellX][cellY] + ty * this.positionY[cellZ].table[cellX][cellY + 1];
            left.bias = (1.0F - ty) * this.positionZ[cellZ].table[cellX][cellY] + ty * this.positionZ[cellZ].table[cellX][cellY + 1];
            right.x = (1.0F - ty) * this.positionX[cellZ].table[cellX + 1][cellY] + ty * this.positionX[cellZ].table[cellX + 1][cellY + 1];
            right.y = (1.0F - ty) * this.positionY[cellZ].table[cellX + 1][cellY] + ty * this.positionY[cellZ].table[cellX + 1][cellY + 1];
            // Same edge blends one layer up and in z, for solving the vertical coordinate in the
            // y-z plane.
            upperLeft.y = (1.0F - ty) * this.positionY[cellZ + 1].table[cellX][cellY] + ty * this.positionY[cellZ + 1].table[cellX][cellY + 1];
            upperLeft.bias = (1.0F - ty) * this.positionZ[cellZ + 1].table[cellX][cellY] + ty * this.positionZ[cellZ + 1].table[cellX][cellY + 1];
            nearColumn.y = (1.0F - tz) * this.positionY[cellZ].table[cellX][cellY] + tz * this.positionY[cellZ + 1].table[cellX][cellY];
            nearColumn.bias = (1.0F - tz) * this.positionZ[cellZ].table[cellX][cellY] + tz * this.positionZ[cellZ + 1].table[cellX][cellY];
            farColumn.y = (1.0F - tz) * this.positionY[cellZ].table[cellX][cellY + 1] + tz * this.positionY[cellZ + 1].table[cellX][cellY + 1];
            farColumn.bias = (1.0F - tz) * this.positionZ[cellZ].table[cellX][cellY + 1] + tz * this.positionZ[cellZ + 1].table[cellX][cellY + 1];
            // alongXY is the fraction along bottom-to-top where that segment crosses
            // left-to-right, solved by Cramer's rule; parallel segments make the denominator zero.
            // On an undisplaced grid with cell (2,3) and fractions 0.25, 0.5: bottom (2.25,3), top
            // (2.25,4), left (2,3.5), right (3,3.5) give 0.5/1 = 0.5, and the mapped point is
            // (2.25, 3.5).
            float denominatorXY = (top.x - bottom.x) * (left.y - right.y) + (bottom.y - top.y) * (left.x - right.x);
            float alongXY = ((left.x - bottom.x) * (left.y - right.y) + (bottom.y - left.y) * (left.x - right.x)) / denominatorXY;
            // alongZ is the same crossing in the y-z plane, between nearColumn-to-farColumn and
            // left-to-upperLeft.
            float denominatorZ = (farColumn.bias - nearColumn.bias) * (left.y - upperLeft.y) + (nearColumn.y - farColumn.y) * (left.bias - upperLeft.bias);
            float alongZ = ((left.bias - nearColumn.bias) * (left.y - upperLeft.y) + (nearColumn.y - left.y) * (left.bias - upperLeft.bias)) / denominatorZ;
            // Turns grid coordinates back into domain units by blending the domain bounds with the
            // fraction of the grid covered.
            result.x = (1.0F - (bottom.x + alongXY * (top.x - bottom.x)) / this.gridX) * this.domainMinX
                    + (bottom.x + alongXY * (top.x - bottom.x)) / this.gridX * this.domainMaxX;
            result.y = (1.0F - (bottom.y + alongXY * (top.y - bottom.y)) / this.gridY) * this.domainMinY
                    + (bottom.y + alongXY * (top.y - bottom.y)) / this.gridY * this.domainMaxY;
            // The z blend runs from 0, the domain's lower z bound, to domainMaxZ.
            result.bias = (1.0F - (nearColumn.bias + alongZ * (farColumn.bias - nearColumn.bias)) / this.gridZ) * 0.0F
                    + (nearColumn.bias + alongZ * (farColumn.bias - nearColumn.bias)) / this.gridZ * this.domainMaxZ;
            mapped = result;
        } else {
            mapped = point;
        }
        return mapped;
    }

    // Builds the velocity field (gradient of the diffused density divided by the density) at the given time.
    private void computeGradients(float time) {
        // Diffuses the stored coefficients: each is scaled by exp(-(kx^2 + ky^2 + kz^2) * time)
        // with k = pi * index / count on each axis. At x = gridX/2, y = z = 0 and time 0.1, kx =
        // pi/2 and the factor is exp(-0.247) = 0.781. At time 0 the factor is 1.
        for (int z = 0; z <= this.gridZ; ++z) {
            for (int x = 0; x <= this.gridX; ++x) {
                for (int y = 0; y <= this.gridY; ++y) {
                    this.spectrum[z].table[x][y] = (float) Math.exp(-(Math.PI * x / this.gridX * (Math.PI * x / this.gridX) + Math.PI * y / this.gridY * (Math.PI * y / this.gridY) + Math.PI * z / this.gridZ * (Math.PI * z / this.gridZ)) * time) * this.density[z].table[x][y];
                }
            }
        }

        // Derivatives along an axis multiply each coefficient by -k for that axis, which turns the
        // cosine series on that axis into a sine series. These lines must run before spectrum is
        // transformed below, since they read its coefficients.
        for (int z = 0; z <= this.gridZ; ++z) {
            for (int x = 0; x <= this.gridX; ++x) {
                for (int y = 0; y <= this.gridY; ++y) {
                    this.gradX[z].table[x][y] = (float) -(Math.PI * x / this.gridX) * this.spectrum[z].table[x][y];
                    this.gradY[z].table[x][y] = (float) -(Math.PI * y / this.gridY) * this.spectrum[z].table[x][y];
                    this.gradZ[z].table[x][y] = (float) -(Math.PI * z / this.gridZ) * this.spectrum[z].table[x][y];
                }
            }
        }

        // spectrum becomes the diffused density on the nodes, the divisor used at the end.
        this.transformAxes(this.spectrum, -1, -1);

        // gradX: sine transform along x, cosine along y and z.
        float[] bufferX = new float[this.gridX + 1];
        // gradX is inverted with cosine along y and z and sine along x, matching the derivative
        // taken along x.
        for (int z = 0; z <= this.gridZ; ++z) {
            for (int x = 0; x <= this.gridX; ++x) {
                this.realFft1d(this.gradX[z].table[x], this.gridY, -1);
            }

            for (int y = 0; y <= this.gridY; ++y) {
                for (int x = 0; x <= this.gridX; ++x) {
                    bufferX[x] = this.gradX[z].table[x][y];
                }

                this.sineTransform1d(bufferX, this.gridX, -1);

                for (int x = 0; x <= this.gridX; ++x) {
                    this.gradX[z].table[x][y] = bufferX[x];
                }
            }
        }

        for (int x = 0; x <= this.gridX; ++x) {
            for (int y = 0; y <= this.gridY; ++y) {
                float[] depth = new float[this.gridZ + 1];

                for (int z = 0; z <= this.gridZ; ++z) {
                    depth[z] = this.gradX[z].table[x][y];
                }

                this.realFft1d(depth, this.gridZ, -1);

                for (int z = 0; z <= this.gridZ; ++z) {
                    this.gradX[z].table[x][y] = depth[z];
                }
            }
        }

        // gradY: sine transform along y, cosine along x and z.
        float[] bufferY = new float[this.gridX + 1];
        for (int z = 0; z <= this.gridZ; ++z) {
            for (int x = 0; x <= this.gridX; ++x) {
                this.sineTransform1d(this.gradY[z].table[x], this.gridY, -1);
            }

            for (int y = 0; y <= this.gridY; ++y) {
                for (int x = 0; x <= this.gridX; ++x) {
                    bufferY[x] = this.gradY[z].table[x][y];
                }

                this.realFft1d(bufferY, this.gridX, -1);

                for (int x = 0; x <= this.gridX; ++x) {
                    this.gradY[z].table[x][y] = bufferY[x];
                }
            }
        }

        for (int x = 0; x <= this.gridX; ++x) {
            for (int y = 0; y <= this.gridY; ++y) {
                float[] depth = new float[this.gridZ + 1];

                for (int z = 0; z <= this.gridZ; ++z) {
                    depth[z] = this.gradY[z].table[x][y];
                }

                this.realFft1d(depth, this.gridZ, -1);

                for (int z = 0; z <= this.gridZ; ++z) {
                    this.gradY[z].table[x][y] = depth[z];
                }
            }
        }

        // gradZ: sine transform along z, cosine along x and y.
        float[] bufferZ = new float[this.gridX + 1];
        for (int z = 0; z <= this.gridZ; ++z) {
            for (int x = 0; x <= this.gridX; ++x) {
                this.realFft1d(this.gradZ[z].table[x], this.gridY, -1);
            }

            for (int y = 0; y <= this.gridY; ++y) {
                for (int x = 0; x <= this.gridX; ++x) {
                    bufferZ[x] = this.gradZ[z].table[x][y];
                }

                this.realFft1d(bufferZ, this.gridX, -1);

                for (int x = 0; x <= this.gridX; ++x) {
                    this.gradZ[z].table[x][y] = bufferZ[x];
                }
            }
        }

        for (int x = 0; x <= this.gridX; ++x) {
            for (int y = 0; y <= this.gridY; ++y) {
                float[] depth = new float[this.gridZ + 1];

                for (int z = 0; z <= this.gridZ; ++z) {
                    depth[z] = this.gradZ[z].table[x][y];
                }

                this.sineTransform1d(depth, this.gridZ, -1);

                for (int z = 0; z <= this.gridZ; ++z) {
                    this.gradZ[z].table[x][y] = depth[z];
                }
            }
        }

        // Velocity is minus the gradient divided by the diffused density; a zero density node
        // yields an infinite or NaN velocity.
        for (int z = 0; z <= this.gridZ; ++z) {
            for (int x = 0; x <= this.gridX; ++x) {
                for (int y = 0; y <= this.gridY; ++y) {
                    this.gradX[z].table[x][y] = -this.gradX[z].table[x][y] / this.spectrum[z].table[x][y];
                    // Whatever the z transform produced, gradZ ends at zero, so nodes never move
                    // in z; on the second pass gradY is zeroed as well.
                    this.gradY[z].table[x][y] = !this.secondPass ? -this.gradY[z].table[x][y] / this.spectrum[z].table[x][y] : 0.0F;
                    this.gradZ[z].table[x][y] = 0.0F;
                }
            }
        }
    }

    // Blurs the density until it is non-negative, then integrates the grid positions along the velocity field.
    private boolean advectParticles() {
        // Stays at its maximum until a step is accepted, so the loop condition cannot stop the
        // integration early.
        float maxShift = Float.MAX_VALUE;

        do {
            // Turns coefficients into node values for the check and the smoothing; the mode -1
            // scaling makes this the inverse of the forward transforms.
            this.transformAxes(this.density, -1, -1);

            // Ends the whole process if any interior node is below -1e10; nodes at index gridX,
            // gridY or gridZ are not checked.
            for (int z = 0; z < this.gridZ; ++z) {
                for (int x = 0; x < this.gridX; ++x) {
                    for (int y = 0; y < this.gridY; ++y) {
                        if (this.density[z].table[x][y] < -1E10) {
                            System.err.println("ERROR: Negative density in DENSITYFILE.");
                            System.exit(1);
                        }
                    }
                }
            }

            // Blurs each z layer in x and y by FFT convolution. Buffers use 1-based indices and
            // hold nodes 0..gridX-1 by 0..gridY-1, so the last row and column keep their values.
            WrappingVolumeCopy blurred = new WrappingVolumeCopy(this, 1, 1, 1, this.gridX, 1, this.gridY);
            WrappingVolumeCopy kernel = new WrappingVolumeCopy(this, 1, 1, 1, this.gridX, 1, this.gridY);
            WrappingVolumeCopy source = new WrappingVolumeCopy(this, 1, 1, 1, this.gridX, 1, this.gridY);
            FloatPlaneB blurredSpeq = new FloatPlaneB(this, 1, 1, 1, 2 * this.gridX);
            FloatPlaneB kernelSpeq = new FloatPlaneB(this, 1, 1, 1, 2 * this.gridX);
            FloatPlaneB sourceSpeq = new FloatPlaneB(this, 1, 1, 1, 2 * this.gridX);

            for (int z = 0; z <= this.gridZ; ++z) {
                for (int x = 1; x <= this.gridX; ++x) {
                    for (int y = 1; y <= this.gridY; ++y) {
                        int kx;
                        // Indices past half the grid stand for negative offsets, so the kernel
                        // wraps. With gridX = 8, x = 1..4 give offsets 0..3 and x = 5..8 give
                        // -4..-1.
                        if (x > this.gridX / 2) {
                            kx = x - 1 - this.gridX;
                        } else {
                            kx = x - 1;
                        }

                        int ky;
                        if (y > this.gridY / 2) {
                            ky = y - 1 - this.gridY;
                        } else {
                            ky = y - 1;
                        }

                        source.setAt(1, x, y, this.density[z].table[x - 1][y - 1]);
                        // Each kernel entry is the mass of a Gaussian with the current width over
                        // the unit cell around its offset, from erf differences in each axis,
                        // divided by gridX * gridY to offset the unscaled inverse transform. The
                        // kernel is rebuilt for every layer because its forward transform
                        // overwrites the buffer.
                        kernel.setAt(1, x, y, (float) (0.5 * (erf((kx + 0.5) / (Math.sqrt(2.0) * (this.blurWidth * Math.pow(this.blurGrowth, this.passCount))))
                                - erf((kx - 0.5) / (Math.sqrt(2.0) * (this.blurWidth * Math.pow(this.blurGrowth, this.passCount))))) * (erf((ky + 0.5)
                                / (Math.sqrt(2.0) * (this.blurWidth * Math.pow(this.blurGrowth, this.passCount))))
                                - erf((ky - 0.5) / (Math.sqrt(2.0) * (this.blurWidth * Math.pow(this.blurGrowth, this.passCount))))) / (this.gridX * this.gridY)));
                    }
                }

                this.realFft3d(source, sourceSpeq, 1, this.gridX, this.gridY, 1);
                this.realFft3d(kernel, kernelSpeq, 1, this.gridX, this.gridY, 1);

                // Multiplies the two spectra pair by pair as complex numbers, with the real part
                // in odd slots and the imaginary part in even slots.
                for (int x = 1; x <= this.gridX; ++x) {
                    for (int y = 1; y <= this.gridY / 2; ++y) {
                        blurred.setAt(1, x, 2 * y - 1, source.getAt(1, x, 2 * y - 1) * kernel.getAt(1, x, 2 * y - 1) - source.getAt(1, x, 2 * y) * kernel.getAt(1, x, 2 * y));
                        blurred.setAt(1, x, 2 * y, source.getAt(1, x, 2 * y) * kernel.getAt(1, x, 2 * y - 1) + source.getAt(1, x, 2 * y - 1) * kernel.getAt(1, x, 2 * y));
                    }
                }

                // The packed highest-frequency values kept in speq are multiplied the same way.
                for (int x = 1; x <= this.gridX; ++x) {
                    blurredSpeq.set(1, 2 * x - 1, sourceSpeq.get(1, 2 * x - 1) * kernelSpeq.get(1, 2 * x - 1) - sourceSpeq.get(1, 2 * x) * kernelSpeq.get(1, 2 * x));
                    blurredSpeq.set(1, 2 * x, sourceSpeq.get(1, 2 * x) * kernelSpeq.get(1, 2 * x - 1) + sourceSpeq.get(1, 2 * x - 1) * kernelSpeq.get(1, 2 * x));
                }

                this.realFft3d(blurred, blurredSpeq, 1, this.gridX, this.gridY, -1);

                for (int x = 1; x <= this.gridX; ++x) {
                    for (int y = 1; y <= this.gridY; ++y) {
                        this.density[z].table[x - 1][y - 1] = blurred.getAt(1, x, y);
                    }
                }
            }

            // Second blur in the z-y plane for each x column, on gridZ by gridY buffers; it writes
            // layers 0..gridZ-1 and nodes 0..gridY-1, leaving layer gridZ as it was.
            WrappingVolumeCopy blurredZ = new WrappingVolumeCopy(this, 1, 1, 1, this.gridZ, 1, this.gridY);
            WrappingVolumeCopy kernelZ = new WrappingVolumeCopy(this, 1, 1, 1, this.gridZ, 1, this.gridY);
            WrappingVolumeCopy sourceZ = new WrappingVolumeCopy(this, 1, 1, 1, this.gridZ, 1, this.gridY);
            FloatPlaneB blurredSpeqZ = new FloatPlaneB(this, 1, 1, 1, 2 * this.gridZ);
            FloatPlaneB kernelSpeqZ = new FloatPlaneB(this, 1, 1, 1, 2 * this.gridZ);
            FloatPlaneB sourceSpeqZ = new FloatPlaneB(this, 1, 1, 1, 2 * this.gridZ);

            for (int x = 0; x <= this.gridX; ++x) {
                for (int z = 1; z <= this.gridZ; ++z) {
                    for (int y = 1; y <= this.gridY; ++y) {
                        int kz;
                        if (z > this.gridZ / 2) {
                            kz = z - 1 - this.gridZ;
                        } else {
                            kz = z - 1;
                        }

                        int ky;
                        if (y > this.gridY / 2) {
                            ky = y - 1 - this.gridY;
                        } else {
                            ky = y - 1;
                        }

                        sourceZ.setAt(1, z, y, this.density[z - 1].table[x][y - 1]);
                        kernelZ.setAt(1, z, y, (float) (0.5 * (erf((kz + 0.5) / (Math.sqrt(2.0) * (this.blurWidth * Math.pow(this.blurGrowth, this.passCount))))
                                - erf((kz - 0.5) / (Math.sqrt(2.0) * (this.blurWidth * Math.pow(this.blurGrowth, this.passCount))))) * (erf((ky + 0.5)
                                / (Math.sqrt(2.0) * (this.blurWidth * Math.pow(this.blurGrowth, this.passCount))))
                                - erf((ky - 0.5) / (Math.sqrt(2.0) * (this.blurWidth * Math.pow(this.blurGrowth, this.passCount))))) / (this.gridZ * this.gridY)));
                    }
                }

                this.realFft3d(sourceZ, sourceSpeqZ, 1, this.gridZ, this.gridY, 1);
                this.realFft3d(kernelZ, kernelSpeqZ, 1, this.gridZ, this.gridY, 1);

                for (int z = 1; z <= this.gridZ; ++z) {
                    for (int y = 1; y <= this.gridY / 2; ++y) {
                        blurredZ.setAt(1, z, 2 * y - 1, sourceZ.getAt(1, z, 2 * y - 1) * kernelZ.getAt(1, z, 2 * y - 1) - sourceZ.getAt(1, z, 2 * y) * kernelZ.getAt(1, z, 2 * y));
                        blurredZ.setAt(1, z, 2 * y, sourceZ.getAt(1, z, 2 * y) * kernelZ.getAt(1, z, 2 * y - 1) + sourceZ.getAt(1, z, 2 * y - 1) * kernelZ.getAt(1, z, 2 * y));
                    }
                }

                for (int z = 1; z <= this.gridZ; ++z) {
                    blurredSpeqZ.set(1, 2 * z - 1, sourceSpeqZ.get(1, 2 * z - 1) * kernelSpeqZ.get(1, 2 * z - 1) - sourceSpeqZ.get(1, 2 * z) * kernelSpeqZ.get(1, 2 * z));
                    blurredSpeqZ.set(1, 2 * z, sourceSpeqZ.get(1, 2 * z) * kernelSpeqZ.get(1, 2 * z - 1) + sourceSpeqZ.get(1, 2 * z - 1) * kernelSpeqZ.get(1, 2 * z));
                }

                this.realFft3d(blurredZ, blurredSpeqZ, 1, this.gridZ, this.gridY, -1);

                for (int z = 1; z <= this.gridZ; ++z) {
                    for (int y = 1; y <= this.gridY; ++y) {
                        this.density[z - 1].table[x][y - 1] = blurredZ.getAt(1, z, y);
                    }
                }
            }

            // The minimum over interior nodes decides whether another, wider blur round is needed.
            this.minDensity = this.density[0].table[0][0];

            for (int z = 0; z < this.gridZ; ++z) {
                for (int x = 0; x < this.gridX; ++x) {
                    for (int y = 0; y < this.gridY; ++y) {
                        if (this.density[z].table[x][y] < this.minDensity) {
                            this.minDensity = this.density[z].table[x][y];
                        }
                    }
                }
            }

            // Returns density to coefficients before the integration reads it; passCount grows
            // each round, so the third round uses width 0.39 * 1.2^2 = 0.5616.
            this.transformAxes(this.density, 1, 1);
            ++this.passCount;
        } while (this.minDensity < 0.0);

        // Integration starts each call from undisplaced nodes at their indices with a step of
        // 1e-4.
        float step = 1.0E-4F;
        float time = 0.0F;

        for (int z = 0; z <= this.gridZ; ++z) {
            for (int x = 0; x <= this.gridX; ++x) {
                for (int y = 0; y <= this.gridY; ++y) {
                    this.positionX[z].table[x][y] = x;
                    this.positionY[z].table[x][y] = y;
                    this.positionZ[z].table[x][y] = z;
                }
            }
        }

        // Velocities at time 0 seed the first step.
        this.computeGradients(0.0F);

        for (int z = 0; z <= this.gridZ; ++z) {
            for (int x = 0; x <= this.gridX; ++x) {
                for (int y = 0; y <= this.gridY; ++y) {
                    this.velocityX[z].table[x][y] = this.gradX[z].table[x][y];
                    this.velocityY[z].table[x][y] = this.gradY[z].table[x][y];
                    this.velocityZ[z].table[x][y] = this.gradZ[z].table[x][y];
                }
            }
        }

        int iteration = 1;

        do {
            int accepted = 1;
            // Gradients are recomputed for the end of the trial step, so a rejected step is
            // retried with gradients for the smaller step.
            this.computeGradients(time + step);

            sweep:
            for (int z = 0; z <= this.gridZ; ++z) {
                for (int x = 0; x <= this.gridX; ++x) {
                    for (int y = 0; y <= this.gridY; ++y) {
                        // Predictor: the gradient at the end time, read at the Euler-stepped
                        // position.
                        float predictedX = this.interpolate(this.gradX, this.positionX[z].table[x][y] + step * this.velocityX[z].table[x][y],
                                this.positionY[z].table[x][y] + step * this.velocityY[z].table[x][y], this.positionZ[z].table[x][y] + step * this.velocityZ[z].table[x][y]);
                        float predictedY = this.interpolate(this.gradY, this.positionX[z].table[x][y] + step * this.velocityX[z].table[x][y],
                                this.positionY[z].table[x][y] + step * this.velocityY[z].table[x][y], this.positionZ[z].table[x][y] + step * this.velocityZ[z].table[x][y]);
                        float predictedZ = this.interpolate(this.gradZ, this.positionX[z].table[x][y] + step * this.velocityX[z].table[x][y],
                                this.positionY[z].table[x][y] + step * this.velocityY[z].table[x][y], this.positionZ[z].table[x][y] + step * this.velocityZ[z].table[x][y]);
                        // Trapezoidal estimate from the start velocity and the predicted one; it
                        // seeds Newton and serves as the acceptance reference.
                        float midX = (float) (this.positionX[z].table[x][y] + 0.5 * step * (this.velocityX[z].table[x][y] + predictedX));
                        float midY = (float) (this.positionY[z].table[x][y] + 0.5 * step * (this.velocityY[z].table[x][y] + predictedY));
                        float midZ = (float) (this.positionZ[z].table[x][y] + 0.5 * step * (this.velocityZ[z].table[x][y] + predictedZ));
                        float[] next = {this.nextX[z].table[x][y], this.nextY[z].table[x][y], this.nextZ[z].table[x][y]};

                        // Newton iteration for the implicit trapezoidal step.
                        float guessX = midX;
                        float guessY = midY;
                        float guessZ = midZ;
                        boolean converged;
                        int attempt = 1;
                        while (true) {
                            // After 50 Newton updates the last guess is kept but reported as not
                            // converged, which makes this call return false.
                            if (attempt > 50) {
                                next[0] = guessX;
                                next[1] = guessY;
                                next[2] = guessZ;
                                converged = false;
                                break;
                            }

                            // A guess past count + 1 on an axis would read outside the grids, so
                            // the solve stops there as not converged.
                            if (guessX > this.gridX + 1 || guessY > this.gridY + 1 || guessZ > this.gridZ + 1) {
                                converged = false;
                                break;
                            }

                            // Residual of the implicit step: guess - step/2 * v(guess) must equal
                            // position + step/2 * v(position).
                            float residualX = (float) (guessX - 0.5 * step * this.interpolate(this.gradX, guessX, guessY, guessZ) - this.positionX[z].table[x][y]
                                    - 0.5 * step * this.velocityX[z].table[x][y]);
                            float residualY = (float) (guessY - 0.5 * step * this.interpolate(this.gradY, guessX, guessY, guessZ) - this.positionY[z].table[x][y]
                                    - 0.5 * step * this.velocityY[z].table[x][y]);
                            float residualZ = (float) (guessZ - 0.5 * step * this.interpolate(this.gradZ, guessX, guessY, guessZ) - this.positionZ[z].table[x][y]
                                    - 0.5 * step * this.velocityZ[z].table[x][y]);
                            int x0 = (int) guessX;
                            int y0 = (int) guessY;
                            int z0 = (int) guessZ;
                            int x1;
                            // At the far edge the next index wraps to 0.
                            if (x0 == this.gridX) {
                                x1 = 0;
                            } else {
                                x1 = x0 + 1;
                            }

                            int y1;
                            if (y0 == this.gridY) {
                                y1 = 0;
                            } else {
                                y1 = y0 + 1;
                            }

                            int z1;
                            if (z0 == this.gridZ) {
                                z1 = 0;
                            } else {
                                z1 = z0 + 1;
                            }

                            float tx = this.positionX[z].table[x][y] - x0;
                            float ty = this.positionY[z].table[x][y] - y0;
                            float tz = this.positionZ[z].table[x][y] - z0;
                            // Jacobian of the residual: one minus, or minus, half the step times
                            // differences of the gradient across the corners of the guess's cell,
                            // weighted by fractional positions.
                            float jacXX = (float) (1.0 - 0.5 * step * ((1.0F - ty)
                                    * (this.gradX[z0].table[x1][y0] - this.gradX[z0].table[x0][y0])
                                    + ty * (this.gradX[z0].table[x1][y1] - this.gradX[z0].table[x0][y1])
                                    + (1.0F - tz) * (this.gradX[z0].table[x1][y0] - this.gradX[z0].table[x0][y0])
                                    + tz * (this.gradX[z1].table[x1][y0] - this.gradX[z1].table[x0][y0])));
                            float jacXY = (float) (-0.5 * step * ((1.0F - tx)
                                    * (this.gradX[z0].table[x0][y1] - this.gradX[z0].table[x0][y0])
                                    + tx * (this.gradX[z0].table[x1][y1] - this.gradX[z0].table[x1][y0])
                                    + (1.0F - tz) * (this.gradX[z0].table[x0][y1] - this.gradX[z0].table[x0][y0])
                                    + tz * (this.gradX[z1].table[x0][y1] - this.gradX[z1].table[x1][y0])));
                            float jacXZ = (float) (-0.5 * step * ((1.0F - tx)
                                    * (this.gradX[z1].table[x0][y0] - this.gradX[z0].table[x0][y0])
                                    + tx * (this.gradX[z1].table[x1][y1] - this.gradX[z1].table[x1][y0])
                                    + (1.0F - ty) * (this.gradX[z1].table[x0][y0] - this.gradX[z0].table[x0][y0])
                                    + ty * (this.gradX[z0].table[x0][y1] - this.gradX[z1].table[x0][y1])));
                            float jacYX = (float) (-0.5 * step * ((1.0F - ty)
                                    * (this.gradY[z0].table[x1][y0] - this.gradY[z0].table[x0][y0])
                                    + ty * (this.gradY[z0].table[x1][y1] - this.gradY[z0].table[x0][y1])
                                    + (1.0F - tz) * (this.gradY[z0].table[x1][y0] - this.gradY[z0].table[x0][y0])
                                    + tz * (this.gradY[z1].table[x1][y0] - this.gradY[z1].table[x0][y0])));
                            float jacYY = (float) (1.0 - 0.5 * step * ((1.0F - tx)
                                    * (this.gradY[z0].table[x0][y1] - this.gradY[z0].table[x0][y0])
                                    + tx * (this.gradY[z0].table[x1][y1] - this.gradY[z0].table[x1][y0])
                                    + (1.0F - tz) * (this.gradY[z0].table[x0][y1] - this.gradY[z0].table[x0][y0])
                                    + tz * (this.gradY[z1].table[x0][y1] - this.gradY[z1].table[x1][y0])));
                            float jacYZ = (float) (-0.5 * step * ((1.0F - tx)
                                    * (this.gradY[z1].table[x0][y0] - this.gradY[z0].table[x0][y0])
                                    + tx * (this.gradY[z1].table[x1][y1] - this.gradY[z1].table[x1][y0])
                                    + (1.0F - ty) * (this.gradY[z1].table[x0][y0] - this.gradY[z0].table[x0][y0])
                                    + ty * (this.gradY[z0].table[x0][y1] - this.gradY[z1].table[x0][y1])));
                            float jacZZ = (float) (1.0 - 0.5 * step * ((1.0F - tx)
                                    * (this.gradZ[z1].table[x0][y0] - this.gradZ[z0].table[x0][y0])
                                    + tx * (this.gradZ[z1].table[x1][y0] - this.gradZ[z0].table[x1][y0])
                                    + (1.0F - ty) * (this.gradZ[z1].table[x0][y0] - this.gradZ[z0].table[x0][y0])
                                    + ty * (this.gradZ[z1].table[x0][y1] - this.gradZ[z0].table[x0][y1])));
                            float jacZY = (float) (-0.5 * step * ((1.0F - tx)
                                    * (this.gradZ[z0].table[x0][y1] - this.gradZ[z0].table[x0][y0])
                                    + tx * (this.gradZ[z0].table[x1][y1] - this.gradZ[z0].table[x1][y0])
                                    + (1.0F - tz) * (this.gradZ[z0].table[x0][y1] - this.gradZ[z0].table[x0][y0])
                                    + tz * (this.gradZ[z1].table[x0][y1] - this.gradZ[z1].table[x0][y0])));
                            float jacZX = (float) (-0.5 * step * ((1.0F - ty)
                                    * (this.gradZ[z0].table[x1][y0] - this.gradZ[z0].table[x0][y0])
                                    + tx * (this.gradZ[z0].table[x1][y1] - this.gradZ[z0].table[x0][y1])
                                    + (1.0F - tz) * (this.gradZ[z0].table[x1][y0] - this.gradZ[z0].table[x0][y0])
                                    + tz * (this.gradZ[z1].table[x1][y0] - this.gradZ[z1].table[x0][y0])));
                            // Converged when the squared residual falls below 0.001.
                            if (residualX * residualX + residualY * residualY + residualZ * residualZ < 0.001) {
                                next[0] = guessX;
                                next[1] = guessY;
                                next[2] = guessZ;
                                converged = true;
                                break;
                            }

                            // Solves the 3x3 system for the Newton update by Cramer's rule: the
                            // adjugate rows times the residual, over the determinant; a zero
                            // determinant gives infinite or NaN updates.
                            float determinant = jacXX * jacYY * jacZZ + jacXY * jacYZ * jacZX + jacXZ * jacYX * jacZY - jacXX * jacYZ * jacZY
                                    - jacXY * jacYX * jacZZ - jacXZ * jacYY * jacZX;
                            float deltaX = -(residualX * (jacYY * jacZZ - jacYZ * jacZY) + residualY * (jacXZ * jacZY - jacXY * jacZZ)
                                    + residualZ * (jacXY * jacYZ - jacXZ * jacYY)) / determinant;
                            float deltaY = -(residualX * (jacYZ * jacZX - jacYX * jacZZ) + residualY * (jacXX * jacZZ - jacXZ * jacZX)
                                    + residualZ * (jacXZ * jacYX - jacXX * jacYZ)) / determinant;
                            float deltaZ = -(residualX * (jacYX * jacZY - jacYY * jacZX) + residualY * (jacXY * jacZX - jacXX * jacZY)
                                    + residualZ * (jacXX * jacYY - jacXY * jacYX)) / determinant;
                            // Updates are applied while their squared length is 0.001 or more; a
                            // smaller one ends the solve with the current guess.
                            if (!(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ < 0.001)) {
                                guessX += deltaX;
                                guessY += deltaY;
                                guessZ += deltaZ;
                                ++attempt;
                                continue;
                            }

                            next[0] = guessX;
                            next[1] = guessY;
                            next[2] = guessZ;
                            converged = true;
                            break;
                        }

                        // The result is stored even when the solve failed.
                        this.nextX[z].table[x][y] = next[0];
                        this.nextY[z].table[x][y] = next[1];
                        this.nextZ[z].table[x][y] = next[2];
                        if (!converged) {
                            return false;
                        }

                        // If the solved position differs from the trapezoidal estimate by more
                        // than 0.001 squared, the step is cut tenfold and the sweep restarts.
                        // Earlier nodes' next values are discarded, since positions change only
                        // after a full accepted sweep.
                        if ((midX - this.nextX[z].table[x][y]) * (midX - this.nextX[z].table[x][y])
                                + (midY - this.nextY[z].table[x][y]) * (midY - this.nextY[z].table[x][y])
                                + (midZ - this.nextZ[z].table[x][y]) * (midZ - this.nextZ[z].table[x][y]) > 0.001) {
                            // Once the step is below 1e-5, passCount is raised and false is
                            // returned so that computePoints retries with more smoothing.
                            if (step < 1e-05) {
                                ++this.passCount;
                                return false;
                            }

                            step /= 10.0F;
                            accepted = 0;
                            break sweep;
                        }
                    }
                }
            }

            // Accepted: time advances, the largest squared node shift is measured, and positions
            // and velocities are committed; velocities come from the gradients at the new time.
            if (accepted != 0) {
                time += step;
                maxShift = 0.0F;

                for (int z = 0; z <= this.gridZ; ++z) {
                    for (int x = 0; x <= this.gridX; ++x) {
                        for (int y = 0; y <= this.gridY; ++y) {
                            if ((this.positionX[z].table[x][y] - this.nextX[z].table[x][y]) * (this.positionX[z].table[x][y] - this.nextX[z].table[x][y])
                                    + (this.positionY[z].table[x][y] - this.nextY[z].table[x][y]) * (this.positionY[z].table[x][y] - this.nextY[z].table[x][y])
                                    + (this.positionZ[z].table[x][y] - this.nextZ[z].table[x][y]) * (this.positionZ[z].table[x][y] - this.nextZ[z].table[x][y])
                                    > maxShift) {
                                maxShift = (this.positionX[z].table[x][y] - this.nextX[z].table[x][y]) * (this.positionX[z].table[x][y] - this.nextX[z].table[x][y])
                                        + (this.positionY[z].table[x][y] - this.nextY[z].table[x][y]) * (this.positionY[z].table[x][y] - this.nextY[z].table[x][y])
                                        + (this.positionZ[z].table[x][y] - this.nextZ[z].table[x][y]) * (this.positionZ[z].table[x][y] - this.nextZ[z].table[x][y]);
                            }

                            this.positionX[z].table[x][y] = this.nextX[z].table[x][y];
                            this.positionY[z].table[x][y] = this.nextY[z].table[x][y];
                            this.positionZ[z].table[x][y] = this.nextZ[z].table[x][y];
                            this.velocityX[z].table[x][y] = this.interpolate(this.gradX, this.nextX[z].table[x][y], this.nextY[z].table[x][y], this.nextZ[z].table[x][y]);
                            this.velocityY[z].table[x][y] = this.interpolate(this.gradY, this.nextX[z].table[x][y], this.nextY[z].table[x][y], this.nextZ[z].table[x][y]);
                            this.velocityZ[z].table[x][y] = this.interpolate(this.gradZ, this.nextX[z].table[x][y], this.nextY[z].table[x][y], this.nextZ[z].table[x][y]);
                        }
                    }
                }

                // Each accepted step makes the next one 1.2 times longer.
                step = (float) (step * 1.2);
                ++iteration;
            }
        } while (iteration < 3000 && time < 1E08 && maxShift > 1e-100);

        // Reaching this with a larger shift means the node positions had not settled when the loop
        // stopped.
        if (maxShift > 1e-100) {
            System.err.println("WARNING: Insufficient convergence within 3000 steps, time 1.0E8");
        }

        // True tells computePoints that positionX/Y/Z now hold the final displaced nodes.
        return true;
    }
}
