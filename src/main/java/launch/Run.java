package launch;

import app.chart.Canvas;
import app.grid.GridSolver;
import app.som.SomTrainer;
import clustering.Clusterer;
import clustering.Clustering;
import clustering.DataRow;
import clustering.HierarchicalClusterer;
import clustering.mst.MSTCluster;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JProgressBar;

/**
 * One clustering of a data file: a group of runs, each a self-organizing map deformed by its
 * density and cut into clusters by a minimum spanning tree, combined into one consensus.
 */
public final class Run {

	/** One entry per run; a Vector, since the ChunkWorkers add to it at once. */
	Vector clusterings = new Vector();
	int runCount, stars;
	/** The window whose progress bar the workers move. */
	Canvas status;

	/**
	 * Reads o.inputName, a tab-separated file: a first line whose column firstColumn is not a
	 * number is the header, and every other line is a row whose first firstColumn fields, joined
	 * by commas, are its name and the rest its values. Sets o.columnNames, o.minBound and
	 * o.maxBound.
	 * @return the rows, or null when the file cannot be read
	 */
	public final DataRow[] loadData(ChartSettings o) {
		ArrayList rows = new ArrayList();
		// Both bounds start at the extremes so that the first value sets both. A file with no
		// value rows leaves min above max.
		o.minBound = Float.MAX_VALUE;
		o.maxBound = -Float.MAX_VALUE;
		try {
			BufferedReader reader = new BufferedReader(new FileReader(o.inputName));
			String line;
			boolean first = true;
			while ((line = reader.readLine()) != null) {
				// Blank lines are skipped and do not count as the first line.
				if (line.length() == 0) {
					continue;
				}
				String[] fields = line.split("\t");
				if (first) {
					first = false;
					try {
						// Only the first non-blank line can be a header; a numeric one is read as
						// data. A line with firstColumn fields or fewer throws here.
						Float.parseFloat(fields[o.firstColumn]);
					} catch (NumberFormatException header) {
						o.columnNames = fields;
						continue;
					}
				}
				// With firstColumn 2, "a\tb\t0.5\t1" gives the name "a,b" and the values {0.5, 1}.
				StringBuffer name = new StringBuffer(fields[0]);
				for (int i = 1; i < o.firstColumn; i++) {
					name.append("," + fields[i]);
				}
				float[] values = new float[fields.length - o.firstColumn];
				for (int i = 0; i < values.length; i++) {
					// A field that is not a number throws NumberFormatException, which the
					// IOException handler does not catch.
					values[i] = Float.parseFloat(fields[i + o.firstColumn]);
					o.minBound = Math.min(o.minBound, values[i]);
					o.maxBound = Math.max(o.maxBound, values[i]);
				}
				rows.add(new DataRow(values, name.toString()));
			}
			reader.close();
		} catch (IOException e) {
			return null;
		}
		return (DataRow[]) rows.toArray(new DataRow[rows.size()]);
	}

	/**
	 * Lays o.dataRows out on a self-organizing map and deforms the map by its density.
	 * @return the points of the map's cells, four rows a cell, and the text that places each data
	 * row on a cell
	 */
	static Object[] loadInput(Run owner, ChartSettings o) {
		SomTrainer som = new SomTrainer(o);
		som.run();
		Object[] map = som.exportResult(1);
		// the map is exported as 3 x 3 sub-cells for each of its cells
		int size = 3 * som.getGridSize();
		float[][] points = new GridSolver((ArrayList[]) map[0], (float[]) map[1], null, null, true, false, size, size).computePoints();
		return new Object[] {points, map[2]};
	}

	/** Joins the points by a minimum spanning tree cut at a false-discovery cutoff of 0.10. */
	static Clustering buildSolution(ChartSettings o, float[][] points, String metadata) {
		MSTCluster mst = new MSTCluster(false);
		mst.setup(new JProgressBar(), points, metadata, 0.10, 10, true, o);
		return mst.getResult();
	}

	/**
	 * The window's run: clusters settings.firstInput groupSize times on threadCount threads and
	 * combines the runs. Scores the consensus when settings.optionSelected, and writes the outputs
	 * into settings.secondInput when it names a folder.
	 * @return the consensus, or null when the file cannot be read or no run gave a clustering
	 */
	public final Clustering cluster(ChartSettings settings, boolean useKeys, Canvas status) {
		this.status = status;
		settings.inputName = settings.firstInput;
		if ((settings.dataRows = loadData(settings)) == null) {
			return null;
		}

		// runs are split into contiguous ranges, as runBM splits its directories
		Thread[] threads = new Thread[settings.threadCount];
		for (int i = 0; i < threads.length; i++) {
			threads[i] = new Thread(new ChunkWorker(this, settings, i * settings.groupSize / threads.length,
					(i + 1) * settings.groupSize / threads.length));
			threads[i].start();
		}
		try {
			for (int i = 0; i < threads.length; i++) {
				// Every worker must finish before the Vector is copied and combined.
				threads[i].join();
			}
		} catch (InterruptedException e) {
			return null;
		}

		// The copy is a snapshot, and reference 0 is the first entry in it that is a Clustering.
		Clustering result = new Clusterer(new ArrayList(clusterings), useKeys, 0, true, settings, status).combine();
		if (result == null) {
			return null;
		}
		// Scored before writeOutputs, whose summary reports the result's scores when
		// optionSelected is set.
		if (settings.optionSelected) {
			new HierarchicalClusterer(result, settings).computeScores(false);
		}
		// A null name, or one that is not an existing folder, writes nothing; no folder is
		// created.
		if (settings.secondInput != null && new File(settings.secondInput).isDirectory()) {
			try {
				writeOutputs(new File(settings.secondInput), settings, result);
			} catch (IOException e) {
				// A write failure is reported, but the consensus is still returned.
				System.err.println("Could not write the outputs: " + e.getMessage());
			}
		}
		return result;
	}

