/*
 * Plays the later stretches of the game from levels started directly with play: clearing level 8
 * into the second level group, lighting torches across levels 17 to 24, level 24's unlit-torch
 * message and the credits after the last level. Each test moves the player a cell per key with
 * walk and press, waits with frames or step, and then reads GameScreen's statics and the screen's
 * fields.
 */
package runaway2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GroupTest extends Play {

	@Test
	public void clearingLevelEightOpensTheSecondGroup() throws Exception {
		play(8);
		walk(UP, 3);
		press(FIRE);
		frames(10);
		walk(UP, 6);
		press(UP);
		assertEquals(6, GameScreen.currentScript);
		// Waits at most 400 frames for state 98, which the end of the closing script sets;
		// SOFT_RIGHT then opens the level list on group 2, where DOWN and SELECT start level 9.
		for (int i = 0; i < 400 && screen().screenState != 98; i++) {
			frames(1);
		}
		assertEquals(98, screen().screenState);
		press(SOFT_RIGHT);
		assertEquals(120, screen().menuState);
		assertEquals(2, screen().levelGroup);
		press(DOWN, SELECT);
		assertEquals(9, GameScreen.levelNumber);
	}

	@Test
	public void torchesLitOnTheWayOpenTheLastDoor() throws Exception {
		play(17);
		press(RIGHT);
		assertEquals(2, GameScreen.currentScript);
		settle();
		press(RIGHT, SOFT_RIGHT, DOWN, DOWN, SELECT);
		// The item list's third entry, used beside the torch, lights object 13 and sets the first
		// torchLit flag.
		assertTrue(object(13).active);
		assertTrue(GameScreen.torchLit[0]);
		// Standing on the target cell lowers the spikes.
		press(DOWN);
		walk(RIGHT, 5);
		press(UP);
		frames(2);
		assertTrue(GameScreen.trapsReleased[17]);
		assertEquals(0, object(8).mode);
		press(DOWN);
		walk(LEFT, 5);
		press(DOWN);
		step(DOWN, 18);
		// Levels 18 to 22 are crossed with the same keys each, ending on a step down into the next
		// level.
		for (int level = 18; level < 23; level++) {
			press(RIGHT, RIGHT, SOFT_RIGHT, SELECT, DOWN, DOWN);
			step(DOWN, level + 1);
		}
		press(RIGHT, RIGHT, DOWN, DOWN);
		step(DOWN, 24);
		int lit = 0;
		for (int i = 0; i < 8; i++) {
			lit += GameScreen.torchLit[i] ? 1 : 0;
		}
		assertEquals(6, lit);
		// With six torches lit, 5 at the last door brings door 103 to mode 2, and walking through
		// it starts script 12.
		walk(RIGHT, 2);
		press(FIRE);
		frames(10);
		assertEquals(2, object(103).mode);
		walk(UP, 7);
		press(UP);
		assertEquals(12, GameScreen.currentScript);
	}

	@Test
	public void levelTwentyFourCountsTheUnlitTorches() throws Exception {
		play(24);
		walk(RIGHT, 2);
		press(FIRE);
		assertEquals("\u8fd8\u67096\u4e2a\u706b\u70ac\u6ca1\u6709\u70b9\u71c3", screen().messageText);
	}

	@Test
	public void creditsFollowTheLastLevel() throws Exception {
		play(24);
		// What the end of level 24's closing script does.
		screen().screenState = 98;
		press(SOFT_RIGHT);
		assertEquals(97, screen().screenState);
		int y = screen().textY;
		frames(6);
		assertTrue(screen().textY < y);
		press(SOFT_RIGHT);
		assertEquals(120, screen().menuState);
		assertEquals(4, screen().levelGroup);
	}
}
