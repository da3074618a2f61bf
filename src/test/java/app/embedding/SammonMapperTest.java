package app.embedding;

import static org.junit.jupiter.api.Assertions.*;

import clustering.DataRow;
import org.junit.jupiter.api.Test;

/**
 * Checks that the map keeps the pairwise distances of a small input.
 */
class SammonMapperTest {

    @Test
    void rowsLessThanOneApartKeepTheirDistancesInTheMap() {
        // a 0.3, 0.4, 0.5 right triangle, which the map can hold exactly
        float[][] data = {{0, 0}, {0.3f, 0}, {0, 0.4f}};
        DataRow[] rows = new DataRow[data.length];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new DataRow(data[i], String.valueOf(i));
        }

        // the start is random and a step up the stress shows only from some starts: map twenty times
        for (int run = 0; run < 20; run++) {
            float[][] mapped = new SammonMapper().map(rows);

            // each point is written four times
            assertEquals(12, mapped.length);
            for (int i = 0; i < 3; i++) {
                for (int j = i + 1; j < 3; j++) {
                    double input = Math.hypot(data[i][0] - data[j][0], data[i][1] - data[j][1]);
                    // The map has three coordinates, so the distance uses all three; row 4 * i
                    // holds the first copy of point i.
                    double output = Math.sqrt(Math.pow(mapped[4 * i][0] - mapped[4 * j][0], 2)
                            + Math.pow(mapped[4 * i][1] - mapped[4 * j][1], 2) + Math.pow(mapped[4 * i][2] - mapped[4 * j][2], 2));
                    // A tolerance of 0.05 is small against the shortest side, 0.3.
                    assertEquals(input, output, 0.05, i + "-" + j);
                }
            }
        }
    }
}
