/*
 * Tests MSTCluster's minimum spanning tree on its own and through runMST-style input. The second
 * test feeds the tree to HierarchicalClusterer to check that the cutoff splits two far-apart
 * groups.
 */
package clustering.mst;

import static org.junit.jupiter.api.Assertions.*;

import clustering.Clustering;
import clustering.DataVector;
import clustering.HierarchicalClusterer;
import javax.swing.JProgressBar;
import launch.ChartSettings;
import org.junit.jupiter.api.Test;

class MSTClusterTest {

    @Test
    void theTreeJoinsEveryPointByItsShortestEdges() {
        // Sorted, the points are 0, 1, 3, 6, 10, so the shortest tree is the chain of gaps 1, 2,
        // 3, 4.
        double[] xs = {0, 6, 1, 3, 10};
        DataVector[] v = new DataVector[xs.length];
        for (int i = 0; i < xs.length; i++) {
            v[i] = new DataVector(new double[] {xs[i], 0, 0});
        }

        // Five points need four edges to join into one tree.
        double[][] edges = new MSTCluster(false).computeMst(v);

        assertEquals(4, edges.length);
        // 0-1, 1-3, 3-6 and 6-10
        assertArrayEquals(new double[] {1, 2, 3, 4}, MSTCluster.extractWeights(edges), 1e-6);
    }

    @Test
    void theCutoffSeparatesTwoDistantGroups() {
        // runMST's input: each point four times, and one metadata line per point
        StringBuilder metadata = new StringBuilder("20\n");
        // 80 rows are 20 points each written four times. The third coordinate stays 0.
        float[][] points = new float[80][3];
        for (int i = 0; i < 20; i++) {
            // Points 10 to 19 lie 100 away on both axes, far beyond the spread of at most 4 within
            // a group.
            float offset = i < 10 ? 0 : 100;
            metadata.append(i + " " + i + " 100 100 100 " + i + " 0\n");
            for (int j = 0; j < 4; j++) {
                points[4 * i + j][0] = offset + i % 5;
                points[4 * i + j][1] = offset + i % 2;
            }
        }
        MSTCluster mst = new MSTCluster(false);
        mst.setup(new JProgressBar(), points, metadata.toString(), 0.10, 10, true, new ChartSettings());
        Clustering result = mst.getResult();

        // 19 edges join 20 points, so the four copies of a point are counted as one node.
        assertEquals(19, result.edges.length);
        assertTrue(result.thresholdRatio > 0 && result.thresholdRatio < 1, "cutoff " + result.thresholdRatio);
        HierarchicalClusterer clusterer = new HierarchicalClusterer(result, new ChartSettings());
        // buildClusters reads the edges and the threshold ratio that getResult returned.
        clusterer.buildClusters(true);
        assertEquals(2, clusterer.getClusters().length);
        assertEquals("[0, 1, 2, 3, 4, 5, 6, 7, 8, 9]", sorted(clusterer.getClusters()[0].members));
    }

    /**
     * Members may be Strings or Integers, so each is parsed from toString and sorted as a number.
     */
    private static String sorted(java.util.List members) {
        return members.stream().map(m -> Integer.valueOf(m.toString())).sorted().toList().toString();
    }
}
