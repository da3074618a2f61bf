/*
 * Runs the command-line programs cmpVariance, agglomerative, runKMeans, runMST and MSTCluster
 * through their main methods. The printed helper captures standard output and splits it into lines
 * for checking. Data files are written into a fresh temporary directory for each test.
 */
package launch;

import static org.junit.jupiter.api.Assertions.*;

import clustering.agglomerative.agglomerative;
import clustering.kmeans.runKMeans;
import clustering.mst.MSTCluster;
import clustering.mst.runMST;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command-line programs, each run through its main. */
class ProgramsTest {

    @TempDir
    Path dir;

    /**
     * Unlike Runnable, this interface lets the lambda pass on the checked exceptions that main
     * declares.
     */
    interface Main {
        void run() throws Exception;
    }

    /** The lines that main prints; also used by RunBMTest. */
    static String[] printed(Main main) throws Exception {
        // System.out is swapped process-wide and restored in finally, so a main that throws still
        // leaves output pointing at the console.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            main.run();
        } finally {
            System.setOut(out);
        }
        // trim drops the last newline, so no empty final line is returned.
        return buffer.toString().trim().split("\n");
    }

    @Test
    void cmpVarianceScoresEachColumn() throws Exception {
        // column 1 follows the classes, column 2 cycles through the labels
        StringBuilder text = new StringBuilder();
        for (int c = 1; c <= 3; c++) {
            for (int r = 0; r < 10; r++) {
                // Each line holds a class c, a column equal to c, and a label that cycles 1, 2, 3
                // with the row.
                text.append(c + "\t" + c + "\t" + (r % 3 + 1) + "\n");
            }
        }
        String file = Files.writeString(dir.resolve("clusterings.txt"), text).toString();

        // The same file is passed twice, with -k 3.
        String[] lines = printed(() -> cmpVariance.main(new String[] {file, file, "-k", "3"}));

        assertEquals(2, lines.length);
        // The first column matches the classes exactly, so all five scores are 1.
        assertEquals("1.0 1.0 1.0 1.0 1.0", lines[0]);
        String[] mixed = lines[1].split(" ");
        assertEquals(5, mixed.length);
        assertTrue(Double.parseDouble(mixed[0]) < 0.5);
        // The cycling labels split every class evenly, so the fourth score is exactly 0.
        assertEquals(0.0, Double.parseDouble(mixed[3]), 1e-9);
    }

    @Test
    void agglomerativeScoresWellSeparatedClassesAsOne() throws Exception {
        String file = TestFiles.labelled(dir).toString();

        String[] lines = printed(() -> agglomerative.main(new String[] {file, "-k", "3"}));

        // The first line gives 60 rows and 3 clusters; the second gives four perfect scores.
        assertArrayEquals(new String[] {"60 3", "1.0 1.0 1.0 1.0"}, lines);
    }

    @Test
    void kMeansScoresSeparatedClassesAsOneAndMstRunsToItsEnd() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 30; i++) {
            // Classes sit 10 apart on both axes, and no point drifts more than 0.6 from its
            // class's corner.
            text.append((i % 3 + 1) + "\t" + (i % 3 * 10 + i * 0.01) + "\t" + (i % 3 * 10 - i * 0.02) + "\n");
        }
        String file = Files.writeString(dir.resolve("points.txt"), text).toString();

        String[] kMeans = printed(() -> runKMeans.main(new String[] {file}));
        assertEquals(file, kMeans[0]);
        assertEquals("0\t1.0\t1.0\t1.0\t1.0", kMeans[2]);
        assertEquals("ave\t1.0\t1.0\t1.0\t1.0", kMeans[4]);
        // These two runs are checked only to end without an exception.
        runMST.main(new String[] {file});
        MSTCluster.main(new String[0]);
    }
}
