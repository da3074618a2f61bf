package launch;

import clustering.DataRow;

/**
 * The settings of one run: the data, the map and run options, and what the window chose. The
 * same object is handed to SomTrainer, the clusterers and the chart renderer.
 */
public final class ChartSettings {

	// the data, filled by Run.loadData
	public DataRow[] dataRows;
	public String[] columnNames;
	/** Fields before this column make up a row's name; the first of them is its class id. */
	public int firstColumn = 1;
	public float minBound, maxBound;
	public boolean sequenceMode, showAssignments, hasLabels;

	// the self-organizing map; a gridSize of 0 lets SomTrainer size the grid from the rows
	public int iterations = 1000, maxGridSize = 100, minGridSize = 30, gridSize = 30;
	public boolean circular = true, useCorrelation, useCosine;
	public double scaleFactor = 1.5;

	// the group of runs
	public int groupSize = 10, threadCount = 2, clusterCount, level;
	public boolean silent, firstPass, repeatPass, sequential;
	public String inputName, outputDir = ".";

	// the window's data file, output folder and "score against class labels" choice
	public String firstInput, secondInput;
	public boolean optionSelected;

	/**
	 * Reads the command line: the first argument that is not an option is the input, and -k, -g,
	 * -t and -o take the next argument as cluster count, group size, thread count and output folder.
	 */
	public final void parseArgs(String[] args) {
		for (int i = 0; i < args.length; i++) {
			// An option with no value after it falls through to the last test and is ignored,
			// because it starts with '-'.
			if (args[i].equals("-k") && i + 1 < args.length) {
				// A value that is not a number makes parseInt throw.
				clusterCount = Integer.parseInt(args[++i]);
			} else if (args[i].equals("-g") && i + 1 < args.length) {
				groupSize = Integer.parseInt(args[++i]);
			} else if (args[i].equals("-t") && i + 1 < args.length) {
				threadCount = Integer.parseInt(args[++i]);
			} else if (args[i].equals("-o") && i + 1 < args.length) {
				outputDir = args[++i];
			} else if (!args[i].startsWith("-") && inputName == null) {
				inputName = args[i];
			}
		}
	}

	/** One line naming the settings that a score was made with. */
	public final String getSettings() {
		// With the defaults this gives "groupSize=10 threadCount=2 level=0".
		return "groupSize=" + groupSize + " threadCount=" + threadCount + " level=" + level;
	}
}
