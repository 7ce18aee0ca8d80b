/*
 * An object of a level, read from /sd by GameScreen.loadLevelObjects: items 0-2, statue 7, spike
 * trap 8, lasers 9 (down), 10 (left) and 11 (right), torch 13, lit-torch marks 17-24 and doors
 * 100-103. Positions are map pixels; the move map cells it covers are written with setCells.
 */
package runaway2;

public class GameObject {

	byte kind;
	int x;
	int y;
	byte w;
	byte h;

	/**
	 * 0 to 2 from the level file; 1 paces traps and doors, 2 is what an open door writes into its
	 * cells; 3 is the beam length of lasers.
	 */
	byte[] params = new byte[4];
	byte state;
	boolean active;
	boolean flag;
	boolean collectable;

	/**
	 * Doors: 0 closed, 1 opening, 2 open. Spikes: 0 lowered, 1 half, 2 raised.
	 */
	byte mode;

	/**
	 * Draws the current frame, w x h bytes a frame of data, at the map position plus the scroll.
	 * A lit torch shows its lit frames; a mark shows only once its torch is lit. It goes through
	 * an image, which is clipped at the screen's edges.
	 */
	public void draw(byte[] data) {
		int frame = 0;

		if (kind == 8 || kind >= 100) {
			frame = mode;
		} else if (kind == 13 && active) {
			frame = 1 + GameScreen.frameCounter % 5;
		} else if (kind >= 17 && !active) {
			return;
		}

		GameScreen.graphics.drawImage(GameScreen.buildImage(data, w, h, frame * w * h, (byte) 15),
				x + GameScreen.scrollX, y + GameScreen.scrollY, 0);
	}

	/**
	 * Writes value into the cols x rows block of move-map cells whose top-left cell holds map
	 * pixel (x, y).
	 */
	public void setCells(int x, int y, int cols, int rows, byte value) {
		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				GameScreen.setTile((x >> 3) + col, (y >> 3) + row, value);
			}
		}
	}

	/**
	 * One frame of an active object.
	 */
	public void update() {
		if (kind == 7) {
			// A statue off every target cell keeps the traps armed.
			for (int i = 0; GameScreen.targetCells[i] != -1; i += 2) {
				if (GameScreen.targetCells[i] == x >> 3 && GameScreen.targetCells[i + 1] == (y + 8) >> 3) {
					return;
				}
			}
			GameScreen.targetsReached = false;

		} else if (kind == 8) {
			// Rises and falls a frame every params[1] frames; raised, its cells hurt.
			if (params[1] != 0 && GameScreen.frameCounter % params[1] == 0) {
				if (mode == 0) {
					flag = true;
				} else if (mode == 2) {
					flag = false;
				}
				mode += flag ? 1 : -1;
				setCells(x, y, 2, 2, mode == 2 ? (byte) 127 : (byte) 1);
			}

		} else if (kind >= 9 && kind <= 11) {
			if (params[1] > 0) {
				params[1]--;
			}
			// The beam runs from the cell below the emitter (9) or from the emitter's own cell (10,
			// 11) over the free cells up to the first blocking one, and hurts while it shows.
			byte[] step = GameScreen.directions[kind == 9 ? 4 : kind == 10 ? 6 : 2];
			int cellX = x >> 3;
			int cellY = (y >> 3) + (kind == 9 ? 1 : 0);
			byte value = params[1] == 0 && (GameScreen.frameCounter & 15) > 6 ? (byte) 127 : (byte) 1;
			boolean open = true;
			byte run = 0;

			for (int i = 0; i < 24; i++, cellX += step[0], cellY += step[1]) {
				byte cell = GameScreen.getTileAt(cellX << 3, cellY << 3);
				open = open && cell > 0;
				if (open) {
					GameScreen.setTile(cellX, cellY, value);
					run++;
				} else if (i < params[3] && cell == 127) {
					GameScreen.setTile(cellX, cellY, (byte) 1);
				}
			}
			params[3] = run;

		} else if (kind >= 100) {
			if (mode == 2) {
				// Closes at once, blocking its cells again.
				mode = 0;
				active = false;
				setCells(x, y, w >> 3, h >> 3, (byte) 0);
			} else if (++params[1] % 4 == 0 && ++mode == 2) {
				active = false;
				setCells(x, y, w >> 3, h >> 3, params[2]);
			}
		}
	}
}
