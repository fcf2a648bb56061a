package cyvofen.tupiloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Load libraries informed by {@link NativeClass} annotation
 * 
 * By this class, do not tries to exception treatment, to avoid incorrect
 * behaviour. If error happens to load library, the exception is propagated to
 * caller!
 * 
 */
public class NativeLoader {

	// Nomes (mais "amigaveis") para os identificados
	static Map<String, Set<String>> os = new TreeMap<String, Set<String>>();
	// Nomes (mais "amigaveis") para arquiteturas identificadas
	static Map<String, Set<String>> arch = new TreeMap<String, Set<String>>();

	static {

		// Lê todos os pares OS->Mascara
		readList(os, NativeLoader.class.getResourceAsStream("OS_list"));
		// Both the package-relative and the root OS_list are read into the same map, so masks from
		// either file add to one set per friendly name and neither source replaces the other.
		readList(os, NativeLoader.class.getResourceAsStream("/OS_list"));

		// Lê todos os pares ARCH->Mascara
		readList(arch, NativeLoader.class.getResourceAsStream("ARCH_list"));
		// The same merge applies to ARCH_list: a name defined in both files gets the union of
		// their masks.
		readList(arch, NativeLoader.class.getResourceAsStream("/ARCH_list"));

	}

	/**
	 * Lê uma lista de "nome(amigavel)=mascara;mascara;mascara" para o map
	 * 
	 * @param into
	 *            Mapeamento nomes -> mascaras
	 * @param i
	 *            Fonte de onde será obtida a lista
	 */
	private static void readList(Map<String, Set<String>> into, InputStream i) {
		// A missing list yields a null stream, and load then throws; the catch below swallows it,
		// so a missing file only leaves the map unchanged.
		try {
			Properties p = new Properties();
			p.load(i);
			i.close();

			for (Map.Entry<Object, Object> entry : p.entrySet()) {
				String key = entry.getKey().toString();

				// A value like "x86; i386;;" splits into "x86", "i386" and empties; trimming and
				// the length check below keep only the two masks.
				String masks[] = entry.getValue().toString().split(";");

				Set<String> list = into.get(key);
				if (list == null) {
					into.put(key, list = new TreeSet<String>());
				}

				for (String mask : masks) {
					mask = mask.trim();
					if (mask.length() > 0) {
						list.add(mask);
					}
				}
			}
		} catch (Exception ex) {
			//ignora arquivo indisponivel
		}
	}

	/**
	 * Procura por um valor da origem em uma lista
	 * 
	 * @param value
	 *            Valor a ser procurado
	 * @param map
	 *            Mapeamento nomes -> mascaras
	 * @return Nome ou null
	 */
	private static String find(String value, Map<String, Set<String>> map) {
		// Masks are matched against the lowercased property, so they must be written in lowercase
		// to match; an invalid regex ends the search and gives null.
		value = value.toLowerCase();
		try {
			for (Map.Entry<String, Set<String>> entry : map.entrySet()) {
				for (String masc : entry.getValue()) {
					// The map is a TreeMap, so when several friendly names match, the
					// alphabetically first key wins.
					if (value.matches(masc)) {
						return entry.getKey();
					}
				}
			}
		} catch (Exception ex) {
			//ignora erro
		}
		return null;
	}

	/**
	 * @return A arquitetura do sistema operacional
	 */
	public static String getCurrentArch() {
		return find(System.getProperty("os.arch"), arch);
	}

	/**
	 * @return O nome do sistema operacional
	 */
	public static String getCurrentOS() {
		return find(System.getProperty("os.name"), os);
	}

