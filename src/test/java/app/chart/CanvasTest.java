/*
 * Drives the window by calling a ClusterRunTask's run directly, then changing the tree selection
 * and the chart mode, and checks the tree, name list, bounds, output table and image sizes that
 * follow. Renders happen on their own threads, so nextImage polls chartImage until its reference
 * changes. Separate tests check the idle state left after a missing data file and the elapsed-time
 * format.
 */
package app.chart;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.Arrays;
import javax.swing.tree.TreePath;
import launch.TestFiles;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The window, driven as the Cluster button and the tree drive it. */
class CanvasTest {

    /**
     * JUnit gives each test a fresh folder, and TestFiles supplies the data file from within it.
     */
    @TempDir
    Path dir;

    /** Waits for a render thread to show an image other than the given one. */
    private static BufferedImage nextImage(Canvas canvas, BufferedImage previous) throws InterruptedException {
        // Up to 200 polls 50 ms apart, about ten seconds, before the assertion below fails.
        for (int i = 0; i < 200 && canvas.chartImage == previous; i++) {
            Thread.sleep(50);
        }
        assertNotSame(previous, canvas.chartImage);
        return canvas.chartImage;
    }

    @Test
    void aRunFillsTheTreeNamesBoundsAndOutputTableThenDrawsTheSelectedCluster() throws Exception {
        Canvas canvas = new Canvas();
        canvas.dataFileField.setText(TestFiles.labelled(dir).toString());

        // run() is called on the test thread, so the run has finished when it returns.
        new ClusterRunTask(canvas, canvas).run();

        assertEquals(canvas.clusters.length, canvas.treeRoot.getChildCount());
        assertEquals(1, canvas.tabs.getSelectedIndex());
        String[] names = new String[canvas.nameCombo.getItemCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = (String) canvas.nameCombo.getItemAt(i);
        }
        assertEquals(60, names.length);
        String[] sorted = names.clone();
        Arrays.sort(sorted);
        assertArrayEquals(sorted, names);
        float min = Float.parseFloat(canvas.minField.getText());
        float max = Float.parseFloat(canvas.maxField.getText());
        for (int i = 0; i < canvas.settings.dataRows.length; i++) {
            for (float value : canvas.settings.dataRows[i].getVector()) {
                assertTrue(min <= value && value <= max);
            }
        }
        assertTrue(min < 9 && max > 31);
        assertEquals("Summary", canvas.outputTable.getValueAt(0, 0));
        assertEquals("text", canvas.outputTable.getValueAt(2, 1));
        assertEquals("", canvas.outputTable.getValueAt(3, 0));
        assertTrue(canvas.minField.isEnabled() && canvas.outputTable.isEnabled());
        assertFalse(canvas.statusButton.isEnabled());

        // the heatmap of the first cluster: a row of cells for each of its rows, under one row of
        // column names
        BufferedImage all = nextImage(canvas, null);
        canvas.clusterTree.setSelectionPath(new TreePath(new Object[] {canvas.treeRoot, canvas.treeRoot.getChildAt(0)}));
        BufferedImage heatmap = nextImage(canvas, all);
        int rows = canvas.clusters[0].members.size();
        // E.g. 8 rows with scale 10 and yScale 0.5 give 8 * 10 * 0.5 + 10 = 50 pixels.
        assertEquals((int) (rows * canvas.scale * ChartRenderer.yScale) + canvas.scale, heatmap.getHeight());

        // coloured lines: five scale units high and a tenth more for the axis
        canvas.chartModeCombo.setSelectedIndex(5);
        BufferedImage lines = nextImage(canvas, heatmap);
        assertEquals(7, canvas.chartMode);
        // With scale 10 this is 50, and the axis adds 5, so the image is 55 high.
        int height = Math.min(1000, 5 * canvas.scale);
        assertEquals(height + (int) (0.1 * height), lines.getHeight());
    }

    @Test
    void aMissingDataFileEndsTheRunQuietly() {
        Canvas canvas = new Canvas();
        canvas.dataFileField.setText(dir.resolve("missing.txt").toString());

        new ClusterRunTask(canvas, canvas).run();

        assertNull(canvas.clusters);
        assertEquals(0, canvas.treeRoot.getChildCount());
        // A run that cannot read its file leaves the elapsed time at zero.
        assertEquals("00:00:00", canvas.elapsedLabel.getText());
        assertFalse(canvas.elapsedTitle.isEnabled());
        assertFalse(canvas.minField.isEnabled() || canvas.outputTable.isEnabled());
    }

    @Test
    void elapsedSecondsShowAsHoursMinutesSeconds() {
        // owner is not read, so null is passed.
        assertEquals("01:02:05", Canvas.formatElapsed(null, 3725));
    }
}
