/*
 * Runs registration and then verification. cadastra gathers the templates of each registered
 * finger into one shared list. The registration dialog's onDispose hands that list to verifica,
 * and the verification dialog's onDispose ends the program.
 */
package br.com.selvelin.izbio.exemplo;

import br.com.selvelin.izbio.api.Finger;
import br.com.selvelin.izbio.gui.VrIzBio;
import br.com.selvelin.izbio.gui.listener.VrIzBioCadastraListener;
import br.com.selvelin.izbio.gui.listener.VrIzBioVerificaListener;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;

/**
 * Exemplo de programa que usa a biblioteca: cadastra um dedo, guarda os templates e depois
 * verifica uma impressão contra eles, imprimindo o que os listeners recebem.
 */
public class Exemplo {

	public static void main(String[] args) {
		// Starts on the event thread because both steps open Swing dialogs.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				cadastra();
			}
		});
	}

	private static void cadastra() {
		final List<byte[]> templates = new ArrayList<byte[]>();
		VrIzBio.cadastra(null, new VrIzBioCadastraListener() {
			public void onCadastroDedo(JDialog dialog, byte[][] fingerTemplates, int isotemplate, int width) {
				// The last int argument is used as an index into Finger.values(), so it must be
				// between 0 and values().length - 1.
				System.out.println("onCadastroDedo: " + fingerTemplates.length + " templates do dedo " + Finger.values()[width]);
				templates.addAll(Arrays.asList(fingerTemplates));
			}

			public void onCancelaCadastro(JDialog dialog) {
				System.out.println("onCancelaCadastro");
			}

			public void onDispose(JDialog dialog) {
				System.out.println("onDispose (cadastro)");
				// Closing or cancelling without a registered finger leaves the list empty, and
				// System.exit ends the run here, so verifica is never called with an empty list.
				if (templates.isEmpty()) {
					System.exit(0);
				}
				verifica(templates);
			}
		});
	}

	private static void verifica(List<byte[]> templates) {
		VrIzBio.verifica(null, new VrIzBioVerificaListener() {
			public void onVerificaSucesso(JDialog dialog, int score) {
				System.out.println("onVerificaSucesso: score " + score);
			}

			public void onCancelaVerifica(JDialog dialog) {
				System.out.println("onCancelaVerifica");
			}

			public void onDispose(JDialog dialog) {
				System.out.println("onDispose (verificação)");
				System.exit(0);
			}
		}, templates);
	}
}
