package br.com.selvelin.izbio.gui;

import br.com.selvelin.izbio.gui.forms.CapturaDialog;
import br.com.selvelin.izbio.gui.forms.VerificaDialog;
import br.com.selvelin.izbio.gui.listener.VrIzBioCadastraListener;
import br.com.selvelin.izbio.gui.listener.VrIzBioVerificaListener;

import java.awt.Image;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import cyvofen.biometric.BiometricException;
import cyvofen.biometric.BiometricSDK;

/**
 * VrIzBio class to exibe a Finger dialog
 * <p><pre>
 * // código tipico
 *
 * JDialog dialog = VrIzBio.cadastra(null, listener);
 *
 * </pre>
 * @see #cadastra(JFrame, VrIzBioCadastraListener)
 * @see #verifica(JFrame, VrIzBioVerificaListener, List)
 *
 */
public class VrIzBio {

	static {
		// Runs once, on first use of the class, and only when no license is installed yet.
		if(BiometricSDK.getLicense() == null) {
			final ResourceBundle bundle = ResourceBundle.getBundle("br/com/selvelin/izbio/gui/VrIzBio");
			final Properties properties = new Properties();
			final File file = new File(bundle.getString("license.file"));
			try {
				// If the file is missing or unreadable, the properties stay empty, the key is null
				// and the user is prompted directly.
				properties.load(new FileInputStream(file));
			} catch (IOException e) {
				e.printStackTrace();
			}
			String key = properties.getProperty("key");
			boolean licensed = false;
			// A stored key that fails installation is not reported; it only becomes the default
			// text of the first prompt.
			if(key != null) {
				try {
					BiometricSDK.installLicense(key);
					licensed = true;
				} catch (BiometricException ex) {
				}
			}
			// At most five prompts; the post-decrement shows 5, 4, 3, 2, 1 in the successive
			// messages.
			int count = 5;
			while(!licensed && count > 0) {
				key = JOptionPane.showInputDialog("Código da Licença. Resta(m) " + (count--) + " tentativa(s)", key);
				try {
					// Cancelling the prompt yields null, which is passed as an empty key.
					BiometricSDK.installLicense(key != null ? key : "");
					JOptionPane.showMessageDialog(null, bundle.getString("veridiscapture.license.ok"), bundle.getString("veridiscapture.license.title"), JOptionPane.INFORMATION_MESSAGE);
					licensed = true;
				} catch (BiometricException ex) {
					JOptionPane.showMessageDialog(null, bundle.getString("veridiscapture.license.invalid"), bundle.getString("veridiscapture.license.title"), JOptionPane.ERROR_MESSAGE);
				}
			}
			// The class still finishes loading without a license, so cadastra and verifica stay
			// callable.
			if(!licensed) {
				JOptionPane.showMessageDialog(null, bundle.getString("veridiscapture.notlicensed.message"), bundle.getString("veridiscapture.notlicensed.title"), JOptionPane.WARNING_MESSAGE);
			}
			else {
				// Storing the accepted key lets the next start install it without prompting.
				properties.setProperty("key", key);
				try {
					properties.store(new FileOutputStream(file), "");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Cria um JDialog para realizar a captura da Finger.
	 * @param owner JFrame owner do JDialog. Pode ser null.
	 * @param listener VrIzBioCadastraListener listener de eventos
	 * @return JDialog que exibe a Finger, ou null se a captura não puder ser iniciada.
	 */
	public static JDialog cadastra(final JFrame owner, final VrIzBioCadastraListener listener) {
		try {
			// The dialog is modal only when an owner frame is given.
			final CapturaDialog dialog = new CapturaDialog(owner, owner != null);
			// The listener is attached before setVisible so it is in place before the dialog is
			// shown.
			dialog.addCadastraListener(listener);
			dialog.setLocationRelativeTo(owner);
			dialog.setVisible(true);
			return dialog;
		} catch (BiometricException ex) {
			final ResourceBundle bundle = ResourceBundle.getBundle("br/com/selvelin/izbio/gui/VrIzBio");
			JOptionPane.showMessageDialog(owner, bundle.getString("erro.message.veridiscapture.init") + " " + ex.getMessage(), bundle.getString("erro.title") + (owner != null ? " - " + owner.getTitle() : ""), JOptionPane.ERROR_MESSAGE);
			return null;
		}

	}
	
	/**
	 * Cria um JDialog para realizar a verificação da Finger em outras fichas.
	 * @param owner JFrame owner do JDialog. Pode ser null.
	 * @param listener VrIzBioVerificaListener listener de eventos
	 * @param templates Lista de Template ISO a serem comparados com as captures de Finger.
	 * @return JDialog que exibe a Finger, ou null se a captura não puder ser iniciada.
	 */
	public static JDialog verifica(final JFrame owner, final VrIzBioVerificaListener listener, final List<byte[]> templates) {
		try {
			final VerificaDialog dialog = new VerificaDialog(owner, owner != null);
			dialog.addVerificaListener(listener);
			// Templates must be set before the dialog is shown.
			dialog.setTemplates(templates);
			dialog.setLocationRelativeTo(owner);
			dialog.setVisible(true);
			return dialog;
		} catch (BiometricException ex) {
			final ResourceBundle bundle = ResourceBundle.getBundle("br/com/selvelin/izbio/gui/VrIzBio");
			JOptionPane.showMessageDialog(owner, bundle.getString("erro.message.veridiscapture.init") + " " + ex.getMessage(), bundle.getString("erro.title") + (owner != null ? " - " + owner.getTitle() : ""), JOptionPane.ERROR_MESSAGE);
			return null;
		}

	}
	
	public static Image getCyvofenIcon() {
		try {
			// The name is resolved relative to this class's package; a missing resource gives a
			// null URL, which ImageIO.read rejects with an unchecked exception.
			return ImageIO.read(VrIzBio.class.getResource("cyvofen_favicon.png"));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static int getVerifyThreshold() {
		final String value = System.getProperty("cyvofen.jotaeasyfinger.verifythr");
		// Returns 40 when the property is unset or blank.
		if(value == null || value.trim().length() <= 0) {
			return 40;
		}
		try {
			// Parsing does not trim, so " 50" fails and falls back to 40, while "50" returns 50.
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 40;
		}
	}

	/**
	 * Same fallback rules as getVerifyThreshold, read from a separate property.
	 */
	public static int getCadastroVerifyThreshold() {
		final String value = System.getProperty("cyvofen.jotaeasyfinger.cadastrothr");
		if(value == null || value.trim().length() <= 0) {
			return 40;
		}
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 40;
		}
	}

}
