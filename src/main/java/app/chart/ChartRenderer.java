package app.chart;

import app.grid.WrappingVolume;
import clustering.Cluster;
import clustering.DataRow;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;
import launch.ChartSettings;

/**
 * Creates a line or heatmap chart given an array of DataRows to draw in the
 * chart; each chart point corresponds to one DataRow, and all DataRows are
 * assumed to have the same number of elements. Also renders plain text views of
 * rows.
 */
public final class ChartRenderer {
	public BufferedImage image;
	private Graphics2D g;

	private boolean hasFixedSize = false;
	private int fixedWidth = 0;
	private int fixedHeight = 0;

	private ChartSettings settings;
	/** The original index of each heatmap column after reordering, or null when not reordered. */
	private int[] columnOrder;

	private static double xScale = 1;
	public static double yScale = 0.5;

	public static boolean lightMode = true; // false == dark
	public static double stretch = 1;
	public static boolean useFixedScale = false;
	public static int fixedScale = 1;
	public static boolean reserveLabelSpace = true;
	public static boolean showLabels = true;
	public static boolean rainbowColors = false;

	public final void setFixedSize(int width, int height) {
		fixedWidth = width;
		fixedHeight = height;
		hasFixedSize = true;
	}

	public ChartRenderer() {
	}

	public ChartRenderer(ChartSettings chartSettings) {
		settings = chartSettings;
	}

