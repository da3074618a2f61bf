/*
 * Checks ChartRenderer's heatmap, line chart and text drawing by reading pixels and sizes from its
 * image field after each draw call. The heatmap tests compare two whole images pixel by pixel, so
 * a behaviour is pinned by showing it draws the same as a simpler setup. The other tests check one
 * size or one pixel.
 */
package app.chart;

import static org.junit.jupiter.api.Assertions.*;

import clustering.DataRow;
import java.awt.Color;
import java.awt.image.BufferedImage;
import launch.ChartSettings;
import org.junit.jupiter.api.Test;

/** The heatmap, line chart and text drawings that the Clusters tab shows. */
class ChartRendererTest {

    /**
     * ChartSettings starts from its defaults, and only the header names change, so each heatmap
     * differs only in columns, values and the reorder flag.
     */
    private static ChartSettings settings(String... columnNames) {
        ChartSettings settings = new ChartSettings();
        settings.columnNames = columnNames;
        return settings;
    }

    /**
     * Every drawHeatmap argument except reorder is fixed, with a single row, so two calls can be
     * compared pixel for pixel.
     */
    private static BufferedImage heatmap(ChartSettings settings, float[] values, boolean reorder) {
        ChartRenderer renderer = new ChartRenderer(settings);
        renderer.drawHeatmap(new DataRow[] {new DataRow(values, "1,row")}, 2, 30, true, true, false, reorder, null, false, 0, 0);
        return renderer.image;
    }

    /**
     * Sizes are checked first, so the pixel loop never reads outside the smaller image; a failure
     * names the first differing x, y.
     */
    private static void assertSameImage(BufferedImage expected, BufferedImage actual) {
        assertEquals(expected.getWidth(), actual.getWidth());
        assertEquals(expected.getHeight(), actual.getHeight());
        for (int x = 0; x < expected.getWidth(); x++) {
            for (int y = 0; y < expected.getHeight(); y++) {
                assertEquals(expected.getRGB(x, y), actual.getRGB(x, y), "pixel " + x + ", " + y);
            }
        }
    }

    @Test
    void aReorderedHeatmapMovesEachColumnWithItsName() {
        // column c (1) is nearest to column a (0), so the order becomes a, c, b
        BufferedImage reordered = heatmap(settings("id", "a", "b", "c"), new float[] {0, 10, 1}, true);

        // The distances from a are 10 to b and 1 to c. A match with the unreordered a, c, b
        // drawing proves the header names moved with their values, not just the cells.
        assertSameImage(heatmap(settings("id", "a", "c", "b"), new float[] {0, 1, 10}, false), reordered);
    }

    @Test
    void rowsWithNoAssignmentDrawAsIfAssignmentsWereHidden() {
        // showAssignments is the only setting that differs between the two images.
        ChartSettings shown = settings("id", "a", "b");
        shown.showAssignments = true;

        assertSameImage(heatmap(settings("id", "a", "b"), new float[] {0, 10}, false), heatmap(shown, new float[] {0, 10}, false));
    }

    @Test
    void aLineChartAboveScale200KeepsItsHighestLineInTheImage() {
        // With settings() and no arguments there are no column names; two rows lie flat at 0 and
        // at 1, drawn at scale 300.
        ChartRenderer renderer = new ChartRenderer(settings());
        renderer.drawLineChart(new DataRow[] {new DataRow(new float[] {0, 0}, "1"), new DataRow(new float[] {1, 1}, "2")}, 300,
                true, false, 5, 6, false, false);

        // the height is capped at 1000 with a margin of 50 above the plot, where the top line lies
        assertEquals(1100, renderer.image.getHeight());
        // y = 50 is the first row below the margin. Finding red there shows the top line is still
        // drawn and not clipped off the image.
        assertEquals(Color.RED.getRGB(), renderer.image.getRGB(150, 50));
    }

    @Test
    void anEmptyRowInSequenceModeDrawsAnEmptyImage() {
        ChartSettings settings = settings();
        settings.sequenceMode = true;
        ChartRenderer renderer = new ChartRenderer(settings);
        // The single line is empty, so no text gives the image any width.
        renderer.renderText(new String[] {""}, false);

        // A BufferedImage cannot be zero wide, so a width of 1 is the smallest possible image.
        assertEquals(1, renderer.image.getWidth());
    }
}
