package cyvofen.biometric.samples.util;

import java.awt.Component;

import javax.swing.JOptionPane;

import cyvofen.biometric.BiometricException;
import cyvofen.biometric.BiometricSDK;

/**
 * Asks the user for a license key when none is installed.
 */
public class LicenseHelper {

    /**
     * Asks for a license key with no parent window.
     */
    public static void installLicense() {
        installLicense(null);
    }

    /**
     * Asks for a license key when none is installed, tries to install it and
     * tells the user when it is refused.
     *
     * @param component the component over which the questions show, or null
     */
    public static void installLicense(Component component) {
        // When a license is already installed, nothing is asked.
        if (BiometricSDK.getLicense() != null) {
            return;
        }
        String key = JOptionPane.showInputDialog(component, "No license is installed. License key:");
        // A null key means the user cancelled the question, and nothing is installed.
        if (key == null) {
            return;
        }
        try {
            BiometricSDK.installLicense(key);
        } catch (BiometricException e) {
            JOptionPane.showMessageDialog(component, "The license was refused: " + e.getMessage(),
                    "License", JOptionPane.ERROR_MESSAGE);
        }
    }
}
