/*
 * An enemy of a level, read from /sd by GameScreen.loadLevelObjects. It patrols between minX and
 * maxX, fires at the player standing in front of it and, once killed, leaves a corpse for a
 * short while. Positions are map pixels.
 */
package runaway2;

public class Enemy {

	/**
	 * 1 or 2, picking spriteSheets and deadEnemyFrames row kind - 1.
	 */
	byte kind;
	byte group;
	byte hitHeight;
	byte health;
	byte visible;

	/**
	 * Frames between two shots; its third paces the steps and the animation.
	 */
	byte frameTimer;
	byte frameStart;
	byte frameIndex;

	short minX;
	short maxX;
	short x;
	short y;

	/**
	 * Facing, coded like the player's direction (1 up, 2 down, 3 left, 4 right); animBase is the
	 * middle frame of that direction's row of GameScreen.walkFrames.
	 */
	byte pathType;
	byte animBase;

	boolean alive;
	boolean dead;

	/**
	 * A living enemy from its sprite sheet; a killed one as its four corpse frames of 8 x 16,
	 * while health runs on below 0, then it is gone.
	 */
	public void draw() {
		if (!dead) {
			GameScreen.graphics.drawImage(GameScreen.spriteSheets[kind - 1][frameIndex], x + GameScreen.scrollX,
					y + GameScreen.scrollY, 0);
		} else {
			GameScreen.graphics.drawImage(GameScreen.buildImage(GameScreen.deadEnemyFrames[kind - 1], 8, 16,
					(-health / 5 & 3) * 128, (byte) 15), x + GameScreen.scrollX, y + GameScreen.scrollY, 0);
			if (--health < -20) {
				alive = false;
			}
		}
	}

	public void update() {
		if (dead) {
			return;
		}

		int playerX = PlayerActor.x - GameScreen.scrollX;
		int playerY = PlayerActor.y - GameScreen.scrollY;

		if (GameScreen.frameCounter % frameTimer == 0
				&& GameScreen.hitTestSprite(x, y, playerX, playerY, new byte[] { (byte) (pathType - 1) },
						GameScreen.fireHitBoxes) != -1) {
			GameScreen.player.health -= 2;
			GameScreen.player.hit = true;
		}

		if (GameScreen.frameCounter % (frameTimer / 3) != 0) {
			return;
		}

		// Cycles the three frames of the facing row around animBase.
		frameIndex = (byte) (frameIndex == animBase + 1 ? animBase - 1 : frameIndex + 1);

		if (minX < maxX && pathType > 2) {
			if ((pathType == 3 && x <= minX) || (pathType == 4 && x >= maxX)) {
				pathType = (byte) (7 - pathType);
				animBase = GameScreen.walkFrames[pathType - 1][1];
				frameIndex = animBase;
			} else if (!GameScreen.inRect(playerX - 7, playerY - 15, 14, 30, pathType == 3 ? x - 8 : x + 8, y)) {
				// It steps a cell at a time and never onto the player.
				x += pathType == 3 ? -8 : 8;
			}
		}
	}
}
