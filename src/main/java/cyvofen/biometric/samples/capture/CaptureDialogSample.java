package cyvofen.biometric.samples.capture;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import cyvofen.biometric.BiometricImage;
import cyvofen.biometric.BiometricSDK;
import cyvofen.biometric.BiometricScanner;
import cyvofen.biometric.CaptureEventListener;
import cyvofen.biometric.JBiometricPanel;

/**
 * A modal dialog that shows the image as the scanner captures it, and closes
 * with the captured image.
 */
public class CaptureDialogSample extends JDialog implements CaptureEventListener {

    private static final long serialVersionUID = 3853532711393472961L;

    private final JBiometricPanel imagePanel = new JBiometricPanel();
    private BiometricImage image;

    private CaptureDialogSample(Window owner, String text) {
        // APPLICATION_MODAL makes setVisible block until dispose, which is why showCaptureDialog
        // can read the image right after it.
        super(owner, "Capture", ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        getContentPane().add(new JLabel(text, SwingConstants.CENTER), BorderLayout.NORTH);
        getContentPane().add(imagePanel, BorderLayout.CENTER);
        setSize(new Dimension(300, 400));
        setLocationRelativeTo(owner);
        // Listens only while the dialog is open, so no capture is taken before it shows.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                BiometricSDK.addCaptureEventListener(CaptureDialogSample.this);
            }

            @Override
            public void windowClosed(WindowEvent e) {
                BiometricSDK.removeCaptureEventListener(CaptureDialogSample.this);
            }
        });
    }

    /**
     * Registers on each plugged scanner, shows each image and closes on the captured one.
     */
    @Override
    public void onCaptureEvent(final CaptureEventType eventType, BiometricScanner device, final BiometricImage image) {
        // A newly plugged scanner gets this dialog as its listener, so its images arrive here as
        // well.
        if (eventType == CaptureEventType.PLUG) {
            device.addCaptureEventListener(this);
        } else if (image != null) {
            // Swing components are touched only on the event thread, so the image is shown from a
            // queued task.
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    imagePanel.setImage(image);
                    // Only the first IMAGE_CAPTURED that runs while the dialog is still
                    // displayable is kept. A second one queued before dispose finds the dialog
                    // disposed and only updates the panel.
                    if (eventType == CaptureEventType.IMAGE_CAPTURED && isDisplayable()) {
                        CaptureDialogSample.this.image = image;
                        dispose();
                    }
                }
            });
        }
    }

    /**
     * Shows the capture dialog with a default text.
     *
     * @param component the component over whose window the dialog shows, or null
     * @return the captured image, or null when the dialog was closed without one
     */
    public static BiometricImage showCaptureDialog(Component component) {
        return showCaptureDialog(component, "Place your finger on the scanner");
    }

    /**
     * Shows the capture dialog.
     *
     * @param component the component over whose window the dialog shows, or null
     * @param text the text shown on top of the image
     * @return the captured image, or null when the dialog was closed without one
     */
    public static BiometricImage showCaptureDialog(Component component, String text) {
        // A null component gives a dialog with no owner, a Window is used as the owner itself, and
        // any other component uses its enclosing window.
        Window owner = (component == null || component instanceof Window) ? (Window) component
                : SwingUtilities.getWindowAncestor(component);
        CaptureDialogSample dialog = new CaptureDialogSample(owner, text);
        dialog.setVisible(true);
        return dialog.image;
    }
}
