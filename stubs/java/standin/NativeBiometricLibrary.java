/*
 * Implements the SDK's native calls in Java; each returns 0, a score or one of
 * BiometricException's codes, and hands back other results through one-element array arguments.
 * The first startCapture starts one daemon thread that polls the folder every 50 ms. A listener
 * gets image events only after addSensor puts it on the scanner, and deliver passes each event, as
 * a bitmask of event types, to BiometricSDK's private EVENT_FILTER through reflection. Templates
 * travel as a count-prefixed container of serialized SourceAFIS templates, and a null or empty
 * format counts as this one. Identification and merge contexts are numbers from one counter, kept
 * in maps until their terminate call removes them. The licence calls ignore their arguments and
 * report an invalid licence or none.
 */
package standin;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import com.machinezoo.sourceafis.FingerprintImage;
import com.machinezoo.sourceafis.FingerprintImageOptions;
import com.machinezoo.sourceafis.FingerprintMatcher;
import com.machinezoo.sourceafis.FingerprintTemplate;

import cyvofen.biometric.BiometricException;
import cyvofen.biometric.BiometricImage;
import cyvofen.biometric.BiometricModality;
import cyvofen.biometric.BiometricSDK;
import cyvofen.biometric.CaptureEventListener;
import cyvofen.biometric.CaptureEventListener.CaptureEventType;

/**
 * Stand-in for the SDK's native library and its fingerprint scanner, which
 * can't be had here. stubs/native/biometric.c hands each native method of
 * cyvofen.biometric.Native to the static method of the same name here.
 * <p>
 * The scanner is a folder (system property scanner.dir, default "scanner"):
 * it is plugged while the folder exists, and each image file put into it is a
 * finger placed on it. Templates are made and matched by SourceAFIS. No
 * license is known, and none is ever accepted.
 */
public final class NativeBiometricLibrary {

    /** the name of the template format: SourceAFIS templates in a small container */
    static final String FORMAT = "SOURCEAFIS-SET";

    private static final File FOLDER = new File(System.getProperty("scanner.dir", "scanner")).getAbsoluteFile();
    private static final String SCANNER = "folder:" + FOLDER.getPath();
    private static final String[] SCANNER_STRINGS = { "Folder scanner", "Stand-in", "Folder scanner stand-in" };
    private static final int DPI = 500;

    private static final Set<CaptureEventListener> started = new CopyOnWriteArraySet<CaptureEventListener>();
    private static final Set<CaptureEventListener> waitingPlug = new CopyOnWriteArraySet<CaptureEventListener>();
    private static final Set<CaptureEventListener> onScanner = new CopyOnWriteArraySet<CaptureEventListener>();
    private static Thread scannerThread;

    /** the private entries through which the native layer hands events and images in */
    private static final Method EVENT_FILTER;
    private static final Constructor<BiometricImage> IMAGE;

