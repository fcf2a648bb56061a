package cyvofen.biometric;

/**
 * Base of the errors reported by the biometric library. Each negative status
 * code returned by the native layer is turned into one of the nested
 * exceptions by {@link #checkError(int)}.
 */
public class BiometricException extends RuntimeException {

    /**
     * Each nested exception class below keeps its own serialVersionUID, so a serialized one only
     * needs that class to match.
     */
    private static final long serialVersionUID = 2968245120561395274L;

    /** the operation failed */
    public static final int FAIL = -1;
    /** the license key is invalid */
    public static final int INVALID_LICENSE = -2;
    /** the license has expired */
    public static final int LICENSE_EXPIRED = -3;
    /** the license is used by more machines than it allows */
    public static final int LICENSE_USERS_EXCEEDED = -4;
    /** the capture was already started for the listener */
    public static final int CAPTURE_ALREADY_STARTED = -5;
    /** the capture was not started for the listener */
    public static final int CAPTURE_NOT_STARTED = -6;
    /** the feature is not covered by the license */
    public static final int FEATURE_NOT_LICENSED = -7;
    /** the feature needs a registered license */
    public static final int FEATURE_NOT_AVAILABLE_FOR_FREE = -8;
    /** the scanner is not plugged */
    public static final int SCANNER_NOT_PLUGGED = -9;
    /** the biometric modality is not supported */
    public static final int UNSUPPORTED_BIOMETRIC_MODALITY = -10;
    /** the template format is not supported */
    public static final int UNSUPPORTED_TEMPLATE_FORMAT = -11;
    /** the template data is invalid */
    public static final int INVALID_TEMPLATE = -12;
    /** no license is installed */
    public static final int NOT_LICENSED = -13;
    /** the operation is not supported, thrown as {@link UnsupportedOperationException} */
    public static final int UNSUPPORTED_OPERATION = -14;

    /**
     * Instantiates a new biometric exception.
     *
     * @param message the detail message
     */
    public BiometricException(String message) {
        super(message);
    }

    /**
     * Instantiates a new biometric exception.
     *
     * @param message the detail message
     * @param cause the cause
     */
    public BiometricException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Checks a status code returned by the native layer.
     *
     * @param status the status code
     * @return the status itself when it is not an error (0 or more, e.g. a match score)
     * @throws BiometricException the exception of a negative status code
     * @throws UnsupportedOperationException if the operation is not supported
     */
    public static int checkError(int status) {
        // Every listed negative code throws, so the switch returns only for a status that is not
        // an error.
        switch (status) {
        case FAIL:
            // FailException, like each nested class, lets a caller catch one failure, e.g.
            // LicenseExpiredException, and leave the others to a BiometricException handler.
            throw new FailException();
        case INVALID_LICENSE:
            throw new InvalidLicenseException();
        case LICENSE_EXPIRED:
            throw new LicenseExpiredException();
        case LICENSE_USERS_EXCEEDED:
            throw new LicenseUsersExceededException();
        case CAPTURE_ALREADY_STARTED:
            throw new CaptureAlreadyStartedException();
        case CAPTURE_NOT_STARTED:
            throw new CaptureNotStartedException();
        case FEATURE_NOT_LICENSED:
            throw new FeatureNotLicensedException();
        case FEATURE_NOT_AVAILABLE_FOR_FREE:
            throw new FeatureNotAvailableForFreeException();
        case SCANNER_NOT_PLUGGED:
            throw new ScannerNotPluggedException();
        case UNSUPPORTED_BIOMETRIC_MODALITY:
            throw new UnsupportedBiometricModalityException();
        case UNSUPPORTED_TEMPLATE_FORMAT:
            throw new UnsupportedTemplateFormatException();
        case INVALID_TEMPLATE:
            throw new InvalidTemplateException();
        case NOT_LICENSED:
            throw new NotLicensedException();
        case UNSUPPORTED_OPERATION:
            // This is the JDK's UnsupportedOperationException, not a BiometricException, so
            // catching BiometricException does not catch it.
            throw new UnsupportedOperationException();
        default:
            // A negative code not listed above still fails, as a plain BiometricException; for
            // example, -15 gives "Unknown error -15".
            if (status < 0) {
                throw new BiometricException("Unknown error " + status);
            }
            // Zero and positive values come back unchanged, so a caller can wrap a native call
            // that returns a score and use the result directly.
            return status;
        }
    }

    /** the operation failed */
    public static class FailException extends BiometricException {
        private static final long serialVersionUID = 1L;

        public FailException() {
            super("Operation failed");
        }
    }

    /** the license key is invalid */
    public static class InvalidLicenseException extends BiometricException {
        private static final long serialVersionUID = 1L;

        public InvalidLicenseException() {
            super("Invalid license");
        }
    }

    /** the license has expired */
    public static class LicenseExpiredException extends BiometricException {
        private static final long serialVersionUID = 1L;

        public LicenseExpiredException() {
            super("License expired");
        }
    }

    /** the license is used by more machines than it allows */
    public static class LicenseUsersExceededException extends BiometricException {
        private static final long serialVersionUID = 1L;

        public LicenseUsersExceededException() {
            super("License users exceeded");
        }
    }

    /** the connection to the licensing server failed */
    public static class HttpConnectionFailedException extends BiometricException {
        /**
         * No status code maps to this exception, so checkError never throws it; it is only built
         * around the cause of a failed connection.
         */
        private static final long serialVersionUID = 1L;

        public HttpConnectionFailedException(Throwable cause) {
            super("HTTP connection failed", cause);
        }
    }

    /** the capture was already started for the listener */
    public static class CaptureAlreadyStartedException extends BiometricException {
        private static final long serialVersionUID = 1L;

        public CaptureAlreadyStartedException() {
            super("Capture already started");
        }
    }

    /** the capture was not started for the listener */
    public static class CaptureNotStartedException extends BiometricException {
        private static final long serialVersionUID = 1L;

        public CaptureNotStartedException() {
            super("Capture not started");
        }
    }

    /** the feature is not covered by the license */
    public static class FeatureNotLicensedException extends BiometricException {
        private static final long serialVersionUID = 1L;

        public FeatureNotLicensedException() {
            super("Feature not licensed");
        }
    }

    /** the feature needs a registered license */
    public static class FeatureNotAvailableForFreeException extends BiometricException {
        private static final long serialVersionUID = 1L;

        public FeatureNotAvailableForFreeException() {
            super("Feature not available for free");
        }
    }

    /** the scanner is not plugged */
    public static class ScannerNotPluggedException extends BiometricException {
        private static final long serialVersionUID = 1L;

        public ScannerNotPluggedException() {
            super("Scanner not plugged");
        }
    }

    /** the biometric modality is not supported */
    public static class UnsupportedBiometricModalityException extends BiometricException {
        private static final long serialVersionUID = 1L;

        public UnsupportedBiometricModalityException() {
            super("Unsupported biometric modality");
        }
    }

    /** the template format is not supported */
    public static class UnsupportedTemplateFormatException extends BiometricException {
        private static final long serialVersionUID = 1L;

        public UnsupportedTemplateFormatException() {
            super("Unsupported template format");
        }
    }

    /** the template data is invalid */
    public static class InvalidTemplateException extends BiometricException {
        private static final long serialVersionUID = 1L;

        public InvalidTemplateException() {
            super("Invalid template");
        }
    }

    /** no license is installed */
    public static class NotLicensedException extends BiometricException {
        private static final long serialVersionUID = 1L;

        public NotLicensedException() {
            super("Not licensed");
        }
    }
}
