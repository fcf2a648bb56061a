/*
 * Drives the registration and verification dialogs the way a calling program would, feeding prints
 * through the testsupport Scanner and watching listener calls, prompts and labels. The tests
 * expect images whose names begin with a to come from one finger and b1 from another: a later a
 * image must match earlier ones, and b1 must be refused. The license prompts are recorded once
 * before any test. Each test opens its own dialog on the event thread and waits with Ui.waitFor
 * for it to react before asserting.
 */
package br.com.selvelin.izbio.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.selvelin.izbio.api.Finger;
import br.com.selvelin.izbio.gui.forms.CapturaDialog;
import br.com.selvelin.izbio.gui.forms.VerificaDialog;
import br.com.selvelin.izbio.gui.listener.VrIzBioCadastraListener;
import br.com.selvelin.izbio.gui.listener.VrIzBioVerificaListener;
import br.com.selvelin.izbio.gui.utils.JAnimatedLabel;

import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cyvofen.biometric.BiometricSDK;
import cyvofen.biometric.BiometricTemplate;
import testsupport.Scanner;
import testsupport.Ui;
import testsupport.Ui.Prompt;

/**
 * As um programa que usa a biblioteca: cadastra e verifica com o leitor de pasta.
 */
class VrIzBioTest {

	/**
	 * Expected prompt and button texts come from these bundles. The only exceptions are the
	 * license input text and the exit warning, which are written inline.
	 */
	private static final ResourceBundle vrIzBio = ResourceBundle.getBundle("br/com/selvelin/izbio/gui/VrIzBio");
	private static final ResourceBundle captura = ResourceBundle.getBundle("br/com/selvelin/izbio/gui/forms/CapturaDialog");
	private static final ResourceBundle verifica = ResourceBundle.getBundle("br/com/selvelin/izbio/gui/forms/VerificaDialog");

	/**
	 * Holds the prompts shown during the first library use; primeiroUso fills it once and
	 * semLicencaPedeCincoVezesEAvisa checks it.
	 */
	private static List<Prompt> licenca;

	/** O que cada listener recebe, na ordem. */
	static class Ouvinte implements VrIzBioCadastraListener, VrIzBioVerificaListener {
		/**
		 * Synchronized because the dialogs call the listener on the event thread while the test
		 * thread reads the list in waitFor and in assertions.
		 */
		final List<String> chamadas = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * Only the values from the most recent call of each callback are kept.
		 */
		byte[][] templates;
		int dedo;
		int score;

		public void onCadastroDedo(JDialog dialog, byte[][] templates, int isotemplate, int width) {
			chamadas.add("onCadastroDedo");
			this.templates = templates;
			this.dedo = width;
		}

		public void onCancelaCadastro(JDialog dialog) {
			chamadas.add("onCancelaCadastro");
		}

		public void onVerificaSucesso(JDialog dialog, int score) {
			chamadas.add("onVerificaSucesso");
			this.score = score;
		}

		public void onCancelaVerifica(JDialog dialog) {
			chamadas.add("onCancelaVerifica");
		}

		public void onDispose(JDialog dialog) {
			chamadas.add("onDispose");
		}

		/**
		 * Blocks the test thread until onDispose is recorded; each test compares the recorded
		 * calls only after this point.
		 */
		void esperaDispose() {
			Ui.waitFor(() -> chamadas.contains("onDispose"), "onDispose");
		}
	}

	@BeforeAll
	static void primeiroUso() {
		// Prompts from before this index are left out, so only those shown during the first
		// getVerifyThreshold call on the event thread are kept.
		int antes = Ui.prompts().size();
		Ui.onEdt(VrIzBio::getVerifyThreshold);
		licenca = Ui.prompts().subList(antes, Ui.prompts().size());
	}

	@Test
	void semLicencaPedeCincoVezesEAvisa() {
		List<Prompt> esperado = new ArrayList<Prompt>();
		// Counts down from 5, so the input text names 5, 4, 3, 2 and then 1 remaining attempts,
		// each followed by the invalid-license error. The warning comes once at the end, and
		// afterwards no license is installed.
		for (int resta = 5; resta > 0; resta--) {
			esperado.add(new Prompt("input", "Código da Licença. Resta(m) " + resta + " tentativa(s)"));
			esperado.add(new Prompt("error", vrIzBio.getString("veridiscapture.license.invalid")));
		}
		esperado.add(new Prompt("warning", vrIzBio.getString("veridiscapture.notlicensed.message")));
		assertEquals(esperado, licenca);
		assertNull(BiometricSDK.getLicense());
	}

