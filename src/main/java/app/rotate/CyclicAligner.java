/*
 * Reorders a Cluster's members by the length of the first comma-separated field of each key,
 * rotates those fields cyclically to agree as far as possible with one reference, and returns a
 * new Cluster with the rebuilt keys. align packs each member's id, key, extra and vector into a
 * SortEntry, sorts the entries and hands the first fields to specialRotations, which rewrites that
 * array in place. Ids, vectors, extras and the remaining key fields are carried over unchanged in
 * sorted order.
 */
package app.rotate;

import clustering.Cluster;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

public final class CyclicAligner {
    
	public CyclicAligner() {} 

	public final Cluster align(Cluster cluster) {      
    	
      //The sort entries with the rotations and the other fields
      SortEntry sorted[] = new SortEntry[cluster.members.size()];

      // Member i pairs with key i, and with extra i and vector i when those lists are non-empty;
      // each member must parse as an integer or Integer.valueOf throws NumberFormatException.
      for (int i = 0; i < sorted.length; i++) {
      	
         //Get the entity and the label
         int id = Integer.valueOf(cluster.members.get(i).toString()).intValue();
         // The first token is the field that gets rotated; an empty key has no token and nextToken
         // throws NoSuchElementException.
         StringTokenizer t = new StringTokenizer(cluster.keys.get(i).toString(), ",");
         // label keeps the full key so its other fields can be rebuilt after rotation.
         String entity = t.nextToken(); String label = cluster.keys.get(i).toString();

         //Get the parameters
         Object extra = (cluster.extras.size() > 0) ? cluster.extras.get(i) : (new Object());         
         // An empty extras or vectors list gives every entry a new Object rather than failing the
         // index lookup.
         Object vector = (cluster.vectors.size() > 0) ? cluster.vectors.get(i) : (new Object());

         //Build
         sorted[i] = new SortEntry(this, id, entity, label, extra, vector);                  
      }      
      
      //Sort the entries
      Arrays.sort(sorted);
               
      //Rotate
      String rotations[] = new String[sorted.length];
      
      // After Arrays.sort the entries run from shortest to longest first field, and equal lengths
      // keep their input order because object sorting is stable.
      for (int i = 0; i < rotations.length; i++) {
         rotations[i] = sorted[i].rotation;
      }
      
      // The return value is not needed because the elements of rotations are replaced in place.
      specialRotations(rotations);      
      
      //Return and align them here using special rotations      
      ArrayList keys = new ArrayList(); 
      ArrayList members = new ArrayList();
      ArrayList vectors = new ArrayList();
      ArrayList extras = new ArrayList();         

      for (int i = 0; i < rotations.length; i++) {         
         StringBuffer b = new StringBuffer(); StringTokenizer s = new StringTokenizer(sorted[i].label, ",");

         // Drops the old first field; the rotation goes first, the other fields follow with
         // commas, and the trailing comma is cut, so key ABCD,7,x rotated by 1 becomes BCDA,7,x.
         s.nextToken();
         b.append(rotations[i] + ",");         
         while (s.hasMoreTokens()) { b.append(s.nextToken() + ","); }

         keys.add(b.substring(0, b.length() - 1));
         members.add(Integer.valueOf(sorted[i].id));         
         vectors.add(sorted[i].vector);         
         extras.add(sorted[i].extra);
      }
      
      //Return the result
      return new Cluster(vectors, keys, members, extras);            
	}

   /**
    * For each ordered pair (i, q) finds the left rotation of seq[q] that matches most characters
    * of seq[i] position by position; a later shift replaces the best only with a strictly higher
    * count, so ties keep the smallest shift.
    */
   private static String[] specialRotations(String seq[]) {
   	
    // shifted[i][q] holds the best shift of seq[q] against seq[i] and matched[i][q] its count; the
    // diagonal stays 0 in both.
    int shifted[][] = new int[seq.length][seq.length];
    int matched[][] = new int[seq.length][seq.length];

    for (int i = 0; i < seq.length;i++) {
       for (int q = 0; q < seq.length;q++) {          
          //Get the rotations first
          if (i == q)
             shifted[i][q] = 0;

          else {
          //Then try matching
          int bestMatch = -1; int bestShift = 0; 

          // An empty seq[q] tries no shift, leaving bestMatch -1 and bestShift 0.
          for (int b = 0; b < seq[q].length(); b++) {                
             int matches = 0; String align = seq[q].substring(b).concat(seq[q].substring(0,b));
             
             // Only the overlap up to the shorter length is compared; seq[i] ABCD against seq[q]
             // CDAB finds 4 matches at b = 2, so the shift is 2.
             for (int z = 0; z < Math.min(seq[i].length(), seq[q].length()); z++) {
                if (seq[i].charAt(z) == align.charAt(z))
                   matches++;
             }
             
             //Set the new values
             if (matches > bestMatch) {
                bestMatch = matches; bestShift = b;
             }
          }
          shifted[i][q] = bestShift; matched[i][q] = bestMatch;
       }
   }
  }

    // The reference row has the largest summed match count; with totalMax starting at 0 and a
    // strict test, row 0 is kept when no total exceeds zero and ties keep the earliest row.
    int totalMax = 0; int bestPos = 0;

    for (int i = 0; i < matched.length;i++) {
       int total = 0;
       for (int q = 0; q < matched.length; q++) { total += matched[i][q]; }

       if (total > totalMax) {
          totalMax = total; bestPos = i;
       }
    }
  
    //Apply all shifts to the sequences
    for (int i = 0; i < matched.length;i++) {
       // Each sequence is rotated left by its shift against the reference, which is below its own
       // length because it was chosen from that string's own rotations; the reference itself gets
       // shift 0 and stays as it was.
       seq[i] = seq[i].substring(shifted[bestPos][i]).concat(seq[i].substring(0,shifted[bestPos][i]));
    }
    
    //Return the shifted sequence
    return seq;      	     
   }
}
