/*
 * Hands each capture event to a new thread: onCaptureEvent wraps the event type, scanner and image
 * in a runnable and starts a thread that calls the subclass's onAssyncEvent. The capture callback
 * returns at once, so handlers for separate events may run at the same time and finish in any
 * order.
 */
package br.com.selvelin.izbio.impl;

import cyvofen.biometric.BiometricImage;
import cyvofen.biometric.BiometricScanner;
import cyvofen.biometric.CaptureEventListener;

public abstract class AssyncCapEvtListener implements CaptureEventListener {

	class AssyncEvtRunnable implements Runnable {

		private AssyncCapEvtListener listener;

		private CaptureEventType 		eventType;
		private BiometricScanner 		reader;
		private BiometricImage 			image;

		public AssyncEvtRunnable( AssyncCapEvtListener listener, CaptureEventType eventType, BiometricScanner reader, BiometricImage image ) {
			this.listener 	= listener;
			this.eventType 	= eventType;
			this.reader 	= reader;
			this.image 		= image;
		}

		@Override
		public void run() {
			listener.onAssyncEvent(eventType, reader, image);			
		}

	}

	public void onCaptureEvent( CaptureEventType eventType, BiometricScanner reader, BiometricImage image ) {
		new Thread( new AssyncEvtRunnable(this, eventType, reader, image) ).start();
	}

	public abstract void onAssyncEvent( CaptureEventType eventType, BiometricScanner reader, BiometricImage image );
}
