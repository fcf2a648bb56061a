/*
 * A modal Swing dialog that enrolls fingerprints. The user picks a finger on a hands panel, and
 * the dialog then turns each scanner image into a template. A template is kept only if it matches
 * every template already stored for that finger, and a finger is finished at four templates.
 * Scanner events come through an async listener that the constructor registers with the SDK, and
 * they only reach processFingerprint while this dialog holds focus. The capture state is
 * capturingFinger, currentTemplateNumber, the fingerprints map and the underProcess flag. On
 * finalize, each listener gets every finger with four templates, then a dispose notice.
 */
package br.com.selvelin.izbio.gui.forms;

import br.com.selvelin.izbio.api.Finger;
import br.com.selvelin.izbio.gui.VrIzBio;
import br.com.selvelin.izbio.gui.forms.panel.HandsPanel;
import br.com.selvelin.izbio.gui.forms.panel.HansPanelAction;
import br.com.selvelin.izbio.gui.listener.VrIzBioCadastraListener;
import br.com.selvelin.izbio.gui.utils.ImageUtils;
import br.com.selvelin.izbio.gui.utils.JAnimatedLabel;
import br.com.selvelin.izbio.impl.AssyncCapEvtListener;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import cyvofen.biometric.BiometricException;
import cyvofen.biometric.BiometricImage;
import cyvofen.biometric.BiometricSDK;
import cyvofen.biometric.BiometricScanner;
import cyvofen.biometric.BiometricTemplate;
import cyvofen.biometric.CaptureEventListener;

public class CapturaDialog extends javax.swing.JDialog implements HansPanelAction {

	/**
	 * Frames of the loading GIF, played on the slot label while a template is being built. It
	 * stays null if reading the resource failed in the constructor.
	 */
	public List<BufferedImage> loadingGifs;

	private static final long serialVersionUID = 8176486062580947545L;

	/**
	 * Templates per finger. A list grows from 1 to 4 entries while its finger is captured. Cancel
	 * stores null for the finger instead of removing the entry, and onRemove deletes the entry
	 * outright.
	 */
	private Map<Finger, List<byte[]>> fingerprints;

	/**
	 * Receivers of finished fingers and of the dispose notice, filled through addCadastraListener.
	 */
	private List<VrIzBioCadastraListener> cListeners;

	/**
	 * Last accepted scanner image for slot 1; image2 to image4 hold slots 2 to 4. Each is kept as
	 * the source of the scaled icon shown in its label.
	 */
	private Image image1 = null;

	private Image image2 = null;

	private Image image3 = null;

	private Image image4 = null;

	/**
	 * Slot being filled for the current finger. It is 0 when idle and 1 to 4 during capture, and
	 * it reaches 5 only briefly before the reset in processFingerprint.
	 */
	private int currentTemplateNumber = 0;

	/**
	 * Finger under capture, or null when idle. While it is set, closing the dialog is refused and
	 * scanner images are processed.
	 */
	private Finger capturingFinger = null;

	/**
	 * Kept so that disposeWindow can unregister the same instance that the constructor registered.
	 */
	private CaptureEventListener cyvofenCapture;

	/**
	 * Fingers the user may select. setCapturableFinger replaces this list with the caller's own.
	 */
	private List<Finger> capturableFinger = new ArrayList<Finger>();

	/**
	 * Maximum number of fingers that may hold templates. The constructor lowers it to 1, so by
	 * default only one finger can be enrolled per dialog.
	 */
	private Integer qtdeCapFinger = 10;

	/**
	 * Reentrancy guard: images that arrive while one is being handled are dropped, not queued.
	 */
	private boolean underProcess = false;

