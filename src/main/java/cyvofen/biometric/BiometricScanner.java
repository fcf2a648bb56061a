package cyvofen.biometric;

/**
 * a sensor which can capture a biometric image template.
 */
public interface BiometricScanner {

    /**
     * code that uniquely identifies this scanner on the platform.
     */
    public abstract String getUniqueName();

    /**
     * non-unique user-friendly name.
     */
    public abstract String getName()
            throws BiometricException.ScannerNotPluggedException;

    /**
     * vendor name of the scanner.
     */
    public abstract String getVendor()
            throws BiometricException.ScannerNotPluggedException;

    /**
     * details product name. Is not a compulsory operation.
     * If not given by the scanner, null will be returned.
     */
    public abstract String getProductName()
            throws BiometricException.ScannerNotPluggedException;

    /**
     * serial number of the scanner. Is not a compulsory operation.
     * If it is not supported by the scanner, null will be given.
     */
    public abstract String getSerialNumber()
            throws BiometricException.ScannerNotPluggedException;

    /**
     * Registers a listener for capture events of this scanner.
     *
     * @param captureEventListener
     *            the listener to be notified on capture events.
     */
    public abstract void addCaptureEventListener(
            CaptureEventListener captureEventListener) throws BiometricException.CaptureNotStartedException,
            BiometricException.ScannerNotPluggedException, BiometricException.CaptureAlreadyStartedException,
            BiometricException.FailException, BiometricException.FeatureNotLicensedException,
            BiometricException.FeatureNotAvailableForFreeException;

    /**
     * Removes a capture event listener from this registered scanner.
     *
     * @param captureEventListener
     *            the listener to be notified on capture events.
     */
    public void removeCaptureEventListener(
            CaptureEventListener captureEventListener)
            throws BiometricException.CaptureNotStartedException, BiometricException.ScannerNotPluggedException;

}
