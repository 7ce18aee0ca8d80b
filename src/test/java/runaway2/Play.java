package runaway2;

import org.junit.runner.RunWith;

/**
 * Drives the running game as the host does: key codes into keyPressed and keyReleased, frames
 * from the game's own loop.
 */
@RunWith(Emulator.class)
public abstract class Play {

	static final int SOFT_LEFT = -21, SELECT = -20, SOFT_RIGHT = -22, UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5;
	static final int FIRE = 53;

	static GameScreen screen() {
		return GameMidlet.instance.gameScreen;
	}

	/**
	 * Waits for n more passes of the game loop.
	 */
	static void frames(int n) throws InterruptedException {
		int end = GameScreen.globalCounter + n;
		for (int wait = 0; GameScreen.globalCounter < end && wait < 100 * n + 100; wait++) {
			Thread.sleep(10);
		}
	}

	static void press(int... keys) throws InterruptedException {
		GameScreen screen = screen();
		for (int i = 0; i < keys.length; i++) {
			screen.keyPressed(keys[i]);
			screen.keyReleased(keys[i]);
			frames(1);
		}
	}

	static void walk(int key, int cells) throws InterruptedException {
		for (int i = 0; i < cells; i++) {
			press(key);
		}
	}

	/**
	 * From the splash: the fourth splash, then the mission briefing.
	 */
	static void toBriefing() throws InterruptedException {
		press(SELECT, SELECT);
	}

	static void toMainMenu() throws InterruptedException {
		toBriefing();
		press(SOFT_LEFT);
	}

	/**
	 * Starts a level as new game and the level list do, and skips its opening script.
	 */
	static void play(int level) throws InterruptedException {
		frames(2);
		screen().loadLevel((byte) level);
		settle();
	}

	/**
	 * Skips a running script with 5 where it can be skipped, and waits until play goes on.
	 */
	static void settle() throws InterruptedException {
		for (int i = 0; i < 600 && (screen().dialogActive || screen().transitionActive); i++) {
			if (screen().dialogActive && !screen().transitionActive) {
				press(FIRE);
			} else {
				frames(1);
			}
		}
	}

	/**
	 * Presses key and waits until the exit or event the player stands on has taken over.
	 */
	static void step(int key, int level) throws InterruptedException {
		press(key);
		for (int i = 0; i < 60 && GameScreen.levelNumber != level; i++) {
			frames(1);
		}
		settle();
	}

	/**
	 * The player's map cell: column, and the row of the feet.
	 */
	static int cellX() {
		return (PlayerActor.x - GameScreen.scrollX) >> 3;
	}

	static int cellY() {
		return (PlayerActor.y - GameScreen.scrollY + 8) >> 3;
	}

	static GameObject object(int kind) {
		for (int i = 0; i < screen().objectCount; i++) {
			if (GameScreen.objects[i].kind == kind) {
				return GameScreen.objects[i];
			}
		}
		return null;
	}
}