	/**
	 * Builds the widgets, wires the hands panel and registers for scanner events before the dialog
	 * is shown. Events that arrive early are ignored, because the dialog does not yet have focus.
	 */
	public CapturaDialog(java.awt.Frame parent, boolean modal) throws BiometricException {
		super(parent, modal);
		// Load the GIF Frames
		InputStream input = CapturaDialog.class.getResourceAsStream("/br/com/selvelin/izbio/gui/forms/loadingGifs.gif");
		// If the GIF cannot be read, the exception is printed and loadingGifs stays null.
		this.loadingGifs = null;
		try {
			this.loadingGifs = Arrays.asList(ImageUtils.loadAnimatedGIFFrames(input));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		cListeners = new ArrayList<VrIzBioCadastraListener>();
		fingerprints = new HashMap<Finger, List<byte[]>>();
		// By default every Finger value may be chosen.
		capturableFinger.addAll(Arrays.asList(Finger.values()));
		// Replaces the field's initial value of 10.
		qtdeCapFinger = 1;
		// Must run before the calls below, which use fields that initComponents creates.
		initComponents();

		lblImage1.setVisible(true);
		((HandsPanel) handsPanel).setClipShape(HandsPanel.CIRCLE);
		((HandsPanel) handsPanel).setHandsPanelAction(this);
		handsPanel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// The listener passes itself on, so that processCaptureEvent can subscribe this same
		// instance to each newly plugged scanner.
		cyvofenCapture = new AssyncCapEvtListener() {
			public void onAssyncEvent(CaptureEventListener.CaptureEventType type, BiometricScanner origin, BiometricImage image) {
				processCaptureEvent(this, type, origin, image);
			}
		};
		// Paired with the removal in disposeWindow.
		BiometricSDK.addCaptureEventListener(cyvofenCapture);

		// Nothing in this class makes these labels visible again. enableControls only switches
		// jLabel4 and jLabel5 between enabled and disabled.
		jLabel2.setVisible(false);
		jLabel3.setVisible(false);
		jLabel4.setVisible(false);
		jLabel5.setVisible(false);
		this.pack();
	}

	/**
	 * Scanner events are global to the SDK. Comparing the focused window with this dialog keeps
	 * captures meant for another window from being enrolled here.
	 */
	private boolean isWindowFocusOwner() {
		Window focusedWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
		return focusedWindow == CapturaDialog.this;
	}

	/**
	 * A PLUG event subscribes the listener to the scanner that sent it, before the focus check, so
	 * a scanner plugged in while the dialog is unfocused still gets wired. An IMAGE_CAPTURED event
	 * is handled only when the dialog has focus, and other event types are ignored.
	 */
	protected void processCaptureEvent(CaptureEventListener captureEvtListener, CaptureEventListener.CaptureEventType type, BiometricScanner origin, BiometricImage image) {
		if (type == CaptureEventListener.CaptureEventType.PLUG) {
			origin.addCaptureEventListener(captureEvtListener);
		}

		if (!isWindowFocusOwner()) {
			return;
		}

		if (type == CaptureEventListener.CaptureEventType.IMAGE_CAPTURED) {
			processFingerprint(image);
		}
	}

	/**
	 * Creates the widgets, reads their texts from the CapturaDialog resource bundle, wires the
	 * close and button handlers and lays everything out with GroupLayout.
	 */
	@SuppressWarnings("unchecked")
	private void initComponents() {

		btnFinalize = new javax.swing.JButton();
		jLabel1 = new javax.swing.JLabel();
		jLabel2 = new javax.swing.JLabel();
		jLabel3 = new javax.swing.JLabel();
		handsPanel = new HandsPanel();
		jLabel4 = new javax.swing.JLabel();
		jLabel5 = new javax.swing.JLabel();
		jPanel1 = new javax.swing.JPanel();
		btnCancel = new javax.swing.JButton();
		lblImage1 = new JAnimatedLabel();
		lblImage2 = new JAnimatedLabel();
		lblImage3 = new JAnimatedLabel();
		lblImage4 = new JAnimatedLabel();

		// The window close button goes through formWindowClosing, so it obeys the same "cancel
		// first" rule as Finalize.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		ResourceBundle bundle = ResourceBundle.getBundle("br/com/selvelin/izbio/gui/forms/CapturaDialog");
		setTitle(bundle.getString("title"));
		setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
		setIconImage(VrIzBio.getCyvofenIcon());
		// Forces the dialog modal, whatever value the constructor received.
		setModal(true);
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent evt) {
				formWindowClosing(evt);
			}
		});

		btnFinalize.setText(bundle.getString("btnFinalize.text"));
		btnFinalize.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnFinalizeActionPerformed(evt);
			}
		});

		jLabel1.setText(bundle.getString("jLabel1.text"));

		jLabel2.setText(bundle.getString("jLabel2.text"));

		jLabel3.setText(bundle.getString("jLabel3.text"));

		handsPanel.setBorder(javax.swing.BorderFactory.createEtchedBorder());

		javax.swing.GroupLayout handsPanelLayout = new javax.swing.GroupLayout(handsPanel);
		handsPanel.setLayout(handsPanelLayout);
		// The hands panel prefers 300 by 158 pixels and may grow in both directions.
		handsPanelLayout.setHorizontalGroup(handsPanelLayout
				.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGap(0, 300, Short.MAX_VALUE));
		handsPanelLayout.setVerticalGroup(handsPanelLayout
				.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGap(0, 158, Short.MAX_VALUE));

		jLabel4.setText(bundle.getString("jLabel4.text"));
		jLabel4.setEnabled(false);

		jLabel5.setText(bundle.getString("jLabel5.text"));
		jLabel5.setEnabled(false);

		btnCancel.setText(bundle.getString("btnCancel.text")); // NOI18N
		// Cancel stays disabled until onAdd starts a capture through enableControls(true).
		btnCancel.setEnabled(false);
		btnCancel.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				btnCancelActionPerformed(evt);
			}
		});

		// Slots start with the inactive icon variant, the one with the "a" suffix.
		lblImage1.setIcon(getImage1(false));
		// showImage scales scanner images to the label's actual size, which comes from this
		// preferred size.
		lblImage1.setPreferredSize(new java.awt.Dimension(60, 60));

		lblImage2.setIcon(getImage2(false));
		lblImage2.setPreferredSize(new java.awt.Dimension(60, 60));

		lblImage3.setIcon(getImage3(false));
		lblImage3.setPreferredSize(new java.awt.Dimension(60, 60));

		lblImage4.setIcon(getImage4(false));
		lblImage4.setPreferredSize(new java.awt.Dimension(60, 60));

		javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		// The slot row holds four 60-pixel labels with 18-pixel gaps and a stretchable gap between
		// slots 2 and 3. Cancel sits 117 pixels in, below the row.
		jPanel1Layout
				.setHorizontalGroup(jPanel1Layout
						.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addGroup(
								jPanel1Layout
										.createSequentialGroup()
										.addGroup(
												jPanel1Layout
														.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
														.addGroup(
																jPanel1Layout
																		.createSequentialGroup()
																		.addContainerGap()
																		.addComponent(lblImage1,
																				javax.swing.GroupLayout.PREFERRED_SIZE,
																				javax.swing.GroupLayout.DEFAULT_SIZE,
																				javax.swing.GroupLayout.PREFERRED_SIZE)
																		.addGap(18, 18, 18)
																		.addComponent(lblImage2,
																				javax.swing.GroupLayout.PREFERRED_SIZE,
																				javax.swing.GroupLayout.DEFAULT_SIZE,
																				javax.swing.GroupLayout.PREFERRED_SIZE)
																		.addPreferredGap(
																				javax.swing.LayoutStyle.ComponentPlacement.RELATED,
																				13, Short.MAX_VALUE)
																		.addComponent(lblImage3,
																				javax.swing.GroupLayout.PREFERRED_SIZE,
																				javax.swing.GroupLayout.DEFAULT_SIZE,
																				javax.swing.GroupLayout.PREFERRED_SIZE)
																		.addGap(18, 18, 18)
																		.addComponent(lblImage4,
																				javax.swing.GroupLayout.PREFERRED_SIZE,
																				javax.swing.GroupLayout.DEFAULT_SIZE,
																				javax.swing.GroupLayout.PREFERRED_SIZE))
														.addGroup(
																jPanel1Layout.createSequentialGroup()
																		.addGap(117, 117, 117)
																		.addComponent(btnCancel))).addContainerGap()));
		jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(
						jPanel1Layout
								.createSequentialGroup()
								.addContainerGap()
								.addGroup(
										jPanel1Layout
												.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
												.addComponent(lblImage4,
														javax.swing.GroupLayout.PREFERRED_SIZE,
														javax.swing.GroupLayout.DEFAULT_SIZE,
														javax.swing.GroupLayout.PREFERRED_SIZE)
												.addComponent(lblImage1,
														javax.swing.GroupLayout.PREFERRED_SIZE,
														javax.swing.GroupLayout.DEFAULT_SIZE,
														javax.swing.GroupLayout.PREFERRED_SIZE)
												.addComponent(lblImage3,
														javax.swing.GroupLayout.PREFERRED_SIZE,
														javax.swing.GroupLayout.DEFAULT_SIZE,
														javax.swing.GroupLayout.PREFERRED_SIZE)
												.addComponent(lblImage2,
														javax.swing.GroupLayout.PREFERRED_SIZE,
														javax.swing.GroupLayout.DEFAULT_SIZE,
														javax.swing.GroupLayout.PREFERRED_SIZE)).addGap(18, 18, 18)
								.addComponent(btnCancel).addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE,
										Short.MAX_VALUE)));

		// Top to bottom, the content pane holds jLabel1, the hidden jLabel2 and jLabel3, the hands
		// panel, jLabel4, jLabel5, the slot panel and Finalize.
		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout
				.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(
						layout.createSequentialGroup()
								.addGroup(
										layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
												.addGroup(
														layout.createSequentialGroup().addContainerGap()
																.addComponent(btnFinalize))
												.addGroup(
														javax.swing.GroupLayout.Alignment.LEADING,
														layout.createSequentialGroup().addContainerGap()
																.addComponent(jLabel2))
												.addGroup(
														javax.swing.GroupLayout.Alignment.LEADING,
														layout.createSequentialGroup().addContainerGap()
																.addComponent(jLabel3))
												.addGroup(
														javax.swing.GroupLayout.Alignment.LEADING,
														layout.createSequentialGroup().addContainerGap()
																.addComponent(jLabel4))
												.addGroup(
														javax.swing.GroupLayout.Alignment.LEADING,
														layout.createSequentialGroup()
																.addContainerGap()
																.addGroup(
																		layout.createParallelGroup(
																				javax.swing.GroupLayout.Alignment.LEADING)
																				.addComponent(jLabel1)
																				.addGroup(
																						layout.createSequentialGroup()
																								.addGap(15, 15, 15)
																								.addComponent(
																										handsPanel,
																										javax.swing.GroupLayout.PREFERRED_SIZE,
																										javax.swing.GroupLayout.DEFAULT_SIZE,
																										javax.swing.GroupLayout.PREFERRED_SIZE))))
												.addGroup(
														javax.swing.GroupLayout.Alignment.LEADING,
														layout.createSequentialGroup()
																.addContainerGap()
																.addGroup(
																		layout.createParallelGroup(
																				javax.swing.GroupLayout.Alignment.LEADING)
																				.addGroup(
																						layout.createSequentialGroup()
																								.addGap(10, 10, 10)
																								.addComponent(
																										jPanel1,
																										javax.swing.GroupLayout.PREFERRED_SIZE,
																										javax.swing.GroupLayout.DEFAULT_SIZE,
																										javax.swing.GroupLayout.PREFERRED_SIZE))
																				.addComponent(jLabel5)))).addContainerGap()));
		layout.setVerticalGroup(layout
				.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(
						layout.createSequentialGroup()
								.addContainerGap()
								.addComponent(jLabel1)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(jLabel2)
								.addGap(7, 7, 7)
								.addComponent(jLabel3)
								.addGap(5, 5, 5)
								.addComponent(handsPanel, javax.swing.GroupLayout.PREFERRED_SIZE,
										javax.swing.GroupLayout.DEFAULT_SIZE,
										javax.swing.GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
								.addComponent(jLabel4)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(jLabel5)
								.addGap(8, 8, 8)
								.addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE,
										javax.swing.GroupLayout.DEFAULT_SIZE,
										javax.swing.GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(btnFinalize, javax.swing.GroupLayout.PREFERRED_SIZE, 23,
										javax.swing.GroupLayout.PREFERRED_SIZE).addContainerGap()));
		this.pack();

	}

	/**
	 * Finalize takes the same path as closing the window, including the refusal while a finger is
	 * being captured.
	 */
	private void btnFinalizeActionPerformed(java.awt.event.ActionEvent evt) {
		formWindowClosing(null);
	}

	/**
	 * Abandons the finger under capture. currentTemplateNumber is left as it is, because onAdd
	 * sets it to 1 before the next capture.
	 */
	private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {
		enableControls(false);
		((HandsPanel) handsPanel).getFingerprints().remove(capturingFinger);
		// Storing null keeps the key but drops the templates. getFpCount and the finalize loop
		// both treat a null list as empty, so this finger no longer uses up the quota.
		this.fingerprints.put(capturingFinger, null);
		this.capturingFinger = null;
		rePaintFingers();
	}

	/**
	 * Closing is refused while a finger is being captured. Otherwise each listener is given, in
	 * Finger ordinal order, every finger whose list has exactly 4 templates, together with the
	 * count 4 and the finger's ordinal. With two listeners and one finished finger, onCadastroDedo
	 * runs twice.
	 */
	private void formWindowClosing(java.awt.event.WindowEvent evt) {
		if (this.capturingFinger != null) {
			JOptionPane.showMessageDialog(rootPane, "Cancele o registro antes de sair.", "Cyvofen Ponto e Acesso Custom",
					JOptionPane.INFORMATION_MESSAGE);
		} else {
			if (cListeners != null) {
				for (VrIzBioCadastraListener l : cListeners) {
					for (Finger f : Finger.values()) {
						List<byte[]> fpl = this.fingerprints.get(f);
						if (fpl != null && fpl.size() == 4) {
							l.onCadastroDedo(this, fpl.toArray(new byte[4][]), 4, f.ordinal());
						}
					}
				}
			}
			// Runs after every listener has received its fingers.
			disposeWindow();
		}
	}

	/**
	 * The SDK listener is removed first, so no capture event reaches the dialog after the
	 * listeners hear onDispose and the window is disposed.
	 */
	private void disposeWindow() {
		BiometricSDK.removeCaptureEventListener(cyvofenCapture);
		if (cListeners != null) {
			for (VrIzBioCadastraListener l : cListeners) {
				l.onDispose(this);
			}
		}
		dispose();
	}

	/**
	 * Only repaints the panel; it draws from its own state.
	 */
	public void rePaintFingers() {
		handsPanel.repaint();
	}

	/**
	 * Refreshes the slots from currentTemplateNumber onward, showing active icons while a finger
	 * is under capture; earlier slots keep their captured images. Example: after showImage fills
	 * slot 2 with the counter at 2, only slots 3 and 4 get the active icon again.
	 */
	private void updateFingerprintIndicator() {
		if (currentTemplateNumber < 1) {
			lblImage1.setIcon(getImage1(this.capturingFinger != null));
		}
		if (currentTemplateNumber < 2) {
			lblImage2.setIcon(getImage2(this.capturingFinger != null));
		}
		if (currentTemplateNumber < 3) {
			lblImage3.setIcon(getImage3(this.capturingFinger != null));
		}
		if (currentTemplateNumber < 4) {
			lblImage4.setIcon(getImage4(this.capturingFinger != null));
		}
	}

	/**
	 * Same lookup as getImage1, for slot 4.
	 */
	private javax.swing.Icon getImage4(boolean ativo) {
		try {
			URL input = CapturaDialog.class.getResource("fingerprint4" + (ativo ? "" : "a") + ".png");
			return new ImageIcon(ImageIO.read(input));
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Same lookup as getImage1, for slot 3.
	 */
	private javax.swing.Icon getImage3(boolean ativo) {
		try {
			URL input = CapturaDialog.class.getResource("fingerprint3" + (ativo ? "" : "a") + ".png");
			return new ImageIcon(ImageIO.read(input));
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Same lookup as getImage1, for slot 2.
	 */
	private javax.swing.Icon getImage2(boolean ativo) {
		try {
			URL input = CapturaDialog.class.getResource("fingerprint2" + (ativo ? "" : "a") + ".png");
			return new ImageIcon(ImageIO.read(input));
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Loads fingerprint1.png when active or fingerprint1a.png when inactive, from this class's
	 * package. It returns null if reading fails with an IOException.
	 */
	private javax.swing.Icon getImage1(boolean ativo) {
		try {
			URL input = CapturaDialog.class.getResource("fingerprint1" + (ativo ? "" : "a") + ".png");
			return new ImageIcon(ImageIO.read(input));
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * With true, the dialog enters capture mode: Cancel and the hint labels turn on, while
	 * Finalize and the hands panel turn off. False reverses this. Every slot icon is reset either
	 * way, so captured images disappear from the labels.
	 */
	public void enableControls(boolean enabled) {
		jLabel4.setEnabled(enabled);
		jLabel5.setEnabled(enabled);
		btnCancel.setEnabled(enabled);
		btnFinalize.setEnabled(!enabled);
		handsPanel.setEnabled(!enabled);
		lblImage1.setIcon(getImage1(enabled));
		lblImage2.setIcon(getImage2(enabled));
		lblImage3.setIcon(getImage3(enabled));
		lblImage4.setIcon(getImage4(enabled));
	}

	/**
	 * Plays the loading frames on the label of the current slot. The fields are declared as JLabel
	 * but hold JAnimatedLabel instances, hence the casts. A counter outside 1 to 4 leaves every
	 * label untouched.
	 */
	private void extractingBiometric() {
		JAnimatedLabel labelCurrent = null;
		if (currentTemplateNumber == 1) {
			labelCurrent = (JAnimatedLabel) lblImage1;
		} else if (currentTemplateNumber == 2) {
			labelCurrent = (JAnimatedLabel) lblImage2;
		} else if (currentTemplateNumber == 3) {
			labelCurrent = (JAnimatedLabel) lblImage3;
		} else if (currentTemplateNumber == 4) {
			labelCurrent = (JAnimatedLabel) lblImage4;
		}
		if (labelCurrent != null) {
			try {
				labelCurrent.stopAnimation();
				labelCurrent.setImages(loadingGifs, null);
				// Scales the frames to the label's current on-screen size before playing them.
				labelCurrent.resizeImages(labelCurrent.getWidth(), labelCurrent.getHeight());
				labelCurrent.startAnimation();
				labelCurrent.repaint();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Stops the loading animation on the current slot and drops its frames. It runs right after
	 * the template is built, before the validity check, so both outcomes start from a still label.
	 */
	private void imageExtracted() {
		JAnimatedLabel labelCurrent = null;
		if (currentTemplateNumber == 1) {
			labelCurrent = (JAnimatedLabel) lblImage1;
		} else if (currentTemplateNumber == 2) {
			labelCurrent = (JAnimatedLabel) lblImage2;
		} else if (currentTemplateNumber == 3) {
			labelCurrent = (JAnimatedLabel) lblImage3;
		} else if (currentTemplateNumber == 4) {
			labelCurrent = (JAnimatedLabel) lblImage4;
		}
		if (labelCurrent != null) {
			labelCurrent.stopAnimation();
			labelCurrent.clearImages();
		}
	}

	/**
	 * Returns true if no templates are stored yet for capturingFinger, including a null entry left
	 * by Cancel. Otherwise every stored template must score at or above the verify threshold.
	 * Example: three stored templates where one score falls below the threshold gives false.
	 */
	private boolean checkValidity(byte[] template) {
		List<byte[]> fpl = fingerprints.get(capturingFinger);
		if (fpl != null) {
			BiometricTemplate curTemplate = new BiometricTemplate(template);
			for (byte[] stored : fpl) {
				double match = curTemplate.match(new BiometricTemplate(stored));
				if (match < VrIzBio.getCadastroVerifyThreshold()) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Captures one template for the finger in capturingFinger. currentTemplateNumber is the slot (1 to
	 * 4) being filled. After the fourth valid template it reaches 5, so the session ends and that
	 * finger's list holds exactly 4 templates.
	 */
	private void processFingerprint(BiometricImage img) {
		// The flag is cleared on both the early return and the normal end, so the next image is
		// accepted again.
		if (!underProcess) {
			underProcess = true;

			// Images that arrive while no finger is selected are ignored.
			if (capturingFinger == null) {
				underProcess = false;
				return;
			}

			extractingBiometric();

			BiometricTemplate newTemplate = new BiometricTemplate(img);
			byte[] newTemplateData = newTemplate.getData();
			imageExtracted();
			// A rejected template leaves the counter where it is, so the same slot waits for the
			// next image after the message.
			if (checkValidity(newTemplateData)) {
				showImage(img); //Show image only if the fingerprint is valid

				// The counter goes up after showImage, which uses the slot just filled. Example:
				// at 3, slot 3 shows the image and the counter moves to 4.
				currentTemplateNumber++;
				// The first valid template creates the list, including after a Cancel left null
				// here. Later templates are appended to it.
				List<byte[]> list = fingerprints.get(capturingFinger);
				if (list == null) {
					list = new ArrayList<byte[]>();
					fingerprints.put(capturingFinger, list);
				}
				list.add(newTemplateData);

				// With the counter at 5, the finger is done. Clearing capturingFinger and the counter
				// stops further captures until onAdd selects a finger again.
				if (currentTemplateNumber > 4) {
					this.capturingFinger = null;
					currentTemplateNumber = 0;
					enableControls(false); // O método showImage ja chama o repaint
				}
			} else {
				// Explains the rejection; the user then places the finger again for the same slot.
				ResourceBundle bundle = ResourceBundle.getBundle("br/com/selvelin/izbio/gui/forms/CapturaDialog");
				JOptionPane.showMessageDialog(this, bundle.getString("add.checkvalidity.false.message"),
						bundle.getString("title"), JOptionPane.INFORMATION_MESSAGE);
			}
			underProcess = false;
		}
	}

	/**
	 * Stores the image for the current slot, scales it to that label's size and sets it as the
	 * icon. updateFingerprintIndicator then refreshes the later slots. A counter outside 1 to 4
	 * only refreshes the indicators.
	 */
	private void showImage(Image img) {

		if (currentTemplateNumber == 1) {
			image1 = img;
			ImageIcon image = new ImageIcon(image1.getScaledInstance(lblImage1.getWidth(), lblImage1.getHeight(),
					Image.SCALE_DEFAULT));
			lblImage1.setIcon(image);
			lblImage1.repaint();
		} else if (currentTemplateNumber == 2) {
			image2 = img;
			ImageIcon image = new ImageIcon(image2.getScaledInstance(lblImage2.getWidth(), lblImage2.getHeight(),
					Image.SCALE_DEFAULT));
			lblImage2.setIcon(image);
			lblImage2.repaint();
		} else if (currentTemplateNumber == 3) {
			image3 = img;
			ImageIcon image = new ImageIcon(image3.getScaledInstance(lblImage3.getWidth(), lblImage3.getHeight(),
					Image.SCALE_DEFAULT));
			lblImage3.setIcon(image);
			lblImage3.repaint();
		} else if (currentTemplateNumber == 4) {
			image4 = img;
			ImageIcon image = new ImageIcon(image4.getScaledInstance(lblImage4.getWidth(), lblImage4.getHeight(),
					Image.SCALE_DEFAULT));
			lblImage4.setIcon(image);
			lblImage4.repaint();
		}
		updateFingerprintIndicator();
	}

	// Variables declaration - do not modify
	private javax.swing.JButton btnCancel;

	private javax.swing.JButton btnFinalize;

	/**
	 * Created as a HandsPanel in initComponents, so the casts to HandsPanel in this class hold.
	 */
	private javax.swing.JPanel handsPanel;

	private javax.swing.JLabel jLabel1;

	private javax.swing.JLabel jLabel2;

	private javax.swing.JLabel jLabel3;

	private javax.swing.JLabel jLabel4;

	private javax.swing.JLabel jLabel5;

	private javax.swing.JPanel jPanel1;

	/**
	 * lblImage1 to lblImage4 are created as JAnimatedLabel, which extractingBiometric and
	 * imageExtracted rely on.
	 */
	private javax.swing.JLabel lblImage1;

	private javax.swing.JLabel lblImage2;

	private javax.swing.JLabel lblImage3;

	private javax.swing.JLabel lblImage4;

	// End of variables declaration

	public HandsPanel getHandsPanel() {
		return (HandsPanel) handsPanel;
	}

	/**
	 * Listeners must be added before Finalize or close to receive the enrolled fingers.
	 */
	public void addCadastraListener(VrIzBioCadastraListener l) {
		cListeners.add(l);
	}

	/**
	 * Called by the hands panel when a finger is chosen. If canCapture allows it, capture starts
	 * at slot 1 with the controls in capture mode and the method returns true. Otherwise it
	 * returns false.
	 */
	public boolean onAdd(HandsPanel hands, Finger finger) {
		if (canCapture(finger)) {
			this.capturingFinger = finger;
			rePaintFingers();
			// 1 means slot 1 is the next to be filled.
			currentTemplateNumber = 1;

			enableControls(true);
			updateFingerprintIndicator();
			return true;
		}
		return false;
	}

	/**
	 * Counts the fingers with at least one stored template; null and empty lists are not counted.
	 * The total is also printed to standard output.
	 */
	public int getFpCount() {
		int total = 0;
		for (Finger f : Finger.values()) {
			List<byte[]> l = fingerprints.get(f);
			if (l != null && l.size() > 0) {
				total++;
			}
		}
		System.out.println("getFpCount == " + total);
		return total;
	}

	/**
	 * Example: with qtdeCapFinger at 1 and nothing stored, 1 > 0 allows the capture. Once the
	 * first valid template is stored, the count is 1 and no other finger can start until that
	 * finger is cancelled or removed.
	 */
	private boolean canCapture(Finger finger) {
		if (capturableFinger.contains(finger) && qtdeCapFinger > getFpCount())
			return true;

		return false;
	}

	/**
	 * Asks for confirmation first. On yes, the finger's entry is removed outright, so it no longer
	 * counts toward qtdeCapFinger, and true is returned. Any other answer keeps the templates and
	 * returns false.
	 */
	public boolean onRemove(HandsPanel hands, Finger finger) {
		ResourceBundle bundle = ResourceBundle.getBundle("br/com/selvelin/izbio/gui/forms/CapturaDialog");
		int answer = JOptionPane.showConfirmDialog(hands, bundle.getString("remove.fingers.message"),
				bundle.getString("title"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		if (answer == JOptionPane.YES_OPTION) {
			fingerprints.remove(finger);
			return true;
		}
		return false;
	}

	// The main() method is used for testing.
	public static void main(String[] args) {
		// If setting the system look and feel fails, the default look and feel stays.
		try {
			javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
		} catch (Exception ex) {
		}
		// Builds the dialog on the event thread with a frame that is never shown as its parent.
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
				JFrame parent = new JFrame("As");
				parent.setIconImage(VrIzBio.getCyvofenIcon());
				// The dialog is modal, so setVisible blocks until the dialog is disposed.
				CapturaDialog cd = new CapturaDialog(parent, true);
				cd.setVisible(true);
			}
		});
	}

	/**
	 * Returns the list itself, so changes made through it affect canCapture.
	 */
	public List<Finger> getCapturableFinger() {
		return capturableFinger;
	}

	/**
	 * Keeps the caller's list as it is, so later changes to that list also change which fingers
	 * can be chosen.
	 */
	public void setCapturableFinger(List<Finger> capturableFinger) {
		this.capturableFinger = capturableFinger;
	}

	public Integer getQtdeCapFinger() {
		return qtdeCapFinger;
	}

	/**
	 * Compared against getFpCount in canCapture each time a finger is chosen.
	 */
	public void setQtdeCapFinger(Integer qtdeCapFinger) {
		this.qtdeCapFinger = qtdeCapFinger;
	}

}