	@Test
	void cadastraEntregaOsQuatroTemplatesDoDedo() throws Exception {
		Ouvinte ouvinte = new Ouvinte();
		CapturaDialog dialog = abreCadastro(ouvinte);
		clicaDedo(dialog, Finger.IndicadorDireito);
		cadastraQuatro(dialog);

		// After four prints of the right index finger, finalizing must produce exactly one
		// onCadastroDedo, carrying four templates and that finger's ordinal, followed by
		// onDispose.
		finalizar(dialog);
		ouvinte.esperaDispose();
		assertEquals(Arrays.asList("onCadastroDedo", "onDispose"), ouvinte.chamadas);
		assertEquals(4, ouvinte.templates.length);
		assertEquals(Finger.IndicadorDireito.ordinal(), ouvinte.dedo);
		assertTrue(new BiometricTemplate(ouvinte.templates[3]).match(new BiometricTemplate(ouvinte.templates[0])) >= 40);
	}

	@Test
	void impressaoDeOutroDedoERecusadaESaidaEsperaOCancelamento() throws Exception {
		Ouvinte ouvinte = new Ouvinte();
		CapturaDialog dialog = abreCadastro(ouvinte);
		clicaDedo(dialog, Finger.PolegarDireito);
		coloca(dialog, "a1", 1);
		// A b image placed after an a image for the same finger is refused with the validity
		// message.
		Scanner.place("b1");
		Ui.waitPrompt(captura.getString("add.checkvalidity.false.message"));
		// the same slot is tried again, a moment after the message closes (until its capture
		// thread goes on, a finger placed is dropped)
		Thread.sleep(500);
		coloca(dialog, "a2", 2);

		// Closing the window while a registration is in progress is refused with a warning, and
		// the dialog stays up.
		Ui.onEdt(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
		Ui.waitPrompt("Cancele o registro antes de sair.");
		assertTrue(dialog.isShowing());

		// Cancelling drops the partial registration, so finalizing yields onDispose alone, with
		// neither onCadastroDedo nor onCancelaCadastro.
		Ui.onEdt(() -> Ui.button(dialog, captura.getString("btnCancel.text")).doClick());
		finalizar(dialog);
		ouvinte.esperaDispose();
		assertEquals(Arrays.asList("onDispose"), ouvinte.chamadas);
	}

	@Test
	void dedoCadastradoERemovidoAposConfirmacao() throws Exception {
		Ouvinte ouvinte = new Ouvinte();
		CapturaDialog dialog = abreCadastro(ouvinte);
		clicaDedo(dialog, Finger.MedioDireito);
		cadastraQuatro(dialog);

		// Clicking a registered finger again asks to remove it. After that confirmation the test
		// expects no finger to hand over, so only onDispose follows.
		clicaDedo(dialog, Finger.MedioDireito);
		Ui.waitPrompt(captura.getString("remove.fingers.message"));
		finalizar(dialog);
		ouvinte.esperaDispose();
		assertEquals(Arrays.asList("onDispose"), ouvinte.chamadas);
	}

	@Test
	void verificaMostraIncompativelEChamaSucessoComOMesmoDedo() throws Exception {
		// Each template is captured through the scanner before the dialog opens.
		List<byte[]> templates = Arrays.asList(template("a1"), template("a2"), template("a3"), template("a4"));
		Ouvinte ouvinte = new Ouvinte();
		VerificaDialog dialog = abreVerificacao(ouvinte, templates);

		// A non-matching print only changes a label to the incompatible text. The listener must
		// receive nothing and the dialog must stay open.
		Scanner.place("b1");
		String incompativel = verifica.getString("lblTxtCompativel.text.incompativel");
		Ui.waitFor(() -> Ui.find(dialog, JLabel.class, l -> incompativel.equals(l.getText())) != null, incompativel);
		assertEquals(Arrays.asList(), ouvinte.chamadas);

		// The fifth a image matches, giving success and then dispose, with a score at or above the
		// library's verify threshold.
		Scanner.place("a5");
		ouvinte.esperaDispose();
		assertEquals(Arrays.asList("onVerificaSucesso", "onDispose"), ouvinte.chamadas);
		assertTrue(ouvinte.score >= VrIzBio.getVerifyThreshold());
	}

	@Test
	void verificaAceitaTemplateQueNaoEOUltimoDaLista() throws Exception {
		// The matching template comes first and b1 last, so success shows that templates other
		// than the last one are compared.
		List<byte[]> templates = Arrays.asList(template("a1"), template("b1"));
		Ouvinte ouvinte = new Ouvinte();
		abreVerificacao(ouvinte, templates);

		Scanner.place("a2");
		ouvinte.esperaDispose();
		assertEquals(Arrays.asList("onVerificaSucesso", "onDispose"), ouvinte.chamadas);
	}

	@Test
	void cancelarVerificacao() throws Exception {
		Ouvinte ouvinte = new Ouvinte();
		VerificaDialog dialog = abreVerificacao(ouvinte, Arrays.asList(template("a1")));

		// No waitFor follows: both callbacks and the disposal are expected to be done by the time
		// the click on the event thread returns.
		Ui.onEdt(() -> Ui.button(dialog, verifica.getString("btnCancel.text")).doClick());
		assertEquals(Arrays.asList("onCancelaVerifica", "onDispose"), ouvinte.chamadas);
		assertFalse(dialog.isDisplayable());
	}

	@Test
	void fecharAJanelaDaVerificacaoAvisaODispose() throws Exception {
		Ouvinte ouvinte = new Ouvinte();
		VerificaDialog dialog = abreVerificacao(ouvinte, Arrays.asList(template("a1")));

		// Closing the window, unlike pressing Cancel, reports only onDispose.
		Ui.onEdt(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
		assertEquals(Arrays.asList("onDispose"), ouvinte.chamadas);
		assertFalse(dialog.isDisplayable());
	}

	private static CapturaDialog abreCadastro(Ouvinte ouvinte) {
		// invokeLater queues cadastra on the event thread and returns at once, leaving the test
		// thread free to find and focus the dialog with Ui.window.
		EventQueue.invokeLater(() -> VrIzBio.cadastra(null, ouvinte));
		CapturaDialog dialog = Ui.window(CapturaDialog.class);
		Ui.focus(dialog);
		return dialog;
	}

	private static VerificaDialog abreVerificacao(Ouvinte ouvinte, List<byte[]> templates) {
		EventQueue.invokeLater(() -> VrIzBio.verifica(null, ouvinte, templates));
		VerificaDialog dialog = Ui.window(VerificaDialog.class);
		Ui.focus(dialog);
		return dialog;
	}

	private static void clicaDedo(CapturaDialog dialog, Finger dedo) {
		Point ponto = dialog.getHandsPanel().getPartPosition(dedo);
		// Clicks 7 pixels right of and below the point that getPartPosition gives for the finger.
		Ui.click(dialog.getHandsPanel(), ponto.x + 7, ponto.y + 7);
	}

	/** Coloca a1 a a4: o dedo fica cadastrado e Finalizar volta a valer. */
	private static void cadastraQuatro(CapturaDialog dialog) throws Exception {
		coloca(dialog, "a1", 1);
		coloca(dialog, "a2", 2);
		coloca(dialog, "a3", 3);
		// The fourth print is not checked by count; its completion is seen through the Finalize
		// button becoming enabled.
		Scanner.place("a4");
		Ui.waitFor(() -> Ui.button(dialog, captura.getString("btnFinalize.text")).isEnabled(), "o quarto template");
	}

	/** Coloca a impressão, com o diálogo em foco, e espera que ela ocupe a posição dada. */
	private static void coloca(CapturaDialog dialog, String imagem, int posicao) throws Exception {
		Ui.focus(dialog);
		Scanner.place(imagem);
		// The count must reach exactly posicao: the first print of a finger expects 1, the second
		// 2, and so on.
		Ui.waitFor(() -> capturadas(dialog) == posicao, "a impressão " + posicao);
	}

	/** As posições que mostram uma impressão capturada (as demais mostram o ícone). */
	private static int capturadas(CapturaDialog dialog) {
		int total = 0;
		for (JAnimatedLabel label : Ui.all(dialog, JAnimatedLabel.class)) {
			// Adds 1 for each label whose icon image is not a BufferedImage. Every
			// JAnimatedLabel's icon must be an ImageIcon, or the cast fails.
			total += ((ImageIcon) label.getIcon()).getImage() instanceof BufferedImage ? 0 : 1;
		}
		return total;
	}

	private static void finalizar(CapturaDialog dialog) {
		Ui.onEdt(() -> Ui.button(dialog, captura.getString("btnFinalize.text")).doClick());
	}

	private static byte[] template(String imagem) throws Exception {
		Scanner.place(imagem);
		// The image is taken by a synchronous capture right after Scanner.place, so that capture
		// must pick up this placement.
		return new BiometricTemplate(BiometricSDK.synchronousCapture()).getData();
	}
}
