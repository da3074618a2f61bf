package app.chart;

import clustering.DataRow;

// Pairs a data row with a key; entries sort in decreasing key order.
final class SortableEntry implements Comparable {
    private float sortKey;
    DataRow node;

    /**
     * The outer renderer is not stored.
     */
    public SortableEntry(ChartRenderer outer, float sortKey, DataRow node) {
        this.sortKey = sortKey;
        this.node = node;
    }

    @Override
    public final int compareTo(Object o) {
        // Throws ClassCastException for anything other than a SortableEntry.
        double otherKey = ((SortableEntry) o).sortKey;
        // Larger key comes first: key 3 against key 1 gives -1, so sorting yields 3, then 1.
        if (sortKey > otherKey) return -1;
        return sortKey == otherKey ? 0 : 1;
    }
}
