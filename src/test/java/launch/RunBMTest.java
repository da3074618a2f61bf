/*
 * Runs the runBM benchmark over a folder of many identical solution files. It checks the folder it
 * prints, the section layout and scores of the ensemble and singleton reports, and that no
 * solution file is left open.
 */
package launch;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RunBMTest {

    @TempDir
    Path dir;

    @Test
    void benchmarksEachDirectoryAndWritesBothReports() throws Exception {
        // three classes of four rows, and solutions that place each class around its own point
        StringBuilder data = new StringBuilder();
        // Row i is in class i / 4 + 1. Class c's points lie within 3 of x = 100c and within 1 of y
        // = 50c, so each class forms its own tight group.
        StringBuilder points = new StringBuilder();
        StringBuilder keys = new StringBuilder();
        StringBuilder indices = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            int c = i / 4 + 1;
            data.append(c + "\t" + c + "\t" + i + "\n");
            points.append((c * 100 + i % 4) + "\t" + (c * 50 + i % 2) + "\n");
            keys.append(c + "\n");
            indices.append(i + "\n");
        }
        Path input = Files.writeString(dir.resolve("classes.txt"), data);
        // A solution file names its input file, then lists points after #N, class keys after #L
        // and row indices after #I.
        String solution = "Input File " + input + "\n#N\n" + points + "#L\n" + keys + "#I\n" + indices;
        Path folder = Files.createDirectories(dir.resolve("bm").resolve("first"));
        // 2800 files are written so that many reads would pile up open files if any were left
        // unclosed.
        for (int i = 0; i < 2800; i++) {
            Files.writeString(folder.resolve("solution" + i + ".txt"), solution);
        }
        Path out = Files.createDirectory(dir.resolve("out"));

        // -g 100 sets the group size, -t 1 the thread count and -o the report folder.
        String[] printed = ProgramsTest.printed(() -> runBM.main(
                new String[] {dir.resolve("bm").toString(), "-g", "100", "-t", "1", "-o", out.toString()}));

        // Only the one folder holding solutions is printed.
        assertArrayEquals(new String[] {folder.toString()}, printed);
        // the report names join the output folder and the file name with a backslash
        String[] ensemble = Files.readString(Path.of(out + "\\0Ensemble.txt")).split("\n\n\n\n");
        String[] singletons = Files.readString(Path.of(out + "\\0Singletons.txt")).split("\n\n\n\n");
        String[] sections = {"F-measure:", "Precision:", "Recall:", "NMI:"};
        for (int s = 0; s < 4; s++) {
            // Sections are split on three blank lines. Each section starts with its title line,
            // then the classes header, then one score per row.
            String[] rows = ensemble[s].trim().split("\n");
            assertEquals(sections[s], rows[0]);
            assertEquals("classes\t", rows[1]);
            // 2800 solutions in groups of 100: one consensus a group
            assertEquals(2 + 28, rows.length);
            for (int r = 2; r < rows.length; r++) {
                assertEquals(1.0, Double.parseDouble(rows[r].trim()), 1e-9, sections[s]);
            }
            // every solution's own score
            assertEquals(2 + 2800, singletons[s].trim().split("\n").length);
        }
        // every solution file is closed once read
        int open = 0;
        // /proc/self/fd lists this process's open descriptors. The canonical path resolves each
        // one to its target, and toRealPath resolves the temporary folder the same way.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            open += fd.getCanonicalPath().startsWith(folder.toRealPath().toString()) ? 1 : 0;
        }
        assertEquals(0, open);
    }
}
