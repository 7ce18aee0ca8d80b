/*
 * Drives the game from a fresh launch through the splashes, the bonus key code, the scrolling
 * briefing, the main menu, the level list and a new game's opening script. Play's toBriefing and
 * toMainMenu bring a test to its starting screen. screenState, menuState, introStep and textSelect
 * then tell where it stands after each key.
 */
package runaway2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class MenuTest extends Play {

	@Test
	public void startShowsTheSplashesInTurn() throws Exception {
		frames(2);
		assertTrue(Display.getDisplay(GameMidlet.instance).getCurrent() == screen());
		assertEquals(10, screen().screenState);
		assertEquals(2, screen().introStep);
		frames(42);
		assertEquals(3, screen().introStep);
	}

	@Test
	public void splashKeysAndTheBonusCode() throws Exception {
		// Keys 1, 1, 1, 8 on the splash leave it in place, but the game started next begins with
		// 50 each of items 0 and 1.
		press('1', '1', '1', '8');
		assertEquals(10, screen().screenState);
		press(SELECT);
		assertEquals(4, screen().introStep);
		assertEquals(10, screen().screenState);
		press(SELECT);
		assertEquals(40, screen().screenState);
		assertEquals(10, screen().menuState);
		press(SOFT_LEFT, SELECT);
		assertEquals(1, GameScreen.levelNumber);
		assertEquals(50, GameScreen.player.itemCounts[0]);
		assertEquals(50, GameScreen.player.itemCounts[1]);
	}

	@Test
	public void briefingScrollsThenOpensTheMenu() throws Exception {
		toBriefing();
		// DOWN and 8 each scroll the briefing one step, and scrolling stops at its length over 32;
		// 2 and UP scroll back and stop at 0.
		press(DOWN, '8');
		assertEquals(2, screen().textSelect);
		press(DOWN, DOWN, DOWN);
		assertEquals(GameText.missionBriefing[0].length() / 32, screen().textSelect);
		press('2', UP, UP, UP, UP);
		assertEquals(0, screen().textSelect);
		press(SOFT_LEFT);
		assertEquals(20, screen().menuState);
	}

	@Test
	public void mainMenuEntries() throws Exception {
		toMainMenu();
		press(DOWN, SELECT);
		assertEquals(120, screen().menuState);
		press(SOFT_RIGHT);
		assertEquals(20, screen().menuState);
		press(DOWN, SELECT);
		assertFalse(GameScreen.soundOn);
		press(SELECT);
		assertTrue(GameScreen.soundOn);
		int[] pages = { -53, -55, -54 };
		for (int i = 0; i < pages.length; i++) {
			press(DOWN, SELECT);
			assertEquals(pages[i], screen().menuState);
			press(DOWN);
			assertEquals(1, screen().textSelect);
			press(SOFT_RIGHT);
			assertEquals(20, screen().menuState);
			assertEquals(0, screen().textSelect);
		}
		// Three more DOWNs leave the cursor on 6, the exit entry, whose SELECT clears
		// GameMidlet.instance.
		press(DOWN, DOWN, DOWN);
		assertEquals(6, screen().menuCursor);
		press(SELECT);
		assertNull(GameMidlet.instance);
	}

	@Test
	public void levelListOpensTheReachedGroups() throws Exception {
		toMainMenu();
		press(DOWN, SELECT, DOWN, SELECT);
		assertEquals(40, screen().screenState);
		// The progress a cleared level 8 saves.
		GameScreen.levelNumber = 8;
		screen().saveProgress();
		press(DOWN, SELECT);
		assertEquals(40, screen().screenState);
		// Progress never goes down.
		GameScreen.levelNumber = 1;
		screen().saveProgress();
		// The later save of level 1 did not undo the earlier one: the list still starts level 9,
		// the level after the cleared level 8.
		press(UP, SELECT);
		assertEquals(9, GameScreen.levelNumber);
		assertEquals(100, screen().screenState);
	}

	@Test
	public void newGamePlaysTheOpeningScriptUntilSkipped() throws Exception {
		toMainMenu();
		press(SELECT);
		assertEquals(1, GameScreen.levelNumber);
		assertEquals(100, screen().screenState);
		assertTrue(screen().dialogActive);
		assertEquals(0, GameScreen.currentScript);
		// Within 45 frames the dialog has passed index 10 on its own; settle then skips the rest,
		// and play begins in stateCode 10.
		frames(45);
		assertTrue(screen().dialogIndex > 10);
		settle();
		assertFalse(screen().dialogActive);
		assertEquals(10, screen().stateCode);
	}
}
