package cyvofen.biometric;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.text.DateFormat;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import cyvofen.biometric.samples.capture.CaptureDialogSample;
import cyvofen.biometric.samples.capture.SynchronousCaptureSample;

/**
 * Exposes a set basic features of the BiometricSDK library.
 */
@SuppressWarnings("deprecation")
public final class BiometricSDK {

    private BiometricSDK() {
    }

    /**
     * Install a license on this computer. Some fetures will not be available
     * without a installed license.
     *
     * @param licenseText the full multi-line license text to be installed or simply the key.
     * @throws InvalidLicenseException if the license is known to contain an invalid key.
     * @throws LicenseExpiredException if the license has expired.
     * @throws LicenseUsersExceededException if the number of machines exceeds the license configuration.
     * @see #installLicense(String, InetSocketAddress)
     */
    public static void installLicense(String licenseText)
            throws BiometricException.InvalidLicenseException, BiometricException.LicenseExpiredException,
            BiometricException.LicenseUsersExceededException {
        // The cast selects the Proxy overload rather than the deprecated InetSocketAddress one. A
        // null proxy means a direct connection.
        installLicense(licenseText, (Proxy) null);
    }

    /**
     * Install a license on this computer. Some fetures will not be available
     * without a installed license.
     *
     * @param licenseText the full multi-line license text to be installed or simply the key.
     * @param proxy the proxy server to be used to connect to the internet. A null value indicates direct connection.
     * @throws InvalidLicenseException if the license is known to contain an invalid key.
     * @throws LicenseExpiredException if the license has expired.
     * @throws LicenseUsersExceededException if the number of machines exceeds the license configuration.
     * @see #installLicense(String, InetSocketAddress)
     */
    public static void installLicense(final String licenseText, final Proxy proxy)
            throws BiometricException.InvalidLicenseException, BiometricException.LicenseExpiredException,
            BiometricException.LicenseUsersExceededException, BiometricException.HttpConnectionFailedException {
        AccessController.doPrivileged(new PrivilegedAction<Void>() {

            @Override
            public Void run() {
                String[] ppLicenseId2 = { null };
                // A zero status means the text was installed locally and no network request is
                // made. Any other status is not passed to checkError; it falls through to the
                // online request instead.
                if (Native.installLicenseText(licenseText, ppLicenseId2) == 0) {
                    return null;
                }

                // Uses the license id reported by the native side when there is one. Otherwise the
                // raw text itself is sent as the id.
                final String licenseId = (ppLicenseId2[0] != null) ? ppLicenseId2[0] : licenseText;
                LicenseRequest req = new LicenseRequest(licenseId, proxy);
                req.requestAndInstall();
                return null;
            }

        });
    }

    /**
     * Installs the license from the license server.
     *
     * @param licenseText the full multi-line license text to be installed or simply the key.
     * @param proxy the proxy server to be used to connect to the internet. A null value indicates direct connection.
     * @throws InvalidLicenseException if the license is known to contain an invalid key.
     * @throws LicenseExpiredException if the license has expired.
     * @throws LicenseUsersExceededException if the number of machines exceeds the license configuration.
     * @see #installLicense(String, Proxy)
     * @deprecated you should use {@link #installLicense(String, Proxy)} instead.
     */
    @Deprecated
    public static void installLicense(final String licenseText, final InetSocketAddress proxy)
            throws BiometricException.InvalidLicenseException, BiometricException.LicenseExpiredException,
            BiometricException.LicenseUsersExceededException, BiometricException.HttpConnectionFailedException {
        // A null address maps to a direct connection. Any other address is wrapped as an HTTP
        // proxy.
        installLicense(licenseText, (proxy == null) ? (Proxy) null : new Proxy(Proxy.Type.HTTP, proxy));
    }