    static {
        try {
            EVENT_FILTER = BiometricSDK.class.getDeclaredMethod("EVENT_FILTER", CaptureEventListener.class, int.class,
                    String.class, BiometricImage.class);
            EVENT_FILTER.setAccessible(true);
            IMAGE = BiometricImage.class.getDeclaredConstructor(int.class, int.class, byte[].class, int.class,
                    int.class, BiometricModality.class, BiometricImage.ScannerType.class);
            IMAGE.setAccessible(true);
        } catch (NoSuchMethodException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static final AtomicLong lastContext = new AtomicLong();
    private static final Map<Long, List<FingerprintMatcher>> identifications = new ConcurrentHashMap<Long, List<FingerprintMatcher>>();
    private static final Map<Long, List<FingerprintTemplate>> merges = new ConcurrentHashMap<Long, List<FingerprintTemplate>>();

    private NativeBiometricLibrary() {
    }

    // ---------------------------------------------------------------- scanner

    static synchronized int startCapture(CaptureEventListener listener) {
        if (!started.add(listener)) {
            return BiometricException.CAPTURE_ALREADY_STARTED;
        }
        waitingPlug.add(listener);
        if (scannerThread == null) {
            scannerThread = new Thread(NativeBiometricLibrary::watchFolder, "Folder scanner");
            scannerThread.setDaemon(true);
            scannerThread.start();
        }
        return 0;
    }

    static int stopCapture(CaptureEventListener listener) {
        waitingPlug.remove(listener);
        onScanner.remove(listener);
        return started.remove(listener) ? 0 : BiometricException.CAPTURE_NOT_STARTED;
    }

    static int stopAll() {
        started.clear();
        waitingPlug.clear();
        onScanner.clear();
        return 0;
    }

    static int addSensor(CaptureEventListener listener, String sensorName) {
        if (!SCANNER.equals(sensorName) || !FOLDER.isDirectory()) {
            return BiometricException.SCANNER_NOT_PLUGGED;
        }
        onScanner.add(listener);
        return 0;
    }

    static int removeSensor(CaptureEventListener listener, String sensorName) {
        onScanner.remove(listener);
        return 0;
    }

    static int getSensorString(String sensorName, int stringCode, String[] result) {
        if (!SCANNER.equals(sensorName)) {
            return BiometricException.SCANNER_NOT_PLUGGED;
        }
        if (stringCode < 0 || stringCode >= SCANNER_STRINGS.length) {
            return BiometricException.UNSUPPORTED_OPERATION;
        }
        result[0] = SCANNER_STRINGS[stringCode];
        return 0;
    }

    /**
     * Looks at the folder every 50 ms: plugs and unplugs the scanner, and
     * delivers each image put into it to the listeners registered on it.
     */
    private static void watchFolder() {
        boolean plugged = false;
        while (true) {
            boolean now = FOLDER.isDirectory();
            if (now != plugged) {
                plugged = now;
                waitingPlug.clear();
                onScanner.clear();
                deliver(started, now ? CaptureEventType.PLUG : CaptureEventType.UNPLUG, null);
            } else if (now && !waitingPlug.isEmpty()) {
                List<CaptureEventListener> plug = new ArrayList<CaptureEventListener>(waitingPlug);
                waitingPlug.removeAll(plug);
                deliver(plug, CaptureEventType.PLUG, null);
            }
            File[] files = now && !onScanner.isEmpty() ? FOLDER.listFiles(File::isFile) : null;
            if (files != null) {
                Arrays.sort(files);
                for (File file : files) {
                    BiometricImage image = readImage(file);
                    if (image != null) {
                        file.delete();
                        deliver(onScanner, CaptureEventType.PLACED, image, CaptureEventType.IMAGE_CAPTURED);
                        deliver(onScanner, CaptureEventType.REMOVED, null);
                    }
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Reads an image file as an 8-bit grey image, or null while it can't be read. */
    private static BiometricImage readImage(File file) {
        try {
            BufferedImage read = ImageIO.read(file);
            if (read == null) {
                return null;
            }
            BufferedImage grey = new BufferedImage(read.getWidth(), read.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
            grey.getGraphics().drawImage(read, 0, 0, null);
            byte[] pixels = ((DataBufferByte) grey.getRaster().getDataBuffer()).getData();
            return IMAGE.newInstance(grey.getWidth(), grey.getHeight(), pixels, DPI, 1,
                    BiometricModality.FINGERPRINT, BiometricImage.ScannerType.UNKNOWN);
        } catch (IOException | RuntimeException e) {
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hands the events to each listener still started, through BiometricSDK.EVENT_FILTER. */
    private static void deliver(Iterable<CaptureEventListener> listeners, CaptureEventType type, BiometricImage image,
            CaptureEventType... more) {
        int mask = 1 << type.ordinal();
        for (CaptureEventType other : more) {
            mask |= 1 << other.ordinal();
        }
        try {
            for (CaptureEventListener listener : listeners) {
                if (started.contains(listener)) {
                    EVENT_FILTER.invoke(null, listener, mask, SCANNER, image);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // -------------------------------------------------------------- templates

    static int extract(byte[][] outTemplate, byte[] pixels, int width, int height, int resolution, int channels,
            int biometricType, int scannerType, String[] format) {
        if (!knownFormat(format[0])) {
            return BiometricException.UNSUPPORTED_TEMPLATE_FORMAT;
        }
        outTemplate[0] = pack(Arrays.asList(template(pixels, width, height, resolution)));
        format[0] = FORMAT;
        return 0;
    }

    static int match(byte[] template1, String format1, byte[] template2, String format2) {
        if (!knownFormat(format1) || !knownFormat(format2)) {
            return BiometricException.UNSUPPORTED_TEMPLATE_FORMAT;
        }
        List<FingerprintTemplate> probes = unpack(template1);
        List<FingerprintTemplate> candidates = unpack(template2);
        return (probes == null || candidates == null) ? BiometricException.INVALID_TEMPLATE
                : bestScore(matchers(probes), candidates);
    }

    static int prepareIdentification(long[] context, byte[] template, String format) {
        if (!knownFormat(format)) {
            return BiometricException.UNSUPPORTED_TEMPLATE_FORMAT;
        }
        List<FingerprintTemplate> probes = unpack(template);
        if (probes == null) {
            return BiometricException.INVALID_TEMPLATE;
        }
        context[0] = lastContext.incrementAndGet();
        identifications.put(context[0], matchers(probes));
        return 0;
    }

    static int identify(long context, byte[] template, String format) {
        if (!knownFormat(format)) {
            return BiometricException.UNSUPPORTED_TEMPLATE_FORMAT;
        }
        List<FingerprintMatcher> matchers = identifications.get(context);
        if (matchers == null) {
            return BiometricException.FAIL;
        }
        List<FingerprintTemplate> candidates = unpack(template);
        return (candidates == null) ? BiometricException.INVALID_TEMPLATE : bestScore(matchers, candidates);
    }

    static int terminateIdentification(long context) {
        identifications.remove(context);
        return 0;
    }

    static int prepareMerge(long[] context, int biometricType) {
        context[0] = lastContext.incrementAndGet();
        merges.put(context[0], new ArrayList<FingerprintTemplate>());
        return 0;
    }

    static int mergeImage(long context, byte[] pixels, int width, int height, int resolution, int channels,
            int biometricType, int scannerType) {
        List<FingerprintTemplate> merge = merges.get(context);
        if (merge == null) {
            return BiometricException.FAIL;
        }
        merge.add(template(pixels, width, height, resolution));
        return 0;
    }

    static int getMergeResult(long context, byte[][] outTemplate, String[] format) {
        if (!knownFormat(format[0])) {
            return BiometricException.UNSUPPORTED_TEMPLATE_FORMAT;
        }
        List<FingerprintTemplate> merge = merges.get(context);
        if (merge == null || merge.isEmpty()) {
            return BiometricException.FAIL;
        }
        outTemplate[0] = pack(merge);
        format[0] = FORMAT;
        return 0;
    }

    static int terminateMerge(long context) {
        merges.remove(context);
        return 0;
    }

    /**
     * Writes the minutiae of each template in the container as JSON: pixel
     * positions, theta in degrees counter-clockwise, type 1 for a ridge ending
     * and 2 for a bifurcation.
     */
    static int tpt2json(byte[] template, String format, String[] json) {
        if (!knownFormat(format)) {
            return BiometricException.UNSUPPORTED_TEMPLATE_FORMAT;
        }
        List<FingerprintTemplate> templates = unpack(template);
        if (templates == null) {
            return BiometricException.INVALID_TEMPLATE;
        }
        ObjectMapper cbor = new ObjectMapper(new CBORFactory());
        StringBuilder text = new StringBuilder("{\"templates\":[");
        try {
            for (int t = 0; t < templates.size(); t++) {
                Map<?, ?> data = cbor.readValue(templates.get(t).toByteArray(), Map.class);
                List<?> xs = (List<?>) data.get("positionsX");
                List<?> ys = (List<?>) data.get("positionsY");
                List<?> directions = (List<?>) data.get("directions");
                String types = (String) data.get("types");
                text.append(t > 0 ? "," : "").append("{\"minutiae\":[");
                for (int m = 0; m < xs.size(); m++) {
                    long theta = Math.round(Math.toDegrees(-((Number) directions.get(m)).doubleValue()));
                    text.append(m > 0 ? "," : "").append("{\"x\":").append(xs.get(m))
                            .append(",\"y\":").append(ys.get(m))
                            .append(",\"theta\":").append(Math.floorMod(theta, 360))
                            .append(",\"type\":").append(types.charAt(m) == 'B' ? 2 : 1).append('}');
                }
                text.append("]}");
            }
        } catch (IOException e) {
            return BiometricException.INVALID_TEMPLATE;
        }
        json[0] = text.append("]}").toString();
        return 0;
    }

    private static boolean knownFormat(String format) {
        return format == null || format.isEmpty() || FORMAT.equals(format);
    }

    private static FingerprintTemplate template(byte[] pixels, int width, int height, int resolution) {
        return new FingerprintTemplate(new FingerprintImage(width, height, pixels,
                new FingerprintImageOptions().dpi(resolution)));
    }

    private static List<FingerprintMatcher> matchers(List<FingerprintTemplate> probes) {
        List<FingerprintMatcher> matchers = new ArrayList<FingerprintMatcher>();
        for (FingerprintTemplate probe : probes) {
            matchers.add(new FingerprintMatcher(probe));
        }
        return matchers;
    }

    private static int bestScore(List<FingerprintMatcher> matchers, List<FingerprintTemplate> candidates) {
        double best = 0;
        for (FingerprintMatcher matcher : matchers) {
            for (FingerprintTemplate candidate : candidates) {
                best = Math.max(best, matcher.match(candidate));
            }
        }
        return (int) best;
    }

    /** The container: the number of templates, then each template's length and bytes. */
    private static byte[] pack(List<FingerprintTemplate> templates) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(templates.size());
            for (FingerprintTemplate template : templates) {
                byte[] data = template.toByteArray();
                out.writeInt(data.length);
                out.write(data);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** Reads a container, or gives null when the data does not parse. */
    private static List<FingerprintTemplate> unpack(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            int count = in.readInt();
            if (count < 1 || count > data.length) {
                return null;
            }
            List<FingerprintTemplate> templates = new ArrayList<FingerprintTemplate>();
            for (int i = 0; i < count; i++) {
                byte[] template = new byte[in.readInt()];
                in.readFully(template);
                templates.add(new FingerprintTemplate(template));
            }
            return templates;
        } catch (RuntimeException | IOException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- license

    static int installLicenseText(String text, String[] error) {
        return BiometricException.INVALID_LICENSE;
    }

    static int makeLicenseRequest(String licenseId, long[] request, String[] host, int[] port, String[] path,
            String[] body) {
        return BiometricException.INVALID_LICENSE;
    }

    static int freeLicenseRequest(long request) {
        return 0;
    }

    static int installLicenseResponse(long request, String text) {
        return BiometricException.INVALID_LICENSE;
    }

    static int getLicenseText(String[] text, int property) {
        return BiometricException.NOT_LICENSED;
    }

    // ---------------------------------------------------------------- version

    static int getVersion(int[] version) {
        System.arraycopy(new int[] { 1, 0, 0, 1 }, 0, version, 0, 4);
        return 0;
    }

    static int getVersionDate(int[] date) {
        System.arraycopy(new int[] { 2026, 12, 12, 0, 0, 0 }, 0, date, 0, 6);
        return 0;
    }

    static int getProductName(String[] name) {
        name[0] = "Folder scanner stand-in";
        return 0;
    }
}
