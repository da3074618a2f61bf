package clustering;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import launch.ChartSettings;
import org.junit.jupiter.api.Test;

/** The consensus rule of Clusterer.combine on hand-made clusterings of six rows. */
class ClustererTest {

    private final ChartSettings settings = new ChartSettings();

    ClustererTest() {
        settings.dataRows = new DataRow[6];
        for (int i = 0; i < 6; i++) {
            settings.dataRows[i] = new DataRow(new float[] {i}, "1");
        }
    }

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

    private static String members(Clustering c) {
        StringBuilder text = new StringBuilder();
        for (Cluster cluster : c.clusters) {
            text.append(cluster.members);
        }
        return text.toString();
    }

    private Clustering combine(Object... clusterings) {
        return new Clusterer(new ArrayList(Arrays.asList(clusterings)), true, 0, true, settings, null).combine();
    }

    @Test
    void theMajorityDecidesAndEachRowKeepsOneCluster() {
        // the reference puts row 2 with rows 3-5; the two others put it with rows 0 and 1
        Clustering reference = clustering(new int[] {0, 1}, new int[] {2, 3, 4, 5});
        Clustering result = combine(reference, clustering(new int[] {0, 1, 2}, new int[] {3, 4, 5}),
                clustering(new int[] {5, 4, 3}, new int[] {2, 1, 0}));

        assertEquals("[0, 1, 2][3, 4, 5]", members(result));
    }

    @Test
    void aClusterEmptyOfRowsAfterTheVoteIsDropped() {
        Clustering result = combine(clustering(new int[] {0}, new int[] {1, 2, 3, 4, 5}),
                clustering(new int[] {0, 1, 2, 3, 4, 5}), clustering(new int[] {0, 1, 2, 3, 4, 5}));

        assertEquals("[0, 1, 2, 3, 4, 5]", members(result));
    }

    @Test
    void placeholdersAreSkipped() {
        assertEquals("[0, 1][2, 3, 4, 5]", members(combine("1", clustering(new int[] {0, 1}, new int[] {2, 3, 4, 5}), "1")));
        assertNull(combine("1", "1"));
    }
}
