/*
 * Checks two cases for JAnimatedLabel. Starting the animation on a label that was never shown must
 * raise no errors on other threads. Starting it again after a run that had no frames must not
 * throw.
 */
package br.com.selvelin.izbio.gui.utils;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/**
 * A animação das posições do cadastro, antes de o diálogo aparecer e depois de parar sem quadros.
 */
class JAnimatedLabelTest {

	private static List<BufferedImage> quadros() {
		return Arrays.asList(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB));
	}

	@Test
	void animacaoIniciadaAntesDeOLabelAparecerNaoFalha() throws Exception {
		List<Throwable> erros = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler anterior = Thread.getDefaultUncaughtExceptionHandler();
		// Errors thrown on the animation's threads would not reach JUnit, so the default handler
		// collects them. The previous handler is restored in finally, even when the test fails.
		Thread.setDefaultUncaughtExceptionHandler((thread, erro) -> erros.add(erro));
		try {
			JAnimatedLabel label = new JAnimatedLabel(quadros());
			label.startAnimation();
			Thread.sleep(500);
			label.stopAnimation();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(anterior);
		}
		assertEquals(Collections.emptyList(), erros);
	}

	@Test
	void recomecaDepoisDeTerminarSemQuadros() throws Exception {
		// Built without frames, so the first run has nothing to show; frames are supplied only
		// after 200 ms.
		JAnimatedLabel label = new JAnimatedLabel();
		label.startAnimation();
		Thread.sleep(200);
		label.setImages(quadros(), null);
		assertDoesNotThrow(label::startAnimation);
		label.stopAnimation();
	}
}
