/*
 * Empty class whose annotation tells NativeLoader.loadLibraries which native library to extract
 * and load on Windows.
 */
package cyvofen.tupiloader;

@NativeClass({
  // Matches any architecture; copyToTemp defaults true, so the resource is extracted rather than
  // loaded by lib name.
  @NativeClass.Plataform(arch=".*", os="Windows", libraries={
      @NativeClass.Library(name="CyvofenCapture", 
               lib="veridiscapture", 
               resource="/bin/Windows/${ARCH}/CyvofenCapture.dll")
  }),
  @NativeClass.Plataform(arch="x86", os="Windows", libraries={
  })
})
public class Teste {

}
