package runaway2;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.Statement;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs each test on a fresh launch of runaway2.GameMidlet in MicroEmulator, started the way the
 * host starts it, on the handset profile and an empty record store. The test runs inside the
 * MIDlet's own class loader, so it sees the running game's classes and statics.
 */
public class Emulator extends BlockJUnit4ClassRunner {

	public Emulator(Class<?> test) throws Exception {
		super(test);
	}

	protected Statement methodBlock(final FrameworkMethod method) {
		return new Statement() {
			public void evaluate() throws Throwable {
				MIDlet midlet = launch("--rms", "memory");
				Class<?> test = midlet.getClass().getClassLoader().loadClass(method.getDeclaringClass().getName());
				try {
					test.getMethod(method.getName()).invoke(test.newInstance());
				} catch (InvocationTargetException failure) {
					throw failure.getCause();
				} finally {
					// Ends this launch's game loop.
					Field screen = midlet.getClass().getDeclaredField("gameScreen");
					Field running = screen.getType().getDeclaredField("running");
					screen.setAccessible(true);
					running.setAccessible(true);
					running.setBoolean(screen.get(midlet), false);
				}
			}
		};
	}

	/**
	 * Launches the game with the given extra host arguments and returns the started MIDlet.
	 */
	public static MIDlet launch(String... arguments) throws Exception {
		String[] all = new String[arguments.length + 8];
		System.arraycopy(arguments, 0, all, 0, arguments.length);
		System.arraycopy(new String[] { "--quiet", "--device", "handset/device.xml", "--appclassloader", "delegating",
				"--appclasspath", new File("target/test-classes").getAbsolutePath(), "runaway2.GameMidlet" }, 0,
				all, arguments.length, 8);
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(all);
		for (int wait = 0; wait < 500; wait++) {
			MIDlet midlet = MIDletBridge.getCurrentMIDlet();
			if (midlet != before && midlet.getClass().getName().equals("runaway2.GameMidlet")) {
				return midlet;
			}
			Thread.sleep(20);
		}
		throw new IllegalStateException("the game did not start");
	}
}
