import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Test helper: the phone. MicroEmulator starts the MIDlet Main in this JVM on the stubs/ handset,
 * then the helper stops the canvas's own frame loop so that each test runs the frames itself
 * through GameCanvas.paint, and sends keys through keyPressed and keyReleased.
 */
final class Phone {
	/**
	 * Key codes of MicroEmulator's default handset.
	 */
	static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26, SOFT = -6;
	static GameCanvas canvas;
	static int firstScreen;
	static Image image;
	static Graphics g;

	static GameCanvas start() throws Exception {
		// Starts the MIDlet again when the canvas is not showing, as after the exit test.
		if (canvas == null || Main.currentScreen != canvas) {
			org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--device",
					"org/microemu/device/default/handset.xml", "Main"});
			// Waits until the canvas has built its first game screen.
			while (!(Main.currentScreen instanceof GameCanvas) || get(Main.currentScreen, "gameScreen") == null) {
				Thread.sleep(5);
			}
			canvas = (GameCanvas) Main.currentScreen;
			firstScreen = gameScreen().screenId;
			set(canvas, "thread", null);
			Thread.sleep(300);
			// Frames are drawn into an off-screen 176x220 image so that pixel can read them back.
			image = Image.createImage(176, 220);
			g = image.getGraphics();
		}
		return canvas;
	}

	/** Leaves the current screen for the given id, as the canvas does when a screen returns it. */
	static void open(int screenId) throws Exception {
		start();
		// Waits for any level load, so that it cannot finish after the screen change.
		if (Main.instance.loadThread != null) {
			Main.instance.loadThread.join();
		}
		set(canvas, "gameScreen", null);
		set(canvas, "diverGame", null);
		set(canvas, "screenID", Integer.valueOf(screenId));
		// The first frame builds the screen for screenID.
		frames(1);
	}

	static void frames(int count) {
		for (int i = 0; i < count; i++) {
			canvas.paint(g);
		}
	}

	static void press(int keyCode) {
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
		frames(1);
	}

	static GameScreen gameScreen() throws Exception {
		return (GameScreen) get(canvas, "gameScreen");
	}

	static DiverGame game() throws Exception {
		return (DiverGame) get(canvas, "diverGame");
	}

	/** Runs frames until the screen with this id shows; fails after 2000 frames. */
	static void until(int screenId) throws Exception {
		for (int i = 0; i < 2000; i++) {
			// Screen 3 is the game itself, found through diverGame rather than through a game
			// screen.
			if (screenId == 3 ? game() != null : gameScreen() != null && gameScreen().screenId == screenId) {
				return;
			}
			frames(1);
		}
		throw new AssertionError("screen " + screenId + " never showed");
	}

	/** Runs frames until the game reaches the state, waiting for the loading thread as it goes. */
	static void untilState(int state) throws Exception {
		for (int i = 0; i < 3000 && game().state != state; i++) {
			frames(1);
			// During loading (state 6) the sleep gives the load thread time to run.
			if (game().state == 6) {
				Thread.sleep(2);
			}
		}
		if (game().state != state) {
			throw new AssertionError("state " + state + " never came, at " + game().state);
		}
	}

	/** Starts a level from the title of the game screen 3 and plays up to the first frame of play. */
	static DiverGame play(int level) throws Exception {
		DiverGame.levelNumber = level;
		open(3);
		untilState(7);
		press(FIRE);
		untilState(0);
		return game();
	}

	/** Puts the diver's centre on the tile and the view on the diver, within the map. */
	static void moveDiver(DiverGame game, int tileX, int tileY) {
		// Places the diver's centre on the tile's centre, in 1/32 pixels. posX is the view
		// position, and the diver's centre lies viewCenterX further right. For example, tile 20
		// has its centre at 328.
		game.posX = tileX * 16 + 8 - DiverGame.viewCenterX << 5;
		game.posY = tileY * 16 + 8 - DiverGame.viewCenterY << 5;
		game.diverX = game.posX >> 5;
		game.diverY = game.posY >> 5;
		// The view is held between 0 and the last scroll position of the map.
		game.viewX = Math.min(Math.max(game.diverX, 0), (DiverGame.mapWidth - DiverGame.visibleCols) * 16 + 15);
		game.viewY = Math.min(Math.max(game.diverY, 0), (DiverGame.mapHeight - DiverGame.visibleRows) * 16 + 15);
	}

	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Drops the alpha byte.
		return rgb[0] & 0xFFFFFF;
	}

	static void clearRecords() throws Exception {
		String[] names = RecordStore.listRecordStores();
		// listRecordStores gives null when there are no stores.
		for (int i = 0; names != null && i < names.length; i++) {
			RecordStore.deleteRecordStore(names[i]);
		}
	}

	static Object get(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, not its superclasses.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	static void set(Object owner, String name, Object value) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(owner, value);
	}
}