    /**
     * Installs the license from the license server.
     *
     * @param licenseText the full multi-line license text to be installed or simply the key.
     * @param proxyHost the proxy server hostname for the internet connection.
     * @param proxyPort the proxy server port used to connect to the internet.
     * @throws InvalidLicenseException if the license is known to contain an invalid key.
     * @throws LicenseExpiredException if the license has expired.
     * @throws LicenseUsersExceededException if the number of machines exceeds the license configuration.
     * @see #installLicense(String, Proxy)
     * @deprecated you should use {@link #installLicense(String, Proxy)} instead.
     */
    @Deprecated
    public static void installLicense(String licenseText, String proxyHost, int proxyPort)
            throws BiometricException.InvalidLicenseException, BiometricException.LicenseExpiredException,
            BiometricException.LicenseUsersExceededException, BiometricException.HttpConnectionFailedException {
        // The InetSocketAddress constructor throws IllegalArgumentException for a port outside
        // 0..65535, before any license work starts.
        installLicense(licenseText, new InetSocketAddress(proxyHost, proxyPort));
    }

    /**
     * Start listening to capture events. The caller will receive event callbacks whenever
     * a scanner is inserted in the machine, someone attaches their finger on the scanner,
     * the image is captured, the finger is removed and/or the scanner is removed from the machine.
     *
     * @param captureEventListener the event listener to register.
     * @throws CaptureAlreadyStartedException if the capture is already started and the caller tries to add a new listener.<br>
     *             {@link #addCaptureEventListener(CaptureEventListener)} and {@link #removeCaptureEventListener(CaptureEventListener)}
     *             must always be called on pairs, otherwise, you must use the multicaster concept.
     * @throws FeatureNotLicensedException if you aren't licensed to capture images from scanners.
     * @see CaptureEventListener
     */
    public static void addCaptureEventListener(final CaptureEventListener captureEventListener)
            throws BiometricException.CaptureAlreadyStartedException,
            BiometricException.FeatureNotLicensedException {
        // Rejects null here, before anything reaches the native layer.
        if (captureEventListener == null) {
            throw new NullPointerException();
        }
        AccessController.doPrivileged(new PrivilegedAction<Void>() {

            @Override
            public Void run() {
                // Add and remove must be called in pairs. A second add without a remove fails with
                // CaptureAlreadyStartedException.
                BiometricException.checkError(Native.startCapture(captureEventListener));
                return null;
            }

        });
    }

    /**
     * Stop listening to capture events. The caller will not receive event callbacks anymore.
     *
     * @param captureEventListener the event listener to unregister.
     * @throws CaptureNotStartedException if the caller tries to remove a listener while no capture listeners exist.
     *             {@link #addCaptureEventListener(CaptureEventListener)} and {@link #removeCaptureEventListener(CaptureEventListener)}
     *             must always be called on pairs, otherwise, you must use the multicaster concept.
     * @see CaptureEventListener
     */
    public static void removeCaptureEventListener(final CaptureEventListener captureEventListener)
            throws BiometricException.CaptureNotStartedException {
        if (captureEventListener == null) {
            throw new NullPointerException();
        }
        AccessController.doPrivileged(new PrivilegedAction<Void>() {

            @Override
            public Void run() {
                BiometricException.checkError(Native.stopCapture(captureEventListener));
                return null;
            }

        });
    }

    /**
     * Captures an image from an USB-plugged fingerprint scanner. This method calls should not be used with the {@link #addCaptureEventListener(CaptureEventListener)} method.
     *
     * @return the image template captured from the scanner
     * @throws FeatureNotLicensedException if your program isn't licensed to capture images from a scanner
     * @throws InterruptedException if the capture is cancelled
     */
    public static BiometricImage synchronousCapture()
            throws InterruptedException, BiometricException.FeatureNotLicensedException {
        return SynchronousCaptureSample.staticCapture();
    }

    /**
     * Captures an image from an USB-plugged fingerprint scanner. This method calls should not be used with the {@link #addCaptureEventListener(CaptureEventListener)} method.
     *
     * @param captureTimeoutMillis the maximum time to wait for a capture in milliseconds.
     * @return the image template captured from the scanner
     * @throws InterruptedException if the capture is cancelled
     */
    public static BiometricImage synchronousCapture(final int captureTimeoutMillis)
            throws InterruptedException {
        return SynchronousCaptureSample.staticCapture(captureTimeoutMillis);
    }

