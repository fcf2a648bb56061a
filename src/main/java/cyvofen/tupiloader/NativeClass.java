package cyvofen.tupiloader;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use this annotation on your class to load a shared library.
 * 
 * For example:
 * 
 * <pre>
@NativeClass({
  @Plataform(arch=&quot;.*&quot;, os=&quot;Windows&quot;, libraries={
      @Library(name=&quot;CyvofenCapture&quot;,
               lib=&quot;veridiscapture&quot;,
               resource=&quot;/bin/Windows/${ARCH}/CyvofenCapture.dll&quot;)
  }),
  @Plataform(arch=&quot;x86&quot;, os=&quot;Windows&quot;, libraries={
  })
})
public class Teste {

}
  </pre>
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NativeClass {

	/**
	 * Defines a plataform. Can contain fixed strings, or regular expressions.
	 */
	public @interface Plataform {

		/**
		 * @return A regular expression with OS (windows/linux/macos/etc)
		 */
		String os() default ".*";

		/**
		 * @return A regular expression with ARCH (x86/x64/etc)
		 */
		String arch() default ".*";

		/**
		 * @return A list of shared libraries to be loaded/extracted
		 */
		Library[] libraries() default {};
	}

	/**
	 * Defines a library from a resource or/and shared library name
	 */
	public @interface Library {

		/**
		 * @return The name of this library, used on errors
		 */
		String name() default "Unknown library";

		/**
		 * Name of shared library to be loaded on
		 * {@link System#loadLibrary(java.lang.String)}
		 * 
		 * @return Name of its
		 */
		String lib() default "";

		/**
		 * Name of the resource to be copied to a temp file (and loaded if
		 * {@link Library#loadLibrary()} is true)
		 * 
		 * @return A resource to be loaded
		 */
		String resource() default "";

		/**
		 * If true, this library will be linked with
		 * {@link System#loadLibrary(java.lang.String)} or
		 * {@link System#load(java.lang.String)}
		 * 
		 * @return true if should load this library, default is true
		 */
		boolean loadLibrary() default true;

		/**
		 * If false, {@link System#loadLibrary(java.lang.String)} is tried
		 * first with {@link Library#lib()}; otherwise the resource is
		 * extracted to temporary directory and referenced with
		 * {@link System#load(java.lang.String)} (if
		 * {@link Library#loadLibrary()} is true)
		 * 
		 * @return true if the resource should be extracted to temporary
		 *         directory before trying load
		 */
		boolean copyToTemp() default true;
	}

	/**
	 * @return All the various plataforms available for this class
	 */
	Plataform[] value() default {};
}
