/*
 * Holds the working arrays of a Kruskal spanning-tree run and sorts edge indices by weight,
 * leaving the edges array unmoved.
 */
package clustering.mst;

public final class KruskalState {
	int pointCount, edgeCount, processed, mergeCount, step;

	UnionNode[] nodes;

	Edge[] edges;

	int[] sortedIndex;
	
	public KruskalState() {
		nodes = new UnionNode[100];
		edges = new Edge[200];
		sortedIndex = new int[200];
	}
	
	/**
	 * Quicksorts sortedIndex[left..right] by ascending weight, pivoting on the middle entry;
	 * recursion covers the left part, the loop the right.
	 */
	final void sortEdges (int left, int right) {
		while (left < right) {
			int l = left;
			int r = right;
			int i;
			float key = edges[sortedIndex[(l+r)/2]].weight;
			while (l <= r) {
				while (edges[sortedIndex[l]].weight < key) {
					 l++;
				}// while
				while (edges[sortedIndex[r]].weight > key) {
					 r--;
				}// while
				if (l <= r) {
					i = sortedIndex[l];
					sortedIndex[l++] = sortedIndex[r];
					sortedIndex[r--] = i;
				}// if
			}
			sortEdges (left, l - 1);
			left = l;
		}
	}// sortEdges
}// KruskalState