    /**
     * Captures an image from fingerprint scanner and shows the progress on the
     * screen. This method calls should not be used with the
     * {@link #addCaptureEventListener(CaptureEventListener)} method.
     *
     * @return the image template captured from the scanner
     */
    public static BiometricImage showCaptureDialog() {
        return CaptureDialogSample.showCaptureDialog(null);
    }

    /**
     * Captures an image from fingerprint scanner and shows the progress on the
     * screen. This method calls should not be used with the
     * {@link #addCaptureEventListener(CaptureEventListener)} method.
     *
     * @param component the component which will display the capture dialog.
     * @return the image template captured from the scanner
     */
    public static BiometricImage showCaptureDialog(Component component) {
        return CaptureDialogSample.showCaptureDialog(component);
    }

    /**
     * Captures an image from fingerprint scanner and shows the progress on the
     * screen. This method calls should not be used with the
     * {@link #addCaptureEventListener(CaptureEventListener)} method.
     *
     * @param component the component which will display the capture dialog.
     * @param text      the text to display on top of the dialog progress.
     * @return the image template captured from the scanner
     */
    public static BiometricImage showCaptureDialog(Component component, String text) {
        return CaptureDialogSample.showCaptureDialog(component, text);
    }

    /**
     * This array fixes the delivery order when one callback carries several events. The bit tested
     * for each type is its enum ordinal, not its position here. For example, a type with ordinal 3
     * is tested with 1 << 3 = 8.
     */
    private static final CaptureEventListener.CaptureEventType[] CaptureEventTypeOrder = {
        CaptureEventListener.CaptureEventType.PLUG,
        CaptureEventListener.CaptureEventType.PLACED,
        CaptureEventListener.CaptureEventType.IMAGE_FRAME,
        CaptureEventListener.CaptureEventType.IMAGE_CAPTURED,
        CaptureEventListener.CaptureEventType.REMOVED,
        CaptureEventListener.CaptureEventType.UNPLUG
    };

    /*
     * Called from native code with a bitmask of event types. Each set type is
     * delivered to the listener in the order above; errors thrown by the
     * listener go to the current thread's uncaught exception handler.
     */
    private static void EVENT_FILTER(CaptureEventListener captureEventListener, int eventMask, String scannerName, BiometricImage image) {
        // The scanner is resolved once per callback and shared by every event in the mask.
        BiometricScanner scanner = BiometricScannerImpl.getScannerByUniqueName(scannerName);
        for (CaptureEventListener.CaptureEventType eventType : CaptureEventTypeOrder) {
            if ((eventMask & (1 << eventType.ordinal())) != 0) {
                // Each event gets its own try block. A listener that throws does not stop later
                // events in the same mask, and no exception propagates back into the native
                // caller.
                try {
                    captureEventListener.onCaptureEvent(eventType, scanner, image);
                } catch (Throwable e) {
                    // The nested catch also absorbs any failure of the handler itself.
                    try {
                        Thread.currentThread().getUncaughtExceptionHandler()
                                .uncaughtException(Thread.currentThread(), e);
                    } catch (Throwable ignored) {
                    }
                }
            }
        }
    }

    /*
     * A scanner identified by its unique name. Its descriptive strings are
     * queried from the native layer on demand.
     */
    private static class BiometricScannerImpl implements BiometricScanner, Serializable {

        private static final long serialVersionUID = -2825317669976379746L;

        private enum StringCodes {
            FriendlyName, VendorName, ProductName, SerialNumber
        }

        /**
         * Entries are never removed, so a given unique name always maps to the same instance.
         * TreeMap with natural ordering throws NullPointerException for a null name.
         */
        private static Map<String, BiometricScanner> _scannerByName = new TreeMap<String, BiometricScanner>();
        private String name;

