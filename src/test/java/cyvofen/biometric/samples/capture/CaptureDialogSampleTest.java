/*
 * Closing the capture dialog with no finger placed must make BiometricSDK.showCaptureDialog return
 * null. The blocking call runs on its own thread while the test finds the CaptureDialogSample
 * window and closes it on the event thread. The join with a time limit proves that the call
 * returned.
 */
package cyvofen.biometric.samples.capture;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.event.WindowEvent;

import org.junit.jupiter.api.Test;

import cyvofen.biometric.BiometricImage;
import cyvofen.biometric.BiometricSDK;
import testsupport.Ui;

class CaptureDialogSampleTest {

    @Test
    void closedWithoutAFingerGivesNull() throws Exception {
        BiometricImage[] captured = { null };
        Thread capture = new Thread(() -> captured[0] = BiometricSDK.showCaptureDialog());
        capture.start();
        CaptureDialogSample dialog = Ui.window(CaptureDialogSample.class);
        Ui.onEdt(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
        capture.join(10000);
        assertFalse(capture.isAlive());
        assertNull(captured[0]);
    }
}
