/*
 * Callbacks a JDialog sends to its listener: a success carrying an int score, a cancel, and a
 * dispose.
 */
package br.com.selvelin.izbio.gui.listener;

import javax.swing.JDialog;

public interface VrIzBioVerificaListener {

	public void onVerificaSucesso( JDialog dialog, int score );

	public void onCancelaVerifica( JDialog dialog );

	public void onDispose( JDialog dialog );

}
