import javax.microedition.lcdui.Graphics;

/**
 * A creature or air pocket of a level, made by DiverGame.resetLevel from a marker tile and kept in
 * the list first ... last. Piranhas (tiles 20, 25) and octopuses (24, 29, 30) swim sideways and
 * turn round at solid tiles; odd tiles start facing left. An octopus squirts ink ahead of it every
 * 64 frames. An oyster (16, 26) opens and closes through DiverGame.oysterFrames and shoots a pearl
 * upward each time it opens. An air pocket (19) stays where it is.
 */
public final class GameObject {
	/**
	 * Head and tail of the object list. Each constructor appends itself at last, so the list keeps
	 * creation order.
	 */
	public static GameObject first;
	public static GameObject last;

	/**
	 * Animation sequences indexed by tick: the piranha's and the octopus's swim frames.
	 */
	public static final byte[] piranhaFrames = new byte[]{0, 0, 1, 1};
	public static final byte[] octoFrames = new byte[]{0, 1, 2, 1};

	/**
	 * Pearl steps for directions 0 up-left, 1 up and 2 up-right: about 4 pixels a frame.
	 */
	private static final byte[] pearlStepX = new byte[]{-11, 0, 11};
	private static final byte[] pearlStepY = new byte[]{-11, -16, -11};

	public GameObject next;
	public int x;
	public int y;
	public byte tile;
	/**
	 * 0 faces right (sheet 0, hit box 0), 1 faces left (the mirrored sheet 1, hit box 1).
	 */
	public int facing;
	public int speed;
	public int timer;
	public int pearls;
	private DiverGame game;
	private SpriteSheet[] sprites;
	private byte[] frames;
	private byte[][] rects;
	private byte[] offset;
	private int value;

	public GameObject(DiverGame game, int x, int y, byte tile, SpriteSheet[] sprites, byte[] frames, byte[][] rects, byte[] offset, int value) {
		this.game = game;
		this.x = x;
		this.y = y;
		this.tile = tile;
		this.sprites = sprites;
		this.frames = frames;
		this.rects = rects;
		this.offset = offset;
		this.value = value;
		// Only piranhas and octopuses get a speed. Every other object keeps speed 0 and facing 0,
		// so it never moves and always uses sheet 0 and hit box 0.
		if (tile == 20 || tile == 25) {
			speed = 2;
		}
		if (tile == 24 || tile == 29 || tile == 30) {
			speed = 1;
		}
		if (speed > 0) {
			facing = tile & 1;
		}
		if (last == null) {
			first = this;
		} else {
			last.next = this;
		}
		last = this;
	}

	/**
	 * The direction is taken mod 3, so a running count such as pearls cycles up-left, up,
	 * up-right.
	 */
	public static int stepX(int direction) {
		return pearlStepX[direction % 3];
	}

	public static int stepY(int direction) {
		return pearlStepY[direction % 3];
	}

	/**
	 * Moves the object one frame and returns its value when its hit box meets the diver, else 0.
	 */
	public final int update(int animFrame) {
		if (speed > 0) {
			int step = facing == 0 ? speed : -speed;
			// This is the leading edge of the hit box after the step: the right edge (index 2)
			// facing right, the left edge (index 0) facing left. The map row comes from y, the
			// object's top.
			int front = x + step + rects[facing][facing == 0 ? 2 : 0];
			if ((DiverGame.tileFlags[DiverGame.tiles[front / 16 + y / 16 * DiverGame.mapWidth] & 255] & 1) == 1) {
				// A solid tile (flag bit 1) only turns the object this frame. It moves the other
				// way from the next frame.
				facing ^= 1;
			} else {
				x += step;
			}
			// Only octopuses have speed 1. The timer is raised before the test, so a timer of 63
			// squirts on this frame.
			if (speed == 1 && ++timer % 64 == 0) {
				game.spawnObject((short) (facing == 0 ? 5 : -5), x - 15, y - 15, 0, game.inkSprite);
			}
		}
		if (tile == 16 || tile == 26) {
			int k = animFrame % DiverGame.oysterFrames.length;
			// A pearl comes only on the frame the oyster turns to frame 2, not on the frames it
			// stays open.
			if (DiverGame.oysterFrames[k] == 2 && DiverGame.oysterFrames[k - 1] != 2) {
				// The shift binds after the minus, so the pearl starts 8 pixels above the oyster,
				// in units of 1/32 pixel.
				game.spawnObject((short) 2, x << 5, y - 8 << 5, pearls++ % 3, game.pearlSprite);
			}
		}
		byte[] r = rects[facing];
		return DiverGame.overlapsBounds(x + r[0], y + r[1], x + r[2], y + r[3]) ? value : 0;
	}

	public final void render(Graphics g, int tick) {
		// An object without sprites draws nothing. Without frames it draws frame 0.
		if (sprites != null) {
			sprites[facing].drawFrame(g, frames == null ? 0 : frames[tick % frames.length], x - offset[0], y - offset[1]);
		}
	}
}