	/**
	 * Draw a simple chart onto the image buffer.
	 *
	 * @param chartData     data to draw
	 * @param scale         scale of the chart (size of one pixel)
	 * @param allRed        if true, all lines are red, otherwise each line is
	 *                      progressively colored
	 * @param showYAxis     whether to draw a y-axis and label
	 * @param axisLabels    number of labels to use in the axis
	 * @param axisLabelSize maximum number of characters of a y-axis label (at most 6)
	 * @param showAverage   if true, show a line at the average value (ignores
	 *                      allRed and uses thicker lines...)
	 */
	public final void drawLineChart(DataRow[] chartData, int scale, boolean allRed, boolean showYAxis, int axisLabels,
			int axisLabelSize, boolean showAverage, boolean useFixedBounds) {
		double xScale = useFixedScale ? fixedScale : scale;
		double yScale = scale;

		float bound_min = settings.minBound;
		float bound_max = settings.maxBound;
		if (settings.sequenceMode || useFixedBounds == false) {
			// Bounds are recomputed from the data in sequence mode or when fixed bounds are not
			// requested, so the settings bounds apply only otherwise. If every value is equal, max
			// equals min and the later divisions give NaN or infinity.
			bound_min = Float.MAX_VALUE;
			bound_max = -Float.MAX_VALUE;
			for (int i = 0; i < chartData.length; i++) {
				for (int j = 0; j < chartData[i].getVector().length; j++) {
					if (bound_min > chartData[i].getVector()[j]) {
						bound_min = chartData[i].getVector()[j];
					}
					if (bound_max < chartData[i].getVector()[j]) {
						bound_max = chartData[i].getVector()[j];
					}
				}
			}
		}

		// The axis takes a tenth of the column count but never less than 2 columns, e.g. 50 values
		// give 5 columns.
		int axisWidth = (int) Math.max(2, 0.1 * chartData[0].getVector().length);
		// One column fewer than the values because n points make n-1 segments; with the axis, its
		// columns are added minus the same one.
		int imageWidth = (int) ((chartData[0].getVector().length + (showYAxis ? (axisWidth - 1) : -1)) * xScale);
		// Height is five scale units, capped at 1000 pixels; the extra tenth below is split as
		// margin above and below the plot.
		int imageHeight = (int) Math.min(1000, 5 * yScale);
		int xAxisHeight = (int) (0.1 * imageHeight);

		// total image size into buffer
		image = new BufferedImage(imageWidth, imageHeight + xAxisHeight, BufferedImage.TYPE_INT_RGB);

		g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// A new RGB buffer starts black, and the graphics colour defaults to white, so only dark
		// mode needs an explicit fill.
		if (!lightMode) {
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
		}

		// first draw the axis (so the other lines appear on top)
		if (showYAxis) {
			drawAxis(lightMode, bound_max, bound_min, axisWidth * xScale / 2, xAxisHeight, axisLabels, axisLabelSize);
		}

		SortableEntry[] entries = new SortableEntry[chartData.length];
		for (int i = 0; i < entries.length; i++) {
			// The sort key is the first vector value, so unless allRed is set, lines are drawn in
			// order of their starting value.
			entries[i] = new SortableEntry(this, chartData[i].getVector()[0], chartData[i]);
		}

		if (!allRed) {
			Arrays.sort(entries);
		} else {
			g.setColor(Color.RED);
		}

		// permute this array once to get color right
		int[] color = new int[3];
		color[0] = 255;
		color[2] = 0;
		color[1] = 0;

		if (showAverage) {
			// The average uses the length of the first row; shorter rows would throw, longer rows
			// are cut off.
			float[] sum = new float[entries[0].node.getVector().length];
			for (int i = 0; i < entries.length; i++) {
				for (int j = 0; j < sum.length; j++) {
					sum[j] += entries[i].node.getVector()[j];
				}
			}
			for (int i = 0; i < sum.length; i++) {
				sum[i] /= entries.length;
			}

			// resets entries to just be the average line
			entries = new SortableEntry[1];
			DataRow avg = new DataRow(sum, new String());
			// After this the loop draws only the average, and allRed is forced so no gradient
			// colour is applied.
			entries[0] = new SortableEntry(this, 0, avg);

			allRed = true;
			g.setColor(Color.RED);
			// The stroke width is scale/4 in integer division, so scales below 4 give a zero-width
			// stroke.
			g.setStroke(new BasicStroke(Float.valueOf(String.valueOf(scale / 4) + "f"), BasicStroke.CAP_ROUND,
					BasicStroke.JOIN_ROUND));
		}

		for (int i = 0; i < entries.length; i++) {
			DataRow row = entries[i].node;
			for (int j = 0; j < row.getVector().length - 1; j++) {
				// The value is mapped to 0..1 between the bounds and scaled to the capped plot
				// height, with y flipped so larger values are higher. For example, at yScale 20, min
				// 0, max 10, a value of 5 sits 50 pixels above the bottom, plus half the margin.
				int lineYa = imageHeight - (int) (imageHeight * ((row.getVector()[j] + -bound_min) / (bound_max - bound_min)))
						+ xAxisHeight / 2;
				int lineYb = imageHeight
						- (int) (imageHeight * ((row.getVector()[j + 1] + -bound_min) / (bound_max - bound_min))) + xAxisHeight / 2;

				if (j == 0 && !allRed) {
					float[] hsb = new float[3];
					// The starting y of each line picks one of six bands down the image; the band
					// number selects which channel changes, and the position within the band sets
					// its level, reversed in even bands.
					int change = (int) Math.floor((5.99) * ((double) lineYa / (double) imageHeight)) + 1;
					int diff = (int) (255.0 * (((5.99) * lineYa / imageHeight)
							- Math.floor((5.99) * ((double) lineYa / (double) imageHeight))));
					if (change % 2 == 0) {
						diff = 255 - diff;
					}
					if (change >= 3) {
						change = change - 3;
					}
					if (change > 2) {
						change = 0;
					}
					int index = 2 - change;
					color[index] = diff;
					Color c = Color.getHSBColor(Color.RGBtoHSB(color[0], color[1], color[2], hsb)[0],
							Color.RGBtoHSB(color[0], color[1], color[2], hsb)[1],
							Color.RGBtoHSB(color[0], color[1], color[2], hsb)[2]);
					g.setColor(c);
				}
				g.drawLine((int) ((j + (showYAxis ? axisWidth : 0)) * xScale), lineYa,
						(int) ((j + (showYAxis ? axisWidth + 1 : 1)) * xScale), lineYb);
			}
		}
	}

