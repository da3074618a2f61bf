package clustering.agglomerative;

import static org.junit.jupiter.api.Assertions.*;

import clustering.Cluster;
import clustering.Clustering;
import clustering.DataVector;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import org.junit.jupiter.api.Test;

/** The linkages of agglomerative.cluster on points on a line, cut to two clusters. */
class AgglomerativeTest {

    /** One instance for every call of a test, so each call must start its merging afresh. */
    private final agglomerative model = new agglomerative();

    /** One cluster holding every point, in the form cluster() reads: index first, then values. */
    private String twoClusters(double[] xs, int linkage) {
        DataVector[] items = new DataVector[xs.length];
        ArrayList[] keys = new ArrayList[xs.length];
        ArrayList[] values = new ArrayList[xs.length];
        Cluster all = new Cluster();
        for (int i = 0; i < xs.length; i++) {
            items[i] = new DataVector(new double[] {xs[i]});
            keys[i] = new ArrayList(List.of("1,p" + i));
            values[i] = new ArrayList(List.of(String.valueOf(i)));
            all.vectors.add(new double[] {i, xs[i]});
            all.members.add(String.valueOf(i));
        }
        // No edges, a threshold of 0 and no settings; cluster() works on the one cluster set
        // below.
        Clustering clustering = new Clustering(items, new double[0][3], keys, values, null, 0, xs.length, null);
        clustering.clusters = new Cluster[] {all};

        // Linkage 1 is single, 2 complete and 3 average, as the test below uses them.
        Cluster[] result = model.cluster(clustering, 2, linkage, false);
        List<TreeSet<Integer>> groups = new ArrayList<>();
        for (Cluster cluster : result) {
            groups.add(new TreeSet<>(cluster.members));
        }
        // Sorting by smallest member makes the expected text independent of the order of the
        // returned clusters.
        groups.sort((a, b) -> a.first() - b.first());
        return groups.toString();
    }

    @Test
    void singleCompleteAndAverageLinkageMergeTheNearestClusters() {
        // Indices 0 to 5 hold 9, 23, 12, 15, 3 and 7, so [1] is the point at 23.
        double[] points = {9, 23, 12, 15, 3, 7};
        // single: 23 is 8 from its nearest point, every other gap is at most 4
        assertEquals("[[0, 2, 3, 4, 5], [1]]", twoClusters(points, 1));
        // complete: {3, 7, 9} and {12, 15, 23} keep the largest distance within a cluster small
        assertEquals("[[0, 4, 5], [1, 2, 3]]", twoClusters(points, 2));
        // average: 21 is on average farthest from the rest
        assertEquals("[[0, 2, 3, 4, 5], [1]]", twoClusters(new double[] {7, 21, 3, 14, 10, 5}, 3));
    }
}
