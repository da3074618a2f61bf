/*
 * Tests Clusterer.combine's vote over several clusterings of the same six rows. Each clustering is
 * built by hand from member lists, or once from items and weighted edges. The result is read back
 * as a string of each cluster's member list. The tests show that the majority placement wins, that
 * a cluster left empty disappears, that a cycle of edges yields one cluster, and that string
 * placeholders among the inputs are skipped.
 */
package clustering;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import launch.ChartSettings;
import org.junit.jupiter.api.Test;

/** The consensus rule of Clusterer.combine on hand-made clusterings of six rows. */
class ClustererTest {

    /**
     * The settings are shared by every clustering in a test. They hold six rows with values 0 to
     * 5, all named "1".
     */
    private final ChartSettings settings = new ChartSettings();

    ClustererTest() {
        settings.dataRows = new DataRow[6];
        for (int i = 0; i < 6; i++) {
            settings.dataRows[i] = new DataRow(new float[] {i}, "1");
        }
    }

    /**
     * Members are stored as index strings such as "0". Each int array becomes one cluster in the
     * given order.
     */
    private Clustering clustering(int[]... clusters) {
        Clustering c = new Clustering(settings);
        c.clusters = new Cluster[clusters.length];
        for (int k = 0; k < clusters.length; k++) {
            c.clusters[k] = new Cluster();
            for (int member : clusters[k]) {
                c.clusters[k].members.add(String.valueOf(member));
            }
        }
        return c;
    }

    /**
     * Concatenates each cluster's list text, so two clusters read as "[0, 1][2, 3]".
     */
    private static String members(Clustering c) {
        StringBuilder text = new StringBuilder();
        for (Cluster cluster : c.clusters) {
            text.append(cluster.members);
        }
        return text.toString();
    }

    /**
     * A raw list of Object is used so that non-Clustering entries such as "1" can be mixed in.
     * Every other Clusterer argument is fixed.
     */
    private Clustering combine(Object... clusterings) {
        return new Clusterer(new ArrayList(Arrays.asList(clusterings)), true, 0, true, settings, null).combine();
    }

    @Test
    void theMajorityDecidesAndEachRowKeepsOneCluster() {
        // the reference puts row 2 with rows 3-5; the two others put it with rows 0 and 1
        Clustering reference = clustering(new int[] {0, 1}, new int[] {2, 3, 4, 5});
        // Row 2 sits with rows 0 and 1 in two of three clusterings, so it joins them. The third
        // clustering has its clusters swapped and its members reversed, yet the result is sorted
        // and keeps the reference's cluster order.
        Clustering result = combine(reference, clustering(new int[] {0, 1, 2}, new int[] {3, 4, 5}),
                clustering(new int[] {5, 4, 3}, new int[] {2, 1, 0}));

        assertEquals("[0, 1, 2][3, 4, 5]", members(result));
    }

    @Test
    void aClusterEmptyOfRowsAfterTheVoteIsDropped() {
        // Row 0 is alone in the reference but with every row in the other two. The vote moves it
        // into the big cluster, which leaves its old cluster empty.
        Clustering result = combine(clustering(new int[] {0}, new int[] {1, 2, 3, 4, 5}),
                clustering(new int[] {0, 1, 2, 3, 4, 5}), clustering(new int[] {0, 1, 2, 3, 4, 5}));

        assertEquals("[0, 1, 2, 3, 4, 5]", members(result));
    }

    @Test
    void edgesThatCloseACycleAreBuiltIntoOneClusterOnce() {
        // items 0-2 hold rows 0-2 and are joined in a triangle; item 3 holds rows 3-5, and its one
        // edge is past the threshold of half the largest weight
        DataVector[] items = new DataVector[4];
        // keys[i] and values[i] list the rows that item i stands for, each row with the key "1".
        ArrayList[] keys = new ArrayList[4];
        ArrayList[] values = new ArrayList[4];
        for (int i = 0; i < 4; i++) {
            items[i] = new DataVector(new double[] {i, 0});
            keys[i] = new ArrayList(List.of("1"));
            values[i] = new ArrayList(List.of(String.valueOf(i)));
        }
        keys[3] = new ArrayList(List.of("1", "1", "1"));
        values[3] = new ArrayList(List.of("3", "4", "5"));
        // Each edge is {from, to, weight}. The triangle's three weights of 1 stay under 5, half
        // the largest weight of 10.
        double[][] edges = {{0, 1, 1}, {1, 2, 1}, {2, 0, 1}, {2, 3, 10}};

        // The 0.5 is the threshold ratio and 6 is the row count. Rows 0 to 2 must come out once,
        // even though the third triangle edge joins items that are already connected.
        Clustering result = combine(new Clustering(items, edges, keys, values, null, 0.5, 6, settings));

        assertEquals("[0, 1, 2][3, 4, 5]", members(result));
    }

    @Test
    void placeholdersAreSkipped() {
        // The "1" strings before and after the one real clustering leave it unchanged.
        assertEquals("[0, 1][2, 3, 4, 5]", members(combine("1", clustering(new int[] {0, 1}, new int[] {2, 3, 4, 5}), "1")));
        // With only placeholders there is nothing to vote on, and combine returns null.
        assertNull(combine("1", "1"));
    }
}