	/**
	 * Draws an axis into the image containing labels.
	 */
	private void drawAxis(boolean lightMode, float max_range, float min_range, double xStart, int yStart, int numSteps,
			int digits) {
		// For very narrow axes (xStart under 5) labels would have no room, so nothing is drawn.
		if ((int) xStart / 5 == 0) {
			return;
		}

		if (digits > 6) {
			digits = 6;
		}
		if (lightMode) {
			g.setColor(Color.WHITE);
		} else {
			g.setColor(Color.BLACK);
		}

		DecimalFormat df = new DecimalFormat();
		g.drawLine((int) (xStart / 2 + xStart), 0 + yStart / 2, (int) (xStart / 2 + xStart), image.getHeight() - yStart / 2);
		for (int i = 0; i < numSteps; i++) {
			// The end ticks are longer than the inner ticks. With numSteps of 1 the spacing
			// divides by zero.
			if (i == 0 || i == numSteps - 1) {
				g.drawLine((int) (xStart / 3 + xStart),
						(int) (i * ((double) (image.getHeight() - yStart) / (double) (numSteps - 1)) + yStart / 2.0),
						(int) (2 * (xStart / 3) + xStart),
						(int) (i * ((double) (image.getHeight() - yStart) / (double) (numSteps - 1)) + yStart / 2.0));
			} else {
				g.drawLine((int) (2 * xStart / 5 + xStart),
						(int) (i * ((double) (image.getHeight() - yStart) / (double) (numSteps - 1)) + yStart / 2.0),
						(int) (3 * (xStart / 5) + xStart),
						(int) (i * ((double) (image.getHeight() - yStart) / (double) (numSteps - 1)) + yStart / 2.0));
			}
		}

		for (int i = 0; i < numSteps; i++) {
			// Labels go evenly from min to max; i = 0 is the minimum and is drawn at the bottom
			// further down.
			float range = (max_range + -min_range) * ((float) i / (numSteps - 1)) + min_range;

			String xLabelName = String.valueOf(range);
			// Values above 10^digits use scientific notation; otherwise decimals are dropped step
			// by step until the text is shorter than digits, ending in a rounded integer.
			if (range / Math.pow(10, digits) > 1 || range / Math.pow(10, digits) < -1) {
				df = new java.text.DecimalFormat("0.#E0");
				xLabelName = df.format(range);
			} else if (xLabelName.length() >= digits) {
				df = new java.text.DecimalFormat("0.###");
				xLabelName = df.format(range);
			}
			if (xLabelName.length() >= digits) {
				df = new java.text.DecimalFormat("0.##");
				xLabelName = df.format(range);
			}
			if (xLabelName.length() >= digits) {
				df = new java.text.DecimalFormat("0.#");
				xLabelName = df.format(range);
			}

			if (xLabelName.length() >= digits) {
				xLabelName = String.valueOf(Math.round(range));
			}

			int height = Math.max((int) (2 * xStart / 5),
					(int) (0.25 * ((double) (image.getHeight() - yStart) / (double) (numSteps - 1))));
			// A zero height would make an empty label image, so the rest of the labels are
			// skipped.
			if (height <= 0) {
				return;
			}
			g.drawImage(renderLabel(xLabelName, (int) (xStart / 5), height, false, 0, lightMode), null, (int) (xStart / 5),
					(int) ((numSteps - (i + 1)) * ((double) (image.getHeight() - yStart) / (double) (numSteps - 1))
							+ yStart / 2.0 - height / 2.0));
		}
	}

