/*
 * Each test drives the running MIDlet by hand. It opens a screen by id with Phone.open, or starts
 * a level with Phone.play, then sends keys with Phone.press and runs frames through the canvas's
 * paint until a sub-state, game state or screen id shows. The tests share static game fields
 * (DiverGame.levelNumber, maxLevel and score, and Main.scores) and the record stores, so a test
 * that reads them sets or clears them first. Screen 3 is the game itself, so Phone.until(3) waits
 * for a DiverGame rather than a GameScreen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.Test;

/**
 * One test for each job of shared/GAME.md, run in the MIDlet that MicroEmulator started.
 */
public class JobsTest {
	/**
	 * Phone.start boots the emulator only when no canvas is current. Most tests therefore reuse
	 * the MIDlet and whatever screen the last test left, and each one opens its own screen first.
	 * After exitEndsTheMidlet clears Main.currentScreen, the next test boots a fresh MIDlet.
	 */
	@Before
	public void phone() throws Exception {
		Phone.start();
	}

	/**
	 * Runs at most 1000 frames, stopping as soon as the screen reaches the sub-state, and fails
	 * through assertEquals if it never does. Tests call it before pressing keys so the presses
	 * come once the screen has reached that sub-state.
	 */
	static void settle(GameScreen screen, int subState) {
		for (int i = 0; i < 1000 && screen.subState != subState; i++) {
			Phone.frames(1);
		}
		assertEquals(subState, screen.subState);
	}

	@Test
	public void startShowsTheTitleAndFireDivesIntoTheMainMenu() throws Exception {
		// firstScreen is recorded by Phone.start at boot, so this holds only while the MIDlet
		// still shows its first screen, screen 1.
		assertEquals(1, Phone.firstScreen);
		// A second canvas, with its thread cleared as Phone.start does to stop a frame loop, takes
		// a fire press and release. The display must still show the canvas the MIDlet started
		// with.
		GameCanvas early = new GameCanvas(1);
		Phone.set(early, "thread", null);
		early.keyPressed(Phone.FIRE);
		early.keyReleased(Phone.FIRE);
		assertEquals(Phone.canvas, Display.getDisplay(Main.instance).getCurrent());
		Phone.open(1);
		Phone.frames(1);
		// Two sample pixels of the first title frame pin its drawing: one near the corner and one
		// at the centre of the 176x220 image.
		assertEquals(0xFFFFFF, Phone.pixel(2, 2));
		assertEquals(0x963CC8, Phone.pixel(88, 110));
		GameScreen title = Phone.gameScreen();
		// Once the title settles in sub-state 5, its title and logo sit at rows 15 and 36.
		settle(title, 5);
		assertEquals(15, title.titleY);
		assertEquals(36, title.logoY);
		// The diver keeps moving after the title settles, so a single frame must change diverX.
		int diverX = title.diverX;
		Phone.frames(1);
		assertTrue(title.diverX != diverX);
		Phone.press(Phone.FIRE);
		Phone.until(2);
	}

	@Test
	public void mainMenuMovesTheSelectionAndOpensTheItem() throws Exception {
		Phone.open(2);
		GameScreen menu = Phone.gameScreen();
		// menuItems is private, so it is read by reflection. Item 3 must be text 3 of the default
		// text resource.
		String[] items = (String[]) Phone.get(menu, "menuItems");
		assertEquals(Main.readText(null, 3), items[3]);
		settle(menu, 6);
		// Down from 0 selects 1. Two ups from 1 end at 0, not at the last item, so the selection
		// stops at the top instead of wrapping.
		Phone.press(Phone.DOWN);
		assertEquals(1, menu.selectedIndex);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		assertEquals(0, menu.selectedIndex);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.until(6);
	}

	@Test
	public void textPagesScrollALineAndFireReturnsToTheMenu() throws Exception {
		Phone.open(5);
		assertEquals("<About", Phone.gameScreen().menuLabels[0]);
		Phone.open(6);
		GameScreen page = Phone.gameScreen();
		assertEquals("<Instructions", page.menuLabels[0]);
		settle(page, 4);
		// One down press scrolls menuOffset to -640 within 30 frames. Two up presses bring it back
		// to 0 and no further, so scrolling stops at the top.
		Phone.press(Phone.DOWN);
		Phone.frames(30);
		assertEquals(-640, page.menuOffset);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		Phone.frames(30);
		assertEquals(0, page.menuOffset);
		Phone.press(Phone.FIRE);
		Phone.until(2);
	}

