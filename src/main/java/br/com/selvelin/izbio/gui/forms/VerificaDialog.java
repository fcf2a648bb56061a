/*
 * A modal Swing dialog that receives fingerprint captures from the biometric SDK, matches each one
 * against a caller-supplied list of stored templates and shows whether it is compatible. The
 * constructor registers one capture listener with the SDK. On a PLUG event the same listener is
 * also attached to the new scanner. Image captures are processed only while this dialog holds
 * keyboard focus. Registered listeners are told about a successful match, a cancel and the final
 * dispose. Every close path ends in disposeWindow, which unregisters the SDK listener before
 * disposing the window.
 */
package br.com.selvelin.izbio.gui.forms;

import br.com.selvelin.izbio.gui.VrIzBio;
import br.com.selvelin.izbio.gui.listener.VrIzBioVerificaListener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import cyvofen.biometric.BiometricException;
import cyvofen.biometric.BiometricImage;
import cyvofen.biometric.BiometricSDK;
import cyvofen.biometric.BiometricScanner;
import cyvofen.biometric.BiometricTemplate;
import cyvofen.biometric.CaptureEventListener;
import cyvofen.biometric.CaptureEventListener.CaptureEventType;

public class VerificaDialog extends JDialog {
	
	private static final long serialVersionUID = -968646338807337821L;
	
	/**
	 * Receivers of success, cancel and dispose notifications, kept in the order they were added.
	 * It is created in the constructor, so addVerificaListener works on any constructed dialog.
	 */
	List<VrIzBioVerificaListener> vListeners = null;

	/**
	 * A single instance is registered both with the SDK and with each plugged scanner, so removing
	 * it from the SDK in disposeWindow uses the same reference.
	 */
	CaptureEventListener cyvofenCapture;
	
	/**
	 * Raw template bytes compared against each capture. Each entry is wrapped in a new
	 * BiometricTemplate on every match.
	 */
	List<byte[]> templates;
	/**
	 * Score of the last match made. It starts at 0. With an empty templates list the loop never
	 * runs, so the previous capture's score is kept, and the continue button compares against that
	 * value.
	 */
	int currentScore;

	private JButton btnCancel;
    private JButton btnContinuar;
    private JCheckBox chkContinuarAuto;
    @SuppressWarnings("unused")
	private JCheckBox jCheckBox1;
    private JLabel lblCompativel;
    private JLabel lblImage;
    private JLabel lblTxtCompativel;
    private JPanel pnlControle;
    private JPanel pnlFingerprint;
    
    public VerificaDialog(Frame parent, boolean modal) throws BiometricException {
        super(parent, modal);
        initComponents();
        
        // Overwrites the "compatible" text that initComponents put in this label, so no verdict
        // shows before the first capture.
        lblTxtCompativel.setText("...");
        
        vListeners = new ArrayList<VrIzBioVerificaListener>();
        
        // The anonymous listener passes itself as the first argument, which lets the PLUG branch
        // register this same object on the newly plugged scanner.
        cyvofenCapture = new CaptureEventListener() {
			@Override
			public void onCaptureEvent(CaptureEventType type, BiometricScanner scanner, BiometricImage im) {
				processCaptureEvent(this, type, scanner, im);
			}
		};
		
		BiometricSDK.addCaptureEventListener(cyvofenCapture);
    }
    
    /**
     * Several windows can share the SDK listener list. Only the window that currently has keyboard
     * focus treats a capture as its own.
     */
    private boolean isWindowFocusOwner() {
    	Window wd = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
    	return (wd == this);
    }
    
	/**
	 * PLUG is handled before the focus check, so a scanner plugged in while another window is
	 * focused still gets this listener.
	 */
	protected void processCaptureEvent(CaptureEventListener listener, CaptureEventType type, BiometricScanner scanner, BiometricImage im) {
		if (type == CaptureEventType.PLUG) {
			scanner.addCaptureEventListener(listener);
		}
		
		if (isWindowFocusOwner()) {
			if (type == CaptureEventType.IMAGE_CAPTURED) {
				processFingerprint(im);
			}
		}
	}
	
