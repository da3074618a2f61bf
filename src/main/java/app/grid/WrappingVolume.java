/*
 * Stores a float volume that callers reach either by 1-based (k, l, m) indices or by a linear
 * position to which a running offset is added. The linear methods split p + offset as m = p %
 * sizeM, l = (p / sizeM) % sizeL and k = (p / sizeM) / sizeL, so m varies fastest. getAt and setAt
 * ignore the offset, so after shiftOffset the two schemes name different cells. A static helper
 * maps one-letter amino-acid codes to RGB triples.
 */
package app.grid;

//Three-dimensional float volume addressed by 1-based indices or by an offset linear position
public class WrappingVolume {

    private float cells[][][]; int sizeK; int sizeL; int sizeM;
    private int startK; private int startL; private int startM;
    private int offset = 0;

    /**
     * Only endl and endm shape the array: it is 1 by endl by endm with every start at 1, so valid
     * indices are k = 1, l from 1 to endl and m from 1 to endm.
     */
    public WrappingVolume(GridSolver parent, int startk, int startl, int startm, int endl, int endk, int endm) {
    startK = 1; startL = 1; startM = 1; sizeK = 1; sizeL = endl; sizeM = endm;
    cells = new float[sizeK][sizeL][sizeM];
    }
    
    /**
     * Subtracting the starts turns 1-based indices into array slots, e.g. getAt(1, 2, 3) reads
     * cells[0][1][2].
     */
    public final float getAt(int k, int l, int m) {

    	k -= startK;
    	l -= startL;
    	m -= startM;

    	return cells[k][l][m];
    }

    /**
     * With sizeL 4, sizeM 5 and offset 0, p = 13 gives m = 3, l = (13 / 5) % 4 = 2 and k = 0, so
     * cells[0][2][3]; a p + offset below zero or at or above sizeL * sizeM lands outside the array
     * and throws.
     */
    public final float getLinear(int p) {

    	p += offset;

    	return cells[(p/sizeM)/sizeL][(p/sizeM)%sizeL][p%sizeM];
    }

    /**
     * Adds value to the cell in place, found by the same offset-shifted split as getLinear.
     */
    public final void addLinear(int p, float value) {

    	p += offset;

    	cells[(p/sizeM)/sizeL][(p/sizeM)%sizeL][p%sizeM] += value;
    }

    public final void setLinear(int p, float value) {

    	p += offset;

    	cells[(p/sizeM)/sizeL][(p/sizeM)%sizeL][p%sizeM] = value;
    }

    /**
     * Writes by 1-based indices without the offset, so after a shift it may hit a different cell
     * from setLinear with the same position.
     */
    public final void setAt(int k, int l, int m, float value) {

    	k -= startK;
    	l -= startL;
    	m -= startM;

    	cells[k][l][m] = value;
    }

    /**
     * Both positions are shifted by the current offset; tmp keeps p1's old value while p1 is
     * overwritten.
     */
    public final void swapLinear(int p1, int p2) {

    	float tmp = getLinear(p1);

    	setLinear(p1, getLinear(p2));

    	setLinear(p2, tmp);
    }

    public final void shiftOffset(int dk, int dl, int dm) {
    	// The second term is always zero, so only dm moves the offset; two calls with dm = 2 make
    	// getLinear(0) read linear position 4.
    	offset += dm+((0+0*sizeL)*sizeM);
    }

    /**
     * Leaves cells null and the sizes zero, so the accessors fail on such an instance;
     * colorForCode is static and needs none.
     */
    public WrappingVolume() {
    }

	/**
	 * Builds a new int[3] of red, green and blue for a code; '-', 'x' and 'X' give 255, 0, 0, and
	 * any unlisted character, such as a lowercase letter other than 'x', matches no case and
	 * returns 0, 0, 0 from Java's zero-filled array.
	 */
	public static int[] colorForCode (char code) {  	
		
    		int array[] = new int[3];
    				
        switch (code) {
        case 'A':
        	// Ala
      		array[0] = 95; array[1] = 142; array[2] = 71;
          break;
        case 'R':
      		// Arg
      		array[0] = 178; array[1] = 3; array[2] = 0;
          break;
        case 'N':
      		// Asn
      		array[0] = 188; array[1] = 33; array[2] = 210;         
          break;
        case 'D':
          // Asp
      		array[0] = 220; array[1] = 27; array[2] = 249;           
          break;
        case 'C':
        	// Cys
      		array[0] = 153; array[1] = 255; array[2] = 187;
          break;
        case 'E':
        	// Glu
      		array[0] = 255; array[1] = 51; array[2] = 255;              	
          break;
        case 'Q':
        	// Gln
      		array[0] = 208; array[1] = 72; array[2] = 151;              	
          break;
        case 'G':
          // Gly
      		array[0] = 0; array[1] = 104; array[2] = 232;                       	
          break;
        case 'H':
      		// His
      		array[0] = 176; array[1] = 83; array[2] = 85;                     
          break;
        case 'I':
        	// Ile
      		array[0] = 196; array[1] = 224; array[2] = 106;                         
          break;
        case 'L':
      		array[0] = 196; array[1] = 205; array[2] = 130;                         
          break;
        case 'K':
          // Lys
      		array[0] = 174; array[1] = 0; array[2] = 39;                        
          break;
        case 'M':
          // Met
    			array[0] = 207; array[1] = 176; array[2] = 120;                         
          break;
        case 'F':
        	// Phe
    			array[0] = 210; array[1] = 202; array[2] = 137;                             
          break;
        case 'P':
        	// Pro
    			array[0] = 145; array[1] = 131; array[2] = 181;                      
          break;
        case 'W':
        	// Trp
    			array[0] = 232; array[1] = 198; array[2] = 149;                      
        	  break;
        case 'Y':
        	// Tyr
    			array[0] = 227; array[1] = 144; array[2] = 161;                      
        	  break;
        case 'S':
        	// Ser
    			array[0] = 123; array[1] = 101; array[2] = 176;                      
        	  break;
        case 'T':
      		// Thr
    			array[0] = 173; array[1] = 128; array[2] = 136;                          
        	  break;
        case 'V':
        	// Val
    			array[0] = 173; array[1] = 214; array[2] = 96;                         
        	break;
        case '-':
        	array[0] = 255; array[1] = 0; array[2] = 0;
        	break;
        case 'x':
        	array[0] = 255; array[1] = 0; array[2] = 0;
        	break;
        case 'X':
        	array[0] = 255; array[1] = 0; array[2] = 0;
        	break;
        }
      return array;
    }
}
