/*
 * Checks NativeLoader on a Linux machine: the OS name it reports, and the architecture it reports,
 * with amd64 expected as x86_64 and other values unchanged. It also checks that loading the
 * libraries for cyvofen.biometric.Native gives a folder that holds the biometric shared library.
 */
package cyvofen.tupiloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class NativeLoaderTest {

    @Test
    void mapsThisMachineAndLoadsTheLibraryFromTheClasspath() throws Exception {
        assertEquals("Linux", NativeLoader.getCurrentOS());
        String arch = System.getProperty("os.arch").equals("amd64") ? "x86_64" : System.getProperty("os.arch");
        assertEquals(arch, NativeLoader.getCurrentArch());

        File folder = NativeLoader.loadLibraries(Class.forName("cyvofen.biometric.Native"));
        assertTrue(new File(folder, "libveridisbiometric.so").isFile(), String.valueOf(folder));
    }
}