        /**
         * Get-or-create: the first lookup of a name creates its instance.
         */
        protected static BiometricScanner getScannerByUniqueName(String uniqueName) {
            if (!_scannerByName.containsKey(uniqueName)) {
                _scannerByName.put(uniqueName, new BiometricScannerImpl(uniqueName));
            }
            return _scannerByName.get(uniqueName);
        }

        protected BiometricScannerImpl(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return this.name;
        }

        /**
         * Hash and equality use only the unique name. Any BiometricScanner implementation with the
         * same name compares equal.
         */
        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof BiometricScanner)) {
                return false;
            }
            BiometricScanner that = (BiometricScanner) o;
            return this.getUniqueName().equals(that.getUniqueName());
        }

        @Override
        public String getUniqueName() {
            return name;
        }

        /**
         * Descriptive strings are queried from the native layer on every call and are never
         * cached.
         */
        @Override
        public String getName() {
            return this.getSensorString(StringCodes.FriendlyName);
        }

        @Override
        public String getVendor() {
            return this.getSensorString(StringCodes.VendorName);
        }

        @Override
        public String getProductName() {
            return this.getSensorString(StringCodes.ProductName);
        }

        @Override
        public String getSerialNumber() {
            return this.getSensorString(StringCodes.SerialNumber);
        }

        @Override
        public void addCaptureEventListener(final CaptureEventListener captureEventListener) {
            if (captureEventListener == null) {
                throw new NullPointerException();
            }
            AccessController.doPrivileged(new PrivilegedAction<Void>() {

                @Override
                public Void run() {
                    // Registration is keyed by this scanner's unique name.
                    BiometricException.checkError(Native.addSensor(captureEventListener, name));
                    return null;
                }

            });
        }

        @Override
        public void removeCaptureEventListener(final CaptureEventListener captureEventListener) {
            if (captureEventListener == null) {
                throw new NullPointerException();
            }
            AccessController.doPrivileged(new PrivilegedAction<Void>() {

                @Override
                public Void run() {
                    BiometricException.checkError(Native.removeSensor(captureEventListener, name));
                    return null;
                }

            });
        }

        /*
         * Reads one of the scanner's descriptive strings from the native layer.
         * Returns null if the native layer does not support the requested string.
         */
        private String getSensorString(final StringCodes stringCode) {
            return AccessController.doPrivileged(new PrivilegedAction<String>() {

                @Override
                public String run() {
                    String[] ppValue = { null };
                    // Only an UnsupportedOperationException becomes null. Any other exception from
                    // checkError propagates to the caller.
                    try {
                        BiometricException.checkError(Native.getSensorString(name, stringCode.ordinal(), ppValue));
                    } catch (UnsupportedOperationException e) {
                        return null;
                    }
                    return ppValue[0];
                }

            });
        }

    }

    /**
     * Provides versioning and naming information about the native library.
     *
     * @return the version information
     */
    public static Version getVersion() {
        return Version.VERSION;
    }

    /**
     * Gets the current license installed on this computer.
     *
     * @return the license, or null if no license was found.
     */
    public static License getLicense() {
        return License.getLicense();
    }

    /**
     * Versioning and naming information about the native library.
     */
    public static final class Version implements Serializable {

        private static final long serialVersionUID = 5027927547243121361L;

        /**
         * Computed during class initialization. If getVersion throws here, the class fails to
         * initialize.
         */
        protected static Version VERSION = getVersion(); // prefetch the version

        /**
         * Filled by the native call in the order major, minor, revision, build.
         */
        private int[] version = new int[4];
        private GregorianCalendar date;
        private String prodName;

        protected Version() {
        }

        /**
         * Provides versioning and naming information about the native library.
         */
        public static Version getVersion() {
            return AccessController.doPrivileged(new PrivilegedAction<Version>() {

                @Override
                public Version run() {
                    Version version = new Version();
                    // The six slots are year, month, day, hour, minute and second.
                    int[] lpBuildDate = new int[6];
                    String[] lpProductName = new String[1];
                    BiometricException.checkError(Native.getVersion(version.version));
                    BiometricException.checkError(Native.getVersionDate(lpBuildDate));
                    BiometricException.checkError(Native.getProductName(lpProductName));

                    version.date = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                    // Calendar months are zero-based. A native month of 2 becomes 1, which is
                    // Calendar.FEBRUARY. The fields are interpreted in UTC.
                    version.date.set(lpBuildDate[0], lpBuildDate[1] - 1, lpBuildDate[2], lpBuildDate[3], lpBuildDate[4], lpBuildDate[5]);
                    version.prodName = lpProductName[0];
                    return version;
                }

            });
        }

        /**
         * Gets the major version number.
         *
         * @return the major version
         */
        public int getMajor() {
            return version[0];
        }

        /**
         * Gets the minor version number.
         *
         * @return the minor version
         */
        public int getMinor() {
            return version[1];
        }

        /**
         * Gets the revision number.
         *
         * @return the revision version
         */
        public int getRevision() {
            return version[2];
        }

        /**
         * Gets the build number.
         *
         * @return the build version
         */
        public int getBuild() {
            return version[3];
        }

        /**
         * Returns the complete list of version numbers. The first value is major, the second minor, the third revision and the last one is build number.
         *
         * @return the list if version numbers.
         */
        public int[] getVersionNumbers() {
            // Returns a copy so callers cannot change the internal array.
            return new int[] { version[0], version[1], version[2], version[3] };
        }

        /**
         * Gets the name of the library.
         *
         * @return the display-only library name.
         */
        public String getLibraryName() {
            return prodName;
        }

        /**
         * Gets the date at which this library was built.
         *
         * @return the build date.
         */
        public GregorianCalendar getBuildDate() {
            return date;
        }

        /**
         * Returns a string representation of the version information.
         */
        @Override
        public String toString() {
            // DateFormat uses the default locale and time zone, so the build time prints in the
            // local zone, not UTC.
            return prodName + " " + version[0] + "." + version[1] + "." + version[2] + "." + version[3]
                    + " (built on " + DateFormat.getDateTimeInstance().format(date.getTime())
                    + ")";
        }
    }

    /**
     * License information about the native library.
     */
    public static final class License implements Serializable {

        private static final long serialVersionUID = 4428272652723815134L;

        /**
         * Ordinals are passed as native property codes, so reordering these constants changes what
         * is fetched.
         */
        private enum LicenseProperty {
            FULL_TEXT, KEY, TEXT, USER
        }

        private String fullText;
        private String text;
        private String user;
        private String key;

        protected License() {
        }

        /**
         * Gets the current license installed on this computer.
         *
         * @return the license, or null if no license was found.
         */
        public static License getLicense() {
            return AccessController.doPrivileged(new PrivilegedAction<License>() {

                @Override
                public License run() {
                    try {
                        License license = new License();
                        // One slot is reused for every property, and each native call overwrites
                        // it.
                        String[] psValue = new String[1];
                        BiometricException.checkError(Native.getLicenseText(psValue, LicenseProperty.FULL_TEXT.ordinal()));
                        license.fullText = psValue[0];
                        BiometricException.checkError(Native.getLicenseText(psValue, LicenseProperty.TEXT.ordinal()));
                        license.text = psValue[0];
                        BiometricException.checkError(Native.getLicenseText(psValue, LicenseProperty.USER.ordinal()));
                        license.user = psValue[0];
                        BiometricException.checkError(Native.getLicenseText(psValue, LicenseProperty.KEY.ordinal()));
                        license.key = psValue[0];
                        return license;
                    } catch (BiometricException.NotLicensedException e) {
                        return null;
                    }
                }

            });
        }

        /**
         * Gets the license key.
         *
         * @return the key
         */
        public String getKey() {
            return key;
        }

        /**
         * Gets the license user's name.
         *
         * @return the user
         */
        public String getUser() {
            return user;
        }

        /**
         * Gets the short one line license text.
         *
         * @return the short license text.
         */
        public String getText() {
            return text;
        }

        /**
         * Gets the full license text body.
         *
         * @return the full license text body.
         */
        public String getFullText() {
            return fullText;
        }

        /**
         * Identity, hash and text form all come from the key alone.
         */
        @Override
        public String toString() {
            return this.getKey();
        }

        @Override
        public int hashCode() {
            return this.getKey().hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof License)) {
                return false;
            }
            return ((License) o).getKey().equals(this.getKey());
        }
    }


    /**
     * LicenseRequest class is a REST engine that attempts to retrieve the text body from the licensing server.
     */
    public static class LicenseRequest {

        /**
         * This object owns the native request handle and releases it in finalize.
         */
        private long nativeRequestPtr = 0; // pointer to the native license request
        private Proxy proxy;
        private URL url;
        private String body;

        /**
         * Instantiates a new licensing request, to get a license text without entering it by hand.
         *
         * @param licenseId the previously registered license id
         * @throws InvalidLicenseException if {@code licenseId} does not correspond to any local valid license
         */
        public LicenseRequest(String licenseId) throws BiometricException.InvalidLicenseException {
            this(licenseId, (Proxy) null);
        }

        /**
         * Instantiates a new licensing request, to get a license text without entering it by hand.
         *
         * @param licenseId the previously registered license id
         * @param proxy the local HTTP proxy to use server.
         * @throws InvalidLicenseException if {@code licenseId} does not correspond to any local valid license
         */
        public LicenseRequest(final String licenseId, final Proxy proxy) throws BiometricException.InvalidLicenseException {
            this.proxy = proxy;
            AccessController.doPrivileged(new PrivilegedAction<Void>() {

                public Void run() {
                    String[] lpbstrRequestHost = new String[]{null};
                    int[] lpnPort = new int[]{0};
                    String[] lpbstrRequestPath = new String[]{null};
                    String[] lpbstrRequestBody = new String[]{null};
                    long[] ptr = new long[]{0};
                    // The native call fills the host, port, path and body slots. They are read
                    // only after checkError returns.
                    BiometricException.checkError(Native.makeLicenseRequest(licenseId, ptr, lpbstrRequestHost, lpnPort, lpbstrRequestPath, lpbstrRequestBody));
                    nativeRequestPtr = ptr[0];
                    body = lpbstrRequestBody[0];

                    try {
                        // The scheme is always http. A malformed URL surfaces as an unchecked
                        // RuntimeException.
                        url = new URL("http", lpbstrRequestHost[0], lpnPort[0], lpbstrRequestPath[0]);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    return null;
                }

            });
        }

        @Override
        protected void finalize() {
            AccessController.doPrivileged(new PrivilegedAction<Void>() {

                public Void run() {
                    // Frees the native request and clears the field so the handle is not kept
                    // afterwards.
                    Native.freeLicenseRequest(nativeRequestPtr);
                    nativeRequestPtr = 0;
                    return null;
                }

            });
        }

        /**
         * The URL used by this request.
         *
         * @return the URL.
         */
        public URL getUrl() {
            return url;
        }

        /**
         * The POST request body used to obtain a license.
         *
         * @return the body of the request.
         */
        public String getRequestBody() {
            return body;
        }

        /**
         * Gets the proxy server this licensing request will use to connect to the URL.
         *
         * @return the proxy
         */
        public Proxy getProxy() {
            return proxy;
        }

        /**
         * Makes a request to the licensing server and automatically installs the license if it is valid.
         *
         * @throws HttpConnectionFailedException if the HTTP connection failed for some reason.
         * @throws InvalidLicenseException if the server responded with an invalid license text.
         * @throws LicenseExpiredException if the license is known to have expired.
         * @throws LicenseUsersExceededException if the license is known to have more associated computers than allowed.
         * @see #installResponse(String)
         */
        public void requestAndInstall() throws BiometricException.HttpConnectionFailedException, BiometricException.InvalidLicenseException, BiometricException.LicenseExpiredException, BiometricException.LicenseUsersExceededException {
            String response;
            try {
                // Any failure while contacting the server, checked or not, is reported as
                // HttpConnectionFailedException. Nothing is installed unless the whole response
                // was read.
                response = this.makeRequest();
            } catch (Exception e) {
                throw new BiometricException.HttpConnectionFailedException(e);
            }
            this.installResponse(response);
        }

        /**
         * Installs the provided response to this licensing request.
         *
         * @param response the text response to install.
         * @throws InvalidLicenseException if the server responded with an invalid license text.
         * @throws LicenseExpiredException if the license is known to have expired.
         * @throws LicenseUsersExceededException if the license is known to have more associated computers than allowed.
         */
        public void installResponse(final String response) throws BiometricException.InvalidLicenseException, BiometricException.LicenseExpiredException, BiometricException.LicenseUsersExceededException {
            // Rejects null before anything is passed to native code.
            if (response == null) {
                throw new NullPointerException("response");
            }
            AccessController.doPrivileged(new PrivilegedAction<Void>() {

                @Override
                public Void run() {
                    // The response is installed against the native request created by this
                    // instance's constructor. It must therefore go through the same LicenseRequest
                    // that produced the URL and body.
                    BiometricException.checkError(Native.installLicenseResponse(nativeRequestPtr, response));
                    return null;
                }

            });
        }

        /**
         * Makes the request to the license server and obtains the text body.
         *
         * @return the text body to install on the local machine.
         * @throws IOException if the {@code POST} request failed.
         */
        public String makeRequest() throws IOException {
            System.out.println("Consultando servidor de licenças");
            // This sets a JVM-wide system property, which affects every later connection in the
            // process, not just this one.
            System.setProperty("java.net.useSystemProxies", "true");

            try {
                return AccessController.doPrivileged(new PrivilegedExceptionAction<String>() {

                    @Override
                    public String run() throws IOException {
                        // An explicit proxy bypasses proxy selection. Without one, the default
                        // selection applies.
                        HttpURLConnection connection = (HttpURLConnection) ((proxy == null) ? getUrl().openConnection() : getUrl().openConnection(getProxy()));

                        connection.setRequestMethod("POST");
                        connection.setDoInput(true);
                        connection.setDoOutput(true);
                        connection.setUseCaches(false);
                        connection.setAllowUserInteraction(true);
                        connection.setInstanceFollowRedirects(true);

                        // Content-Length must be the byte count of the UTF-8 body, not the
                        // character count. A character encoded in 2 bytes adds 2.
                        byte[] data = getRequestBody().getBytes("UTF-8");

                        connection.setRequestProperty("User-Agent", "Cyvofen Java");
                        connection.setRequestProperty("Accept", "text/plain");
                        connection.setRequestProperty("Accept-Charset", "utf-8");
                        connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                        connection.setRequestProperty("Content-Length", Integer.toString(data.length));

                        // Writing the body sends the POST. getInputStream throws IOException when
                        // the server answers with an error status.
                        OutputStream stream = connection.getOutputStream();
                        stream.write(data);
                        stream.close();

                        Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
                        StringWriter writer = new StringWriter();

                        int c = 0;
                        char[] buffer = new char[2048];
                        // read returns -1 at end of stream, which ends the loop.
                        while ((c = reader.read(buffer)) >= 0) {
                            writer.write(buffer, 0, c);
                        }

                        return writer.toString();
                    }

                });
            } catch (PrivilegedActionException e) {
                // Unwraps the cause so callers see the original IOException or RuntimeException.
                if (e.getCause() instanceof IOException) {
                    throw (IOException) e.getCause();
                }
                if (e.getCause() instanceof RuntimeException) {
                    throw (RuntimeException) e.getCause();
                }
                throw new RuntimeException(e.getCause());
            }
        }
    }

}
