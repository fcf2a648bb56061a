package cyvofen.biometric;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Matches one template against many others, keeping the native context
 * prepared for it. Made by {@link BiometricTemplate#identify()}.
 */
public final class BiometricIdentification {

    /**
     * the context associated with this identification
     */
    private long nativeContext = 0; // pointer to the native context

    /**
     * Prepares the identification of the given template.
     *
     * @param template the template to identify
     */
    BiometricIdentification(final BiometricTemplate template) {
        // The native call runs inside doPrivileged, so it has this library's permissions even when
        // the caller's code has fewer.
        AccessController.doPrivileged(new PrivilegedAction<Void>() {

            @Override
            @SuppressWarnings("synthetic-access")
            public Void run() {
                // A one-element array is the out-parameter that the native layer writes the new
                // context into.
                long[] context = new long[1];
                BiometricException.checkError(Native
                        .prepareIdentification(context, template.getData(), formatOf(template)));
                // The context is stored only after checkError accepts the status; when preparation
                // fails, the constructor throws and the field stays 0.
                nativeContext = context[0];
                return null;
            }

        });
    }

    @Override
    protected void finalize() throws Throwable {
        // This releases the native context when the object is collected; the object offers no
        // other way to release it.
        AccessController.doPrivileged(new PrivilegedAction<Void>() {

            @Override
            @SuppressWarnings("synthetic-access")
            public Void run() {
                BiometricException.checkError(Native
                        .terminateIdentification(nativeContext));
                nativeContext = 0;
                return null;
            }

        });
    }

    /**
     * Matches the identified template with another one.
     *
     * @param template the other template
     * @return the match score
     */
    public int match(final BiometricTemplate template) {
        return AccessController.doPrivileged(new PrivilegedAction<Integer>() {

            @Override
            @SuppressWarnings("synthetic-access")
            public Integer run() {
                return BiometricException.checkError(Native
                        .identify(nativeContext, template.getData(), formatOf(template)));
            }

        }).intValue();
    }

    private static String formatOf(BiometricTemplate template) {
        // The native calls always get a non-null format string.
        return (template.getFormat() == null) ? "" : template.getFormat();
    }
}
