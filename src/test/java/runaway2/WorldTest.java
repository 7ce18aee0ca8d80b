/*
 * Exercises play on levels started with play: walking and scrolling, shooting, enemies, items,
 * statues, spike traps, lasers, doors, death and level exits. Each key press moves the player at
 * most one 8-pixel cell, and cellX and cellY read the position back as map cells. Several tests
 * leave a level and come back to check what GameScreen keeps across loads: a killed enemy,
 * released traps, health and ammo.
 */
package runaway2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldTest extends Play {

	@Test
	public void walkingTurnsMovesAndScrolls() throws Exception {
		play(2);
		walk(UP, 3);
		assertEquals(1, cellY());
		assertEquals(1, GameScreen.player.direction);
		walk('4', 3);
		assertEquals(1, cellX());
		assertEquals(3, GameScreen.player.direction);
		// Eight steps right from column 1 reach column 9 while the map scrolls 8 pixels; cellX
		// subtracts scrollX, so the map cell still counts all eight steps.
		walk('6', 8);
		assertEquals(9, cellX());
		assertEquals(-8, GameScreen.scrollX);
		walk(DOWN, 12);
		assertEquals(13, cellY());
		// The guard standing at column 12 blocks.
		walk(RIGHT, 3);
		assertEquals(11, cellX());
		assertEquals(4, GameScreen.player.direction);
	}

	@Test
	public void shotsKillAnEnemyOrStopAtAWall() throws Exception {
		play(8);
		press(FIRE);
		assertEquals(29, GameScreen.player.ammo);
		frames(5);
		assertFalse(screen().aiming);
		// Cut short by the wall.
		assertEquals(8, GameScreen.player.aimLine[2]);

		// play reloads level 1, so ammo starts again from 30, but shotCount keeps the first part's
		// shot: with 4 shots, ammo ends at 26 and shotCount at 5.
		play(1);
		walk(DOWN, 11);
		walk(RIGHT, 5);
		Enemy enemy = GameScreen.enemies[0];
		int shots = 0;
		while (!enemy.dead && shots < 15) {
			press(FIRE);
			shots++;
			frames(8);
		}
		assertTrue(enemy.dead);
		assertEquals(1, screen().killCount);
		assertEquals(1000, GameScreen.score);
		assertEquals(30 - shots, GameScreen.player.ammo);
		assertEquals(1 + shots, screen().shotCount);
		// Enemy.draw lowers a dead enemy's health once per draw and clears alive below -20; from 0
		// that takes 21 draws, within 25 frames.
		frames(25);
		assertFalse(enemy.alive);
	}

	@Test
	public void enemiesPatrolAndFireAtThePlayerInReach() throws Exception {
		play(1);
		Enemy enemy = GameScreen.enemies[0];
		int x = enemy.x;
		int frame = enemy.frameIndex;
		frames(12);
		assertTrue(enemy.x != x);
		assertTrue(enemy.frameIndex != frame);
		walk(DOWN, 11);
		walk(RIGHT, 5);
		// Enemy.update takes 2 health per hit, so the first hit leaves 28 of 30.
		for (int i = 0; i < 90 && GameScreen.player.health == 30; i++) {
			frames(1);
		}
		assertEquals(28, GameScreen.player.health);
	}

	@Test
	public void aKilledEnemyStaysDeadWhenItsLevelReloads() throws Exception {
		play(2);
		walk(RIGHT, 5);
		walk(DOWN, 10);
		press(RIGHT);
		for (int shots = 0; shots < 6 && !GameScreen.enemies[0].dead; shots++) {
			press(FIRE);
			frames(8);
		}
		// Up into level 3 and back down into level 2; the reloaded enemy is still dead and not
		// alive.
		walk(UP, 7);
		walk(LEFT, 6);
		step(UP, 3);
		walk(RIGHT, 5);
		walk(DOWN, 5);
		step(DOWN, 2);
		assertEquals(2, GameScreen.levelNumber);
		assertTrue(GameScreen.enemies[0].dead);
		assertFalse(GameScreen.enemies[0].alive);
	}

	@Test
	public void itemsArePickedUpOnceAndUsed() throws Exception {
		play(1);
		walk(RIGHT, 4);
		walk(LEFT, 3);
		walk(RIGHT, 3);
		int[] counts = GameScreen.player.itemCounts;
		assertEquals("1111", "" + counts[0] + counts[1] + counts[2] + counts[3]);
		press(SOFT_RIGHT);
		assertEquals(102, screen().stateCode);
		press(SELECT);
		// The first two items add 25 health and 10 ammo; the third can't be used here, so it shows
		// a message and its count stays at 1.
		assertEquals(55, GameScreen.player.health);
		press(DOWN, SELECT);
		assertEquals(40, GameScreen.player.ammo);
		press(DOWN, SELECT);
		assertEquals("\u8fd9\u91cc\u65e0\u6cd5\u4f7f\u7528\u2026\u2026", screen().messageText);
		assertEquals(1, counts[2]);
		assertEquals("0011", "" + counts[0] + counts[1] + counts[2] + counts[3]);
	}

	@Test
	public void statuesOnTheirTargetsReleaseTheTrapsAndOpenTheDoor() throws Exception {
		play(1);
		GameObject statue = object(7);
		GameObject door = object(101);
		GameObject spikes = object(8);
		// Five steps right push the statue from column 6 onto column 9, its target; within 10
		// frames door 101 opens and writes 2 into its cells (map pixel 184, 56 is cell 23, 7), and
		// the spikes go inactive.
		walk(DOWN, 4);
		walk(RIGHT, 5);
		assertEquals(9, statue.x >> 3);
		frames(10);
		assertEquals(2, door.mode);
		assertEquals(2, GameScreen.getTileAt(184, 56));
		assertFalse(spikes.active);
		assertEquals(1, GameScreen.getTileAt(96, 24));

		// One more push takes the statue off its target: the door closes at once, its cells block
		// again with 0, and the spikes become active.
		press(RIGHT);
		frames(2);
		assertEquals(0, door.mode);
		assertEquals(0, GameScreen.getTileAt(184, 56));
		assertTrue(spikes.active);

		// The talisman puts the statue and the player back.
		press(SOFT_RIGHT, DOWN, DOWN, DOWN, SELECT);
		assertEquals(6, statue.x >> 3);
		assertEquals(0, GameScreen.getTileAt(48, 56));
		assertEquals(3, cellX());
		assertEquals(3, cellY());
	}

	@Test
	public void releasedTrapsStayReleasedWhenTheLevelReloads() throws Exception {
		play(9);
		// Pushing the statue stops laser 9; after a trip into level 10 and back, all three lasers
		// are still off and the statue is still at column 8.
		walk(DOWN, 6);
		walk(RIGHT, 4);
		frames(2);
		assertFalse(object(9).active);
		walk(UP, 3);
		walk(RIGHT, 2);
		press(FIRE);
		frames(10);
		walk(RIGHT, 12);
		walk(DOWN, 15);
		step(DOWN, 10);
		walk(RIGHT, 5);
		walk(DOWN, 5);
		step(DOWN, 9);
		frames(2);
		assertEquals(8, object(7).x >> 3);
		assertFalse(object(9).active);
		assertFalse(object(10).active);
		assertFalse(object(11).active);
	}

	@Test
	public void doorsOpenWithFiveOrAskForTheStatue() throws Exception {
		play(8);
		walk(UP, 3);
		press(FIRE);
		frames(10);
		// Door 100 opens on 5 and frees its cell at map pixel 40, 88; 5 at the next door starts
		// script 1 instead.
		assertEquals(2, object(100).mode);
		assertEquals(1, GameScreen.getTileAt(40, 88));
		walk(RIGHT, 10);
		press(FIRE);
		assertTrue(screen().dialogActive);
		assertEquals(1, GameScreen.currentScript);

		play(1);
		walk(DOWN, 5);
		walk(RIGHT, 19);
		press(FIRE);
		// On level 1, 5 at the door that waits for the statue only shows a message and costs no
		// ammo.
		assertEquals("\u77f3\u50cf\u5230\u4f4d\uff0c\u95e8\u5c06\u6253\u5f00\u2026", screen().messageText);
		assertEquals(30, GameScreen.player.ammo);
	}

	@Test
	public void hazardsHurt() throws Exception {
		play(1);
		walk(DOWN, 9);
		press(LEFT);
		frames(2);
		press(RIGHT);
		int health = GameScreen.player.health;
		assertTrue(health < 30);
		walk(UP, 9);
		walk(RIGHT, 9);
		for (int i = 0; i < 100 && GameScreen.player.health == health; i++) {
			frames(1);
		}
		assertTrue(GameScreen.player.health < health);

		play(9);
		walk(RIGHT, 6);
		walk(DOWN, 3);
		press(FIRE);
		frames(10);
		walk(RIGHT, 2);
		walk(DOWN, 6);
		for (int i = 0; i < 100 && GameScreen.player.health == 30; i++) {
			frames(1);
		}
		assertTrue(GameScreen.player.health < 30);
	}

	@Test
	public void aBlockingCellCutsTheLaserBeam() throws Exception {
		play(9);
		GameObject laser = object(10);
		frames(20);
		// After 20 frames the left-running beam covers 12 cells. A blocking cell at column 15 cuts
		// it to 7, which puts the emitter at column 22 (22 down to 16). Column 11, inside the old
		// run of 12, is set back to 1 and stays so for 16 frames, a full cycle of frameCounter &
		// 15 in which the beam would otherwise show.
		assertEquals(12, laser.params[3]);
		// Where a pushed statue's blocking cell would stand.
		GameScreen.setTile(15, 12, (byte) 0);
		frames(2);
		assertEquals(7, laser.params[3]);
		for (int i = 0; i < 16; i++) {
			assertEquals(1, GameScreen.getTileAt(11 << 3, 12 << 3));
			frames(1);
		}
	}

	@Test
	public void deathOffersARetryFromLevelSeventeen() throws Exception {
		play(18);
		press(RIGHT);
		assertEquals(1, GameScreen.player.itemCounts[2]);
		walk(DOWN, 5);
		walk(LEFT, 2);
		// Dying runs script 3, and item 2, picked up on level 18, is gone; SOFT_LEFT retries from
		// level 17 with health 30.
		for (int i = 0; i < 200 && screen().textVisible; i++) {
			frames(1);
		}
		assertEquals(3, GameScreen.currentScript);
		assertEquals(0, GameScreen.player.itemCounts[2]);
		press(SOFT_LEFT);
		assertEquals(17, GameScreen.levelNumber);
		assertEquals(30, GameScreen.player.health);
	}

	@Test
	public void exitsKeepHealthAndAmmo() throws Exception {
		play(1);
		walk(DOWN, 4);
		walk(RIGHT, 5);
		press(FIRE);
		frames(10);
		press(DOWN);
		walk(RIGHT, 14);
		press(UP, RIGHT);
		step(RIGHT, 2);
		assertEquals(2, GameScreen.levelNumber);
		assertEquals(29, GameScreen.player.ammo);
		assertEquals(30, GameScreen.player.health);
		// No statue here for the talisman brought along.
		press(SOFT_RIGHT, DOWN, DOWN, DOWN, SELECT);
		assertEquals("\u6ca1\u6709\u77f3\u50cf\uff0c\u65e0\u6cd5\u4f7f\u7528\u2026", screen().messageText);
	}

	@Test
	public void nineThenOneOneOpensTheStatueDoor() throws Exception {
		play(1);
		// Keys 9, 1, 1 set cheatState 11 and open the statue door 101 within 10 frames.
		press('9', '1', '1');
		assertEquals(11, GameScreen.cheatState);
		frames(10);
		assertEquals(2, object(101).mode);
	}
}
