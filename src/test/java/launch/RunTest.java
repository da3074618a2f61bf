/*
 * Runs Run.cluster end to end on a labelled file, in normal and sequential mode, and on missing or
 * broken input. It also covers Run.loadData's parsing and ChartSettings.parseArgs. Cluster results
 * are checked to be a true partition of the rows. The first test writes the HTML and text outputs
 * to a folder and reads parts of them back. The static Canvas.graphCheck is shared across tests,
 * so the test that sets it clears it again.
 */
package launch;

import static org.junit.jupiter.api.Assertions.*;

import app.chart.Canvas;
import clustering.Clustering;
import clustering.DataRow;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RunTest {

    @TempDir
    Path dir;

    /**
     * A group size of 4 makes each cluster call combine runs in groups of four.
     */
    private ChartSettings settings(Path data) {
        ChartSettings settings = new ChartSettings();
        settings.firstInput = data.toString();
        settings.groupSize = 4;
        return settings;
    }

    /** Every row of the data lands in exactly one cluster of the consensus. */
    private static void assertPartition(Clustering result, int rows) {
        // A count equal to rows rules out rows placed twice. A set size equal to rows rules out
        // duplicates hidden by a missing row.
        Set<Integer> seen = new HashSet<>();
        int count = 0;
        for (int i = 0; i < result.clusters.length; i++) {
            for (Object member : result.clusters[i].members) {
                seen.add(Integer.valueOf(member.toString()));
                count++;
            }
        }
        assertEquals(rows, count);
        assertEquals(rows, seen.size());
    }

    @Test
    void clusterScoresTheConsensusAndWritesTheOutputs() throws Exception {
        ChartSettings settings = settings(TestFiles.labelled(dir));
        // With optionSelected on and secondInput set to a folder, the run writes its output files
        // into that folder.
        settings.optionSelected = true;
        File out = Files.createDirectory(dir.resolve("out")).toFile();
        settings.secondInput = out.toString();
        // graphCheck is static, so it is reset in finally to keep later tests from seeing it
        // selected.
        Canvas.graphCheck.setSelected(true);
        try {
            Clustering result = new Run().cluster(settings, true, new Canvas());

            assertPartition(result, 60);
            // runs are random: a class may split in two, but no cluster mixes classes
            assertEquals(1.0, result.precision, 1e-9);
            assertTrue(result.fMeasure > 0.7, "F-measure " + result.fMeasure);
            // Each file must exist and be non-empty; a missing file has length 0.
            for (String name : new String[] {"summary.html", "clusters.html", "clusters.txt", "edges.txt", "nodes.txt"}) {
                assertTrue(new File(out, name).length() > 0, name);
            }
            String summary = Files.readString(out.toPath().resolve("summary.html"));
            assertTrue(summary.contains("<td>Rows</td><td>60</td>"));
            assertTrue(summary.contains("<td>F-measure</td><td>" + result.fMeasure + "</td>"));
            // The (?s) flag lets the pattern span lines. Each line must be two integers and a
            // decimal or exponent number, separated by ", ".
            assertTrue(Files.readString(out.toPath().resolve("edges.txt")).matches("(?s)(\\d+, \\d+, [0-9.E-]+\\n)+"));
        } finally {
            Canvas.graphCheck.setSelected(false);
        }
    }

    @Test
    void sequentialModeReturnsARunningConsensus() throws Exception {
        ChartSettings settings = settings(TestFiles.labelled(dir));
        // A single thread with sequential on checks the running consensus that this mode returns.
        settings.sequential = true;
        settings.threadCount = 1;

        assertPartition(new Run().cluster(settings, true, new Canvas()), 60);
    }

    @Test
    void anUnreadableDataFileGivesNull() {
        // A null Canvas is accepted here because the file is never read.
        assertNull(new Run().cluster(settings(dir.resolve("missing.txt")), true, null));
    }

    @Test
    void aRunThatFailsIsReported() throws Exception {
        // the second row is one value short, so every run fails
        ChartSettings settings = settings(Files.writeString(dir.resolve("short.txt"), "id\ta\tb\n1\t1\t2\n1\t3\n2\t9\t9\n"));
        settings.threadCount = 1;
        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Failures go to System.err, which is captured here and restored in finally.
        System.setErr(new PrintStream(buffer, true));
        try {
            assertNull(new Run().cluster(settings, true, null));
        } finally {
            System.setErr(err);
        }
        // Every run fails, so at least runs 0 and 3 must be reported.
        assertTrue(buffer.toString().startsWith("Run 0 failed: ") && buffer.toString().contains("Run 3 failed: "), buffer.toString());
    }

    @Test
    void loadDataReadsHeaderNamesValuesAndBounds() throws Exception {
        ChartSettings o = new ChartSettings();
        // The first line is the header. The blank line is skipped, so two rows remain.
        o.inputName = Files.writeString(dir.resolve("h.txt"), "id\tx\ty\n1\t0.5\t-2\n\n2\t3\t1\n").toString();
        DataRow[] rows = new Run().loadData(o);

        assertArrayEquals(new String[] {"id", "x", "y"}, o.columnNames);
        assertEquals(2, rows.length);
        assertEquals("2", rows[1].getName());
        assertArrayEquals(new float[] {0.5f, -2f}, rows[0].getVector());
        // The bounds cover all values of all rows: -2 from row 1 and 3 from row 2.
        assertEquals(-2f, o.minBound);
        assertEquals(3f, o.maxBound);

        // no header: the first line is a row, and a name may span several fields
        o = new ChartSettings();
        // firstColumn 2 makes the first two fields the name, joined by a comma into "1,x", and the
        // values start with the third field.
        o.firstColumn = 2;
        o.inputName = Files.writeString(dir.resolve("n.txt"), "1\tx\t4\t5\n").toString();
        rows = new Run().loadData(o);
        // A file starting with a number has no header line, so columnNames stays null.
        assertNull(o.columnNames);
        assertEquals("1,x", rows[0].getName());
        assertArrayEquals(new float[] {4f, 5f}, rows[0].getVector());

        o.inputName = dir.resolve("missing.txt").toString();
        // A file that cannot be read gives null, not an exception.
        assertNull(new Run().loadData(o));
    }

    @Test
    void parseArgsTakesTheInputAndTheFourOptions() {
        ChartSettings o = new ChartSettings();
        // Options may come before the data file. The trailing other.txt does not replace the first
        // bare argument.
        o.parseArgs(new String[] {"-k", "3", "data.txt", "-g", "50", "-t", "4", "-o", "out", "other.txt"});

        assertEquals("data.txt", o.inputName);
        assertEquals(3, o.clusterCount);
        assertEquals(50, o.groupSize);
        assertEquals(4, o.threadCount);
        assertEquals("out", o.outputDir);
    }
}
