/*
 * Defines the callback through which scanners report plug, finger and image events.
 */
package cyvofen.biometric;

public interface CaptureEventListener {

	static enum CaptureEventType {
		UNPLUG, PLUG, REMOVED, PLACED, IMAGE_FRAME, IMAGE_CAPTURED
	}
	
	public void onCaptureEvent(CaptureEventType eventType, BiometricScanner device, BiometricImage image);
}
