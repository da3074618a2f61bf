package clustering;

import java.io.Serializable;
import java.util.ArrayList;

/** Cluster */
public final class Cluster implements Serializable, Comparable{

	/**
	 * All lists start empty so the default constructor gives a usable, empty cluster.
	 */
	public ArrayList vectors= new ArrayList(), keys= new ArrayList(), members= new ArrayList(), extras=new ArrayList(), tags=new ArrayList();
	public String label= new String();
	private int size;

	public Cluster() {}

	/**Object for storing clusters
	 * @param vectors
	 * @param keys
	 * @param members
	 * @param extras*/
	public Cluster(ArrayList vectors, ArrayList keys, ArrayList members, ArrayList extras) {
		this.vectors = vectors;
		this.keys = keys;
		this.members = members;
		this.extras = extras;
		// size is fixed at construction; later changes to members do not change the sort order.
		this.size = members.size();
	}
	
	/**Object for storing clusters
	 * @param v vectors
	 * @param k keys
	 * @param m members*/
	public Cluster(ArrayList v, ArrayList k, ArrayList m) {
		this.vectors = v;
		this.keys = k;
		this.members = m;
		this.size = m.size();
	}
	
	/**adds a new member to a cluster
	 * @param c*/
	public final void addVector(Object c) {
		vectors.add(c);
	}
	
	/**order the clusters*/
	public final int compareTo(Object o) {
		
		double otherSize = ((Cluster) o).size;
		
		if(size > otherSize)
			return -1;
		if(size==otherSize)
			return 0;
		else
			return 1;
	}
}//end class
