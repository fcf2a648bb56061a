package cyvofen.biometric.samples.matching;

import java.util.ArrayList;

import cyvofen.biometric.BiometricIdentification;
import cyvofen.biometric.BiometricTemplate;
import cyvofen.biometric.samples.capture.SynchronousCaptureSample;
import cyvofen.biometric.samples.util.LicenseHelper;

/**
 * Captures templates one at a time forever and, after each capture, prints the full match matrix
 * of all templates captured so far.
 */
public class IdentificationSample {
	public static void main(String[] args) throws InterruptedException {
			// Installer les informations de licence
	    LicenseHelper.installLicense();
		
			// On utilise une liste vide de templates
	    ArrayList<BiometricTemplate> listTemplates = new ArrayList<BiometricTemplate>();
	    while (true) {
				// Ajouter un nouveau template capturé
				BiometricTemplate template = new BiometricTemplate(SynchronousCaptureSample.staticCapture());
				// The list only grows, so each pass prints one more row and column than the last.
				listTemplates.add(template);
				// Tester la ressemblance de tous les templates
				for (BiometricTemplate scanningTemplate : listTemplates) {
					BiometricIdentification identification = scanningTemplate.identify();
					for (BiometricTemplate testingTemplate : listTemplates) {
						// Row order and column order both follow capture order, so the diagonal is
						// each template matched against itself.
						System.out.print(identification.match(testingTemplate) + "\t");
					}
					System.out.println();
				}
	    }
	}
	
}