	/**
	 * Shows the captured image, builds a template from it and matches it against the stored
	 * templates. For example, with a threshold of 40 and stored scores of 12 then 55, the loop
	 * stops on the second template with currentScore 55 and blue "compatible" text.
	 */
	protected void processFingerprint(BiometricImage fingerprintImage) {
		showImage(fingerprintImage);
		BiometricTemplate verifyTemplate = new BiometricTemplate(fingerprintImage);

		ResourceBundle bundle = ResourceBundle.getBundle("br/com/selvelin/izbio/gui/forms/VerificaDialog");
		
		// Stored templates are matched in turn until one reaches the threshold; when none does,
		// the last score is kept and "incompatible" shows. A null templates list throws here, so
		// setTemplates must be called before any capture arrives.
		for (byte[] template : templates) {
			currentScore = (new BiometricTemplate(template)).match(verifyTemplate);
			
			if (currentScore >= VrIzBio.getVerifyThreshold()) {
                lblTxtCompativel.setForeground(new Color(0, 0, 255));
                lblTxtCompativel.setText(bundle.getString("lblTxtCompativel.text.compativel"));
                break;
			} else {
				lblTxtCompativel.setForeground(Color.red);
                lblTxtCompativel.setText(bundle.getString("lblTxtCompativel.text.incompativel"));
			}
		}
		
		// Auto-continue is on by default. It only closes the dialog when the match reached the
		// threshold, because btnContinuarActionPerformed checks the score again. A failed capture
		// leaves the dialog open for another try.
		if (chkContinuarAuto.isSelected())
		{
			btnContinuarActionPerformed(null);
		}
	}
	
	/**
	 * The image is scaled to the label's current pixel size, so the shown fingerprint follows the
	 * size the layout gave lblImage.
	 */
	private void showImage(Image originalImage) {
		ImageIcon icon = new ImageIcon(originalImage.getScaledInstance(lblImage.getWidth(), lblImage.getHeight(),
			java.awt.Image.SCALE_DEFAULT));
		
		lblImage.setIcon(icon);
		
		lblImage.repaint();
	}
	
