package clustering;

import java.util.ArrayList;

/**
 * Storage for scores. Here we have all data for a set of clusters,
 * and the best group identified in that set.
 */
public final class ScoreHolder {

	/**
	 * Null until setBest is called.
	 */
	private FileScores best;
	
	private ArrayList scores = new ArrayList();
	
	/**
	 * Replaces any earlier best; it is not added to the score list.
	 */
	public final void setBest(final double fM, final double p, final double r, final double nmi,
	final String k, final String file) {
		best = new FileScores(fM, p, r, nmi, k, file);
	}

	public final void addScore(final double fM, final double p, final double r, final double nmi, final String k, final String file) {
		final FileScores fS= new FileScores(fM, p, r, nmi, k, file);
		scores.add(fS);
	}//end method

	public final FileScores getBest() {
		return best;
	}

	public final ArrayList getScores() {
		return scores;
	}
}//end main class
