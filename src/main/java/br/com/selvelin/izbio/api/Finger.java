package br.com.selvelin.izbio.api;

/**
 * Finger Index
 * Enum with values <code>PolegarDireito, IndicadorDireito, MedioDireito, AnelarDireito, MinimoDireito, PolegarEsquerdo, IndicadorEsquerdo,
 * MedioEsquerdo, AnelarEsquerdo, MinimoEsquerdo</code>.
 *
 */
public enum Finger {
	/**
	 * Declaration order fixes each constant's ordinal, so reordering changes ordinal() and
	 * values() results for callers.
	 */
	PolegarDireito, IndicadorDireito, MedioDireito, AnelarDireito, MinimoDireito,
	PolegarEsquerdo, IndicadorEsquerdo, MedioEsquerdo, AnelarEsquerdo, MinimoEsquerdo;
	
}