	@Test
	public void highScoresShowTheDefaultsOrTheSavedTable() throws Exception {
		// Clearing the records and the cached table makes the screen show the default table rather
		// than one left by an earlier test.
		Phone.clearRecords();
		Main.scores = null;
		Phone.open(4);
		// Row 1 is heading text 1. From row 3, each entry takes three rows: "rank. name", then its
		// points, then a spacer. Entry k therefore starts at row 3 + 3(k - 1); for entry 10 that
		// is 3 + 27 = 30.
		String[] rows = Phone.gameScreen().menuLabels;
		assertEquals(Main.readText(null, 1), rows[1]);
		assertEquals("1. H2O", rows[3]);
		assertEquals("10000", rows[4]);
		assertEquals("10. CHALLENGE", rows[30]);
		assertEquals("100", rows[31]);
		ScoreTable saved = new ScoreTable(new String[] {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J"},
				new int[] {10, 9, 8, 7, 6, 5, 4, 3, 2, 1});
		Main.writeRecord("HISCORES", saved.toBytes());
		// Reopening the screen must show the record just written, not the defaults shown a moment
		// before.
		Phone.open(4);
		rows = Phone.gameScreen().menuLabels;
		assertEquals("1. A", rows[3]);
		assertEquals("1", rows[31]);
	}

	@Test
	public void newGameStartsLevelOneOrPicksFromTheLevelList() throws Exception {
		// With no records and maxLevel 1, fire on the first item goes straight into the game and
		// resets the score from 999 to 0.
		Phone.clearRecords();
		DiverGame.maxLevel = 1;
		DiverGame.levelNumber = 1;
		DiverGame.score = 999;
		Phone.open(2);
		settle(Phone.gameScreen(), 6);
		Phone.press(Phone.FIRE);
		Phone.until(3);
		assertEquals(0, DiverGame.score);
		// The CNT byte minus 'A' is the highest level reached: 'E' gives 4. The same rule gives
		// 'C' for level 2 below and 'A' + 22 after the cheats.
		Main.writeRecord("CNT", new byte[] {'E'});
		Phone.open(2);
		assertEquals(4, DiverGame.maxLevel);
		settle(Phone.gameScreen(), 6);
		Phone.press(Phone.FIRE);
		// With levels above 1 open, fire leads to the level list, screen 11. Its four items are
		// levels 1, 2 and 4 (RulesTest shows that 3 is left out) plus a last item holding text 29.
		// Two downs select index 2, so level 4 starts.
		Phone.until(11);
		GameScreen list = Phone.gameScreen();
		String[] items = (String[]) Phone.get(list, "menuItems");
		assertEquals(4, items.length);
		assertEquals(Main.readText(null, 29), items[3]);
		settle(list, 6);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.until(3);
		assertEquals(4, DiverGame.levelNumber);
	}

	@Test
	public void playingALevelLoadsItsIntroAndSwims() throws Exception {
		DiverGame.levelNumber = 1;
		// Level 1 first shows state 6 with loading text 8 and moves to state 7 once loading is
		// done.
		Phone.open(3);
		DiverGame game = Phone.game();
		assertEquals(6, game.state);
		assertEquals(Main.readText(null, 8), game.loadingText);
		Phone.untilState(7);
		Phone.frames(1);
		String[] intro = game.messageLines;
		// After one frame of state 7, the last two intro lines are text 27 and text 14 followed by
		// level 1's time limit, 7:00.
		assertEquals(Main.readText(null, 27), intro[intro.length - 2]);
		assertEquals(Main.readText(null, 14) + " 7:00", intro[intro.length - 1]);
		Phone.press(Phone.FIRE);
		Phone.untilState(0);
		// diverX + viewCenterX is the diver's centre on the map, so the level starts with the
		// diver on tile (3, 3).
		assertEquals(3, (game.diverX + DiverGame.viewCenterX) / 16);
		assertEquals(3, (game.diverY + DiverGame.viewCenterY) / 16);
		int x = game.posX;
		int air = game.oxygen;
		// Holding right for 10 frames moves posX right, and oxygen rises by exactly 1 per frame
		// underwater: 10 over 10 frames.
		Phone.canvas.keyPressed(Phone.RIGHT);
		Phone.frames(10);
		Phone.canvas.keyReleased(Phone.RIGHT);
		assertTrue(game.posX > x);
		assertEquals(air + 10, game.oxygen);
		// Twenty frames of swimming up reach the surface, where the diver's centre row is 30.
		// There oxygen has fallen below its value under water, so the surface gives air back.
		Phone.canvas.keyPressed(Phone.UP);
		Phone.frames(20);
		Phone.canvas.keyReleased(Phone.UP);
		assertEquals(30, game.diverY + DiverGame.viewCenterY);
		assertTrue(game.oxygen < air + 10);
	}

	@Test
	public void finishingALevelTalliesTheScoreAndSavesProgress() throws Exception {
		Phone.clearRecords();
		DiverGame.maxLevel = 1;
		DiverGame game = Phone.play(1);
		// Moving over tile (6, 5) for one frame collects one pickup (pendingBonus becomes 1). Tile
		// (20, 17) then ends the level and starts the tally, state 8.
		Phone.moveDiver(game, 6, 5);
		Phone.frames(1);
		Phone.moveDiver(game, 20, 17);
		Phone.untilState(8);
		// The tally gives 20 per pickup, 5 per second left and 2 per unit of oxygen.
		int expected = 20 * game.pendingBonus + 5 * (int) (game.timeLimit - game.timeElapsedSec) + 2 * game.oxygen;
		assertEquals(1, game.pendingBonus);
		int before = DiverGame.score;
		// A single fire adds the whole tally, moves on to level 2, saves 'C' ('A' + 2) to CNT and
		// returns the game to loading, state 6.
		Phone.press(Phone.FIRE);
		assertEquals(expected, DiverGame.score - before);
		assertEquals(2, DiverGame.levelNumber);
		assertArrayEquals(new byte[] {'C'}, Main.readRecord("CNT"));
		assertEquals(6, game.state);
	}

	@Test
	public void runningOutOfAirFailsAndFireRetriesUntilNoLifeIsLeft() throws Exception {
		DiverGame game = Phone.play(1);
		// Setting oxygen to 590 runs the air out within a few frames. The failure message starts
		// with text 22 and ends with text 20.
		game.oxygen = 590;
		Phone.untilState(9);
		String[] lines = game.messageLines;
		assertEquals(Main.readText(null, 22), lines[0]);
		assertEquals(Main.readText(null, 20), lines[lines.length - 1]);
		// Fire after a failure goes back to the intro, state 7, with one life left. A second fire
		// resumes play.
		Phone.press(Phone.FIRE);
		assertEquals(1, game.lives);
		assertEquals(7, game.state);
		Phone.press(Phone.FIRE);
		Phone.untilState(0);
		game.oxygen = 590;
		Phone.untilState(9);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.untilState(0);
		game.oxygen = 590;
		Phone.untilState(9);
		// After the third failure no lives are left, and fire leaves the game for name entry,
		// screen 7.
		assertEquals(0, game.lives);
		Phone.press(Phone.FIRE);
		Phone.until(7);
	}

	@Test
	public void nameEntryTypesANameAndEntersTheTable() throws Exception {
		Phone.clearRecords();
		Main.scores = null;
		DiverGame.score = 5000;
		Phone.open(7);
		GameScreen entry = Phone.gameScreen();
		// Only the first five characters are compared, once the '|' breaks in text 30 have been
		// turned into newlines.
		assertEquals(Main.readText(null, 30).replace('|', '\n').substring(0, 5), entry.creditLines[0].substring(0, 5));
		// Fire enters the letter under the cursor, and right moves to the next letter, so fire,
		// right, fire, right, fire types "ABC".
		Phone.press(Phone.FIRE);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		assertEquals("ABC", entry.nameInput);
		// The keyboard has 29 places that wrap around. Three lefts from index 2 pass through 1 and
		// 0 to 28, and fire there confirms the name.
		for (int i = 0; i < 3; i++) {
			Phone.press(Phone.LEFT);
		}
		Phone.press(Phone.FIRE);
		Phone.until(4);
		String[] rows = Phone.gameScreen().menuLabels;
		// 5000 ranks fourth among the defaults, so its rows start at 3 + 3 * 3 = 12. The name is
		// also saved to TPH, and reloading the table from records finds it at index 3.
		assertEquals("4. ABC", rows[12]);
		assertEquals("5000", rows[13]);
		assertEquals("ABC", new String(Main.readRecord("TPH")));
		Main.scores = null;
		Main.initScores();
		assertEquals("ABC", Main.scores.names[3]);
	}

	@Test
	public void pauseOpensTheMenuAndContinueKeepsTheClock() throws Exception {
		DiverGame game = Phone.play(1);
		// The soft key opens the pause menu, state 5, whose items are text 7 and text 4.
		Phone.press(Phone.SOFT);
		Phone.untilState(5);
		GameScreen menu = game.menuScreen;
		String[] items = (String[]) Phone.get(menu, "menuItems");
		assertEquals(Main.readText(null, 7), items[0]);
		assertEquals(Main.readText(null, 4), items[1]);
		settle(menu, 6);
		// The test waits 1.1 s in the pause menu. After continuing, startTime lies less than a
		// second back, so the time spent paused is not counted against the level.
		Thread.sleep(1100);
		Phone.press(Phone.FIRE);
		Phone.untilState(0);
		assertTrue(System.currentTimeMillis() - game.startTime < 1000);
		// The canvas's own loop runs on a new thread, starting from prevFrameTime 0, while the
		// test holds the canvas's monitor for 2.7 s. The loop is then stopped by clearing thread
		// and joined, and the game must come out paused.
		Phone.set(Phone.canvas, "prevFrameTime", Long.valueOf(0));
		Thread loop = new Thread(Phone.canvas);
		Phone.set(Phone.canvas, "thread", loop);
		synchronized (Phone.canvas) {
			loop.start();
			Thread.sleep(2700);
		}
		Thread.sleep(300);
		Phone.set(Phone.canvas, "thread", null);
		loop.join();
		Phone.frames(1);
		assertEquals(5, game.state);
		settle(game.menuScreen, 6);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.untilState(0);
		// hideNotify must also pause the game.
		Phone.canvas.hideNotify();
		Phone.frames(1);
		assertEquals(5, game.state);
		settle(game.menuScreen, 6);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.until(2);
	}

	@Test
	public void theLastLevelsTallyLeadsToTheEnding() throws Exception {
		DiverGame.score = 0;
		// Reaching tile (20, 17) on level 22 ends it. Fire after its tally leads to the ending,
		// screen 8, rather than to the next level.
		DiverGame game = Phone.play(22);
		Phone.moveDiver(game, 20, 17);
		Phone.untilState(8);
		Phone.press(Phone.FIRE);
		Phone.until(8);
		GameScreen ending = Phone.gameScreen();
		assertArrayEquals(Main.wrapText(Main.readText(null, 18), 176), ending.menuLabels);
		settle(ending, 1);
		// The coins keep falling after the ending settles in sub-state 1, so one frame changes the
		// first coin's row.
		int[] coins = (int[]) ending.coinY.clone();
		Phone.frames(1);
		assertTrue(coins[0] != ending.coinY[0]);
		Phone.press(Phone.FIRE);
		Phone.until(7);
	}

	@Test
	public void cheatSequencesFlashAndUnlockLevelsAirAndExit() throws Exception {
		Phone.clearRecords();
		Phone.open(2);
		// Each sequence starts with '0'. After each one, pixel (1, 1) must be white on the frame
		// drawn by the last key press.
		int[][] codes = {GameScreen.cheatCodes[3], GameScreen.cheatCodes[0], GameScreen.cheatCodes[2]};
		for (int c = 0; c < codes.length; c++) {
			Phone.press('0');
			for (int k = 0; k < codes[c].length; k++) {
				Phone.press(codes[c][k]);
			}
			assertEquals(0xFFFFFF, Phone.pixel(1, 1));
		}
		// After these sequences, CNT holds 'A' + 22 and maxLevel is 22.
		assertArrayEquals(new byte[] {'A' + 22}, Main.readRecord("CNT"));
		assertEquals(22, DiverGame.maxLevel);
		DiverGame game = Phone.play(1);
		game.oxygen = 300;
		// Releasing key code 42 (the MIDP star key) zeroes oxygen. Releasing 35 (the pound key)
		// completes the level and brings the tally state.
		Phone.canvas.keyReleased(42);
		assertEquals(0, game.oxygen);
		Phone.canvas.keyReleased(35);
		Phone.untilState(8);
		assertTrue(game.levelCompleted);
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		Phone.open(2);
		GameScreen menu = Phone.gameScreen();
		settle(menu, 6);
		// Exit is the fifth main-menu item, four downs from the top.
		for (int i = 0; i < 4; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		// Shutting down takes frames, so the test runs up to 1000 of them. At the end no screen
		// may remain, and MicroEmulator must hold no context for the MIDlet.
		for (int i = 0; i < 1000 && Main.currentScreen != null; i++) {
			Phone.frames(1);
		}
		assertNull(Main.currentScreen);
		assertNull(org.microemu.MIDletBridge.getMIDletContext(Main.instance));
	}
}
