package cyvofen.biometric.samples.capture;

import cyvofen.biometric.BiometricImage;
import cyvofen.biometric.BiometricSDK;
import cyvofen.biometric.BiometricScanner;
import cyvofen.biometric.CaptureEventListener;

/**
 * Waits for one image from any plugged scanner.
 */
public class SynchronousCaptureSample implements CaptureEventListener {

    private BiometricImage image;

    /**
     * Registers on each plugged scanner and keeps the first captured image.
     */
    @Override
    public synchronized void onCaptureEvent(CaptureEventType eventType, BiometricScanner device, BiometricImage image) {
        if (eventType == CaptureEventType.PLUG) {
            device.addCaptureEventListener(this);
        } else if (eventType == CaptureEventType.IMAGE_CAPTURED && this.image == null) {
            this.image = image;
            notifyAll();
        }
    }

    /**
     * Waits until a scanner captures an image.
     *
     * @return the captured image
     * @throws InterruptedException if the wait is interrupted
     */
    public static BiometricImage staticCapture() throws InterruptedException {
        return staticCapture(0);
    }

    /**
     * Waits until a scanner captures an image, or the time runs out.
     *
     * @param captureTimeoutMillis the longest wait in milliseconds, 0 for no limit
     * @return the captured image, or null when the time ran out
     * @throws InterruptedException if the wait is interrupted
     */
    public static BiometricImage staticCapture(int captureTimeoutMillis) throws InterruptedException {
        SynchronousCaptureSample sample = new SynchronousCaptureSample();
        BiometricSDK.addCaptureEventListener(sample);
        try {
            return sample.waitImage(captureTimeoutMillis);
        } finally {
            // The listener is removed even when the wait is interrupted.
            BiometricSDK.removeCaptureEventListener(sample);
        }
    }

    private synchronized BiometricImage waitImage(int captureTimeoutMillis) throws InterruptedException {
        // For example, with a 5000 ms limit, a wakeup at 3000 ms leaves 2000 ms to wait. With 0
        // the deadline is never used.
        long deadline = System.currentTimeMillis() + captureTimeoutMillis;
        // The loop re-checks after each wakeup, because wait can return early or without a notify.
        while (image == null) {
            long left = deadline - System.currentTimeMillis();
            if (captureTimeoutMillis == 0) {
                wait();
            } else if (left > 0) {
                wait(left);
            } else {
                // When the time runs out, the loop ends with image still null, and null is
                // returned.
                break;
            }
        }
        return image;
    }
}
