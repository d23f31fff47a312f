/*
 * Extends Robolectric's runner only to change which classes its sandbox class loader takes on. The
 * usual configuration is copied into Acquiring, which also claims the javax.microedition.lcdui
 * package.
 */
package launcher;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runner for every test that touches the game. Robolectric never loads javax.* classes into its
 * sandbox, so the J2ME port (javax.microedition.lcdui, built on android.*) would link against the
 * plain android jar outside it; this runner has the sandbox load that package as well.
 */
public class GameRunner extends RobolectricTestRunner {
	public GameRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// The builder starts from the parent runner's configuration, so every other loading and
		// instrumentation rule stays as it was.
		return new Acquiring(new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)));
	}

	static class Acquiring extends InstrumentationConfiguration {
		Acquiring(Builder b) {
			// Passes the builder's lists unchanged, so shouldAcquire is the only behaviour that
			// differs.
			super(b.classNameTranslations, b.interceptedMethods, b.instrumentedPackages, b.instrumentedClasses,
					b.classesToNotAcquire, b.packagesToNotAcquire, b.classesToNotInstrument, b.packagesToNotInstrument,
					b.classesToNotInstrumentRegex);
		}

		public boolean shouldAcquire(String name) {
			return name.startsWith("javax.microedition.lcdui.") || super.shouldAcquire(name);
		}

		/**
		 * equals and hashCode keep this configuration from comparing equal to a plain one without
		 * the extra package; the *31+1 keeps the two hashes apart too.
		 */
		public boolean equals(Object o) {
			return o instanceof Acquiring && super.equals(o);
		}

		public int hashCode() {
			return super.hashCode() * 31 + 1;
		}
	}
}
