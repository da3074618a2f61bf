package launch;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

/** Data files made for the tests. */
public final class TestFiles {

    /**
     * A labelled data file with a header: three classes of 20 rows, five values each, the
     * classes 10 apart and each row within about 1 of its class's centre.
     */
    public static Path labelled(Path dir) throws IOException {
        // The fixed seed writes the same values every run, so test results stay repeatable.
        Random random = new Random(7);
        StringBuilder text = new StringBuilder("id\ta\tb\tc\td\te\n");
        for (int c = 1; c <= 3; c++) {
            for (int r = 0; r < 20; r++) {
                // The class number fills the "id" column.
                text.append(c);
                for (int v = 0; v < 5; v++) {
                    // Class c centres on c*10 (10, 20, 30); a spread of 0.5 keeps nearly every
                    // value within 1.
                    text.append('\t').append(c * 10 + random.nextGaussian() * 0.5);
                }
                text.append('\n');
            }
        }
        return Files.writeString(dir.resolve("labelled.txt"), text);
    }
}