	/**
	 * Carrega bibliotecas para uma classe segundo suas anotações
	 * 
	 * @param clazz
	 *            Classe com anotações
	 * @return Caminho para bibliotecas temporárias
	 */
	public static File loadLibraries(Class<?> clazz) {

		// Log que descarta tudo o que for escrito
		final PrintStream log = new PrintStream(new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				// NOP
			}
		});

		// Se as informações do SO e hardware não estiverem disponiveis, usa
		// defaults
		String arch = getCurrentArch();
		String os = getCurrentOS();
		// With no known arch or OS, "" is used; it still matches a ".*" pattern but no fixed name.
		if (arch == null) {
			arch = "";
		}
		if (os == null) {
			os = "";
		}

		// Informações da classe
		NativeClass annotation = clazz.getAnnotation(NativeClass.class);

		File tempDir = null;

		// Buffer para cópia de bibliotecas
		byte[] copyBuffer = null;

		////////////////////////////////////
		//// PASSA POR CADA COMBINAÇÃO ////
		//// DE ARQUITETURA E OS QUE  ////
		//// CORRESPONDA              ////
		////////////////////////////////////
		for (NativeClass.Plataform p : annotation.value()) {

			// Se SO e Hardware estiverem dentro do informado, vai adiante
			if (arch.matches(p.arch()) && os.matches(p.os())) {
				log.println("Carregando Arquitetura " + p.os() + "/" + p.arch());

				// Carrega todas as bibliotecas
				for (NativeClass.Library l : p.libraries()) {
					log.println("\tCarregando Biblioteca " + l.name());
					boolean loaded = false;
					Throwable cause = null;

					/////////////////////////////////////////
					//// PRIMEIRO TENTA CARREGAR USANDO  ////
					//// SYSTEM.LOADLIBRARY              ////
					/////////////////////////////////////////
					if (l.loadLibrary() && !l.copyToTemp() && !loaded && l.lib().length() > 0) {
						try {
							log.println("\t\tTentando System.loadLibrary(\"" + l.lib() + "\")");
							System.loadLibrary(l.lib());
							log.println("\t\tSystem.loadLibrary(\"" + l.lib() + "\") OK");
							loaded = true;
						} catch (Throwable ex) {
							log.println("\t\tSystem.loadLibrary(\"" + l.lib() + "\") falhou: " + ex);
							if (cause == null) {
								// Only the first failure is kept, so the final error reports the
								// earliest cause.
								cause = ex;
							}
						}
					}

					/////////////////////////////////////////
					//// SE FALHOU, TENTA LOCALIZAR UM   ////
					//// RECURSO QUE CORRESPONDA AO NOME ////
					//// MOLDADO                         ////
					/////////////////////////////////////////

					if (!loaded && l.resource().length() > 0) {
						try {

							/////////////////////////////////////////
							//// PRIMEIRO APLICA AS CONDIÇÕES    ////
							//// ${ARCH} E ${OS} NO NOME DO      ////
							//// RECURSO                         ////
							/////////////////////////////////////////
							String resource = l.resource() //
									.replaceAll("\\$\\{OS\\}", os) //
									.replaceAll("\\$\\{ARCH\\}", arch);

							log.println("Tentando Resource " + resource);

							////////////////////////////////////
							//// TENTA LOCALIZAR O RECURSO  ////
							//// EM ALGUMA LOCALIZAÇÃO      ////
							//// VALIDA                     ////
							////////////////////////////////////
							InputStream fileIn = null;

							// Tenta buscar pelo mesmo pacote da classe
							if (fileIn == null) {
								try {
									fileIn = clazz.getResourceAsStream(resource);
								} catch (Throwable ex) {
									ex.printStackTrace(log);
								}
								log.println("Resource " + resource + ": " + fileIn);
							}

							// Tenta buscar pela raiz
							if (fileIn == null) {
								try {
									fileIn = clazz.getResourceAsStream("/" + resource);
								} catch (Throwable ex) {
									ex.printStackTrace(log);
								}
								log.println("Resource /" + resource + ": " + fileIn);
							}

							// Tenta o WorkDIr
							if (fileIn == null) {
								File f = new File(resource);
								try {
									fileIn = new FileInputStream(f);
								} catch (Throwable ex) {
									ex.printStackTrace(log);
								}
								log.println("Resource " + f.getAbsolutePath() + ": " + fileIn);
							}

							// Aplica mensagem de erro caso não funcione
							if (fileIn == null) {
								throw new UnsatisfiedLinkError("Can't find resource " + l.resource());
							}

							// One temp directory per call is shared by all libraries: the temp
							// file is created only to reserve a unique name, then replaced by a
							// directory.
							if (tempDir == null) {
								tempDir = File.createTempFile(clazz.getSimpleName(), "NativeLibraries");
								tempDir.delete();
								tempDir.mkdirs();

								log.println("Extraindo bibliotecas em " + tempDir.getCanonicalPath());
							}

							// Arquivo temporário onde a biblioteca será
							// extraida
							File libFile = new File(tempDir, new File(l.resource()).getName());
							OutputStream fileOut = new FileOutputStream(libFile);

							// Cria um buffer para copia
							if (copyBuffer == null) {
								// 1024 << 2 is a 4096-byte buffer, reused for every library in
								// this call.
								copyBuffer = new byte[1024 << 2];
							}

							// Copia a biblioteca
							int n;
							while ((n = fileIn.read(copyBuffer)) >= 0) {
								fileOut.write(copyBuffer, 0, n);
							}
							// Fecha manipuladores de arquivo
							fileIn.close();
							fileOut.close();

							// Carrega a biblioteca do diretório temporario,
							// caso especificado
							if (l.loadLibrary()) {
								System.load(libFile.getAbsolutePath());

								log.println("\t\tSystem.load(\"" + libFile.getAbsolutePath() + "\")");
							}

							// Reached also when loadLibrary is false, so an extract-only resource
							// counts as done after copying.
							loaded = true;

						} catch (Throwable ex) {
							ex.printStackTrace(log);
							if (cause == null) {
								cause = ex;
							}
						}
					}

					///////////////////////////////////
					//// DEFINE O ERRO NECESSÁRIO  ////
					//// CASO NÃO DÊ PARA CARREGAR ////
					//// A BIBLIOTECA              ////
					///////////////////////////////////
					if (l.loadLibrary() && !loaded) {
						throw new RuntimeException("Can't load shared library for " + l.name() + " on " + os + "/" + arch, cause);
					}
				}
			}
		}
		// Null when nothing was extracted.
		return tempDir;
	}
}
