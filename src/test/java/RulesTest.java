/*
 * These tests check the rules the flows in JobsTest rest on: score-table order and its record,
 * text measuring and wrapping, resources and records, sprite-sheet caching, level loading, walls
 * and keys, air, tallies, the level list, name entry, cheats and creatures. Most of them start a
 * level with Phone.play, place the diver with Phone.moveDiver, force fields such as oxygen,
 * startTime or the diver's bounds, and then run frames. The static helpers below find creatures in
 * the GameObject list and spawned objects in the game's arrays.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules, branches and error paths that the jobs rest on.
 */
public class RulesTest {
	@Before
	public void phone() throws Exception {
		Phone.start();
		// The clip and a black fill cover the whole 176x220 image, so pixel checks see only what
		// the test itself draws. That is why untouched points are expected to read 0.
		Phone.g.setClip(0, 0, 176, 220);
		Phone.g.setColor(0);
		Phone.g.fillRect(0, 0, 176, 220);
	}

	/**
	 * Unlike Phone.press, this keeps the key down across all the frames, so movement builds up
	 * frame by frame before the release.
	 */
	static void hold(int keyCode, int frames) {
		Phone.canvas.keyPressed(keyCode);
		Phone.frames(frames);
		Phone.canvas.keyReleased(keyCode);
	}

	/**
	 * diverX + viewCenterX is the diver's centre on the map. Moving the diver to tile 3 puts it at
	 * 3 * 16 + 8 = 56, and 56 / 16 = 3.
	 */
	static int column(DiverGame game) {
		return (game.diverX + DiverGame.viewCenterX) / 16;
	}

	/**
	 * Walks the list from first and returns the first object with the tile. The level must hold
	 * one, or the walk runs past the end and obj.tile throws NullPointerException.
	 */
	static GameObject creature(int tile) {
		GameObject obj = GameObject.first;
		while (obj.tile != tile) {
			obj = obj.next;
		}
		return obj;
	}

	/**
	 * Sets the diver's bounds to a 10x10 box at the object's position, so that GameObject.update
	 * reports the diver as touching it.
	 */
	static void touch(GameObject obj) {
		DiverGame.boundMinX = obj.x;
		DiverGame.boundMaxX = obj.x + 10;
		DiverGame.boundMinY = obj.y;
		DiverGame.boundMaxY = obj.y + 10;
	}

