/*
 * Wraps an edge array of (first item, second item, weight) so that Arrays.sort orders edges by
 * ascending weight at index 2.
 */
package clustering;

/** EdgeOrder */
final class EdgeOrder implements Comparable{

	private double weight;
	double[] edge;

	public EdgeOrder(final Clustering c, final double[] d) {
		this.edge= d;
		weight= d[2];
	}

	/**Compares two edges
	 * @param o*/
	public final int compareTo(final Object o){

		double other=((EdgeOrder) o).weight;
	
		if(weight<other)
			return -1;
		
		if(weight==other)
			return 0;
		
		return 1;
	}	
	
}//end class
