/*
 * Callbacks a JDialog sends to its listener: one carrying templates and two ints, one for cancel,
 * one for dispose.
 */
package br.com.selvelin.izbio.gui.listener;

import javax.swing.JDialog;

public interface VrIzBioCadastraListener {

	public void onCadastroDedo( JDialog dialog, byte[][] templates, int isotemplate, int width );

	public void onCancelaCadastro( JDialog dialog );

	public void onDispose( JDialog dialog );

}
