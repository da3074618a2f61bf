/*
 * Carries one cluster member's id, full key, extra and vector plus the key's first field, and
 * orders entries by the length of that field alone, shorter first, with equal lengths comparing as
 * 0.
 */
package app.rotate;

final class SortEntry implements Comparable {

   Object vector; Object extra; String rotation;
   int id; String label;

   public SortEntry(CyclicAligner owner, int id, String rotatedEntity, String label, Object extra, Object vector) {
      this.id = id; rotation = rotatedEntity; this.label = label;
      this.extra = extra; this.vector = vector;      
   }
    
   public final int compareTo(Object o) {

       double otherLength = ((SortEntry)o).rotation.length();
       
       if (rotation.length() < otherLength) return -1;
       if (rotation.length() == otherLength) return 0;
       return 1;
   }   
}