	/**
	 * Sequential mode keeps one running consensus in clusterings[0]: the stored entry is combined
	 * with c, or alone for the first run, and stored back.
	 */
	static synchronized void processSequential(Run owner, Clustering c, int count, ChartSettings o) {
		// Being static and synchronized, this locks the Run class, so sequential combines from
		// every Run happen one at a time.
		ArrayList pair = new ArrayList();
		// clusterings must already hold an entry at index 0.
		pair.add(owner.clusterings.get(0));
		if (count > 1) {
			pair.add(c);
		}
		owner.clusterings.set(0, new Clusterer(pair, true, 0, true, o, owner.status).combine());
	}

	/** Writes the files that the window's Output table lists. */
	private void writeOutputs(File folder, ChartSettings settings, Clustering result) throws IOException {
		StringBuffer summary = new StringBuffer("<html><body>\n<h1>Summary</h1>\n<table>\n");
		summary.append("<tr><td>Input</td><td>" + settings.inputName + "</td></tr>\n");
		summary.append("<tr><td>Rows</td><td>" + settings.dataRows.length + "</td></tr>\n");
		summary.append("<tr><td>Runs</td><td>" + clusterings.size() + "</td></tr>\n");
		summary.append("<tr><td>Clusters</td><td>" + result.clusters.length + "</td></tr>\n");
		if (settings.optionSelected) {
			summary.append("<tr><td>F-measure</td><td>" + result.fMeasure + "</td></tr>\n");
			summary.append("<tr><td>Precision</td><td>" + result.precision + "</td></tr>\n");
			summary.append("<tr><td>Recall</td><td>" + result.recall + "</td></tr>\n");
			summary.append("<tr><td>NMI</td><td>" + result.nmi + "</td></tr>\n");
			summary.append("<tr><td>Adjusted Rand</td><td>" + result.adjustedRandIndex + "</td></tr>\n");
		}
		write(folder, "summary.html", summary.append("</table>\n</body></html>\n").toString());

		StringBuffer html = new StringBuffer("<html><body>\n<h1>Clusters</h1>\n");
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < result.clusters.length; i++) {
			html.append("<h2>Cluster " + (i + 1) + "</h2>\n<ul>\n");
			text.append("Cluster " + (i + 1) + "\n");
			for (int m = 0; m < result.clusters[i].members.size(); m++) {
				DataRow row = settings.dataRows[Integer.valueOf(result.clusters[i].members.get(m).toString())];
				html.append("<li>" + row.getName() + "</li>\n");
				text.append(row.toTabbedString() + "\n");
			}
			html.append("</ul>\n");
			text.append("\n");
		}
		write(folder, "clusters.html", html.append("</body></html>\n").toString());
		write(folder, "clusters.txt", text.toString());

		// the graph is the reference run's minimum spanning tree
		if (Canvas.graphCheck.isSelected() && clusterings.get(0) instanceof Clustering
				&& ((Clustering) clusterings.get(0)).edges != null) {
			// The graph is written only when the box is ticked and entry 0 has edges.
			Clustering graph = (Clustering) clusterings.get(0);
			StringBuffer edges = new StringBuffer();
			for (int i = 0; i < graph.edges.length; i++) {
				// Each edge line holds two whole node indices and a weight, such as "3, 7, 0.25".
				edges.append((int) graph.edges[i][0] + ", " + (int) graph.edges[i][1] + ", " + graph.edges[i][2] + "\n");
			}
			write(folder, "edges.txt", edges.toString());

			StringBuffer nodes = new StringBuffer();
			for (int i = 0; i < graph.items.length; i++) {
				nodes.append(i);
				for (int d = 0; d < graph.items[i].getValues().length; d++) {
					nodes.append("\t" + graph.items[i].getValues()[d]);
				}
				for (int m = 0; m < graph.itemValues[i].size(); m++) {
					// itemValues hold data row indices, so each node line ends with the names of
					// its rows.
					nodes.append("\t" + settings.dataRows[Integer.valueOf(graph.itemValues[i].get(m).toString())].getName());
				}
				nodes.append("\n");
			}
			write(folder, "nodes.txt", nodes.toString());
		}
	}

	private static void write(File folder, String name, String text) throws IOException {
		// An existing file with the same name is overwritten.
		FileWriter writer = new FileWriter(new File(folder, name));
		writer.write(text);
		writer.close();
	}
}
