/*
 * Checks the in-game menu, how item pickups use the music player, and pause and resume, each on
 * level 1 started with play. Screens are told apart by stateCode: 101 is the in-game menu and 10
 * is play.
 */
package runaway2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.Test;

public class InGameTest extends Play {

	@Test
	public void inGameMenuEntries() throws Exception {
		play(1);
		press(SOFT_LEFT);
		assertEquals(101, screen().stateCode);
		press(DOWN, SELECT);
		assertEquals(10, screen().stateCode);
		press(SOFT_LEFT, DOWN, SELECT);
		assertFalse(GameScreen.soundOn);
		// Each of the next three entries opens a page, -106, -55 and -54 in turn, and SOFT_RIGHT
		// returns to the menu; five UPs then reach the top entry, which leaves for the level list
		// (menuState 120).
		int[] pages = { -106, -55, -54 };
		for (int i = 0; i < pages.length; i++) {
			press(DOWN, SELECT);
			assertEquals(pages[i], screen().stateCode);
			press(SOFT_RIGHT);
			assertEquals(101, screen().stateCode);
		}
		press(UP, UP, UP, UP, UP, SELECT);
		assertEquals(40, screen().screenState);
		assertEquals(120, screen().menuState);
	}

	@Test
	public void effectsPlayOnlyWithMusicOn() throws Exception {
		play(1);
		final List<String> calls = new ArrayList<String>();
		// Replaces the music player with a proxy that records each method name and does nothing
		// else, so a close call in the list shows that the game used the player for a pickup.
		GameScreen.music = (Player) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Player.class },
				new InvocationHandler() {
					public Object invoke(Object player, Method method, Object[] arguments) {
						calls.add(method.getName());
						return null;
					}
				});
		press(SOFT_LEFT, DOWN, DOWN, SELECT, UP, SELECT);
		walk(RIGHT, 2);
		assertEquals(1, GameScreen.player.itemCounts[0]);
		assertFalse(calls.contains("close"));
		press(SOFT_LEFT, DOWN, SELECT, UP, SELECT);
		press(RIGHT);
		assertEquals(1, GameScreen.player.itemCounts[1]);
		assertTrue(calls.contains("close"));
	}

	@Test
	public void pauseHaltsTheGameAndStartGoesOn() throws Exception {
		play(1);
		// While paused, globalCounter stands still for 300 ms; after startApp it counts again, the
		// game screen is shown once more, and a RIGHT press moves the player to column 4.
		GameMidlet.instance.pauseApp();
		Thread.sleep(300);
		int counter = GameScreen.globalCounter;
		Thread.sleep(300);
		assertEquals(counter, GameScreen.globalCounter);
		GameMidlet.instance.startApp();
		Thread.sleep(300);
		counter = GameScreen.globalCounter;
		frames(3);
		assertTrue(GameScreen.globalCounter > counter);
		assertTrue(Display.getDisplay(GameMidlet.instance).getCurrent() == screen());
		press(RIGHT);
		assertEquals(4, cellX());
	}
}
