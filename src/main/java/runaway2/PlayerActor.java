/*
 * The player: position, facing, health, ammo, items and the shot in flight. x and y are static
 * screen coordinates; minus GameScreen.scrollX and scrollY they give the map position.
 */
package runaway2;

public class PlayerActor {

	static int x;
	static int y;

	/**
	 * 1 up, 2 down, 3 left, 4 right; frame is 0 to 11, in the rows of GameScreen.walkFrames.
	 */
	byte direction;
	byte frame;

	int health;
	int ammo;

	/**
	 * One count per GameText.itemNames entry.
	 */
	int[] itemCounts = new int[GameText.itemNames.length];

	/**
	 * Shot in flight: screen x, screen y and steps left, moved by stepX and stepY per frame.
	 */
	int[] aimLine = new int[3];
	byte aimTarget;
	int stepX;
	int stepY;

	/**
	 * Set by whatever hurts the player; the next draw shows the damage and clears it.
	 */
	boolean hit;

	/**
	 * Draws frame frame of the raw /player data (12 frames of 8 x 16) at (x, y) under the
	 * current palette, in palette row 7 instead of 15 for the frame after a hit.
	 */
	public void draw() {
		GameScreen.graphics.drawImage(GameScreen.buildImage(GameScreen.enemyFrames[1], 8, 16, frame * 128,
				hit ? (byte) 7 : (byte) 15), x, y, 0);
		hit = false;
	}
}
