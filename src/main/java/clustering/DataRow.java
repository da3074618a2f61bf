package clustering;

import java.io.Serializable;

/** DataRow, including real data values. */
public final class DataRow implements Serializable {

	/**
	 * vector keeps the caller's array; copyValues is an independent copy changed only by setValue.
	 */
	private float[] vector, copyValues;
	private String name, group;
	/**
	 * assigned starts at -1 until set.
	 */
	private int clusterId, assigned=-1;

	public DataRow(final float[] a, final String n) {
		
		this.vector = a;
		this.name=n;
		copyValues= new float[a.length];
		
		for(int i=0; i<a.length; i++)
			copyValues[i]=a[i];
	}
	
	/**gets vector for this object
	 * @return*/
	public final float[] getVector() {
		return vector;
	}

	/**set name
	 * @param n*/
	public final void setName(final String n) {
		this.name=n;
	}
	
	/**gets name
	 * @return*/
	public final String getName() {
		return name;
	}

	/**sets new value
	 * @param pos
	 * @param value*/
	public final void setValue(int pos, float value) {
		copyValues[pos]=value;
	}
	
	/**gets array of values
	 * @return*/
	public final float[] getCopyValues() {
		return copyValues;
	}

	/**set cluster id number
	 * @param n*/
	public final void setClusterId(int n) {
		this.clusterId=n;
	}
	
	/**gets clusterId
	 * @return*/
	public final int getClusterId() {
		return clusterId;
	}

	/**sets group
	 * @param s*/
	public final void setGroup(String s) {
		this.group=s;
	}
	
	/**gets group, return empty String, not null
	 * @return*/
	public final String getGroup() {
		if(group==null)
			return "";
		else
			return group;
	}
	
	/**sets assigned value
	 * @param n*/
	public final void setAssigned(final int n) {
		this.assigned=n;
	}
	
	/**gets assigned value
	 * @return*/
	public final int getAssigned() {
		return assigned;
	}

	/**gets string version
	 * @return*/
	@Override
	public final String toString() {
		final StringBuffer buffer = new StringBuffer();
		// Produces "name,v1,v2"; the last separator is removed, which also works for an empty
		// vector.
		buffer.append(name+ ",");

		for (int i = 0; i < vector.length; i++) {
			buffer.append(vector[i]+ ",");
		}

		// With no values, this drops only the comma after the name.
		return buffer.substring(0, buffer.length() - 1);
	}

	/**returns tabbed string version
	 * @return*/
	public final String toTabbedString() {
		
		final StringBuffer buffer = new StringBuffer();
		// Uses copyValues, so tabbed output reflects setValue changes while toString does not.
		buffer.append(name+ "\t");

		for (int i = 0; i < copyValues.length; i++) {
			buffer.append(copyValues[i]+ "\t");
		}

		return buffer.substring(0, buffer.length() - 1);
	}

}//end class