	/**
	 * Draws a heatmap of the chart data, one row per DataRow, with optional row
	 * labels and column names.
	 *
	 * @param mode          3 draws in grayscale, 4 from white to blue
	 * @param labelToSquare name of a row whose label is highlighted, or null
	 */
	public final void drawHeatmap(DataRow[] chartData, int mode, int scale, boolean isSmallMode, boolean shouldStaggerLabels, boolean overrideBounds, boolean shouldReorder, String labelToSquare, boolean useFixedBounds, float userMinBound, float userMaxBound) {
		double cellSize = useFixedScale ? fixedScale : scale;

		float bound_min = settings.minBound;
		float bound_max = settings.maxBound;
		// Fixed user bounds take precedence over both the data range and the settings bounds.
		if (!useFixedBounds && (settings.sequenceMode || overrideBounds == false)) {
			bound_min = Float.MAX_VALUE;
			bound_max = -Float.MAX_VALUE;
			for (int i = 0; i < chartData.length; i++) {
				for (int j = 0; j < chartData[i].getVector().length; j++) {
					if (bound_min > chartData[i].getVector()[j]) {
						bound_min = chartData[i].getVector()[j];
					}
					if (bound_max < chartData[i].getVector()[j]) {
						bound_max = chartData[i].getVector()[j];
					}
				}
			}
		}
		if (useFixedBounds) {
			bound_min = userMinBound;
			bound_max = userMaxBound;
		}

		int imageWidth = (int) (chartData[0].getVector().length * cellSize * xScale);
		int imageHeight = (int) (chartData.length * cellSize * yScale);
		if (settings.showAssignments && chartData[0].getAssigned() != -1 && isSmallMode) {
			// An extra column on the left holds the assignment legend bar.
			imageWidth += cellSize * xScale;
		}

		int numWrappingLabels = 0;
		int maxLabelLength = 0;
		if (!settings.sequenceMode) {
			if (showLabels) {
				for (int i = 0; i < chartData.length; i++) {
					String label = "";
					StringTokenizer labelizer = new StringTokenizer(chartData[i].getName(), ",");
					if (labelizer.hasMoreTokens()) {
						label = labelizer.nextToken();
					}
					if (label.length() > maxLabelLength) {
						maxLabelLength = label.length();
					}
				}

				// Room for row labels is roughly one cell for every 2.5 characters of the longest
				// first comma-separated token.
				imageWidth += cellSize * Math.ceil((((double) maxLabelLength) / 2.5));
			}

			if (reserveLabelSpace) {
				int maxTitleLength = 0;
				if (settings.columnNames != null) {
					for (int i = settings.firstColumn; i < settings.columnNames.length; i++) {
						String title = settings.columnNames[i];
						if (title.length() > maxTitleLength) {
							maxTitleLength = title.length();
						}
					}
					// Rotated column names get one cell of height for every three characters of
					// the longest name, counted from firstColumn.
					numWrappingLabels = 0 + (int) Math.ceil(((double) maxTitleLength) / 3.0);
					imageHeight += cellSize * numWrappingLabels;
				}
			}
		}

		// total image size into buffer
		image = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB);

		g = image.createGraphics();
		if (!lightMode) {
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
		}

		if (shouldReorder) {
			// Reordering happens after the image size is fixed; the column count and the row names
			// stay the same.
			chartData = reorderByNearest(chartData);
		}

		// draw assignment color row...
		if (settings.showAssignments && chartData[0].getAssigned() != -1 && isSmallMode) {
			drawLegendBar(chartData, cellSize, numWrappingLabels);
		}

		// draw labels, moved aside only where the legend bar is drawn
		if (!settings.sequenceMode) {
			boolean shifted = isSmallMode && chartData[0].getAssigned() != -1;

			if (labelToSquare != null) { // first draw query if applicable
				g.setColor(Color.YELLOW);
				int lineNo = 0;
				// If no row matches, lineNo ends at chartData.length and the highlight is drawn
				// just below the last row.
				while (lineNo < chartData.length) {
					if (chartData[lineNo].getName().equals(labelToSquare)) {
						break;
					}
					lineNo++;
				}
				int y = (int) Math.ceil(numWrappingLabels * cellSize + lineNo * cellSize * yScale);
				int x = (int) Math.ceil(
						(chartData[0].getVector().length
								+ ((settings.showAssignments && chartData[0].getAssigned() != -1 && isSmallMode) ? 1 : 0)) * cellSize
								* xScale);
				g.fillRect(x, y, (int) ((cellSize * xScale) * Math.min(Math.ceil(((double) maxLabelLength / 3.0)), 10)),
						(int) Math.ceil(cellSize * yScale));
				drawLabels(chartData, cellSize, numWrappingLabels, shifted, lineNo);
			} else if (showLabels) {
				drawLabels(chartData, cellSize, numWrappingLabels, shifted, -1);
			}

			if (numWrappingLabels > 0) {
				drawSeriesNames(cellSize, numWrappingLabels, shifted);
			}
		}

