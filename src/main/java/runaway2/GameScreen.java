/*
 * Runs a tile-based game on one full-screen canvas. The constructor loads palettes and sprite
 * data, starts a worker thread on run(), and sets screenState to the splash stage. paint and
 * keyPressed both dispatch on screenState (10 splash, 40 menus, 97 credits, 98 level clear, 100
 * play) and, during play, on stateCode. Level data flows from loadLevel or loadNextLevel through
 * loadLevelHeader, buildLevelMap and loadLevelObjects into shared static arrays (moveMap,
 * targetCells, statueIndices, doorIndices), which the loop, the drawing code and handleKey all
 * read and write. Progress is kept as a single-byte record in a record store.
 */
package runaway2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameScreen extends GameCanvas implements Runnable {

	final byte cellSize;
	final byte spriteSize;
	
	/**
	 * Hardware key codes set in the constructor. The menu and play branches of keyPressed and
	 * handleKey also test the same values as literals (-21, -20, -22, -1, -6, -2, -5), so changing
	 * one of these fields does not change those branches.
	 */
	final  int softLeftKey;
	final  int selectKey;
	final  int softRightKey;
	final  int upKey, downKey, leftKey, rightKey;

	final  int stageWidth;

	
	final  int screenWidth;
	final  int screenHeight;
	
	final  int mapWidth;
	final  int mapHeight;
	
	final  int tileCount;
	final  int slotCount;
	final  int itemSlots;
	final  int tileSize;
	
	final  int playerSpeed;
	final  int frameSize;
	
	final  int viewSize; 
	
	/**
	 * Only one clip player exists at a time, because playSound closes the previous one before
	 * creating the next.
	 */
	public static Player  music;
	/**
	 * playSound picks a file from this table by its index argument, so callers pass 0, 1 or 2.
	 */
	static String[] soundFiles = { "/get.wav", "/shoot.wav", "/jz.wav" };

	/**
	 * ARGB colours filled by loadPalette. Pixel decoders index it as (value + row * 16) & 0xff, so
	 * a 4-bit value plus a palette row picks one of 16 rows of 16 colours. Images built from it
	 * keep the colours of the table loaded at build time, but drawTileBlock reads it on every
	 * call.
	 */
	public static int[]  palette = new int[256];
	/**
	 * The 64 ARGB pixels of the 8x8 background tile, filled by loadIntArray and turned into
	 * tileImage, which buildLevelMap repeats across the whole map.
	 */
	public static int[]  tileBuffer = new int[64];

	/**
	 * Walkability grid of the current level, 24 x 24 cells of 8 px, loaded from /mb per level.
	 * getTileAt and setTile index it as col + row * 24. Value 0 blocks movement, setTile writes 1
	 * where a statue leaves, 127 hurts the player, and other values above 1 are floor triggers for
	 * handleKey.
	 */
	public static byte[]   moveMap = new byte[576];
	/**
	 * Rows 0 and 2 hold the two enemy sheets, which the constructor cuts into 12 frames of 8 x 16
	 * = 128 bytes; row 1 holds the player data.
	 */
	public static byte[][] enemyFrames = new byte[3][1536];
	public static Image[][] spriteSheets = new Image[2][12]; 
	/**
	 * Holds 8 slots per level within a group of 8 levels, indexed ((level - 1) & 7) * 8 + enemy
	 * index. For example, level 10, enemy 2 gives (9 & 7) * 8 + 2 = 10. loadLevel clears it and
	 * loadNextLevel keeps it, so enemies killed earlier stay dead when a level is re-entered.
	 */
	public static boolean[] enemyKilled = new boolean[64];
	/**
	 * Guards the opening script of a level. loadLevel indexes it by (levelNumber - 1) & 7 and
	 * loadNextLevel by (levelNumber - 1) / 8. A set entry stops triggerEvent from being called
	 * again for that slot.
	 */
	public static boolean[] openingPlayed = new boolean[8];
	public static boolean[] objectTaken = new boolean[128];
	/**
	 * Three 8x8 icons loaded from /i0 to /i2. paint picks one by object kind in its fallback
	 * drawing branch.
	 */
	public static byte[][] itemIcons = new byte[3][64];
	public static byte[] statueImage = new byte[128];
	public static byte[] spikeImage = new byte[768]; 
	public static byte[] laserDownImage = new byte[64]; 
	public static byte[] laserLeftImage = new byte[64]; 
	public static byte[] laserRightImage = new byte[64];
	/**
	 * Statue target cells as column, row pairs in 8-px cells, filled by buildLevelMap from tile
	 * 36. run() compares the player's feet cell against them above level 16, and loadLevelObjects
	 * moves statues onto them.
	 */
	public static byte[] targetCells = new byte[14];
	/**
	 * Slots 0 to 2 hold object indices of door kinds 101 and 103, and -1 marks an empty slot. Slot
	 * 3 holds the door chosen by selectClosestDoor, which run(), handleKey and keyPressed open.
	 */
	public static byte[] doorIndices = new byte[4];
	public static byte[] statueIndices = new byte[7];
	public static boolean targetsReached;
	/**
	 * Indexed directly by levelNumber (1 to 24), which is why it has 25 entries. A set entry tells
	 * loadLevelObjects to rebuild the released state when the level loads again.
	 */
	public static boolean[] trapsReleased = new boolean[25];
	/**
	 * Indexed by levelNumber - 17 for torches (kind 13) and by kind - 17 for kinds 17 to 24, so
	 * entry 7 belongs to level 24.
	 */
	public static boolean[] torchLit = new boolean[8];
	/**
	 * Statue start positions as x, y pairs, in statueIndices order.
	 */
	public static int[] statueStarts = new int[14];
	/**
	 * Snapshot written by loadLevelHeader: player x, player y, direction, scrollX and scrollY at
	 * level start. Item 3 in the item menu restores all five.
	 */
	public static int[] savedState = new int[5];
	public static byte[] portraitImage = new byte[400];
	public static byte[] heartImage = new byte[256];
	public static byte[] bulletImage = new byte[256];
	public static byte[] doorHorizontal = new byte[1152];
	public static byte[] doorVertical = new byte[960];
	public static byte[] flashImage = new byte[64];
	public static byte[] torchImage = new byte[1536];
	public static byte[][] deadEnemyFrames = new byte[2][512];
	
	  /**
	   * run() repaints and advances frameCounter only while this is true. handleKey clears it on
	   * entry and sets it again on every exit path, so the loop skips frames while a move is being
	   * worked out.
	   */
	  boolean needsRepaint = false;
	  boolean running      = false;
	/**
	 * The thread of run(); a loop on any other thread ends at its next pass.
	 */
	  Thread  loop;
	  boolean facingLeft   = true;
	  boolean showHud      = true;
	  /**
	   * While transitionActive or dialogActive is set, paint skips the map and run() skips all
	   * game updates. paint then drives updateTransition and runScript instead.
	   */
	  boolean transitionActive  = false;
	  /**
	   * aiming means a shot line is in flight. aimLocked marks a shot aimed at an enemy by
	   * aimAttack, and both are cleared together when the shot ends.
	   */
	  boolean aiming       = false;
	  boolean aimLocked    = false;
	  boolean dialogActive     = false;
	static boolean soundOn     = true;
	        boolean unusedFlag         = false;
	  boolean messageActive     = false;
	  /**
	   * Auto-repeat: keyPressed stores the key and moves once, and run() calls handleKey again on
	   * every repainted frame once holdTicks exceeds 1, which is from the third loop pass after
	   * the press. keyReleased clears all three.
	   */
	  boolean keyHeld      = false;
	        int holdTicks      = 0;
	        int heldKey        = 0;
	/**
	 * Counts repainted frames, which are at least 95 ms apart, and drives blinking and pacing by
	 * modulo. startScript and the splash code reset it to 1.
	 */
	static int frameCounter   = 0;
	static int globalCounter  = 0;

	  /**
	   * loadLevel sets shotCount to 1 so the hit-rate division in drawLevelClear never divides by
	   * zero. For example, 3 kills after 5 shots gives shotCount 6 and 300 / 6 = 50%.
	   */
	  byte killCount;
	  short shotCount;
	  byte selectedSlot   = 0;
	  /**
	   * Top-level stage read by paint and keyPressed: 10 splash, 40 menus, 97 credits, 98 level
	   * clear, 99 loading, 100 play.
	   */
	  byte screenState; 
	  byte menuState;
	  /**
	   * Sub-state during play: 10 normal play, 101 pause menu, 102 item menu, -55 and -54 help
	   * pages, -106 level description.
	   */
	  byte stateCode; 
	  /**
	   * 1-based group of 8 levels (1 to 3). loadProgress overwrites it with the saved highest
	   * unlocked group, and both level select and saveProgress read it.
	   */
	  byte levelGroup;
	        byte unusedByte;
	static byte levelNumber;
	  byte menuCursor     = 0;
	  byte shopCursor     = 0;
	  /**
	   * Level-select cursor. It starts at 1 because entry 0 of levelNames is drawn as the heading.
	   */
	  byte pageCursor     = 1;
	  byte unusedCounter;
	  byte enemyCount;
	  byte objectCount;
	  /**
	   * Transition drawn by updateTransition. It is set from a '#' digit in a script, or to 7 by
	   * handleKey when a floor tile leads to another level.
	   */
	  byte effectType;
	  /**
	   * 1-based index of the splash image. paint advances it to 5, which switches to the menu.
	   */
	  byte introStep      = 1;
	  byte lastKeyByte;
	        byte unusedTimer;
	  byte floorValue;

	static int score         = 0;
	static byte currentScript; 
	/**
	 * Map offset in pixels, 0 or negative, since the 192-px map is larger than the 128-px view.
	 * The player's map position is PlayerActor.x - scrollX, and its cell is that value >> 3.
	 */
	static int scrollX      = 0;
	static int scrollY      = 0;
	
	/**
	 * Slots reused for each level. Only the first enemyCount entries are valid, and
	 * loadLevelObjects overwrites them.
	 */
	static Enemy[] enemies   = new Enemy[8]; 
	static GameObject[] objects;
	
	static PlayerActor player;
	static Graphics graphics;
	 
	Image mapImage;
	Image loadingImage; 
	Image menuImage; 
	Image tileImage;
	Image statusBarImage;	 
	
	final static byte fullScreenFlag = 4;
	static Font bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	
	/**
	 * Eight unit steps clockwise starting from up, with y growing downward. Scripts pick one by
	 * digit for camera pans (scaled by 4), and aimAttack uses the four straight ones scaled by 8
	 * as the shot step.
	 */
	static byte[][] directions = {
		{0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}
	};   
	

	/**
	 * Boxes of {dx, dy, width, height} relative to the shooter, one per directions index.
	 * hitTestSprite checks the target point against them. The wide table stretches the four
	 * straight directions to a 64-px reach and is the one aimAttack uses.
	 */
	public static byte[][] enemyHitBoxes = {
		{-8, -32, 24, 32}, {8, -24, 24, 24}, {0, -8, 32, 24}, {8, 8, 24, 24},
		{-8, 8,   24, 24}, {-24, 8, 24, 24}, {-32, -8, 32, 24}, {-24, -24, 24, 24}
	};   

	public static byte[][] enemyHitBoxesWide = {
		{-8, -48, 24, 64}, {8, -24, 24, 24}, {0, -8, 64, 24}, {8, 8, 24, 24},
		{-8, 8,   24, 64}, {-24, 8, 24, 24}, {-48, -8, 64, 24}, {-24, -24, 24, 24}
	};   

	/**
	 * Three frame numbers per player direction 1 to 4, read at direction - 1: up uses 9 to 11,
	 * down 6 to 8, left 3 to 5, right 0 to 2. animateWalk toggles between the first and third
	 * entry.
	 */
	public static byte[][] walkFrames  = {
		{9, 10, 11}, {6, 7, 8}, {3, 4, 5}, {0, 1, 2}
	};  

	public static byte[][] fireHitBoxes = { 
			{-32, -64, 72, 72}, {-32, 8, 72, 72}, {-64, -32, 72, 72}, {8, -32, 72, 72}
	};

	/**
	 * Transition state: flashColor fades in effect 2, effectTicks counts effect 3 down from 6, and
	 * effectStep grows the squares of effects 5 and 7.
	 */
	private int flashColor;
	private int effectTicks = 6;
	private int effectStep;

	/**
	 * Camera pan of effect 6: panDeltaX and panDeltaY are pixels per step (direction times 4), and
	 * panSteps limits how long the pan runs.
	 */
	int panDeltaX;
	int panDeltaY;
	int panSteps;

	/**
	 * Shared key counter. On the splash screen 1,1,1,8 brings it to 4, which grants items in
	 * loadLevel. loadLevelObjects sets it to 12 for levels with objects. In play, '9' sets it to 9
	 * and each '1' adds one, so 9, 1, 1 reaches 11 and opens the nearest door. At 11, run() no
	 * longer re-arms traps.
	 */
	static int cheatState = 0;

	
	/**
	 * Plays a clip from soundFiles. The leading slash makes the resource path absolute, so the
	 * String class used for lookup does not matter. Errors are printed and swallowed, and nothing
	 * plays while soundOn is false.
	 */
	public static void playSound(int clip) {
		
		try {
			if (soundOn) {
				if (music != null) {
				    music.close();
				}						  
				music = Manager.createPlayer("a".getClass().getResourceAsStream( soundFiles[clip]), "audio/x-wav" );
				music.prefetch();
				music.start();
			} 
		} catch (Exception exception) {
			System.out.println(exception.getMessage());
		}
	}

	
	/**
	 * Setup order matters: /x.pl must be loaded before the enemy frames are built, because
	 * buildImage copies palette colours into the images. /x2.pl is then loaded for everything
	 * drawn later through drawTileBlock or built afterwards. loadTileRows must run before any
	 * buildLevelMap call.
	 */
	public GameScreen() {
		super(false);
		cellSize    = 8;
		spriteSize  = 10;
		softLeftKey = -21;
		selectKey = -20;
		softRightKey = -22;
		upKey  = -1;
		downKey = -6;
		leftKey  = -2;
		rightKey = -5;
		stageWidth = 14; 

		screenWidth = 128;
		screenHeight = 128;
		
		mapWidth = 192;
		mapHeight = 192;
		
		tileCount   = 64; 
		slotCount  = 3; 
		itemSlots = 14; 
		tileSize = 8;
		playerSpeed = 4; 
		frameSize = 32;
		
		viewSize = 128;

		setFullScreenMode(true);

		Display.getDisplay(GameMidlet.instance).setCurrent(this);
		
		initSaveData();
		reserveInit();
		
		loadPalette("/x.pl");
		loadBytes("/enemy1", enemyFrames[0]);


		int i;
		
		// 12 frames of 8 x 16 = 128 bytes fill offsets 0 to 1408 of the 1536-byte sheet, and
		// palette row 15 selects colours 240 to 255.
		for (i = 0; i < 12; i++) {
			spriteSheets[0][i] = buildImage(enemyFrames[0],
					8, 16, i * 128, (byte) 15);
		}

		loadBytes("/enemy2", enemyFrames[2]);
		for (i = 0; i < 12; i++) {
			spriteSheets[1][i] = buildImage(enemyFrames[2],
					8, 16, i * 128, (byte) 15);
		}
		
		loadBytes("/player", enemyFrames[1]);
		
		loadPalette("/x2.pl");

		loadBytes("/enemy1dead", deadEnemyFrames[0]);
		loadBytes("/enemy2dead", deadEnemyFrames[1]);
		loadBytes("/door_h", doorHorizontal); 
		loadBytes("/door_v", doorVertical);
		loadBytes("/flashpoint", flashImage);
		loadBytes("/torch", torchImage);
		loadBytes("/heart", heartImage);
		loadBytes("/bullet", bulletImage);
		loadBytes("/02-8-16-10", statueImage);
		loadBytes("/00-16-48-3", spikeImage);
		loadBytes("/01a-8-8-9", laserDownImage);
		loadBytes("/01b-8-8-9", laserLeftImage);
		loadBytes("/01c-8-8-9", laserRightImage);
		
		for (i = 0; i < 3; i++) {
			loadBytes("/i".concat(String.valueOf(i)), itemIcons[i]);
		}
		
		loadTileRows();
		// loadingImage is the buffer showSplash draws each splash into, and menuImage is the
		// 128x16 top bar built by loadMenuBackground.
		loadingImage = Image.createImage(screenWidth, screenHeight); 
		menuImage = Image.createImage(128, 16);
		
	
		// running and loop must be set before the thread starts, or run() would exit at once.
		setRunning();
		loop = new Thread(this);
		loop.start();
		
		// Set after the thread starts. Until this line runs, paint sees state 0 and draws nothing.
		screenState = 10;
	} 
	

	/**
	 * Builds an image from one byte per pixel; 0 stays transparent and any other value v becomes
	 * palette[(v + paletteRow * 16) & 0xff]. Source rows are read bottom-up and each row right to
	 * left. For example, width 8 and height 16: data[offset + 7] lands at pixels[15 * 8 + 0] =
	 * pixels[120], the bottom-left pixel.
	 */
	public static Image buildImage(byte[] data, int width, int height,
			int offset, byte paletteRow) {

		int[] pixels = new int[width * height];
		int row = height;
		
		// source rows are stored bottom-up and mirrored horizontally
		for (int srcRow = 0; row > 0; srcRow++) {
			int col = 0;

			for (int srcCol = width; srcCol > 0; col++) {

				if (data[((srcRow * width) + srcCol) - 1 + offset] != 0) {
					pixels[((row - 1) * width) + col] = palette[(data[((srcRow * width) + srcCol) - 1 + offset] + (paletteRow * 16)) & 0xff];
				}

				srcCol--;
			}

			row--;
		}

		// Alpha processing is on, so pixels left at 0 come out fully transparent.
		return Image.createRGBImage(pixels, width, height, true);
	} 
	
	/**
	 * Reads exactly data.length bytes. Past the end of the stream, read returns -1, which is
	 * stored as byte -1. If the resource is missing, the null stream throws inside the try and the
	 * array is left as it was.
	 */
	public static void loadBytes(String path, byte[] data) {

		try {
			InputStream resourceStream = "a".getClass().getResourceAsStream(path);

			for (int i = 0; i < data.length; i++) {
				data[i] = (byte) resourceStream.read();
			}

			resourceStream.close();
			resourceStream = null;
			System.gc();
		} catch (Exception error) {
		}
	} 
	

	/**
	 * Level-clear summary: hit rate (killCount * 100 / shotCount), kill count and score in a
	 * framed box, with a single right-hand choice label.
	 */
	public void drawLevelClear() {
		clearScreen();
		graphics.setColor(255);
		graphics.drawRect(5, 5, 118, 93);
		graphics.drawString("\u987a\u5229\u8fc7\u5173!", (screenWidth - smallFont.stringWidth("\u987a\u5229\u8fc7\u5173\uff01")) / 2, 10, 0);
		graphics.drawString(String.valueOf(new StringBuffer("\u547d\u4e2d\u7387\uff1a").append(((killCount * 100) / shotCount)).append("%")), 10, 30, 0);
		graphics.drawString("\u6740\u654c\u6570\uff1a".concat(String.valueOf(killCount)), 10, 50, 0);
		graphics.drawString("\u60a8\u7684\u5206\u6570\uff1a".concat(String.valueOf(score)), 10, 70, 0);
		drawChoiceBar(null, GameText.actionLabels[8]);
	}

	
	/**
	 * Stores the canvas Graphics in the static graphics field so every draw helper in this class
	 * draws through the Graphics of the latest paint call.
	 */
	public void paint(Graphics canvasGraphics) {
		graphics = canvasGraphics;

		int i;
		
		canvasGraphics.setFont(smallFont);
		
		        
		switch (screenState) {
		
		case 10:
			// Advances the splash every 40 frames, at least 3.8 s at 95 ms per frame; introStep 1
			// shows the first image at once. Steps 1 to 4 show four images, and at step 5 the menu
			// opens with the /x.pl palette and its background bar.
			if (frameCounter % 40 == 0 || introStep == 1) {
				if (introStep <= 4) {
					showSplash();
					introStep++;
					frameCounter = 1;
				} else {
					screenState = 40;
					menuState = 10;
					loadPalette("/x.pl");
					loadMenuBackground();
				}
			}

			canvasGraphics.drawImage(loadingImage, 0, 0, 0);
			
			break;

		case 40:
			canvasGraphics.setColor(0);
			canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
			canvasGraphics.drawImage(menuImage, 0, 0, 0);
			
			switch (menuState) {
			
			// Menu sub-states: 10 is the briefing shown first, 20 the main menu, -55 and -54 help
			// pages, -53 the briefing opened from the menu, and 120 level select.
			case 10:
				drawTextPage(GameText.missionBriefing[0],  textSelect);
				drawSoftKeys(GameText.actionLabels[0], null);
				
				break;
				
			case 20:
				drawMenu(GameText.mainMenuItems);
				drawSoftKeys(GameText.actionLabels[3], null);
				
				break;
				
            case  -55:
            case  -54:
            case  -53:
				if (menuState == -55) {
					drawTextPage(GameText.helpText[0],  textSelect);
				} else if (menuState == -54) {
					drawTextPage(GameText.helpText[1],  textSelect);
				} else {
					drawTextPage(GameText.missionBriefing[0],  textSelect);
				}
				drawSoftKeys(null, GameText.actionLabels[1]);
				
				break;

				
				
			// Re-reads the saved group on every repaint and draws brackets beside the selected
			// name at y = 18 + pageCursor * 20. For a name 40 px wide, the left bracket is at (128
			// - 40) / 2 - 4 = 40 and the right at (128 + 40) / 2 + 4 = 88. Names beyond the
			// unlocked group are drawn grey.
			case 120:
				loadProgress();
				graphics.setColor(255);
				
				graphics.drawLine( (screenWidth - smallFont.stringWidth(GameText.levelNames[pageCursor])) / 2 - 4,
						        18 + pageCursor * 20, 
								(screenWidth - smallFont.stringWidth(GameText.levelNames[pageCursor])) / 2 - 4,
							    (18 + pageCursor * 20) + 15);
				
				graphics.drawLine(  (screenWidth + smallFont.stringWidth(GameText.levelNames[pageCursor])) / 2 + 4, 
						            18 + pageCursor * 20, 
								    (screenWidth + smallFont.stringWidth(GameText.levelNames[pageCursor])) / 2 + 4,
								    (18 + pageCursor * 20) + 15);
				graphics.drawString(GameText.levelNames[0],
						          (screenWidth - smallFont.stringWidth(GameText.levelNames[0])) / 2, 16, 0);

				for (i = 1; i < GameText.levelNames.length; ++i) {
                    
					if (i <= levelGroup) {
						graphics.setColor(255);
					} else {
						graphics.setColor(200, 200, 200);
					}
					
					graphics.drawString(GameText.levelNames[i], 
							          (screenWidth - smallFont.stringWidth(GameText.levelNames[i])) / 2, 
							          16 + i * 20, 0);

				}		
				drawSoftKeys(GameText.actionLabels[3], GameText.actionLabels[1]);	
				
				break;
				
			default:
				break;
			}
			
			break;
			
		

		case 97:
			if (frameCounter % 2 == 0) {
				drawEndingCredits();
			}

			break;

		case 98:
			drawLevelClear();

			break;
			
		case 100:

			// Normal play: the map is drawn at the scroll offset inside a clip that leaves the
			// bottom 20 px for the status strip, followed by objects, living enemies, the player
			// and any shot in flight.
			if (!transitionActive && !dialogActive) {

				canvasGraphics.setClip(0, 0, getWidth(), getHeight() - 20);
				canvasGraphics.setColor(0);
				canvasGraphics.fillRect(0, 0, getWidth(), getHeight() - 20); 

				canvasGraphics.drawImage( mapImage, scrollX, scrollY, 0);
				 
				// Death is handled here rather than in run(): item counts are cleared, script 3
				// starts, and health is set to 1 so this branch runs only once per death.
				if (player.health <= 0) {
					for( i = 0; i < GameText.itemNames.length; i++) {
						player.itemCounts[i] = 0;
					}
					startScript((byte) 3);
					player.health = 1;
					return;
				}

				// Only collectable objects are drawn. Kinds 100 and 103 use the horizontal door,
				// 101 and 102 the vertical door, 7 the statue, 8 spikes, 9 to 11 lasers (plus a
				// beam while active), 13 the torch, and 17 to 24 the flash point. Any other kind
				// uses itemIcons[kind].
				for (i = 0; i < objectCount; i++) {
					byte kind = objects[i].kind;
					if (objects[i].collectable) {
						
						if (kind != 100 && kind != 103) {
                            
							if (kind != 101 && kind != 102) {
                                
								if ( kind == 7 ) {
									objects[i].draw(statueImage);
                                } else if (kind == 8) {
                                	objects[i].draw(spikeImage);
                                } else if (kind >= 9 && kind <= 11) {
							 	
                                	switch (kind) {
								case 9:
								    objects[i].draw(laserDownImage);
								    break;
								case 10:
								    objects[i].draw(laserLeftImage);
								    break;
								case 11:
								    objects[i].draw(laserRightImage);
								    break;
								default:
									break;
								}
								
								if (objects[i].active) {
									drawLaserBeam( canvasGraphics, objects[i]);
								}

                                } else if (kind == 13) {     
		                                objects[i].draw(torchImage);
								} else if (kind >= 17 && kind <= 24) {
		                                objects[i].draw(flashImage);
		                        } else {
								    objects[i].draw(itemIcons[objects[i].kind]);
								}
							} else {
								objects[i].draw(doorVertical);
							}
						} else {
							objects[i].draw(doorHorizontal);
						}
					}
				}

				for (i = 0; i < enemyCount; i++) {
					if (enemies[i].alive) {
						enemies[i].draw();
					}
				}

				player.draw();
				// aimLine holds the shot's screen x, y and remaining steps (starting at 8), and
				// stepX, stepY are added each frame. All tests convert the point to map
				// coordinates by subtracting the scroll.
				if (aiming) {
                    // the shot stops once it hits a wall inside the map
					if (  (player.aimLine[0] - scrollX + player.stepX) < mapWidth
						  && (player.aimLine[1] - scrollY + player.stepY) < 184
					      && (player.aimLine[0] - scrollX) > 0 
						  && (player.aimLine[1] - scrollY) > 0 
						  && (player.aimLine[0] - scrollX + player.stepX) > 0
						  && (player.aimLine[1] - scrollY + player.stepY) > 0
						  && (getTileAt(player.aimLine[0] - scrollX, player.aimLine[1] - scrollY)) == 0) {
						    
						aiming = false;
						aimLocked = false;
						player.aimLine[2] = 8; 
					} else {
						canvasGraphics.setColor(16776960);
						canvasGraphics.drawLine(player.aimLine[0], player.aimLine[1], player.aimLine[0] + player.stepX,
								player.aimLine[1] + player.stepY);
						if (--player.aimLine[2] > 0) {
							player.aimLine[0] += player.stepX;
							player.aimLine[1] += player.stepY;
						} else {
							aiming = false;
							aimLocked = false;
						}

						// A killing hit ends the shot and resets its step count; a hit that does
						// not kill returns false, so the shot keeps going.
						if (checkEnemyHit()) {						
							aiming = false;
							aimLocked = false;
							player.aimLine[2] = 8;
						}
					}
				}
				
				
				// showHud asks drawStateScreen to redraw the bottom bar once. A message from
				// showMessage replaces the bar for frames 1 to 19 of messageTicks, and on the 20th
				// frame the bar comes back.
				if (showHud) {
					drawStateScreen();
				} else if (messageActive && ++messageTicks < 20) {

							canvasGraphics.translate(0, getHeight() - 128);
							canvasGraphics.setClip(0, 108, 128, 20);
							canvasGraphics.setColor(16777215);
							canvasGraphics.fillRect(0,108, 128, 20);
							canvasGraphics.setColor(0);
							canvasGraphics.drawRect(1, 109, 126, 18);
							canvasGraphics.drawString(messageText,
									(128 - smallFont.stringWidth(messageText)) / 2, 113, 0);
							canvasGraphics.translate(0, -(getHeight() - 128));
				
				} else if (messageActive) {
						messageActive = false;
						showHud = true;
				}
				
				// Health and ammo are redrawn every frame into the boxes at x 46 and 81, on top of
				// the bar that is drawn only when showHud is set.
				if (stateCode == 10 && !messageActive) {
					
					canvasGraphics.translate(0, getHeight() - 128);
					canvasGraphics.setClip(0, 108, 128, 20);
					canvasGraphics.setColor(3092271);
					canvasGraphics.fillRect(46, 110, 15, 16);
					canvasGraphics.fillRect(81, 110, 15, 16);
					canvasGraphics.setColor(16777215);
					canvasGraphics.drawString(String.valueOf(player.health), 47, 111, 0);
					canvasGraphics.drawString(String.valueOf(player.ammo), 82, 111, 0);
					canvasGraphics.translate(0, -(getHeight() - 128));
				}

				break;
			}

			// A transition and a script can both run in the same frame. The transition is drawn
			// first, and the script's text box goes on top.
			if (transitionActive) {
				updateTransition(effectType);
			}

			if (dialogActive) {
				runScript(currentScript);
			}

			break;

		default:
			break;
		}
	}


	/**
	 * When the loop has stopped repainting (needsRepaint false), this marks a repaint as needed,
	 * sets running false (which run() checks at its next pass) and shows this canvas again. It
	 * then always requests a repaint.
	 */
	public void resume() {
		if (!needsRepaint) {
			needsRepaint = true;
			running = false;
			Display.getDisplay(GameMidlet.instance).setCurrent(this);
		}
		repaint();
	}

	public void exitGame() {

		GameMidlet.instance.destroyApp(true);
		GameMidlet.instance.notifyDestroyed();
		GameMidlet.instance = null;
	}
	
	/**
	 * run() needs both flags: running keeps the loop alive, and needsRepaint lets it repaint and
	 * count frames.
	 */
	public void setRunning() {
		needsRepaint = true;
		running = true;
	}
	
	

	/**
	 * Each splash resource starts with a height byte, a width byte and a palette row byte,
	 * followed by nibble-packed pixels. Steps 2 and 3 add a fixed caption line. Errors are
	 * swallowed and leave the white background.
	 */
	public void showSplash() {

		Graphics graphics = loadingImage.getGraphics();
		graphics.setFont(smallFont);
		graphics.setColor(255, 255, 255);
		graphics.fillRect( 0, 0, getWidth(), getHeight());
		try {

			InputStream resourceStream = "a".getClass().getResourceAsStream(
					GameText.splashPaths[introStep - 1]);

			int rawHeight = resourceStream.read();
			int rawWidth = resourceStream.read();
			byte colorSet = (byte) resourceStream.read();
			// The pixel buffer holds height * width ints, and the image is centred. For example,
			// width 100 and height 60 on a 128-wide screen draw at x = 14.
			drawCompressedImage(resourceStream, graphics, new int[(rawHeight * rawWidth)],
					(getWidth() - rawWidth) >> 1, (getHeight() - rawHeight) >> 1, rawWidth, rawHeight, colorSet);
			
            if( introStep == 2) {
                graphics.setColor(8355711);
                graphics.drawString("\u661f\u8fb0\u6e38\u620f \u4ee3\u7406\u53d1\u884c",  (getWidth() -  smallFont.stringWidth("\u661f\u8fb0\u6e38\u620f \u4ee3\u7406\u53d1\u884c")) / 2, 114, 0);
            } else if( introStep == 3) {
                graphics.setColor(200);
                graphics.drawString("www.games-portal.example",  (getWidth() - smallFont.stringWidth("www.games-portal.example")) / 2, 90, 0);
            } 

			resourceStream.close();
			graphics = null;
			resourceStream = null;
			System.gc();
		} catch (Exception error) {
		}
	}
    
    /**
     * Builds the 128x16 top bar from 2048 bytes of /menutile, one byte per pixel, using palette
     * row 14.
     */
    public void loadMenuBackground() {

    	    Graphics g = menuImage.getGraphics();
           	g.setColor(255, 255, 255);
    	    g.fillRect(0, 0, getWidth(), getHeight());

    	    byte[] tiles = new byte[128 * 16];
    	    loadBytes("/menutile", tiles);

            drawTileBlock(g, tiles, 0, 0, 128, 16, 0, (byte) 14, 0);
    		
    		tiles = null; 
          
    }

	
	/**
	 * Resets any vertical translation left by other helpers so the label and bar land in screen
	 * coordinates. The bar is 80 px at 100%, so 30% draws 24 px. repaint plus serviceRepaints
	 * pushes it to the display in the middle of loading.
	 */
	public void drawLoading(int percent) {

		if (graphics.getTranslateY() != 0) {
			graphics.translate(0, -graphics.getTranslateY());
		}
		
		graphics.setFont(smallFont);
		graphics.setColor(255);
		graphics.drawString("\u8f7d\u5165\u4e2d...", 64, 60, Graphics.HCENTER | Graphics.TOP);

		graphics.fillRect(24, 80, (80 * percent) / 100, 7);
		repaint();
		serviceRepaints();
	}
	


	int pageLimit;
	int unusedInt;
	int dialogIndex   = 0;
	
	
	boolean textVisible = true;
	
	byte pendingAction;
	byte pendingKind;
	int textY                 = 108;

	
	byte[][] tileRows = new byte[64][];
	byte[][] tileSizes = new byte[64][2];
	
	byte textSelect = 0;

	String messageText;
	byte messageTicks;
	
	/**
	 * Plays one script from storyLines, starting at dialogIndex. paint calls this every frame
	 * while dialogActive is set, but work happens only when frameCounter % 20 == 0 or when a
	 * script has just started (dialogIndex 0). Each working call draws plain characters until it
	 * meets a control character, handles it, moves dialogIndex past it and returns, so a script
	 * advances in steps about 20 frames apart.
	 */
	public void runScript(int index) {


		// On the first level of each group ((level - 1) % 8 == 0, so levels 1, 9 and 17), every
		// script except 3 blinks a hint line at the top every 10 frames. keyPressed handles the
		// matching key 5 skip.
		if ((levelNumber - 1) % 8 == 0 && index != 3) {
			if (frameCounter % 10 <= 5) {
				graphics.setColor(16777215); 
				graphics.drawString("\u63095\u53f7\u952e\u8df3\u8fc7", 30, 2, 0);
			} else {
			graphics.fillRect(0, 0, 128, 20);
			}
		}

		graphics.translate(0, (getHeight() - 128));
		
		// column is the slot of the next character, and each character takes 14 px starting at x =
		// 4. It restarts at 0 on every call and after a portrait.
		int column = 0;
		int i;
		
		if (frameCounter % 20 == 0|| dialogIndex == 0 ) {
			
			if (textVisible) {
				graphics.setColor(16777215);
				graphics.fillRect(0, 107, 128, 21);
				graphics.setColor(0);
				graphics.drawRect(0, 108, 127, 19);
			} 

			// control characters: '#' effect, '$' pause, '%' portrait, '&' choice bar, '*' end, '@' level jump
			for (i = dialogIndex; i < GameText.storyLines[index].length(); i++) {
				
				switch (GameText.storyLines[index].charAt(i)) {
				case '#':
					// '#' takes one digit naming the effect. '#6' also takes a direction digit and
					// a step digit. For example, "#624" pans right (directions[2] = (1, 0), times
					// 4 = 4 px) and limits the pan to frameCounter up to 16.
					effectType = (byte) Integer.parseInt(GameText.storyLines[index].substring(i + 1,
							i + 2));
					transitionActive = true;

					if (effectType == 1) {
						flashColor = 268369920;

					} else if (effectType == 3) {
						flashColor = 268369920;

					} else if (effectType == 6) {
						panDeltaX = directions[Integer.parseInt(GameText.storyLines[index].substring(
								i + 2, i + 3))][0] << 2;
						panDeltaY = directions[Integer.parseInt(GameText.storyLines[index].substring(
								i + 2, i + 3))][1] << 2;
						panSteps = Integer.parseInt(GameText.storyLines[index].substring(i + 3, i + 4));
						i += 3;
						dialogIndex += 4;

						return;
					}

					i++;
					dialogIndex += 2;
					
					return;
					
					

				// '$' pauses: it consumes one character and waits for the next 20-frame step.
				case '$':
					dialogIndex++;
					return;

				case '&':

					graphics.setColor(0);
					graphics.fillRect(0, 108, 128, 20); 

					// '&' takes two digits naming the left and right labels in actionLabels. It
					// sets textVisible to false so keyPressed routes the soft keys to
					// pendingAction and pendingKind: left with 7 reloads the level, right with 2
					// exits.
					pendingAction = (byte) Integer.parseInt(GameText.storyLines[index].substring(i + 1,
							i + 2));
					pendingKind = (byte) Integer.parseInt(GameText.storyLines[index].substring(i + 2,
							i + 3));
					graphics.translate(0, -(getHeight() - 128));

					drawChoiceBar(GameText.actionLabels[pendingAction],GameText.actionLabels[pendingKind]);

					i += 2;
					dialogIndex += 3;
					textVisible = false;

					return;

				// '*' ends the script and asks for the status bar to be redrawn.
				case '*':
					dialogIndex = 0;
					dialogActive = false;
					showHud = true;
					
					return;

				// '@' takes two digits: "@09" loads level 9 through loadNextLevel, and "@00"
				// switches to the level-clear screen.
				case '@':
					byte levelValue = (byte) Integer.parseInt(GameText.storyLines[index]
							.substring(i + 1, i + 3));

					if (levelValue == 0) {
						screenState = 98;
					} else {
						loadNextLevel(levelValue);
					}

					i += 2;
					dialogIndex += 3;

					return;

				// '%' takes one digit and loads /h plus that digit as a 20x20 portrait (400 bytes)
				// at the bottom left, using palette row 14.
				case '%':
					loadBytes("/h".concat(String.valueOf(Integer.parseInt(GameText.storyLines[index].substring(i + 1, i + 2)))),
							portraitImage);
					
					drawTileBlock(graphics, portraitImage, 0, 108, 20, 20,
								    0, (byte) 14, 0);
					i++;
					dialogIndex += 2;
					column = 0;
					break;

				default:
					graphics.setColor(0);
					graphics.drawChar(GameText.storyLines[index].charAt(i), 4 + column * 14, 110, 0);
					column++;
					dialogIndex++;
					break;
				}
			}

			graphics.translate(0, -(getHeight() - 128));
		}

	}
	
    /**
     * Draws bracket-shaped frames around labels at the left (x 4 to 34) and right (x 98 to 127).
     * It is shifted down by getHeight() - 128 + 2 so it sits at the bottom of screens taller than
     * 128.
     */
    public void drawSoftKeys(String leftButton, String rightButton) {

    	graphics.translate(0, (getHeight() - 128) + 2);
    	graphics.setColor(255);

    	graphics.setFont(smallFont);

    	if (leftButton != null) {
    		graphics.drawLine(4, 105, 9, 105);
    		graphics.drawLine(4, 125, 9, 125);
    		graphics.drawLine(4, 105, 4, 125);
    		graphics.drawLine(29, 105, 34, 105);
    		graphics.drawLine(29, 125, 34, 125);
    		graphics.drawLine(34, 105, 34, 125);
    		graphics.drawString(leftButton, 6, 107, 0);
    	}

    	if (rightButton != null) {
    		graphics.drawLine(98, 105, 103, 105);
    		graphics.drawLine(98, 125, 103, 125);
    		graphics.drawLine(98, 105, 98, 125);
    		
    		graphics.drawLine(122, 105, 127, 105);
    		graphics.drawLine(122, 125, 127, 125);
    		graphics.drawLine(127, 105, 127, 125);    		
    		
    		graphics.drawString(rightButton, 100, 107, 0);
    	}
    	
    	graphics.translate(0, -((getHeight() - 128) + 2));
    }
    

	/**
	 * paint calls this on every other frame. The end picture (40 x 56 = 2240 bytes) is reloaded on
	 * each call. Credits start at y 108 and move up 2 px per call until textY reaches -232, with
	 * line i at textY + 16 * i. The top bar and the black bottom strip are drawn last, over the
	 * text.
	 */
	public void drawEndingCredits() {
		
		clearScreen();
		graphics.setColor(255);
		
		byte[] endImage = new byte[2242];
		loadBytes("/end", endImage);
        
		drawTileBlock(graphics, endImage, 88/2, 16, 40, 56, 0, (byte) 14, 0);
		
		endImage = null;
		
		for (int i = 0; i < GameText.creditLines.length; i++) {
			graphics.drawString(GameText.creditLines[i], 1, textY + (i * 16), 0);
		}
		
		if (textY > -232) {
			textY -= 2;
		}
		
		graphics.setColor(0);
		graphics.fillRect(0, 108, 128, 20);
		graphics.drawImage(menuImage, 0, 0, 0);

		drawChoiceBar(null, GameText.actionLabels[8]);
	}

	/**
	 * Levels 9 to 16 use background set 2 and every other level set 1, which selects the /bk1 or
	 * /bk2 resource.
	 */
	public int getBackgroundSet(byte level) {
		int set = 1;

		if (level > 8 && level < 17) {
			set = 2;
		}

		return set;
	}
	
    /**
     * Maps levels 1 to 8 to group 1, 9 to 16 to group 2 and 17 to 24 to group 3.
     */
    public static byte levelToGroup(byte level) {
		return (byte) ((level - 1) / 8 + 1);
	}



	/**
	 * Full restart of a level: every per-group memory array, the item counts, score and counters
	 * are cleared. Health and ammo are reset through loadLevelHeader mode 1. screenState 99 makes
	 * paint draw nothing while the header, tile, move map, map image and objects are loaded in
	 * order.
	 */
	public void loadLevel(byte levelValue) {
		
		screenState = 99;
		
		int i;

		for (i = 0; i < enemyKilled.length; i++) {
			enemyKilled[i] = false;
		}
       
		for( i = 0; i < openingPlayed.length; i++) {
			openingPlayed[i] = false;
		}
		
        for( i = 0; i < objectTaken.length; i++) {
			objectTaken[i] = false;
		}
        for( i = 0; i < trapsReleased.length; i++) {
			trapsReleased[i] = false;
		}
        for( i = 0; i < torchLit.length; i++) {
			torchLit[i] = false;
		}
        if (player != null) {
        	
		    for( i = 0; i < player.itemCounts.length; i++) {
			    player.itemCounts[i] = 0;
		    }
		    
        }
		unusedCounter = 0;
		killCount  = 0;		
		shotCount  = 1;
		score      = 0;
		textY      = 108;

		// loadLevelHeader creates the player on first use and returns 0 if the resource read
		// fails.
		levelNumber = loadLevelHeader(levelValue, (byte) 1);
		loadIntArray( "/bk".concat( String.valueOf(getBackgroundSet(levelNumber))), tileBuffer);
		
		tileImage  = Image.createRGBImage(tileBuffer, 8, 8, false);
		
		loadBytesAt("/mb", moveMap, levelNumber, 576);
		
		levelGroup          = levelToGroup(levelNumber);
		
		clearScreen();

		drawLoading(30);
		buildLevelMap(levelNumber);
		
		// bonus items once the splash-screen key sequence was entered
		if (cheatState == 4) {
			
		player.itemCounts[0] = 50;
		player.itemCounts[1] = 50;
	    }
		
        // Must follow buildLevelMap, which fills the targetCells that statue placement here reads.
        loadLevelObjects(levelNumber);
       
		drawLoading(60);

		dialogActive = false;
		transitionActive = false;
		textVisible = true;
		dialogIndex = 0;
		needsRepaint = true;
		running = true;
		// The opening script is chosen by 255 - levelNumber cast to a byte. Level 1 gives 254, or
		// -2 (script 0); level 9 gives -10 (script 9); level 17 gives -18 (script 7). triggerEvent
		// ignores any other value.
		if (!openingPlayed[levelNumber - 1 & 7]) { 
		    openingPlayed[levelNumber - 1 & 7] = true;
		    triggerEvent((byte) (255 - levelNumber));
		}
         
		drawLoading(100);

		// Play starts here, with normal stateCode 10 and the status bar still requested.
		screenState = 100;
	    stateCode = 10;
	}


	/**
	 * Reads the enemy and object records of a level from /sd. For levels 2 and up, the start
	 * offset comes from /sdindex as a 2-byte little-endian value at (level - 2) * 2. For example,
	 * bytes 0x10 and 0x02 give 0x0210 = 528. A record holds an enemy count, 11 bytes per enemy, an
	 * object count and 11 bytes per object.
	 */
	public void loadLevelObjects( byte levelValue) {
		
		try {

			objects = null;
			objectCount = 0;
			System.gc();
			
			InputStream resourceStream = null;
			short offset = 0;
			
			if (levelValue > 1)	{
				
				resourceStream = "a".getClass().getResourceAsStream("/sdindex");
				resourceStream.skip((levelValue - 2) * 2);
				offset = (short) ((resourceStream.read() & 0xFF) + ((resourceStream.read() << 8) & 0xFF00));
				resourceStream.close();
				resourceStream = null;
			}

			resourceStream = "a".getClass().getResourceAsStream("/sd");	
			resourceStream.skip(offset);
			enemyCount = (byte) resourceStream.read();
			
			if (enemyCount != 0) {
				
				int i;
				
 
				for (i = 0; i < enemyCount; i++) {
					
					enemies[i] = new Enemy();
					enemies[i].kind = (byte) resourceStream.read();
					enemies[i].group = (byte) resourceStream.read();
					enemies[i].hitHeight = (byte) resourceStream.read();
					
					// A stored 0 is replaced by a minimum: hitHeight becomes 2 and health becomes
					// 1.
					if (enemies[i].hitHeight == 0) {
						enemies[i].hitHeight = 2;
					}
					
					enemies[i].health = (byte) resourceStream.read();
					
					if (enemies[i].health == 0) {
						enemies[i].health = 1;
					}
					
					enemies[i].visible = (byte) resourceStream.read();
					enemies[i].frameTimer  = 15;
					enemies[i].frameStart  = (byte) resourceStream.read();
					enemies[i].frameIndex  = enemies[i].frameStart;
					// Positions and patrol limits are stored in 8-px cells and converted to pixels
					// here.
					enemies[i].minX = (short) (resourceStream.read() << 3);
					enemies[i].maxX = (short) (resourceStream.read() << 3);
					enemies[i].x      = (short) (resourceStream.read() << 3);
					enemies[i].y      = (short) (resourceStream.read() << 3);
					enemies[i].pathType = (byte) resourceStream.read();
					// pathType 1 to 4 picks a walkFrames row, and animBase is that row's middle
					// frame.
					enemies[i].animBase = walkFrames[enemies[i].pathType - 1][1];
					
					if (!enemyKilled[(((levelValue - 1) & 7) * 8) + i]) {
						enemies[i].alive = true;
						enemies[i].dead= false;
					} else {
						enemies[i].alive = false;
						enemies[i].dead= true;
					}
				}
			}
           
			objectCount = (byte) resourceStream.read();
			
			if (objectCount != 0) {
				
				objects = new GameObject[objectCount];
				int statueCount = 0;
				int doorCount = 0;
				byte doorIndex = 0;
				byte arrayLength = 0;

				int j = 0;
				
				// All three tables are reset to -1 before filling, because loops that scan them
				// stop at the first -1.
				for ( j = 0; j < doorIndices.length; j++) {
					doorIndices[j] = -1;
				}

				for (j = 0; j < statueIndices.length; j++) {
					statueIndices[j] = -1;
				}
			
				
				for ( j = 0; j < statueStarts.length; j++) {
					statueStarts[j] = -1;
				}

                targetsReached = false;
                
                cheatState = 12;
				
				for ( j = 0; j < objectCount; j++) {
					
					objects[j] = new GameObject();

					// objectTaken keeps 16 slots per level within a group, so a level may list at
					// most 16 objects. A set slot keeps that object hidden after it was collected.
					if (!objectTaken[(((levelNumber - 1) & 7) * 16) + j]) {
						objects[j].collectable  = true;
					} else {
						objects[j].collectable = false;
					}
					
					
					objects[j].kind = (byte) resourceStream.read();					
					objects[j].x = resourceStream.read() << 3;
					objects[j].y = resourceStream.read() << 3;
					objects[j].w      = (byte) resourceStream.read();	
					objects[j].h     = (byte) resourceStream.read();					
					objects[j].params[0] = (byte) resourceStream.read();
					objects[j].params[1] = (byte) resourceStream.read();
					objects[j].params[2] = (byte) resourceStream.read();
					
					objects[j].state     = (byte) resourceStream.read();
					objects[j].active    = (resourceStream.read() != 0);
					objects[j].flag = (resourceStream.read() != 0);					
					
					if (objects[j].kind == 101 || objects[j].kind == 103) {
						// Door kinds 101 and 103 fill doorIndices[0..2]. Slot 3 is left for the
						// pick made by selectClosestDoor.
						doorIndices[doorCount++] = (byte) j;
                   
					} else if (objects[j].kind == 7 ) {
                        // Statues (kind 7) are listed in statueIndices, terminated by -1. Their
                        // start x, y go to statueStarts for the reset done by item 3. The cell one
                        // row below a statue's top is marked 0 in moveMap, so it blocks movement.
                        statueIndices[statueCount++] = (byte) j;
                        setTile(objects[j].x >> 3, objects[j].y + 8 >> 3, (byte) 0);
                        statueStarts[arrayLength++] = objects[j].x;
						statueStarts[arrayLength++] = objects[j].y;
						// Each statue also adds one to item 3, the item the item menu spends to
						// put statues back at their start cells.
						player.itemCounts[3]++;
                  
					} else if (objects[j].kind == 8) {
					    // Spikes keep params[1] times 4 and lasers times 16. drawLaserBeam draws a
					    // beam only while params[1] is 0.
					    objects[j].params[1] <<= 2;
						if (objects[j].flag) {
							objects[j].mode = 2;
						}
					} else if (objects[j].kind >= 9 && objects[j].kind <= 11) { 
					    objects[j].params[1] <<= 4;    

					} else if (objects[j].kind == 13) {
					 	// Torches belong to levels 17 to 24, and torchLit[level - 17]
					 	// remembers a torch already lit.
					 	if (torchLit[levelValue-17 ]) {
		                    objects[j].active = true;
					    }
					} else if (objects[j].kind >= 17 && objects[j].kind <= 24) {
					 	if (torchLit[objects[j].kind - 17 ]) {
			                objects[j].active = true;
					    }
					}
				}
                // This level's traps were already released. Disarm kinds 8 to 11, move the statues
                // onto the target cells from targetCells and reopen the nearest door.
                if (trapsReleased[levelValue]) {
                    int i;
                	
                	for ( i = objectCount - 1; i >= 0; i--) {
					    if (objects[i].kind >= 8 && objects[i].kind <= 11 ) {
						    objects[i].active = false;
					    }
					}
  
					// With two or more statues, each statue moves to its own target pair in list
					// order. With a single statue, it moves to the target pair closest to the
					// player. The statue's y is set one row above the target, so the cell marked 0
					// at y + 8 is the target cell itself. For example, target (4, 7) gives x 32, y
					// 48, and blocked row (48 + 8) >> 3 = 7.
					if (statueIndices[1] != -1) {
						
						arrayLength = 0;  

						for ( i = 0; statueIndices[i] != -1; i++) { 
							
							setTile(objects[statueIndices[i]].x >> 3, objects[statueIndices[i]].y + 8 >> 3, (byte) 1);
							objects[statueIndices[i]].x = targetCells[arrayLength] << 3;
							objects[statueIndices[i]].y = (targetCells[arrayLength + 1] - 1) << 3;

							setTile(objects[statueIndices[i]].x >> 3, objects[statueIndices[i]].y + 8 >> 3, (byte) 0);
							arrayLength += 2;
						}

					} else {

						arrayLength = 0;

						// Starts at pair 1 (index 2) and keeps the index of the pair with the
						// smallest distanceTo, with pair 0 as the first candidate.
						for (i = 2; targetCells[i] != -1; i += 2) {
							if (distanceTo(targetCells[i] << 3, targetCells[i + 1] << 3, player) < distanceTo(targetCells[arrayLength] << 3, targetCells[arrayLength + 1] << 3, player)) {
								arrayLength = (byte)i;
						    }
					    }

						setTile(objects[statueIndices[0]].x >> 3, objects[statueIndices[0]].y + 8 >> 3, (byte) 1);

						objects[statueIndices[0]].x = targetCells[arrayLength] << 3;
						objects[statueIndices[0]].y = (targetCells[arrayLength + 1] - 1) << 3;
	    
						setTile(objects[statueIndices[0]].x >> 3, objects[statueIndices[0]].y + 8 >> 3, (byte) 0);
				    }
					// Reopens the nearest door if it is not already in mode 2. Kind 101 gets
					// setCells with 1 and 5, other kinds 2 and 3, and params[2] is passed as the
					// last argument.
					selectClosestDoor();

					doorIndex = doorIndices[3];

					if (doorIndex != -1 && objects[doorIndex].mode != 2) {
						objects[doorIndex].mode = 2;
						
						if (objects[doorIndex].kind == 101) {
							objects[doorIndex].setCells(objects[doorIndex].x, objects[doorIndex].y, 1, 5, objects[doorIndex].params[2]);
						} else  {
							objects[doorIndex].setCells(objects[doorIndex].x, objects[doorIndex].y, 2, 3, objects[doorIndex].params[2]);
						}
					} 
				}
			}
				 
			resourceStream.close();
			resourceStream = null;
			System.gc();
		} catch (Exception error) {
		}	
	}
	

	/**
	 * Each level has a 13-byte record in /s: level number, player cell x and y, direction, two
	 * bytes skipped in both modes, and scroll x and y as signed cells. Only 8 bytes are read. mode
	 * 1 also resets health and ammo to 30, while mode 0 keeps them for loadNextLevel.
	 */
	public byte loadLevelHeader(byte levelValue, byte mode) {

		try {
			InputStream resourceStream;
			
			resourceStream = "a".getClass().getResourceAsStream("/s");
		    resourceStream.skip((levelValue - 1) * 13);
		    byte level = (byte)resourceStream.read();
            
			if (player == null) {
				player = new PlayerActor();
			}

			PlayerActor.x = resourceStream.read() << 3;
			PlayerActor.y = resourceStream.read() << 3;		
		    player.direction    = (byte) resourceStream.read();
		    player.frame  = walkFrames[player.direction - 1][0];
		  
        
		    if (mode == 1) {  
			    player.health = 30;
			    player.ammo = 30;
			    resourceStream.read();
			    resourceStream.read();

		    } else {
			    resourceStream.skip(2);
		    }

     
		    // Scroll cells are signed. Player coordinates become screen positions by adding the
		    // scroll. For example, cell x 10 with scroll byte -4 gives scrollX -32 and
		    // PlayerActor.x = 80 - 32 = 48.
		    scrollX = ((byte) resourceStream.read() << 3);
			scrollY = ((byte) resourceStream.read() << 3); 
           
			PlayerActor.x += scrollX;
			PlayerActor.y += scrollY;
			
			savedState[0] = PlayerActor.x;
			savedState[1] = PlayerActor.y;
			savedState[2] = player.direction;
			savedState[3] = scrollX;
			savedState[4] = scrollY; 
			
			resourceStream.close();
			resourceStream = null;
			System.gc();
			
			return level;
			
		} catch (Exception error) {
			return 0;
		}
	}

	
	/**
	 * /o holds 64 tiles, each with a height byte, a width byte, (height * width) / 2 packed nibble
	 * bytes and one padding byte; a 16x24 tile takes 192 data bytes. A failed tile is reported and
	 * the loop moves on to the next one.
	 */
	public void loadTileRows() {

		InputStream resourceStream = "a".getClass().getResourceAsStream("/o");

        int i, j;
	
		for (i = 0; i < 64; i++) {

			try {
				tileSizes[i] = new byte[2];
				tileSizes[i][0] = (byte) resourceStream.read();
				tileSizes[i][1] = (byte) resourceStream.read();
				tileRows[i] = new byte[(tileSizes[i][0] * tileSizes[i][1]) / 2];

				for (j = 0; j < ((tileSizes[i][0] * tileSizes[i][1]) / 2); j++) {
					tileRows[i][j] = (byte) resourceStream.read();
				}

				resourceStream.skip(1);
			} catch (Exception error) {
				System.out.println(error.getMessage());
			}
		}

		try {
			resourceStream.close();
		} catch (Exception error) {
			System.out.println(error.getMessage());
		}
		resourceStream = null;
	}
	


	/**
	 * Redraws the reused 192x192 map image: first the 8x8 background tile on a 24 x 24 grid, then
	 * the tiles listed in /m plus the level number. That file holds a count followed by 4 bytes
	 * per entry: 1-based tile index, cell x, cell y and palette row. Tile 36 entries are also
	 * recorded in targetCells.
	 */
	public void buildLevelMap(byte levelValue) {


		if (mapImage == null) {
			mapImage = Image.createImage(mapWidth, mapHeight);
		}

		byte nibble = 0;
		
		System.gc();

		int i, j;
		Graphics graphics = mapImage.getGraphics();
		graphics.setColor(255, 255, 255);
		graphics.fillRect(0, 0, mapWidth, mapHeight); 

		for( i = 0; i < 24; i++) {
			for( j = 0; j < 24; j++) {
				graphics.drawImage(tileImage, j * 8, i * 8, 0);
			}
		}


		InputStream resourceStream;
		try {
			resourceStream = "a".getClass().getResourceAsStream("/m" + levelValue);

			int count = resourceStream.read();
			
            // targetCells is refilled per level. A -1 after the last pair stops every loop that
            // scans it, so six pairs leave room for it.
            for (i = 0; i < targetCells.length; i++) {
           	    targetCells[i] = -1;
            }
        
			byte exitPos = 0;
			

			for (i = 0; i < count; i++) {
				byte tileIndex = (byte) resourceStream.read();
				byte posX = (byte) resourceStream.read();
				byte posY = (byte) resourceStream.read();

				// tile 36 marks a statue target cell
				if (tileIndex == 36) {
					
					targetCells[exitPos    ] = posX;
					targetCells[exitPos + 1] = posY;
					exitPos += 2;
				}
				// The palette row byte is pre-shifted to a row base, so row 3 adds 48 to each
				// 4-bit value.
				byte paletteRow = (byte) (resourceStream.read() << 4);
				
				int[] pixels = new int[(tileSizes[tileIndex - 1][0] * tileSizes[tileIndex - 1][1])];
                
				for (byte row = tileSizes[tileIndex - 1][0]; row > 0; row--) {
					for ( byte col = 0; col < tileSizes[tileIndex - 1][1]; col++) {

						byte pixelValue;

						// two 4-bit pixels per byte, low nibble first
						if (((((row - 1) * tileSizes[tileIndex - 1][1]) + col) % 2) == 0) {
							// Source bytes run bottom-up. For a 2x2 tile, output pixels 2 and 3
							// (the lower row) come from the low and high nibble of byte 0, and
							// pixels 0 and 1 from byte 1.
							nibble = tileRows[tileIndex - 1][(((((tileSizes[tileIndex - 1][0] - row) * tileSizes[tileIndex - 1][1]) + col) / 2) )];
							pixelValue = (byte) (nibble & 0x0f);
						} else {
							pixelValue = (byte) ((nibble & 0xf0) >> 4);
						}

						if (pixelValue != 0) {
							pixels[((row - 1) * tileSizes[tileIndex - 1][1]) + col] = palette[(pixelValue + paletteRow) & 0xff];
						}
					}
				}

				graphics.drawRGB(pixels, 0, tileSizes[tileIndex - 1][1], posX << 3, posY << 3, tileSizes[tileIndex - 1][1], tileSizes[tileIndex - 1][0], true);
				pixels = null;
			}

			resourceStream.close();
			resourceStream = null;
			System.gc();
		} catch (Exception error) {
		}
	}

	
	/**
	 * Shows a window of three entries of menuList[1..], with entry 0 as the title. The entry at
	 * index 3 is rewritten on every draw to one of two fixed strings, depending on soundOn. Up to
	 * cursor 2 the box follows the cursor. Beyond that, the window scrolls with the box on the
	 * bottom row. For example, cursor 5 shows entries 4 to 6 with the box at y 74.
	 */
	public void drawMenu(String[] menuList) {
		graphics.translate((getWidth() - 128) >> 1, 0);
		graphics.setColor(200, 200, 200);
		
		// Scroll bar length is ((menuCursor + 1) * 55) / (entries - 1) - 1, so it reaches full
		// length when the cursor is on the last entry keyPressed allows.
		graphics.fillRect(102, 38, 2, ((menuCursor + 1) * 55) / (menuList.length - 1) - 1);
		graphics.setColor(255);		 
	    graphics.drawString(menuList[0], 45, 23, 0);

		if (soundOn) {
			menuList[3] = "\u97f3\u4e50:  \u5f00";
		} else {
			menuList[3] = "\u97f3\u4e50:  \u5173";
		}

		int i;
		
		if (menuCursor < 3) {
			graphics.drawRect(29, 40 + (menuCursor) * 17, 67, 17);

			for (i = 0; i < 3; i++) {
				graphics.drawString(menuList[i + 1], 32, 24 + (i + 1) * 17, 0);
			}
			
		} else {
			graphics.drawRect(29, 74,  67, 17);
			 
			for (i = menuCursor - 3 + 1; i < 3 + (menuCursor - 3 + 1); i++) {
				graphics.drawString(menuList[i + 1], 32, 24 + (i + 3 - menuCursor) * 17, 0);
			}
		}
		
		graphics.drawRect(24, 22, 80, 71);
		graphics.drawLine(25, 38, 104, 38);
		graphics.drawLine(101, 38, 101, 91);
		
		graphics.translate(-(getWidth() - 128) >> 1, 0);
	}
	
	 
	/**
	 * Shows page textIndex of text as 32 characters in four lines of eight, 14 px by 15 px per
	 * character. lineNumber is really the page count, rounded up. For example, 70 characters make
	 * 3 pages, and page 1 draws a bar 56 * 2 / 3 + 13 = 50 px long.
	 */
	public void drawTextPage(String text, byte textIndex) {

		graphics.setColor(0);
		graphics.fillRect(0, 16, 128,
				(getHeight() - 16));

		int textLength     = text.length();
	
		int lineNumber = textLength / 32;

		graphics.setColor(200, 200, 200);

		if (textLength % 32 != 0) { 
			lineNumber++; 
		}

		graphics.fillRect(121, 22, 2, (((56) * (textIndex + 1)) / lineNumber) + 13);
		graphics.setColor(255);
		graphics.drawRect(5, 21, 118, 70);
		graphics.drawLine(120, 21, 120, 91);
		 
		int lineCheck = 0;

		// 32 characters per page, 8 per line
		for (int charPos = textIndex * 32; charPos < (textIndex + 1) * 32; charPos++) {
			
			if (charPos % 8 == 0) {     
				lineCheck++;
			}
			
			// Stops at the end of the text, so the last page may be short or empty.
			if (charPos > textLength - 1) {
				return;
			}
	  
			graphics.drawChar(text.charAt(charPos), 7 + (charPos % 8) * 14,
					       22 + (lineCheck - 1) * 15, 0);
			
		}
	}
  

	/**
	 * One row per item, 16 px apart, with its count; items at 0 are drawn grey. The box at 25 +
	 * shopCursor * 16 marks the selection, and the bar on the right grows with the cursor.
	 */
	public void drawItemMenu() {
		
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth,  screenHeight);

		graphics.setColor(255);

		graphics.drawRect(5, 8, 118, 98);
		graphics.drawLine(5, 23, 123, 23);
		graphics.drawLine(120, 23, 120, 106);   
		graphics.drawLine(5, 94, 123, 94);
		
		graphics.drawString(GameText.actionLabels[5], 50, 8, 0);
      
		graphics.setColor(200, 200, 200);
		graphics.fillRect(121, 23, 2, ((shopCursor + 1) * 83) / GameText.itemNames.length); 

		graphics.setColor(255);

		graphics.drawRect(20, 25 + (shopCursor * 16), 96, 18);

		int i = 0;
	
		while (i < GameText.itemNames.length) {
			
			if (player.itemCounts[i] == 0 ) {
				graphics.setColor(200, 200, 200);
			} else {
				graphics.setColor(255);
			}

			graphics.drawString(GameText.itemNames[i], 30, 26 + (i * 16), 0);
			graphics.drawString("X".concat(String.valueOf(player.itemCounts[i])), 92, 26 + (i * 16), 0);
		    i++;
		}
	}

	public void drawStateScreen() {

		switch (stateCode) {
        
		// Builds the status bar once from 2560 bytes of /cp (128x20, palette row 10) and keeps it
		// in statusBarImage. It clears showHud afterwards, so later frames skip this until
		// something asks for the bar again.
		case 10:
			graphics.translate(0, (getHeight() - 128));
			graphics.setClip(0, 108, 128, 20);
			graphics.setColor(0);
			graphics.fillRect(0, 108, 128, 20); 
            
			if (statusBarImage != null) {
				graphics.drawImage(statusBarImage, 0, 108, 0);
			} else {
				byte[] barData = new byte[512 * 5];
				loadBytes("/cp", barData);
				statusBarImage = buildImage(barData, 128, 20, 0, (byte) 10);
				barData = null;
			    graphics.drawImage(statusBarImage, 0, 108, 0);
		    }
		     
			drawTileBlock(graphics, heartImage, 30, 111, 16, 16, 0, (byte)15, 0);
			drawTileBlock(graphics, bulletImage, 64, 110, 16, 16, 0, (byte)7, 0);

			showHud = false;
			graphics.translate(0, -(getHeight() - 128));
			break;
			
		case 101:
			graphics.setClip(0, 0, 128, 128);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 128);
			
			drawMenu(GameText.mainMenuItems);
			drawChoiceBar(GameText.actionLabels[3], null);
			break;
			
		
		// Item menu. Its choice bar offers the use label on the left and back on the right,
		// matching the soft keys handled for stateCode 102.
		case 102:

			graphics.setClip(0, 0, 128, 128);

			drawItemMenu();
			drawChoiceBar(GameText.actionLabels[6], GameText.actionLabels[1]); 		
		
			break;
			
        case  -55:
        case  -54:
		// Text pages during play: -55 and -54 are the help texts, and -106 is the description of
		// the current group.
		case -106:

			graphics.setClip(0, 0, 128, 128);
                
			
			if (stateCode == -55) {
				drawTextPage( GameText.helpText[0], textSelect);
			} else if (stateCode == -54){
				drawTextPage( GameText.helpText[1], textSelect);
			} else {
				drawTextPage( GameText.levelDescriptions[levelGroup - 1], textSelect);
			}		 
			
			graphics.drawImage(menuImage, 0, 0, 0);
			drawChoiceBar(null, GameText.actionLabels[1]);
			break;
			
		default:
			break;
		}
	}
	

	/**
	 * Black bottom strip with up to two framed labels. The right label is shifted by getWidth() -
	 * 128 so it stays at the right edge of wider screens.
	 */
	public void drawChoiceBar(String actionA, String actionB) { 

		graphics.setFont(smallFont);
		graphics.translate(0, getHeight() - 128);

		graphics.setColor(0);
		graphics.fillRect(0, 108, getWidth(), 20);

		if (actionA != null) {
			graphics.setColor(16776960);
			graphics.drawRect(0, 109, 36, 18);
			graphics.drawString(actionA, 3, 110, 0);
		}

		if (actionB != null) {

			graphics.translate(getWidth() - 128, 0);
			graphics.setColor(16776960);
			graphics.drawRect(90, 109, 36, 18);
			graphics.drawString(actionB, 93, 110, 0);
			graphics.translate(-(getWidth() - 128), 0);
		}

		graphics.translate(0, -(getHeight() - 128));
	}


	/**
	 * Called by paint on every frame while transitionActive is set; each effect ends by clearing
	 * that flag.
	 */
	public void updateTransition(byte type) {
		
		switch (type) {
		    
		case 0:
			transitionActive = false;
		
			break;
			
		case 1:
	        graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 128);
		
	        transitionActive = false;
            // Setting frameCounter to 35 brings the next script step, due at frame 40, five frames
            // later.
            frameCounter = 35;
            
        	break;
        	
		case 2:
			
		    clearScreen();
		    graphics.setColor(flashColor);
		    graphics.fillRect(0, 0, getWidth(), getHeight());
			
			// Fades by lowering the top byte by 1 << 28 per frame until it reaches 0; a top byte
			// of 0x30 ends after three frames.
			if ((flashColor & (255 << 24)) != 0) {
				flashColor -= (1 << 28);
				
				if ((flashColor & (255 << 24)) == 0) {			
					transitionActive = false;
				}
			}
			
			break;
			
		case 3:

		    // Runs seven frames (effectTicks from 6 down to 0), then on the next frame ends and
		    // resets effectTicks to 6.
		    if (effectTicks >= 0) {					
				if (frameCounter % 2 == 0) {
					clearScreen();
					graphics.fillRect(0, 0, 128, 128);

				} else {
					clearScreen();
					graphics.fillRect(0, 0, 128, 128);
				}
				effectTicks--;
			} else {
				transitionActive = false;
				effectTicks = 6;
			}
						
			break;
			
		case 4:

		    if (effectStep != 0) {
			    effectStep -= 8;
            }
			
			break;
			
		case 5:
		    
			graphics.setColor(0);
			// Grows a black square in each 16 px cell by one pixel per frame. After 17 frames
			// every cell is covered, and the next frame resets and ends the effect.
			if (effectStep < 17 ) {
				
				effectStep++;
				
				
				for ( int i = 0; i < 8; i++) {
				    
					for ( int j = 0; j < 8; j++) {
						graphics.fillRect(j * 16, i * 16, effectStep, effectStep);
					} 
				}


			} else {
				effectStep = 0;
				transitionActive = false;
			}
			
			break;
			
		case 6:
            if (frameCounter % 4 == 0) {
            
				// Moves the camera on every fourth frame while frameCounter is at most panSteps *
				// 4, redrawing the map and player at each step.
				if (frameCounter <= (panSteps * 4)) {
	                graphics.setColor(255, 255, 255);
				    graphics.fillRect(0, 0, getWidth(), getHeight());

				    scrollX += panDeltaX;
				    scrollY += panDeltaY;
			 
				    graphics.drawImage(mapImage, scrollX, scrollY, 0);
			        
				    player.draw();
			    } else {
				    transitionActive = false;
				    
			    }
		    }	 
		     
		    break;
		    
		case 7:

			graphics.setColor(0);
		    if (effectStep < 17 ) {
			     								
				effectStep++;				
                
				
				for ( int i = 0; i < 8; i++) {

					for ( int j = 0; j < 8; j++) {
						graphics.fillRect(j * 16, i * 16, effectStep, effectStep);
					}
				}

			} else {
				// Leaves effectStep at -10 and loads the level that handleKey found under the
				// player. Because sizes of zero or less draw nothing, the next square effect shows
				// nothing for its first ten frames.
				effectStep = -10;
				drawLoading(20);
				// floorValue holds the floor tile value that handleKey found, and values below 70
				// are the target level number.
				loadNextLevel(floorValue);					
			}
						
			break;

		default:
			
			break;
			 	
		}     
	}
	
	 
	public void clearScreen() {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 128);
	}


	/**
	 * Game loop. While play is live it updates enemies, hazards and traps, then repaints, and it
	 * runs until running is false or another thread has become loop.
	 */
	public void run() {

		long startTime;
		
        frameCounter = 0;
		globalCounter = 0;
		int i;
		
		while (running && loop == Thread.currentThread()) {

			startTime = System.currentTimeMillis();
			
			// Game logic runs only in normal play with no transition, script or menu open.
			if (screenState == 100 && !transitionActive && !dialogActive && stateCode == 10 	) {
			
				for ( i = 0; i < enemyCount; i++) {
					if (enemies[i].alive) {
						enemies[i].update ();
					}
				}

				// tile 127 hurts the player
				if ((getTileAt((PlayerActor.x - scrollX), (PlayerActor.y + 8 - scrollY))) == 127) {
					player.health  -= 3;
					player.hit = true;
				}
                
				for (i = objectCount - 1; i >= 0; i--) {
					if (objects[i].kind == 7 ) {
						targetsReached = true;
						break;
					}
				}
				
				
				
				for ( i = 0; i < objectCount; i++) {
				   if (objects[i].active)
						objects[i].update();
				}
                
				// Above level 16, targetsReached is also set when the player's feet cell equals a
				// target cell. On level 24, once torch 7 is lit, the first kind-24 object is
				// activated.
				if (levelNumber > 16) {	
					
					for ( i = 0; targetCells[i] != -1; i += 2) {
						if ((((PlayerActor.x - scrollX) >> 3) == targetCells[i]
							&& ((PlayerActor.y - scrollY + 8) >> 3) == targetCells[i + 1])) {
						    targetsReached = true;
						    break;					
						}
					}
			
					if (levelNumber == 24 && torchLit[7]) {
						for (i = 0; i < objectCount; i++) {
							if (objects[i].kind == 24 ) {
								objects[i].active = true;
								break;
							}
						}
					} 
			    }
			
				// Traps are released and the door opened once per level, and
				// trapsReleased[levelNumber] records it.
				if (targetsReached) {
					// Release happens once per level: the nearest closed door is opened, and every
					// active trap is disarmed by writing 1 into its blocked cells. A left laser
					// (kind 10) with params[3] = 3 at x 80 clears cells starting at x 80 + 8 - 24
					// = 64, which covers columns 8 to 10.
					if (!trapsReleased[levelNumber]) {
					    selectClosestDoor();
					    byte doorIndex = doorIndices[3];
					    if (doorIndex != -1 && objects[doorIndex].mode == 0) {
						  objects[doorIndex].active = true;      	
					      playSound(0); 
				        }

					    for (i = 0; i < objectCount; i++) {
						
						    if (objects[i].active) {
							    if (objects[i].kind == 8) {
							    objects[i].mode = 0;				
	  
							    objects[i].setCells(objects[i].x, objects[i].y, 2, 2, (byte) 1);
							    objects[i].flag = false;
	                            objects[i].active = false;
							
						    } else if (objects[i].kind == 9) {
							    objects[i].setCells(objects[i].x, objects[i].y + 8, 1, objects[i].params[3], (byte) 1);
							    objects[i].active = false;
			               
						    } else if (objects[i].kind == 11) {
								objects[i].setCells(objects[i].x, objects[i].y, objects[i].params[3], 1, (byte) 1);
							    objects[i].active = false;
							
	                        } else if (objects[i].kind == 10) {
				         		objects[i].setCells(objects[i].x + 8 - (objects[i].params[3] << 3), objects[i].y, objects[i].params[3], 1, (byte) 1);
							    objects[i].active = false;
					    	}	 
				        }
				        
			        }
					trapsReleased[levelNumber] = true;
			    }

				} else if (cheatState != 11) {

					if (doorIndices[3] != -1 && objects[doorIndices[3]].mode == 2) {
						objects[doorIndices[3]].active = true;
						objects[doorIndices[3]].params[1] = 0;
					}

					for (i = objectCount - 1; i >= 0; i--) {
						if (!objects[i].active && objects[i].kind >= 8 && objects[i].kind <= 11) {
							objects[i].active = true; 
	                    }
			     	}
					trapsReleased[levelNumber] = false; 
				}
			}

			// Counts and repaints frames only while needsRepaint is set, and calls handleKey for
			// auto-repeat when a key has been held past two frames.
			if (needsRepaint) {
				
				if (keyHeld) {
					if (holdTicks > 1) {
						handleKey(heldKey);
					}

					holdTicks++;
				}
				
				
				repaint();
				serviceRepaints();
				frameCounter++;
				globalCounter++;
			}
			
			// Yields until at least 95 ms have passed since the frame started, which caps the loop
			// at about 10 frames per second.
			while (System.currentTimeMillis() - startTime < 95) {
				Thread.yield();
			}
		}
	}

	/**
	 * Chooses the door nearest to the player from slots 0 to 2 of doorIndices, using the Manhattan
	 * distance from distanceTo, and stores its object index in slot 3. The starting limit of 4 <<
	 * 14 = 65536 is larger than any distance on the 192-px map. If slot 0 is empty, slot 3 is left
	 * as it was.
	 */
	public static void selectClosestDoor() {

		if (doorIndices[0] == -1) {
			return;
		}
		
		byte closestSlot  = 0;
		int closestDistance   = 4 << 14;

		for (byte slot = 0; doorIndices[slot] != -1 && slot < 3; slot++) {
			
			int distanceToTarget  = distanceTo(objects[doorIndices[slot]].x, objects[doorIndices[slot]].y, player);
			
			if (distanceToTarget < closestDistance) {
				closestDistance = distanceToTarget;
				closestSlot = slot;
			}
		}
		
		 
		doorIndices[3] = doorIndices[closestSlot];
	}

	/**
	 * Manhattan distance between a map point and the player's map position (screen position minus
	 * scroll). For example, a point at (40, 40) with the player at (48, 24) gives 8 + 16 = 24.
	 */
	public static int distanceTo(int x, int y, PlayerActor player) { 
		return Math.abs(x - (PlayerActor.x - scrollX))
				+ Math.abs(y - (PlayerActor.y - scrollY));
	}

	/**
	 * Ends auto-repeat only in play and only when no transition is running.
	 */
	protected final void keyReleased(int keyCode) {
		switch (screenState) {
		case 100:
			if (running && !transitionActive) {
				
				keyHeld  = false;
				holdTicks = 0;
				heldKey   = 0;
			}

			break;

		default:
			break;
		}
	}


	protected final void keyPressed(int keyCode) {

		int i;
							
		switch (screenState) { 
		
		// On the splash screen, '1' and the final '8' only advance cheatState. Any other key jumps
		// to the last splash image, and a key on the last image opens the menu.
		case 10:
			// the key sequence 1,1,1,8 on the splash screen grants bonus items
			if (keyCode == 49 && cheatState <= 2) {
				cheatState++;
			} else if (keyCode == 56 && cheatState == 3) {
				cheatState++;
			} else {
				if (introStep < 4) {
					introStep = 4;
					showSplash();
					frameCounter = 1;
				} else {
					screenState = 40;
					menuState = 10;	
					loadPalette("/x.pl");
					loadMenuBackground();
					
				}
			}

			
			break;

		// From level clear, the right soft key saves and opens level select, except after level
		// 24, where it shows the credits first.
		case 98:
			if (keyCode == softRightKey) {
			    if (levelNumber < 24) {
				    saveProgress();
					screenState = 40;
					menuState = 120;
				    break;
				    }
				screenState = 97;
			}
		
			break;
			
		case 97:
			if (keyCode == softRightKey) {
				saveProgress();
				screenState = 40;
				menuState = 120;
			}
			
			break;

		case 40:

			switch (menuState) {			
            case  -55:
            case  -54:
            case  -53:
            	
				if (keyCode == softRightKey) {
					menuState = 20;
					textSelect = 0;
					break;
				} else if (keyCode == upKey || keyCode == 50) {
					textSelect--;
					if (textSelect < 0)
						textSelect = 0;
				} else if (keyCode == downKey || keyCode == 56) {
					textSelect++;
    				
					if (menuState == -55) {					
						if (textSelect > (GameText.helpText[0].length() / 32)) {
							textSelect = (byte) (GameText.helpText[0].length() / 32);
						}
                    } else if (menuState == -54) {
						if (textSelect > (GameText.helpText[1].length() / 32)) {
							textSelect = (byte) (GameText.helpText[1].length() / 32);
						}
					} else {
						if (textSelect > (GameText.missionBriefing[0].length() / 32)) {
							textSelect = (byte) (GameText.missionBriefing[0].length() / 32);
						}
					}
				}				
            
				break;
				
			case 10:

				if (keyCode == softLeftKey) {
					menuState = 20;
					textSelect = 0;
					break;
				} else if (keyCode == upKey || keyCode == 50) {
					textSelect--;
					if (textSelect < 0) {
						textSelect = 0;
					}
				} else if (keyCode == downKey || keyCode == 56) {
					textSelect++;
					if (textSelect > (GameText.missionBriefing[0].length() / 32)) {
						textSelect = (byte) (GameText.missionBriefing[0].length() / 32);
                    }
				}

			break;
			
			
			// Main menu actions by cursor: 0 new game from level 1, 1 level select, 2 sound
			// toggle, 3 briefing, 4 and 5 help pages, 6 exit. The cursor is kept within 0 to
			// entries - 2.
			case 20:
			
				switch (keyCode) {
				
				case -21:
				case -20:
					
					switch (menuCursor) {
					case 0:
                        loadingImage = null;
						System.gc();
						loadLevel((byte) 1);
						break;

					case 1:
						menuState = 120;
						break;
						
					case 2:
						soundOn = !soundOn;
						break;
						
					case 3:
						menuState = -53;
						break;
						
					case 4:
						menuState = -55;
						break;
						
					case 5:
						menuState = -54;
						break;
					
					case 6:
						exitGame();
						break;

					default:
						break;
					}
					
					break; 
					
				case -6:
				case 56:
					if (menuCursor < GameText.mainMenuItems.length - 2) {
						menuCursor++;
					} else {
						menuCursor = (byte) (GameText.mainMenuItems.length - 2);
					}
					
				    break;

				case -1:
				case 50:

					if (menuCursor > 0) {
						menuCursor--;
					} else {
						menuCursor = 0;
                    }

					break;

				default:
					break;
				    }
				break;
			
			
			case 120:
				switch (keyCode) {
                
				case -21:
				case -20:
					if (loadingImage != null) {
						loadingImage = null; 
					    System.gc();
					}

					// Pages 1 to 3 start levels 1, 9 and 17, but only if the saved group (read by
					// paint) has reached that page.
					switch (pageCursor) {
					case 1:
						if (levelGroup >= pageCursor) {
							loadLevel((byte)1);
							
						}
						break;
						
					case 2:
						if (levelGroup >= pageCursor) {
							loadLevel((byte)9);
						}						
						break;
						
					case 3:
						if (levelGroup >= pageCursor) {
							loadLevel((byte)17);
						}							
						break;

					default:
						break;
					}

					break;
					
				case -6:
				case 56:
					pageCursor++;
					if (pageCursor > GameText.levelNames.length - 1) {
					    pageCursor = (byte)(GameText.levelNames.length - 1);
					} 
					
				    break;

				case -1:
				case 50:
					pageCursor--;
					if (pageCursor < 1) {
						pageCursor = 1;
					} 
                    
					break;
                    
				case -22:
					menuState = 20;
					break;

				default:
					break;
				   }

				break;

			default:
				break;
			   }
           
			break;	
							
		case 100:
                  
			switch (stateCode) {
			
            case  -55:
            case  -54:
            case  -53:

				if (keyCode == softRightKey || keyCode == selectKey) {
					stateCode = 101;
					textSelect = 0;
					break;
				} else if (keyCode == upKey || keyCode == 50) {
					textSelect--;
					if (textSelect < 0) {
						textSelect = 0;
					}
				} else if (keyCode == downKey || keyCode == 56) {

					if (stateCode == -55) {					
						if (++textSelect > (GameText.helpText[0].length() / 32)) {
							textSelect = (byte) (GameText.helpText[0].length() / 32);
						} 
                    } else if (stateCode == -54 && ++textSelect > (GameText.helpText[1].length() / 32)) {
						textSelect = (byte) (GameText.helpText[1].length() / 32);
					}
					
				}
            
				break;
            
			case  -106:
				if (keyCode == softRightKey || keyCode == selectKey) {
					stateCode = 101;
					textSelect = 0;
				}
            
				break;
            
			case   10:
				
				// While a script or transition runs, the soft keys answer a choice bar
				// (textVisible false). Otherwise key 5 skips the script when health is above 1, no
				// transition is running and the level is not 8, 16 or 24.
				if (dialogActive || transitionActive) {

					if (!textVisible) {
						
						switch (keyCode) {
						case -22:
							switch (pendingKind) {
							case 2:
								exitGame();
								break;
							default:
								break;
							}
							break;
							
						case -21:
							switch (pendingAction) {
							case 7:
								showHud = true;
								// Retrying restarts the current level, or level 17 from anywhere
								// above 16.
								loadLevel(levelNumber > 16 ? (byte)17: levelNumber);
								break;
									
							default:
								break;
								
							}

							break;
							
						default:
							break;							
						} 

						break;
					}

					if (dialogActive && !transitionActive && player.health > 1 && keyCode == 53
							&& levelNumber != 8 &&  levelNumber != 16 && levelNumber != 24) {				
						 
						dialogIndex = 0;
						dialogActive = false;							
						showHud = true;
					}

					break;
				}

				switch (keyCode) {
		
				case -22:
			   
					showHud  = true;		
					stateCode = 102; 
					
					break;
				  
				case -21:
					
					showHud = true;
					stateCode = 101;					
					
					break;
					
				case -20:
				case 53:

					// On level 24 at map x 176, with map y between 120 and 136, lighting six
					// torches opens the nearest door and sets cheatState to 11, which stops run()
					// from re-arming traps. Fewer torches show a message with the number still
					// missing.
					if (levelNumber == 24 && (PlayerActor.x - scrollX) == 176 && (PlayerActor.y - scrollY) >= (128 - 8) && (PlayerActor.y - scrollY) <= (128 + 8)) {
						byte litTorches = 0;

						for ( i = 0; i < torchLit.length; i++) {
							if (torchLit[i] ) {
							    litTorches++;
							}
						}

						if (litTorches == 6) {					
						    cheatState = 11;
						
						    selectClosestDoor();
						    byte target = doorIndices[3];
						
						    if (target != -1 && objects[target].mode == 0) {
							    objects[target].active = true;
							    playSound(0);
						    } 
						} else {
							showMessage("\u8fd8\u6709" + (6 - litTorches) + "\u4e2a\u706b\u70ac\u6ca1\u6709\u70b9\u71c3"); 
						}
						return;						
				    }
                    // Using a door requires standing exactly at its cell offset. Kinds 100 and 102
                    // activate. Kinds 103 and 101 show a message instead, except that kind 103 on
                    // level 8 starts script 1.
                    for ( i = 0; i < objectCount; i++) {
                        if ((objects[i].kind == 100 || objects[i].kind == 103)
                            &&  (objects[i].x == PlayerActor.x - scrollX || objects[i].x + 8 == PlayerActor.x - scrollX)
                            &&  objects[i].y + 16 == PlayerActor.y - scrollY) {
                        
                            if (objects[i].kind == 100) {
                                objects[i].active = true;
                            } else if (levelNumber == 8) {
                                startScript((byte) 1);
                            } else {
                                showMessage("\u77f3\u50cf\u5230\u4f4d\uff0c\u95e8\u5c06\u6253\u5f00\u2026");
                            }
                            return;
                        } else if ((objects[i].kind == 102 || objects[i].kind == 101) 
                               && (objects[i].x - 8 == PlayerActor.x - scrollX)
                               &&  (objects[i].y + 24 == PlayerActor.y - scrollY || objects[i].y + 16 == PlayerActor.y - scrollY)) {
                        
                            if (objects[i].kind == 102) {
                                objects[i].active = true;
                            } else {
                                showMessage("\u77f3\u50cf\u5230\u4f4d\uff0c\u95e8\u5c06\u6253\u5f00\u2026");
                            }
                            return;

                        }
                    }

                    // Each facing passes three hit boxes to aimAttack, in directions order: up
                    // uses up-left, up-right and up (7, 1, 0), and right uses up-right, down-right
                    // and right (1, 3, 2). Every shot costs one ammo and counts toward the hit
                    // rate.
                    if (player.ammo > 0 && !aiming) {
                        byte[] aimData = new byte[3];
                        switch (player.direction) {
                            case 1:
                                aimData[0] = 7;
                                aimData[1] = 1;
                                aimData[2] = 0;
                                aimAttack(aimData);			          
                                break;
                            case 2:
                                aimData[0] = 5;
                                aimData[1] = 3; 
                                aimData[2] = 4;
                                aimAttack(aimData);								                              
                                break;
                            case 3:
                                aimData[0] = 5;
                                aimData[1] = 7;
                                aimData[2] = 6;
                                aimAttack(aimData);			          
                                break;
                            case 4:
                                aimData[0] = 1;
                                aimData[1] = 3;
                                aimData[2] = 2;
                                aimAttack(aimData);							   
                                break;
                            default:
                                break;
                        }
     
                        shotCount++;
                        player.ammo--;
                        playSound(1);
                    }
                    return;
              
                default:
                    break;
                }

            break;
	    
		case 101:
			
        	switch (keyCode) {
            
        	case -21:
        	case -20:
        		// Pause menu actions by cursor: 0 level select, 1 resume, 2 sound toggle, 3 level
        		// description, 4 and 5 help pages, 6 exit.
        		switch (menuCursor) {
        		case 6:
        			exitGame();
        			break;
        			
        		case 1:
					stateCode = 10;
					break;
					
		        case 2:
        	        soundOn = !soundOn;        	 
        	        break;
	
				case 5:
					stateCode = -54;
					
					break;
					
				case 4:
					
					stateCode = -55;
					break;
					
				case 3:
					stateCode = -106;

					break;
					
				case 0:
					screenState = 40;
					menuState = 120;
										
					return;        			

				default:
					break;
        		}
        		
        		break;
        		
        	case -6:
        	case 56:
        		if (menuCursor < GameText.mainMenuItems.length - 2) {
					menuCursor++;
				} else {
					menuCursor = (byte) (GameText.mainMenuItems.length - 2);
				}
			  
        		break;
        		
        	case -1:
        	case 50:
				if (menuCursor > 0) {
					menuCursor--;
				} else {
					menuCursor = 0;
				}
        		break;

        	default:
        		break;
        	}
        	
			break;
		case 102:  
         		
			switch (keyCode) {

			case -22:
				stateCode = 10;
				break;
			
			case -21: 
			case -20:
			    // Item 0 costs 400 score and heals 25, capped at 99; health 80 becomes 99. Item 1
			    // costs 250 score and adds 10 ammo, capped at 99. Item 2 lights the first torch of
			    // the level. Item 3 resets the statues and the player.
			    if (player.itemCounts[shopCursor] > 0) {		        		   		              	   	               	  
        	          
					switch (shopCursor) {      	               	  
					case 0:
						player.itemCounts[shopCursor]--;
                        score -= 400;
                        if ((player.health + 25) < 99) {      
					        player.health += 25;
                        } else {
                            player.health = 99;
                        }
          
					    break;
					            	         
                	           
					case 1:
						player.itemCounts[shopCursor]--;
						score -= 250;
						        	              
                        if ((player.ammo + 10) < 99) {      
                        	player.ammo += 10;
                        } else {
                            player.ammo = 99;
                        }
					    break;
					            	         
                	           
					case 2:

						byte torchState = -1;
						for (i = 0; i < objectCount; i++) {
						    if (objects[i].kind == 13 ) {
							    torchState = (byte) i;
							    break;
						    }
						}

						if (torchState == -1) {
					        showMessage("\u8fd9\u91cc\u65e0\u6cd5\u4f7f\u7528\u2026\u2026");
					        break;                               	  
					    }
                          
					    // The player must stand next to the torch and face it. For facing up, the
					    // player must share its x (or x + 8) and be up to 16 px below its top. The
					    // other facings use the matching offsets.
					    switch (player.direction) {
					    case 1:
					    	if ((PlayerActor.x - scrollX == objects[torchState].x
								|| PlayerActor.x - scrollX == objects[torchState].x + 8)
								&& (objects[torchState].y - (PlayerActor.y - scrollY) >= -16)
								&& (objects[torchState].y - (PlayerActor.y - scrollY) <= 0)) {
		
								if (objects[torchState].active ) {
									showMessage("\u8bf7\u4e0d\u8981\u6d6a\u8d39\u706b\u67f4\u2026\u2026");
								} else {
									igniteTorchAt(torchState);
									player.itemCounts[shopCursor]--;       			
				        		}
																						
							} else {
								showMessage("\u8fd9\u91cc\u65e0\u6cd5\u4f7f\u7528\u2026\u2026");
						    }
					    	
					    	break;
				            	         
				        case 2:
				        	if ((PlayerActor.x - scrollX == objects[torchState].x
								|| PlayerActor.x - scrollX == objects[torchState].x + 8)
								&& (objects[torchState].y - (PlayerActor.y - scrollY) >= 0)
								&& (objects[torchState].y - (PlayerActor.y - scrollY) <= 8)) {
	
								if (objects[torchState].active) {
									showMessage("\u8bf7\u4e0d\u8981\u6d6a\u8d39\u706b\u67f4\u2026\u2026");
								} else {
									igniteTorchAt(torchState);
									player.itemCounts[shopCursor]--;
				        		}
					    
							} else {
								showMessage("\u8fd9\u91cc\u65e0\u6cd5\u4f7f\u7528\u2026\u2026");
							} 
				        	
				        	break;
				            	         
				        case 3:
				        	if ((PlayerActor.x - scrollX == objects[torchState].x + 16)
								&& ((objects[torchState].y - (PlayerActor.y - scrollY) == 0)
								|| (objects[torchState].y - (PlayerActor.y - scrollY) == -8))) {
	
								if (objects[torchState].active) {
									showMessage("\u8bf7\u4e0d\u8981\u6d6a\u8d39\u706b\u67f4\u2026\u2026");
								} else {
									igniteTorchAt(torchState);
									player.itemCounts[shopCursor]--;
					         	 }
						    
							} else {
								showMessage("\u8fd9\u91cc\u65e0\u6cd5\u4f7f\u7528\u2026\u2026");
							}
				        	
				        	break;
				            	         
				        case 4:
				        	if ((PlayerActor.x - scrollX == objects[torchState].x - 8)
								&& ((objects[torchState].y - (PlayerActor.y - scrollY) == 0)
								|| (objects[torchState].y - (PlayerActor.y - scrollY) == -8))) {
	
								if (objects[torchState].active) {
									showMessage("\u8bf7\u4e0d\u8981\u6d6a\u8d39\u706b\u67f4\u2026\u2026");
								} else {
									igniteTorchAt(torchState);
									player.itemCounts[shopCursor]--;               		
				        		}
					    		
							} else {
								showMessage("\u8fd9\u91cc\u65e0\u6cd5\u4f7f\u7528\u2026\u2026");						    
							}
				        	
				        	break;

				        default:
				        	break;
				        } 
				               	
					    break;         	      
                            	           
					case 3:
						    if (statueIndices[0] == -1) {
						    	showMessage("\u6ca1\u6709\u77f3\u50cf\uff0c\u65e0\u6cd5\u4f7f\u7528\u2026");
				                break;
				            } 
					
				            player.itemCounts[shopCursor]--;

					// put every statue back to its start cell
					for (i = 0; statueIndices[i] != -1; i++) {
						setTile(objects[statueIndices[i]].x >> 3, objects[statueIndices[i]].y + 8 >> 3, (byte) 1);
						objects[statueIndices[i]].x = statueStarts[i * 2];                                    
						objects[statueIndices[i]].y = statueStarts[i * 2 + 1];
						setTile(objects[statueIndices[i]].x >> 3, objects[statueIndices[i]].y + 8 >> 3, (byte) 0);
					}
		     
					// Returns the player and the scroll to the snapshot taken by loadLevelHeader
					// when the level loaded.
					PlayerActor.x = savedState[0];
					PlayerActor.y = savedState[1];
					player.direction    = (byte) savedState[2];
					player.frame  = walkFrames[player.direction - 1][0]; 
					scrollX      = savedState[3];
					scrollY      = savedState[4];	            	          
                            	          
					showMessage("\u8428\u5361\u62c9\u53e4\u5893\u7684\u53ec\u5524\u2026\u2026");
					stateCode = 10;
					         
					break;
				
					default:
				    	break;
					}  
			    }

			    break;

			case -6:
			case 56:
				if (shopCursor < GameText.itemNames.length - 1) {
					shopCursor++;
				} else {
					shopCursor = (byte)(GameText.itemNames.length - 1);
				}
			
				break;

			case -1:
			case 50:
				if (shopCursor > 0) {
					shopCursor--;
				} else {
					shopCursor = 0;
				}
            
				break;

			default:
				break;
			}
			
			break;
		
		default:
			break;				
		}

			// Reached when a play key did not return early and normal play is showing. It starts
			// auto-repeat and moves the player at once.
			if (running && !dialogActive && !transitionActive && stateCode == 10 && !keyHeld) {

				keyHeld  = true;
				holdTicks = 0;
				heldKey  = keyCode;
				handleKey(keyCode);
			}

			break;

		default:
			break;
		}
	}

	/**
	 * Only valid on levels 17 to 24, whose torches use torchLit[level - 17].
	 */
	public final void igniteTorchAt(byte objectIndex) {
		
		objects[objectIndex].active = true;
		stateCode = 10;
		torchLit[levelNumber - 17] = true;
	}
	
	/**
	 * paint shows the text in place of the status bar for 19 frames, then asks for the bar again.
	 */
	public void showMessage(String messageText) { 

		messageActive = true;
		showHud  = false;
		messageTicks = 0;
		this.messageText  = messageText;
	}


	/**
	 * Moves the player one 8-px step or handles a special key. It first checks the feet cell at y
	 * + 8: values 2 to 69 (but not 127) start transition 7 to that level, and values from 70 go to
	 * triggerEvent (78 starts script 6). Moving a key into a floor trigger also cancels
	 * auto-repeat.
	 */
	private void handleKey(int keyCode) {

		needsRepaint = false;
		int i;

		if (!transitionActive && !dialogActive) {
		    
			floorValue = getTileAt(PlayerActor.x - scrollX, PlayerActor.y - scrollY + 8);

			// special floor tiles: values below 70 lead to the next level, others start an event
			if (floorValue > 1 && floorValue != 127 ) {

				needsRepaint = true;

				if (floorValue < 70) {
					transitionActive = true;
					effectType = 7;
				} else {					
					triggerEvent(floorValue);
				}

				keyHeld  = false;
				holdTicks = 0;
				heldKey   = 0;
				
				return;
			}
            
			
			switch (keyCode) {

		case -6:
		case 56:
			player.direction = 2;
		    if (player.frame < walkFrames[player.direction - 1][0]
		        || player.frame > walkFrames[player.direction - 1][2]) {
                player.frame  = walkFrames[player.direction - 1][0];              
            }

		    // Down is blocked by a 0 cell at y + 16. A 0 cell at y + 24 blocks only when
		    // pushBlockDown cannot move a statue, because pushBlockDown returns true when no
		    // statue is there.
		    if (getTileAt(PlayerActor.x - scrollX, PlayerActor.y - scrollY + 16) == 0) {
		       	needsRepaint = true;
			    repaint();
			    return;
		    }

		    if (getTileAt(PlayerActor.x - scrollX, PlayerActor.y - scrollY + 24) == 0 && !pushBlockDown()) {
		       	needsRepaint = true;
			    repaint();
			    return;
		    }
			
		    for ( i = 0; i < enemyCount; i++) {
				if (enemies[i].alive && enemies[i].x == PlayerActor.x - scrollX
						&& enemies[i].y - (PlayerActor.y - scrollY) <= 16
						&& enemies[i].y - (PlayerActor.y - scrollY) >= 0) {
	            	needsRepaint = true;
					return;
		        }
		    }

			// The player sprite moves on screen until it reaches the middle, then the map scrolls
			// instead. Rightward, for example, the player moves while x < 64, then scrollX drops
			// by 8 down to -64, and after that the player moves on up to x 120.
			if ((PlayerActor.y < 64 && scrollY > -96 )
	           || (PlayerActor.y < 96 && scrollY == -96 )) {

		       	PlayerActor.y += 8;
				
			} else if ((PlayerActor.y >= 64 && PlayerActor.y <= 72) && scrollY >= -104 ) {
				
		    	scrollY -= 8;
		    }

	        collectItem();
	        animateWalk(player.direction);		       
	        
		    break;		
			   
		case -5:
		case 54:
		    player.direction  = 4;
		    if (player.frame < walkFrames[player.direction - 1][0]
		       || player.frame > walkFrames[player.direction - 1][2]) { 
			    player.frame  = walkFrames[player.direction - 1][0];     
		    } 
		    

		    for (i = 0; i < enemyCount; i++) {
                if (enemies[i].alive && ((enemies[i].x - (PlayerActor.x - scrollX) <= 12) 
				    && (enemies[i].x - (PlayerActor.x - scrollX) >= 0)
					&& (enemies[i].y - (PlayerActor.y - scrollY) == 0
					|| enemies[i].y - (PlayerActor.y - scrollY) == 8))) {
			   
					needsRepaint = true;
					return;
				}
		    }
		 
		    if (getTileAt(PlayerActor.x - scrollX + 8, PlayerActor.y - scrollY + 8) == 0) {
		    	
		    	if (!pushBlockRight()) {
					needsRepaint = true;   
					repaint();
					return;
			    }	
		    
			} else if (getTileAt(PlayerActor.x - scrollX + 8, PlayerActor.y - scrollY + 16) == 0) {

				// A 0 cell one row lower at the right is blocking only when it belongs to a
				// statue. This keeps the player from walking through a statue's lower half.
				for (i = 0; statueIndices[i] != -1; i++) {
					if (PlayerActor.x - scrollX + 8 == objects[statueIndices[i]].x 
						&& PlayerActor.y - scrollY == objects[statueIndices[i]].y - 8) {
						
						needsRepaint = true;
						repaint();
						
						return;
						
				    }
				}
			}

		   
		    if ((PlayerActor.x < 64 && scrollX > -64 )
				|| (PlayerActor.x < 120 && scrollX == -64 )) {
                facingLeft = false;
				PlayerActor.x += 8;
						   
		    } else if (PlayerActor.x >= 64 && scrollX > -64 ) {
				 
                facingLeft = true;
                scrollX -= 8;
		    }	
		    
		    collectItem();
			animateWalk(player.direction);
		  
		    break;
		         
		case -2:
		case 52:

		    player.direction = 3;
		    
		    if (player.frame < walkFrames[player.direction - 1][0]
		        || player.frame > walkFrames[player.direction - 1][2]) {			
                player.frame = walkFrames[player.direction - 1][0];
            
		    }
		 	       
			if (getTileAt(PlayerActor.x - scrollX - 8, PlayerActor.y - scrollY + 8) == 0) {

                if (!pushBlockLeft()) {
					needsRepaint = true;
					repaint();
					return;               	   
				}
		    } else if (getTileAt(PlayerActor.x - scrollX - 8, PlayerActor.y - scrollY + 16) == 0) {
        		
				for (i = 0; statueIndices[i] != -1; i++) {
					if (PlayerActor.x - scrollX == objects[statueIndices[i]].x + objects[statueIndices[i]].w
							&& PlayerActor.y - scrollY == objects[statueIndices[i]].y - 8) {		     	
						needsRepaint = true;
						repaint();
						return; 
		     	    }
				}
			}
        	
        	for ( i = 0; i < enemyCount; i++) {
        		if (enemies[i].alive
        				&& (PlayerActor.x - scrollX) - enemies[i].x <= 12
        				&& (PlayerActor.x - scrollX) - enemies[i].x >= 0 
        				&& (enemies[i].y - (PlayerActor.y - scrollY) == 0
        				|| enemies[i].y - (PlayerActor.y - scrollY) == 8)) {

        			needsRepaint = true;
        			return;
        	   	}
			}
        	

        	if ((PlayerActor.x > 64 && scrollX < 0) 
        	   || (PlayerActor.x > 0 && scrollX == 0)) {
				
        	   PlayerActor.x -= 8;
	
        	} else if (PlayerActor.x <= 64 && scrollX < 0) {  
        		scrollX += 8;
        	}	
        	
        	collectItem();
        	animateWalk(player.direction);
        	
        	break; 
              
		case -1:
        case 50:
			player.direction = 1;
					   
		    if (player.frame < walkFrames[player.direction - 1][0]
		        || player.frame > walkFrames[player.direction - 1][2]) {
                player.frame  = walkFrames[player.direction - 1][0];              
            }
		    
	        if (getTileAt(PlayerActor.x - scrollX, PlayerActor.y - scrollY) == 0 && !pushBlockUp()) {
               	needsRepaint = true;
				repaint();
				return;
	        }
				   	   
	        for ( i = 0; i < enemyCount; i++) {
				if (enemies[i].alive && (PlayerActor.x - scrollX) == enemies[i].x
						&& (PlayerActor.y - scrollY) - enemies[i].y <= 8
						&& (PlayerActor.y - scrollY) - enemies[i].y >= 0) {
					
					needsRepaint = true;
					return;
	            }
		    }

	        if ((PlayerActor.y > 64 && scrollY < 0)
	           || (PlayerActor.y > 0 && scrollY == 0)) { 

				PlayerActor.y -= 8;
				
	        } else if (PlayerActor.y <= 64 && scrollY < 0) {
						   
	           	scrollY   += 8;
							  
            }	

		    collectItem();
		    
		    animateWalk(player.direction);	
		  			   
		    break;
			
		// Each '1' in play adds to cheatState. Reaching 11 opens the nearest closed door and shows
		// a message.
		case 49:  
        	cheatState++;

			// pressing 1 often enough opens the exit door
			if (cheatState == 11) {
				showMessage("\u829d\u9ebb\u5f00\u95e8\u2026\u2026");
				selectClosestDoor();

				byte targetIndex = doorIndices[3];
				
				if (targetIndex != -1 && objects[targetIndex].mode == 0) {
					objects[targetIndex].active = true;
					playSound(0);
				}
			}
            		     
			break;
               
		// '9' sets cheatState to 9. A second '9' in a row sets it to 12.
		case 57:
		    if (cheatState == 9) {
            	cheatState = 12;
            	break;
			}
			cheatState = 9;
			
			break;	        

			 default:
				break;
		          }
			
		}	
			
		// Every path that reaches here re-enables repainting and forces an immediate paint.
		needsRepaint = true;
		repaint();
		serviceRepaints();
	}
	
	/**
	 * Takes map pixel coordinates and returns the moveMap cell, or -1 outside 0 to 191. For
	 * example, (40, 17) reads cell 5 + 2 * 24 = 53.
	 */
	public static byte getTileAt(int x, int y) {

		if (x < 192 && y < 192 && !(x < 0) && !(y < 0)) {
			return moveMap[(x >> 3) + (y >> 3) * 24];
		} else {
			return -1;
		}
	}

	
	/**
	 * Pushes a statue up one cell when the player stands directly below its bottom row, the statue
	 * is not at y 0, and the cell above its blocked cell is free. The blocked cell moves with it.
	 * Returns false when the statue is there but cannot move, or when there is no statue.
	 */
	public boolean pushBlockUp() {

        for (int i = 0; statueIndices[i] != -1; i++) {

            if ((PlayerActor.x - scrollX == objects[statueIndices[i]].x
			   && PlayerActor.y - scrollY == objects[statueIndices[i]].y + objects[statueIndices[i]].h - 8)) {
                										
				if (objects[statueIndices[i]].y != 0
					&& getTileAt(objects[statueIndices[i]].x, objects[statueIndices[i]].y) != 0 ) {
					                	
                	setTile(objects[statueIndices[i]].x >> 3, (objects[statueIndices[i]].y + 8) >> 3, (byte)1);
                    objects[statueIndices[i]].y -= 8;
                    setTile(objects[statueIndices[i]].x >> 3, (objects[statueIndices[i]].y + 8) >> 3, (byte)0);
                	return true;
				}
                return false;
		    }
        }
        return false;
	} 


	

	/**
	 * Pushes the statue whose top is 16 px below the player down one cell, if the cell below it is
	 * free and it is not at the bottom edge. Returns true when no statue is found, which handleKey
	 * uses to let the move go ahead.
	 */
	public boolean pushBlockDown() {

	    for (int i = 0; statueIndices[i] != -1; i++) {

			if (PlayerActor.x - scrollX == objects[statueIndices[i]].x
					&& PlayerActor.y - scrollY + tileSize * 2 == objects[statueIndices[i]].y) {
				
                if (objects[statueIndices[i]].y != (mapHeight - objects[statueIndices[i]].h)
                	 && getTileAt(objects[statueIndices[i]].x, objects[statueIndices[i]].y + objects[statueIndices[i]].h) != 0 ) {
                		
                    setTile(objects[statueIndices[i]].x >> 3, (objects[statueIndices[i]].y + 8) >> 3, (byte)1);
                    objects[statueIndices[i]].y += 8;
                    setTile(objects[statueIndices[i]].x >> 3, (objects[statueIndices[i]].y + 8) >> 3, (byte)0);
					return true;
                }
                return false;
		    }
		}

		return true;

	}


	/**
	 * Pushes the statue directly left of the player one cell left when its x is not 0 and the cell
	 * to its left, in its blocked row, is free.
	 */
	public boolean pushBlockLeft() {
		for (int i = 0; statueIndices[i] != -1; i++) {

			if (PlayerActor.x - scrollX == objects[statueIndices[i]].x + objects[statueIndices[i]].w
					&& PlayerActor.y - scrollY == objects[statueIndices[i]].y) {
				
				if (objects[statueIndices[i]].x != 0 && getTileAt(objects[statueIndices[i]].x - 8, objects[statueIndices[i]].y + 8) != 0) {
					
					setTile(objects[statueIndices[i]].x >> 3, (objects[statueIndices[i]].y + 8) >> 3, (byte)1);
                    objects[statueIndices[i]].x -= 8;
                    setTile(objects[statueIndices[i]].x  >> 3, (objects[statueIndices[i]].y + 8) >> 3,(byte)0);
                    return true;
                }	
				return false;
			}
		}
		return false;
	}


	/**
	 * Pushes the statue directly right of the player one cell right. Unlike the other pushes, it
	 * blocks and frees the row at y + h - 8.
	 */
	public boolean pushBlockRight() {
		for (int i = 0; statueIndices[i] != -1; i++) {

			if (PlayerActor.x - scrollX + 8 == objects[statueIndices[i]].x
					&& PlayerActor.y - scrollY == objects[statueIndices[i]].y) {
				
				if (objects[statueIndices[i]].x != (mapWidth - objects[statueIndices[i]].w)
						&& getTileAt( (objects[statueIndices[i]].x + objects[statueIndices[i]].w),
								(objects[statueIndices[i]].y + objects[statueIndices[i]].h - 8)) != 0) {

                    setTile(objects[statueIndices[i]].x >> 3, (objects[statueIndices[i]].y + objects[statueIndices[i]].h - 8) >> 3, (byte) 1);
                    objects[statueIndices[i]].x += 8;
					setTile(objects[statueIndices[i]].x >> 3, (objects[statueIndices[i]].y + objects[statueIndices[i]].h - 8) >> 3, (byte) 0);
					return true;
				}
				return false;
			}
		}
		return false;
	}


	/**
	 * Picks up the first item object (kind 0 to 6) whose position matches the player's feet cell
	 * exactly and that is both collectable and flagged. It is recorded in objectTaken so it stays
	 * gone, and picking up kind 2 on level 17 starts script 2.
	 */
	public void collectItem() {

		for (int i = 0; i < objectCount; i++) {
			if (objects[i].kind <= 6 && PlayerActor.x - scrollX == objects[i].x
					&& PlayerActor.y + 8 - scrollY == objects[i].y) {
				if (objects[i].collectable) {
					if (objects[i].flag) {
						
						objects[i].collectable = false;
						objectTaken[(((levelNumber - 1) & 7) * 16) + i] = true;
						
						player.itemCounts[objects[i].kind]++;
						showMessage("    \u5f97\u5230".concat(GameText.itemNames[objects[i].kind]));
						playSound(0);
						
						if (objects[i].kind == 2
						    && levelNumber == 17) {
							startScript((byte) 2);
						}
					    return;
					}
				}
		    }	
		}
	}


	/**
	 * Moves to another level while keeping health, ammo and the per-group memory arrays, unlike
	 * loadLevel. The loading bar is drawn only when no script is active, apart from the final 100%
	 * step.
	 */
	public void loadNextLevel(byte levelValue) {
		System.gc();
		levelNumber = loadLevelHeader(levelValue, (byte) 0);
		loadIntArray("/bk".concat(String.valueOf(getBackgroundSet(levelNumber))), tileBuffer);
		tileImage = Image.createRGBImage(tileBuffer, 8, 8, false);
		loadBytesAt("/mb", moveMap, levelNumber, 576);

		if (!dialogActive) {
			drawLoading(40);
		}

		levelGroup = levelToGroup(levelNumber);
		buildLevelMap(levelNumber);
		loadLevelObjects(levelNumber);

		if (!dialogActive) {
			drawLoading(80);
		}

		drawLoading(100);
		transitionActive = false;
		showHud = true;

		if (!openingPlayed[(levelNumber - 1) / 8]) {
			openingPlayed[(levelNumber - 1) / 8] = true;
			triggerEvent((byte) (255 - levelNumber));
		}
	}


	/**
	 * Negative keys come from 255 - levelNumber cast to a byte (level 17 gives -18). Positive keys
	 * are floor tile values found by handleKey.
	 */
	public void triggerEvent(byte key) {
		switch (key) {
		case -2:
			startScript((byte) 0);
			break;
		case -10:
			startScript((byte) 9);
			break;
		
		case 78:
			startScript((byte) 6);
			break;
		case 86:
			startScript((byte) 8);
			break;
		case 94:
			startScript((byte) 12);
			break;
				
		
		case -18:
			startScript((byte) 7);
			break;
			
		
		default:
			break;
		}
	}


	/**
	 * Starts a script at its current dialogIndex. frameCounter is reset to 1 so the 20-frame steps
	 * count from here.
	 */
	public void startScript(byte script) {
		
		dialogActive      = true;
		currentScript  = script;
		frameCounter = 1;
	}
	
	/**
	 * A hit requires the shot point, in map coordinates, to lie strictly inside 8 x 16 px from the
	 * enemy's position. Each hit lowers health, but true is returned only on the kill, which also
	 * records the enemy in enemyKilled and adds 1000 to score.
	 */
	public boolean checkEnemyHit() {
		int i;
		
		for ( i = 0; i < enemyCount; i++) {

			if (player.aimLine[0] - scrollX - enemies[i].x > 0 && player.aimLine[0] - scrollX - enemies[i].x < 8
					&& player.aimLine[1] - scrollY - enemies[i].y > 0 && player.aimLine[1] - scrollY - enemies[i].y < 16
					&& enemies[i].alive) {
				enemies[i].health--;
				if (!enemies[i].dead && enemies[i].health <= 0) {
					enemies[i].dead = true;
					enemyKilled[(((levelNumber - 1) & 7) * 8) + i] = true;
					killCount++;
					score += 1000;
					return true;
				}
			}
		}
		return false;
	}


	/**
	 * Stores levelToGroup(levelNumber + 2) as record 1, but only when it is higher than the saved
	 * group; level 15, for example, stores group 3. loadProgress overwrites levelGroup before the
	 * comparison. If the store does not exist, it is created and the record added.
	 */
	public void saveProgress() {
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream(24);
			DataOutputStream dataStream = new DataOutputStream(stream);

			dataStream.writeByte(levelToGroup((byte)(levelNumber + 2)));
		  
			dataStream.close();
			dataStream = null;

			try {
				
				byte reachedGroup = levelToGroup((byte)(levelNumber + 2));
	    
				loadProgress();
				
				if (reachedGroup > levelGroup) {
	        	    
					RecordStore recordstore = RecordStore.openRecordStore(GameText.gameId, false);
					
					recordstore.setRecord(1, stream.toByteArray(), 0, stream.toByteArray().length);
					recordstore.closeRecordStore();
					recordstore = null;
					
	            }
				
			} catch (RecordStoreNotFoundException recordstorenotfoundexception) {
			  
				RecordStore recordstore = RecordStore.openRecordStore(GameText.gameId, true);
			
				recordstore.addRecord(stream.toByteArray(), 0, stream.toByteArray().length);
				recordstore.closeRecordStore();
				recordstore = null;

	        	} catch (Exception exception) {
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Creates the store with record 1 set to group 1 if none exists, so loadProgress and
	 * saveProgress find a record.
	 */
	public void initSaveData() {
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream(24);
			DataOutputStream dataStream = new DataOutputStream(stream); 

		    dataStream.writeByte(1);
		    
		    dataStream.close();
		  	dataStream = null;
				
				try {
					RecordStore recordstore = RecordStore.openRecordStore(GameText.gameId, false);

					recordstore.closeRecordStore();
					recordstore = null;
				} catch (RecordStoreNotFoundException recordstorenotfoundexception) {
				    
					RecordStore recordstore = RecordStore.openRecordStore(GameText.gameId, true);
					
					recordstore.addRecord(stream.toByteArray(), 0, stream.toByteArray().length);
					recordstore.closeRecordStore();
			
				} catch (Exception exception) {
				}
		} catch (Exception exception) {
		}
	}

	/**
	 * Reads the first byte of record 1 into levelGroup. Any failure is swallowed and leaves
	 * levelGroup unchanged.
	 */
	public void loadProgress() {
		try {
			
			RecordStore recordstore = RecordStore.openRecordStore(GameText.gameId, false);
			
		    byte[] record = recordstore.getRecord(1);
		    recordstore.closeRecordStore();
		    recordstore = null;
			
			ByteArrayInputStream stream = new ByteArrayInputStream(record);
			DataInputStream dataStream = new DataInputStream(stream);
		    
			levelGroup = (byte)dataStream.read();
					
			dataStream.close();
			dataStream = null;
		} catch (Exception exception) { 	
		}
	}
	
	public static void drawLaserBeam( Graphics graphics, GameObject object) {
                                       
		// Uses a 16-frame cycle: nothing is drawn in frames 0 and 1 or while params[1] is not 0,
		// the emitter dot from frame 2, and the beam in frames 7 to 15. A kind-9 beam runs down to
		// y + 8 + 8 * params[3], and kinds 10 and 11 run left and right.
		int phase = frameCounter & 15;
		
		graphics.setColor(255);
		
		if (phase < 2 || object.params[1] != 0) {
			return;
		}
		
		switch (object.kind) {

        case 9:   
			graphics.fillArc(scrollX + object.x + 2, scrollY + object.y + 2, 4, 4, 0, 360);
		    if (phase > 6) {
	            graphics.setColor(255);
		        graphics.drawLine(scrollX + object.x + 4, scrollY + object.y + 4, scrollX + object.x + 4, scrollY + object.y + 8 + 8 * object.params[3]);
			}
		    
		    break;  
            
        case 10:
			graphics.fillArc(scrollX + object.x + 4, scrollY + object.y + 2, 4, 4, 90, 180);
		    if (phase > 6) {
			    graphics.setColor(255);
			    graphics.drawLine(scrollX + object.x + 4, scrollY + object.y + 4, scrollX + object.x - 8 * (object.params[3] - 1), scrollY + object.y + 4);
			}
			
		    break;  
            
		case 11:
			graphics.fillArc(scrollX + object.x, scrollY + object.y + 2, 4, 4, -90, 180);
		    if (phase > 6) {
		      graphics.setColor(255);
		      graphics.drawLine(scrollX + object.x + 2, scrollY + object.y + 4, scrollX + object.x + 8 * object.params[3] - 1, scrollY + object.y + 4);
		    }
		    
		    break;
		default:
			break;
		}
		
	}
	
	/**
	 * Decodes nibble-packed pixels in the same bottom-up, low-nibble-first order as buildLevelMap.
	 * Here value 0 is not skipped but becomes palette[colorSet * 16]. On a stream error, whatever
	 * was decoded so far is still drawn.
	 */
	public void drawCompressedImage(InputStream stream, Graphics g, int[] pixels, int x, int y, int width, int height, int colorSet) {

		byte pixelValue;
		byte nibble = 0;
		// The byte cast keeps the row base within 8 bits after & 0xff: row 3 adds 48, and row 8
		// becomes -128, which still selects entries 128 to 143.
		colorSet = (byte) (colorSet << 4);

		try {

			for (int row = height; row > 0; row--) {
				for (int col = 0; col < width; col++) {

					if (((((row - 1) * width) + col) % 2) == 0) {
						nibble = (byte) stream.read();
						pixelValue = (byte) (nibble & 0xf);
						pixels[(((row - 1) * width) + col)] = palette[(pixelValue + colorSet) & 0xff];
					} else {
						pixelValue = (byte) ((nibble & 0xf0) >> 4);
						pixels[(((row - 1) * width) + col)] = palette[(pixelValue + colorSet) & 0xff];
					}
				}
			}
		} catch (Exception exception) {
		}
		g.drawRGB(pixels, 0, width, x, y, width, height, true);

	}

    
	/**
	 * Draws one-byte-per-pixel data directly: width wide and height high, starting at byte
	 * offset, rows bottom-up and mirrored like buildImage. Value 0 is transparent, and paletteRow
	 * picks the 16-colour palette row. A 16 x 16 heart uses all 256 bytes of heartImage.
	 */
	public static void drawTileBlock(Graphics graphics, byte[] data, int x, int y, int width,
			int height, int offset, byte paletteRow, int unusedOffset) {

		int[] pixels = new int[width * height];

		int row;
		
		int srcRow = 0;
		int srcCol = 0;
		
		for (row = height; row > 0; srcRow++) {
			for (srcCol = width; srcCol > 0; srcCol--) {
				if (data[(srcRow * width) + srcCol - 1 + offset] != 0) {
					pixels[((row - 1) * width) + (width - srcCol)] = palette[(data[(srcRow * width) + srcCol - 1 + offset] + (paletteRow * 16)) & 0xff];
				}
			}
			row--;
	     }

		if (width > 0 && height > 0) {
			graphics.drawRGB(pixels, 0, width, x, y, width, height, true);
		}

	}
     
    /**
     * Takes cell coordinates. Indexes outside 0 to 575 are reported and ignored.
     */
    public static void setTile(int x, int y, byte tileState) {
		if ((x + (y * 24)) < moveMap.length && (x + (y * 24) )  >= 0) {
			moveMap[(x + (y * 24))] = tileState;
		} else {
		    System.out.println("arrayIndexOutOfBounds in method setMoveableArray()!");
		}
	}


    /**
     * Edges count as inside, so a rect at (0, 0) of size 8 contains (8, 8).
     */
    public static boolean inRect(int rX, int rY, int rW, int rH, int pX, int pY) {
		boolean result = false; 

		if (pX >= rX && pX <= rX + rW && pY >= rY && pY <= rY + rH) {
			result = true;
	    }

		return result;
	}

    /**
     * Tests the point (otherX + 4, otherY + 8) against each listed box placed relative to (x, y),
     * and returns the first matching box index, or -1. For example, the player at (40, 40) and an
     * enemy at (40, 0) with wide box 0 {-8, -48, 24, 64} give offsets 12 and 16, both in range, so
     * 0 is returned.
     */
    public static byte hitTestSprite(int x, int y, int otherX, int otherY, byte[] rects, byte[][] hitBoxes) {

        for (byte hitbox = 0; hitbox < rects.length; hitbox++) {
				int intersectionX = (otherX + 4 - x - hitBoxes[rects[hitbox]][0]);
				int intersectionY = (otherY + 8 - y - hitBoxes[rects[hitbox]][1]);

				if (intersectionX >= 0 && intersectionX <= hitBoxes[rects[hitbox]][2]
				    && intersectionY >= 0 && intersectionY <= hitBoxes[rects[hitbox]][3]) {

					return rects[hitbox];
				}
	
		}

		return -1;
	}


	/**
	 * Swaps between the first and third frame of the direction on even frames or on the first step
	 * of a press, and back on odd frames. The middle frame is not used here.
	 */
	public void animateWalk(byte direction) {
		if (player.frame == walkFrames[direction - 1][0]
				&& (frameCounter % 2 == 0 || holdTicks < 1 )) {
		
			player.frame = walkFrames[direction - 1][2];
		} else if (player.frame == walkFrames[direction - 1][2]
				&& (frameCounter % 2 == 1 || holdTicks < 1 )) {
			
			player.frame = walkFrames[direction - 1][0];
		}
	}

    

	/**
	 * Without an enemy in the facing boxes, fires a free shot of 8 steps of 8 px in the facing
	 * direction. With one, fires a locked shot that covers the offset to that enemy in four steps.
	 * For example, player map x 40 and enemy x 72 give stepX = 32 >> 2 = 8.
	 */
	public void aimAttack(byte[] hitBoxIds) {
	
		int i;
		byte targetIndex   = -1;
		
		for ( i = 0; i < enemyCount; i++) {
		
			if (!enemies[i].dead) {
				player.aimTarget = hitTestSprite(PlayerActor.x - scrollX, PlayerActor.y - scrollY,
												 enemies[i].x, enemies[i].y, hitBoxIds, enemyHitBoxesWide);
			
				if (player.aimTarget != -1) {
					targetIndex = (byte) i;
					break;
				}
				
		    }
		}
		
		if (targetIndex == -1 && !aiming) {
			aiming = true;
			
			player.aimLine[0] = PlayerActor.x + 4;
			player.aimLine[1] = PlayerActor.y + 8;
			player.aimLine[2] = 8;

			switch (player.direction) {
				
			case 1:
				player.stepX = directions[0][0] << 3;
				player.stepY = directions[0][1] << 3;
				break;
			
			case 2:
				player.stepX = directions[4][0] << 3;
				player.stepY = directions[4][1] << 3;
				break;
			
			case 3:
				player.stepX = directions[6][0] << 3;
				player.stepY = directions[6][1] << 3;
				break;
				
			case 4:
				player.stepX = directions[2][0] << 3;
				player.stepY = directions[2][1] << 3;
				break;
				
			default:
				break;
				
			}
		
		} else if (!aimLocked && !aiming && player.aimTarget != -1) {
			
			player.aimLine[0] = PlayerActor.x + 4;
			player.aimLine[1] = PlayerActor.y + 8;
			player.aimLine[2] = 8;
		
			aimLocked = true;
			aiming   = true;     
           		        
			// the shot covers the distance to the target in four steps
			player.stepX = -PlayerActor.x + scrollX + enemies[targetIndex].x >> 2;
			player.stepY = -PlayerActor.y + scrollY + enemies[targetIndex].y >> 2;
		}
	}

	
	/**
	 * Maps each file byte through the palette and fills the target from the end. For an 8x8 tile
	 * stored row-major, this turns the tile by 180 degrees.
	 */
	public static void loadIntArray(String fileName, int[] target) {

		try {
			InputStream inputstream = "a".getClass().getResourceAsStream(fileName);

			for (int i = 0; i < target.length; i++) {
				target[(target.length - i) - 1] = palette[(inputstream.read() & 0xff)];          
			}

			inputstream.close();
			inputstream = null;
			System.gc();
		} catch (Exception error) {
		}
	}

	
	public static void reserveInit() {  
	}

	/**
	 * Reads the given record (1-based) of a fixed size from a resource; record 2 of 576 bytes
	 * starts at byte 576.
	 */
	public static void loadBytesAt(String fileName, byte[] data, int record, int size) {

		try {
			InputStream inputstream = "a".getClass().getResourceAsStream(fileName);
			inputstream.skip((record - 1) * size);

			for (int i = 0; i < data.length; i++) {
				data[i] = (byte) inputstream.read();
			}

			inputstream.close();
			inputstream = null;
			System.gc();
		} catch (Exception error) {
		}
	}
	

	public static void loadPalette(String fileName) {

		int i;
		
		try {
			InputStream inp = "a".getClass().getResourceAsStream(fileName);

			// each entry is stored as red, green, blue, transparency
			for (i = 0; i < palette.length; i++) {
				palette[i] = ((inp.read() & 0xff)  << 16 ) | ((inp.read() & 0xff) << 8 ) | (inp.read() & 0xff) | ((255 - (inp.read() & 0xff)) << 24);
			}

			inp.close();
			inp = null;
			System.gc();
		} catch (Exception error) {
		}
	}
}