    private void initComponents() {

        jCheckBox1 = new JCheckBox();
        pnlFingerprint = new JPanel();
        lblImage = new JLabel();
        pnlControle = new JPanel();
        lblCompativel = new JLabel();
        lblTxtCompativel = new JLabel();
        btnContinuar = new JButton();
        btnCancel = new JButton();
        chkContinuarAuto = new JCheckBox();

        jCheckBox1.setText("Chk");

        // Closing goes through disposeWindow, so the SDK listener is removed and listeners get onDispose.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
			public void windowClosing(java.awt.event.WindowEvent evt) {
                disposeWindow();
            }
        });
        
		ResourceBundle bundle = ResourceBundle.getBundle("br/com/selvelin/izbio/gui/forms/VerificaDialog");
		setTitle(bundle.getString("dialog.title"));
        pnlFingerprint.setBorder(BorderFactory.createEtchedBorder());

        GroupLayout pnlFingerprintLayout = new GroupLayout(pnlFingerprint);
        pnlFingerprint.setLayout(pnlFingerprintLayout);
        pnlFingerprintLayout.setHorizontalGroup(
            pnlFingerprintLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlFingerprintLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblImage, GroupLayout.DEFAULT_SIZE, 104, Short.MAX_VALUE)
                .addContainerGap())
        );
        pnlFingerprintLayout.setVerticalGroup(
            pnlFingerprintLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlFingerprintLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblImage, GroupLayout.DEFAULT_SIZE, 126, Short.MAX_VALUE)
                .addContainerGap())
        );

        pnlControle.setBorder(BorderFactory.createTitledBorder(bundle.getString("pnlControle.borderTitle.text"))); // NOI18N
        // This preferred height of 110 matches the fixed 110 that the outer vertical group gives
        // pnlControle.
        pnlControle.setPreferredSize(new Dimension(226, 110));

        lblCompativel.setHorizontalAlignment(SwingConstants.RIGHT);
        lblCompativel.setText(bundle.getString("lblCompativel.text")); // NOI18N

        lblTxtCompativel.setText(bundle.getString("lblTxtCompativel.text.compativel")); // NOI18N

        btnContinuar.setText(bundle.getString("btnContinuar.text")); // NOI18N
        btnContinuar.setMaximumSize(new Dimension(90, 23));
        btnContinuar.setMinimumSize(new Dimension(90, 23));
        btnContinuar.setPreferredSize(new Dimension(90, 23));
        btnContinuar.addActionListener(new java.awt.event.ActionListener() {
            @Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnContinuarActionPerformed(evt);
            }
        });

        btnCancel.setText(bundle.getString("btnCancel.text")); // NOI18N
        btnCancel.setMaximumSize(new Dimension(90, 23));
        btnCancel.setMinimumSize(new Dimension(90, 23));
        btnCancel.setPreferredSize(new Dimension(90, 23));
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            @Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });

        // Auto-continue starts checked, so a passing capture closes the dialog without a button
        // press.
        chkContinuarAuto.setSelected(true);
        chkContinuarAuto.setText(bundle.getString("chkContinuarAuto.text")); // NOI18N
        chkContinuarAuto.setHorizontalTextPosition(SwingConstants.LEADING);
        chkContinuarAuto.addActionListener(new java.awt.event.ActionListener() {
            @Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
                chkContinuarAutoActionPerformed(evt);
            }
        });

        GroupLayout pnlControleLayout = new GroupLayout(pnlControle);
        pnlControle.setLayout(pnlControleLayout);
        pnlControleLayout.setHorizontalGroup(
            pnlControleLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlControleLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlControleLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(chkContinuarAuto)
                    .addGroup(pnlControleLayout.createSequentialGroup()
                        .addComponent(lblCompativel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(lblTxtCompativel, GroupLayout.DEFAULT_SIZE, 122, Short.MAX_VALUE))
                    .addGroup(pnlControleLayout.createSequentialGroup()
                        .addComponent(btnCancel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(btnContinuar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        pnlControleLayout.setVerticalGroup(
            pnlControleLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, pnlControleLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlControleLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblCompativel)
                    .addComponent(lblTxtCompativel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(chkContinuarAuto)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(pnlControleLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(btnCancel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnContinuar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(199, 199, 199))
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(pnlFingerprint, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGap(56, 56, 56))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(pnlControle, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addContainerGap()))
            )
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(pnlFingerprint, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pnlControle, GroupLayout.PREFERRED_SIZE, 110, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // pack sizes the dialog from the preferred sizes set above, including the 90x23 buttons
        // and the 226x110 control panel.
        pack();
    }

    /**
     * The evt argument is not read, which is why processFingerprint can pass null. Below the
     * threshold the button does nothing. At or above it, every listener gets onVerificaSucesso
     * with the score first, and then disposeWindow sends onDispose.
     */
    private void btnContinuarActionPerformed(java.awt.event.ActionEvent evt) {
    	if (currentScore >= VrIzBio.getVerifyThreshold()) {
    		Iterator<VrIzBioVerificaListener> i = vListeners.iterator();
    		
    		while (i.hasNext()) {
    			VrIzBioVerificaListener l = i.next();
    			l.onVerificaSucesso(this, currentScore);
    		}
        	
        	disposeWindow();
    	}

    }
    
    /**
     * The SDK listener is removed first, so a capture that arrives during the notifications below
     * is no longer delivered through the SDK registration.
     */
    private void disposeWindow() {
		BiometricSDK.removeCaptureEventListener(cyvofenCapture);
		
		if (vListeners != null) {
    		Iterator<VrIzBioVerificaListener> i = vListeners.iterator();
    		
    		while (i.hasNext()) {
    			VrIzBioVerificaListener l = i.next();
    			l.onDispose(this);
    		}
		}
    	dispose();
    }

    /**
     * The dialog is hidden before listeners run. Each listener therefore receives
     * onCancelaVerifica and then onDispose from disposeWindow.
     */
    private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {
    	setVisible(false);
    	
		if (vListeners != null) {
    		Iterator<VrIzBioVerificaListener> i = vListeners.iterator();
    		
    		while (i.hasNext()) {
    			VrIzBioVerificaListener l = i.next();
    			l.onCancelaVerifica(this);
    		}
		}
		
		disposeWindow();
    }

    private void chkContinuarAutoActionPerformed(java.awt.event.ActionEvent evt) {
    }

    /**
     * A standalone launcher that builds a throwaway owner frame and shows the dialog on the event
     * dispatch thread.
     */
    public static void main(String args[]) {

        try {
            // If the system look and feel cannot be set, the default Swing look and feel stays in
            // use.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {
            // Do nothing.
        }

        EventQueue.invokeLater(new Runnable() {
            @Override
			public void run() {
            	JFrame owner = new JFrame("As");
            	owner.setIconImage(VrIzBio.getCyvofenIcon());
            	new VerificaDialog(owner, true).setVisible(true);
            }
        });
    }
    
    /**
     * No duplicate check is made. A listener added twice is notified twice.
     */
    public void addVerificaListener(VrIzBioVerificaListener listener)
    {
    	vListeners.add(listener);
    }

	public List<byte[]> getTemplates() {
		return templates;
	}

	/**
	 * The list reference itself is stored, so the caller's later changes to it are seen by the
	 * next capture.
	 */
	public void setTemplates(List<byte[]> templates) {
		this.templates = templates;
	}
}
