/*
 * Runs a screen-based racing game on shared static state: GameCanvas.screen picks the branch that
 * paint, update, onEnter, onExit and updateMusic take, and update changes screens through
 * GameCanvas.setScreen. A sound prompt and a loading screen that does one step per frame lead to
 * the title and main menu. From there, character and track selection lead to a loading screen that
 * builds a RaceTrack for the race screen. The race screen has a pause menu whose confirmations
 * restart or leave, and releaseRace frees the race except while paused into help or options.
 * Helpers draw menus, bars, soft keys, cars and times, and saveRecords stores lap times.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Holds no instances because every member is static, so the fields below are the single game state
 * that the canvas, the race and the dialogs read and write between frames.
 */
public final class Game {

    /**
     * Set whenever a TextDialog box is shown. While it is true, screens 3, 12, 13 and 14 pass
     * input to TextDialog.handleInput instead of their own controls, and paint draws the box over
     * screens 3 and 12.
     */
    public static boolean dialogOpen;
    public static Sprite[] carSprites = null;
    public static Sprite uiSprites = null;
    private static Sprite hudSprites = null;
    public static Sprite carSheet = null;
    private static Sprite headSprite = null;
    public static byte spareByteE = 0;
    public static byte spareByteF = 0;
    public static byte raceStars = 0;
    public static byte pendingCharUnlock = 0;
    public static byte pendingTitleCount = 0;
    /**
     * The four parts of the result total, combined as scoreDigits[0] * 10 + scoreDigits[1] +
     * scoreDigits[2] + scoreDigits[3] by the result screen's count-up. For example, {5, 10, 20,
     * 15} gives 50 + 10 + 20 + 15 = 95.
     */
    public static int[] scoreDigits = new int[4];
    private static byte[] cachedSave = null;
    public static int spareIntK = 0;
    public static short knockouts = 0;
    private static Sprite spareSpriteT = null;
    /**
     * The race in progress. The loading screen (8) creates it, and screen 12 paints and updates
     * it. releaseRace releases it and sets it to null, and drawShadow checks it for null before
     * reading raceStarted.
     */
    public static RaceTrack raceState;
    /**
     * The sound mode that updateMusic chose on its previous call, or -1 when that screen had none.
     * Comparing against it is what stops the music from restarting every frame.
     */
    private static int lastSoundMode = -1;
    /**
     * Menu item ids for the pause menu. Each id is an index into TextDialog.menuItems, and update
     * case 12 acts on the id under GameCanvas.selection rather than on its row.
     */
    private static byte[] pauseMenuItems = {10, 11, 6, 7, 12};
    /**
     * Main menu ids in display order. drawMenu gives id 13 its own colour pair, and update case 3
     * matches ids rather than positions.
     */
    private static byte[] mainMenuItems = new byte[]{1, 13, 6, 7, 8, 9};
    /**
     * Index of the first item drawMenu draws. updateMenu moves it so the selection stays inside
     * the drawn window, and the entry of screens 3, 10 and 12 and the exit of 8 and 10 reset it to
     * 0.
     */
    private static int scrollOffset = 0;
    /**
     * drawMenu sets this to the index just past the last drawn item, which is an absolute index
     * and not a count, and updateMenu compares the selection with it. Screen 10's entry stores a
     * column count here instead.
     */
    private static int visibleRows = 0;
    /**
     * Rows per column of the 50-entry grid that screen 10's entry lays out, capped at 5. Several
     * other screen hooks reset it to 0.
     */
    private static int rowsPerColumn = 0;
    /**
     * Columns needed to hold 50 entries at rowsPerColumn per column, rounded up on screen 10's
     * entry.
     */
    private static int listRowCount = 0;
    /**
     * Play mode chosen on the main menu: menu id 0 sets 0, id 1 sets 1 and id 2 sets 2. Mode 0
     * forces column 1 on screens 14 and 15, sends the first visit through screen 9, blocks column
     * changes on screen 14, and stays on the result screen after back.
     */
    public static int gameMode = 0;
    /**
     * Shared choice index. update reads it after TextDialog.handleInput returns true and treats 0
     * as acceptance in the exit, retry and main-menu checks. Screen 14 also uses it as the upgrade
     * row, 0 to 4. Many screen hooks reset it to 0.
     */
    public static int cursor;
    private static byte[] slotImage = new byte[]{
            0, 0, 0, 0, 1, 2, 2, 2, 3, 4, 5, 6, 7, 7, 8, 9,
            9, 10, 11, 11, 12, 13, 13, 13, 0, 0, 14, 15, 16, 17, 17, 17,
            18, 18, 18, 19, 2, 20, 21, 22, 23, 24, 25, 26, 26, 26, 26, 26,
            26, 27
    };
    private static byte[] slotColumn = new byte[]{
            5, 2, 1, 0, 3, 5, 2, 0, 3, 4, 4, 4, 5, 1, 4, 5,
            0, 3, 5, 0, 3, 5, 2, 1, 4, 3, 4, 0, 4, 5, 1, 4,
            5, 1, 4, 5, 1, 4, 4, 1, 4, 4, 3, 4, 0, 5, 1, 2,
            3, 3
    };
    /**
     * Ellipse widths for drawShadow's size argument 0 to 6. The height is half the width, so size
     * 0 gives 50 by 25 pixels and size 6 gives 10 by 5.
     */
    private static int[] arcSizes = new int[]{50, 48, 44, 40, 30, 20, 10};
    /**
     * One row of 50 pixel offsets per car, read by drawCar at effectLevel * 10 plus a position.
     * Positions 0 to 8 are wave * 3 + 0, + 1 and + 2 for waves 0 to 2, giving two x offsets and
     * one y offset. Position 9 is the y offset for waves 3 and 4. Example: car 0, level 2, wave 1
     * reads entries 23, 24 and 25, which are 13, 18 and 8.
     */
    private static int[][] offsetTable = new int[][]{{
            23, 28, 10, 18, 23, 10, 13, 21, 10, 16, 20, 25, 9, 16, 21, 9,
            13, 19, 9, 15, 18, 22, 8, 13, 18, 8, 11, 17, 8, 13, 15, 19,
            8, 11, 16, 8, 9, 13, 8, 12, 14, 17, 7, 11, 14, 7, 9, 13, 7, 10
    }, {
            25, 30, 11, 17, 24, 10, 16, 24, 9, 15, 23, 28, 11, 17, 23, 10,
            18, 26, 10, 13, 21, 26, 9, 16, 21, 9, 14, 20, 9, 12, 19, 23,
            8, 14, 18, 7, 12, 19, 7, 10, 15, 18, 6, 10, 13, 6, 9, 15, 5, 8
    }, {
            16, 40, 14, 14, 30, 14, 12, 30, 14, 18, 14, 35, 13, 12, 26, 13,
            10, 27, 13, 17, 13, 33, 12, 12, 25, 12, 10, 26, 11, 15, 11, 27,
            10, 10, 21, 10, 8, 22, 10, 14, 10, 24, 8, 9, 18, 9, 7, 19, 8, 12
    }, {
            24, 28, 8, 19, 23, 8, 14, 21, 9, 15, 22, 25, 7, 16, 20, 7,
            12, 19, 8, 14, 20, 23, 6, 16, 20, 5, 12, 18, 6, 13, 17, 20,
            6, 13, 16, 6, 10, 17, 7, 11, 16, 19, 5, 13, 16, 5, 9, 15, 6, 10
    }};
    /**
     * Indexed by track id, not by menu position. update case 11 reads
     * trackRanks[trackIds[selection]], and updateMusic turns that rank into the race music. Track
     * 8, for example, has rank 3, which plays sound mode 7.
     */
    private static byte[] trackRanks = new byte[]{1, 2, 0, 3, 3, 0, 2, 1, 3, 1, 0, 3, 2, 0, 1, 2};
    /**
     * Character ids listed on screen 15 in row order. Its length also bounds that screen's
     * wrap-around.
     */
    private static byte[] characterIds = new byte[]{0, 1, 2, 3};
    /**
     * Track ids offered on screen 11 in selection order. They index TextDialog.trackNames and
     * trackRanks, while lapTimes is indexed by the selection position itself.
     */
    public static final byte[] trackIds = new byte[]{3, 4, 8, 11};
    /**
     * Raised after a paid upgrade. On the next screen-14 update, before any key is handled, it
     * shows the new level of the entry just raised in a dialog.
     */
    private static boolean upgradeNoticePending = false;
    public static int selectedTrack = 0;
    public static int selectedRank = 0;
    public static int selectedCharacter = 0;
    public static boolean spareFlagT = false;
    /**
     * Race phase read by the race screen. At 5, the back key saves the times and goes to screen 15
     * instead of the race being pausable.
     */
    public static int phase = 0;
    /**
     * True while the race is paused. It stays set during trips to the options and help screens,
     * which return to screen 12 because of it. It also tells onExit to keep the race.
     */
    private static boolean pauseMenuOpen = false;
    /**
     * While either confirmation flag is set, the pause overlay shows only the dialog box, and
     * update sends input to TextDialog instead of the menu.
     */
    private static boolean confirmMainMenu = false;
    private static boolean confirmRetry = false;
    /**
     * Once set, the pause menu cannot be opened. onEnter of screen 12 clears it for each new race.
     */
    public static boolean finished = false;
    public static int elapsedTicks = 0;
    public static boolean showingBonus = false;
    public static boolean timeRanOut = false;
    /**
     * Score shown while the result screen counts up. It starts at 0 on entering screen 13 and
     * climbs by 20 per frame until it reaches the scoreDigits total.
     */
    private static int bestScore = 0;
    public static boolean spareFlagZ = false;
    public static byte[][] gridData = new byte[][]{{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
    // bit 0 turns sound on
    public static int options = 3;
    public static int tracksWon = 0;
    public static int coinTracksWon = 0;
    public static int coins = 0;
    public static int maxSpeed = 0;
    // 119980 marks a track without a recorded time
    public static int[][] lapTimes = new int[][]{{119980, 119980, 119980, 119980, 119980, 119980, 119980, 119980,
            119980, 119980, 119980, 119980, 119980, 119980, 119980, 119980}};
    public static byte coinMode = 0;
    /**
     * One bit per upgrade column, bit n for column n. It starts with only bit 0 set, so only
     * column 0 can be upgraded or remembered as lastCharacter.
     */
    private static byte unlockMask = 1;
    public static byte spareByteH = 1;
    /**
     * In mode 0, the track screen's entry sets the selection to this value minus 1, so the
     * starting value 1 gives selection 0.
     */
    public static byte defaultCharacter = 1;
    public static byte racesFinished = 0;
    public static byte racesWon = 0;
    public static int driftRewards = 0;
    public static int spareIntM = 0;
    public static int charactersRaced = 0;
    public static int charactersWon = 0;
    private static byte upgradeCount = 0;
    public static int boostCount = 0;
    /**
     * Current level of each upgrade entry, with the row being the stat (cursor 0 to 4) and the
     * column the selection (0 to 5). Screen 14 raises one entry per purchase up to the matching
     * entry of maxUpgradeLevels. Row 0, column 0 starts at 3 with a cap of 7.
     */
    private static byte[][] upgradeLevels = new byte[][]{{3, 4, 5, 3, 2, 4}, {3, 5, 4, 4, 3, 2}, {5, 3, 4, 3, 4, 2},
            {2, 4, 3, 3, 5, 4}, {4, 4, 2, 4, 3, 5}};
    /**
     * Caps with the same shape as upgradeLevels. An entry already at its cap takes no coins and
     * shows nothing when confirmed.
     */
    private static byte[][] maxUpgradeLevels = new byte[][]{{7, 8, 10, 8, 6, 9}, {8, 10, 9, 8, 7, 6},
            {10, 8, 9, 7, 8, 6}, {6, 9, 8, 7, 10, 8}, {8, 8, 6, 9, 7, 10}};
    /**
     * One-time gates kept as bits. Bit 1 is set the first time menu id 0 is chosen and also
     * unlocks menu id 2. Bit 2 is set on the first mode-0 entry to screens 14 or 15. Bit 4 is set
     * the first time the result screen is left with back.
     */
    private static byte achievementFlags = 0;
    private static byte spareByteAR = 0;
    /**
     * Column saved by onExit of screens 14 and 15 and restored as the selection on their next
     * entry outside mode 0. It is 0 when that column was locked or the mode was 0.
     */
    private static byte lastCharacter = 0;

    static {
        int[] initA = {4, 6, 1, 4, 4, 4};
        int[] initB = {34, 78, 143, 176, 210, 0, 10, 200, 220, 240};
        int[] initC = {158, 155, 152, 150, 146};
        int[] initD = {10, 32, 28, 32, 76, 16, 90, 16, 119, 16};
        int[] initE = {98, 15, 132, 23, 159, 43, 176, 71, 181, 102, 173, 134, 155, 159, 129, 175, 98, 181, 68, 176,
                42, 159, 24, 134, 15, 103, 20, 70, 37, 43, 64, 23};
        int[] initF = {0, 23, 39, 61, 83, 108, 130, 152, 175, 197, 219, 234};
        int[] initG = {0, 15, 25, 40, 55, 72, 87, 102, 118, 133, 148};
        byte[][] initH = {{3, 4, 5, 3, 2, 4}, {3, 5, 4, 4, 3, 2}, {5, 3, 4, 3, 4, 2}, {2, 4, 3, 3, 5, 4},
                {4, 4, 2, 4, 3, 5}};
        byte[] initI = {0, 0, 1, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0,
                0};
    }

    /**
     * Loads the HUD sheet and the six car sheets, then shows the logo screen. An exception ends
     * the loading at that point without any message, and the screen change to 0 still runs.
     */
    public static void loadResources() {
        try {
            hudSprites = new Sprite("b0", 11, 11);
            carSprites = new Sprite[6];
            for (int index = 0; index < 6; ++index) {
                carSprites[index] = new Sprite("c" + index, 44, 44);
            }
        } catch (Exception ignored) {
        }

        GameCanvas.setScreen(0);
    }

    /**
     * Draws the current screen chosen by GameCanvas.screen, reusing drawBackground, drawLabelBar,
     * drawMenu and drawSoftKeys. The graphics.drawImage anchors are MIDP Graphics sums: 17 is
     * top-centre, 33 bottom-centre, 20 top-left, 24 top-right and 3 the centre.
     */
    public static void paint(Graphics graphics) {
        switch (GameCanvas.screen) {
            case 0:
                GameCanvas.paintLogo(graphics);
                return;
            case 1:
            // Loading screens 1 and 8 share one frame: the background, HUD frame 0 at the top and
            // a centred text line.
            case 8: {
                TriangleDrawer.clearScreen(graphics, 0);
                drawBackground(graphics);
                graphics.drawImage(hudSprites.getFrame(0), GameCanvas.centerX, 10, 17);
                TextDialog.drawOutlinedString(graphics, "\u8f7d\u5165\u4e2d...", GameCanvas.centerX, GameCanvas.centerY, 17,
                        16776960, 5705786);
                return;
            }
            // Sound prompt. The two soft-key labels match the two keys that update case 2 accepts;
            // both keys go on to loading with different option bits.
            case 2: {
                TriangleDrawer.clearScreen(graphics, 0);
                graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                drawBackground(graphics);
                graphics.setFont(GameCanvas.font);
                TextDialog.drawOutlinedString(graphics, "\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f", GameCanvas.centerX,
                        GameCanvas.centerY, 17, 16776960, 5705786);
                TextDialog.drawOutlinedString(graphics, "Normal Ver 0.4", GameCanvas.centerX, GameCanvas.height - 8, 33, 16777215,
                        0);
                GameCanvas.drawLeftSoftKey(graphics, "\u662f");
                GameCanvas.drawRightSoftKey(graphics, "\u5426");
                return;
            }
            case 3: {
                TriangleDrawer.clearScreen(graphics, 0);
                drawBackground(graphics);
                graphics.drawImage(hudSprites.getFrame(2), GameCanvas.centerX, 4, 17);
                graphics.drawImage(hudSprites.getFrame(0), GameCanvas.centerX, 4 + hudSprites.getFrameHeight(2), 17);
                graphics.drawImage(hudSprites.getFrame(6), GameCanvas.centerX, GameCanvas.height, 33);
                // Main menu. HUD frames 2 and 0 are stacked at the top and frame 6 sits on the
                // bottom edge. The arrow below the menu rises by tick % 12 / 3, so it steps
                // through 0, 1, 2 and 3 pixels for three frames each and then repeats.
                TriangleDrawer.drawRegion(graphics, uiSprites.getFrame(5), 0, 0, uiSprites.getFrameWidth(5),
                        uiSprites.getFrameHeight(5), 3, GameCanvas.centerX,
                        GameCanvas.height - hudSprites.getFrameHeight(6) - 8 - GameCanvas.tick % 12 / 3, 33);
                // The menu area is exactly one drawMenu row step tall (lineHeight / 2 + 23), so
                // one item is drawn at a time, framed by the arrows. With lineHeight 16 the step
                // is 31 pixels.
                drawMenu(graphics, mainMenuItems,
                        GameCanvas.height - hudSprites.getFrameHeight(6) - 8 - uiSprites.getFrameHeight(5) - 4
                                - (GameCanvas.lineHeight / 2 + 15 + 8),
                        GameCanvas.lineHeight / 2 + 15 + 8);
                // The upper arrow adds the bob that the lower one subtracts, so both arrows move
                // toward the menu and away from it together.
                graphics.drawImage(uiSprites.getFrame(5), GameCanvas.centerX,
                        GameCanvas.height - hudSprites.getFrameHeight(6) - 8 - uiSprites.getFrameHeight(5) - 8
                                - (GameCanvas.lineHeight / 2 + 15 + 8) + GameCanvas.tick % 12 / 3,
                        33);
                // Only the left soft-key icon, code 0, is drawn; -1 skips the right side.
                drawSoftKeys(graphics, 0, -1);
                if (dialogOpen) {
                    TextDialog.paintBox(graphics, GameCanvas.centerY);
                }
                return;
            }
            // Help screen: a titled label bar, then the scrolling TextDialog text, with arrows
            // shown only while more text lies above or below.
            case 4: {
                drawBackground(graphics);
                int titleWidth = TextDialog.measureWidth(TextDialog.menuItems[7]);
                drawLabelBar(graphics, GameCanvas.centerX - titleWidth / 2 - 10, 4 + GameCanvas.lineHeight / 2,
                        titleWidth + 20);
                TextDialog.drawOutlinedString(graphics, TextDialog.menuItems[7], GameCanvas.centerX, 4, 17, 16557834, 3541275);
                TextDialog.render(graphics);
                // The lower arrow sits 4 pixels under the text view (textY + viewHeight) and bobs
                // down by tick % 9 / 3, which is 0 to 2 pixels. The upper arrow's bottom edge sits
                // 4 pixels above textY, with anchor 33.
                if (TextDialog.canScrollDown()) {
                    TriangleDrawer.drawRegion(graphics, uiSprites.getFrame(27), 0, 0, uiSprites.getFrameWidth(27),
                            uiSprites.getFrameHeight(27), 3, GameCanvas.centerX,
                            TextDialog.textY + 4 + GameCanvas.tick % 9 / 3 + TextDialog.viewHeight, 17);
                }
                if (TextDialog.canScrollUp()) {
                    graphics.drawImage(uiSprites.getFrame(27), GameCanvas.centerX,
                            TextDialog.textY - 4 - GameCanvas.tick % 9 / 3, 33);
                }
                drawSoftKeys(graphics, -1, 2);
                return;
            }
            // Credits screen. It uses the same layout as help, but in update its back key always
            // returns to the main menu.
            case 5: {
                drawBackground(graphics);
                int titleWidth = TextDialog.measureWidth(TextDialog.menuItems[8]);
                drawLabelBar(graphics, GameCanvas.centerX - titleWidth / 2 - 10, 4 + GameCanvas.lineHeight / 2,
                        titleWidth + 20);
                TextDialog.drawOutlinedString(graphics, TextDialog.menuItems[8], GameCanvas.centerX, 4, 17, 16557834, 3541275);
                TextDialog.render(graphics);
                if (TextDialog.canScrollUp()) {
                    graphics.drawImage(uiSprites.getFrame(27), GameCanvas.centerX,
                            TextDialog.textY - 4 - GameCanvas.tick % 9 / 3, 33);
                }
                if (TextDialog.canScrollDown()) {
                    TriangleDrawer.drawRegion(graphics, uiSprites.getFrame(27), 0, 0, uiSprites.getFrameWidth(27),
                            uiSprites.getFrameHeight(27), 3, GameCanvas.centerX,
                            TextDialog.textY + 4 + GameCanvas.tick % 9 / 3 + TextDialog.viewHeight, 17);
                }
                drawSoftKeys(graphics, -1, 2);
                return;
            }
            // Options screen: a sound row whose on or off word comes from bit 0 of options, placed
            // between two arrows that bob outward.
            case 6: {
                drawBackground(graphics);
                int titleWidth = TextDialog.measureWidth(TextDialog.menuItems[6]);
                drawLabelBar(graphics, GameCanvas.centerX - titleWidth / 2 - 10, 4 + GameCanvas.lineHeight / 2,
                        titleWidth + 20);
                TextDialog.drawOutlinedString(graphics, TextDialog.menuItems[6], GameCanvas.centerX, 4, 17, 16557834, 3541275);
                int right = GameCanvas.width;
                TextDialog.drawOutlinedString(graphics, "\u58f0\u97f3\uff1a", 10, GameCanvas.centerY - GameCanvas.lineHeight / 2,
                        20, 14013653, 217722);
                TriangleDrawer.drawRegion(graphics, uiSprites.getFrame(5), 0, 0, uiSprites.getFrameWidth(5),
                        uiSprites.getFrameHeight(5), 5, right - GameCanvas.tick % 12 / 3, GameCanvas.centerY, 10);
                // The value text's right edge sits 6 pixels plus one arrow width from the screen
                // edge. The left arrow sits a further charWidth + 6 to the left, so the layout
                // depends on the width and not on the word drawn.
                int valueX = right - (6 + uiSprites.getFrameWidth(5));
                TextDialog.drawOutlinedString(graphics, (options & 1) != 0 ? "\u5f00" : "\u5173", valueX,
                        GameCanvas.centerY - GameCanvas.lineHeight / 2, 24, 14013653, 217722);
                int leftArrowX = valueX - (GameCanvas.charWidth + 6);
                TriangleDrawer.drawRegion(graphics, uiSprites.getFrame(5), 0, 0, uiSprites.getFrameWidth(5),
                        uiSprites.getFrameHeight(5), 6, leftArrowX + GameCanvas.tick % 12 / 3, GameCanvas.centerY, 10);
                drawSoftKeys(graphics, -1, 2);
                return;
            }
            case 7:
                GameCanvas.paintExit(graphics);
                return;
            case 9:
                return;
            case 10:
                return;
            // Track selection: the 1-based number and name of trackIds[selection] in a centred
            // bar, the best time for that position under it, and arrows on both sides.
            case 11: {
                drawBackground(graphics);
                drawTitle(graphics, "\u9009\u62e9\u8d5b\u9053", 12);
                // The same string is built once to measure the bar and once to draw it. For
                // selection 0 it is "1 " followed by the name of track 3.
                int nameWidth = TextDialog.measureWidth(new StringBuffer().append(GameCanvas.selection + 1).append(" ")
                        .append(TextDialog.trackNames[trackIds[GameCanvas.selection]]).toString());
                drawLabelBar(graphics, GameCanvas.centerX - nameWidth / 2 - 10,
                        GameCanvas.centerY + GameCanvas.lineHeight / 2, nameWidth + 20);
                TextDialog.drawOutlinedString(graphics, new StringBuffer().append(GameCanvas.selection + 1).append(" ")
                        .append(TextDialog.trackNames[trackIds[GameCanvas.selection]]).toString(), GameCanvas.centerX,
                        GameCanvas.centerY, 17, 16557834, 3541275);
                TriangleDrawer.drawRegion(graphics, uiSprites.getFrame(5), 0, 0, uiSprites.getFrameWidth(5),
                        uiSprites.getFrameHeight(5), 6,
                        GameCanvas.centerX - nameWidth / 2 - 18 - GameCanvas.tick % 12 / 3,
                        GameCanvas.centerY + GameCanvas.lineHeight / 2, 10);
                // Stored times are multiplied by 50 before splitTime, which works in milliseconds.
                // A stored 1234 becomes 61700 and shows as 01:01:70, while the 119980 sentinel
                // shows dashes.
                int[] digits = splitTime(lapTimes[0][GameCanvas.selection] * 50);
                TextDialog.drawOutlinedString(graphics,
                        lapTimes[0][GameCanvas.selection] == 119980 ? "--:--:--"
                                : new StringBuffer().append(digits[0]).append("").append(digits[1]).append(":")
                                .append(digits[2]).append(digits[3]).append(":").append(digits[4])
                                .append(digits[5]).toString(),
                        GameCanvas.centerX, GameCanvas.centerY + 3 * GameCanvas.lineHeight / 2, 17, 16253191,
                        16777215);
                // The right arrow mirrors the left arrow: it sits nameWidth / 2 + 18 from the
                // centre and bobs outward by up to 3 pixels.
                TriangleDrawer.drawRegion(graphics, uiSprites.getFrame(5), 0, 0, uiSprites.getFrameWidth(5),
                        uiSprites.getFrameHeight(5), 5,
                        GameCanvas.centerX + nameWidth / 2 + 18 + GameCanvas.tick % 12 / 3,
                        GameCanvas.centerY + GameCanvas.lineHeight / 2, 6);
                drawSoftKeys(graphics, 0, 2);
                return;
            }
            // Race screen. The race always paints first, and the pause overlay or a dialog box is
            // drawn on top of it.
            case 12: {
                raceState.paint(graphics);
                // While paused, the background covers the race, and the menu and its arrows are
                // drawn 5 pixels lower than on the main menu. When a confirmation is up, only its
                // dialog box is shown.
                if (pauseMenuOpen) {
                    drawBackground(graphics);
                    if (!confirmMainMenu && !confirmRetry) {
                        graphics.drawImage(hudSprites.getFrame(0), GameCanvas.centerX,
                                hudSprites.getFrameHeight(2) + 5 + 8, 17);
                        graphics.drawImage(hudSprites.getFrame(2), GameCanvas.centerX,
                                hudSprites.getFrameHeight(2) + 5, 33);
                        TriangleDrawer.drawRegion(graphics, uiSprites.getFrame(5), 0, 0, uiSprites.getFrameWidth(5),
                                uiSprites.getFrameHeight(5), 3, GameCanvas.centerX,
                                GameCanvas.height - hudSprites.getFrameHeight(6) - 8 - GameCanvas.tick % 12 / 3 + 5,
                                33);
                        graphics.drawImage(uiSprites.getFrame(5), GameCanvas.centerX,
                                GameCanvas.height - hudSprites.getFrameHeight(6) - 8 - uiSprites.getFrameHeight(5)
                                        - 8 - (GameCanvas.lineHeight / 2 + 15 + 8) + GameCanvas.tick % 12 / 3 + 5,
                                33);
                        drawMenu(graphics, pauseMenuItems,
                                GameCanvas.height - hudSprites.getFrameHeight(6) - 8 - uiSprites.getFrameHeight(5)
                                        - 8 - (GameCanvas.lineHeight / 2 + 15 + 8) + 5,
                                GameCanvas.lineHeight / 2 + 15 + 8);
                        drawSoftKeys(graphics, 0, 2);
                        break;
                    }
                    TextDialog.paintBox(graphics, GameCanvas.centerY);
                    break;
                }
                if (dialogOpen) {
                    TextDialog.paintBox(graphics, GameCanvas.centerY);
                }
                return;
            }
            case 13:
                drawBackground(graphics);
                return;
            case 14:
                return;
            // Character list: one row per characterIds entry, lineHeight + 4 pixels apart,
            // starting 10 pixels below the title box. The selected row gets a highlight colour
            // pair and an arrow.
            case 15: {
                drawBackground(graphics);
                int listTop = drawTitle(graphics, "\u9009\u62e9\u89d2\u8272", 12) + 10;
                for (int row = 0; row < characterIds.length; row++) {
                    if (GameCanvas.selection == row) {
                        // nameWidth includes 20 pixels of margin, so the arrow sits about 10
                        // pixels left of the name and bobs further left by up to 3 pixels.
                        int nameWidth = TextDialog.measureWidth(TextDialog.characterNames[characterIds[row]]) + 20;
                        TriangleDrawer.drawRegion(graphics, uiSprites.getFrame(5), 0, 0, uiSprites.getFrameWidth(5),
                                uiSprites.getFrameHeight(5), 5,
                                GameCanvas.centerX - nameWidth / 2 - GameCanvas.tick % 12 / 3,
                                listTop + 2 + (GameCanvas.lineHeight + 4) * row + (GameCanvas.lineHeight + 4) / 2, 10);
                        TextDialog.drawOutlinedString(graphics, TextDialog.characterNames[characterIds[row]], GameCanvas.centerX,
                                listTop + 2 + (GameCanvas.lineHeight + 4) * row, 17, 16242690, 1060960);
                    } else {
                        TextDialog.drawOutlinedString(graphics, TextDialog.characterNames[characterIds[row]], GameCanvas.centerX,
                                listTop + 2 + (GameCanvas.lineHeight + 4) * row, 17, 14013653, 217722);
                    }
                }
                drawSoftKeys(graphics, -1, 2);
                return;
            }
            case 16: {
                drawBackground(graphics);
                graphics.drawImage(hudSprites.getFrame(2), GameCanvas.centerX, 4, 17);
                graphics.drawImage(hudSprites.getFrame(0), GameCanvas.centerX, 4 + hudSprites.getFrameHeight(2), 17);
                graphics.drawImage(hudSprites.getFrame(6), GameCanvas.centerX, GameCanvas.height, 33);
                // blinking prompt
                if (GameCanvas.tick % 30 / 10 > 0) {
                    // tick % 30 / 10 is 0 for ticks 0 to 9 of each 30, so the prompt is hidden for
                    // 10 ticks and shown for the other 20.
                    TextDialog.drawOutlinedString(graphics, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", GameCanvas.centerX,
                            GameCanvas.height - hudSprites.getFrameHeight(6) - 4, 33, 16777215, 0);
                }
                break;
            }
            case 120:
                return;
            case 121:
                return;
            case 122:
                return;
            case 123:
                return;
            case 127:
                return;
            default:
                break;
        }
    }

    /**
     * Runs one frame of logic for the current screen; returning and breaking out of the labelled
     * switch both end the frame. By their use here, mask 65536 leads back, 49184 confirms, 1028
     * and 2304 step backward and forward vertically, and 4112 and 8256 do the same horizontally.
     */
    public static void update() {
        dispatch: switch (GameCanvas.screen) {
            case 0:
                GameCanvas.updateLogo();
                return;
            case 1:
                // resources are loaded one step per frame
                switch (GameCanvas.screenTicks) {
                    // Loading is keyed on screenTicks, one step per frame. Step 0 loads the UI
                    // sheet, 1 starts the music, 2 reads the saved times, 3 does nothing and 4
                    // writes the times back. The count then reaches 5 and the title screen
                    // follows.
                    case 0:
                        try {
                            uiSprites = new Sprite("ui", 84, 84);
                            break;
                        } catch (Exception ignored) {
                            break;
                        }
                    case 1:
                        MusicPlayer.playDefault();
                        break;
                    case 2: {
                        // Reads 16 four-byte ints in track order from the "game" record, the
                        // layout saveRecords writes. With no record, the default values, all the
                        // no-time sentinel, stay in place.
                        byte[] data = GameCanvas.loadRecord("game");
                        int offset = 0;
                        if (data != null) {
                            for (int track = 0; track < 16; track++) {
                                lapTimes[0][track] = GameCanvas.readInt(data, offset);
                                offset += 4;
                            }
                        }
                        break;
                    }
                    case 4:
                        saveRecords();
                        break;
                    default:
                        break;
                }
                if (++GameCanvas.screenTicks >= 5) {
                    GameCanvas.setScreen(16);
                }
                return;
            case 2:
                // Both answers go to loading. The two values differ only in bits 0 and 1, so 15
                // turns sound on and 12 leaves it off.
                if (GameCanvas.isKeyPressed(1081344)) {
                    options = 15;
                    GameCanvas.setScreen(1);
                }
                if (GameCanvas.isKeyPressed(65536)) {
                    options = 12;
                    GameCanvas.setScreen(1);
                }
                return;
            case 3:
                if (dialogOpen) {
                    // A dialog on the main menu takes all input. The application quits only when
                    // the dialog reports done with cursor 0 while the selected item is id 9.
                    if (TextDialog.handleInput() && mainMenuItems[GameCanvas.selection] == 9 && cursor == 0) {
                        GameCanvas.midlet.exitApp();
                    }
                    break;
                }
                updateMenu(mainMenuItems);
                // Actions follow the item id under the selection, not its row. Ids 0, 1 and 2 also
                // set the mode and selectedCharacter before moving on.
                if (GameCanvas.isKeyPressed(49184)) {
                    switch (mainMenuItems[GameCanvas.selection]) {
                        case 0:
                            gameMode = 0;
                            selectedCharacter = 1;
                            // Menu id 0 sends the first visit to screen 9 and later visits
                            // straight to track selection. The same bit unlocks menu id 2, which
                            // otherwise only opens a dialog.
                            if ((achievementFlags & 1) == 0) {
                                achievementFlags |= 1;
                                GameCanvas.setScreen(9);
                                break dispatch;
                            }
                            GameCanvas.setScreen(11);
                            break dispatch;
                        case 1:
                            gameMode = 1;
                            selectedCharacter = 0;
                            GameCanvas.setScreen(15);
                            break dispatch;
                        case 2:
                            if ((achievementFlags & 1) == 0) {
                                TextDialog.showOptions("\u8bf7\u5148\u8fdb\u884c\u5267\u60c5\u6a21\u5f0f\u89e3\u9501\u8d5b\u9053\u518d\u8fdb\u884c\u81ea\u7531\u6a21\u5f0f\uff01",
                                        GameCanvas.width - 8, (byte) 0);
                                dialogOpen = true;
                                break dispatch;
                            }
                            gameMode = 2;
                            selectedCharacter = 0;
                            GameCanvas.setScreen(11);
                            break dispatch;
                        case 6:
                            GameCanvas.setScreen(6);
                            break dispatch;
                        case 7:
                            GameCanvas.setScreen(4);
                            break dispatch;
                        case 8:
                            GameCanvas.setScreen(5);
                            break dispatch;
                        case 9:
                            GameCanvas.setScreen(7);
                            break dispatch;
                        case 13:
                            GameCanvas.openMoreGames();
                            break;
                        default:
                            break;
                    }
                }
                return;
            case 4:
                // Help can be opened from the pause menu, so back returns to the race while it is
                // paused and to the main menu otherwise.
                if (GameCanvas.isKeyPressed(65536)) {
                    if (pauseMenuOpen) {
                        GameCanvas.setScreen(12);
                    } else {
                        GameCanvas.setScreen(3);
                    }
                }
                // Each press scrolls the text by one line height.
                if (GameCanvas.isKeyPressed(1028)) {
                    TextDialog.scroll(-GameCanvas.lineHeight);
                }
                if (GameCanvas.isKeyPressed(2304)) {
                    TextDialog.scroll(GameCanvas.lineHeight);
                }
                return;
            case 5:
                if (GameCanvas.isKeyPressed(65536)) {
                    GameCanvas.setScreen(3);
                }
                if (GameCanvas.isKeyPressed(1028)) {
                    TextDialog.scroll(-GameCanvas.lineHeight);
                }
                if (GameCanvas.isKeyPressed(2304)) {
                    TextDialog.scroll(GameCanvas.lineHeight);
                }
                return;
            case 6:
                if (GameCanvas.isKeyPressed(65536)) {
                    if (pauseMenuOpen) {
                        GameCanvas.setScreen(12);
                    } else {
                        GameCanvas.setScreen(3);
                    }
                }
                // Either side key flips bit 0 of options, since the two branches together act as a
                // toggle, and leaves the other bits alone. Music then stops or resumes only when
                // the selection is 0 or 1.
                if (GameCanvas.isKeyPressed(4112) || GameCanvas.isKeyPressed(8256)) {
                    if ((options & 1) != 0) {
                        options ^= 1;
                    } else {
                        options |= 1;
                    }
                    if (GameCanvas.selection == 0 || GameCanvas.selection == 1) {
                        if ((options & 1) == 0) {
                            MusicPlayer.stop();
                            break;
                        }
                        MusicPlayer.notifyGame();
                    }
                }
                return;
            case 7:
                GameCanvas.updateExit();
                return;
            // Builds and loads a new RaceTrack in one frame, then moves to the race screen.
            // onEnter of this screen has already released any previous race.
            case 8:
                (raceState = new RaceTrack()).loadTrack();
                GameCanvas.setScreen(12);
                return;
            case 9:
                return;
            case 10:
                return;
            case 11:
                // Left and right wrap over the four track positions and back returns to character
                // selection. Confirm stores the track id and its rank, then opens the loading
                // screen.
                if (GameCanvas.isKeyPressed(4112)) {
                    GameCanvas.selection = TriangleDrawer.wrapPrev(GameCanvas.selection, trackIds.length, true);
                }
                if (GameCanvas.isKeyPressed(8256)) {
                    GameCanvas.selection = TriangleDrawer.wrapNext(GameCanvas.selection, trackIds.length, true);
                }
                if (GameCanvas.isKeyPressed(65536)) {
                    GameCanvas.setScreen(15);
                }
                if (GameCanvas.isKeyPressed(49184)) {
                    selectedTrack = trackIds[GameCanvas.selection];
                    selectedRank = trackRanks[selectedTrack];
                    GameCanvas.setScreen(8);
                }
                return;
            case 12:
                // While paused, the menu handles input unless a confirmation is up. In that case
                // TextDialog handles input, and cursor 0 accepts.
                if (pauseMenuOpen) {
                    if (!confirmMainMenu && !confirmRetry) {
                        updateMenu(pauseMenuItems);
                        // Back closes the pause menu and resets the selection for its next
                        // opening. The race does not update in this frame.
                        if (GameCanvas.isKeyPressed(65536)) {
                            pauseMenuOpen = false;
                            GameCanvas.selection = 0;
                            break;
                        }
                        // Options and help are opened with pauseMenuOpen still set, so those
                        // screens return here and onExit keeps the race.
                        if (GameCanvas.isKeyPressed(49184)) {
                            switch (pauseMenuItems[GameCanvas.selection]) {
                                case 6:
                                    GameCanvas.setScreen(6);
                                    break;
                                case 7:
                                    GameCanvas.setScreen(4);
                                    break;
                                case 10:
                                    pauseMenuOpen = false;
                                    break dispatch;
                                case 11:
                                    confirmRetry = true;
                                    TextDialog.showOptions("\u662f\u5426\u91cd\u65b0\u5f00\u59cb\u6bd4\u8d5b\uff1f",
                                            GameCanvas.width - 40, (byte) 2);
                                    break;
                                case 12:
                                    confirmMainMenu = true;
                                    TextDialog.showOptions("\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f",
                                            GameCanvas.width - 40, (byte) 2);
                                    break dispatch;
                                default:
                                    break dispatch;
                            }
                        }
                    } else {
                        // Accepting goes to screen 3, whose onEnter releases the race because the
                        // pause flag is still set. Declining clears the flag and resets cursor to
                        // 0.
                        if (confirmMainMenu) {
                            if (TextDialog.handleInput()) {
                                if (cursor == 0) {
                                    GameCanvas.setScreen(3);
                                    break;
                                }
                                confirmMainMenu = false;
                                cursor = 0;
                            }
                            break;
                        }
                        // Accepting a retry goes to the loading screen, which releases the old
                        // race on entry and builds a new one.
                        if (confirmRetry) {
                            if (TextDialog.handleInput()) {
                                if (cursor == 0) {
                                    GameCanvas.setScreen(8);
                                    break;
                                }
                                confirmRetry = false;
                                cursor = 0;
                            }
                            break;
                        }
                    }
                } else {
                    // When not paused, an open dialog freezes the race: raceState.update is
                    // skipped while handleInput takes the keys.
                    if (dialogOpen) {
                        TextDialog.handleInput();
                        break;
                    }
                    // In phase 5 only the back key is acted on; it saves the times and leaves for
                    // screen 15. Until then the race keeps updating each frame.
                    if (phase == 5) {
                        if (GameCanvas.isKeyPressed(65536)) {
                            saveRecords();
                            GameCanvas.setScreen(15);
                            break;
                        }
                        if (GameCanvas.isKeyPressed(49184)) {
                        }
                    } else if (raceState.raceStarted && GameCanvas.isKeyPressed(32768) && !finished) {
                        // Pausing needs a started race that is not finished. It clears the
                        // main-menu confirmation so the menu opens plain, and it skips this
                        // frame's race update.
                        pauseMenuOpen = true;
                        confirmMainMenu = false;
                        break;
                    }
                    raceState.update();
                }
                return;
            case 13:
                if (dialogOpen) {
                    // Result-screen dialogs come in order: a character unlock notice first, then
                    // one title per pendingTitleCount, counted down as each is dismissed. Any
                    // other dialog just takes input.
                    if (pendingCharUnlock != 0) {
                        if (TextDialog.handleInput()) {
                            pendingCharUnlock = 0;
                        }
                        break;
                    }
                    if (pendingTitleCount > 0) {
                        if (TextDialog.handleInput() && --pendingTitleCount <= 0) {
                            pendingTitleCount = 0;
                        }
                        break;
                    }
                    TextDialog.handleInput();
                    break;
                }
                if (pendingTitleCount > 0) {
                    TextDialog.showTextWithIcon(new StringBuffer().append("\u83b7\u5f97\u79f0\u53f7\uff1a\n")
                                    .append((String) null).toString(),
                            GameCanvas.width - 80, (GameCanvas.lineHeight + 2) * 3 + 8 + 8 + 34, (byte) 4,
                            ((byte[]) null)[pendingTitleCount - 1]);
                    dialogOpen = true;
                    break;
                }
                // Until screenTicks reaches 10, this screen does not count up or react to keys.
                if (++GameCanvas.screenTicks >= 10) {
                    // the shown score counts up towards the total
                    if (bestScore <= scoreDigits[0] * 10 + scoreDigits[1] + scoreDigits[2] + scoreDigits[3]
                            && (bestScore += 20) >= scoreDigits[0] * 10 + scoreDigits[1] + scoreDigits[2]
                            + scoreDigits[3]) {
                        // With a total of 75, the shown score goes 0, 20, 40, 60, then 80 is
                        // clamped to 75. Once it is equal, each frame adds 20 and clamps back, so
                        // it stays at 75.
                        bestScore = scoreDigits[0] * 10 + scoreDigits[1] + scoreDigits[2] + scoreDigits[3];
                    }
                    // Mask 16416 skips the count-up by jumping straight to the total.
                    if (GameCanvas.isKeyPressed(16416)
                            && bestScore <= scoreDigits[0] * 10 + scoreDigits[1] + scoreDigits[2] + scoreDigits[3]) {
                        bestScore = scoreDigits[0] * 10 + scoreDigits[1] + scoreDigits[2] + scoreDigits[3];
                        break;
                    }
                    // Back after the count-up first shows a one-time hint. The next press saves
                    // the times and, outside mode 0, returns to track selection.
                    if (GameCanvas.isKeyPressed(65536)
                            && bestScore >= scoreDigits[0] * 10 + scoreDigits[1] + scoreDigits[2] + scoreDigits[3]) {
                        if ((achievementFlags & 4) == 0) {
                            achievementFlags |= 4;
                            TextDialog.showOptions("\u63d0\u793a\n \n\u83b7\u5f97\u7684\u91d1\u5e01\u53ef\u5728\u8f66\u5e93\u754c\u9762\u4e2d\u7528\u4e8e\u8d5b\u8f66\u5347\u7ea7",
                                    GameCanvas.width - 8, (byte) 5);
                            dialogOpen = true;
                            break;
                        }
                        saveRecords();
                        if (gameMode != 0) {
                            GameCanvas.setScreen(11);
                        }
                    }
                }
                return;
            case 14:
                // While a dialog is open, every frame also counts a pending title down, whether or
                // not the dialog closed in that frame.
                if (dialogOpen) {
                    TextDialog.handleInput();
                    if (pendingTitleCount > 0 && --pendingTitleCount <= 0) {
                        pendingTitleCount = 0;
                    }
                    break;
                }
                if (pendingTitleCount > 0) {
                    TextDialog.showTextWithIcon(new StringBuffer().append("\u83b7\u5f97\u79f0\u53f7\uff1a\n")
                                    .append((String) null).toString(),
                            GameCanvas.width - 80, (GameCanvas.lineHeight + 2) * 3 + 8 + 8 + 34, (byte) 4,
                            ((byte[]) null)[pendingTitleCount - 1]);
                    dialogOpen = true;
                    break;
                }
                // The notice reads cursor and selection when it shows, and they still point at the
                // raised entry: the flag is set in the frame of the raise and checked here before
                // any key handling.
                if (upgradeNoticePending) {
                    upgradeNoticePending = false;
                    TextDialog.showOptions(new StringBuffer().append(TextDialog.statLabels[cursor]).append("\u5347\u81f3")
                            .append(upgradeLevels[cursor][GameCanvas.selection]).append("\u7ea7").toString(),
                            GameCanvas.width - 8, (byte) 0);
                    dialogOpen = true;
                    break;
                }
                // Columns (selection 0 to 5) change only outside mode 0, while rows (cursor 0 to
                // 4) change in every mode.
                if (GameCanvas.isKeyPressed(4112) && gameMode != 0) {
                    GameCanvas.selection = TriangleDrawer.wrapPrev(GameCanvas.selection, 6, true);
                }
                if (GameCanvas.isKeyPressed(8256) && gameMode != 0) {
                    GameCanvas.selection = TriangleDrawer.wrapNext(GameCanvas.selection, 6, true);
                }
                if (GameCanvas.isKeyPressed(1028)) {
                    cursor = TriangleDrawer.wrapPrev(cursor, 5, true);
                }
                if (GameCanvas.isKeyPressed(2304)) {
                    cursor = TriangleDrawer.wrapNext(cursor, 5, true);
                }
                if (GameCanvas.isKeyPressed(49184)) {
                    // A column whose unlockMask bit is clear only shows a notice. An unlocked
                    // entry below its cap buys the next level.
                    if ((unlockMask & 1 << GameCanvas.selection) == 0 && !dialogOpen) {
                        TextDialog.showOptions("\u5c1a\u672a\u5f00\u653e\uff0c\u65e0\u6cd5\u9009\u62e9\u4f7f\u7528",
                                GameCanvas.width - 8, (byte) 0);
                        dialogOpen = true;
                        break;
                    }
                    if (upgradeLevels[cursor][GameCanvas.selection] < maxUpgradeLevels[cursor][GameCanvas.selection]) {
                        // the next level costs 1000 coins per level
                        if (coins < (upgradeLevels[cursor][GameCanvas.selection] + 1) * 1000) {
                            TextDialog.showOptions("\u91d1\u5e01\u6570\u91cf\u4e0d\u8db3\uff0c\u65e0\u6cd5\u8fdb\u884c\u5347\u7ea7",
                                    GameCanvas.width - 8, (byte) 0);
                            dialogOpen = true;
                            break;
                        }
                        // Worked cost: at level 3 the next level costs (3 + 1) * 1000 = 4000, so
                        // 5000 coins drop to 1000 and the level becomes 4.
                        coins -= (upgradeLevels[cursor][GameCanvas.selection] + 1) * 1000;
                        upgradeLevels[cursor][GameCanvas.selection]++;
                        upgradeCount++;
                        upgradeNoticePending = true;
                    }
                }
                // Back saves the times and moves to screen 15.
                if (GameCanvas.isKeyPressed(65536)) {
                    saveRecords();
                    GameCanvas.setScreen(15);
                }
                return;
            case 15:
                // Up and down wrap over the characterIds rows. Confirm stores the row as
                // selectedCharacter and opens track selection, and back returns to the main menu.
                if (GameCanvas.isKeyPressed(65536)) {
                    GameCanvas.setScreen(3);
                }
                if (GameCanvas.isKeyPressed(49184)) {
                    selectedCharacter = GameCanvas.selection;
                    GameCanvas.setScreen(11);
                }
                if (GameCanvas.isKeyPressed(1028)) {
                    GameCanvas.selection = TriangleDrawer.wrapPrev(GameCanvas.selection, characterIds.length, true);
                }
                if (GameCanvas.isKeyPressed(2304)) {
                    GameCanvas.selection = TriangleDrawer.wrapNext(GameCanvas.selection, characterIds.length, true);
                }
                return;
            case 16:
                // The title screen counts frames and leaves for the main menu on any key.
                GameCanvas.screenTicks++;
                if (GameCanvas.anyKey != 0) {
                    GameCanvas.setScreen(3);
                }
                return;
            case 17:
                // Screen 17 ignores keys for its first 30 frames; after that, any key goes to the
                // title.
                if (++GameCanvas.screenTicks >= 30 && GameCanvas.anyKey != 0) {
                    GameCanvas.setScreen(16);
                }
                break;
            case 120:
                return;
            case 121:
                return;
            case 122:
                return;
            case 123:
                return;
            case 127:
                return;
            default:
                break;
        }
    }

    /**
     * Does the leaving work for the screen held in GameCanvas.screen, so it acts on the screen
     * being left only while that value is still current. Most cases reset cursor or the menu
     * scroll fields, and the race and selection screens release what they hold.
     */
    public static void onExit() {
        switch (GameCanvas.screen) {
            case 0:
                GameCanvas.leaveLogo();
                return;
            case 1:
                cursor = 0;
                return;
            case 2:
                return;
            case 3:
                return;
            case 4:
                return;
            case 5:
                return;
            case 6:
                return;
            case 7:
                return;
            case 8:
                scrollOffset = 0;
                visibleRows = 0;
                rowsPerColumn = 0;
                listRowCount = 0;
                return;
            case 9:
                cursor = 0;
                return;
            case 10:
                scrollOffset = 0;
                visibleRows = 0;
                rowsPerColumn = 0;
                listRowCount = 0;
                cursor = 0;
                return;
            case 11:
                cursor = 0;
                return;
            case 12:
                // Leaving the race screen with the pause menu open keeps the race. Any other exit
                // releases it.
                if (pauseMenuOpen) {
                    break;
                }
                // Without the pause flag, the race and car sheet are released and the pause and
                // confirmation flags are cleared.
                releaseRace();
                return;
            case 13:
                cursor = 0;
                TextDialog.close(true);
                break;
            case 14:
            case 15:
                // Screens 14 and 15 share the head sprite. It is released here and loaded again on
                // the next entry.
                TextDialog.close(true);
                if (headSprite != null) {
                    headSprite.release();
                    headSprite = null;
                }
                // Saves the column for the next visit only outside mode 0 and only when its unlock
                // bit is set; otherwise it saves 0.
                lastCharacter = (byte) (gameMode != 0 && (unlockMask & 1 << GameCanvas.selection) != 0
                        ? GameCanvas.selection : 0);
                return;
            case 120:
                return;
            case 121:
                return;
            case 122:
                return;
            case 123:
                return;
            default:
                break;
        }
    }

    /**
     * Sets up the screen now held in GameCanvas.screen: it resets choice and scroll fields, opens
     * text views and one-time hints, and on the race path releases the previous race.
     */
    public static void onEnter() {
        switch (GameCanvas.screen) {
            case 0:
                GameCanvas.enterLogo();
                MusicPlayer.playTrack(0);
                return;
            case 1:
                cursor = 0;
                return;
            case 2:
                return;
            case 3:
                scrollOffset = 0;
                visibleRows = 0;
                rowsPerColumn = 0;
                listRowCount = 0;
                // Reaching the main menu with the pause flag still set means a paused race was
                // left, so it is released; releaseRace also clears the flag.
                if (pauseMenuOpen) {
                    releaseRace();
                    return;
                }
                break;
            case 4:
                // The help text view is 30 pixels narrower than the screen and 89 pixels shorter.
                TextDialog.show("4/\u65b9\u5411\u5de6\uff1a\u5411\u5de6\u8f6c\n6/\u65b9\u5411\u53f3\uff1a\u5411\u53f3\u8f6c\n8/\u65b9\u5411\u4e0b\uff1a\u5239\u8f66\n\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a/\u83dc\u5355\n\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de\n\u4e2d\u952e/5\u952e\uff1a\u786e\u8ba4",
                        GameCanvas.width - 30, GameCanvas.height - 30 - 17 - 35 - 2 - 5, 15, 57, 0);
                TextDialog.setAlignment(0);
                return;
            case 5:
                TextDialog.show("\u7248\u672c\uff1aV1.0.0\n \n\u8be5\u6e38\u620f\u540d\u79f0\u53ca\u76f8\u5173\u7684\u4eba\u7269\u3001\u9053\u5177\u3001\u56fe\u6807\u7b49\u8bbe\u8ba1\u7684\u8457\u4f5c\u6743\u5747\u4e3a\nEXAMPLE RIGHTS CO.,LTD\u6240\u6709\n \n\u4e2d\u56fd\u5927\u9646\u5730\u533a\u7531\u793a\u4f8b\u516c\u53f8\u53d1\u884c\n \n\u5ba2\u670d\u7535\u8bdd\uff1a\n000-00000000\n \n\u5ba2\u670d\u90ae\u7bb1\uff1a\nhelp@support.example",
                        GameCanvas.width - 30, GameCanvas.height - 30 - 17 - 35 - 2 - 5, 15, 57, 0);
                TextDialog.setAlignment(0);
                return;
            case 6:
                return;
            case 7:
                return;
            // First loads and retries both pass through here, so any previous race and car sheet
            // are released before update builds the next race.
            case 8:
                releaseRace();
                return;
            case 9:
                GameCanvas.screenTicks = 0;
                cursor = 0;
                TextDialog.close(true);
                break;
            case 10:
                cursor = 0;
                scrollOffset = 0;
                // Rows fit the height left after 79 pixels and one line plus 8, at (lineHeight +
                // 8) << 1 per row (+ binds before <<), capped at 5. With height 208 and lineHeight
                // 16, 105 / 48 gives 2. The result must be at least 1 because it divides 50 next.
                rowsPerColumn = (GameCanvas.height - 79 - GameCanvas.lineHeight - 8)
                        / (GameCanvas.lineHeight + 8 << 1) >= 5 ? 5
                        : (GameCanvas.height - 79 - GameCanvas.lineHeight - 8) / (GameCanvas.lineHeight + 8 << 1);
                // Columns for 50 entries, rounded up: 2 rows give 25 columns and 3 rows give 17.
                listRowCount = 50 % rowsPerColumn == 0 ? 50 / rowsPerColumn : 50 / rowsPerColumn + 1;
                // Visible columns are capped at one per 19 pixels of width, so width 176 shows 9
                // of 25.
                visibleRows = GameCanvas.width / 19 >= listRowCount ? listRowCount : GameCanvas.width / 19;
                return;
            case 11:
                cursor = 0;
                if (gameMode == 0) {
                    GameCanvas.selection = defaultCharacter - 1;
                }
                // While coinMode is 0, mode 2 opens this screen with an explanation dialog on
                // every entry.
                if (coinMode == 0 && gameMode == 2) {
                    TextDialog.showText("\u6b64\u6a21\u5f0f\u4e3a\u3010\u91d1\u5e01\u6a21\u5f0f\u3011\uff0c\u662f\u4ee5\u83b7\u53d6\u91d1\u5e01\u6570\u91cf\u6765\u5224\u5b9a\u6bd4\u8d5b\u540d\u6b21\u7684\u6a21\u5f0f",
                            GameCanvas.width - 8, (GameCanvas.lineHeight + 2) * 3 + 8, (byte) 0);
                    dialogOpen = true;
                    return;
                }
                break;
            case 12:
                TextDialog.close(true);
                cursor = 0;
                finished = false;
                scrollOffset = 0;
                visibleRows = 0;
                rowsPerColumn = 0;
                listRowCount = 0;
                return;
            case 13:
                // cursor starts at the number of pending titles. The unlock notice is shown first
                // when both an unlock and titles are pending.
                cursor = pendingTitleCount;
                if (pendingCharUnlock != 0) {
                    TextDialog.showOptions(new StringBuffer().append("\u89e3\u9501\u65b0\u7684\u89d2\u8272\uff1a")
                            .append(TextDialog.characterNames[pendingCharUnlock]).toString(), GameCanvas.width - 8,
                            (byte) 0);
                    dialogOpen = true;
                } else if (pendingTitleCount > 0) {
                    TextDialog.showTextWithIcon(new StringBuffer().append("\u83b7\u5f97\u79f0\u53f7\uff1a\n")
                                    .append((String) null).toString(),
                            GameCanvas.width - 40, (GameCanvas.lineHeight + 2) * 3 + 8 + 8 + 34, (byte) 4,
                            ((byte[]) null)[pendingTitleCount - 1]);
                    dialogOpen = true;
                }
                // Resetting to 0 makes update's count-up start from zero on each visit.
                bestScore = 0;
                return;
            case 14:
            case 15:
                try {
                    // Loaded only when absent. A failure leaves it null without any message.
                    if (headSprite == null) {
                        headSprite = new Sprite("head", 0, 0);
                    }
                } catch (Exception ignored) {
                }
                TextDialog.close(true);
                cursor = 0;
                pendingTitleCount = 0;
                cachedSave = null;
                // Mode 0 always starts on column 1; other modes start on the saved lastCharacter.
                GameCanvas.selection = gameMode == 0 ? 1 : lastCharacter;
                upgradeNoticePending = false;
                // This mode-0 hint shows once per run, guarded by bit 2 of achievementFlags.
                if ((achievementFlags & 2) == 0 && gameMode == 0) {
                    achievementFlags |= 2;
                    TextDialog.showText("\u6545\u4e8b\u6a21\u5f0f\u4e2d\u53ea\u80fd\u4f7f\u7528\u5927\u96c4\u4f5c\u4e3a\u4e3b\u89d2\uff0c\u53ef\u5728\u5176\u5b83\u6a21\u5f0f\u4e2d\u66f4\u6362\u4f7f\u7528\u89d2\u8272",
                            GameCanvas.width - 8, (GameCanvas.lineHeight + 2) * 3 + 8, (byte) 0);
                    dialogOpen = true;
                    return;
                }
                break;
            case 16:
                return;
            case 120:
                return;
            case 121:
                return;
            case 122:
                return;
            case 123:
                return;
            default:
                break;
        }
    }

    /**
     * Maps the current screen to a sound mode. A changed mode, or no mode, stops playback, and any
     * mode is then passed to playIfEnabled on every call. Staying on one screen therefore repeats
     * playIfEnabled with the same mode and never stops it.
     */
    public static void updateMusic() {
        int previous = lastSoundMode;
        switch (GameCanvas.screen) {
            case 3:
                lastSoundMode = 2;
                break;
            case 4:
                lastSoundMode = 2;
                break;
            case 5:
                lastSoundMode = 2;
                break;
            case 6:
                lastSoundMode = 2;
                break;
            case 9:
                lastSoundMode = 3;
                break;
            case 10:
                lastSoundMode = 2;
                break;
            case 11:
                lastSoundMode = 2;
                break;
            case 12:
                // Ranks 0 to 3 map to modes 4 to 7. Any other rank leaves lastSoundMode as it was,
                // so the previous screen's music carries on.
                switch (selectedRank) {
                    case 0:
                        lastSoundMode = 4;
                        break;
                    case 1:
                        lastSoundMode = 5;
                        break;
                    case 2:
                        lastSoundMode = 6;
                        break;
                    case 3:
                        lastSoundMode = 7;
                        break;
                    default:
                        break;
                }
                break;
            case 13:
                if (!showingBonus) {
                    lastSoundMode = 9;
                    break;
                }
                lastSoundMode = 8;
                break;
            case 14:
            case 15:
                lastSoundMode = 2;
                break;
            case 16:
                lastSoundMode = 2;
                break;
            default:
                lastSoundMode = -1;
                break;
        }
        if (lastSoundMode != previous || lastSoundMode == -1) {
            MusicPlayer.stop();
        }
        if (lastSoundMode != -1) {
            MusicPlayer.playIfEnabled(lastSoundMode);
        }
    }

    /**
     * Draws rows from scrollOffset down, each centred in its own label bar, stepping lineHeight /
     * 2 + 23 pixels, and stops once that height reaches maxHeight. With lineHeight 16 and
     * maxHeight 62, rows at top and top + 31 are drawn. visibleRows then holds the index after the
     * last drawn row, for updateMenu.
     */
    private static void drawMenu(Graphics graphics, byte[] items, int top, int maxHeight) {
        int length = items.length;
        int offsetY = 0;
        int index = scrollOffset;
        while (index < length) {
            int rowY = top + offsetY;
            int labelWidth = TextDialog.measureWidth(TextDialog.menuItems[items[index]]);
            drawLabelBar(graphics, GameCanvas.centerX - labelWidth / 2 - 10, rowY + GameCanvas.lineHeight / 2,
                    labelWidth + 20);
            if (items[index] == 13) {
                TextDialog.drawOutlinedString(graphics, TextDialog.menuItems[items[index]], GameCanvas.centerX, rowY, 17, 16722229,
                        3541275);
            } else {
                TextDialog.drawOutlinedString(graphics, TextDialog.menuItems[items[index]], GameCanvas.centerX, rowY, 17, 16557834,
                        3541275);
            }
            offsetY += GameCanvas.lineHeight / 2 + 15 + 4 + 4;
            index++;
            if (offsetY >= maxHeight) {
                break;
            }
        }
        visibleRows = index;
    }

    /**
     * Moves the selection with wrap-around and adjusts scrollOffset so the selection lies within
     * the window that the last drawMenu call drew. screenTicks counts frames since the last move.
     */
    private static void updateMenu(byte[] items) {
        GameCanvas.screenTicks++;
        int length = items.length;
        if (GameCanvas.isKeyPressed(2304)) {
            // Wrapping forward to 0 jumps the window back to the top. Moving past the last drawn
            // index scrolls one row: with one row drawn, selection 2 and scrollOffset 2 give
            // visibleRows 3, so moving to 3 makes scrollOffset 3.
            if ((GameCanvas.selection = TriangleDrawer.wrapNext(GameCanvas.selection, length, true)) == 0) {
                scrollOffset = 0;
            }
            if (GameCanvas.selection >= visibleRows) {
                scrollOffset++;
            }
            GameCanvas.screenTicks = 0;
        }
        if (GameCanvas.isKeyPressed(1028)) {
            // Moving back above the window scrolls up one row. Wrapping to the last item puts the
            // window at the end: with 6 items and visibleRows 1 at the top, selection 5 gives
            // scrollOffset 5.
            if ((GameCanvas.selection = TriangleDrawer.wrapPrev(GameCanvas.selection, length, true)) < scrollOffset) {
                scrollOffset--;
            }
            if (GameCanvas.selection == length - 1) {
                scrollOffset = length - visibleRows;
            }
            GameCanvas.screenTicks = 0;
        }
    }

    /**
     * Builds a bar from UI frame 16: 12-pixel middle tiles from rows 15 to 29, then a 9-pixel left
     * cap at x and a 10-pixel right cap ending at x + width drawn over them. Width 70 gives 5
     * tiles inset by half the remainder, 5 pixels, covering x + 5 to x + 65. y is the bar's top
     * edge.
     */
    private static void drawLabelBar(Graphics graphics, int x, int y, int width) {
        int tiles = width / 12;
        int inset = width % 12 / 2;
        for (int tile = 0; tile < tiles; tile++) {
            TriangleDrawer.drawRegion(graphics, uiSprites.getFrame(16), 0, 15, 12, 15, 0, x + inset + tile * 12, y, 20);
        }
        TriangleDrawer.drawRegion(graphics, uiSprites.getFrame(16), 0, 0, 9, 15, 0, x, y, 20);
        TriangleDrawer.drawRegion(graphics, uiSprites.getFrame(16), 9, 0, 10, 15, 0, x + width, y, 24);
    }

    /**
     * Resets the clip to the whole screen, fills it with one colour, then lays HUD frames 4 and 5
     * alternately along the top every 18 pixels. width / 18 + 1 columns cover a partial last
     * column, so width 176 takes 10 columns reaching 180.
     */
    private static void drawBackground(Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
        TriangleDrawer.clearScreen(graphics, 7268351);
        for (int column = 0; column < GameCanvas.width / 18 + 1; column++) {
            if ((column & 1) == 0) {
                graphics.drawImage(hudSprites.getFrame(4), column * 18, 0, 20);
            } else {
                graphics.drawImage(hudSprites.getFrame(5), column * 18, 0, 20);
            }
        }
    }

    /**
     * Codes 0, 1 and 2 pick three regions of UI frame 77, starting at x 31, 46 and 66. The left
     * icon goes near the bottom-left corner and the right one near the bottom-right. -1 and other
     * codes draw nothing on that side.
     */
    public static void drawSoftKeys(Graphics graphics, int left, int right) {
        if (left != -1) {
            switch (left) {
                case 0:
                    TriangleDrawer.drawRegion(graphics, uiSprites.getFrame(77), 31, 0, 15, 10, 0, 8,
                            GameCanvas.height - 3, 36);
                    break;
                case 1:
                    TriangleDrawer.drawRegion(graphics, uiSprites.getFrame(77), 46, 0, 20, 11, 0, 5,
                            GameCanvas.height - 3, 36);
                    break;
                case 2:
                    TriangleDrawer.drawRegion(graphics, uiSprites.getFrame(77), 66, 0, 18, 13, 0, 6,
                            GameCanvas.height - 2, 36);
                    break;
                default:
                    break;
            }
        }
        if (right != -1) {
            switch (right) {
                case 0:
                    TriangleDrawer.drawRegion(graphics, uiSprites.getFrame(77), 31, 0, 15, 10, 0, GameCanvas.width - 8,
                            GameCanvas.height - 3, 40);
                    return;
                case 1:
                    TriangleDrawer.drawRegion(graphics, uiSprites.getFrame(77), 46, 0, 20, 11, 0, GameCanvas.width - 5,
                            GameCanvas.height - 3, 40);
                    return;
                case 2:
                    TriangleDrawer.drawRegion(graphics, uiSprites.getFrame(77), 66, 0, 18, 13, 0, GameCanvas.width - 6,
                            GameCanvas.height - 2, 40);
                    break;
                default:
                    break;
            }
        }
    }

    public static void drawSlot(Graphics graphics, int index, int x, int y) {
        TriangleDrawer.drawRegion(graphics, ((Sprite) null).getFrame(-1), 30 * slotColumn[index], 0, 30, 30, 0, x, y, 6);
        graphics.drawImage(((Sprite) null).getFrame(-1 + slotImage[index]), x + 15, y, 3);
    }

    /**
     * Draws the title in a filled box with a one-pixel outline at a fixed y of 12, sized to the
     * text width plus 10. It returns the y just below the box, 12 + lineHeight + 8, which is 36
     * for lineHeight 16.
     */
    private static int drawTitle(Graphics graphics, String title, int top) {
        int boxWidth = TextDialog.measureWidth(title) + 10;
        graphics.setColor(0);
        graphics.drawRect(GameCanvas.centerX - boxWidth / 2 - 3, 12, boxWidth + 6, GameCanvas.lineHeight + 6);
        graphics.setColor(16646008);
        graphics.fillRect(GameCanvas.centerX - boxWidth / 2 - 2, 13, boxWidth + 4, GameCanvas.lineHeight + 4);
        TextDialog.drawOutlinedString(graphics, title, GameCanvas.centerX, 14, 17, 14013653, 217722);
        return 12 + GameCanvas.lineHeight + 8;
    }

    /**
     * Fills an ellipse arcSizes[size] wide and half as tall. Its box starts half a width above and
     * to the left of (x, y), so the ellipse's bottom edge lies on y; size 4, for example, draws 30
     * by 15 from (x - 15, y - 15).
     */
    public static void drawShadow(Graphics graphics, int x, int y, int size, boolean highlight) {
        int left = x - arcSizes[size] / 2;
        int top = y - arcSizes[size] / 2;
        graphics.setColor(10000536);
        graphics.fillArc(left, top, arcSizes[size], arcSizes[size] / 2, 0, 360);
        // Before the race starts, a highlighted shadow gets a red outline drawn twice, the second
        // one pixel larger on every side, forming a 2-pixel ring.
        if (raceState != null && !raceState.raceStarted && highlight) {
            graphics.setColor(16711680);
            graphics.drawArc(left, top, arcSizes[size], arcSizes[size] / 2, 0, 360);
            graphics.drawArc(left - 1, top - 1, arcSizes[size] + 2, arcSizes[size] / 2 + 2, 0, 360);
        }
    }

    /**
     * Draws a car body and, when active with effectLevel 4 or less, two effect sprites from
     * carSheet. Waves 3 and 4 draw the effect behind the body, waves 0 to 2 in front of it, and 5
     * and 6 draw none. Offsets from offsetTable[car] are measured from the edge at x - bodyWidth /
     * 2, or from x + bodyWidth / 2 when mirrored. The effect frame switches between two neighbours
     * every 4 ticks.
     */
    public static void drawCar(Graphics graphics, int car, int frame, int x, int y, int animStep, boolean active,
                               boolean mirrored, int effectLevel) {
        if (effectLevel <= 4 && active) {
            int bodyWidth = carSprites[car].getFrameWidth(frame);
            // The wave rises from 0 to 6 and falls back: animStep 9 gives 3 and 12 gives 0. Steps
            // above 12 give negative waves, which match no effect branch.
            int wave = animStep <= 6 ? animStep : 12 - animStep;
            int effectBase = 0;
            // Levels 1 and 2 share one set of effect frames and levels 3 and 4 another, 10 frames
            // apart. Level 3 therefore uses frames 86 and 87 or 91 and 92.
            switch (effectLevel) {
                case 0:
                    effectBase = 0;
                    break;
                case 1:
                case 2:
                    effectBase = 10;
                    break;
                case 3:
                case 4:
                    effectBase = 20;
                    break;
                default:
                    break;
            }
            // At waves 3 and 4 the two copies sit wave and 2 * wave pixels in from the edge, with
            // the farther copy also raised by wave pixels. Both sit above y by offsetTable
            // position 9 of the level.
            if (wave == 3 || wave == 4) {
                if (mirrored) {
                    if (GameCanvas.tick % 8 / 4 == 0) {
                        graphics.drawImage(carSheet.getFrame(effectBase + 71), x + bodyWidth / 2 - (wave << 1),
                                y - offsetTable[car][effectLevel * 10 + 9] - wave, 20);
                        graphics.drawImage(carSheet.getFrame(effectBase + 71), x + bodyWidth / 2 - wave,
                                y - offsetTable[car][effectLevel * 10 + 9], 20);
                    } else {
                        graphics.drawImage(carSheet.getFrame(effectBase + 72), x + bodyWidth / 2 - (wave << 1),
                                y - offsetTable[car][effectLevel * 10 + 9] - wave, 24);
                        graphics.drawImage(carSheet.getFrame(effectBase + 72), x + bodyWidth / 2 - wave,
                                y - offsetTable[car][effectLevel * 10 + 9], 20);
                    }
                } else if (GameCanvas.tick % 8 / 4 == 0) {
                    graphics.drawImage(carSheet.getFrame(effectBase + 71), x - bodyWidth / 2 + (wave << 1),
                            y - offsetTable[car][effectLevel * 10 + 9] - wave, 24);
                    graphics.drawImage(carSheet.getFrame(effectBase + 71), x - bodyWidth / 2 + wave,
                            y - offsetTable[car][effectLevel * 10 + 9], 24);
                } else {
                    graphics.drawImage(carSheet.getFrame(effectBase + 72), x - bodyWidth / 2 + (wave << 1),
                            y - offsetTable[car][effectLevel * 10 + 9] - wave, 24);
                    graphics.drawImage(carSheet.getFrame(effectBase + 72), x - bodyWidth / 2 + wave,
                            y - offsetTable[car][effectLevel * 10 + 9], 24);
                }
            }
            drawCarBody(graphics, car, x, y, frame, active, mirrored);
            // Waves 0 and 1 read positions wave * 3 to wave * 3 + 2 of the level's block. Car 3
            // uses TriangleDrawer.drawRegion with its own transform and anchor arguments; the
            // other cars place the first copy with graphics.drawImage, right edge at the x given
            // (anchor 24).
            if (wave == 0 || wave == 1) {
                if (car == 3) {
                    if (mirrored) {
                        if (GameCanvas.tick % 8 / 4 == 0) {
                            // carSheet.lastFrame is read after getFrame in the same argument list,
                            // because Java evaluates arguments left to right, so the region size
                            // comes from whatever lastFrame holds after that call.
                            TriangleDrawer.drawRegion(graphics, carSheet.getFrame(effectBase + 66), 0, 0,
                                    carSheet.lastFrame.getWidth(), carSheet.lastFrame.getHeight(), 5,
                                    x + bodyWidth / 2 - offsetTable[car][effectLevel * 10 + wave * 3 + 1],
                                    y - offsetTable[car][effectLevel * 10 + wave * 3 + 2], 40);
                            TriangleDrawer.drawRegion(graphics, carSheet.lastFrame, 0, 0, carSheet.lastFrame.getWidth(),
                                    carSheet.lastFrame.getHeight(), 7,
                                    x + bodyWidth / 2 - offsetTable[car][effectLevel * 10 + wave * 3],
                                    y - offsetTable[car][effectLevel * 10 + wave * 3 + 2], 36);
                        } else {
                            TriangleDrawer.drawRegion(graphics, carSheet.getFrame(effectBase + 67), 0, 0,
                                    carSheet.lastFrame.getWidth(), carSheet.lastFrame.getHeight(), 5,
                                    x + bodyWidth / 2 - offsetTable[car][effectLevel * 10 + wave * 3 + 1],
                                    y - offsetTable[car][effectLevel * 10 + wave * 3 + 2], 40);
                            TriangleDrawer.drawRegion(graphics, carSheet.lastFrame, 0, 0, carSheet.lastFrame.getWidth(),
                                    carSheet.lastFrame.getHeight(), 7,
                                    x + bodyWidth / 2 - offsetTable[car][effectLevel * 10 + wave * 3],
                                    y - offsetTable[car][effectLevel * 10 + wave * 3 + 2], 36);
                        }
                    } else if (GameCanvas.tick % 8 / 4 == 0) {
                        TriangleDrawer.drawRegion(graphics, carSheet.getFrame(effectBase + 66), 0, 0,
                                carSheet.lastFrame.getWidth(), carSheet.lastFrame.getHeight(), 5,
                                x - bodyWidth / 2 + offsetTable[car][effectLevel * 10 + wave * 3],
                                y - offsetTable[car][effectLevel * 10 + wave * 3 + 2], 40);
                        TriangleDrawer.drawRegion(graphics, carSheet.lastFrame, 0, 0, carSheet.lastFrame.getWidth(),
                                carSheet.lastFrame.getHeight(), 7,
                                x - bodyWidth / 2 + offsetTable[car][effectLevel * 10 + wave * 3 + 1],
                                y - offsetTable[car][effectLevel * 10 + wave * 3 + 2], 36);
                    } else {
                        TriangleDrawer.drawRegion(graphics, carSheet.getFrame(effectBase + 67), 0, 0,
                                carSheet.lastFrame.getWidth(), carSheet.lastFrame.getHeight(), 5,
                                x - bodyWidth / 2 + offsetTable[car][effectLevel * 10 + wave * 3],
                                y - offsetTable[car][effectLevel * 10 + wave * 3 + 2], 40);
                        TriangleDrawer.drawRegion(graphics, carSheet.lastFrame, 0, 0, carSheet.lastFrame.getWidth(),
                                carSheet.lastFrame.getHeight(), 7,
                                x - bodyWidth / 2 + offsetTable[car][effectLevel * 10 + wave * 3 + 1],
                                y - offsetTable[car][effectLevel * 10 + wave * 3 + 2], 36);
                    }
                } else if (mirrored) {
                    if (GameCanvas.tick % 8 / 4 == 0) {
                        graphics.drawImage(carSheet.getFrame(effectBase + 66),
                                x + bodyWidth / 2 - offsetTable[car][effectLevel * 10 + wave * 3 + 1],
                                y - offsetTable[car][effectLevel * 10 + wave * 3 + 2], 24);
                        TriangleDrawer.drawRegion(graphics, carSheet.lastFrame, 0, 0, carSheet.lastFrame.getWidth(),
                                carSheet.lastFrame.getHeight(), 2,
                                x + bodyWidth / 2 - offsetTable[car][effectLevel * 10 + wave * 3],
                                y - offsetTable[car][effectLevel * 10 + wave * 3 + 2], 20);
                    } else {
                        graphics.drawImage(carSheet.getFrame(effectBase + 67),
                                x + bodyWidth / 2 - offsetTable[car][effectLevel * 10 + wave * 3 + 1],
                                y - offsetTable[car][effectLevel * 10 + wave * 3 + 2], 24);
                        TriangleDrawer.drawRegion(graphics, carSheet.lastFrame, 0, 0, carSheet.lastFrame.getWidth(),
                                carSheet.lastFrame.getHeight(), 2,
                                x + bodyWidth / 2 - offsetTable[car][effectLevel * 10 + wave * 3],
                                y - offsetTable[car][effectLevel * 10 + wave * 3 + 2], 20);
                    }
                } else if (GameCanvas.tick % 8 / 4 == 0) {
                    graphics.drawImage(carSheet.getFrame(effectBase + 66),
                            x - bodyWidth / 2 + offsetTable[car][effectLevel * 10 + wave * 3],
                            y - offsetTable[car][effectLevel * 10 + wave * 3 + 2], 24);
                    TriangleDrawer.drawRegion(graphics, carSheet.lastFrame, 0, 0, carSheet.lastFrame.getWidth(),
                            carSheet.lastFrame.getHeight(), 2,
                            x - bodyWidth / 2 + offsetTable[car][effectLevel * 10 + wave * 3 + 1],
                            y - offsetTable[car][effectLevel * 10 + wave * 3 + 2], 20);
                } else {
                    graphics.drawImage(carSheet.getFrame(effectBase + 67),
                            x - bodyWidth / 2 + offsetTable[car][effectLevel * 10 + wave * 3],
                            y - offsetTable[car][effectLevel * 10 + wave * 3 + 2], 24);
                    TriangleDrawer.drawRegion(graphics, carSheet.lastFrame, 0, 0, carSheet.lastFrame.getWidth(),
                            carSheet.lastFrame.getHeight(), 2,
                            x - bodyWidth / 2 + offsetTable[car][effectLevel * 10 + wave * 3 + 1],
                            y - offsetTable[car][effectLevel * 10 + wave * 3 + 2], 20);
                }
            }
            // Wave 2 has its own layout, and every path in it returns after drawing. Car 3 and
            // mirrored cars draw both copies with matching region arguments, while the other
            // unmirrored cars place both copies with drawImage at anchor 24.
            if (wave == 2) {
                if (car == 3) {
                    if (mirrored) {
                        if (GameCanvas.tick % 8 / 4 == 0) {
                            TriangleDrawer.drawRegion(graphics, carSheet.getFrame(effectBase + 66), 0, 0,
                                    carSheet.lastFrame.getWidth(), carSheet.lastFrame.getHeight(), 5,
                                    x + bodyWidth / 2 - offsetTable[car][effectLevel * 10 + wave * 3 + 1],
                                    y - offsetTable[car][effectLevel * 10 + wave * 3 + 2], 40);
                            TriangleDrawer.drawRegion(graphics, carSheet.lastFrame, 0, 0, carSheet.lastFrame.getWidth(),
                                    carSheet.lastFrame.getHeight(), 5,
                                    x + bodyWidth / 2 - offsetTable[car][effectLevel * 10 + wave * 3],
                                    y - offsetTable[car][effectLevel * 10 + wave * 3 + 2], 40);
                            return;
                        }
                        TriangleDrawer.drawRegion(graphics, carSheet.getFrame(effectBase + 67), 0, 0,
                                carSheet.lastFrame.getWidth(), carSheet.lastFrame.getHeight(), 5,
                                x + bodyWidth / 2 - offsetTable[car][effectLevel * 10 + wave * 3 + 1],
                                y - offsetTable[car][effectLevel * 10 + wave * 3 + 2], 40);
                        TriangleDrawer.drawRegion(graphics, carSheet.lastFrame, 0, 0, carSheet.lastFrame.getWidth(),
                                carSheet.lastFrame.getHeight(), 5,
                                x + bodyWidth / 2 - offsetTable[car][effectLevel * 10 + wave * 3],
                                y - offsetTable[car][effectLevel * 10 + wave * 3 + 2], 40);
                        return;
                    }
                    if (GameCanvas.tick % 8 / 4 == 0) {
                        TriangleDrawer.drawRegion(graphics, carSheet.getFrame(effectBase + 66), 0, 0,
                                carSheet.lastFrame.getWidth(), carSheet.lastFrame.getHeight(), 5,
                                x - bodyWidth / 2 + offsetTable[car][effectLevel * 10 + wave * 3],
                                y - offsetTable[car][effectLevel * 10 + wave * 3 + 2], 40);
                        TriangleDrawer.drawRegion(graphics, carSheet.lastFrame, 0, 0, carSheet.lastFrame.getWidth(),
                                carSheet.lastFrame.getHeight(), 5,
                                x - bodyWidth / 2 + offsetTable[car][effectLevel * 10 + wave * 3 + 1],
                                y - offsetTable[car][effectLevel * 10 + wave * 3 + 2], 40);
                        return;
                    }
                    TriangleDrawer.drawRegion(graphics, carSheet.getFrame(effectBase + 67), 0, 0,
                            carSheet.lastFrame.getWidth(), carSheet.lastFrame.getHeight(), 5,
                            x - bodyWidth / 2 + offsetTable[car][effectLevel * 10 + wave * 3],
                            y - offsetTable[car][effectLevel * 10 + wave * 3 + 2], 40);
                    TriangleDrawer.drawRegion(graphics, carSheet.lastFrame, 0, 0, carSheet.lastFrame.getWidth(),
                            carSheet.lastFrame.getHeight(), 5,
                            x - bodyWidth / 2 + offsetTable[car][effectLevel * 10 + wave * 3 + 1],
                            y - offsetTable[car][effectLevel * 10 + wave * 3 + 2], 40);
                    return;
                }
                if (mirrored) {
                    if (GameCanvas.tick % 8 / 4 == 0) {
                        TriangleDrawer.drawRegion(graphics, carSheet.getFrame(effectBase + 66), 0, 0,
                                carSheet.lastFrame.getWidth(), carSheet.lastFrame.getHeight(), 2,
                                x + bodyWidth / 2 - offsetTable[car][effectLevel * 10 + wave * 3 + 1],
                                y - offsetTable[car][effectLevel * 10 + wave * 3 + 2], 20);
                        TriangleDrawer.drawRegion(graphics, carSheet.lastFrame, 0, 0, carSheet.lastFrame.getWidth(),
                                carSheet.lastFrame.getHeight(), 2,
                                x + bodyWidth / 2 - offsetTable[car][effectLevel * 10 + wave * 3],
                                y - offsetTable[car][effectLevel * 10 + wave * 3 + 2], 20);
                        return;
                    }
                    TriangleDrawer.drawRegion(graphics, carSheet.getFrame(effectBase + 67), 0, 0,
                            carSheet.lastFrame.getWidth(), carSheet.lastFrame.getHeight(), 2,
                            x + bodyWidth / 2 - offsetTable[car][effectLevel * 10 + wave * 3 + 1],
                            y - offsetTable[car][effectLevel * 10 + wave * 3 + 2], 20);
                    TriangleDrawer.drawRegion(graphics, carSheet.lastFrame, 0, 0, carSheet.lastFrame.getWidth(),
                            carSheet.lastFrame.getHeight(), 2,
                            x + bodyWidth / 2 - offsetTable[car][effectLevel * 10 + wave * 3],
                            y - offsetTable[car][effectLevel * 10 + wave * 3 + 2], 20);
                    return;
                }
                if (GameCanvas.tick % 8 / 4 == 0) {
                    graphics.drawImage(carSheet.getFrame(effectBase + 66),
                            x - bodyWidth / 2 + offsetTable[car][effectLevel * 10 + wave * 3],
                            y - offsetTable[car][effectLevel * 10 + wave * 3 + 2], 24);
                    graphics.drawImage(carSheet.getFrame(effectBase + 66),
                            x - bodyWidth / 2 + offsetTable[car][effectLevel * 10 + wave * 3 + 1],
                            y - offsetTable[car][effectLevel * 10 + wave * 3 + 2], 24);
                    return;
                }
                graphics.drawImage(carSheet.getFrame(effectBase + 67),
                        x - bodyWidth / 2 + offsetTable[car][effectLevel * 10 + wave * 3],
                        y - offsetTable[car][effectLevel * 10 + wave * 3 + 2], 24);
                graphics.drawImage(carSheet.getFrame(effectBase + 67),
                        x - bodyWidth / 2 + offsetTable[car][effectLevel * 10 + wave * 3 + 1],
                        y - offsetTable[car][effectLevel * 10 + wave * 3 + 2], 24);
            }
            return;
        }
        drawCarBody(graphics, car, x, y, frame, active, mirrored);
    }

    /**
     * Draws one car frame at anchor 33 around (x, y); the mirrored branch repeats the same
     * geometry through drawRegion with transform argument 2. Frames below 37 leave out their
     * bottom CarData.wheelCut[car][frame] rows. Car 4 is drawn whole, lifted 4 pixels (2 for
     * frames from 37), and moves down 1 pixel when active and tick % 4 is 2 or 3.
     */
    private static void drawCarBody(Graphics graphics, int car, int x, int y, int frame, boolean active,
                                    boolean mirrored) {
        if (!mirrored) {
            if (frame < 37) {
                if (car == 4) {
                    graphics.drawImage(carSprites[car].getFrame(frame), x,
                            y - 4 + (active && GameCanvas.tick % 4 > 1 ? 1 : 0), 33);
                } else {
                    TriangleDrawer.drawRegion(graphics, carSprites[car].getFrame(frame), 0, 0,
                            carSprites[car].lastFrame.getWidth(),
                            carSprites[car].lastFrame.getHeight() - CarData.wheelCut[car][frame], 0, x, y, 33);
                }
            } else if (car == 4) {
                graphics.drawImage(carSprites[car].getFrame(frame), x,
                        y - 2 + (active && GameCanvas.tick % 4 > 1 ? 1 : 0), 33);
            } else {
                graphics.drawImage(carSprites[car].getFrame(frame), x, y, 33);
            }
            // shaking: the upper part and the wheels are drawn separately
            if (active && GameCanvas.tick % 4 > 1 && car != 4 && frame < 37) {
                // On those shaking ticks the cropped upper part is drawn again, then the bottom
                // strip of wheelCut rows, both anchored at (x, y). For a 44-pixel frame with
                // wheelCut 6, the upper region is rows 0 to 37 and the strip is rows 38 to 43.
                TriangleDrawer.drawRegion(graphics, carSprites[car].getFrame(frame), 0, 0,
                        carSprites[car].lastFrame.getWidth(),
                        carSprites[car].lastFrame.getHeight() - CarData.wheelCut[car][frame], 0, x, y, 33);
                TriangleDrawer.drawRegion(graphics, carSprites[car].getFrame(frame), 0,
                        carSprites[car].lastFrame.getHeight() - CarData.wheelCut[car][frame],
                        carSprites[car].lastFrame.getWidth(), CarData.wheelCut[car][frame], 0, x, y, 33);
                return;
            }
        } else {
            if (frame < 37) {
                if (car == 4) {
                    TriangleDrawer.drawRegion(graphics, carSprites[car].getFrame(frame), 0, 0,
                            carSprites[car].lastFrame.getWidth(), carSprites[car].lastFrame.getHeight(), 2, x,
                            y - 4 + (active && GameCanvas.tick % 4 > 1 ? 1 : 0), 33);
                } else {
                    TriangleDrawer.drawRegion(graphics, carSprites[car].getFrame(frame), 0, 0,
                            carSprites[car].lastFrame.getWidth(),
                            carSprites[car].lastFrame.getHeight() - CarData.wheelCut[car][frame], 2, x, y, 33);
                }
            } else if (car == 4) {
                TriangleDrawer.drawRegion(graphics, carSprites[car].getFrame(frame), 0, 0,
                        carSprites[car].lastFrame.getWidth(), carSprites[car].lastFrame.getHeight(), 2, x,
                        y - 2 + (active && GameCanvas.tick % 4 > 1 ? 1 : 0), 33);
            } else {
                TriangleDrawer.drawRegion(graphics, carSprites[car].getFrame(frame), 0, 0,
                        carSprites[car].lastFrame.getWidth(), carSprites[car].lastFrame.getHeight(), 2, x, y, 33);
            }
            if (active && GameCanvas.tick % 4 > 1 && car != 4 && frame < 37) {
                TriangleDrawer.drawRegion(graphics, carSprites[car].getFrame(frame), 0, 0,
                        carSprites[car].lastFrame.getWidth(),
                        carSprites[car].lastFrame.getHeight() - CarData.wheelCut[car][frame], 2, x, y, 33);
                TriangleDrawer.drawRegion(graphics, carSprites[car].getFrame(frame), 0,
                        carSprites[car].lastFrame.getHeight() - CarData.wheelCut[car][frame],
                        carSprites[car].lastFrame.getWidth(), CarData.wheelCut[car][frame], 2, x, y, 33);
            }
        }
    }

    /**
     * Writes at least three digits, padded with zeros: 7 becomes 007 and 305 stays 305. For values
     * of 1000 or more, all leading digits go into the hundreds part, so 1234 still reads 1234.
     */
    public static void drawNumber(Graphics graphics, int value, int x, int y) {
        int hundreds = value / 100;
        int tens = value / 10 % 10;
        int ones = value % 100 % 10;
        TextDialog.drawOutlinedString(graphics, new StringBuffer().append("").append(hundreds).append(tens).append(ones).toString(),
                x, y, 36, 16775936, 352157);
    }

    // returns the digits of minutes, seconds and hundredths
    public static int[] splitTime(int millis) {
        // Negative input counts as 0, and minutes stop at 99 while seconds and hundredths still
        // come from the full value. 61700 gives 0, 1, 0, 1, 7, 0, and 6000000 gives 9, 9, 0, 0, 0,
        // 0.
        if (millis < 0) {
            millis = 0;
        }
        int[] digits = new int[6];
        int minutes;
        if ((minutes = millis / 1000 / 60) >= 99) {
            minutes = 99;
        }
        int seconds = millis / 1000 % 60;
        int hundredths = millis % 1000 / 10;
        digits[0] = minutes / 10;
        digits[1] = minutes % 10;
        digits[2] = seconds / 10;
        digits[3] = seconds % 10;
        digits[4] = hundredths / 10;
        digits[5] = hundredths % 10;
        return digits;
    }

    /**
     * Clears the pause and confirmation flags, releases and drops the race and the car sheet when
     * present, and resets cursor and elapsedTicks. With nothing loaded, only the flags and
     * counters change, since both releases are null-checked.
     */
    private static void releaseRace() {
        pauseMenuOpen = false;
        confirmMainMenu = false;
        confirmRetry = false;
        if (raceState != null) {
            raceState.release();
            raceState = null;
        }
        if (carSheet != null) {
            carSheet.release();
            carSheet = null;
        }
        cursor = 0;
        elapsedTicks = 0;
    }

    /**
     * Returns the index of the first threshold greater than value, or the number of thresholds
     * when there is none. With {10, 20, 30}: 5 gives 0, 20 gives 2 because 20 is not below 20, and
     * 35 gives 3. An empty array gives 0.
     */
    public static byte rankOf(int value, int[] thresholds) {
        byte rank = (byte) thresholds.length;
        for (byte index = 0; index < thresholds.length; index++) {
            if (value < thresholds[index]) {
                rank = index;
                break;
            }
        }
        return rank;
    }

    /**
     * Packs the 16 lap times of row 0 into a 64-byte buffer, four bytes each in track order,
     * advancing by the offset that writeInt returns. It stores the buffer as the "game" record,
     * which loading step 2 of screen 1 reads back in the same order.
     */
    private static void saveRecords() {
        byte[] data = new byte[64];
        int offset = 0;
        for (int track = 0; track < 16; track++) {
            offset = GameCanvas.writeInt(lapTimes[0][track], data, offset);
        }
        GameCanvas.saveRecord("game", data);
    }
}
