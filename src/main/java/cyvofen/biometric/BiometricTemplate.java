package cyvofen.biometric;

import java.io.Serializable;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Collection;

/**
 * BiometricTemplate is storage class for the 'signature' of a human feature.
 *
 */
public class BiometricTemplate implements Serializable {

    private static final long serialVersionUID = 6501139658403990141L;

    private final String format;
    /**
     * Package-private so the merge constructor can read another template's bytes directly. The
     * array is stored as given, not copied.
     */
    final byte[] data;

    /**
     * Instantiates a new template template from previously serialized data.
     *
     * @param data
     *            the data
     */
    public BiometricTemplate(byte[] data) {
        // A null format means none was specified.
        this(data, null);
    }

    /**
     * Instantiates a new template template from previously serialized data.
     *
     * @param data          the data
     * @param templateFormat the format associated with the given data
     */
    public BiometricTemplate(byte[] data, String templateFormat) {
        this.data = data;
        this.format = templateFormat;
    }

    /**
     * Create a new template object extracted from the given image.
     *
     * @param image           the image to extract a template from.
     * @throws UnsupportedBiometricModalityException
     *             if the biometric type of the image is not supported
     * @throws FeatureNotLicensedException
     *             if you are not licensed to call biometric functionalities.
     * @throws FeatureNotAvailableForFreeException if you are not registered.
     */
    public BiometricTemplate(BiometricImage image) throws BiometricException.UnsupportedBiometricModalityException, BiometricException.FeatureNotLicensedException, BiometricException.FeatureNotAvailableForFreeException {
        this(image, null);
    }

    /**
     * Create a new template object extracted from the given image.
     *
     * @param image           the image to extract a template from.
     * @param templateFormat format of the template
     * @throws UnsupportedBiometricModalityException
     *             if the biometric type of the image is not supported
     * @throws UnsupportedTemplateFormatException if the given template format is not supported.
     * @throws InvalidTemplateException if no valid template can be produced.
     * @throws FeatureNotLicensedException if you are not licensed to call biometric functionalities.
     * @throws FeatureNotAvailableForFreeException if you are not registered.
     */
    public BiometricTemplate(final BiometricImage image, String templateFormat) throws BiometricException.UnsupportedBiometricModalityException, BiometricException.UnsupportedTemplateFormatException, BiometricException.InvalidTemplateException, BiometricException.FeatureNotLicensedException, BiometricException.FeatureNotAvailableForFreeException {
        final byte[][] dataArray = new byte[][] { null };
        // The format slot starts as the requested format and may be replaced by the native side
        // with the format actually produced.
        final String[] formatArray = new String[] { templateFormat };
        AccessController.doPrivileged(new PrivilegedAction<Void>() {

            @Override
            public Void run() {
                // The channel count is fixed at 1 here, whereas BiometricMerge passes
                // image.getChannels().
                BiometricException.checkError(
                    Native.extract(dataArray,
                        image.getBuffer(), image.getWidth(), image.getHeight(),
                        image.getResolution(), 1,
                        image.getBiometricType().ordinal(),
                        image.getScannerType().ordinal(),
                        formatArray));
                return null;
            }

        });
        // Final fields cannot be assigned inside the anonymous class, so the results travel out
        // through the arrays.
        this.data = dataArray[0];
        this.format = formatArray[0];
    }

    /**
     * Create a new template object after aggregating multiple an images of the same modality.
     *
     * @param images the image list.
     * @throws FailException if you could not enroll multiple images into one combined image.
     * @throws UnsupportedBiometricModalityException
     *             if the biometric type of the images is not supported
     * @throws FeatureNotLicensedException if you are not licensed to perform registration with multiple images.
     * @throws FeatureNotAvailableForFreeException if you are not registered.
     */
    public BiometricTemplate(Collection<BiometricImage> images) throws BiometricException.FailException, BiometricException.UnsupportedBiometricModalityException, BiometricException.FeatureNotLicensedException, BiometricException.FeatureNotAvailableForFreeException {
        this(images, null);
    }

