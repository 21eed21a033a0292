import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
	/**
	 * Constructor.  Stores the first screen id, then starts the thread.
	 */
	public GameCanvas(int screenID)
	{
		// The first screen is only built on the first paint, because screenID is nonzero and
		// neither screen object exists yet.
		this.screenID = screenID;
		
		// start the thread
		thread = new Thread(this);
		// The thread is started before full-screen mode is set, so a frame can be painted before
		// the mode change lands.
		thread.start();

		setFullScreenMode(true);
	}

	/**
	 * Handles all key events.
	 *
	 * @param pressed True if the key was pressed; false if the key was released.
	 * @param keyCode The key code.
	 */
	private void handleKey(boolean pressed, int keyCode)
	{
		int gameAction = 0;

		// these key codes are all passed on as -1
		switch (keyCode)
		{
			case -21:
			case 21:
			case -6:
			case -1:
			case -22:
			case 22:
			case -7:
			case -4:

				// Collapsing these codes to -1 makes the screens see one code for all of them and
				// one game action for all of them.
				keyCode = -1;

				break;
		}

		try
		{
			gameAction = getGameAction(keyCode);
		}
		catch (Exception e)
		{
		}

		// At most one of gameScreen and diverGame is non-null at a time, and a key that arrives
		// before the first screen is built has nothing to go to.
		if (diverGame != null)
		{
			if (pressed)
			{
				diverGame.handleKeyPressed(keyCode, gameAction);
			}
			else
			{
				diverGame.handleKeyReleased(keyCode, gameAction);
			}
		}
		else if (gameScreen != null)
		{
			if (pressed)
			{
				gameScreen.handleKeyPressed(keyCode, gameAction);
			}
			else
			{
				gameScreen.handleKeyReleased(keyCode, gameAction);
			}
		}
	}

	/**
	 * Run when the application is hidden.
	 */
	protected final void hideNotify()
	{
		Main.paused = true;
	}

	/**
	 * Key pressed.
	 *
	 * @param keyCode The key code.
	 */
	protected final void keyPressed(int keyCode)
	{
		handleKey(true, keyCode);
	}

	/**
	 * Key released.
	 *
	 * @param keyCode The key code.
	 */
	protected final void keyReleased(int keyCode)
	{
		handleKey(false, keyCode);
	}

	/**
	 * Equivalent of a repaint method that draws into the graphics object.
	 *
	 * @param g The graphics object.
	 */
	protected final void paint(Graphics g)
	{
		if (screenWidth == 0)
		{
			// fixed width, height clamped to 200..220
			screenWidth = 176;
			// The width is fixed, and the height is clamped to 200..220, so a 240-pixel display
			// gives 220 and a 160-pixel one gives 200.
			screenHeight = Math.min(Math.max(Main.currentScreen.getHeight(), 200), 220);
		}

		try
		{
			if (gameScreen != null)
			{
				screenID = gameScreen.getNextScreen();
			}

			if (diverGame != null)
			{
				screenID = diverGame.updateGame();
			}

			// A nonzero id from update or updateGame swaps screens. That frame draws nothing, and
			// the new screen renders from the next frame on.
			if (screenID != 0)
			{
				diverGame = null;
				gameScreen = null;
				Main.collectGarbage();

				// Id 3 is the only one that builds a DiverGame; every other nonzero id becomes a
				// GameScreen.
				if (screenID == 3)
				{
					diverGame = new DiverGame();
				}
				else
				{
					gameScreen = new GameScreen(screenID);
				}
			}
			else if (gameScreen == null)
			{
				diverGame.render(g);
				diverGame.animFrame++;
			}
			else
			{
				gameScreen.paint(g);
				gameScreen.frameCounter++;
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Frame loop: repaints, then waits for the next frame.
	 */
	public final void run()
	{
		Thread current = Thread.currentThread();

		try
		{
			// The loop runs only while this thread is still the one stored in the field.
			while (current == thread)
			{
				long frameStart = lastFrameTime = System.currentTimeMillis();
				repaint();
				serviceRepaints();
				
				// pause when frames are more than 2.5 seconds apart
				if (prevFrameTime != 0)
				{
					if (lastFrameTime - prevFrameTime > 2500)
					{
						Main.instance.pauseApp();
					}
				}
				prevFrameTime = lastFrameTime; 

				// Whatever part of the 80 ms budget the paint did not use is waited out, so a 30
				// ms paint waits 50 ms.
				long updateDelay = (frameStart + frameDelay) - System.currentTimeMillis();

				// sanity check
				if (updateDelay < 2)
				{
					// The wait is never below 2 ms, because wait(0) would block until notified.
					updateDelay = 2;
				}

				synchronized (this)
				{
					wait(updateDelay);
				}
			}
		}
		catch (InterruptedException e)
		{
		}
	}

	public static int screenWidth = 0;
	public static int screenHeight = 0;

	private static int frameDelay = 80;

	private volatile Thread thread = null;

	private long prevFrameTime;
	private long lastFrameTime;

	private int screenID;
	private GameScreen gameScreen = null;
	private DiverGame diverGame = null;
}
