/*
 * Runs the game's non-play screens as one state machine keyed by screenId: the animated title (1),
 * the bubble menus (2, 10, 11), name entry for a high score (7), the scrolling text pages (4, 5,
 * 6) and the banknote ending (8). init loads sprites and lays out the chosen screen. The key
 * handlers change subState, the selection, the name cursor and scroll targets. Each paint call
 * advances the active screen's animation by one step and draws it, so painting is what moves time
 * forward. The screen chosen next is left in nextScreen for getNextScreen to report, and skyImage,
 * coinLayer and cheatDone are static, so they outlive a single instance.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    /**
     * Animation clock read by paint for table phases and blinking. The title resets it to 0 when
     * it enters a timed substate, and (frameCounter & 7) > 3 is true for 4 of every 8 frames,
     * which gives the on/off blink used throughout.
     */
    public int frameCounter = 0;
    /**
     * Meaning depends on screenId: the title uses 0 to 7, the menus use 0, 1, 5, 6 and 7, the text
     * pages use 0, 2, 3, 4 and 8, and the ending uses 0 and 1.
     */
    public int subState = 0;
    /**
     * Eased from 0 toward 79 in title substate 2, which moves the sky boundary and the two stripe
     * bands away from mid-screen.
     */
    public int sunOffset;
    public SpriteSheet gemSprite;
    public SpriteSheet logoSprite;
    /**
     * Starts at screenHeight, just below the view, and eases up to 36 in title substate 4.
     */
    public int logoY;
    public SpriteSheet gemTopSprite;
    /**
     * Starts one gem-top sheet height above the top edge and eases down to 15 in title substate 3.
     */
    public int titleY;
    public SpriteSheet islandSprite;
    public SpriteSheet fishSprite;
    public SpriteSheet octoSprite;
    public int backWaveY;
    /**
     * The wave offsets add one entry per frame, indexed by frameCounter modulo the length.
     * waveStepY has 11 ones and 11 minus ones, so the vertical shift swings and returns without
     * drifting. waveStepX sums to 42 per cycle and is wrapped by the wave width.
     */
    public static final int[] waveStepX = new int[]{1, 1, 1, 1, 2, 1, 2, 2, 3, 4, 5, 4, 3, 2, 2, 1, 2, 1, 1, 1, 1, 1};
    public static final int[] waveStepY = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Starts at -64, the left turning point of the title diver, who swims between -64 and
     * screenWidth.
     */
    public int diverX = -64;
    public int frontWaveY;
    public int frontWaveX;
    public int octoX;
    public int octoY;
    /**
     * Fixed point with 5 fraction bits: -192 is 6 pixels per frame upward, and paint adds 6 each
     * frame as gravity.
     */
    public int octoVelocity;
    public SpriteSheet[] diverHeadSprites;
    public SpriteSheet[] diverLegSprites;
    public SpriteSheet diverArmsSprite;
    public SpriteSheet copyrightSprite;
    public int layerWidth;
    public int bandHeight;
    /**
     * Static, so it is set by the most recent init from the SOUND record.
     */
    public static boolean soundOn = false;
    public int menuY;
    public int bgColorA;
    public int bubbleRowY;
    public int waveWidth;
    public int waveHeight;
    public SpriteSheet[] waveSprites;
    /**
     * Static and created only once; every init that uses it redraws the sky strip into it.
     */
    public static Image skyImage = null;
    public int stripeShift;
    public int diverPose;
    /**
     * Selects the head and leg sheets (0 or 1) and also the swim direction: 0 moves right and 1
     * moves left.
     */
    public int diverFrame;
    public int backWaveX;
    public int menuBaseOffset;
    public int bgColorB;
    public int bgColorC;
    public Object pendingObject;
    public int selectedIndex;
    /**
     * Prefilled from the TPH record and edited on key release. The FIRE handler never appends past
     * 8 characters.
     */
    public String nameInput;
    /**
     * Index 0 to 28 into the on-screen keyboard. 27 deletes, 28 confirms, and the rest pick a
     * character from Main.fontChars.
     */
    public int keyboardCursor;
    public String popupText;
    /**
     * Stays 0 until a screen finishes its exit animation or a key picks a target. getNextScreen
     * returns it.
     */
    public int nextScreen;
    public boolean menuActive = true;
    /**
     * Fixed-point vertical slide of the menu (value >> 5 is pixels). menuBaseOffset holds the
     * pixel part, which paint recomputes.
     */
    public int menuBaseY;
    public int menuMaxScroll;
    /**
     * Fixed-point scroll that keeps the selected item in view. scrollOffset is its pixel part.
     */
    public int menuScroll;
    /**
     * Fall speed added to menuOffset when a text page leaves (subState 3). It grows by 64 each
     * frame, so the page accelerates downward.
     */
    public int menuAccel = 32;
    /**
     * Fixed-point scroll target for the text pages, kept between -menuMaxScroll and 0 and moved in
     * steps of 640 (20 pixels, one text line).
     */
    public int menuTargetScroll;
    /**
     * Fixed-point vertical shift of the whole title scene. It is seeded to -32 (one pixel up) on
     * FIRE and grows by a quarter each frame.
     */
    public int diveOffset;
    /**
     * Height of the dark top and bottom bars on the text pages. It grows to 15 on entry and
     * shrinks back to 0 on exit.
     */
    public int barHeight;
    public boolean titleAnimating = true;
    /**
     * On the text pages this is the fixed-point y of the first line. On the ending screen it is
     * the plain pixel y of the intro text.
     */
    public int menuOffset;
    /**
     * Screen rows of the selected menu item, written during drawing and read on the next frame by
     * the keep-in-view scroll of subState 6.
     */
    public int selectedTop;
    public int selectedBottom;
    public int menuTopOffset;
    public int[] menuLabelX;
    public String[] menuLabels;
    private String[] menuItems;
    public boolean scoreSaved;
    public String warningText;
    public boolean upHeld;
    public boolean downHeld;
    public int screenId;
    public static final int screenWidth;
    public int maxMenuScroll;
    public static final int screenHeight;
    /**
     * Static, so a sequence completed once stays done for later menu instances and is not matched
     * again.
     */
    public static boolean[] cheatDone;
    public boolean cheatTriggered;
    /**
     * Number of keys of each cheatCodes sequence matched so far.
     */
    public int[] cheatProgress = new int[]{0, 0, 0, 0};
    public int pendingOffset;
    public static final int horizonY;
    public static final int waterY;
    public static final int bandGap;
    /**
     * Twenty-four bubbles with fixed-point x and pixel y relative to bubbleRowY. The arrays are
     * created on the first initMenuBubble call.
     */
    public int[] bubbleX;
    public int[] bubbleY;
    public int[] bubbleSpeed;
    public boolean[] bubbleActive;
    /**
     * Static off-screen image of the water band. Landed banknotes are stamped into it permanently
     * and it is redrawn row by row with a wobble.
     */
    public static Image coinLayer;
    public SpriteSheet menuBubbles;
    public static final int statusY;
    /**
     * Centered x of footerText, computed once in the constructor.
     */
    public static int footerX;
    public static String footerText;
    public static final int floorY;
    /**
     * Extra leftward speed added to every bubble. Exit states raise it by 22 per frame so the
     * bubbles rush out.
     */
    public int scrollSpeed;
    public static final int boardTop;
    /**
     * State for 32 falling banknotes: x in pixels, landing row in pixels, y in fixed point, and
     * fall speed in fixed point per frame.
     */
    public int[] coinX;
    public int[] coinLandingY;
    public int[] coinY;
    public int[] coinSpeed;
    public int scrollOffset;
    public SpriteSheet[] coinSprites;
    public String[] creditLines;
    public SpriteSheet[] arrowSprites = new SpriteSheet[2];
    public boolean leftHeld;
    public int[] fishX;
    public int[] fishY;
    /**
     * System time in milliseconds after which getNextScreen steps the held name-entry direction
     * again. repeatDelay is the gap before the following step.
     */
    public long repeatDeadline;
    public boolean rightHeld;
    public long repeatDelay;
    public static final int menuBottom;
    /**
     * Ping-pong animation sequence 0,1,2,3,4,3,2,1. drawCoin maps values above 2 to the second
     * sheet.
     */
    public final byte[] coinPoses = new byte[]{0, 1, 2, 3, 4, 3, 2, 1};
    /**
     * Per-row horizontal offsets read from a resource. They make the banknote water band and the
     * board sway on the ending screen.
     */
    public final byte[] wobbleOffsets = Main.readResource("/bytes.bin", 6);
    /**
     * Per-frame vertical offsets read from a resource, used to bob the board on the ending screen.
     */
    public final byte[] bobOffsets = Main.readResource("/bytes.bin", 7);

    /**
     * Four sequences of raw key codes matched on key release in the menus. Their lengths are 8,
     * 10, 7 and 9.
     */
    public static final int[][] cheatCodes = new int[][]{
            {55, 51, 54, 54, 55, 54, 55, 51}, {50, 55, 50, 52, 52, 54, 51, 51, 51, 55}, {51, 50, 55, 50, 51, 50, 57}, {51, 51, 55, 50, 50, 55, 56, 51, 55}};

    /**
     * The value drawText returns for a null Graphics is used as the text width, and the
     * subtraction binds before the shift. For example, screenWidth 176 and a 40-pixel label give
     * (176 - 40) >> 1 = 68.
     */
    public static final int[] centerOffsets(String[] labels) {
        int[] labelX = new int[labels.length];

        for(int labelIndex = 0; labelIndex < labels.length; ++labelIndex) {
            labelX[labelIndex] = screenWidth - Main.drawText(null, labels[labelIndex], 0, 0) >> 1;
        }

        return labelX;
    }

    /**
     * Returns a blank mutable image. The sky and banknote layers are drawn into it once and then
     * blitted each frame.
     */
    public static final Image createBuffer(int width, int height) {
        return Image.createImage(width, height);
    }

    public static final void drawImageAt(Graphics g, int unusedHeight, int x, int y, Image image, int unusedSize) {
        g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
    }

    public static final void fillRectArea(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    static {
        // Layout rows derived from the canvas size. With screenHeight 208: horizonY 108, waterY
        // 158, bandGap 50, statusY 204, floorY 100, boardTop 134 and menuBottom 178. bandGap is 50
        // for any height.
        screenWidth = GameCanvas.screenWidth;
        screenHeight = GameCanvas.screenHeight;
        horizonY = screenHeight - 100;
        waterY = screenHeight - 50;
        bandGap = waterY - horizonY;
        statusY = screenHeight - 4;
        floorY = horizonY - 8;
        boardTop = floorY + 34;
        menuBottom = screenHeight - 30;
        skyImage = null;
        coinLayer = null;
        cheatDone = new boolean[]{false, false, false, false};
    }

    public GameScreen(int screen) {
        // The footer prompt is read and centered once and stored statically, because title and
        // ending screens both blink it.
        footerText = Main.readText(null, 6);
        footerX = screenWidth - Main.drawText(null, footerText, 0, 0) >> 1;
        this.init(screen);
    }

    /**
     * Prepares the screen given by screen and is also run from the constructor. Every screen first
     * reloads the SOUND and CNT records. Fields are not cleared here, so each case sets the values
     * its paint branch reads.
     */
    public final void init(int screen) {
        this.screenId = screen;
        // Any record content other than exactly OFF turns sound on.
        soundOn = (new String(Main.readRecord("SOUND"))).compareTo("OFF") != 0;
        byte[] countRecord = Main.readRecord("CNT");
        if(countRecord.length > 0) {
            // The first byte is stored offset by 65, so a byte of 68 gives maxLevel 3. An empty
            // record leaves maxLevel as it was.
            DiverGame.maxLevel = countRecord[0] - 65;
        }

        String textPath = null;
        switch(screen) {
            case 1:
                this.gemSprite = SpriteSheet.loadCached("/gem.bin", 0);
                this.logoSprite = SpriteSheet.loadCached("/logo.bin", 0);
                this.gemTopSprite = SpriteSheet.loadCached("/gem_top.bin", 0);
                this.octoSprite = SpriteSheet.loadCached("/octo.bin", 0);
                this.frontWaveX = 0;
                this.frontWaveY = 0;
                this.waveSprites = new SpriteSheet[2];
                this.waveSprites[0] = SpriteSheet.loadCached("/wave1.bin", 0);
                // Both wave layers are tiled with the width and height of wave1 frame 0.
                this.waveWidth = this.waveSprites[0].getFrameWidth(0);
                this.waveHeight = this.waveSprites[0].getFrameHeight(0);
                this.stripeShift = 0;
                this.sunOffset = 0;
                this.logoY = screenHeight;
                this.backWaveX = 0;
                this.backWaveY = 0;
                this.waveSprites[1] = SpriteSheet.loadCached("/wave2.bin", 0);
                this.islandSprite = SpriteSheet.loadCached("/island.bin", 0);
                this.fishSprite = SpriteSheet.loadCached("/fish.bin", 0);
                SpriteSheet skySheet = SpriteSheet.loadCached("/sky.bin", 4);
                // The image is created only on the first visit. The strip below is drawn again
                // every time.
                if(skyImage == null) {
                    skyImage = createBuffer(screenWidth, skySheet.sheetHeight);
                }

                Graphics skyGraphics = skyImage.getGraphics();

                // Frame 0 of the sky sheet is stamped every 2 pixels across the full width,
                // filling one horizontal strip.
                for(int x = 0; x < screenWidth; x += 2) {
                    skySheet.drawFrame(skyGraphics, 0, x, 0);
                }

                // With diverX at -64 and diverFrame 1, the first title frame flips the diver to 0,
                // so he swims right 2 pixels per frame.
                this.diverFrame = 1;
                this.diverPose = 0;
                this.diverHeadSprites = new SpriteSheet[2];
                this.diverLegSprites = new SpriteSheet[2];
                this.diverHeadSprites[0] = SpriteSheet.loadCached("/diverswimhead.bin", 512);
                this.diverHeadSprites[1] = SpriteSheet.loadCached("/diverswimhead.bin", 513);
                this.diverLegSprites[0] = SpriteSheet.loadCached("/diverswimlegs.bin", 512);
                this.diverLegSprites[1] = SpriteSheet.loadCached("/diverswimlegs.bin", 513);
                this.copyrightSprite = SpriteSheet.loadCached("/copyright.bin", 0);
                // Putting the gem top exactly its own height above the screen hides it until
                // substate 3 eases it down.
                this.titleY = -this.gemTopSprite.sheetHeight;
                this.menuY = screenHeight;
                return;
            case 2:
            case 7:
            case 10:
            case 11:
                if(screen == 7) {
                    // A score below the lowest table entry skips name entry: the early return
                    // leaves nextScreen at 4.
                    Main.initScores();
                    // Score too low for the table: go straight to the high score list
                    if(Main.getLowestScore() > DiverGame.score) {
                        this.nextScreen = 4;
                        return;
                    }

                    this.menuItems = null;
                    // The last saved name is offered for editing.
                    this.nameInput = new String(Main.readRecord("TPH"));
                    this.menuTopOffset = 0;
                    this.creditLines = Main.wrapText(Main.readText(null, 30), screenWidth);
                }

                if(screen == 10) {
                    this.menuItems = new String[2];
                    this.menuItems[0] = Main.readText(null, 7);
                    this.menuItems[1] = Main.readText(null, 4);
                }

                if(screen == 11) {
                    // One entry for every level except every third, plus a final back entry. For
                    // maxLevel 7 that is 7 - 2 = 5 levels and 6 items.
                    int levelCount = DiverGame.maxLevel - DiverGame.maxLevel / 3;
                    this.menuItems = new String[levelCount + 1];

                    for(int level = 0; level < levelCount; ++level) {
                        this.menuItems[level] = Main.readText(null, 13) + " " + (level + 1);
                    }

                    // The last item returns to the main menu (see the selection handling in
                    // paint).
                    this.menuItems[levelCount] = Main.readText(null, 29);
                }

                if(screen == 2) {
                    // Text ids 0 to 4 fill the five main menu entries, and selectedIndex maps to
                    // targets in the same order.
                    this.menuItems = new String[5];

                    for(int item = 0; item <= 4; ++item) {
                        this.menuItems[item] = Main.readText(null, item);
                    }
                }

                this.subState = 5;
                this.menuY = screenHeight;
                if(this.menuItems != null) {
                    // Items are 24 pixels apart, and the last one adds only its 16-pixel text
                    // height, plus 25 of margin. For 5 items on a 208-pixel screen, menuHeight is
                    // 137 and menuTopOffset is (208 - 137 + 25) >> 1 = 48.
                    int menuHeight = this.menuItems.length * 24 - 8 + 10 + 15;
                    if(menuHeight < screenHeight) {
                        this.menuTopOffset = screenHeight - menuHeight + 10 + 15 >> 1;
                    } else {
                        this.menuTopOffset = 10;
                    }
                }

                // The first item starts at menuBaseOffset + menuTopOffset = screenHeight + 10,
                // just below the screen, and slides up from there.
                this.menuBaseOffset = screenHeight - this.menuTopOffset + 10;
                this.menuBaseY = this.menuBaseOffset << 5;
                this.menuBubbles = SpriteSheet.loadCached("/menububbles.bin", 0);
                this.copyrightSprite = SpriteSheet.loadCached("/copyright.bin", 0);

                // Bubbles start inactive across random x positions. drawBubbles turns them on as
                // they wrap past the left edge.
                for(int bubble = 0; bubble < 24; ++bubble) {
                    this.initMenuBubble(bubble, Main.randomInt(screenWidth) + 16, false);
                }
                break;
            case 4:
            case 5:
            case 6:
                if(screen == 5) {
                    // Screens 5 and 6 show wrapped text files, and screen 4 (textPath null) shows
                    // the formatted high score table.
                    textPath = "/about.txt";
                }

                if(screen == 6) {
                    textPath = "/instructions.txt";
                }

                this.subState = 0;
                this.menuBubbles = SpriteSheet.loadCached("/menububbles.bin", 0);

                for(int bubble = 0; bubble < 24; ++bubble) {
                    this.initMenuBubble(bubble, Main.randomInt(screenWidth) + 16, false);
                }

                this.arrowSprites[0] = SpriteSheet.loadCached("/arrow.bin", 0);
                this.arrowSprites[1] = SpriteSheet.loadCached("/arrow.bin", 2);
                // Both sources end up as menuLabels lines that paint draws 20 pixels apart.
                if(textPath == null) {
                    Main.initScores();
                    this.menuLabels = Main.formatScores();
                } else {
                    this.menuLabels = Main.wrapText(Main.readText(textPath, -1), screenWidth);
                }

                this.menuLabelX = centerOffsets(this.menuLabels);
                // Pixel scroll range: total line height minus the 30 pixels of bars minus the
                // screen. It is negative when the text fits.
                this.maxMenuScroll = this.menuLabels.length * 20 - 4 - screenHeight + 30;
                this.menuMaxScroll = this.maxMenuScroll << 5;
                // The text starts 30 pixels below the bottom, in fixed point, and subState 2 eases
                // it up to 0.
                this.menuOffset = screenHeight + 30 << 5;
                return;
            case 8:
                this.coinX = new int[32];
                this.coinLandingY = new int[32];
                this.coinY = new int[32];
                this.coinSpeed = new int[32];
                // Plain pixels, not fixed point: the ending's intro text rises one pixel per frame
                // from the bottom edge.
                this.menuOffset = screenHeight;
                SpriteSheet endSkySheet = SpriteSheet.loadCached("/sky.bin", 4);
                this.logoSprite = SpriteSheet.loadCached("/logo.bin", 0);
                if(skyImage == null) {
                    skyImage = createBuffer(screenWidth, endSkySheet.sheetHeight);
                }

                Graphics endSkyGraphics = skyImage.getGraphics();

                for(int x = 0; x < screenWidth; x += 2) {
                    endSkySheet.drawFrame(endSkyGraphics, 0, x, 0);
                }

                this.menuLabels = Main.wrapText(Main.readText(null, 18), screenWidth);
                this.menuLabelX = centerOffsets(this.menuLabels);
                this.diverArmsSprite = SpriteSheet.loadCached("/diverarms.bin", 512);
                // On this screen islandSprite holds the diver head sheet and fishSprite holds the
                // island sheet. paint case 8 draws them at the board and island positions.
                this.islandSprite = SpriteSheet.loadCached("/diverswimhead.bin", 512);
                this.coinSprites = new SpriteSheet[2];
                this.coinSprites[0] = SpriteSheet.loadCached("/banknote.bin", 0);
                this.coinSprites[1] = SpriteSheet.loadCached("/banknote.bin", 1);
                this.waveSprites = new SpriteSheet[2];
                this.waveSprites[0] = SpriteSheet.loadCached("/wave1.bin", 0);
                this.waveSprites[1] = SpriteSheet.loadCached("/wave2.bin", 0);
                this.waveWidth = this.waveSprites[0].getFrameWidth(0);
                this.waveHeight = this.waveSprites[0].getFrameHeight(0);
                this.fishSprite = SpriteSheet.loadCached("/island.bin", 0);
                this.layerWidth = screenWidth;
                // The band is extended by one banknote height so notes landing near the bottom row
                // still fit inside the layer.
                this.bandHeight = bandGap + this.coinSprites[0].sheetHeight;
                if(coinLayer == null) {
                    coinLayer = createBuffer(this.layerWidth, this.bandHeight);
                }

                Graphics layerGraphics = coinLayer.getGraphics();
                // The layer is refilled with the water color on every visit, which clears notes
                // stamped on an earlier visit.
                layerGraphics.setColor(22, 133, 181);
                fillRectArea(layerGraphics, 0, 0, screenWidth, this.bandHeight);

                for(int coin = 0; coin < this.coinY.length; ++coin) {
                    // Random start offsets stagger the notes so they arrive at different times.
                    this.resetCoin(coin, Main.randomInt(screenHeight));
                }
                return;
            default:
                return;
        }
    }

    /**
     * Places note index above the top edge with a random column, landing row and speed.
     * startOffset is extra distance in pixels above the screen.
     */
    public final void resetCoin(int index, int startOffset) {
        // Keeps 30-pixel margins and centers the sprite on the chosen column. With screenWidth 176
        // and a 20-pixel sheet, x ranges from 20 to 135.
        this.coinX[index] = 30 + Main.randomInt(screenWidth - 60) - (this.coinSprites[0].sheetWidth >> 1);
        this.coinLandingY[index] = horizonY + Main.randomInt(bandGap);
        // The subtraction happens before the shift, so the whole sum (-startOffset - sheet height)
        // becomes fixed point.
        this.coinY[index] = 0 - startOffset - this.coinSprites[0].sheetHeight << 5;
        // 32 to 127 in fixed point is 1 to just under 4 pixels per frame.
        this.coinSpeed[index] = 32 + Main.randomInt(96);
    }

    public final void initMenuBubble(int index, int startX, boolean active) {
        // Allocation happens on the first call only, which fixes the bubble count at 24.
        if(this.bubbleX == null) {
            this.bubbleX = new int[24];
            this.bubbleY = new int[24];
            this.bubbleSpeed = new int[24];
            this.bubbleActive = new boolean[24];
        }

        this.bubbleSpeed[index] = 128 + Main.randomInt(192);
        // Fixed-point x. startX 0 puts the bubble 16 pixels past the right edge. Speed 128-319 is
        // 4 to just under 10 pixels per frame, and y lies from 4 above to 11 below
        // bubbleRowY.
        this.bubbleX[index] = 512 + (screenWidth << 5) - (startX << 5);
        this.bubbleY[index] = this.bubbleRowY + Main.randomInt(16) - 4;
        this.bubbleActive[index] = active;
    }

    /**
     * Uses the MIDP game actions. UP and DOWN only set upHeld and downHeld for the text screens.
     * LEFT and RIGHT move the name-entry cursor once and arm the auto-repeat that getNextScreen
     * runs.
     */
    public final void handleKeyPressed(int keyCode, int gameAction) {
        switch(gameAction) {
            case Canvas.UP:
                this.upHeld = true;
                break;
            case Canvas.DOWN:
                this.downHeld = true;
                break;
            default:
                break;
            case Canvas.LEFT:
                // The held flag blocks a second step while the key stays down. Later steps come
                // from the timed repeat in getNextScreen.
                if(this.screenId == 7 && !this.leftHeld) {
                    this.leftHeld = true;
                    // The first automatic repeat follows 200 milliseconds after the press.
                    this.repeatDelay = 200L;
                    this.repeatDeadline = System.currentTimeMillis() + this.repeatDelay;
                    // Adding 58, a multiple of 29, keeps the operand positive, so cursor 0 wraps
                    // to 28.
                    this.keyboardCursor = (this.keyboardCursor - 1 + 58) % 29;
                }
                break;
            case Canvas.RIGHT:
                if(this.screenId == 7 && !this.rightHeld) {
                    this.rightHeld = true;
                    this.repeatDelay = 200L;
                    this.repeatDeadline = System.currentTimeMillis() + this.repeatDelay;
                    // Cursor 28 wraps to 0.
                    this.keyboardCursor = (this.keyboardCursor + 1) % 29;
                }
        }

    }

    /**
     * Most actions happen on release.
     */
    public final void handleKeyReleased(int keyCode, int gameAction) {
        switch(this.screenId) {
            case 1:
                // The dive starts only once the title has settled and is waiting (substate 5).
                if(gameAction == Canvas.FIRE && this.subState == 5) {
                    this.subState = 6;
                    // A nonzero seed is needed because the dive grows by a quarter of itself each
                    // frame.
                    this.diveOffset = -32;
                }
                break;
            case 2:
            case 10:
            case 11:
                // Advance every cheat sequence that is not yet complete
                for(int code = 0; code < cheatDone.length; ++code) {
                    if(!cheatDone[code]) {
                        // A key that breaks a sequence resets its progress to 0 and is not counted
                        // as the start of a new attempt.
                        if(cheatCodes[code][this.cheatProgress[code]] == keyCode) {
                            ++this.cheatProgress[code];
                            if(this.cheatProgress[code] == cheatCodes[code].length) {
                                cheatDone[code] = true;
                                // paint consumes this flag and flashes the screen white for one
                                // frame.
                                this.cheatTriggered = true;
                                // Completing the fourth sequence also saves the counter value 22
                                // through Main.saveCounter.
                                if(code == 3) {
                                    Main.saveCounter(22);
                                }
                            }
                        } else {
                            this.cheatProgress[code] = 0;
                        }
                    }
                }

                switch(gameAction) {
                    case Canvas.UP:
                        // Navigation works only while the menu is sliding in (0) or settled (6).
                        // The loop skips items whose text is "-" and clamps at the ends.
                        if(this.subState == 6 || this.subState == 0) {
                            do {
                                this.selectedIndex = Math.max(this.selectedIndex - 1, 0);
                            } while(this.menuItems[this.selectedIndex].compareTo("-") == 0);
                        }
                        break;
                    case Canvas.DOWN:
                        if(this.subState == 6 || this.subState == 0) {
                            do {
                                this.selectedIndex = Math.min(this.selectedIndex + 1, this.menuItems.length - 1);
                            } while(this.menuItems[this.selectedIndex].compareTo("-") == 0);
                        }
                        break;
                    case Canvas.FIRE:
                        // FIRE starts the slide-out in any substate. The chosen item is acted on
                        // only when paint sees the exit finish.
                        this.subState = 1;
                        // The slide-out grows menuBaseY by a quarter of itself, so 0 would never
                        // move. 32 is one pixel.
                        if(this.menuBaseY == 0) {
                            this.menuBaseY = 32;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 4:
            case 5:
            case 6:
                switch(gameAction) {
                    case Canvas.UP:
                        this.upHeld = false;
                        // One release scrolls one line toward the top, and paint keeps scrolling
                        // while upHeld stays set.
                        this.menuTargetScroll = Math.min(this.menuTargetScroll + 640, 0);
                        break;
                    case Canvas.DOWN:
                        this.downHeld = false;
                        // Scrolling toward the end is clamped at -menuMaxScroll.
                        this.menuTargetScroll = Math.max(this.menuTargetScroll - 640, -this.menuMaxScroll);
                        break;
                    case Canvas.FIRE:
                        // An open popup absorbs FIRE. Otherwise the page leaves only when it has
                        // settled (4) and no warning is set.
                        if(this.popupText == null) {
                            if(this.subState == 4 && this.warningText == null) {
                                this.subState = 3;
                            }
                        } else {
                            this.popupText = null;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                switch(gameAction) {
                    case Canvas.LEFT:
                        this.leftHeld = false;
                        break;
                    case Canvas.RIGHT:
                        this.rightHeld = false;
                        break;
                    case Canvas.FIRE:
                        // Key 27 deletes, key 28 confirms, the rest append a character
                        if(this.keyboardCursor == 27) {
                            // Deleting from an empty name leaves it empty, because the end index
                            // never drops below 0.
                            this.nameInput = this.nameInput.substring(0, Math.max(this.nameInput.length() - 1, 0));
                            break;
                        }
                        if(this.keyboardCursor == 28) {
                            // A name needs at least three characters. It is saved for next time,
                            // and subState 1 slides the screen out, after which paint records the
                            // score.
                            if(this.nameInput.length() > 2) {
                                Main.writeRecord("TPH", this.nameInput.getBytes());
                                this.subState = 1;
                            }
                            break;
                        }
                        // Names are capped at 8 characters. The cursor index picks the character
                        // from Main.fontChars.
                        if(this.nameInput.length() < 8) {
                            this.nameInput = this.nameInput + Main.fontChars.charAt(this.keyboardCursor);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                // The ending only continues to name entry after the intro text has scrolled away
                // (subState 1).
                if(gameAction == Canvas.FIRE && this.subState == 1) {
                    this.nextScreen = 7;
                }
                break;
            case 9:
                // Here raw key codes, not game actions, decide, and only in subState 9.
                if(this.subState == 9) {
                    if(keyCode == -1) {
                        this.subState = 10;
                    }

                    if(keyCode == -2) {
                        this.nextScreen = 8;
                        return;
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Starts by resetting the clip to the full screen, because some branches narrow it and leave
     * it set. Each branch advances its screen's state once per call and draws it. The cheat flash
     * at the end is drawn over everything.
     */
    public final void paint(Graphics g) {
        setClipArea(g, 0, 0, screenWidth, screenHeight);
        switch(this.screenId) {
            case 1:
                // Title sequence: 0 white splash, 1 color fade, 2 bands open, 3 title drops, 4
                // logo rises, 5 waits for FIRE, 6 dives, 7 fades out to the menu.
                switch(this.subState) {
                    case 0:
                        // The splash shows for 30 calls of the frame clock, then the fade starts
                        // with all three colors white.
                        if(this.frameCounter < 30) {
                            g.setColor(16777215);
                            fillRectArea(g, 0, 0, screenWidth, screenHeight);
                            this.gemSprite.drawFrame(g, 0, screenWidth - this.gemSprite.sheetWidth >> 1, screenHeight - this.gemSprite.sheetHeight >> 1);
                        } else {
                            this.frameCounter = 0;
                            this.subState = 1;
                            this.bgColorA = 16777215;
                            this.bgColorB = 16777215;
                            this.bgColorC = 16777215;
                        }
                        break;
                    case 1:
                        if(this.frameCounter < 16) {
                            // Each channel moves linearly from 255 toward a target over 16 frames.
                            // For red in bgColorA at frame 8, 255 - 159*8/16 = 176.
                            this.bgColorA = ((255 - 159 * this.frameCounter / 16) << 16) + ((255 - 185 * this.frameCounter / 16) << 8) + (255 - 163 * this.frameCounter / 16);
                            this.bgColorB = ((255 - 241 * this.frameCounter / 16) << 16) + ((255 - 220 * this.frameCounter / 16) << 8) + (255 - 191 * this.frameCounter / 16);
                            this.bgColorC = ((255 - 3 * this.frameCounter / 16) << 16) + ((255 - this.frameCounter / 16) << 8) + (255 - 251 * this.frameCounter / 16);
                        } else {
                            this.frameCounter = 0;
                            this.subState = 2;
                            // The octopus starts at pixel row 168 (5376 >> 5), moving up 6 pixels
                            // per frame.
                            this.octoX = 60;
                            this.octoY = 5376;
                            this.octoVelocity = -192;
                            this.fishX = new int[5];
                            this.fishY = new int[5];

                            for(int fish = 0; fish < this.fishX.length; ++fish) {
                                // Fish are spread evenly across the width.
                                this.fishX[fish] = screenWidth * fish / this.fishX.length;
                                // Fish rows are 0 to 47 pixels below the water surface line.
                                this.fishY[fish] = Main.randomInt(48);
                            }
                        }
                        break;
                    case 2:
                        if(this.sunOffset < 79) {
                            // Each step is a rounded-up eighth of the remaining gap, so it never
                            // overshoots and lands exactly on 79. From 0 the values go 10, 19, 27
                            // and so on.
                            this.sunOffset += (79 - this.sunOffset + 7) / 8;
                        } else {
                            this.subState = 3;
                        }
                        break;
                    case 3:
                        if(this.titleY < 15) {
                            // Same rounded-up easing, from a negative start down to row 15.
                            this.titleY += (15 - this.titleY + 7) / 8;
                        } else {
                            this.subState = 4;
                        }
                        break;
                    case 4:
                        if (this.logoY > 36) {
                            this.logoY -= (this.logoY - 36 + 7) / 8;
                        } else {
                            this.subState = 5;
                        }
                        break;

                    case 6:
                        // Grows by 25% per frame with truncation: -32, -40, -50, -62 and so on,
                        // until past -8192 (256 pixels up).
                        this.diveOffset += this.diveOffset / 4;
                        if (this.diveOffset < -8192) {
                            this.frameCounter = 0;
                            this.subState = 7;
                        }
                        break;

                    case 7:
                        if (this.frameCounter < 16) {
                            // Fades from the water color 48,192,196 to 0,51,153 over 16 frames.
                            // That is the same color as 13209, which the menu screens fill with.
                            g.setColor(
                                    48 - 48 * this.frameCounter / 16,
                                    192 - 141 * this.frameCounter / 16,
                                    196 - 43 * this.frameCounter / 16
                            );
                            fillRectArea(g, 0, 0, screenWidth, screenHeight);
                        } else {
                            // The menu comes next after the fade.
                            this.nextScreen = 2;
                            this.pendingObject = null;
                        }
                        break;

                    default:
                        break;
                }

                // The whole title scene is shifted by the dive. The translate at the end of this
                // case must undo exactly this shift.
                g.translate(0, this.diveOffset >> 5);
                // The scene appears in substates 1 to 6. Substate 0 draws its own splash and 7
                // only fills the screen.
                if (this.subState >= 1 && this.subState < 7) {
                    // The sky starts this far above mid-screen. On a 208-pixel screen with
                    // sunOffset at 79 that is row 25.
                    int boundary = (screenHeight >> 1) - this.sunOffset;

                    // Sky fill
                    g.setColor(0x71ABC5);
                    fillRectArea(g, 0, 0, screenWidth, boundary);
                    g.drawImage(skyImage, 0, boundary, Graphics.LEFT | Graphics.TOP);

                    // Wave movement offsets
                    this.backWaveX += waveStepX[this.frameCounter % waveStepX.length];
                    // One table entry per frame, so the back wave moves left and up and down in a
                    // 22-frame cycle.
                    this.backWaveY  += waveStepY[this.frameCounter % waveStepY.length];

                    // Fill lower background with light blue
                    g.setColor(0xCCEAEC);
                    // The light fill runs from the bottom of the sky strip down to row 146 (106 +
                    // 40).
                    fillRectArea(g, 0, boundary + skyImage.getHeight(), screenWidth, 106 - boundary - skyImage.getHeight() + 40);

                    // Wrap backWaveX
                    this.backWaveX %= this.waveWidth;
                    // Tiling starts half a wave to the left, so after subtracting backWaveX (up to
                    // one width) the left edge is still covered.
                    for (int x = 0 - (this.waveWidth >> 1); x < screenWidth + this.waveWidth; x += this.waveWidth) {
                        this.waveSprites[1].drawFrame(g, 0, x - this.backWaveX, 106 + this.backWaveY);
                    }

                    // Fill darker blue
                    g.setColor(0x1685B5);
                    fillRectArea(g, 0, 106 + this.backWaveY + this.waveHeight, screenWidth, 7);

                    // Draw two islands
                    this.islandSprite.drawFrame(g, 0, 7, 84);
                    this.islandSprite.drawFrame(g, 0, 116, 80);

                    // Update wave animation
                    this.frontWaveX += waveStepX[(this.frameCounter + (waveStepX.length >> 1)) % waveStepX.length];
                    // Half a cycle of phase shift (11 entries) flips waveStepY's sign, so the
                    // front wave falls while the back wave rises.
                    this.frontWaveY  += waveStepY[(this.frameCounter + (waveStepY.length >> 1)) % waveStepY.length];
                    this.frontWaveX %= this.waveWidth;

                    // The front tiles start one and a half widths left, because frontWaveX shifts
                    // them right by up to one width.
                    int waveX = 0 - this.waveWidth - (this.waveWidth >> 1);

                    // Logo sprite (centered horizontally)
                    this.logoSprite.drawFrame(g, 0, screenWidth - this.logoSprite.sheetWidth >> 1, this.logoY);

                    if (this.subState >= 5) {
                        // Simple ballistics: starting at -192 with +6 per frame, the octopus stops
                        // after 32 frames and falls back after about 64.
                        this.octoY += this.octoVelocity;
                        this.octoVelocity += 6;

                        this.octoSprite.drawFrame(g, this.octoVelocity > 0 ? 3 : 4, this.octoX, this.octoY >> 5);
                        this.octoSprite.drawFrame(g, 5, this.octoX, this.octoY >> 5);

                        // After falling past its start row it reappears at a random x, up to 15
                        // pixels higher.
                        if (this.octoVelocity > 0 && this.octoY > 5376) {
                            this.octoX = Main.randomInt(screenWidth - this.octoSprite.sheetWidth);
                            this.octoVelocity = -192;
                            this.octoY = 5376 - (Main.randomInt(16) << 5);
                        }

                        // DiverGame.sineTable supplies a vertical bob indexed by the frame clock.
                        // The head and legs share the same offset so they stay joined.
                        int bob = DiverGame.sineTable[this.frameCounter % DiverGame.sineTable.length];
                        this.diverHeadSprites[this.diverFrame].drawFrame(g, this.frameCounter % 5, this.diverX, 102 + this.frontWaveY + bob);
                        this.diverLegSprites[this.diverFrame].drawFrame(g, this.frameCounter % 5, this.diverX, 102 + this.frontWaveY + bob);

                        // The edge check runs before moving, so the diver turns at -64 and at
                        // screenWidth and always stays between them.
                        if (this.diverX <= -64 || this.diverX >= screenWidth) {
                            this.diverFrame ^= 1;
                        }

                        if (this.diverFrame == 0) {
                            this.diverX += 2;
                        } else {
                            this.diverX -= 2;
                        }
                    }

                    // Draw water surface wave
                    for (; waveX < screenWidth + 30; waveX += this.waveWidth) {
                        this.waveSprites[0].drawFrame(g, 0, waveX + this.frontWaveX, 128 + this.frontWaveY);
                    }

                    int topBandY = (screenHeight >> 1) - this.sunOffset - 5;
                    // diveOffset is negative, so the bottom band moves down by |dive|/16 while the
                    // whole scene moves up by |dive|/32, and the band opens downward on screen.
                    int bottomBandY = (screenHeight >> 1) + this.sunOffset - (this.diveOffset >> 4);

                    // Fill water color
                    int surface = 128 + this.waveHeight;
                    g.setColor(48, 192, 196);
                    // The water fill spans from the bottom of the front wave to the bottom band,
                    // following the wave's bob.
                    fillRectArea(g, 0, surface + this.frontWaveY, screenWidth, bottomBandY - surface - this.frontWaveY);

                    if (this.subState >= 2) {
                        for (int fish = 0; fish < this.fishX.length; ++fish) {
                            // Fish move left one pixel per frame and reappear at the right edge
                            // with a new row once past -10. Their frame alternates by index.
                            if (--this.fishX[fish] < -10) {
                                this.fishX[fish] = screenWidth;
                                this.fishY[fish] = Main.randomInt(48);
                            }

                            this.fishSprite.drawFrame(g, fish & 1, this.fishX[fish], this.fishY[fish] + surface);
                        }
                    }

                    int stripe = 0;

                    // The bands are 15-pixel blocks alternating bgColorB and bgColorC. The top
                    // band slides right and the bottom band slides left by stripeShift, and the
                    // extra 30 pixels cover the shifted ends.
                    for (int x = 0; x < screenWidth + 30; x += 15) {
                        g.setColor(stripe != 0 ? this.bgColorB : this.bgColorC);
                        fillRectArea(g, x + this.stripeShift - 30, topBandY, 15, 5);
                        fillRectArea(g, x - this.stripeShift, bottomBandY, 15, 5);
                        stripe ^= 1;
                    }

                    bottomBandY += 5;
                    // bgColorA frames the scene above the top band and below the bottom band. It
                    // is white at the start of the fade.
                    g.setColor(this.bgColorA);
                    fillRectArea(g, 0, 0, screenWidth, topBandY);
                    fillRectArea(g, 0, bottomBandY, screenWidth, screenHeight - bottomBandY);

                    // stripeShift cycles 0 to 30, so the pattern repeats every 31 frames.
                    if (this.stripeShift < 30) {
                        ++this.stripeShift;
                    } else {
                        this.stripeShift = 0;
                    }

                    this.gemTopSprite.drawFrame(g, 0, screenWidth - this.gemTopSprite.sheetWidth >> 1, this.titleY);
                    // The press prompt blinks only while the title waits for FIRE.
                    if (this.subState == 5 && (this.frameCounter & 7) > 3) {
                        Main.drawText(g, footerText, footerX, bottomBandY - 14 - 5);
                    }

                    if (this.subState > 2 && this.subState < 6) {
                        this.copyrightSprite.drawFrame(g, 0, screenWidth - this.copyrightSprite.sheetWidth >> 1, screenHeight - 11);
                    }
                }

                // This must mirror the earlier translate so the cheat flash and later drawing are
                // not shifted.
                g.translate(0, -(this.diveOffset >> 5));
                break;

            case 2:
            case 7:
            case 10:
            case 11:
                // 13209 is the shared menu background, and the title fade ends on the same color.
                g.setColor(13209);
                fillRectArea(g, 0, 0, screenWidth, screenHeight);
                // The pixel part is taken before the step for the comparisons and again after it
                // for drawing.
                this.menuBaseOffset = this.menuBaseY >> 5;
                switch (this.subState) {
                    case 0:
                        // Slide-in removes a quarter of menuBaseY per frame until less than one
                        // pixel remains, then the menu is settled (6).
                        if (this.menuBaseOffset > 0) {
                            this.menuBaseY -= this.menuBaseY / 4;
                        } else {
                            this.subState = 6;
                        }
                        break;

                    case 1:
                        // Slide-out grows by a quarter per frame until the menu is past the
                        // bottom, allowing for the scroll, then the exit (7) begins.
                        if (this.menuBaseOffset < screenHeight - this.menuTopOffset - this.scrollOffset + 10) {
                            this.menuBaseY += this.menuBaseY / 4;
                        } else {
                            this.subState = 7;
                        }
                        break;

                    case 5:
                        if (this.menuY > screenHeight - 11) {
                            --this.menuY;
                        } else {
                            this.subState = 0;
                        }
                        break;

                    case 6:
                        // Overflow past the 10-pixel top margin or the 15-pixel bottom margin is
                        // scrolled away by a fifth per frame. A selectedTop of 0 scrolls (10 << 5)
                        // / 5 = 64, which is 2 pixels.
                        if (this.menuItems != null) {
                            if (this.selectedTop < 10) {
                                this.menuScroll += (10 - this.selectedTop << 5) / 5;
                            }
                            if (this.selectedBottom > screenHeight - 15) {
                                this.menuScroll -= (this.selectedBottom - (screenHeight - 15) << 5) / 5;
                            }
                            this.scrollOffset = this.menuScroll >> 5;
                        }
                        break;

                    case 7:
                        this.scrollSpeed += 22;
                        if (this.menuY <= screenHeight) {
                            ++this.menuY;
                        }
                        break;

                    default:
                        break;
                }

                this.menuBaseOffset = this.menuBaseY >> 5;
                if (this.menuItems == null) {
                    // Name entry has no items, so the bubbles follow twice the slide from 40% of
                    // the height. In menus they run along the selected item's row.
                    this.bubbleRowY = (this.menuBaseY * 2 >> 5) + screenHeight * 40 / 100;
                } else {
                    this.bubbleRowY = this.menuBaseOffset + this.scrollOffset + this.selectedIndex * 24;
                }

                boolean anyVisible = this.drawBubbles(g);
                if (!anyVisible && this.subState == 7 && this.menuY > screenHeight) {
                    if (this.screenId == 7) {
                        // The score is added and saved only here, after the name was confirmed and
                        // the screen has finished sliding out.
                        Main.addScore(this.nameInput, DiverGame.score);
                        Main.saveScores();
                        this.nextScreen = 4;
                    }

                    if (this.screenId == 2) {
                        switch (this.selectedIndex) {
                            case 0:
                                // The level list is offered only once more than one level is
                                // unlocked. Otherwise a new game starts from score 0.
                                if (DiverGame.maxLevel > 1) {
                                    this.nextScreen = 11;
                                } else {
                                    DiverGame.score = 0;
                                    this.nextScreen = 3;
                                }
                                break;

                            case 1:
                                this.nextScreen = 4;
                                break;

                            case 2:
                                this.nextScreen = 6;
                                break;

                            case 3:
                                this.nextScreen = 5;
                                break;

                            case 4:
                                Main.exitApp();
                                break;

                            default:
                                break;
                        }
                    }

                    if (this.screenId == 10) {
                        if (this.selectedIndex == 0) {
                            this.nextScreen = 12;
                        } else {
                            this.nextScreen = 13;
                        }
                    }

                    if (this.screenId == 11) {
                        if (this.selectedIndex == this.menuItems.length - 1) {
                            this.nextScreen = 2;
                        } else {
                            // Skips every third level: items 0 to 4 map to levels 1, 2, 4, 5 and
                            // 7.
                            DiverGame.levelNumber = this.selectedIndex + (this.selectedIndex >> 1) + 1;
                            DiverGame.score = 0;
                            this.nextScreen = 3;
                        }
                    }
                }

                if (this.screenId == 7) {
                    // Case 7: input name string
                    int cursor = this.keyboardCursor;
                    // charX is where the selected key must start for its glyph to be centered.
                    String nameText = this.nameInput;
                    int savedStyle = Main.textStyle;
                    int charX = screenWidth - Main.font.getFrameWidth(cursor) >> 1;
                    // The caret is a space added on blink frames, and dots pad the name to 8
                    // characters, so the line width stays constant.
                    if (nameText.length() < 8 && (this.frameCounter & 7) > 3) {
                        nameText = nameText + " ";
                    }
                    while (nameText.length() < 8) {
                        nameText = nameText + ".";
                    }

                    // The prompt lines slide with the menu, starting 20% down the screen.
                    int baseY = (this.menuBaseY >> 5) + screenHeight * 20 / 100;
                    for (int line = 0; line < this.creditLines.length; ++line) {
                        Main.drawText(g, this.creditLines[line], -1024, baseY);
                        baseY += 16;
                    }

                    // The name is drawn in text style 3, and the caller's style is restored right
                    // after.
                    Main.textStyle = 3;
                    Main.drawText(g, nameText, -1024, this.bubbleRowY);
                    Main.textStyle = savedStyle;

                    // Walk left from the centred cursor to the first visible key
                    while (charX > 0) {
                        // Each step left subtracts that key's width plus an 8-pixel gap, so the
                        // strip ends at or before x 0 and wraps around the 29 keys.
                        cursor = (cursor - 1 + 58) % 29;
                        charX -= Main.font.getFrameWidth(cursor) + 8;
                    }

                    while (charX < screenWidth) {
                        // The selected key is hidden on blink frames. The others always show.
                        if (cursor != this.keyboardCursor || (this.frameCounter & 7) > 3) {
                            int lift = 0;
                            // The confirm key is raised 3 pixels.
                            if (cursor == 28) {
                                lift = 3;
                            }
                            // The keyboard row slides in three times as fast as the menu and rests
                            // at 80% of the height.
                            int charY = (this.menuBaseY * 3 >> 5) + screenHeight * 80 / 100 - lift;
                            Main.font.drawFrame(g, cursor, charX, charY);
                        }

                        // A red cross marks delete when the name is empty and confirm while the
                        // name is under 3 characters. It uses key 28's size for both, and each
                        // line is doubled for a 2-pixel stroke.
                        if ((cursor == 27 && this.nameInput.length() == 0) || (cursor == 28 && this.nameInput.length() < 3)) {
                            int startX = charX;
                            int endX = charX + Main.font.getFrameWidth(28);
                            int startY = (this.menuBaseY * 3 >> 5) + screenHeight * 80 / 100 - 3;
                            int endY = startY + Main.font.getFrameHeight(28);
                            g.setColor(16711680); // red
                            g.drawLine(startX, startY, endX, endY);
                            g.drawLine(startX + 1, startY, endX + 1, endY);
                            g.drawLine(endX, startY, startX, endY);
                            g.drawLine(endX + 1, startY, startX + 1, endY);
                        }

                        // Advancing by the same width plus gap as the walk left keeps the keys
                        // aligned with the centered cursor.
                        charX += Main.font.getFrameWidth(cursor) + 8;
                        cursor = (cursor + 1) % 29;
                    }
                } else {
                    // Case 2/10/11: draw menu items
                    int y = this.menuBaseY + (this.menuTopOffset << 5) + this.menuScroll;

                    // The items' y combines slide, top offset and scroll in fixed point.
                    for (int item = 0; item < this.menuItems.length; ++item) {
                        int currentY = y >> 5;

                        if (currentY < screenHeight) {
                            String itemText = this.menuItems[item];
                            int textWidth = Main.drawText(null, itemText, 0, 0);

                            if (this.selectedIndex == item) {
                                int offsetX = screenWidth - textWidth >> 1;
                                // The row is recorded every frame so subState 6 can scroll toward
                                // it.
                                this.selectedTop = currentY;
                                this.selectedBottom = currentY + 16;

                                for (int ch = 0; ch < itemText.length(); ++ch) {
                                    // The selected item is drawn one character at a time with a
                                    // vertical offset from DiverGame.waveOffsets, phased by frame
                                    // and character index, so it ripples. drawText's return
                                    // advances x.
                                    offsetX += Main.drawText(g, "" + itemText.charAt(ch), offsetX, currentY + DiverGame.waveOffsets[(this.frameCounter + ch) % DiverGame.waveOffsets.length]);
                                }
                            } else if (currentY + this.menuBaseY > 0) {
                                Main.drawText(g, itemText, screenWidth - textWidth >> 1, currentY);
                            }
                        } else if (this.selectedIndex == item) {
                            this.selectedTop = currentY;
                            this.selectedBottom = currentY + 16;
                        }

                        // Spacing is 24 pixels plus the current slide, so the items spread apart
                        // while sliding. A menuBaseY of 320 gives 34 pixels.
                        y += this.menuBaseY + 768;
                    }
                }

                this.copyrightSprite.drawFrame(g, 0, screenWidth - this.copyrightSprite.sheetWidth >> 1, this.menuY);
                break;

            case 4:
            case 5:
            case 6:
                if (this.menuActive) {
                    // The bars use 21947, and the text area between them uses the menu background
                    // 13209.
                    g.setColor(21947);
                    fillRectArea(g, 0, 0, screenWidth, this.barHeight);
                    fillRectArea(g, 0, screenHeight - this.barHeight, screenWidth, this.barHeight);
                    g.setColor(13209);
                    fillRectArea(g, 0, this.barHeight, screenWidth, screenHeight - this.barHeight * 2);

                    switch (this.subState) {
                        // The bars grow one pixel per frame to 15, then the text eases in (2).
                        case 0:
                            ++this.barHeight;
                            if (this.barHeight == 15) {
                                this.subState = 2;
                            }
                            break;

                        case 2:
                            // The text eases in by removing a fifth of the offset per frame until
                            // under one pixel, then the page is settled (4).
                            if (this.menuOffset >> 5 > 0) {
                                this.menuOffset -= this.menuOffset / 5;
                            } else {
                                this.subState = 4;
                            }
                            break;

                        case 3:
                            this.scrollSpeed += 22;
                            // The page falls with growing speed until it passes menuBottom, then
                            // the bars shrink (8) and the main menu follows.
                            if (this.menuOffset < menuBottom << 5) {
                                this.menuOffset += this.menuAccel;
                                this.menuAccel += 64;
                            } else {
                                this.subState = 8;
                            }
                            break;

                        case 4:
                            // Easing by a quarter of the gap, rounded up by +3, makes each step at
                            // least 1 so the offset reaches the target exactly. From 0 toward -640
                            // the steps are 160, 120 and so on.
                            if (this.menuOffset < this.menuTargetScroll) {
                                this.menuOffset += (this.menuTargetScroll - this.menuOffset + 3) / 4;
                            }
                            if (this.menuOffset > this.menuTargetScroll) {
                                this.menuOffset -= (this.menuOffset - this.menuTargetScroll + 3) / 4;
                            }
                            break;

                        case 8:
                            --this.barHeight;
                            if (this.barHeight == 0) {
                                this.nextScreen = 2;
                            }
                            break;

                        default:
                            break;
                    }

                    // A new random bubble row is picked every frame within the text area.
                    this.bubbleRowY = 19 + Main.randomInt(menuBottom - 16);

                    this.drawBubbles(g);

                    // The clip runs from 15 to menuBottom + 15, which is screenHeight - 15, so
                    // text stays between the bars. The translate makes line y relative to the top
                    // bar.
                    setClipArea(g, 0, 15, screenWidth, menuBottom);

                    int line = 0;
                    int y = this.menuOffset >> 5;
                    g.translate(0, 15);

                    // Lines are 20 pixels apart, and drawing stops at the first line below the
                    // view. Empty lines draw nothing but still take their slot.
                    while (y < screenHeight - 15 && line < this.menuLabels.length) {
                        if (this.menuLabels[line].length() > 0) {
                            char first = this.menuLabels[line].charAt(0);

                            // A leading '-' draws a rule instead of text. '<' and '>' draw a
                            // highlight box 20 or 16 pixels tall behind the text.
                            boolean isDash = first == '-';
                            boolean isLeft = first == '<';
                            boolean isRight = first == '>';

                            // Lines entirely above the view are skipped.
                            if (y + 16 > 0) {
                                if (isDash) {
                                    g.setColor(5921370);
                                    fillRectArea(g, 10, y, screenWidth - 20, 3);
                                    g.setColor(16777215);
                                    fillRectArea(g, 11, y + 1, screenWidth - 20 - 2, 1);
                                } else {
                                    if (isLeft) {
                                        g.setColor(3969756);
                                        fillRectArea(g, 20, y - 2, screenWidth - 40, 20);
                                    }
                                    if (isRight) {
                                        g.setColor(3969756);
                                        fillRectArea(g, 20, y - 2, screenWidth - 40, 16);
                                    }

                                    Main.drawText(g, this.menuLabels[line], this.menuLabelX[line], y);
                                }
                            }
                        }

                        ++line;
                        y += 20;
                    }

                    g.translate(0, -15);
                    setClipArea(g, 0, 0, screenWidth, screenHeight);

                    // While settled, held keys keep stepping the target one line per frame.
                    if (this.subState == 4) {
                        if (this.upHeld) {
                            this.menuTargetScroll = Math.min(this.menuTargetScroll + 640, 0);
                        }
                        if (this.downHeld) {
                            this.menuTargetScroll = Math.max(this.menuTargetScroll - 640, -this.menuMaxScroll);
                        }

                        // The arrows blink: on the hidden half the case ends here.
                        boolean blink = (this.frameCounter & 7) > 3;

                        if (blink) {
                            break;
                        }

                        // Each arrow shows only when the target leaves more text in its direction.
                        if (this.menuTargetScroll >> 5 < 0) {
                            this.arrowSprites[0].drawFrame(g, 0, screenWidth - this.arrowSprites[0].sheetWidth >> 1, 3);
                        }
                        if (this.menuTargetScroll >> 5 > -this.maxMenuScroll) {
                            this.arrowSprites[1].drawFrame(g, 0, screenWidth - this.arrowSprites[0].sheetWidth >> 1, screenHeight - 3 - this.arrowSprites[0].sheetHeight);
                        }
                    }
                }
                break;

            case 8:
                // The full-screen fill happens only when the frame clock reads 0. Later frames
                // repaint just the scene layers.
                if (this.frameCounter == 0) {
                    g.setColor(0x4DA5F8);
                    fillRectArea(g, 0, 0, screenWidth, screenHeight);
                }

                // The sky fill starts at row 50, and the sky strip image is placed there. A light
                // fill reaches down to horizonY.
                g.setColor(0x71ABC5);
                fillRectArea(g, 0, 0, screenWidth, 50);
                g.drawImage(skyImage, 0, 50, Graphics.LEFT | Graphics.TOP);
                int cloudLayerY = 50 + skyImage.getHeight();
                g.setColor(0xDDEEEE);
                fillRectArea(g, 0, cloudLayerY, screenWidth, horizonY - cloudLayerY);

                this.logoSprite.drawFrame(g, 0, screenWidth - this.logoSprite.sheetWidth >> 1, 2);
                // These draw the island sheet loaded into fishSprite at two fixed positions.
                this.fishSprite.drawFrame(g, 0, 19, 72);
                this.fishSprite.drawFrame(g, 0, 111, 64);

                this.backWaveX += waveStepX[this.frameCounter % waveStepX.length];
                this.backWaveY += waveStepY[this.frameCounter % waveStepY.length];
                this.backWaveX %= this.waveWidth;
                // Back wave tiling matches the title scene but at row 90.
                int waveX = -(this.waveWidth >> 1);
                while (waveX < screenWidth + this.waveWidth) {
                    this.waveSprites[1].drawFrame(g, 0, waveX - this.backWaveX, 90 + this.backWaveY);
                    waveX += this.waveWidth;
                }

                int waveBandBottomY = 90 + this.backWaveY + this.waveHeight;
                g.setColor(0x1685B5);
                // During the intro text (0) the water reaches waterY plus one wave. After that it
                // stops at horizonY, because the banknote layer covers the band below.
                fillRectArea(g, 0, 90 + this.backWaveY + this.waveHeight, screenWidth, (this.subState == 0 ? waterY + this.waveHeight : horizonY) - waveBandBottomY);
                // 6-pixel side strips fill the band edges, which the wobbling layer uncovers as it
                // shifts sideways.
                fillRectArea(g, 0, horizonY, 6, this.bandHeight);
                fillRectArea(g, screenWidth - 6, horizonY, 6, this.bandHeight);

                if (this.subState == 1) {
                    int xStart = screenWidth - this.layerWidth >> 1;
                    // Draw the banknote layer one wobbling row at a time
                    for (int row = 0; row < this.bandHeight; ++row) {
                        // Each row is clipped to one line, and the whole layer is drawn shifted by
                        // that row's wobble offset, so rows sway independently.
                        setClipArea(g, 0, horizonY + row, screenWidth, 1);
                        drawImageAt(g, screenHeight, xStart + this.wobbleOffsets[(this.frameCounter + row) % this.wobbleOffsets.length], horizonY, coinLayer, bandGap + this.coinSprites[0].sheetHeight);
                    }

                    setClipArea(g, 0, 0, screenWidth, screenHeight);

                    // Notes landing more than 5 pixels above the board top are drawn before the
                    // board so it covers them. The rest are drawn after it.
                    for (int coin = 0; coin < this.coinY.length; ++coin) {
                        if (boardTop > this.coinLandingY[coin] + 5) {
                            this.drawCoin(g, coin);
                        }
                    }

                    // A 4-pixel strip, in the current color, closes the band's bottom edge.
                    fillRectArea(g, 0, horizonY + this.bandHeight, screenWidth, 4);
                }

                // The board sways with the wobble offset of its own row (boardTop - horizonY) and
                // is centered 43 pixels left of mid-screen.
                int boardFrameX = this.wobbleOffsets[(this.frameCounter + boardTop - horizonY) % this.wobbleOffsets.length] + (screenWidth >> 1) - 43;
                int boardY = this.bobOffsets[this.frameCounter % this.bobOffsets.length] + floorY - 3;

                // The first pass draws the top 31 rows of the sprite at full width.
                setClipArea(g, 0, boardY, screenWidth, 31);
                this.islandSprite.drawFrame(g, 0, boardFrameX, boardY);

                // The second pass draws up to 39 rows, but only right of x + 31, so the lower-left
                // part of the sprite is left out.
                setClipArea(g, boardFrameX + 31, boardY, screenWidth, 39);
                this.islandSprite.drawFrame(g, 0, boardFrameX, boardY);

                setClipArea(g, 0, 0, screenWidth, screenHeight);
                this.diverArmsSprite.drawFrame(g, 0, boardFrameX, boardY);

                if (this.subState == 1) {
                    for (int coin = 0; coin < this.coinY.length; ++coin) {
                        if (boardTop <= this.coinLandingY[coin] + 5) {
                            this.drawCoin(g, coin);
                        }
                    }
                }

                // The front wave runs half a cycle out of phase with the back wave, as on the
                // title screen.
                this.frontWaveX += waveStepX[(this.frameCounter + (waveStepX.length >> 1)) % waveStepX.length];
                this.frontWaveY  += waveStepY[(this.frameCounter + (waveStepY.length >> 1)) % waveStepY.length];
                this.frontWaveX %= this.waveWidth;

                // Front tiles start one and a half widths left to cover the rightward shift by
                // frontWaveX.
                for (int chunkX = -this.waveWidth - (this.waveWidth >> 1); chunkX < screenWidth + 30; chunkX += this.waveWidth) {
                    this.waveSprites[0].drawFrame(g, 0, chunkX + this.frontWaveX, 168 + this.frontWaveY);
                }

                int bottomWaterY = 168 + this.frontWaveY + this.waveHeight;
                g.setColor(0x30C0C4);
                fillRectArea(g, 0, bottomWaterY, screenWidth, screenHeight - bottomWaterY);

                if (this.subState == 0) {
                    // The intro text rises one pixel per frame from the bottom of the screen.
                    int textY = this.menuOffset;
                    for (int line = 0; line < this.menuLabels.length; ++line) {
                        Main.drawText(g, this.menuLabels[line], this.menuLabelX[line], textY);
                        textY += 20;
                    }

                    // The post-decrement compares the old value. Once the last line has passed
                    // above the top, the notes start falling (1).
                    if (this.menuOffset-- < -this.menuLabels.length * 20) {
                        this.subState = 1;
                    }
                } else if ((this.frameCounter & 7) > 3) {
                    // After the intro, the press prompt blinks near the bottom until FIRE leads to
                    // name entry.
                    Main.drawText(g, footerText, footerX, screenHeight - 14);
                }
                break;

            default:
                break;
        }

        // Cheat code flash
        if (this.cheatTriggered) {
            // The flag is cleared as it is drawn, so a completed sequence gives exactly one white
            // frame.
            this.cheatTriggered = false;
            g.setColor(0xFFFFFF);
            fillRectArea(g, 0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * A coin falls at its own speed until it passes its landing row. It is then stamped for good
     * into coinLayer with frame 3, drawn once more on screen and sent back above the top.
     */
    public final void drawCoin(Graphics g, int i) {
        // Choose frame and sheet from the animation sequence
        int pos = coinPoses[(frameCounter + i) % coinPoses.length];
        // Poses 3 and 4 become frames 0 and 1 of the second sheet. For example, pose 4 draws sheet
        // 1 frame 1, and pose 2 draws sheet 0 frame 2.
        boolean isFlipped = false;

        if (pos > 2) {
            isFlipped = true;
            pos -= 3;
        }

        // The landing test compares the fixed-point y with the landing row shifted into fixed
        // point.
        if (coinY[i] > (coinLandingY[i] << 5)) {
            // The stamp into the layer uses y relative to horizonY, because the layer is drawn
            // with its top at horizonY. The reset with offset 0 restarts the note just above the
            // top edge.
            Graphics coinLayerGraphics = coinLayer.getGraphics();

            // 1. Draw frame to the internal coinLayer at offset relative to horizon
            coinSprites[i & 1].drawFrame(coinLayerGraphics, 3, coinX[i], (coinY[i] >> 5) - horizonY);

            // 2. Draw to the main screen
            coinSprites[isFlipped ? 1 : 0].drawFrame(g, pos, coinX[i], coinY[i] >> 5);

            // 3. Reset coin
            resetCoin(i, 0);

        } else {
            // Falling notes move down by their own fixed-point speed each frame.
            coinY[i] += coinSpeed[i];

            // Draw only to the screen
            coinSprites[isFlipped ? 1 : 0].drawFrame(g, pos, coinX[i], coinY[i] >> 5);
        }
    }

    /**
     * Moves every bubble left and draws the active ones. It returns whether any bubble is active,
     * which paint uses to tell when an exit has drained. y is offset by menuTopOffset.
     */
    public final boolean drawBubbles(Graphics g) {
        boolean anyDrawn = false;

        for (int i = 0; i < this.bubbleX.length; ++i) {
            // A bubble 16 pixels past the left edge is reborn 16 pixels past the right edge and
            // does not move that frame.
            if (this.bubbleX[i] <= -512) {
                // Bubble moved off-screen: reset with new position
                boolean shouldReset = this.subState != 7 && this.subState != 3 && this.subState != 8;
                // In exit states 7, 3 and 8 reborn bubbles stay inactive, so the screen empties,
                // and drawBubbles eventually returns false.
                this.initMenuBubble(i, 0, shouldReset);
            } else {
                // Move bubble leftward based on its speed and global scrolling
                this.bubbleX[i] -= this.bubbleSpeed[i];
                // The shared scrollSpeed adds to each bubble's own speed.
                this.bubbleX[i] -= this.scrollSpeed;
            }

            // Inactive bubbles keep moving but are not drawn.
            if (this.bubbleActive[i]) {
                anyDrawn = true;
                this.menuBubbles.drawFrame(g, i & 1, this.bubbleX[i] >> 5, this.menuTopOffset + this.bubbleY[i]);
            }
        }

        return anyDrawn;
    }

    public static final void setClipArea(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    public final int getNextScreen() {
        // Name-entry key repeat runs on each poll once the deadline has passed. If both directions
        // are held, their steps cancel.
        if(this.screenId == 7 && this.repeatDeadline < System.currentTimeMillis()) {
            if(this.leftHeld) {
                this.keyboardCursor = (this.keyboardCursor - 1 + 58) % 29;
            }

            if(this.rightHeld) {
                this.keyboardCursor = (this.keyboardCursor + 1) % 29;
            }

            // Each repeat shortens the delay by 10 ms, down to 0, so the gaps run 200, 190, 180
            // and so on, and at 0 the cursor steps on every poll.
            this.repeatDelay = Math.max(this.repeatDelay - 10L, 0L);
            this.repeatDeadline = System.currentTimeMillis() + this.repeatDelay;
        }

        return this.nextScreen;
    }
}