		// end logic, begin real draw routine
		double offset = .5 * (stretch - 1) * (bound_max + (1) - bound_min);
		if (!useFixedBounds) {
			bound_max = (float) (bound_max + offset);
			bound_min = (float) (bound_min + -offset);
		}

		for (int i = 0; i < chartData.length; i++) {
			for (int j = 0; j < chartData[i].getVector().length; ++j) {

				float[] hsb = new float[3];
				int[] color = new int[3];
				color[2] = 0;
				// Value is a percentage clamped to 0..100. In the default scheme, green fades out
				// below 50 and red fades in above 50.
				double value = Math.min(100, 100 * ((chartData[i].getVector()[j] - bound_min) / (bound_max - bound_min)));
				if (value < 0) {
					value = 0;
				}
				if (value < 50) {
					color[1] = (int) (255 * (50 - value) / 50);
				} else {
					color[0] = (int) (255 * (1 - ((100 - value) / 50)));
				}

				// grayscale
				if (mode == 3) {
					int magnitude = (int) (255 * ((value) / 100.0));
					color[2] = magnitude;
					color[1] = magnitude;
					color[0] = magnitude;
				}
				// white to blue
				if (mode == 4) {
					color[2] = 255;
					color[1] = 255 - (int) (160 * ((value) / 100.0));
					color[0] = 255 - (int) (160 * ((value) / 100.0));
				}

				// Rainbow goes blue, cyan, green, yellow, red in quarters and overrides modes 3
				// and 4.
				if (rainbowColors) {
					if (value < 25) {
						color[0] = 0;
						color[1] = (int) (255 * (value / 25.0));
						color[2] = 255;
					} else if (value <= 50) {
						color[0] = 0;
						color[1] = 255;
						color[2] = 255 - (int) (255 * ((value - 25) / 25.0));
					} else if (value <= 75) {
						color[0] = (int) (255 * ((value - 50) / 25.0));
						color[1] = 255;
						color[2] = 0;
					} else if (value <= 100) {
						color[0] = 255;
						color[1] = 255 - (int) (255 * ((value - 75) / 25.0));
						color[2] = 0;
					}
				}
				Color c = Color.getHSBColor(Color.RGBtoHSB(color[0], color[1], color[2], hsb)[0],
						Color.RGBtoHSB(color[0], color[1], color[2], hsb)[1],
						Color.RGBtoHSB(color[0], color[1], color[2], hsb)[2]);

				g.setColor(c);
				g.fillRect((int) Math.ceil(
						(j + ((settings.showAssignments && chartData[0].getAssigned() != -1 && isSmallMode) ? 1 : 0)) * cellSize * xScale),
						(int) Math.ceil(numWrappingLabels * cellSize + i * cellSize * yScale),
						(int) Math.ceil(cellSize * xScale), (int) Math.ceil(cellSize * yScale));
			}
		}
	}

	/**
	 * Reorders the columns of the chart data so that each column is followed by
	 * the nearest (Euclidean) column not yet placed. Used only for the heatmap.
	 */
	private DataRow[] reorderByNearest(DataRow[] chartData) {

		// Each column becomes a node whose vector holds that column's values across all rows.
		DataRow[] nodes = new DataRow[chartData[0].getVector().length]; // make list of nodes
		for (int i = 0; i < nodes.length; i++) {
			float[] row = new float[chartData.length];
			for (int j = 0; j < row.length; j++) {
				row[j] = chartData[j].getVector()[i];
			}
			nodes[i] = new DataRow(row, String.valueOf(i));
		}

		Cluster[] clusters = new Cluster[nodes.length]; // make clusters from nodes

		// need to get keys in correct order
		DataRow current = nodes[0];
		ArrayList<String> newKeys = new ArrayList<String>(); // for cluster keys
		boolean[] used = new boolean[nodes.length];
		for (int i = 0; i < used.length; i++) {
			used[i] = false;
		}
		StringBuffer valuebuffer = new StringBuffer();
		for (int j = 0; j < nodes[0].getVector().length; j++) {
			valuebuffer.append("," + nodes[0].getVector()[j]);
		}
		// A key is the column index followed by the column's values, separated by commas.
		String pairing = nodes[0].getName() + valuebuffer.toString();
		newKeys.add(pairing);
		used[0] = true;
		// Greedy nearest-neighbour chain starting from column 0, comparing squared Euclidean
		// distances.
		for (int i = 0; i < nodes.length - 1; i++) { // for each element...
			// find next closest
			float minDist = Float.MAX_VALUE;
			int minIndex = 0;
			for (int j = 0; j < nodes.length; j++) {
				if (used[j] == true) {
					continue;
				}
				float dist = 0f;
				for (int k = 0; k < current.getVector().length; k++) {
					dist += Math.pow((current.getVector()[k] - nodes[j].getVector()[k]), 2);
				}
				if (dist < minDist) {
					minDist = dist;
					minIndex = j;
				}
			}
			used[minIndex] = true;

			StringBuffer valuebuffer2 = new StringBuffer();
			for (int j = 0; j < nodes[minIndex].getVector().length; j++) {
				valuebuffer2.append("," + nodes[minIndex].getVector()[j]);
			}

			String pairing2 = nodes[minIndex].getName() + valuebuffer2.toString();
			newKeys.add(pairing2);
			current = nodes[minIndex];
		}

		for (int i = 0; i < clusters.length; i++) { // now, fill clusters
			clusters[i] = new Cluster();
			ArrayList<String> nodeList = new ArrayList<String>();
			nodeList.add(newKeys.get(i));
			clusters[i].keys = nodeList;
		}

		DataRow[] entries = new DataRow[chartData.length];
		for (int i = 0; i < chartData.length; i++) {
			entries[i] = new DataRow(new float[chartData[i].getVector().length], chartData[i].getName());
			entries[i].setAssigned(chartData[i].getAssigned());
		}

		int vectorIndex = 0;
		columnOrder = new int[clusters.length];
		for (int i = 0; i < clusters.length; i++) {
			for (int j = 0; j < clusters[i].keys.size(); j++) {

				StringTokenizer line = new StringTokenizer(clusters[i].keys.get(j).toString(), ",");
				int currIndex;

				// the first token is the column index, kept so the column names follow the columns
				columnOrder[vectorIndex] = Integer.valueOf(line.nextToken()).intValue();
				currIndex = 0;
				while (line.hasMoreTokens()) {
					entries[currIndex++].getVector()[vectorIndex] = Float.valueOf(line.nextToken());
				}

				vectorIndex += 1;
			}
		}
		return entries;
	}

	/**
	 * Draw a bar colored by each row's assignment.
	 */
	private void drawLegendBar(DataRow[] chartData, double scale, int numWrappingLabels) {
		for (int i = 0; i < chartData.length; i++) {
			float[] hsb = new float[3];
			int[] color = new int[3];
			// Assignments are taken as 0..100, going from red at 0 to blue at 100.
			int diff = (int) (255 * ((double) Double.valueOf(chartData[i].getAssigned()) / 100.0));
			color[0] = 255 - diff;
			color[1] = 0;
			color[2] = diff;

			Color c = Color.getHSBColor(Color.RGBtoHSB(color[0], color[1], color[2], hsb)[0],
					Color.RGBtoHSB(color[0], color[1], color[2], hsb)[1],
					Color.RGBtoHSB(color[0], color[1], color[2], hsb)[2]);
			g.setColor(c);
			g.fillRect(0, (int) Math.ceil(numWrappingLabels * scale + i * scale * yScale), (int) Math.ceil(scale * xScale),
					(int) Math.ceil(scale * yScale));
		}
	}

	/**
	 * Draw the labels for a heatmap.
	 *
	 * @param shifted          whether to shift the labels to the side or not
	 * @param highlightedIndex row whose label is drawn in black, or -1
	 */
	private void drawLabels(DataRow[] chartData, double scale, int numWrappingLabels, boolean shifted,
			int highlightedIndex) {
		// When a third of the cell is under one pixel, labels are skipped.
		if ((int) scale / 3 == 0) {
			return;
		}

		g.setColor(Color.WHITE);
		for (int i = 0; i < chartData.length; i++) {
			String label = "";
			StringTokenizer labelizer = new StringTokenizer(chartData[i].getName(), ",");
			if (labelizer.hasMoreTokens()) {
				label = labelizer.nextToken();
			}
			if (label.length() == 0) {
				continue;
			}

			if (i == highlightedIndex) { // highlighted label is drawn in black
				g.drawImage(renderLabel(label, (int) (xScale * scale / 3), (int) (yScale * scale), false, 0, false), null,
						(int) (chartData[0].getVector().length * scale * xScale
								+ ((settings.showAssignments && shifted) ? scale : 0) + scale / 5),
						(int) (numWrappingLabels * scale + i * scale * yScale));
			} else {
				g.drawImage(renderLabel(label, (int) (xScale * scale / 3), (int) (yScale * scale), false, 0, lightMode),
						null,
						(int) (chartData[0].getVector().length * scale * xScale
								+ ((settings.showAssignments && shifted) ? scale : 0) + scale / 5),
						(int) (numWrappingLabels * scale + i * scale * yScale));
			}
		}
	}

	/**
	 * Draw wrapping column names for a heatmap
	 */
	private void drawSeriesNames(double scale, int numWrappingLabels, boolean shifted) {
		if ((int) scale / 3 == 0) {
			return;
		}

		g.setColor(Color.WHITE);

		int i = settings.firstColumn, rowNum = 0;
		while (i < settings.columnNames.length) {
			String label = settings.columnNames[columnOrder == null ? i : settings.firstColumn + columnOrder[rowNum]];
			BufferedImage toDraw = renderLabel(label, (int) (scale / 3), (int) (xScale * scale), true, numWrappingLabels,
					lightMode);
			g.drawImage(toDraw, null, (int) (rowNum * scale * xScale + ((settings.showAssignments && shifted) ? scale * xScale : 0)), 0);
			i += 1;
			rowNum += 1;
		}
	}

	/**
	 * Render a string into a BufferedImage so it can be drawn onto a data buffer.
	 *
	 * @param align  if true, the text is rotated to run upwards
	 * @param offset number of label rows reserved for rotated text
	 */
	private static BufferedImage renderLabel(String line, int width, int height, boolean align, int offset, boolean lightMode) {
		if (width > 0 && height > 0) {
			BufferedImage image;
			if (!align) {
				// The buffer is twice the requested size so that scaled text is not clipped.
				image = new BufferedImage(width * 2 * line.length(), height * 2, BufferedImage.TYPE_INT_ARGB);
			} else {
				image = new BufferedImage(height << 1, height * offset, BufferedImage.TYPE_INT_ARGB);
			}
			Graphics2D g2 = image.createGraphics();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			Font font = new Font("Arial", Font.BOLD, height);
			g2.setFont(font);
			float[] pre_h = new float[3];
			pre_h = Color.RGBtoHSB(255, 255, 255, pre_h);

			if (lightMode) {
				g2.setColor(Color.getHSBColor(pre_h[0], pre_h[1], pre_h[2]));
			} else {
				g2.setColor(Color.BLACK);
			}

			FontMetrics fm = g2.getFontMetrics(font);
			double swidth = fm.stringWidth(line);
			double sheight = fm.getHeight();

			// The text is stretched so each character takes width pixels and the line takes height
			// pixels.
			double xScale = (double) (width * line.length()) / swidth;
			double yScale = (double) (height) / sheight;
			AffineTransform at = g2.getTransform();

			if (!align) {
				at.scale(xScale, yScale);
			}
			if (align) {
				// Rotating by 270 degrees makes the text run upwards; the negative x in drawString
				// moves it down into the rotated buffer.
				at.rotate((double) (3 * Math.PI / 2));
				at.scale(xScale, yScale);
			}

			g2.setTransform(at);
			if (!align) {
				g2.drawString(line, 0, height);
			} else {
				g2.drawString(line, -(int) (1 / xScale * height * offset), height);
			}
			return image;
		} else {
			// For sizes of zero or less a 1x1 transparent image is returned, so callers can still
			// draw it.
			return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		}
	}

	public final void renderText(String[] returnedUpMatrix, boolean lightMode) {
		if (settings.sequenceMode) {
			for (int i = 0; i < returnedUpMatrix.length; i++) {
				StringTokenizer release = new StringTokenizer(returnedUpMatrix[i], ",");
				// In sequence mode only the text before the first comma is kept, and the caller's
				// array is changed in place.
				returnedUpMatrix[i] = release.hasMoreTokens() ? release.nextToken() : "";
			}
		}

		int maxLen = 0;
		for (int i = 0; i < returnedUpMatrix.length; i++) {
			if (maxLen < returnedUpMatrix[i].length()) {
				maxLen = returnedUpMatrix[i].length();
			}
		}

		// Each character cell is 14 by 18 pixels, with at least 200 by 200 pixels in all.
		int bufferHeight = 18 * returnedUpMatrix.length;
		int bufferWidth = 14 * maxLen;
		bufferWidth = Math.max(200, bufferWidth);
		bufferHeight = Math.max(200, bufferHeight);

		if (hasFixedSize) {
			bufferWidth = Math.max(bufferWidth, fixedWidth);
			bufferHeight = Math.max(bufferHeight, fixedHeight);
		}

		// A single empty string gives a 1x1 image and takes precedence over the minimum and fixed
		// sizes.
		if (returnedUpMatrix.length == 1 && returnedUpMatrix[0].equals("")) {
			bufferWidth = 1;
			bufferHeight = 1;
		}

		image = new BufferedImage(bufferWidth, bufferHeight, BufferedImage.TYPE_INT_RGB);

		g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setFont(new Font("Arial", Font.BOLD, 18));
		g.setColor(Color.BLACK);

		g.fillRect(0, 0, bufferWidth, bufferHeight);
		int stripo = 0;
		int row = 18;

		for (int i = 0; i < returnedUpMatrix.length; i++) {
			boolean stripe = true;
			for (int k = 0; k < returnedUpMatrix[i].length(); k++) {
				if (returnedUpMatrix[i].charAt(k) == ',') { // text after the first comma is drawn darker
					stripe = false;
				}
				float[] hsb = new float[3];
				int[] color = new int[3];
				color[0] = 100;
				color[1] = 100;
				color[2] = 100;

				if (stripe) {
					color[0] = 200;
					color[1] = 200;
					color[2] = 200;
					if (settings.sequenceMode) {
						// In sequence mode, characters before the first comma are coloured by
						// their code.
						color = WrappingVolume.colorForCode(returnedUpMatrix[i].charAt(k));
					}
				}

				// horizontal offset for narrow and wide characters
				int hack = 0;
				if (returnedUpMatrix[i].charAt(k) == '-') {
					hack = 4;
				}
				if (returnedUpMatrix[i].charAt(k) == 'I') {
					hack = 4;
				}
				if (returnedUpMatrix[i].charAt(k) == 'W') {
					hack = -2;
				}

				Color c = Color.getHSBColor(Color.RGBtoHSB(color[0], color[1], color[2], hsb)[0],
						Color.RGBtoHSB(color[0], color[1], color[2], hsb)[1],
						Color.RGBtoHSB(color[0], color[1], color[2], hsb)[2]);
				g.setColor(c);

				g.drawString(String.valueOf(returnedUpMatrix[i].charAt(k)), stripo + hack, row);
				stripo += 14;
			}
			row += 18;
			stripo = 0;
		}

	}

}
