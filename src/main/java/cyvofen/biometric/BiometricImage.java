package cyvofen.biometric;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

/**
 * An 8-bit grey image captured by a scanner, with its resolution and origin.
 */
public class BiometricImage extends BufferedImage {

    /**
     * The kinds of scanner an image can come from.
     */
    public enum ScannerType {
        /** a scanner that does not tell its kind */
        UNKNOWN
    }

    private final int resolution;
    private final int channels;
    private final BiometricModality biometricType;
    private final ScannerType scannerType;

    /**
     * Called by the native layer to hand in a captured image.
     *
     * @param width the width in pixels
     * @param height the height in pixels
     * @param buffer the 8-bit pixels, row by row
     * @param resolution the resolution in dpi
     * @param channels the number of channels
     * @param biometricType the captured modality
     * @param scannerType the kind of scanner
     */
    protected BiometricImage(int width, int height, byte[] buffer, int resolution, int channels,
            BiometricModality biometricType, ScannerType scannerType) {
        // TYPE_BYTE_GRAY stores one byte per pixel, so the raster holds exactly width * height
        // bytes. A 300 x 400 image holds 120000.
        super(width, height, TYPE_BYTE_GRAY);
        // The pixels are copied, so later changes to the caller's buffer do not reach the image. A
        // shorter buffer throws IndexOutOfBoundsException, and extra bytes are ignored whatever
        // channels says.
        System.arraycopy(buffer, 0, getBuffer(), 0, width * height);
        this.resolution = resolution;
        this.channels = channels;
        this.biometricType = biometricType;
        this.scannerType = scannerType;
    }

    /**
     * Gets the pixels.
     *
     * @return the 8-bit pixels, row by row
     */
    public byte[] getBuffer() {
        // This returns the raster's backing array, not a copy, so writing to it changes the image.
        return ((DataBufferByte) getRaster().getDataBuffer()).getData();
    }

    /**
     * Gets the resolution.
     *
     * @return the resolution in dpi
     */
    public int getResolution() {
        return resolution;
    }

    /**
     * Gets the number of channels.
     *
     * @return the number of channels
     */
    public int getChannels() {
        return channels;
    }

    /**
     * Gets the captured modality.
     *
     * @return the biometric type
     */
    public BiometricModality getBiometricType() {
        return biometricType;
    }

    /**
     * Gets the kind of scanner that captured this image.
     *
     * @return the scanner type
     */
    public ScannerType getScannerType() {
        return scannerType;
    }
}
