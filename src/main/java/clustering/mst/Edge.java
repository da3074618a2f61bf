/*
 * Stores one weighted edge between two point indices and its processing state.
 */
package clustering.mst;

final class Edge {
	short from, to;

	float weight;

	int state;
}// Edge
