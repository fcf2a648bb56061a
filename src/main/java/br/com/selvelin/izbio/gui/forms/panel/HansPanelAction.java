package br.com.selvelin.izbio.gui.forms.panel;

import br.com.selvelin.izbio.api.Finger;

@SuppressWarnings("javadoc")
public interface HansPanelAction {
	/**
	 * Do action if click was during reading/authenticating mode.
	 * The finger is added if the result of this method is true.
	 * 
	 * @return true to add the finger, or false otherwise.
	 */
	boolean onAdd(final HandsPanel panel, final Finger finger);
	
	/**
	 * Do action if click was during reading/authenticating mode.
	 * 
	 * @return true to remove the finger, or false otherwise.
	 */
	boolean onRemove(final HandsPanel panel, final Finger finger);
	
}
