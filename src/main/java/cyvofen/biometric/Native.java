/*
 * Declares the JNI entry points into the native biometric SDK and loads its libraries when the
 * class is first initialised. The annotation lists library resources per operating system, and for
 * Windows also per architecture, and Native.class is handed to NativeLoader.loadLibraries.
 * Capture, sensor, extraction, matching, identification, merging, licensing and version calls are
 * static natives that return an int status. Some of them take array parameters for values handed
 * back. A shutdown hook calls stopAll when the JVM exits.
 */
package cyvofen.biometric;

import java.security.AccessController;
import java.security.PrivilegedAction;

import cyvofen.tupiloader.NativeClass;
import cyvofen.tupiloader.NativeLoader;

/**
 * Windows i686 and x86_64 each name their own build of the thread library. The entries without
 * arch list the remaining libraries, and the Linux shared object is marked copyToTemp = false.
 */
@NativeClass({
	@NativeClass.Plataform(
			os = "Windows",
			arch = "i686",
			libraries = {
					@NativeClass.Library(
							name = "PThread",
							lib  = "pthreadGC2",
							resource = "bin/${OS}/${ARCH}/pthreadGC2-W32.dll")
			}),
	@NativeClass.Plataform(
			os = "Windows",
			arch = "x86_64",
			libraries = {
					@NativeClass.Library(
							name = "PThread",
							lib  = "pthreadGC2",
							resource = "bin/${OS}/${ARCH}/pthreadGC2-W64.dll")
			}),
	@NativeClass.Plataform(
			os = "Windows",
			libraries = {
					@NativeClass.Library(
							name = "LibUsb",
							lib  = "libusb0",
							resource = "bin/${OS}/${ARCH}/libusb0.dll"),
					@NativeClass.Library(
							name = "Futronic ScanAPI",
							lib  = "ftrScanAPI",
							resource = "bin/${OS}/${ARCH}/ftrScanAPI.dll"),
					@NativeClass.Library(
							name = "Futronic API",
							lib  = "FTRAPI",
							resource = "bin/${OS}/${ARCH}/FTRAPI.dll"),
					@NativeClass.Library(
							name = "Nitgen API",
							lib  = "NBioBSP",
							resource = "bin/${OS}/${ARCH}/NBioBSP.dll")
			}),
	@NativeClass.Plataform(
			os = "Linux",
			libraries = {
					@NativeClass.Library(
							name = "Cyvofen Biometric SDK",
							lib  = "veridisbiometric",
							resource = "bin/${OS}/${ARCH}/libveridisbiometric.so",
							copyToTemp = false)
			}),
	@NativeClass.Plataform(
			os = "Windows",
			libraries = {
					@NativeClass.Library(
							name = "Cyvofen Biometric SDK",
							lib  = "veridisbiometric",
							resource = "bin/${OS}/${ARCH}/veridisbiometric.dll")
	})
})
final class Native {

	static {
		// Runs privileged so that, under a security manager, loading and hook registration use
		// this class's permissions rather than those of the code that triggered initialisation.
		AccessController.doPrivileged(new PrivilegedAction<Void>() {
			@Override
			public Void run() {
				NativeLoader.loadLibraries(Native.class);
				// The hook runs stopAll at JVM shutdown, again inside doPrivileged, because the
				// hook thread's context may lack permissions.
				Runtime.getRuntime().addShutdownHook(new Thread("Cyvofen-Capture-Shutdown") {
					@Override
					public void run() {
						AccessController.doPrivileged(new PrivilegedAction<Void>() {
							@Override
							public Void run() {
								stopAll();
								return null;
							}
						});
					}
				});
				return null;
			}
		});
	}
	
	private Native() {
	}

	// startCapture, stopCapture, addSensor and removeSensor each take the listener that receives
	// the callbacks; stopAll takes none.
	protected static native int startCapture(CaptureEventListener listener);

	protected static native int stopCapture(CaptureEventListener listener);

	protected static native int stopAll();

	protected static native int addSensor(CaptureEventListener listener, String sensorName);

	protected static native int removeSensor(CaptureEventListener listener, String sensorName);

	// Result text is written into result[0].
	protected static native int getSensorString(String sensorName, int stringCode, String[] result);
	
	// The image is passed as raw bytes plus width, height, resolution and channel count, with the
	// template slot in outTemplate.
	protected static native int extract(byte[][] outTemplate, byte[] imgBytes, int width, int height, int resolution, int channels, int biometricType, int scannerType, String[] typeArray);

	protected static native int match(byte[] template1, String template1Type, byte[] template2, String template2Type);

	// The long handle placed in poutIdContext is the one that identify and terminateIdentification
	// take.
	protected static native int prepareIdentification(long[] poutIdContext, byte[] template, String inTemplateType);

	protected static native int identify(long idContext, byte[] template, String inTemplateType);

	protected static native int terminateIdentification(long idContext);

	// Merging uses a handle in the same way, which mergeImage, getMergeResult and terminateMerge
	// then take.
	protected static native int prepareMerge(long[] outMergeContext, int biometricType);

	protected static native int terminateMerge(long mergeContext);

	protected static native int mergeImage(long mergeContext, byte[] imgBytes, int width, int height, int resolution, int channels, int biometricType, int scannerType);

	protected static native int getMergeResult(long mergeContext, byte[][] outTemplate, String[] outTemplateType);

	// Takes a template with its type name and returns text through json.
	protected static native int tpt2json(byte[] template, String templateType, String[] json);

	/**
	 * Install a license
	 */
	@Deprecated
	protected static native int installLicense(String license);

	/**
	 * Install a license through a proxy
	 */
	@Deprecated
	protected static native int installLicenseProxy(String license, String proxyHost, int proxyPort);
	
	/**
	 * Install a license through a proxy with authentication
	 */
	@Deprecated
	protected static native int installLicenseProxyAuth(String license, String proxyHost, int proxyPort,String username, String password);

	/**
	 * Install a license from text
	 */
	protected static native int installLicenseText(String txt, String[] error);

	/**
	 * Create a new license request
	 */
	protected static native int makeLicenseRequest(String username, long[] response, String[] id, int[] type, String[] name, String[] email);
	
	/**
	 * Free the license request
	 */
	protected static native int freeLicenseRequest(long request);
	
	/**
	 * Install a license from a request response
	 */
	protected static native int installLicenseResponse(long request, String txt);
	
	/**
	 * Get the text containing the license information
	 */
	protected static native int getLicenseText(String[] txt, int state);
	
	/**
	 * Get the SDK version
	 */
	protected static native int getVersion(int[] data);
	
	/**
	 * Get the SDK version date
	 */
	protected static native int getVersionDate(int[] data);

	/**
	 * Get the SDK name
	 */
	protected static native int getProductName(String[] data);
		
}
