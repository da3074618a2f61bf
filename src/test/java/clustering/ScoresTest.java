package clustering;

import static org.junit.jupiter.api.Assertions.*;

import launch.ChartSettings;
import org.junit.jupiter.api.Test;

/** The five scores, computed by HierarchicalClusterer.computeScores through ClusterMetrics. */
class ScoresTest {

    /**
     * Names such as "1,a" and "1,b" fall in one class, so only the part before the comma counts.
     * Members are Integer here.
     */
    private static Clustering scored(String[] classes, int[][] clusters) {
        ChartSettings settings = new ChartSettings();
        settings.dataRows = new DataRow[classes.length];
        for (int i = 0; i < classes.length; i++) {
            settings.dataRows[i] = new DataRow(new float[] {i}, classes[i]);
        }
        Clustering c = new Clustering(settings);
        c.clusters = new Cluster[clusters.length];
        for (int k = 0; k < clusters.length; k++) {
            c.clusters[k] = new Cluster();
            for (int member : clusters[k]) {
                c.clusters[k].members.add(member);
            }
        }
        new HierarchicalClusterer(c, settings).computeScores(false);
        return c;
    }

    @Test
    void aClusteringThatFollowsTheClassesScoresOne() {
        // The clusters come in a different order from the classes, and class 3 has a single row;
        // neither lowers a score.
        Clustering c = scored(new String[] {"1,a", "1,b", "2,c", "2,d", "3,e"}, new int[][] {{2, 3}, {0, 1}, {4}});

        assertArrayEquals(new double[] {1, 1, 1, 1, 1},
                new double[] {c.fMeasure, c.precision, c.recall, c.nmi, c.adjustedRandIndex}, 1e-9);
    }

    @Test
    void aMixedClusteringScoresByTheBestMatchOfEachClass() {
        // class 1 = rows 0, 1; class 2 = rows 2, 3; clusters {0, 1, 2} and {3}
        Clustering c = scored(new String[] {"1", "1", "2", "2"}, new int[][] {{0, 1, 2}, {3}});

        // class 1: F 0.8 in the first cluster; class 2: F 2/3 in the second; each weighs a half
        assertEquals(0.5 * 0.8 + 0.5 * 2 / 3.0, c.fMeasure, 1e-9);
        // Precision and recall come from the same best-F cluster: 2/3 and 1 for class 1, 1 and 1/2
        // for class 2.
        assertEquals(0.5 * 2 / 3.0 + 0.5 * 1, c.precision, 1e-9);
        assertEquals(0.5 * 1 + 0.5 * 0.5, c.recall, 1e-9);
        // These sums use counts instead of probabilities, which makes numerator and denominator
        // four times their size in bits, so the factor cancels. The class entropy is 1 bit and the
        // cluster entropy is 3/4 * log2(4/3) + 1/2.
        double mi = 2 * log2(4 / 3.0) + log2(2 / 3.0) + log2(2);
        assertEquals(mi / Math.sqrt(4 * (3 * log2(4 / 3.0) + 2)), c.nmi, 1e-9);
        // one agreeing pair, exactly what chance gives
        assertEquals(0.0, c.adjustedRandIndex, 1e-9);
    }

    @Test
    void theAdjustedRandOfAThousandRowsKeepsItsPairCountsWhole() {
        // ten classes of 100 rows; each cluster takes the second half of one class and the first
        // half of the next, so the pair totals' product (49500 * 49500) is past the int range
        String[] classes = new String[1000];
        int[][] clusters = new int[10][100];
        for (int i = 0; i < 1000; i++) {
            classes[i] = String.valueOf(i / 100 + 1);
            // Row i goes to cluster (i + 50) / 100 mod 10, so cluster 0 holds rows 950-999 and
            // 0-49.
            clusters[(i + 50) / 100 % 10][(i + 50) % 100] = i;
        }
        Clustering c = scored(classes, clusters);

        // Each class has 4950 pairs, 49500 in all, and the clusters have the same total. Their
        // product, about 2.45e9, is past 2147483647. There are 499500 pairs overall, and the
        // agreeing pairs are 20 halves of 50 rows at 1225 pairs each.
        double expected = 49500.0 * 49500 / (1000 * 999 / 2);
        assertEquals((20 * 1225 - expected) / (49500 - expected), c.adjustedRandIndex, 1e-9);
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }
}