    /**
     * Create a new template object after aggregating multiple an images of the same modality.
     *
     * @param images the image list.
     * @param templateFormat format of the template
     * @throws FailException if you could not enroll multiple images into one combined image.
     * @throws UnsupportedBiometricModalityException
     *             if the biometric type of the images is not supported
     * @throws UnsupportedTemplateFormatException if the given template format is not supported.
     * @throws InvalidTemplateException if no valid template can be produced.
     * @throws FeatureNotLicensedException if you are not licensed to perform registration with multiple images.
     * @throws FeatureNotAvailableForFreeException if you are not registered.
     */
    public BiometricTemplate(Collection<BiometricImage> images, String templateFormat) throws BiometricException.FailException, BiometricException.UnsupportedBiometricModalityException, BiometricException.UnsupportedTemplateFormatException, BiometricException.InvalidTemplateException, BiometricException.FeatureNotLicensedException, BiometricException.FeatureNotAvailableForFreeException {
        // The modality comes from the first image alone. An empty collection throws
        // NoSuchElementException from next(). The other images' modalities are not compared here.
        BiometricMerge mergeEngine = new BiometricMerge(images.iterator().next().getBiometricType());
        for (BiometricImage image : images) {
            mergeEngine.add(image);
        }

        // Copies data and format from the intermediate template produced by the merge.
        BiometricTemplate mergeTemplate = mergeEngine.getTemplate(templateFormat);
        this.data = mergeTemplate.data;
        this.format = mergeTemplate.format;
    }

    /**
     * Gets the serializable binary data.
     *
     * @return the data
     */
    public byte[] getData() {
        return data;
    }

    /**
     * Gets the format of the serialized data.
     *
     * @return the format
     */
    public String getFormat() {
        return format;
    }

    /**
     * Matches this template with the one provided as an argument and returns the match score.
     *
     * @param otherTemplate
     *            the other template
     * @throws InvalidTemplateException
     *             if the matching engine can't operate with the given template data
     * @throws UnsupportedTemplateFormatException
     *             if the matching engine can't operate with the given template format
     * @throws FeatureNotLicensedException
     *             if you are not licensed to call biometric functionalities.
     * @throws FeatureNotAvailableForFreeException if you are not registered
     * @return the match score
     */
    public int match (final BiometricTemplate otherTemplate) throws BiometricException.UnsupportedTemplateFormatException, BiometricException.InvalidTemplateException, BiometricException.FeatureNotLicensedException, BiometricException.FeatureNotAvailableForFreeException {
        return AccessController.doPrivileged(new PrivilegedAction<Integer>() {

            @Override
            public Integer run() {
                String thisFormat = getFormat();
                // A null format is sent to native code as an empty string, on both sides of the
                // match.
                if (thisFormat == null) {
                    thisFormat = "";
                }
                String thatFormat = otherTemplate.getFormat();
                if (thatFormat == null) {
                    thatFormat = "";
                }
                // The match score is the value returned through checkError.
                return BiometricException.checkError(Native.match(getData(), thisFormat, otherTemplate.getData(), thatFormat));
            }

        }).intValue();
    }

    /**
     * Attempts to identify this template
     *
     * @return the biometric identification
     * @throws UnsupportedTemplateFormatException
     *             if the matching engine can't operate with this template
     * @throws InvalidTemplateException if the matching engine can't use this template.
     * @throws FeatureNotLicensedException if your program isn't licensed to perform matching with templates.
     */
    public synchronized BiometricIdentification identify() throws BiometricException.UnsupportedTemplateFormatException, BiometricException.InvalidTemplateException, BiometricException.FeatureNotLicensedException {
        return new BiometricIdentification(this);
    }

    /**
     * Returns a hash of this biometric template for storage in a dictionary.
     *
     * @return a valid int32 hash for storing this object in a map.
     */
    public int hashCode() {
        // Hash and equality depend only on the data bytes and ignore the format. Two templates
        // with identical bytes but different formats are equal. Null data hashes to 0.
        return Arrays.hashCode(getData());
    }

    /**
     * Returns a value that indicates whether this template contains the same byte data as a specified template.
     *
     * @param obj A valid template object.
     * @return A value that indicates whether this metric template is the same as the provided template.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof BiometricTemplate)) {
            return false;
        }
        BiometricTemplate that = (BiometricTemplate) obj;
        return Arrays.equals(this.getData(), that.getData());
    }

}
