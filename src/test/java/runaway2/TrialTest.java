/*
 * Launches the game twice with a file record store, under a device id unique to each run so that
 * launch counts from earlier runs don't carry over. The first launch reaches the game's canvas.
 * The second gets the trial's form with MasUrl.DISPLAY_MESSAGE, and choosing its exit command ends
 * that MIDlet.
 */
package runaway2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.brabetix.billing.midp.MasUrl;

public class TrialTest {

	@Test
	public void firstLaunchPlaysAndALaterOneIsRefused() throws Exception {
		String device = "trial-" + System.nanoTime();
		MIDlet first = Emulator.launch("--rms", "file", "--id", device);
		Thread.sleep(300);
		assertTrue(Display.getDisplay(first).getCurrent() instanceof Canvas);

		MIDlet second = Emulator.launch("--rms", "file", "--id", device);
		Thread.sleep(300);
		Form form = (Form) Display.getDisplay(second).getCurrent();
		assertEquals(MasUrl.DISPLAY_MESSAGE, ((StringItem) form.get(0)).getText());

		// getCommands is not public, so the form's first command, the exit command the trial adds,
		// is read by reflection and fired through MicroEmulator's display access, as a user's
		// choice would be.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		Command exit = (Command) ((Vector<?>) commands.invoke(form)).elementAt(0);
		MIDletBridge.getMIDletAccess(second).getDisplayAccess().commandAction(exit, form);
		assertNotSame(second, MIDletBridge.getCurrentMIDlet());
	}
}
