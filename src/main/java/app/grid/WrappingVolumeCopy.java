/*
 * Keeps a 1 by endl by endm float volume reachable by 1-based (k, l, m) indices or by a linear
 * position p + offset split as m = p % sizeM, l = (p / sizeM) % sizeL and k = (p / sizeM) / sizeL.
 * shiftOffset advances only by dm, and the 1-based methods ignore the offset, so after a shift the
 * two schemes point at different cells.
 */
package app.grid;

//Three-dimensional float volume addressed by 1-based indices or by an offset linear position
public final class WrappingVolumeCopy {

    private float cells[][][]; int sizeK; int sizeL; int sizeM;
    private int startK; private int startL; private int startM;
    private int offset = 0;

    public WrappingVolumeCopy(GridSolver parent, int startk, int startl, int startm, int endl, int endk, int endm) {
    startK = 1; startL = 1; startM = 1; sizeK = 1; sizeL = endl; sizeM = endm;
    cells = new float[sizeK][sizeL][sizeM];
    }
    
    public final float getAt(int k, int l, int m) {

    	k -= startK;
    	l -= startL;
    	m -= startM;

    	return cells[k][l][m];
    }

    public final float getLinear(int p) {

    	p += offset;

    	// With sizeL 3, sizeM 4 and offset 0, p = 7 gives m = 3, l = 1 and k = 0, so
    	// cells[0][1][3].
    	return cells[(p/sizeM)/sizeL][(p/sizeM)%sizeL][p%sizeM];
    }

    public final void addLinear(int p, float value) {

    	p += offset;

    	cells[(p/sizeM)/sizeL][(p/sizeM)%sizeL][p%sizeM] += value;
    }

    public final void setLinear(int p, float value) {

    	p += offset;

    	cells[(p/sizeM)/sizeL][(p/sizeM)%sizeL][p%sizeM] = value;
    }

    public final void setAt(int k, int l, int m, float value) {

    	k -= startK;
    	l -= startL;
    	m -= startM;

    	cells[k][l][m] = value;
    }

    public final void swapLinear(int p1, int p2) {

    	float tmp = getLinear(p1);

    	setLinear(p1, getLinear(p2));

    	setLinear(p2, tmp);
    }

    public final void shiftOffset(int dk, int dl, int dm) {
    	offset += dm+((0+0*sizeL)*sizeM);
    }

}
