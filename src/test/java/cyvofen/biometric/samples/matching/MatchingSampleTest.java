/*
 * Drives the MatchingSample window. The sample is built on its own thread because its constructor
 * shows the licence prompt, which blocks until Ui answers it. Each capture clicks a panel's
 * Capture button, waits for the capture dialog and places a fingerprint. The result label must
 * read Matched for a1 against a3, and Didn't match once the second panel holds b2. A dialog closed
 * without a finger must leave the first template and the result as they were.
 */
package cyvofen.biometric.samples.matching;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.event.WindowEvent;

import org.junit.jupiter.api.Test;

import cyvofen.biometric.BiometricTemplate;
import cyvofen.biometric.samples.capture.CaptureDialogSample;
import testsupport.Scanner;
import testsupport.Ui;

class MatchingSampleTest {

    @Test
    void showsMatchedForOneFingerAndDidntMatchForTwo() throws Exception {
        MatchingSample[] sample = { null };
        Thread main = new Thread(() -> sample[0] = new MatchingSample());
        main.start();
        Ui.waitPrompt("The license was refused: Invalid license");
        main.join();
        try {
            capture(sample[0].image1, "a1");
            capture(sample[0].image2, "a3");
            Ui.waitFor(() -> sample[0].matchingResult.getText().startsWith("Matched (Score="), "Matched");
            capture(sample[0].image2, "b2");
            Ui.waitFor(() -> sample[0].matchingResult.getText().startsWith("Didn't match (Score="), "Didn't match");

            // a Capture dialog closed without a finger changes nothing
            BiometricTemplate before = sample[0].image1.template;
            // The click is queued without waiting, so the test thread stays free to find and close
            // the dialog that the click opens.
            EventQueue.invokeLater(sample[0].image1.btnCapture::doClick);
            CaptureDialogSample dialog = Ui.window(CaptureDialogSample.class);
            Ui.onEdt(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
            Ui.waitFor(() -> !dialog.isDisplayable(), "the dialog to close");
            // An empty task on the event thread runs after anything the closing queued, so the
            // checks below see the settled state.
            Ui.onEdt(() -> { });
            assertSame(before, sample[0].image1.template);
            assertTrue(sample[0].matchingResult.getText().startsWith("Didn't match"));
        } finally {
            // The window is disposed on the event thread even when an assertion fails.
            Ui.onEdt(sample[0]::dispose);
        }
    }

    private static void capture(MatchingSample.SubImagePanel panel, String name) throws Exception {
        BiometricTemplate before = panel.template;
        EventQueue.invokeLater(panel.btnCapture::doClick);
        Ui.window(CaptureDialogSample.class);
        Scanner.place(name);
        // A finished capture replaces the panel's template with a new object, so identity, not
        // equality, marks that the capture is done.
        Ui.waitFor(() -> panel.template != before, "the capture of " + name);
    }
}
