/*
 * Exercises the SDK's public calls end to end: each test puts a named fingerprint image on the
 * scanner with Scanner.place and then captures it, either through a listener or through
 * synchronousCapture. The tests treat a1 to a5 as impressions of one finger and b1, b2 as another,
 * and use a score of 40 as the line between the same finger and different fingers. The private
 * template helper is the shared path for the matching tests: it places an image, captures it
 * synchronously and extracts a template from it.
 */
package cyvofen.biometric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import testsupport.Scanner;
import testsupport.Ui;

/**
 * The SDK's public calls, with the stand-in's folder scanner and SourceAFIS.
 */
class BiometricSDKTest {

    @Test
    void listenerIsToldOfTheScannerAndGetsTheImagePlaced() throws Exception {
        // Both lists are synchronized because the listener fills them from the scanner's callbacks
        // while the test thread polls them.
        List<String> events = Collections.synchronizedList(new ArrayList<String>());
        List<BiometricImage> images = Collections.synchronizedList(new ArrayList<BiometricImage>());
        CaptureEventListener listener = new CaptureEventListener() {
            @Override
            public void onCaptureEvent(CaptureEventType type, BiometricScanner scanner, BiometricImage image) {
                events.add(type.name());
                if (type == CaptureEventType.PLUG) {
                    // The expected PLACED, IMAGE_CAPTURED and REMOVED events below come through
                    // this registration of the listener on the scanner itself; adding it to the
                    // SDK only brings the plug event.
                    scanner.addCaptureEventListener(this);
                    events.add(scanner.getName() + "/" + scanner.getSerialNumber());
                } else if (type == CaptureEventType.IMAGE_CAPTURED) {
                    images.add(image);
                }
            }
        };
        BiometricSDK.addCaptureEventListener(listener);
        try {
            // Two entries mean PLUG plus the name/serial line written in the same callback, so the
            // listener is on the scanner before any image is placed.
            Ui.waitFor(() -> events.size() == 2, "PLUG");
            Scanner.place("a1");
            // REMOVED comes last for one placement, so once it is seen, IMAGE_CAPTURED has already
            // been recorded.
            Ui.waitFor(() -> events.contains("REMOVED"), "the image");
        } finally {
            // The listener is removed even after a timeout, so it gets no events from the images
            // later tests place.
            BiometricSDK.removeCaptureEventListener(listener);
        }
        // This scanner has no serial number, and a null turns into the text "null" in the
        // concatenation.
        assertEquals(Arrays.asList("PLUG", "Folder scanner/null", "PLACED", "IMAGE_CAPTURED", "REMOVED"), events);
        BiometricImage image = images.get(0);
        // The images are 256 by 320 pixels and are reported at 500 dpi. The buffer holds one byte
        // per pixel: 256 × 320 = 81920.
        assertEquals("256x320 500 dpi", image.getWidth() + "x" + image.getHeight() + " " + image.getResolution() + " dpi");
        assertEquals(256 * 320, image.getBuffer().length);
        assertEquals(BiometricModality.FINGERPRINT, image.getBiometricType());
    }

    @Test
    void synchronousCaptureGivesTheImageOrNullWhenTheTimeRunsOut() throws Exception {
        // Only one image is placed, so the first capture takes it. The second call, given 300 as
        // its timeout, finds no finger and gives null.
        Scanner.place("a1");
        assertEquals(320, BiometricSDK.synchronousCapture().getHeight());
        assertNull(BiometricSDK.synchronousCapture(300));
    }

    @Test
    void templatesOfOneFingerMatchAndOfTwoFingersDoNot() throws Exception {
        BiometricTemplate a1 = template("a1");
        // Two impressions of finger a must score at least 40, and a against b must score below it.
        assertTrue(a1.match(template("a2")) >= 40);
        assertTrue(a1.match(template("b1")) < 40);
        // Two bytes are too short to be a template, so the match must throw
        // InvalidTemplateException instead of returning a score.
        assertThrows(BiometricException.InvalidTemplateException.class, () -> a1.match(new BiometricTemplate(new byte[] { 1, 2 })));
    }

    @Test
    void mergedTemplateMatchesAnotherImpressionOfTheFinger() throws Exception {
        BiometricMerge merge = new BiometricMerge(BiometricModality.FINGERPRINT);
        // Before any image is added there is nothing to merge, so asking for the result fails.
        assertThrows(BiometricException.FailException.class, merge::getTemplate);
        for (String name : new String[] { "a1", "a2", "a3" }) {
            Scanner.place(name);
            merge.add(BiometricSDK.synchronousCapture());
        }
        BiometricTemplate merged = merge.getTemplate();
        // a4 was not among the merged impressions, so this checks that the merged template matches
        // a new impression of the same finger.
        assertTrue(merged.match(template("a4")) >= 40);
        assertTrue(merged.match(template("b2")) < 40);
    }

    @Test
    void identificationScoresAsMatchDoes() throws Exception {
        BiometricTemplate a1 = template("a1");
        List<BiometricTemplate> list = Arrays.asList(template("a5"), template("b1"));
        // The identification is prepared once from a1, and its score for each candidate, the
        // matching a5 and the non-matching b1, must equal the one-to-one match score.
        BiometricIdentification identification = a1.identify();
        for (BiometricTemplate candidate : list) {
            assertEquals(a1.match(candidate), identification.match(candidate));
        }
    }

    @Test
    void panelGetsTheMinutiaeOfTheTemplate() throws Exception {
        JBiometricPanel panel = new JBiometricPanel();
        List<Object> structs = new ArrayList<Object>();
        // The panel publishes the parsed structure of the template as a "template" property
        // change, and that is how the test sees what the panel parsed.
        panel.addPropertyChangeListener("template", event -> structs.add(event.getNewValue()));
        panel.setTemplate(template("a1"));

        BiometricTemplateStruct struct = (BiometricTemplateStruct) structs.get(0);
        assertTrue(struct.minutiae.size() > 10);
        for (BiometricTemplateStruct.Minutia minutia : struct.minutiae) {
            // Each minutia must lie inside the 256 × 320 image, have an angle from 0 to 359 and be
            // of type 1 or 2.
            assertTrue(minutia.x >= 0 && minutia.x < 256 && minutia.y >= 0 && minutia.y < 320);
            assertTrue(minutia.angle >= 0 && minutia.angle < 360);
            assertTrue(minutia.type == 1 || minutia.type == 2);
        }
    }

    @Test
    void everyLicenceIsRefused() {
        // Any key is refused with InvalidLicenseException. After that no licence is installed, but
        // the version can still be read.
        assertThrows(BiometricException.InvalidLicenseException.class, () -> BiometricSDK.installLicense("ABCD-1234"));
        assertNull(BiometricSDK.getLicense());
        assertFalse(BiometricSDK.getVersion().toString().isEmpty());
    }

    /**
     * Each call places a fresh copy of the image and captures it, so consecutive calls give
     * templates from separate placements.
     */
    private static BiometricTemplate template(String name) throws Exception {
        Scanner.place(name);
        return new BiometricTemplate(BiometricSDK.synchronousCapture());
    }
}