	/**
	 * Returns the first slot whose type matches, or -1 when none does. GameObject spawns ink with
	 * type 5 or -5 depending on facing, and pearls with type 2.
	 */
	static int spawned(DiverGame game, int type) {
		for (int i = 0; i < game.objectTypes.length; i++) {
			if (game.objectTypes[i] == type) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void scoreTableKeepsTenRowsBestFirstAndRoundTripsItsRecord() {
		ScoreTable table = new ScoreTable(new String[] {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J"},
				new int[] {100, 90, 80, 70, 60, 50, 40, 30, 20, 10});
		// 55 lands between 60 and 50, and J drops off. The tie at 90 goes above B: the points
		// become 100, 90, 90, 80, 70, 60, 55, 50, 40, 30, so row 9 holds 30. 25 beats no row, so
		// the table does not change.
		table.insert("NEW", 55);
		assertArrayEquals(new String[] {"A", "B", "C", "D", "E", "NEW", "F", "G", "H", "I"}, table.names);
		table.insert("TIE", 90);
		assertEquals("TIE", table.names[1]);
		assertEquals(30, table.points[9]);
		table.insert("LOW", 25);
		assertEquals(30, table.points[9]);
		ScoreTable back = new ScoreTable(table.toBytes());
		assertArrayEquals(table.names, back.names);
		assertArrayEquals(table.points, back.points);
		assertArrayEquals(table.positions, back.positions);
		// Row 6 is given rank 12 instead of 6. Its spacer row above, row 17, then reads "...", and
		// its name row 18 reads "12. E". Entry 1's spacer, row 5, stays empty.
		back.positions[5] = 12;
		Main.scores = back;
		String[] rows = Main.formatScores();
		assertEquals("", rows[5]);
		assertEquals("...", rows[17]);
		assertEquals("12. E", rows[18]);
	}

	@Test
	public void textWrapsAtSpacesAndDrawsCentredGlyphsWithAccents() {
		// With no Graphics, drawText only measures. Capitals and lower-case letters are both 7
		// wide, and a space adds spaceWidth.
		assertEquals(21, Main.drawText(null, "ABC", 0, 0));
		assertEquals(14 + Main.spaceWidth, Main.drawText(null, "A B", 0, 0));
		assertEquals(21, Main.drawText(null, "abc", 0, 0));
		assertEquals(7, Main.drawText(null, "<@>", 0, 0));
		// Wrapping breaks at the last space that fits within the width, and '|' starts a new line,
		// so "||" gives an empty line. A word with no space is cut at the width: 35 / 7 = 5 glyphs
		// per line.
		assertArrayEquals(new String[] {"AAAA BBBB", "CCCC"}, Main.wrapText("AAAA BBBB CCCC", 80));
		assertArrayEquals(new String[] {"AB", "", "CD"}, Main.wrapText("AB||CD", 176));
		assertArrayEquals(new String[] {"ABCDE", "FGHIJ"}, Main.wrapText("ABCDEFGHIJ", 35));
		// An x of -1024 centres the text on the 176-pixel screen, at column 88. The accent is
		// drawn above the letter in another colour, and points beside the letter stay black.
		Main.drawText(Phone.g, "\u00DC", -1024, 50);
		assertEquals(0xFFFFFF, Phone.pixel(88, 55));
		assertEquals(0xFADC28, Phone.pixel(88, 44));
		assertEquals(0, Phone.pixel(85, 55));
		assertEquals(0, Phone.pixel(92, 55));
	}

	@Test
	public void resourcesAndRecordsReadBackAndMissingOnesGiveNothing() throws Exception {
		// Entries in bytes.bin are read by index: entry 0 is 12 bytes, entry 5 is empty and entry
		// 4 is as long as bobBytes. A missing resource or text file gives null.
		assertEquals(12, Main.readResource("/bytes.bin", 0).length);
		assertEquals(0, Main.readResource("/bytes.bin", 5).length);
		assertEquals(DiverGame.bobBytes.length, Main.readResource("/bytes.bin", 4).length);
		assertNull(Main.readResource("/missing.bin", 0));
		assertNull(Main.readText("/missing.txt", 0));
		assertEquals("Exit", Main.readText(null, 4));
		Phone.clearRecords();
		// With no records, CNT reads as an empty array, not null. saveCounter(5) stores 'A' + 5.
		assertEquals(0, Main.readRecord("CNT").length);
		Main.saveCounter(5);
		assertArrayEquals(new byte[] {'F'}, Main.readRecord("CNT"));
	}

	@Test
	public void spriteSheetsLoadPalettesMirrorsAndCacheByNameAndFlags() {
		SpriteSheet octo = SpriteSheet.loadCached("/octo.bin", 1);
		// A name with a leading space and different letter case gets the same cached sheet.
		// Different flags get a separate sheet: with flag 1, frameX[3] becomes 6, while both
		// sheets keep 6 frames.
		assertSame(octo, SpriteSheet.loadCached(" /OCTO.BIN", 1));
		assertNotSame(octo, SpriteSheet.loadCached("/octo.bin", 0));
		assertEquals(0, SpriteSheet.loadCached("/octo.bin", 0).frameX[3]);
		assertEquals(6, octo.frameX[3]);
		assertEquals(6, SpriteSheet.loadCached("/octo.bin", 0).frames.length);
		assertEquals(12, SpriteSheet.loadCached("/arrow.bin", 2).getFrameWidth(0));
		// Each drawing goes to its own spot on the black image. The flag values change the colours
		// drawn; with flags 0, the first sky frame leaves its sampled pixel black.
		SpriteSheet.loadCached("/key.bin", 128).drawFrame(Phone.g, 1, 0, 0);
		assertEquals(0xDC3232, Phone.pixel(5, 5));
		SpriteSheet.loadCached("/key.bin", 0).drawFrame(Phone.g, 1, 20, 0);
		assertEquals(0xFAC828, Phone.pixel(25, 5));
		SpriteSheet.loadCached("/tiles.bin", 16).drawFrame(Phone.g, 1, 40, 0);
		assertEquals(0x477952, Phone.pixel(45, 5));
		SpriteSheet.loadCached("/sky.bin", 0).drawFrame(Phone.g, 0, 60, 0);
		assertEquals(0, Phone.pixel(60, 5));
		SpriteSheet.loadCached("/sky.bin", 4).drawFrame(Phone.g, 0, 60, 0);
		assertEquals(0xFAB478, Phone.pixel(60, 5));
		// A missing file leaves the sheet without frames rather than throwing.
		assertNull(new SpriteSheet("/missing.bin", 0, null).frames);
	}

	@Test
	public void levelMapLoadsItsTilesCreaturesAndTileSet() throws Exception {
		// Level 2 is 24x20 tiles, so tile (10, 17) lies at index 10 + 17 * 24 = 418.
		DiverGame game = Phone.play(2);
		assertEquals(24, DiverGame.mapWidth);
		assertEquals(20, DiverGame.mapHeight);
		assertEquals(32, game.tileSetOffset);
		int vent = DiverGame.tiles[10 + 17 * 24];
		assertTrue(vent >= 53 && vent <= 59);
		int[] kinds = {20, 19, 24, 16, 26};
		GameObject obj = GameObject.first;
		// Exactly five objects are listed, in this order, and the list ends at the oyster of tile
		// 26, which last also points to.
		for (int i = 0; i < kinds.length; i++, obj = obj.next) {
			assertEquals(kinds[i], obj.tile);
		}
		assertNull(obj);
		assertSame(GameObject.last, creature(26));
	}

	@Test
	public void wallsStopTheDiverAndTheKeyOpensItsLockAndDoors() throws Exception {
		DiverGame game = Phone.play(1);
		Phone.moveDiver(game, 1, 5);
		// Holding left from tile (1, 5) stops the diver with its left edge (centre - 17) at x =
		// 16, the right edge of column 0.
		hold(Phone.LEFT, 20);
		assertEquals(16, game.diverX + DiverGame.viewCenterX - 17);
		Phone.moveDiver(game, 15, 16);
		// While the door is locked, the diver's right edge (centre + 17) cannot pass x = 272, the
		// left edge of column 17.
		hold(Phone.RIGHT, 30);
		assertTrue(game.diverX + DiverGame.viewCenterX + 17 <= 17 * 16);
		// Touching tile (3, 17) collects key 0 without opening its lock.
		Phone.moveDiver(game, 3, 17);
		Phone.frames(1);
		assertEquals(1, game.keyCollected[0]);
		assertEquals(0, game.keyStates[0]);
		Phone.moveDiver(game, 16, 14);
		// Pushing right into the lock at (16, 14) opens it. Tile 156 then loses flag bit 0, the
		// same solid bit that GameObject.update tests, and the diver can pass column 17.
		hold(Phone.RIGHT, 10);
		assertEquals(1, game.keyStates[0]);
		assertEquals(0, DiverGame.tileFlags[156] & 1);
		Phone.moveDiver(game, 15, 16);
		hold(Phone.RIGHT, 30);
		assertTrue(column(game) > 17);
		// resetLevel(false) makes tile 156 solid again and takes the key back.
		game.resetLevel(false);
		assertEquals(1, DiverGame.tileFlags[156] & 1);
		assertEquals(0, game.keyCollected[0]);
	}

	@Test
	public void airRefillsAtTheSurfaceAndInPocketsAndHitsCostAir() throws Exception {
		DiverGame game = Phone.play(1);
		game.oxygen = 100;
		// One frame at tile (5, 1) pulls the diver up to row 30, and at the surface oxygen falls
		// by 10: 100 gives 90.
		Phone.moveDiver(game, 5, 1);
		Phone.frames(1);
		assertEquals(30, game.diverY + DiverGame.viewCenterY);
		assertEquals(90, game.oxygen);
		game.oxygen = 300;
		Phone.moveDiver(game, 2, 9);
		Phone.frames(1);
		// An air pocket's value of -150 plus the frame's 1 underwater gives 300 - 150 + 1 = 151.
		assertEquals(151, game.oxygen);
		game.oxygen = 100;
		Phone.moveDiver(game, 15, 17);
		Phone.frames(1);
		// The hit at tile (15, 17) adds 30 (a piranha's value) plus 1, so 100 gives 131. Two more
		// frames add only 1 each, so the hit does not count again straight away.
		assertEquals(131, game.oxygen);
		Phone.frames(2);
		assertEquals(133, game.oxygen);
	}

	@Test
	public void tallyCountsPickupsTimeThenAirAndBonusLevelsAlwaysTally() throws Exception {
		DiverGame game = Phone.play(3);
		// Level 3 has a 15 s limit. Running 16 s past it still brings the tally, state 8, rather
		// than a failure.
		assertEquals(15, game.timeLimit);
		game.startTime -= 16000;
		Phone.untilState(8);
		game.tallyPauses = new int[] {1, 1, 1, 1};
		game.pendingBonus = 2;
		game.timeElapsedSec = 10;
		game.oxygen = 50;
		DiverGame.score = 0;
		// With pauses of 1 frame, each gain is followed by one unchanged step. Two pickups give 2
		// * 20 = 40, the 5 seconds left give 5 * 5 = 25 (65 in all), and 50 oxygen gives 2 * 50 =
		// 100 (165 in all). The eighth call reports that the tally is done.
		int[] scores = {0, 40, 40, 65, 65, 165, 165};
		for (int i = 0; i < scores.length; i++) {
			game.animFrame = 19;
			assertFalse(game.stepTally(15));
			assertEquals(scores[i], DiverGame.score);
		}
		assertTrue(game.stepTally(15));
		game = Phone.play(1);
		// 421 s past the start is beyond level 1's 7:00, which is 420 s. The failure message then
		// ends with text 21, where running out of air ends with text 20.
		game.startTime -= 421000;
		Phone.untilState(9);
		Phone.frames(1);
		assertEquals(Main.readText(null, 21), game.messageLines[game.messageLines.length - 1]);
	}

	@Test
	public void levelListLeavesOutBonusLevels() throws Exception {
		Main.writeRecord("CNT", new byte[] {'A' + 9});
		// CNT 'A' + 9 opens levels up to 9, but the list shows only 1, 2, 4, 5, 7 and 8. A seventh
		// item goes back to the main menu, screen 2.
		int[] levels = {1, 2, 4, 5, 7, 8};
		for (int i = 0; i <= levels.length; i++) {
			Phone.open(11);
			JobsTest.settle(Phone.gameScreen(), 6);
			for (int k = 0; k < i; k++) {
				Phone.press(Phone.DOWN);
			}
			Phone.press(Phone.FIRE);
			if (i == levels.length) {
				Phone.until(2);
			} else {
				Phone.until(3);
				assertEquals(levels[i], DiverGame.levelNumber);
			}
		}
	}

	@Test
	public void nameEntryWrapsTheCursorAndTakesThreeToEightLetters() throws Exception {
		Phone.clearRecords();
		Main.writeRecord("TPH", "ZED".getBytes());
		DiverGame.score = 99999;
		Phone.open(7);
		GameScreen entry = Phone.gameScreen();
		// The name saved in TPH fills the entry field in advance.
		assertEquals("ZED", entry.nameInput);
		Phone.press(Phone.LEFT);
		// The keyboard cursor wraps: left from 0 goes to 28, and right from 28 goes back to 0.
		assertEquals(28, entry.keyboardCursor);
		Phone.press(Phone.RIGHT);
		assertEquals(0, entry.keyboardCursor);
		for (int i = 0; i < 6; i++) {
			Phone.press(Phone.FIRE);
		}
		// Six fires on letter A add only five, because the name is capped at 8 letters.
		assertEquals("ZEDAAAAA", entry.nameInput);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		// Two lefts from 0 reach index 27, where each fire deletes one letter: seven fires leave
		// "Z". Right then moves to 28, but fire there confirms only names of 3 or more letters, so
		// the sub-state stays the same.
		for (int i = 0; i < 7; i++) {
			Phone.press(Phone.FIRE);
		}
		assertEquals("Z", entry.nameInput);
		Phone.press(Phone.RIGHT);
		int before = entry.subState;
		Phone.press(Phone.FIRE);
		assertEquals(before, entry.subState);
	}

	@Test
	public void aWrongKeyRestartsACheatSequence() throws Exception {
		Phone.open(2);
		GameScreen menu = Phone.gameScreen();
		Phone.press('0');
		Phone.press('2');
		Phone.press('7');
		// Progress of cheat 1 stands at 2 after these keys. A wrong key drops it to 0, and the
		// next right key counts from 1 again.
		assertEquals(2, menu.cheatProgress[1]);
		Phone.press('7');
		assertEquals(0, menu.cheatProgress[1]);
		Phone.press('2');
		assertEquals(1, menu.cheatProgress[1]);
	}

	@Test
	public void creaturesHitTurnAtWallsSquirtInkAndShootPearls() throws Exception {
		DiverGame game = Phone.play(1);
		GameObject fish = creature(20);
		touch(fish);
		// A piranha hit is worth 30 and an air pocket -150. Once the bounds sit on the pocket, the
		// piranha returns 0.
		assertEquals(30, fish.update(0));
		touch(creature(19));
		assertEquals(-150, creature(19).update(0));
		assertEquals(0, fish.update(0));
		// At x = 265 facing right, the piranha's front (x + 2 + its hit box's right edge) falls in
		// solid column 17. It turns without moving; the next update moves it 2 left, to 263.
		fish.x = 17 * 16 - 7;
		fish.facing = 0;
		fish.update(0);
		assertEquals(1, fish.facing);
		assertEquals(17 * 16 - 7, fish.x);
		fish.update(0);
		assertEquals(17 * 16 - 9, fish.x);
		GameObject octo = creature(24);
		// The timer increment takes 63 to 64, a multiple of 64, so the left-facing octopus squirts
		// ink of type -5 at x - 15.
		octo.timer = 63;
		octo.facing = 1;
		octo.update(0);
		int ink = spawned(game, -5);
		assertEquals(octo.x - 15, game.objectX[ink]);
		GameObject oyster = creature(26);
		// Frame 18 brings no pearl. At frame 19 the open frame (2) follows a closed one, so a
		// pearl appears at the oyster's x in units of 1/32 pixel (x << 5) and rises on the next
		// frame.
		oyster.update(18);
		assertEquals(-1, spawned(game, 2));
		oyster.update(19);
		int pearl = spawned(game, 2);
		assertEquals(oyster.x << 5, game.objectX[pearl]);
		int y = game.objectY[pearl];
		Phone.frames(1);
		assertTrue(game.objectY[pearl] < y);
	}
}
