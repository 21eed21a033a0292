/*
 * Runs one underwater level and the screens around it, driven by the integer `state`. The
 * constructor calls startLevelLoad, which shows a loading screen (6). That screen leads to a
 * briefing (7), then a level start (10) that loads sprites and calls resetLevel. A wipe-in (3, 4)
 * then leads to play (0), where updateGame moves the diver, scrolls the view, spends air and
 * applies hits, and render draws the scene and HUD. Play ends through a wipe-out (1 or 2) into
 * beginTransition, which picks the pause menu (5), the failure message (9) or the score tally (8).
 * Key releases advance those screens. The map, its size and the diver's hit box are public
 * statics, read within this class through overlapsBounds and the tile loops, and updateGame
 * returns a non-zero nextScreen when the caller should leave.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class DiverGame {
	/**
	 * These are static, so they keep their values across DiverGame instances; the constructor does
	 * not reset them.
	 */
	public static int levelNumber = 1;
	public static int maxLevel = 1;
	public static int score = 0;
	/**
	 * Play time in milliseconds. It is saved on pause and at the end of each play frame; state 4
	 * rebuilds startTime from it, so time spent in menus and wipes is not counted.
	 */
	public long elapsedMs;

	public int viewY;
	public int viewX;
	/**
	 * Screen row of the water surface, which lies at map y 30; it is computed as 30 - viewY,
	 * clamped at 0.
	 */
	public int waterLine;
	public int lives;
	/**
	 * 0 play, 1 level ended (wipe out), 2 pause requested (wipe out), 3 and 4 wipe in, 5 pause
	 * menu, 6 loading, 7 briefing, 8 score tally, 9 failure message, 10 level start.
	 */
	public int state;
	/**
	 * Fixed point with 5 fraction bits (32 units per pixel). It holds the view origin that would
	 * centre the diver, so the diver's map pixel is (posX >> 5) + viewCenterX.
	 */
	public int posX;
	public int posY;
	public int velocityX;
	public int velocityY;
	/**
	 * Whole-pixel copies of posX >> 5 and posY >> 5, refreshed after each move and after each
	 * collision snap.
	 */
	public int diverX;
	public int diverY;
	/**
	 * 0 after right input, 1 after left input. It indexes the diver sprite pairs, diverBounds and
	 * the bubble mouth offsets.
	 */
	public int stance;
	public int tileOriginX;
	public int tileOriginY;

	/**
	 * Counts upward as air is used: +1 per underwater frame, up to 600. Hits add to it. At 600
	 * input stops and levelTimer starts, and beginTransition turns it into a remaining-air
	 * percentage.
	 */
	public int oxygen;
	public int timeLimit;
	public long timeElapsedSec;
	public int animFrame = 0;
	public long startTime;
	/**
	 * Counts frames after air runs out. At 15 the level ends, and while it is non-zero the diver
	 * floats up and bubbles stop spawning.
	 */
	public int levelTimer;
	/**
	 * Hit cooldown. A hit sets it to 4, and it is only counted down in render, one per frame drawn
	 * with the out-of-breath sprite; no new hit lands until it is back to 0.
	 */
	public int hurtTimer;
	/**
	 * Snapshot of animFrame taken at the start of each play frame, so water, shimmer and diver
	 * animation all use one phase per frame.
	 */
	public int tick;

	public String scoreLabel;
	public String oxygenLabel;
	public String timeLabel;

	/**
	 * Count of collected tile-13 pickups, turned into score in stepTally at 20 points each.
	 */
	public int pendingBonus;
	public int highlightRow;

	public int scrollX;
	public int scrollY;

	public int tileSetOffset = 0;

	public int[] bubbleFrames;
	public boolean bonusLevel;
	public boolean leftHeld;
	public boolean rightHeld;
	public boolean upHeld;
	public boolean downHeld;
	public boolean runMode;

	public int spawnCountdown;
	public int oxygenDrainTimer;
	public int oxygenBeforeHit;

	/**
	 * Curtain position, fixed point with 5 fraction bits. render draws the curtain's top edge at
	 * (wipeRadius >> 5) - 40 + 17, so lowering it covers the screen and raising it uncovers it.
	 */
	public int wipeRadius;
	public int nextScreen;
	public boolean levelCompleted;
	public GameScreen menuScreen;
	/**
	 * Cleared on pause so that the first FIRE release reaching the menu is swallowed instead of
	 * being forwarded to it.
	 */
	public boolean menuFireArmed;
	public String[] messageLines;
	public String loadingText;
	public int[] lineX;
	/**
	 * Four frame counts that stepTally spends between its scoring phases. A null value marks that
	 * no tally is running.
	 */
	public int[] tallyPauses;
	public SpriteSheet[] headSprites;
	public SpriteSheet[] legSprites;
	public SpriteSheet[] outOfBreathSprites;
	public SpriteSheet airHeadSprite;
	public SpriteSheet airLegsSprite;
	public SpriteSheet[] octoSprites;
	public SpriteSheet[] piranhaSprites;
	public SpriteSheet[] oysterSprites;
	public SpriteSheet[] bubbleSprites;
	public SpriteSheet bubbleSprite;
	public SpriteSheet[] keySprites;
	/**
	 * Indexed by tile & 3. keyCollected becomes 1 when the key pickup is touched; keyStates
	 * becomes 1 when a lock for that key is opened.
	 */
	public byte[] keyCollected;
	public byte[] keyStates;
	public SpriteSheet tileSprite;
	public SpriteSheet[] cornerSprites;
	public SpriteSheet bottomSprite;
	public SpriteSheet bottomSpriteAlt;
	public SpriteSheet leftSprite;
	public SpriteSheet leftSpriteAlt;
	public SpriteSheet fishSprite;
	public SpriteSheet backgroundSprite;
	public SpriteSheet lifeSprite;
	public SpriteSheet pearlSprite;
	public SpriteSheet inkSprite;
	public SpriteSheet doorSprite;
	public SpriteSheet[] auxSprites;
	public int[] fishX;
	public int[] fishY;
	public int[] bubbleX;
	public int[] bubbleY;
	public int[] bubbleTimers;
	public byte[] stateBuf;
	/**
	 * Fixed pool of 20 short-lived objects. objectTypes 0 marks a free slot; 1 is a pickup
	 * sparkle, 5 and -5 move sideways, 2 moves in fixed point by direction, 3 is a splash.
	 */
	public int[] objectX;
	public int[] objectY;
	public short[] objectTypes;
	public int[] frameCounters;
	public int[] bobOffsets;
	public int[] directions;

	public static final byte[] airPocketOffset = new byte[]{0, 0};
	/**
	 * Pairs of (x, y) pixel offsets for the pickup sparkle. Frame counters step by 2, so each
	 * frame reads one pair.
	 */
	public static final byte[] jumpCurve = new byte[]{
			-2, -1, -4, -2, -5, -3, -5, -4, -4, -5, -2, -6, 0, -7,
			2, -8, 4, -9, 5, -10, 5, -11, 4, -12, 2, -13, -2, -14,
			-4, -15, -5, -16, -5, -17, -4, -18, -2, -19, 0, -20, 0, -21,
			0, -22, 0, -23, 0, -24, 0, -25
	};
	/**
	 * Per-hazard {x1, y1, x2, y2} inside a 16-pixel tile: left half, right half, lower half and
	 * upper half, for tiles 52, 68, 84 and 100.
	 */
	public static final byte[][] hazardBounds = new byte[][]{{0, 0, 7, 15}, {8, 0, 15, 15}, {0, 8, 15, 15}, {0, 0, 15, 7}};
	/**
	 * Water-surface offset table. Each tile variant reads it at a phase shifted by a quarter of
	 * its length.
	 */
	public static final byte[] bobBytes = Main.readResource("/bytes.bin", 4);    // loads /bytes.bin
	public static final byte[][] oysterRects = new byte[][]{{-14, -20, 14, 8}, {-14, -20, 14, 8}};
	public static final byte[] oysterFrames = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 1, 0, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1};
	public static final byte[] octoOffset = new byte[]{15, 15};
	/**
	 * Paired with wipeBubbleX: positions of the 15 bubble pairs drawn along the curtain edge,
	 * relative to that edge.
	 */
	public static final int[] wipeBubbleY = new int[]{11, 7, 13, 9, 12, 8, 13, 16, 12, 18, 14, 21, 19, 19, 22};
	/**
	 * Per stance: {x offset, y offset, width, height} of the diver's hit box inside a 64-pixel
	 * frame whose centre is the diver.
	 */
	public static final byte[][] diverBounds = new byte[][]{{18, 18, 32, 22}, {13, 18, 32, 22}};
	public static final byte[] piranhaOffset = new byte[]{14, 14};
	public static final byte[] oysterOffset = new byte[]{16, 24};
	/**
	 * One full sway cycle of 18 steps. It moves rising bubbles sideways and makes key pickups bob.
	 */
	public static final int[] waveOffsets = new int[]{0, 2, 4, 5, 6, 6, 5, 4, 2, 0, -2, -4, -5, -6, -6, -5, -4, -2};
	/**
	 * Parallel with probeX and probeFlags: 12 collision probe points in the 64-pixel diver frame,
	 * four each on the top, bottom and sides.
	 */
	public static final byte[] probeY = new byte[]{20, 20, 20, 20, 41, 41, 41, 41, 25, 36, 25, 36};
	public static final byte[][] octoRects = new byte[][]{{-10, -10, 5, 9}, {-6, -10, 9, 9}};
	public static final byte[][] airPocketRects = new byte[][]{{0, 0, 17, 17}, {0, 0, 17, 17}};
	public static final int[] wipeBubbleX = new int[]{7, 27, 51, 71, 93, 115, 133, 152, 170, 19, 39, 56, 77, 113, 166};
	public static final int[] swimBubbleOffsetX = new int[]{36, 28};
	public static final byte[][] piranhaRects = new byte[][]{{-9, -9, 5, 6}, {-4, -9, 10, 6}};
	public static final byte[] probeX = new byte[]{15, 20, 44, 49, 15, 20, 44, 49, 15, 15, 49, 49};
	/**
	 * Bits say which side a probe guards: 1 left, 2 top, 4 right, 8 bottom. For example, probe
	 * (15, 20) has flags 3, so it counts for both left and top.
	 */
	public static final byte[] probeFlags = new byte[]{3, 2, 2, 6, 9, 8, 8, 12, 1, 1, 4, 4};
	/**
	 * Small bob cycle used by the sideways-moving objects and by the curtain bubbles.
	 */
	public static final int[] sineTable = new int[]{1, 2, 2, 1, -1, -2, -2, -1};
	public static final byte[][] damageRects = new byte[][]{{-13, 4, 17, 17}, {-13, 4, 17, 17}};
	/**
	 * Added to tile 13 when it is drawn, so pickups flicker to frame 14 at two of every eight
	 * phases.
	 */
	public static final byte[] shimmerOffsets = new byte[]{0, 0, 1, 0, 0, 0, 0, 1};
	public static final String[] soundNames = {"/hallelujah", "/openlock", "/pickup", "/snap", "/splash", "/damage",
			"/outofbreath"};

	public static final int[] runBubbleOffsetX = new int[]{21, 45};
	/**
	 * Per-tile bits used in this class: 1 solid, 2 blocks sideways, 4 blocks vertically, 8 skip
	 * normal drawing, 16/32 animate to the next/previous frame, 64/128 horizontal/vertical
	 * current, 256 current runs toward positive, 512 strong current, 4096 hazard, 16384 lock, and
	 * the sign bit marks vents. It is final but mutated: lock entries 148 to 163 lose and regain
	 * bit 1.
	 */
	public static final short[] tileFlags = new short[]{8, 0, 0, 0, 0, 0, 0, 0, 16, 32, 0, 0, 0, 0, 0, 9, 0, 0, 0, 5, 8, 0, 0, 0, 8, 8, 8, 8, 8, 8, 8, 8, 7, 7, 7, 7, 7, 7, 7, 7, 0, 0, 0, 0, 3, 3, 3, 3, 3, 3, 336, 864, 4096, -31928, -31928, -31928, 328, -31928, -31928, -31928, 3, 3, 3, 3, 3, 3, 80, 608, 4096, -32184, -32184, -32184, 72, -32184, -32184, -32184, 5, 5, 5, 5, 5, 5, 144, 672, 4096, -32120, -32120, -32120, 136, -32120, -32120, -32120, 5, 5, 5, 5, 5, 5, 400, 928, 4096, -31864, -31864, -31864, 392, -31864, -31864, -31864, 0, 0, 0, 0, 2048, 2048, 2048, 2048, 2048, 2048, 2048, 2048, 2048, 2048, 2048, 2048, 2048, 2048, 2048, 2048, 1024, 1024, 2048, 1024, 1024, 1024, 2048, 1024, 1024, 1024, 2048, 1024, 1024, 1024, 2048, 1024, 8192, 8192, 8192, 8192, 16387, 16387, 16387, 0, 16387, 16387, 16387, 0, 16387, 16387, 16387, 0, 16387, 16387, 16387, 0};

	public static final int screenWidth = GameCanvas.screenWidth;
	public static final int screenHeight = GameCanvas.screenHeight;
	/**
	 * One extra column and two extra rows cover tiles cut by a scroll offset that is not a
	 * multiple of 16.
	 */
	public static final int visibleCols = screenWidth / 16 + 1;
	public static final int visibleRows = screenHeight / 16 + 2;
	public static final int viewCenterX = screenWidth / 2;
	public static final int viewCenterY = screenHeight / 2;

	/**
	 * The diver's hit box in map pixels, rebuilt each play frame before any overlapsBounds call in
	 * that frame.
	 */
	public static int boundMinX;
	public static int boundMinY;
	public static int boundMaxX;
	public static int boundMaxY;
	/**
	 * Cleared at the start of every updateGame and set when damage lands, so it only reflects the
	 * current frame.
	 */
	public static boolean hitThisFrame = false;

	public static int mapWidth;
	public static int mapHeight;
	/**
	 * Row-major map, one unsigned byte per tile, so index = x + y * mapWidth. resetLevel and
	 * updateGame set it to null while the map is discarded.
	 */
	public static byte[] tiles;
	/**
	 * Divides the gap to full speed when steering without runMode; runMode uses 3, which
	 * accelerates faster.
	 */
	public static int easeDivisor = 5;

	/**
	 * Allocates the fixed-size pools and starts asset loading. The level itself is only built
	 * later, by render state 10.
	 */
	public DiverGame() {
		headSprites = new SpriteSheet[2];
		legSprites = new SpriteSheet[2];
		outOfBreathSprites = new SpriteSheet[2];
		octoSprites = new SpriteSheet[2];
		piranhaSprites = new SpriteSheet[2];
		oysterSprites = new SpriteSheet[1];
		bubbleSprites = new SpriteSheet[1];
		keySprites = new SpriteSheet[4];
		keyCollected = new byte[]{0, 0, 0};
		keyStates = new byte[]{0, 0, 0};
		auxSprites = new SpriteSheet[2];
		fishX = new int[5];
		fishY = new int[5];
		bubbleX = new int[10];
		bubbleY = new int[10];
		bubbleFrames = new int[10];
		bubbleTimers = new int[10];
		leftHeld = false;
		rightHeld = false;
		upHeld = false;
		downHeld = false;
		menuFireArmed = true;
		stateBuf = new byte[probeX.length];
		nextScreen = 0;
		lives = 2;
		runMode = false;
		objectX = new int[20];
		objectY = new int[20];
		objectTypes = new short[20];
		bobOffsets = new int[20];
		frameCounters = new int[20];
		directions = new int[20];
		Main.paused = false;
		startLevelLoad();
	}

	/**
	 * Rebuilds the level from its map file and places objects and the diver. With restart true the
	 * diver starts moving upward with air already full (600) and the clock running; with false,
	 * air and clock start at 0 and levelTimer is cleared.
	 */
	public final void resetLevel(boolean restart) {
		levelCompleted = false;
		tiles = null;
		GameObject.first = null;
		GameObject.last = null;
		// Frees every pool slot; the GameObject list is emptied just above, so no object from the
		// last level survives.
		for (int i = 0; i < objectX.length; i++) {
			objectTypes[i] = 0;
		}
		pendingBonus = 0;
		scrollX = 0;
		scrollY = 0;
		tileOriginX = 0;
		tileOriginY = 0;
		// A countdown of 1 lets the first diver bubble spawn on the first play frame.
		spawnCountdown = 1;
		viewX = 0;
		viewY = 0;
		waterLine = Math.max(30 - viewY, 0);
		posX = 1600;
		elapsedMs = 0L;
		timeElapsedSec = 0L;
		posY = -3200;
		velocityX = 0;
		stance = 0;
		if (restart) {
			velocityY = -160;
			startTime = System.currentTimeMillis();
			oxygen = 600;
		} else {
			velocityY = 0;
			startTime = 0L;
			oxygen = 0;
			levelTimer = 0;
		}
		hurtTimer = 0;
		Main.collectGarbage();
		// Makes all 16 lock tiles solid again, undoing any unlocks from the previous attempt.
		for (int i = 0; i < 16; i++) {
			tileFlags[148 + i] |= 1;
		}

		for (int i = 0; i < keyCollected.length; i++) {
			keyCollected[i] = 0;
			keyStates[i] = 0;
		}

		for (int i = 0; i < fishX.length; i++) {
			fishX[i] = Main.randomInt(screenWidth);
			fishY[i] = Main.randomInt(150);
		}

		for (int i = 0; i < bubbleX.length; i++) {
			bubbleTimers[i] = 0;
		}

		try {
			// Levels above 32 load no map here unless levelTimer is set; levelTimer 15 selects the
			// surface map instead of the numbered level.
			if (levelNumber <= 32 || levelTimer != 0) {
				String path;
				if (levelTimer == 15) {
					path = "/surface.bin";
				} else {
					path = "/level" + levelNumber + "0.bin";
				}

				InputStream is = Main.instance.getClass().getResourceAsStream(path);

				// Header: a 16-bit little-endian width, 2 skipped bytes, a one-byte height and 19
				// more skipped bytes, then width * height tile bytes. For example, bytes 40 and 1
				// give a width of 296.
				mapWidth = is.read();
				mapWidth += is.read() << 8;

				is.skip(2L);
				mapHeight = is.read();

				is.skip(19L);

				// Any exception, including a missing resource, is caught below; the level then
				// keeps whatever was loaded and the default positions set above.
				int size = mapWidth * mapHeight;

				tiles = new byte[size];

				for (int i = 0; i < size; i++) {
					tiles[i] = (byte) is.read();
				}

				is.close();
			}

			// Vent tiles 57, 73, 89 and 105 get a position-based offset from rotA. At x = 0, y =
			// 0, tile 57 reads rotB[0] = 4 and rotA[4] = 1, giving 58, while tile 73 gets rotA[1]
			// = -3, giving 70. Neighbouring vents therefore show their bubbles at different
			// phases.
			byte[] rotA = new byte[]{-4, -3, -2, 0, 1, 2};
			byte[] rotB = new byte[]{4, 1, 2, 5, 0, 3};

			for (int y = 0; y < mapHeight; y++) {
				for (int x = 0; x < mapWidth; x++) {
					int index = x + y * mapWidth;
					int rotXA = x + rotB[y % 6];
					int rotYA = y + rotB[x % 6];

					byte tile = tiles[index];

					// Pixel centre of the tile, where each spawned object is placed.
					int pixelX = x * 16 + 8;
					int pixelY = y * 16 + 8;
					switch (tile) {
						case 16:
							new GameObject(this, pixelX, pixelY, tile, null, null, oysterRects, oysterOffset, 50);
							break;
						case 19:
							new GameObject(this, pixelX, pixelY, tile, bubbleSprites, null, airPocketRects, airPocketOffset, -150);
							break;
						case 20:
						case 25:
							new GameObject(this, pixelX, pixelY, tile, piranhaSprites, GameObject.piranhaFrames, piranhaRects, piranhaOffset, 30);
							break;
						case 24:
						case 29:
						case 30:
							new GameObject(this, pixelX, pixelY, tile, octoSprites, GameObject.octoFrames, octoRects, octoOffset, 30);
							break;
						case 26:
							new GameObject(this, pixelX, pixelY, tile, oysterSprites, oysterFrames, oysterRects, oysterOffset, 30);
							break;
						case 28:
							// diver start position
							posX = pixelX - viewCenterX << 5;
							posY = pixelY - viewCenterY << 5;
							// The view starts on the diver but is clamped at the map's top-left;
							// with the start tile near the left edge, posX can be negative while
							// viewX stays 0.
							viewX = Math.max(posX >> 5, 0);
							viewY = Math.max(posY >> 5, 0);
							waterLine = Math.max(30 - viewY, 0);
							break;
						case 57:
							tiles[index] += rotA[rotXA % 6];
							break;
						case 73:
							tiles[index] += rotA[5 - rotXA % 6];
							break;
						case 89:
							tiles[index] += rotA[5 - rotYA % 6];
							break;
						case 105:
							tiles[index] += rotA[rotYA % 6];
							break;
						default:
							break;
					}
				}
			}
		} catch (Exception e) {
		}

		// Whole-pixel copies of the starting position. If the map failed to load, these come from
		// the defaults set above.
		diverX = posX >> 5;
		diverY = posY >> 5;
	}

	/**
	 * Handles pickups under the diver. Tile 13 is cleared, counted into pendingBonus and replaced
	 * by a sparkle object; tiles 144 to 151 mark their key, chosen by tile & 3, as collected.
	 */
	public final void checkTile(int tileX, int tileY) {
		int index = tileX + tileY * mapWidth;
		int tile = tiles[index] & 0xff;
		if (tile == 13) {
			tiles[index] = 0;
			pendingBonus++;
			spawnObject((short) 1, tileX * 16, tileY * 16, 0, tileSprite);
		}

		if (tile >= 144 && tile < 152) {
			int key = tile & 3;
			if (keyCollected[key] == 0) {
				keyCollected[key] = 1;
			}
		}
	}

	/**
	 * Advances one frame for the current state and returns nextScreen. In play, steps run in
	 * order: pickups, steering, currents, friction and drowning, movement, tile collision, camera,
	 * air, fish, bubbles, objects, hazards and then pause; later steps rely on the positions and
	 * hit box from earlier ones.
	 */
	public final int updateGame() {
		hitThisFrame = false;
		switch (state) {
			case 0: {
				tick = animFrame;
				// Sweeps a 3-by-2 block of tiles around the diver's head and upper body for
				// pickups.
				int tileX = (diverX + viewCenterX - 16) / 16;
				int tileY = (diverY + viewCenterY - 10) / 16;
				checkTile(tileX, tileY);
				checkTile(tileX + 1, tileY);
				checkTile(tileX + 2, tileY);
				checkTile(tileX, tileY + 1);
				checkTile(tileX + 1, tileY + 1);
				checkTile(tileX + 2, tileY + 1);
				int centerTX = (diverX + viewCenterX) / 16;
				int centerTY = (diverY + viewCenterY) / 16;
				int centerTile = tiles[centerTX + centerTY * mapWidth] & 255;
				short tileFlag = tileFlags[centerTile];
				// Tile 18 ends the level as a success; levelCompleted selects the tally path in
				// beginTransition.
				if (centerTile == 18 && oxygen < 600) {
					levelCompleted = true;
					state = 1;
				}

				boolean moveX = false;
				boolean moveY = false;

				// Each held direction closes a fraction of the gap to ±512. From 0 with divisor 5,
				// left gives -102, then -102 - (410 / 5) = -184, approaching -512 (16 pixels per
				// frame).
				if (oxygen < 600 && state == 0) {
					if (leftHeld) {
						velocityX -= (velocityX + 512) / (runMode ? 3 : easeDivisor);
						moveX = true;
					}

					if (rightHeld) {
						velocityX += (512 - velocityX) / (runMode ? 3 : easeDivisor);
						moveX = true;
					}

					if (upHeld) {
						velocityY -= (velocityY + 512) / (runMode ? 3 : easeDivisor);
						moveY = true;
					}

					if (downHeld) {
						velocityY += (512 - velocityY) / (runMode ? 3 : easeDivisor);
						moveY = true;
					}
				}

				// current tiles push the diver
				boolean direction = (tileFlag & 256) == 256;
				boolean large = (tileFlag & 512) == 512;
				// For example, tile 50 has flags 336 (64 + 256 + 16), so each frame it adds +60 to
				// velocityX; flags 864 add +120.
				if ((tileFlag & 64) == 64) {
					velocityX += direction ? (large ? 120 : 60) : -(large ? 120 : 60);
				}

				if ((tileFlag & 128) == 128) {
					velocityY += direction ? (large ? 120 : 60) : -(large ? 120 : 60);
				}

				// Without horizontal input, speed decays by 32 per frame toward 0, so it never
				// overshoots past zero.
				if (!moveX) {
					if (velocityX > 0) {
						velocityX = Math.max(velocityX - 32, 0);
					}

					if (velocityX < 0) {
						velocityX = Math.min(velocityX + 32, 0);
					}
				}

				// Once air is used up, 15 frames pass before the level ends, and the diver rises
				// at up to 64 units per frame meanwhile.
				if (oxygen == 600 || levelTimer > 0) {
					++levelTimer;
					if (levelTimer == 15) {
						state = 1;
					}

					if (velocityY > -64) {
						velocityY -= 38;
					}
				} else if (!moveY) {
					if (velocityY < 0) {
						velocityY = Math.min(velocityY + 32, 0);
					} else {
						// With no vertical input, upward speed decays to 0, and any other speed
						// becomes at least 64, so an idle diver sinks 2 pixels per frame; 200
						// becomes 168.
						velocityY = Math.max(velocityY - 32, 64);
					}
				}

				// The clamp also limits current pushes, which are added after steering.
				if (velocityX > 512) {
					velocityX = 512;
				}

				if (velocityX < -512) {
					velocityX = -512;
				}

				if (velocityY > 512) {
					velocityY = 512;
				}

				if (velocityY < -512) {
					velocityY = -512;
				}

				// The move is applied first and then corrected by the probes below, so a wall snap
				// can undo part of it.
				posX += velocityX;
				posY += velocityY;
				diverX = posX >> 5;
				diverY = posY >> 5;
				int blockedLeft = 0;
				int blockedRight = 0;
				int blockedUp = 0;
				int blockedDown = 0;

				// Each probe reads the tile under its point; only tiles with bit 1 count, and bits
				// 2 and 4 decide whether the probe blocks sideways or vertical motion.
				for (int i = 0; i < probeX.length; ++i) {
					int tile = tiles[(diverX + viewCenterX - 32 + probeX[i]) / 16 + (diverY + viewCenterY - 32 + probeY[i]) / 16 * mapWidth] & 255;
					short flags = tileFlags[tile];
					if ((flags & 1) == 1) {
						byte f = probeFlags[i];
						if ((flags & 2) == 2) {
							if ((f & 1) == 1) {
								++blockedLeft;
							}

							if ((f & 4) == 4) {
								++blockedRight;
							}

							// Touching a lock tile with its key collected opens it: every fourth
							// entry from 148 + key loses bit 1. Tile 153 (key 1) clears 149, 153,
							// 157 and 161.
							if ((flags & 16384) == 16384) {
								int key = tile & 3;
								if (keyCollected[key] == 1) {
									keyStates[key] = 1;
									tileFlags[148 + key] &= ~1;
									tileFlags[148 + key + 4] &= ~1;
									tileFlags[148 + key + 8] &= ~1;
									tileFlags[148 + key + 12] &= ~1;
								}
							}
						}

						if ((flags & 4) == 4) {
							if ((f & 2) == 2) {
								++blockedUp;
							}

							if ((f & 8) == 8) {
								++blockedDown;
							}
						}
					}
				}

				// A side stops motion only when more than one of its probes touches. The snap then
				// aligns that probe column with the tile edge: if the left probe sits 3 pixels
				// into a tile, the diver moves 13 pixels (416 units) right.
				if (blockedLeft > 1 && velocityX < 0) {
					velocityX = 0;
					posX += 16 - ((diverX + viewCenterX - 32 + 15) & 0xf) << 5;
				}

				if (blockedRight > 1 && velocityX > 0) {
					velocityX = 0;
					posX -= ((diverX + viewCenterX - 32 + 49) & 0xf) << 5;
				}

				if (blockedUp > 1 && velocityY < 0) {
					velocityY = 0;
					posY += 16 - ((diverY + viewCenterY - 32 + 20) & 0xf) << 5;
				}

				if (blockedDown > 1 && velocityY > 0) {
					velocityY = 0;
					posY -= ((diverY + viewCenterY - 32 + 41) & 0xf) << 5;
				}

				diverX = posX >> 5;
				diverY = posY >> 5;
				// The camera chases a point 12 frames ahead of the current speed, closing an
				// eighth of the gap, rounded up, each frame; from 0 toward 100 it moves 13. It is
				// clamped so the visible tiles stay inside the map.
				int lookAheadX = diverX + (velocityX >> 5) * 12;
				int lookAheadY = diverY + (velocityY >> 5) * 12;
				if (viewX < lookAheadX) {
					viewX = Math.min(viewX + (lookAheadX - viewX + 7) / 8, (mapWidth - visibleCols) * 16 + 15);
				} else if (viewX > lookAheadX) {
					viewX = Math.max(viewX - (viewX - lookAheadX + 7) / 8, 0);
				}

				if (viewY < lookAheadY) {
					viewY = Math.min(viewY + (lookAheadY - viewY + 7) / 8, (mapHeight - visibleRows) * 16 + 15);
				} else if (viewY > lookAheadY) {
					viewY = Math.max(viewY - (viewY - lookAheadY + 7) / 8, 0);
				}

				// The background scrolls at 1/4 horizontal and 1/6 vertical view speed for
				// parallax.
				waterLine = Math.max(30 - viewY, 0);
				scrollX = viewX / 4;
				scrollY = viewY / 6;
				// At the surface the diver is held on the water line and air refills by 10 per
				// frame; below it, air is used only outside bonus levels.
				if (diverY - viewY + viewCenterY <= waterLine) {
					diverY = waterLine + viewY - viewCenterY;
					posY = diverY << 5;
					oxygen = Math.max(oxygen - 10, 0);
				} else if (!bonusLevel) {
					oxygen = Math.min(oxygen + 1, 600);
				}

				// Fish move one pixel left per frame in parallax space and wrap to the right edge
				// at a new random height.
				for (int i = 0; i < fishX.length; ++i) {
					--fishX[i];
					if (fishX[i] < scrollX - 10) {
						fishX[i] = scrollX + screenWidth;
						fishY[i] = Main.randomInt(150);
					}
				}

				// A bubble rises 2 pixels per frame while its timer exceeds its sway frame, it
				// stays below map y 30 and its tile is not solid; otherwise its timer is zeroed,
				// freeing the slot.
				for (int i = 0; i < bubbleX.length; ++i) {
					if (bubbleTimers[i] > bubbleFrames[i] && bubbleY[i] > 30 && (tileFlags[tiles[bubbleX[i] / 16 + bubbleY[i] / 16 * mapWidth] & 255] & 1) == 0) {
						bubbleY[i] -= 2;
						bubbleFrames[i] = (bubbleFrames[i] + 1) % waveOffsets.length;
					} else {
						bubbleTimers[i] = 0;
					}
				}

				// Every 2 + Main.randomInt(5) frames, a bubble is placed at the diver's mouth in
				// the first free slot; when all 10 are busy, none is added. No bubbles spawn once
				// air has run out.
				if (levelTimer == 0) {
					--spawnCountdown;
					if (spawnCountdown < 1) {
						spawnCountdown = 2 + Main.randomInt(5);

						for (int i = 0; i < bubbleX.length; ++i) {
							if (bubbleTimers[i] == 0) {
								bubbleX[i] = diverX + (runMode ? runBubbleOffsetX[stance] : swimBubbleOffsetX[stance]) - 32 + viewCenterX;
								bubbleY[i] = diverY + (runMode ? 41 : 12) - 32 + viewCenterY;
								bubbleFrames[i] = 0;
								bubbleTimers[i] = 10 + Main.randomInt(20);
								break;
							}
						}
					}
				}

				// Must come before object, pool and hazard checks, since overlapsBounds reads
				// these statics.
				boundMinX = diverX + diverBounds[stance][0] - 32 + viewCenterX;
				boundMinY = diverY + diverBounds[stance][1] - 32 + viewCenterY;
				boundMaxX = boundMinX + diverBounds[stance][2];
				boundMaxY = boundMinY + diverBounds[stance][3];

				// A positive result is damage added to used air, applied only outside the hurt
				// cooldown. A negative result lowers used air (refill), with no cooldown, but not
				// once air has run out.
				for (GameObject obj = GameObject.first; obj != null; obj = obj.next) {
					int action = obj.update(animFrame);
					if (action > 0) {
						if (hurtTimer == 0) {
							hurtTimer += 4;
							oxygenBeforeHit = oxygen;
							oxygenDrainTimer = 5;
							oxygen = Math.min(oxygen + action, 600);
							hitThisFrame = true;
						}
					} else if (action < 0 && levelTimer == 0) {
						oxygenBeforeHit = oxygen;
						oxygenDrainTimer = 5;
						oxygen = Math.max(oxygen + action, 0);
					}
				}

				// Only non-zero slots update. Their counters rise once per frame here, and once
				// more for type 1.
				int count = objectX.length;
				for (int i = 0; i < count; ++i) {
					short type = objectTypes[i];
					if (type != 0) {
						boolean remove = false;
						boolean damage = false;
						++frameCounters[i];
						switch (objectTypes[i]) {
							// Moves sideways by its own type value (±5 pixels) while bobbing. On a
							// solid tile or on contact with the diver it turns into splash type 3;
							// a lookup outside the map throws and frees the slot.
							case -5:
							case 5:
								objectX[i] += type;
								bobOffsets[i] = sineTable[frameCounters[i] % sineTable.length];

								try {
									if ((tileFlags[tiles[(objectX[i] + 11) / 16 + (objectY[i] + 15) / 16 * mapWidth] & 255] & 1) == 1) {
										objectTypes[i] = 3;
										frameCounters[i] = 0;
									}

									if (overlapsBounds(objectX[i] + 8, objectY[i] + bobOffsets[i] + 8, objectX[i] + 21, objectY[i] + bobOffsets[i] + 21)) {
										objectTypes[i] = 3;
										frameCounters[i] = 0;
										damage = true;
									}
								} catch (Exception e) {
									remove = true;
								}
								break;

							// The extra increment makes the counter step through jumpCurve pairs;
							// the slot frees at 50, after 25 frames.
							case 1:
								++frameCounters[i];
								remove = frameCounters[i] >= jumpCurve.length;
								break;

							// Coordinates are fixed point (>> 5 gives pixels), and it moves 8
							// units per direction step each frame. It is removed on a solid tile
							// or when leaving the map; diver contact also deals damage.
							case 2: {
								objectX[i] += GameObject.stepX(directions[i]) * 8;
								objectY[i] += GameObject.stepY(directions[i]) * 8;
								int x = objectX[i] >> 5;
								int y = objectY[i] >> 5;

								try {
									if ((tileFlags[tiles[x / 16 + y / 16 * mapWidth] & 255] & 1) == 1) {
										remove = true;
									}
								} catch (Exception e) {
									remove = true;
								}

								if (overlapsBounds(x - 4, y - 4, x + 4, y + 4)) {
									remove = true;
									damage = true;
								}
								break;
							}

							// A splash reset to 0 lives for frames 1 and 2 and is freed when its
							// counter reaches 3.
							case 3:
								if (frameCounters[i] == 3) {
									remove = true;
								}
								break;

							default:
								break;
						}

						if (remove) {
							objectTypes[i] = 0;
						}

						if (damage && hurtTimer == 0) {
							hurtTimer += 4;
							oxygenBeforeHit = oxygen;
							oxygenDrainTimer = 5;
							// Pool hits add 40 to used air and share the hurt cooldown with every
							// other damage source.
							oxygen = Math.min(oxygen + 40, 600);
							hitThisFrame = true;
						}
					}
				}

				int startCol = viewX / 16;
				int startRow = viewY / 16;

				// Scans only the visible tiles, so water and hazards off screen cannot hurt the
				// diver.
				for (int ty = 0; ty < visibleRows; ++ty) {
					for (int tx = 0; tx < visibleCols; ++tx) {
						int tile = tiles[tx + startCol + (ty + startRow) * mapWidth] & 255;
						short tileFlag2 = tileFlags[tile];

						if (tile >= 112 && tile < 144) {
							// animated water surface
							byte offset = bobBytes[(tick + bobBytes.length * (tile & 3) / 4) % bobBytes.length];
							// Masking with 0xfff0 rounds down to the tile's left edge in map
							// pixels, which equals (tx + startCol) * 16.
							int waterX = tx * 16 + viewX & 0xfff0;
							int waterY = (ty * 16 + viewY & 0xfff0) - 4;
							if (tile >= 128) {
								waterY -= offset - 8;
							}

							if (overlapsBounds(waterX, waterY, waterX + 16, waterY + 16 + offset)) {
								if (hurtTimer == 0) {
									hurtTimer += 4;
									oxygenBeforeHit = oxygen;
									oxygenDrainTimer = 5;
									oxygen = Math.min(oxygen + 80, 600);
									hitThisFrame = true;
									velocityX = 0;
									velocityY = 0;
								}

								// Touching water tiles always moves the diver clear of the tile,
								// even during the cooldown; only the damage and the stop wait for
								// it to end.
								if (tile >= 128) {
									posY = (ty + startRow) * 16 - 14 - viewCenterY << 5;
								} else {
									posY = (ty + startRow) * 16 + 39 - viewCenterY << 5;
								}
							}
						} else if ((tileFlag2 & 4096) == 4096) {
							int hazardX = tx * 16 + viewX & 0xfff0;
							int hazardY = ty * 16 + viewY & 0xfff0;
							int idx = 0;
							// Any other hazard tile falls back to the left-half box at index 0.
							switch (tile) {
								case 52:
									idx = 0;
									break;
								case 68:
									idx = 1;
									break;
								case 84:
									idx = 2;
									break;
								case 100:
									idx = 3;
									break;
								default:
									break;
							}

							if (hurtTimer == 0 && overlapsBounds(hazardX + hazardBounds[idx][0], hazardY + hazardBounds[idx][1], hazardX + hazardBounds[idx][2], hazardY + hazardBounds[idx][3])) {
								hurtTimer += 4;
								oxygenBeforeHit = oxygen;
								oxygenDrainTimer = 5;
								oxygen = Math.min(oxygen + 30, 600);
								hitThisFrame = true;
							}
						}
					}
				}

				// The pause check runs after the full update, so the frame finishes before the
				// menu wipe begins.
				if (Main.paused) {
					Main.paused = false;
					state = 2;
					menuFireArmed = false;
					beginTransition();
					break;
				}
				elapsedMs = System.currentTimeMillis() - startTime;
				break;
			}

			case 1:
			case 2:
				// The radius shrinks by a quarter of (radius + 512); 6400 becomes 4672. Below 32,
				// beginTransition picks the next screen.
				wipeRadius -= (wipeRadius + 512) / 4;
				if (wipeRadius < 32) {
					beginTransition();
				}
				break;

			case 3:
				// Parallax is recomputed if either offset is still 0. This case has no break and
				// falls into state 4, so the radius grows here too.
				if (scrollX == 0 || scrollY == 0) {
					scrollX = viewX / 4;
					scrollY = viewY / 6;
				}

				if (wipeRadius > 384) {
					state = 4;
				}

			case 4:
				// It grows by a quarter each frame: 128, 160, 200, 250, 312, 390. Past 384 state 3
				// hands over to 4, and play resumes once the curtain edge is below the screen.
				wipeRadius += wipeRadius / 4;
				if (wipeRadius > 40 + screenHeight << 5) {
					// Rebasing startTime on elapsedMs makes the level clock ignore the wipe and
					// any pause; held keys are cleared so old presses do not steer.
					startTime = System.currentTimeMillis() - elapsedMs;
					leftHeld = false;
					rightHeld = false;
					upHeld = false;
					downHeld = false;
					state = 0;
				}
				break;

			default:
				break;
		}

		// Leaving the level drops the map and the object list.
		if (nextScreen != 0) {
			tiles = null;
			GameObject.first = null;
			GameObject.last = null;
		}

		return nextScreen;
	}

	/**
	 * Draws by state, and also changes state: it counts down hurtTimer and oxygenDrainTimer,
	 * updates timeElapsedSec, ends play on time-out, and advances the loading, menu and start
	 * states.
	 */
	public final void render(Graphics gfx) {
		switch (state) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4: {
				// The background strip is tiled horizontally at parallax offsets; lighter fills go
				// above it and a deeper fill below.
				int bgY = 150 - scrollY;
				gfx.setColor(0, 222, 214);
				fillRect(gfx, 0, waterLine, screenWidth, bgY);

				for (int x = 0 - scrollX % backgroundSprite.sheetWidth; x < screenWidth; x += backgroundSprite.sheetWidth) {
					backgroundSprite.drawFrame(gfx, 0, x, bgY);
				}

				int seaY = bgY + backgroundSprite.sheetHeight;
				gfx.setColor(4, 150, 180);
				fillRect(gfx, 0, seaY, screenWidth, screenHeight - seaY);

				for (int i = 0; i < fishX.length; ++i) {
					fishSprite.drawFrame(gfx, i & 1, fishX[i] - scrollX, fishY[i] - scrollY);
				}

				gfx.setColor(163, 255, 255);
				fillRect(gfx, 0, 0, screenWidth, waterLine);

				for (int i = 0; i < bubbleX.length; ++i) {
					if (bubbleTimers[i] > 0) {
						bubbleSprite.drawFrame(gfx, i & 1, bubbleX[i] - waveOffsets[bubbleFrames[i]] - viewX, bubbleY[i] - viewY);
					}
				}

				// Objects draw in map coordinates, so the view offset is applied and then undone;
				// each translate must stay paired.
				gfx.translate(-viewX, -viewY);

				for (GameObject obj = GameObject.first; obj != null; obj = obj.next) {
					obj.render(gfx, tick);
				}

				gfx.translate(viewX, viewY);
				// Converts the diver's view-origin position to screen pixels at the top-left of
				// its 64-pixel frame.
				int divX = diverX - viewX - 32 + viewCenterX;
				int divY = diverY - viewY - 32 + viewCenterY;
				if (levelTimer > 0) {
					divY += 10;
					airHeadSprite.drawFrame(gfx, 0, divX, divY);
					airLegsSprite.drawFrame(gfx, tick & 1, divX, divY);
				} else if (hurtTimer <= 0 && oxygen <= 400) {
					headSprites[stance].drawFrame(gfx, runMode ? 2 : tick % 5, divX, divY);
					legSprites[stance].drawFrame(gfx, runMode ? 2 : tick % 5, divX, divY);
				} else {
					// The out-of-breath sprite shows while hurt or once used air passes 400.
					if (hurtTimer > 0) {
						--hurtTimer;
					}

					outOfBreathSprites[stance].drawFrame(gfx, tick & 1, divX, divY);
				}

				gfx.translate(-viewX, -viewY);
				int count = objectX.length;

				// Drawn in map coordinates, after the diver and before the tile layer.
				for (int i = 0; i < count; ++i) {
					switch (objectTypes[i]) {
						case -5:
						case 5:
							inkSprite.drawFrame(gfx, 0, objectX[i], objectY[i] + bobOffsets[i]);
							break;
						case 1:
							// Reads the current (x, y) pair from jumpCurve, starting at the
							// pickup's tile corner.
							tileSprite.drawFrame(gfx, 15, objectX[i] + jumpCurve[frameCounters[i]], objectY[i] + jumpCurve[frameCounters[i] + 1]);
							break;
						case 2:
							// Fixed-point positions are turned into pixels and centred on the
							// 12-pixel pearl frame.
							pearlSprite.drawFrame(gfx, frameCounters[i] % 5, (objectX[i] >> 5) - 6, (objectY[i] >> 5) - 6);
							break;
						case 3: {
							int inkX = objectX[i];
							int inkY = objectY[i] + bobOffsets[i];
							inkSprite.drawFrame(gfx, frameCounters[i], inkX, inkY);
							// On the splash's second frame, frames 2 to 7 are drawn on top as
							// well.
							if (frameCounters[i] == 2) {
								inkSprite.drawFrame(gfx, 2, inkX, inkY);
								inkSprite.drawFrame(gfx, 3, inkX, inkY);
								inkSprite.drawFrame(gfx, 4, inkX, inkY);
								inkSprite.drawFrame(gfx, 5, inkX, inkY);
								inkSprite.drawFrame(gfx, 6, inkX, inkY);
								inkSprite.drawFrame(gfx, 7, inkX, inkY);
							}
							break;
						}
						default:
							break;
					}
				}

				gfx.translate(viewX, viewY);
				// Sub-tile scroll offsets; each tile draws shifted left and up by them.
				int offX = viewX & 15;
				int offY = viewY & 15;
				int startCol = viewX / 16;
				int startRow = viewY / 16;

				for (int ty = 0; ty < visibleRows; ++ty) {
					for (int tx = 0; tx < visibleCols; ++tx) {
						int tile = tiles[tx + startCol + (ty + startRow) * mapWidth] & 255;
						int drawX = (tx << 4) - offX;
						int drawY = (ty << 4) - offY;
						short flags = tileFlags[tile];
						// Water tiles draw through clip windows sized by the current wave.
						// Variants at 128 and above draw frame 12 clipped to the wave height at
						// the tile's bottom, then frame 11 above it.
						if (tile >= 112 && tile < 144) {
							// animated water surface, drawn through clip windows
							int waterOffset = bobBytes.length * (tile & 3) / 4;
							byte wave = bobBytes[(tick + waterOffset) % bobBytes.length];
							int waterH = 16 + wave;
							if (tile >= 128) {
								clipTo(gfx, 0, drawY + 16 - wave, screenWidth, wave);
								tileSprite.drawFrame(gfx, 12, drawX, drawY + 16 - wave);
								clipTo(gfx, 0, 0, screenWidth, screenHeight);
								tileSprite.drawFrame(gfx, 11, drawX, drawY - wave);
							} else {
								if (wave > 0) {
									clipTo(gfx, 0, drawY, screenWidth, wave);
									tileSprite.drawFrame(gfx, 12, drawX, drawY);
								}

								clipTo(gfx, 0, drawY, screenWidth, waterH);
								tileSprite.drawFrame(gfx, 10, drawX, drawY + wave);
								clipTo(gfx, 0, 0, screenWidth, screenHeight);
							}
						} else {
							// Flag 16 shows the next frame and flag 32 the previous one, during
							// two of every four ticks.
							if ((flags & 16) == 16 && (tick & 3) > 1) {
								++tile;
							}

							if ((flags & 32) == 32 && (tick & 3) > 1) {
								--tile;
							}

							if (tile == 13) {
								tile += shimmerOffsets[(tick + (tx + startCol & 7) + (ty + startRow & 7)) % shimmerOffsets.length];
							}

							if ((flags & 8) == 0) {
								// Tile ranges map to sheets: below 32 the base sheet; 32 to 43 a
								// corner sheet per pair, using tile & 1 as the frame; then 16-tile
								// spans of the left, alternate-left, bottom and alternate-bottom
								// sheets.
								if (tile < 144) {
									if (tile < 32) {
										tileSprite.drawFrame(gfx, tile, drawX, drawY);
									} else if (tile < 44) {
										cornerSprites[(tile - 32) / 2].drawFrame(gfx, tile & 1, drawX, drawY);
									} else if (tile < 60) {
										leftSprite.drawFrame(gfx, tile - 44, drawX, drawY);
									} else if (tile < 76) {
										leftSpriteAlt.drawFrame(gfx, tile - 60, drawX, drawY);
									} else if (tile < 92) {
										bottomSprite.drawFrame(gfx, tile - 76, drawX, drawY);
									} else {
										bottomSpriteAlt.drawFrame(gfx, tile - 92, drawX, drawY);
									}
								} else {
									int key = tile & 3;
									if (tile < 152) {
										if (tile < 148) {
											if (keyCollected[key] == 0) {
												// Key pickups bob with waveOffsets and flash to
												// sheet 3 every eighth frame; tiles 148 to 151 show
												// a key slot until that lock opens.
												keySprites[(animFrame & 7) == 0 ? 3 : key].drawFrame(gfx, 0, drawX, drawY + waveOffsets[animFrame % waveOffsets.length]);
											}
										} else if (keyStates[key] == 0) {
											keySprites[key].drawFrame(gfx, 1, drawX, drawY);
										}
									} else {
										// Each group of four lock tiles uses two door frames,
										// closed and open. Tile 156 gives (4 / 2) + keyStates[0],
										// that is frame 2 or 3.
										doorSprite.drawFrame(gfx, ((tile - 152 & 4092) / 2) + keyStates[key], drawX, drawY);
									}
								}
							} else if ((flags & ~0x7fff) == -32768) {
								// bubbles rising from vents
								int frame = (animFrame % 12) >> 1;
								int side = animFrame % 2;
								// Frame runs over 0, 1, 2, 4, 5, 6 across 12 animFrames, skipping
								// 56, which is not a vent tile. At animFrame 7 it becomes 4, so
								// tiles 57, 73, 89 and 101 show a bubble.
								if (frame > 2) {
									++frame;
								}

								if (tile == 53 + frame) {
									bubbleSprite.drawFrame(gfx, 1, drawX + (side << 3), drawY + 8);
								}

								if (tile == 69 + frame) {
									bubbleSprite.drawFrame(gfx, 1, drawX + ((2 - side) << 3), drawY + 8);
								}

								if (tile == 85 + frame) {
									bubbleSprite.drawFrame(gfx, 1, drawX + 8, drawY + ((2 - side) << 3));
								}

								if (tile == 101 + frame) {
									bubbleSprite.drawFrame(gfx, 1, drawX + 8, drawY + (side << 3));
								}
							}
						}
					}
				}

				if (levelTimer == 0) {
					// minimap
					int startX = Math.max((diverX + viewCenterX + 8) / 16 - 12, 0);
					int startY = Math.max((diverY + viewCenterY + 8) / 16 - 12, 0);
					// The window is 24 tiles around the diver, clamped at the map's top-left, at 2
					// pixels per tile, with solid tiles marked.
					int endX = Math.min(startX + 24, mapWidth - 1) - startX;
					int endY = Math.min(startY + 24, mapHeight - 1) - startY;
					gfx.setColor(0);

					for (int ty = 0; ty < endY; ++ty) {
						for (int tx = 0; tx < endX; ++tx) {
							if ((tileFlags[tiles[tx + startX + (ty + startY) * mapWidth] & 255] & 1) == 1) {
								bubbleSprite.drawFrame(gfx, 2, 4 + tx * 2, 4 + ty * 2);
							}
						}
					}

					drawRect(gfx, 3, 3, endX * 2 + 1, endY * 2 + 1);
					int miniX = (diverX + viewCenterX + 8) / 16 - startX;
					int miniY = (diverY + viewCenterY + 8) / 16 - startY;
					// The diver marker blinks red and white every two ticks.
					gfx.setColor((tick & 3) > 1 ? 16711680 : 16777215);
					fillRect(gfx, 4 + miniX * 2, 4 + miniY * 2, 2, 2);
				}

				int displayOxygen;
				int oxyW;
				// Above 400 the gauge flashes full every other 4 ticks. Otherwise the width is
				// scaled to 70 pixels (300 gives 35), and for 5 frames after a change the older
				// width is kept so the gap shows.
				if (oxygen > 400 && (tick & 7) <= 3 && levelTimer <= 0) {
					oxyW = 70;
					displayOxygen = 70;
				} else {
					oxyW = oxygen * 70 / 600;
					if (oxygenDrainTimer > 0) {
						--oxygenDrainTimer;
						displayOxygen = oxygenBeforeHit * 70 / 600;
					} else {
						displayOxygen = oxyW;
					}
				}

				drawAirGauge(gfx, displayOxygen, oxyW);

				// One icon per spare life, 13 pixels apart from the right edge.
				for (int i = 0; i < lives; ++i) {
					lifeSprite.drawFrame(gfx, 0, screenWidth - 15 - i * 13, 31);
				}

				int keyOffset = 0;

				for (int key = 0; key < keyCollected.length; ++key) {
					if (keyCollected[key] == 1) {
						keySprites[key].drawFrame(gfx, 2, screenWidth - 13 - keyOffset++ * 9, 43);
					}
				}

				// The clock advances only in play. Outside play, timeElapsedSec keeps its last
				// value, and stepTally later counts it up.
				if (state == 0) {
					timeElapsedSec = (System.currentTimeMillis() - startTime) / 1000L;
				}

				// Running out of time ends the level; unless it was completed or is a bonus level,
				// beginTransition then shows the failure message.
				if (timeElapsedSec >= timeLimit) {
					state = 1;
				}

				Main.drawText(gfx, formatTime(timeLimit - timeElapsedSec), screenWidth - 34, 18);
				if (state != 0) {
					// The curtain covers from its edge down, with bobbing bubble pairs along the
					// edge.
					int radius = (wipeRadius >> 5) - 40;
					gfx.setColor(13209);
					fillRect(gfx, 0, Math.max(radius + 17, 0), screenWidth, screenHeight);

					for (int i = 0; i < wipeBubbleX.length; ++i) {
						int firstBob = sineTable[(i * 2 + animFrame) % sineTable.length];
						int secondBob = sineTable[(i * 3 + animFrame) % sineTable.length];
						bubbleSprites[0].drawFrame(gfx, 0, wipeBubbleX[i] - 9, wipeBubbleY[i] - 9 + radius + firstBob);
						bubbleSprites[0].drawFrame(gfx, 1, wipeBubbleX[i] + 2, wipeBubbleY[i] - 8 + radius + secondBob);
					}
				}
				break;
			}

			case 5: {
				// The menu's choice is read before painting. 12 resumes play through the wipe-in,
				// and 13 asks the caller for screen 2.
				int screen = menuScreen.getNextScreen();
				menuScreen.paint(gfx);
				menuScreen.frameCounter++;
				if (screen == 12) {
					Main.collectGarbage();
					menuScreen = null;
					Main.collectGarbage();
					state = 3;
					Main.paused = false;
					wipeRadius = 128;
				}

				if (screen == 13) {
					nextScreen = 2;
				}
				break;
			}

			case 6: {
				gfx.setColor(13209);
				fillRect(gfx, 0, 0, screenWidth, screenHeight);
				// Loading finishes at 100%; the bonus flag and time limit (15 or 420 seconds) are
				// set and the briefing follows.
				String text = loadingText + " " + Main.loadProgress + "%";
				if (Main.loadProgress == 100) {
					bonusLevel = isBonusLevel(levelNumber);
					timeLimit = bonusLevel ? 15 : 420;
					state = 7;
				}

				Main.drawText(gfx, text, -1024, screenHeight / 2);
				break;
			}

			case 9:
				if (messageLines == null) {
					int index = timeElapsedSec >= timeLimit ? 21 : 20;
					String text = Main.readText(null, 22) + "\n\n" + Main.readText(null, index);
					messageLines = Main.wrapText(text, screenWidth);
					lineX = GameScreen.centerOffsets(messageLines);
				}

			case 7:
				// The briefing is the level's text plus two lines for prompt text 27 and the time
				// limit, placed over the padding newlines.
				if (state == 7 && messageLines == null) {
					int index = 31 + levelNumber - 1;
					String text = Main.readText(null, index);

					messageLines = Main.wrapText(text + "\n\n\n\n", screenWidth);
					messageLines[messageLines.length - 2] = Main.readText(null, 27);
					messageLines[messageLines.length - 1] = Main.readText(null, 14) + " " + formatTime(timeLimit);
					lineX = GameScreen.centerOffsets(messageLines);
				}
				// 100 only matches a row index if there are more than 100 lines; below, the tally
				// sets its own row.
				highlightRow = 100;

			case 8: {
				// The tally rows are rewritten each frame from the live counters, and stepTally
				// moves one step per frame.
				if (state == 8) {
					if (messageLines == null) {
						String text = Main.readText(null, 16);

						messageLines = Main.wrapText(text + "\n\n\n\n\n\n\n", screenWidth);
						timeLabel = Main.readText(null, 14);
						oxygenLabel = Main.readText(null, 19);
						scoreLabel = Main.readText(null, 15);
					} else {
						// Keeps animFrame below 20 so scale in stepTally stays positive.
						animFrame %= 20;
					}

					// The rows are the fifth-last (pickups, marked with tile frame 14),
					// fourth-last (time left), third-last (air percent) and last (score).
					highlightRow = messageLines.length - 5;
					messageLines[highlightRow] = "   " + pendingBonus;
					messageLines[messageLines.length - 4] = timeLabel + " " + formatTime(timeLimit - timeElapsedSec);
					messageLines[messageLines.length - 3] = oxygenLabel + " " + oxygen + "%";
					messageLines[messageLines.length - 1] = scoreLabel + " " + score;
					lineX = GameScreen.centerOffsets(messageLines);
					stepTally(timeLimit);
				}

				gfx.setColor(13209);
				fillRect(gfx, 0, 0, screenWidth, screenHeight);
				// Lines are 20 pixels apart and the block is centred vertically.
				int y = (screenHeight - messageLines.length * 20 + 4 - Main.font.sheetHeight) / 2;

				for (int i = 0; i < messageLines.length; ++i) {
					if (highlightRow == i) {
						tileSprite.drawFrame(gfx, 14, lineX[i], y - 3);
					}

					Main.drawText(gfx, messageLines[i], lineX[i], y);
					y += 20;
				}

				// The footer blinks once the tally has drained air to 0, or whenever no tally is
				// running.
				if ((tallyPauses == null || oxygen == 0) && (animFrame & 7) > 3) {
					Main.drawText(gfx, GameScreen.footerText, GameScreen.footerX, screenHeight - Main.font.sheetHeight);
				}
				break;
			}

			case 10:
				// Starts the level behind the curtain. resetLevel(false) leaves startTime at 0,
				// and state 4 later starts the clock from elapsedMs = 0.
				state = 3;
				Main.paused = false;
				wipeRadius = 128;
				messageLines = null;
				lineX = null;
				loadSprites();
				resetLevel(false);
				break;

			default:
				break;
		}
	}

	/**
	 * Tile sheets reload whenever startLevelLoad has cleared them; character sheets load only
	 * once, guarded by inkSprite.
	 */
	public final void loadSprites() {
		if (leftSpriteAlt == null) {
			tileSprite = SpriteSheet.loadCached("/tiles.bin", tileSetOffset);
			cornerSprites = new SpriteSheet[4];
			cornerSprites[0] = SpriteSheet.loadCached("/corner.bin", tileSetOffset);
			cornerSprites[1] = SpriteSheet.loadCached("/corner.bin", 1 | tileSetOffset);
			cornerSprites[2] = SpriteSheet.loadCached("/corner.bin", 2 | tileSetOffset);
			cornerSprites[3] = SpriteSheet.loadCached("/corner.bin", 3 | tileSetOffset);
			bottomSprite = SpriteSheet.loadCached("/bottom.bin", tileSetOffset);
			bottomSpriteAlt = SpriteSheet.loadCached("/bottom.bin", 2 | tileSetOffset);
			leftSprite = SpriteSheet.loadCached("/left.bin", tileSetOffset);
			leftSpriteAlt = SpriteSheet.loadCached("/left.bin", 1 | tileSetOffset);
		}

		if (inkSprite == null) {
			headSprites[0] = SpriteSheet.loadCached("/diverswimhead.bin", 512);
			headSprites[1] = SpriteSheet.loadCached("/diverswimhead.bin", 512 + 1);
			legSprites[0] = SpriteSheet.loadCached("/diverswimlegs.bin", 512);
			legSprites[1] = SpriteSheet.loadCached("/diverswimlegs.bin", 512 + 1);
			outOfBreathSprites[0] = SpriteSheet.loadCached("/outofbreath.bin", 512);
			outOfBreathSprites[1] = SpriteSheet.loadCached("/outofbreath.bin", 512 + 1);
			airHeadSprite = SpriteSheet.loadCached("/airouthead.bin", 512);
			airLegsSprite = SpriteSheet.loadCached("/airoutlegs.bin", 512);
			octoSprites[0] = SpriteSheet.loadCached("/octo.bin", 0);
			octoSprites[1] = SpriteSheet.loadCached("/octo.bin", 1);
			piranhaSprites[0] = SpriteSheet.loadCached("/piranha.bin", 0);
			piranhaSprites[1] = SpriteSheet.loadCached("/piranha.bin", 1);
			oysterSprites[0] = SpriteSheet.loadCached("/oister.bin", 0);
			bubbleSprites[0] = SpriteSheet.loadCached("/airpocket.bin", 0);
			bubbleSprite = SpriteSheet.loadCached("/diverbubbles.bin", 0);
			fishSprite = SpriteSheet.loadCached("/fish.bin", 0);
			backgroundSprite = SpriteSheet.loadCached("/background.bin", 4);
			lifeSprite = SpriteSheet.loadCached("/lifeindicator.bin", 0);
			pearlSprite = SpriteSheet.loadCached("/perl.bin", 0);
			doorSprite = SpriteSheet.loadCached("/door.bin", 0);
			keySprites[0] = SpriteSheet.loadCached("/key.bin", 0);
			keySprites[1] = SpriteSheet.loadCached("/key.bin", 64);
			keySprites[2] = SpriteSheet.loadCached("/key.bin", 128);
			keySprites[3] = SpriteSheet.loadCached("/key.bin", 256);
			// Frames 1 and 2 of the fourth key sheet are dropped after loading.
			keySprites[3].frames[1] = null;
			keySprites[3].frames[2] = null;
			inkSprite = SpriteSheet.loadCached("/ink.bin", 0);
		}
	}

	/**
	 * Sets up the loading screen. files and cornerFlags are parallel: each file is paired with a
	 * sheet flag value, and files repeat where several variants come from one file.
	 */
	public final void startLevelLoad() {
		String[] files = new String[]{"/corner.bin", "/corner.bin", "/corner.bin", "/corner.bin",
				"/tiles.bin",
				"/bottom.bin", "/bottom.bin", "/left.bin", "/left.bin",
				"/octo.bin", "/octo.bin", "/piranha.bin", "/piranha.bin", "/oister.bin",
				"/door.bin",
				"/key.bin", "/key.bin", "/key.bin", "/key.bin",
				"/airpocket.bin", "/diverbubbles.bin", "/fish.bin", "/background.bin",
				"/scuba.bin", "/scuba.bin", "/rotor.bin", "/lifeindicator.bin", "/perl.bin", "/ink.bin",
				"/diverswimhead.bin", "/diverswimhead.bin", "/diverswimlegs.bin", "/diverswimlegs.bin", "/outofbreath.bin", "/outofbreath.bin", "/airouthead.bin", "/airoutlegs.bin"};
		int[] cornerFlags = new int[]{0, 1, 2, 3,
				0,
				0, 2, 0, 1,
				0, 1, 0, 1, 0,
				0,
				0, 128, 64, 256,
				0, 0, 0, 4,
				0, 1, 0, 0, 0, 0,
				512, 513, 512, 513, 512, 513, 512, 512
		};
		state = 6;

		// A level above 32 that is not a bonus level and has no stored "LEVEL" record skips
		// loading and asks for screen 9.
		if (levelNumber > 32 && !isBonusLevel(levelNumber) && Main.readRecord("LEVEL" + levelNumber).length == 0) {
			nextScreen = 9;
		} else {
			tiles = null;
			tileSprite = null;
			cornerSprites = null;
			bottomSprite = null;
			bottomSpriteAlt = null;
			leftSprite = null;
			leftSpriteAlt = null;
			// levelNumber & 3 picks the tile set: 1 gives 0, 2 gives 32, 3 gives 8 and 0 gives 16.
			// Level 6 uses 32, so the second corner entry becomes 1 | 32 = 33.
			int type = levelNumber & 3;
			tileSetOffset = 0;
			if (type == 0) {
				tileSetOffset = 16;
			}

			if (type == 2) {
				tileSetOffset = 32;
			}

			if (type == 3) {
				tileSetOffset = 8;
			}

			// Only the first nine entries, the tile-set sheets, carry the set offset; their low
			// three bits are kept.
			for (int i = 0; i < 9; i++) {
				cornerFlags[i] &= 7;
				cornerFlags[i] |= tileSetOffset;
			}

			// Once character sheets exist, only the nine tile-set entries are passed on to
			// Main.startLoading.
			int toLoad = inkSprite == null ? files.length : 9;
			Main.startLoading(files, cornerFlags, toLoad);
			loadingText = Main.readText(null, 8);
		}
	}

	/**
	 * Uses the first free slot and silently drops the object when all 20 are taken. dir also seeds
	 * the frame counter and bob offset.
	 */
	public final void spawnObject(short type, int x, int y, int dir, SpriteSheet sheet) {
		for (int i = 0; i < objectX.length; ++i) {
			if (objectTypes[i] == 0) {
				objectTypes[i] = type;
				objectX[i] = x;
				objectY[i] = y;
				directions[i] = dir;
				frameCounters[i] = dir;
				bobOffsets[i] = dir;
				return;
			}
		}
	}

	/**
	 * Minutes and zero-padded seconds; 125 gives "2:05".
	 */
	public final String formatTime(long seconds) {
		long sec = seconds % 60L;
		return "" + seconds / 60L + ":" + (sec < 10L ? "0" : "") + sec;
	}

	/**
	 * Draws the air bar: a border, then up to oldW in one colour, the rest in a second, and from
	 * newW onward in a third, which marks the range between the two widths. A negative oldW
	 * selects a thinner bar lower down using newW.
	 */
	private void drawAirGauge(Graphics gfx, int oldW, int newW) {
		int barX = screenWidth - 78;
		int barY;
		int fillH;
		if (oldW < 0) {
			oldW = newW;
			barY = 18;
			fillH = 2;
		} else {
			barY = 4;
			fillH = 4;
		}

		gfx.setColor(11316396);
		fillRect(gfx, barX + 1, barY, 72, 1);
		fillRect(gfx, barX + 1, barY + 4 + fillH, 72, 1);
		fillRect(gfx, barX, barY + 1, 1, fillH + 3);
		fillRect(gfx, barX + 73, barY + 1, 1, fillH + 3);
		gfx.setColor(16777215);
		drawRect(gfx, barX + 1, barY + 1, 71, fillH + 2);
		gfx.setColor(15505996);
		fillRect(gfx, barX + 2, barY + 2, 70, 1);
		gfx.setColor(10027008);
		fillRect(gfx, barX + 2, barY + 3, oldW, fillH);
		gfx.setColor(13391104);
		fillRect(gfx, barX + 2 + oldW, barY + 3, 70 - oldW, fillH);
		gfx.setColor(16776960);
		fillRect(gfx, barX + 2 + newW, barY + 3, 70 - newW, fillH);
	}

	/**
	 * Called once a wipe-out finishes or on pause. A pause opens the menu, a failed non-bonus
	 * level shows the failure message, and any other end starts the tally, with used air turned
	 * into a remaining percentage: 150 used gives 75.
	 */
	public final void beginTransition() {
		if (state == 2) {
			Main.collectGarbage();
			menuScreen = new GameScreen(10);
			Main.collectGarbage();
			state = 5;
		} else if (!levelCompleted && !isBonusLevel(levelNumber)) {
			state = 9;
		} else {
			state = 8;
			tallyPauses = new int[]{10, 10, 10, 10};
			oxygen = (600 - oxygen) * 100 / 600;
		}
	}

	public static final void drawRect(Graphics gfx, int x, int y, int w, int h) {
		gfx.drawRect(x, y, w, h);
	}

	public static final void fillRect(Graphics gfx, int x, int y, int w, int h) {
		gfx.fillRect(x, y, w, h);
	}

	/**
	 * The requested window is intersected with the screen, so a clip never extends past it.
	 */
	public static final void clipTo(Graphics gfx, int x, int y, int w, int h) {
		gfx.setClip(x, y, w, h);
		gfx.clipRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Inclusive box test against the diver's hit box, so touching edges counts as overlap. It
	 * reads the statics set in the current play frame.
	 */
	public static final boolean overlapsBounds(int x1, int y1, int x2, int y2) {
		if (boundMinX > x2) {
			return false;
		} else if (boundMaxX < x1) {
			return false;
		} else if (boundMinY > y2) {
			return false;
		} else {
			return boundMaxY >= y1;
		}
	}

	/**
	 * Bonus levels are multiples of 3 from 3 to 21.
	 */
	public static final boolean isBonusLevel(int level) {
		return level == 3 || level == 6 || level == 9 || level == 12 || level == 15 || level == 18 || level == 21;
	}

	/**
	 * Keys 1, 3, 7 and 9 give diagonals. Other keys use the MIDP game actions.
	 */
	public final void handleKeyPressed(int code, int gameAction) {
		switch (code) {
			case Canvas.KEY_STAR:
				break;

			case Canvas.KEY_NUM1:
				setInput(true, rightHeld, true, downHeld);
				break;

			case Canvas.KEY_NUM3:
				setInput(leftHeld, true, true, downHeld);
				break;

			case Canvas.KEY_NUM7:
				setInput(true, rightHeld, upHeld, true);
				break;

			case Canvas.KEY_NUM9:
				setInput(leftHeld, true, upHeld, true);
				break;

			default:
				switch (gameAction) {
					case Canvas.UP:
						setInput(leftHeld, rightHeld, true, downHeld);
						break;
					case Canvas.LEFT:
						setInput(true, rightHeld, upHeld, downHeld);
						break;
					case Canvas.RIGHT:
						setInput(leftHeld, true, upHeld, downHeld);
						break;
					case Canvas.DOWN:
						setInput(leftHeld, rightHeld, upHeld, true);
						break;
					// FIRE re-applies the current held flags, which changes nothing except stance
					// when a side is held.
					case Canvas.FIRE:
						setInput(leftHeld, rightHeld, upHeld, downHeld);
						break;
					default:
						break;
				}
				break;
		}
	}

	/**
	 * Releases clear held directions and drive the non-play screens; while the menu is open, keys
	 * are forwarded to it.
	 */
	public final void handleKeyReleased(int code, int gameAction) {
		if (state == 5) {
			if (gameAction == Canvas.FIRE && !menuFireArmed) {
				menuFireArmed = true;
			} else {
				menuScreen.handleKeyReleased(code, gameAction);
			}
		} else {
			switch (code) {
				// Codes -1 and -2 request a pause during play, saving elapsed time for the later
				// resume.
				case -2:
				case -1:
					if (state == 0) {
						state = 2;
						elapsedMs = System.currentTimeMillis() - startTime;
					}
					break;
				case Canvas.KEY_NUM1:
					leftHeld = false;
					upHeld = false;
					break;
				case Canvas.KEY_NUM3:
					rightHeld = false;
					upHeld = false;
					break;
				case Canvas.KEY_NUM7:
					leftHeld = false;
					downHeld = false;
					break;
				case Canvas.KEY_NUM9:
					rightHeld = false;
					downHeld = false;
					break;
				default:
					switch (gameAction) {
						case Canvas.UP:
							upHeld = false;
							break;
						case Canvas.LEFT:
							leftHeld = false;
							break;
						case Canvas.RIGHT:
							rightHeld = false;
							break;
						case Canvas.DOWN:
							downHeld = false;
							break;
						// These checks run in sequence: 7 is tested before 9, so turning 9 into 7
						// waits for the next release, and 8 is tested last.
						case Canvas.FIRE:
							if (state == 7) {
								state = 10;
							}

							if (state == 9) {
								if (lives > 0) {
									--lives;
									messageLines = null;
									state = 7;
								} else {
									nextScreen = 7;
								}
							}

							if (state == 8) {
								// Finishes the tally at once. Each step raises animFrame, which
								// shrinks the divisor in stepTally, so by the time it reaches 1 a
								// phase drains fully and the next pause resets the count.
								while (!stepTally(timeLimit)) {
									++animFrame;
								}

								if (levelNumber == 22) {
									nextScreen = 8;
								} else {
									tallyPauses = null;
									++levelNumber;
									// A new best level is saved; a bonus level is stepped over in
									// that saved value.
									if (levelNumber > maxLevel) {
										maxLevel = levelNumber;
										if (isBonusLevel(maxLevel)) {
											++maxLevel;
										}

										Main.saveCounter(maxLevel);
									}

									messageLines = null;
									lineX = null;
									startLevelLoad();
								}
							}
							break;
						default:
							break;
					}
					break;
			}
		}

		// When the matching cheatDone flag is set, star refills air and pound completes the level.
		if (state == 0) {
			if (GameScreen.cheatDone[0] && code == Canvas.KEY_STAR) {
				oxygen = 0;
			}

			if (GameScreen.cheatDone[2] && code == Canvas.KEY_POUND) {
				levelCompleted = true;
				state = 1;
			}
		}
	}

	/**
	 * Only sets flags, and only in play with air left; releases clear them. When both are passed,
	 * right is applied last, so stance ends at 0.
	 */
	public final void setInput(boolean left, boolean right, boolean up, boolean down) {
		if (oxygen < 600 && state == 0) {
			if (left) {
				leftHeld = true;
				stance = 1;
			}

			if (right) {
				rightHeld = true;
				stance = 0;
			}

			if (up) {
				upHeld = true;
			}

			if (down) {
				downHeld = true;
			}
		}
	}

	/**
	 * Each call makes one step through four phases: pause, pickups at 20 points, pause, seconds
	 * left at 5, pause, air percent at 2, and a last pause. Each phase moves count / (20 -
	 * animFrame) per step; 12 pickups at animFrame 16 move 3 and add 60 points. It returns true
	 * only when everything is spent.
	 */
	public final boolean stepTally(int limitSec) {
		int scale = 20 - animFrame;
		int amount;

		if (tallyPauses[0] > 0) {
			--tallyPauses[0];
			animFrame = 0;
		} else if (pendingBonus > 0) {
			amount = pendingBonus / scale;
			pendingBonus -= amount;
			score += 20 * amount;
		} else if (tallyPauses[1] > 0) {
			--tallyPauses[1];
			animFrame = 0;
		} else if (timeElapsedSec < limitSec) {
			amount = (int) (limitSec - timeElapsedSec) / scale;
			timeElapsedSec += amount;
			score += 5 * amount;
		} else if (tallyPauses[2] > 0) {
			--tallyPauses[2];
			animFrame = 0;
		} else if (oxygen > 0) {
			amount = oxygen / scale;
			oxygen -= amount;
			score += 2 * amount;
		} else {
			if (tallyPauses[3] <= 0) {
				return true;
			}

			--tallyPauses[3];
			animFrame = 0;
		}

		return false;
	}
}
