package cyvofen.biometric;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * BiometricMerge is a class that can be used to create a biometric template
 * with multiple images.<br>
 * <br>
 * You would use this class as follows:<br>
 * 1. Construct a BiometricMerger object or reuse a previously created one.<br>
 * 2. Start the merging process by calling the {@link BiometricMerge#add(BiometricImage)} method call.<br>
 * 3. Add a few more images.<br>
 * 4. Get the merged template by calling {@link BiometricMerge#getTemplate()}.<br>
 * 5. Start over again by going to step 2 if needed.
 *
 */
public final class BiometricMerge {

    /**
     * the context associated with this merge
     */
    private long nativeContext = 0; // pointer to the native context

    /**
     * Instantiates a new biometric merger. Use the {@link #add(BiometricImage)}
     * method to create a template.
     *
     * @param biometricType
     *            the biometric type
     * @throws UnsupportedBiometricModalityException if the biometric type is not supported
     * @throws FeatureNotLicensedException if you aren't licensed to perform merge operations
     * @see #getTemplate()
     */
    public BiometricMerge(final BiometricModality biometricType)
            throws BiometricException.UnsupportedBiometricModalityException,
            BiometricException.FeatureNotLicensedException {
        // The native call writes the new context handle into a one-element array. The field is set
        // only after checkError returns, so a failed prepare leaves nativeContext at 0.
        AccessController.doPrivileged(new PrivilegedAction<Void>() {

            @Override
            @SuppressWarnings("synthetic-access")
            public Void run() {
                // The single slot is an out-parameter filled by prepareMerge.
                long[] context = new long[1];
                BiometricException.checkError(Native
                        .prepareMerge(context, biometricType.ordinal()));
                nativeContext = context[0];
                return null;
            }

        });
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases the native context when the object is collected. Afterwards the field is set to
        // 0, so the handle is not kept after release.
        AccessController.doPrivileged(new PrivilegedAction<Void>() {

            @Override
            @SuppressWarnings("synthetic-access")
            public Void run() {
                BiometricException.checkError(Native
                        .terminateMerge(nativeContext));
                nativeContext = 0;
                return null;
            }

        });
    }

    /**
     * Add another image example to the merge operation.
     *
     * @param image
     *            the image to add to the template
     * @throws UnsupportedBiometricModalityException if the biometric type of the image is not supported
     * @throws FeatureNotAvailableForFreeException if you are not registered
     */
    public void add(final BiometricImage image)
            throws BiometricException.UnsupportedBiometricModalityException,
            BiometricException.FeatureNotAvailableForFreeException {
        AccessController.doPrivileged(new PrivilegedAction<Void>() {

            @Override
            @SuppressWarnings("synthetic-access")
            public Void run() {
                // Enum values cross to native code as ordinals. Reordering the constants of either
                // enum changes the codes the native side receives.
                BiometricException.checkError(Native
                        .mergeImage(nativeContext,
                                image.getBuffer(),
                                image.getWidth(), image.getHeight(),
                                image.getResolution(), image.getChannels(),
                                image.getBiometricType().ordinal(),
                                image.getScannerType().ordinal()));
                return null;
            }

        });
    }

    /**
     * Gets the template based on the current merged images.
     *
     * @return the template
     */
    public BiometricTemplate getTemplate() {
        // A null format means no preferred format. The native side chooses the format.
        return getTemplate(null);
    }

    /**
     * Gets the template based on the current merged images.
     *
     * @param templateFormat the preferred template format.
     * @return the template
     */
    public BiometricTemplate getTemplate(final String templateFormat)
            throws BiometricException.UnsupportedTemplateFormatException,
            BiometricException.InvalidTemplateException, BiometricException.FeatureNotLicensedException {
        return AccessController.doPrivileged(new PrivilegedAction<BiometricTemplate>() {

            @Override
            public BiometricTemplate run() {
                // Both arrays are out-parameters. The format slot starts as the requested format
                // and may be replaced by the format actually produced. That result is the one
                // stored in the returned template.
                byte[][] ppData = { null };
                String[] pszTemplateFormat = { templateFormat };
                BiometricException.checkError(Native
                        .getMergeResult(nativeContext, ppData,
                                pszTemplateFormat));
                return new BiometricTemplate(ppData[0], pszTemplateFormat[0]);
            }

        });
    }

}
