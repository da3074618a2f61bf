package clustering;

/**
 * Holds one set of scores for a named file.
 */
public final class FileScores {

	private double fMeasure, precision, recall, nmi;
	private String file = new String();

	/**
	 * The k argument is accepted but not stored.
	 */
	public FileScores(double f, double p, double r, double n, String k, String file) {
		this.fMeasure = f;
		this.precision = p;
		this.recall = r;
		this.nmi = n;
		this.file = file;
	}

	/**gets the fMeasure*/
	public final double getFMeasure() {
		return fMeasure;
	}

	/**gets the precision score*/
	public final double getPrecision() {
		return precision;
	}

	/**Gets the recall score*/
	public final double getRecall() {
		return recall;
	}

	/**
	 * gets the nmi score
	 */
	public final double getNmi() {
		return nmi;
	}

	/**
	 * gets the file name
	 */
	public final String getFileName() {
		return file;
	}
}//end main class
