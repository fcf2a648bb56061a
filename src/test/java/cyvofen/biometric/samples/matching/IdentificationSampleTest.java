/*
 * Runs IdentificationSample.main on its own thread with System.out captured, lets the licence
 * prompt be refused, then places a1, a2 and b1 one after another. After each placement it waits
 * for the printed output to grow. It then parses the last score matrix and checks that a score is
 * at least 40 exactly when its row and column are the same finger.
 */
package cyvofen.biometric.samples.matching;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import testsupport.Scanner;
import testsupport.Ui;

class IdentificationSampleTest {

    @Test
    void printsAGrowingMatrixThatSetsTheFingersApart() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        Thread main = new Thread(() -> {
            try {
                IdentificationSample.main(new String[0]);
            } catch (InterruptedException e) {
                // the test ends it
            }
        });
        System.setOut(new PrintStream(printed, true));
        try {
            main.start();
            // Ui answers the licence prompt with a key that is refused; the sample reports the
            // refusal and carries on.
            Ui.waitPrompt("The license was refused: Invalid license");
            String[] names = { "a1", "a2", "b1" };
            for (int i = 0; i < names.length; i++) {
                // Each placement reprints the whole matrix, with k rows for k images, so the
                // totals are 1, 1+2=3 and 1+2+3=6 lines. The trailing newline check makes sure the
                // last row is complete.
                int lines = (i + 1) * (i + 2) / 2;
                Scanner.place(names[i]);
                Ui.waitFor(() -> printed.toString().split("\n").length == lines && printed.toString().endsWith("\n"),
                        lines + " lines");
            }
        } finally {
            // Interrupting ends the sample thread, which catches InterruptedException. System.out
            // is restored even when a wait times out.
            main.interrupt();
            main.join();
            System.setOut(out);
        }
        String[] lines = printed.toString().split("\n");
        int[][] matrix = new int[3][];
        for (int row = 0; row < 3; row++) {
            // Indices 3 to 5 of the output hold the final 3 × 3 matrix, with tab-separated scores.
            matrix[row] = Arrays.stream(lines[3 + row].trim().split("\t")).mapToInt(Integer::parseInt).toArray();
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                // Rows and columns 0 and 1 are a1 and a2, the same finger; index 2 is b1.
                boolean sameFinger = (row < 2) == (column < 2);
                assertTrue(sameFinger == (matrix[row][column] >= 40), printed.toString());
            }
        }
    }
}
