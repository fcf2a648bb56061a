package cyvofen.biometric;

/**
 * The human features that the library can capture and match.
 */
public enum BiometricModality {
    /** a fingerprint */
    FINGERPRINT
}
