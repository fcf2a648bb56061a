/*
 * Checks that BiometricException.checkError returns 0 and a score such as 146 unchanged, and that
 * each listed error code throws exactly its own exception class. The expected classes are kept in
 * a map from code to class. Each entry must throw that exact class, not a subclass of it.
 * UNSUPPORTED_OPERATION maps to the JDK's UnsupportedOperationException, and a code not in the
 * table falls back to the base BiometricException.
 */
package cyvofen.biometric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class BiometricExceptionTest {

    @Test
    void checkErrorPassesScoresAndThrowsTheExceptionOfEachCode() {
        // Zero and positive scores such as 146 come back as they are instead of throwing, so the
        // same call can both check a status and pass on a score.
        assertEquals(0, BiometricException.checkError(0));
        assertEquals(146, BiometricException.checkError(146));

        // LinkedHashMap keeps the codes in the order listed, so they are checked in that order.
        Map<Integer, Class<? extends RuntimeException>> thrown = new LinkedHashMap<Integer, Class<? extends RuntimeException>>();
        thrown.put(BiometricException.FAIL, BiometricException.FailException.class);
        thrown.put(BiometricException.INVALID_LICENSE, BiometricException.InvalidLicenseException.class);
        thrown.put(BiometricException.LICENSE_EXPIRED, BiometricException.LicenseExpiredException.class);
        thrown.put(BiometricException.LICENSE_USERS_EXCEEDED, BiometricException.LicenseUsersExceededException.class);
        thrown.put(BiometricException.CAPTURE_ALREADY_STARTED, BiometricException.CaptureAlreadyStartedException.class);
        thrown.put(BiometricException.CAPTURE_NOT_STARTED, BiometricException.CaptureNotStartedException.class);
        thrown.put(BiometricException.FEATURE_NOT_LICENSED, BiometricException.FeatureNotLicensedException.class);
        thrown.put(BiometricException.FEATURE_NOT_AVAILABLE_FOR_FREE, BiometricException.FeatureNotAvailableForFreeException.class);
        thrown.put(BiometricException.SCANNER_NOT_PLUGGED, BiometricException.ScannerNotPluggedException.class);
        thrown.put(BiometricException.UNSUPPORTED_BIOMETRIC_MODALITY, BiometricException.UnsupportedBiometricModalityException.class);
        thrown.put(BiometricException.UNSUPPORTED_TEMPLATE_FORMAT, BiometricException.UnsupportedTemplateFormatException.class);
        thrown.put(BiometricException.INVALID_TEMPLATE, BiometricException.InvalidTemplateException.class);
        thrown.put(BiometricException.NOT_LICENSED, BiometricException.NotLicensedException.class);
        // This code is expected to raise the JDK's own UnsupportedOperationException, not one of
        // the nested BiometricException types.
        thrown.put(BiometricException.UNSUPPORTED_OPERATION, UnsupportedOperationException.class);
        // -99 is not among the codes listed above, so it must fall back to the base
        // BiometricException class itself.
        thrown.put(-99, BiometricException.class);
        for (Map.Entry<Integer, Class<? extends RuntimeException>> code : thrown.entrySet()) {
            // assertThrows accepts any RuntimeException, including a subclass or the base
            // fallback, so the exact class is checked separately with assertSame on the next line.
            RuntimeException e = assertThrows(RuntimeException.class, () -> BiometricException.checkError(code.getKey()));
            assertSame(code.getValue(), e.getClass(), "status " + code.getKey());
        }
    }
}
