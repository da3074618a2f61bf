package clustering.mst;

/**
 * UnionNode
 * <br><br>
 * The union-find node structure used by the MST algorithm
 * <br>
 * 
 */
final class UnionNode{
	/**
	 * component is the set id, first the head of the member list and next the following member, -1
	 * at the end.
	 */
	int component, first, next;
}// UnionNode
