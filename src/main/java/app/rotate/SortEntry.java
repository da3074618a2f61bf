package app.rotate;

final class SortEntry implements Comparable {

   Object payloadB; Object payloadA; String rotation;
   int id; String label;

   public SortEntry(CyclicAligner owner, int id, String rotatedEntity, String label, Object o1, Object o2) {
      this.id = id; rotation = rotatedEntity; this.label = label;
      payloadA = o1; payloadB = o2;      
   }
    
   /**
    * Orders entries by rotation length only, so equal lengths compare as equal; Arrays.sort is
    * stable and keeps their input order.
    */
   public final int compareTo(Object o) {

       double v1 = ((SortEntry)o).rotation.length();
       
       if (rotation.length() < v1) return -1;
       if (rotation.length() == v1) return 0;
       return 1;
   }   
}
