/*
 * Shows a window with two capture panels side by side and a result label below them. Each panel's
 * Capture button opens a capture dialog, shows the returned image and a template built from it,
 * and keeps that template. Once both panels hold a template, the first panel's template is matched
 * against the second's and the label shows the score, red below the threshold and green otherwise.
 * Both buttons stay disabled until the license is installed after the window becomes visible.
 */
package cyvofen.biometric.samples.matching;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import cyvofen.biometric.BiometricImage;
import cyvofen.biometric.BiometricTemplate;
import cyvofen.biometric.JBiometricPanel;
import cyvofen.biometric.samples.capture.CaptureDialogSample;
import cyvofen.biometric.samples.util.LicenseHelper;

public class MatchingSample extends JFrame {
	private static final long serialVersionUID = -8789643203463750401L;
	/**
	 * Scores below 40 show as no match and 40 or more as a match; for example, 39 shows red
	 * "Didn't match (Score=39)" and 40 shows green.
	 */
	public static final int MATCHING_THRESHOLD = 40;

    SubImagePanel image1 = new SubImagePanel();
    SubImagePanel image2 = new SubImagePanel();
    JLabel matchingResult = new JLabel(" ", SwingConstants.CENTER);

    class SubImagePanel extends JPanel {
			private static final long serialVersionUID = 1352327744439560733L;
			JBiometricPanel imagePanel = new JBiometricPanel();
        JButton btnCapture = new JButton("Capture");
        BiometricImage biometricImage = null;
        /**
         * Stays null until this panel's first completed capture, so no comparison runs until both
         * sides have captured.
         */
        BiometricTemplate template = null;
        
        public SubImagePanel() {
						// Construire le panel et ajouter son action de capture
            this.setLayout(new BorderLayout());
            this.add(imagePanel, BorderLayout.CENTER);
            this.add(btnCapture, BorderLayout.SOUTH);
            btnCapture.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
										// Effectuer une capture
                    BiometricImage image = CaptureDialogSample.showCaptureDialog(btnCapture);
                    
										// Si la capture a été annulée
                    if (image == null)
                    	return;
                    
										// Sinon, affecter l'image et le template au panneau d'affichage
                    imagePanel.setImage((SubImagePanel.this.biometricImage = image));
                    // Replaces any earlier template, so recapturing either side compares the two
                    // latest captures.
                    SubImagePanel.this.template = new BiometricTemplate(SubImagePanel.this.biometricImage);
                    try {
                        // Any exception from displaying the template is ignored; the template is
                        // still kept and used for matching below.
                        imagePanel.setTemplate(SubImagePanel.this.template);
                    } catch (Exception ex) {
                    	// Erreur ignorée
                    }
                    
										// Comparer les deux templates
                    if (MatchingSample.this.image1.template != null && MatchingSample.this.image2.template != null) {
                    	// Whichever button was pressed, the score always comes from image1's
                    	// template matched against image2's.
                    	int score = MatchingSample.this.image1.template.match(MatchingSample.this.image2.template);
					MatchingSample.this.matchingResult.setText("Matching Score = " + score + ". ");
					if (score < MATCHING_THRESHOLD) {
                    		MatchingSample.this.matchingResult.setText("Didn't match (Score=" + score + ")");
                    		MatchingSample.this.matchingResult.setForeground(Color.RED);
                    	} else {
                    		MatchingSample.this.matchingResult.setText("Matched (Score=" + score + ")");
                    		MatchingSample.this.matchingResult.setForeground(Color.GREEN); 
                    	}
                    }
                }
            });
        }
        
        /**
         * Enabling or disabling a panel only toggles its Capture button, so the image area is
         * unaffected.
         */
        @Override
        public void setEnabled(boolean enabled) {
        	btnCapture.setEnabled(enabled);
        }
    }
    
    public MatchingSample() {
        super("Matching Sample");
        
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        this.getContentPane().setLayout(new BorderLayout());
        
        JPanel panel = new JPanel();
        panel.setLayout(new GridLayout(1, 0));
        panel.add(image1);
        // Disabled so no capture can start before the license is installed below.
        image1.setEnabled(false);
        panel.add(image2);
        image2.setEnabled(false);
        this.getContentPane().add(panel, BorderLayout.CENTER);
        matchingResult.setFont(new Font(matchingResult.getFont().getName(), Font.BOLD, 20));
        this.getContentPane().add(matchingResult, BorderLayout.SOUTH);
        
        
        this.setPreferredSize(new Dimension(500, 400));
        this.pack();
        this.setVisible(true);
        
        // Runs only after the window is shown, and receives the frame; the buttons are enabled
        // only once this call returns.
        LicenseHelper.installLicense(this);
        image1.setEnabled(true);
        image2.setEnabled(true);
    }

    public static void main(String[] args) {
        new MatchingSample();
    }
}
