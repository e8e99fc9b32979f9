/*
 * Runs a MIDP menu front end as a small state machine held in the static field state. State 0 is a
 * splash with a growing dot band, 1 shows a centered loading image, 3 is a six-item main menu that
 * slides in, 5 is a family of submenus chosen by menuType, and -1 only waits for the action key to
 * open the options list. The host calls advanceFrame during start-up so fonts, images and layout
 * load in a fixed order, then updateInput once per tick with elapsed time and key code, then
 * paint. Choices reach the host through public and static fields such as chosenIndex,
 * startRequested, modeChoice, levelChoice and sideChoice.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {

    /**
     * Countdown for the loading-image state, lowered by the dt passed to updateInput; it is set to
     * 300 here and again whenever the splash hands over to state 1.
     */
    private int idleTimer;
    /**
     * Current screen: 0 splash, 1 loading image, 3 main menu, 5 submenu of kind menuType, -1
     * waiting for the action key. Any other value paints nothing but the labels and makes
     * updateInput return false. Static, so every instance shares it.
     */
    public static int state;
    private boolean keyUp;
    private boolean keyDown;
    private boolean keyLeft;
    private boolean keyRight;
    private boolean keyFire;
    public boolean keyAction;
    private boolean keyBack;
    /**
     * Submenu kind used in state 5: 0 wrapped prompt with two choices, 1 language names, 3 game
     * settings, 4 options listed by id, 5 and 6 scrolling text, 7 statistics, 8 framed popup.
     * resetCursor sets it to -1, so it is -1 in every state but 5.
     */
    public int menuType;
    /**
     * Label for the left soft key, or the right one when Assets.softKeysSwapped is set;
     * paintHeader also draws it in the footer. setState clears it.
     */
    public String text;
    /**
     * Label for the other soft key. In state 5 a non-null value is what lets Back leave the
     * submenu.
     */
    private String backLabel;
    public Assets assets;
    /**
     * Images read from the "/im" resource in stream order and addressed by index, for example 2
     * the cursor strip, 5 the frame tiles, 12 to 17 the bar pieces and 21 to 23 parts of the menu
     * backdrop.
     */
    private Image[] images;
    private int topOffset;
    private int sideWidth;
    private int wideWidth;
    /**
     * Main-menu slide counter: setupMainMenu sets 15, each state-3 tick lowers it to a floor of 0,
     * and paintScene turns it into the text's horizontal offset.
     */
    private int delay;
    /**
     * Submenu reveal counter: setupMenu sets 0 (15 for the language list) and each state-5 tick
     * raises it to at most 15 for types 0 and 4 to 7. Most submenu text is painted only once it
     * reaches 15.
     */
    private int revealProgress;
    /**
     * Tick counted in states 3 and 5; it steps the sprite every second tick and the six-frame
     * cursor every third tick.
     */
    private int tick;
    /**
     * iconY through contentLeft, like sideWidth, wideWidth and topOffset, are set by
     * computeMetrics from the screen size, images[0] and rowHeight, so they stay zero until that
     * start-up step runs.
     */
    private int iconY;
    private int centerX;
    private int contentY;
    private int contentX;
    private int maxOffset;
    private int contentLeft;
    /**
     * Side of one square cursor frame, taken from images[2]'s height; the frames sit side by side
     * in that image.
     */
    private int cursorSize;
    private int spriteFrame;
    /**
     * Source rectangles as x, y, width, height inside images[22], one per sprite frame; paintScene
     * draws the one at spriteFrame (0 to 7) centered at halfWidth, contentY.
     */
    private final int[][] spriteRects = {
        {0, 0, 43, 33},
        {43, 0, 34, 33},
        {77, 0, 32, 30},
        {109, 0, 34, 33},
        {0, 33, 43, 33},
        {43, 34, 34, 32},
        {77, 30, 32, 27},
        {109, 34, 34, 32}
    };
    /**
     * Highlighted row: 0 to 5 on the main menu, an index into items or itemIds in submenus, and 0
     * or 1 in the type-0 prompt.
     */
    private int selectedIndex;
    /**
     * Row count set by setupMenu; for type 0 it is the wrapped lines plus two, and for types 5 and
     * 6 it bounds scrollOffset.
     */
    public int itemCount;
    /**
     * y of the first popup row, chosen so visibleCount rows are centered on Assets.halfHeight.
     */
    private int listStartY;
    /**
     * Rows shown at once in types 5, 6 and 8: maxVisibleItems, or itemCount when the text is
     * shorter.
     */
    private int visibleCount;
    private int rowHeight;
    /**
     * Controls the scroll arrows in paintList; setupMenu sets it false when the text has fewer
     * lines than fit, and always for type 8.
     */
    private boolean scrollable;
    /**
     * First shown line of a scrolling list, kept within 0 and itemCount - visibleCount by
     * updateInput.
     */
    private int scrollOffset;
    public int maxVisibleItems;
    /**
     * -1 or 1 after an up/left or down/right move; paintList nudges one arrow 2 pixels for a
     * single frame and then sets it back to 0.
     */
    private int scrollDirection;
    /**
     * Number of updateInput calls; it paces the scroll-arrow blink (every 5 calls) and the header
     * player icon (every call).
     */
    private long elapsedTicks;
    /**
     * Set by computeLayout and cleared by paintHeader once it has drawn the bottom bar, so that
     * bar and its text are drawn once per layout pass.
     */
    public static boolean menuReady;
    private String[] items;
    /**
     * menuTexts indices for the options list; updateInput also uses each id as the action code of
     * its row.
     */
    private int[] itemIds;
    /**
     * y of the splash dot band, 75% of the screen height.
     */
    public int bandY;
    public int leftMargin;
    public int footerY;
    /**
     * Tiles needed to fill the top and bottom bars between their end caps, rounded up.
     */
    public static int numberOfUpTiles;
    public static int numberOfDownTiles;
    public String leftLabel;
    public String rightLabel;
    private int topCapWidth;
    private int bottomCapWidth;
    private int topTileWidth;
    private int bottomTileWidth;
    /**
     * Starts at -1; with modeChoice 0, paintHeader uses 0 or 1 to pick which side shows
     * images[19], and any other value draws neither marker.
     */
    public int centerIndex;
    /**
     * Settings cycled in the type-3 menu: modeChoice 0 to 1, levelChoice 0 to 2, sideChoice 0 to
     * 1. Static, so they outlive any one instance.
     */
    public static int modeChoice;
    public static int levelChoice;
    public static int sideChoice;
    /**
     * Set when choice 0 of the type-0 prompt is confirmed; the constructor clears it.
     */
    public static boolean startRequested;
    public static boolean exitRequested;
    /**
     * Start-up step counter advanced by advanceFrame; state 0 ends once it exceeds frameLimit, and
     * paintSplash widens the dot band as it nears frameLimit + 1.
     */
    public int frame;
    public int frameLimit;
    /**
     * Outer size of the type-8 frame drawn by drawFrame.
     */
    private int popupWidth;
    private int popupHeight;

    /**
     * Creates Assets and enters the splash state; images and layout stay unloaded until
     * advanceFrame reaches those steps.
     */
    public MenuScreen(int width, int height) {
        idleTimer = 300;
        text = null;
        backLabel = null;
        assets = new Assets();
        resetCursor();
        setState(0);
        frame = 0;
        frameLimit = 0;
        // The chained assignment zeroes all three fields.
        elapsedTicks = scrollDirection = tick = 0;
        centerIndex = -1;
        startRequested = false;
    }

    /**
     * Each image is stored as a signed 16-bit big-endian length followed by that many bytes of
     * encoded image data. Any exception ends the loop without a report, and slots after the
     * failing read stay null.
     */
    public final void loadImages() {
        InputStream inputStream = getClass().getResourceAsStream("/im");
        try {
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            int imageCount = 24;
            images = new Image[imageCount];

            for (int i = 0; i < imageCount; ++i) {
                short length = dataInputStream.readShort();
                byte[] data = new byte[length];
                dataInputStream.readFully(data);
                images[i] = Image.createImage(data, 0, length);
            }
        } catch (Exception rte) {
        }

        // Runs after the first try in every case, since that try catches every exception.
        try {
            inputStream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Drops the slot and requests a collection; the slot reads null afterwards, so only images
     * that are no longer painted are released, as images[1] is when state 1 ends.
     */
    public final void releaseImage(int index) {
        images[index] = null;
        System.gc();
    }

    /**
     * Requests a garbage collection.
     */
    public final void collectMemory(Image image) {
        System.gc();
    }

    /**
     * Loads the images, then sets cursorSize and rowHeight before computeLayout. rowHeight is font
     * 2's line height plus 3, or just the line height on screens under 200 pixels tall, so a line
     * height of 14 gives 17 or 14.
     */
    public final void initLayout() {
        loadImages();
        cursorSize = images[2].getHeight();
        rowHeight = Assets.lineHeight(2) + 3;

        if (Assets.screenHeight < 200) {
            rowHeight -= 3;
        }

        computeLayout();
    }

    /**
     * One start-up step per call: frame 2 loads the font, 4 the header, 6 the images and bar
     * layout, 8 the metrics; other values only count. The order matters, since computeMetrics
     * reads rowHeight and images[0], which initLayout sets.
     */
    public final void advanceFrame() {
        if (frame != 2) {
            if (frame != 4) {
                if (frame != 6) {
                    if (frame == 8) {
                        computeMetrics();
                    }
                } else {
                    initLayout();
                }
            } else {
                assets.loadHeader();
            }
        } else {
            assets.loadFont();
        }

        ++frame;
    }

    public final void setState(int state) {
        // Leaving the options list (state 5, type 4) plays the menu sound unless Assets.muted is
        // set, and in that case clears muted so that only this one switch is silent. The check
        // must come before resetCursor, which sets menuType to -1.
        if (MenuScreen.state == 5 && menuType == 4) {
            if (!Assets.muted) {
                applySound();
            } else {
                Assets.muted = false;
            }
        }

        resetCursor();

        MenuScreen.state = state;
        // Clearing the action and Back flags keeps the rest of the current updateInput call from
        // acting on the same key after the switch.
        text = backLabel = null;
        keyAction = keyBack = false;

        switch (MenuScreen.state) {
            case 0:
                return;
            case 1:
                return;
            case 2:
            case 4:
            case 6:
            default:
                return;
            case 3:
                setupMainMenu();
                return;
            case 5:
                return;
            // State -1 sets its own left label and reruns computeLayout, which also sets menuReady
            // so paintHeader redraws the bottom bar.
            case -1:
                text = Assets.menuTexts[43];
                applySound();
                menuType = -1;
                computeLayout();
        }
    }

    /**
     * The six labels are menuTexts[0] to [5], so row i lines up with textCounts[i], which
     * paintMenuItems uses to place the cursor. delay 15 starts the slide-in.
     */
    private void setupMainMenu() {
        text = Assets.menuTexts[20];
        applySound();

        itemCount = 6;
        items = new String[itemCount];
        items[0] = Assets.menuTexts[0];
        items[1] = Assets.menuTexts[1];
        items[2] = Assets.menuTexts[2];
        items[3] = Assets.menuTexts[3];
        items[4] = Assets.menuTexts[4];
        items[5] = Assets.menuTexts[5];
        delay = 15;
        Assets.loaded = false;
    }

    public final int getState() {
        return state;
    }

    /**
     * A flag is true only for the single call that sees its code. Keypad 2, 5, 8, 4 and 6 act as
     * up, fire, down, left and right alongside the codes in Assets.keyCodes.
     */
    public final void readKeys(int keyCode) {
        keyBack = keyAction = keyFire = keyRight = keyLeft = keyDown = keyUp = false;

        if (keyCode == Assets.keyCodes[7] || keyCode == Canvas.KEY_NUM2) {
            keyUp = true;
        }

        if (keyCode == Assets.keyCodes[3] || keyCode == Canvas.KEY_NUM5) {
            keyFire = true;
        }

        if (keyCode == Assets.keyCodes[8] || keyCode == Canvas.KEY_NUM8) {
            keyDown = true;
        }

        if (keyCode == Assets.keyCodes[9] || keyCode == Canvas.KEY_NUM4) {
            keyLeft = true;
        }

        if (keyCode == Assets.keyCodes[10] || keyCode == Canvas.KEY_NUM6) {
            keyRight = true;
        }

        if (keyCode == Assets.keyCodes[11]) {
            keyAction = true;
        }

        if (keyCode == Assets.keyCodes[12]) {
            keyBack = true;
        }
    }

    /**
     * A chosenIndex of -1 means no item has been chosen; updateInput sets it to the chosen index.
     */
    public final void resetCursor() {
        selectedIndex = 0;
        chosenIndex = -1;
        scrollOffset = 0;
        itemCount = 0;
        scrollable = true;
        spriteFrame = 0;
        menuType = -1;
    }

    public final void paintLabels(Graphics g) {
        // With Assets.softKeysSwapped set, the two soft labels swap corners.
        if (Assets.softKeysSwapped) {
            leftLabel = backLabel;
            rightLabel = text;
        } else {
            leftLabel = text;
            rightLabel = backLabel;
        }

        // While Assets.loaded is set, labels are drawn only for types 0, 4 and 5. Outside state 5
        // menuType is -1, so in a loaded game this also hides them in states 3 and -1.
        if (Assets.loaded && menuType != 4 && menuType != 5 && menuType != 0) {
            return;
        }

        if (leftLabel != null) {
            // The anchor values 36 and 40 equal Graphics BOTTOM|LEFT and BOTTOM|RIGHT.
            Assets.drawText(g, 2, leftLabel, 0, Assets.screenHeight, 36);
        }

        if (rightLabel != null) {
            Assets.drawText(g, 2, rightLabel, Assets.screenWidth, Assets.screenHeight, 40);
        }
    }
    /**
     * Set by updateInput to main-menu rows 0, 1, 3 and 5, to 0 when the type-0 prompt or settings
     * row 0 is confirmed, and to the row in other submenu types; -1 means nothing is pending.
     */
    public int chosenIndex;

    /**
     * Advances the current state by one tick and applies keyCode. It returns true for states 0, 1
     * and 3, and for 5 unless Back is pressed with no back label. State -1 and any other state
     * return false.
     */
    public final boolean updateInput(int dt, int keyCode) {
        ++elapsedTicks;

        switch (state) {
            case -1:
                readKeys(keyCode);
                // The action key opens the options list; setState(-1) has already set text to
                // menuTexts[43].
                if (keyAction && text != null) {
                    switchMenu(4, "", true);
                }
                return false;

            case 0:
                // The splash waits until advanceFrame has counted past frameLimit. It then either
                // opens the language list or moves to the loading image, with idleTimer reloaded.
                if (frame > frameLimit) {
                    if (Assets.autoLanguage) {
                        switchMenu(1, "", true);
                    } else {
                        collectMemory(Assets.logo);

                        setState(1);
                        idleTimer = 300;
                    }
                }
                return true;

            case 1:
                // With dt of 50, 300 falls to -50 on the seventh call, since 0 is not below zero.
                idleTimer -= dt;

                if (idleTimer < 0) {
                    releaseImage(1);
                    setState(3);
                }
                return true;

            case 2:
            default:
                return false;

            case 3:
                readKeys(keyCode);
                ++tick;

                --delay;
                if (delay < 0) {
                    delay = 0;
                }

                // spriteFrame steps on even ticks through the eight rectangles in spriteRects, so
                // a full cycle takes 16 ticks.
                if (tick % 2 == 0 && ++spriteFrame > 7) {
                    spriteFrame = 0;
                }

                // Selection wraps over the six rows: up from 0 goes to 5, and down from 5 goes to
                // 0.
                if (keyUp && --selectedIndex < 0) {
                    selectedIndex = 5;
                }

                if (keyDown && ++selectedIndex >= 6) {
                    selectedIndex = 0;
                }

                // Items 4 and 2 open the scrolling text (type 6) and the statistics page (type 7).
                // Any other item is reported to the caller through chosenIndex.
                if (keyFire || keyAction) {
                    switch (selectedIndex) {
                        case 4:
                            switchMenu(6, "", true);
                            break;
                        case 2:
                            switchMenu(7, "", true);
                            break;
                        default:
                            chosenIndex = selectedIndex;
                            break;
                    }
                }
                return true;

            case 5:
                readKeys(keyCode);
                ++tick;
                if (tick % 2 == 0) {
                    if (++spriteFrame > 7) {
                        spriteFrame = 0;
                    }
                }

                // Types 3 and 8 never advance here, so type 3's backdrop stays unshifted and type
                // 8 does not use the counter.
                if ((menuType == 5 || menuType == 0 || menuType == 4 || menuType == 6 || menuType == 7) && ++revealProgress > 15) {
                    revealProgress = 15;
                }

                // Left and right drive types 0, 7, 8 and any type not named here. Type 0 flips
                // between its two choices and the others wrap over items.
                if (menuType != 3 && menuType != 1 && menuType != 4 && menuType != 5 && menuType != 6) {
                    if (keyLeft) {
                        if (menuType == 0) {
                            selectedIndex = 1 - selectedIndex;
                        } else {
                            scrollDirection = -1;
                            if (--selectedIndex < 0) {
                                selectedIndex = items.length - 1;
                            }
                        }
                    }

                    if (keyRight) {
                        if (menuType == 0) {
                            selectedIndex = 1 - selectedIndex;
                        } else {
                            scrollDirection = 1;
                            if (++selectedIndex > items.length - 1) {
                                selectedIndex = 0;
                            }
                        }
                    }
                } else {
                    if (keyUp) {
                        scrollDirection = -1;

                        // Scrolling lists move the window rather than the selection: with
                        // itemCount 20 and visibleCount 6, scrollOffset stays within 0 to 14.
                        if (menuType == 5 || menuType == 6) {
                            --scrollOffset;
                            if (scrollOffset < 0) {
                                scrollOffset = 0;
                            }
                        } else {
                            // In types 4 and 3 the left label follows the selection: menuTexts[47]
                            // on the sound row (id 17) or on any settings row after the first,
                            // otherwise menuTexts[20].
                            if (menuType == 4 || menuType == 3) {
                                --selectedIndex;
                                if (menuType == 4) {
                                    if (selectedIndex < 0) {
                                        selectedIndex = itemIds.length - 1;
                                    }
                                    if (itemIds[selectedIndex] == 17) {
                                        text = Assets.menuTexts[47];
                                    } else {
                                        text = Assets.menuTexts[20];
                                    }
                                }
                                if (menuType == 3) {
                                    if (selectedIndex < 0) {
                                        selectedIndex = items.length - 1;
                                    }
                                    // Reference comparison; it matches because setupMenu stored
                                    // the same menuTexts[0] object in items[0].
                                    if (items[selectedIndex] == Assets.menuTexts[0]) {
                                        text = Assets.menuTexts[20];
                                    } else {
                                        text = Assets.menuTexts[47];
                                    }
                                }
                            } else if (--selectedIndex < 0) {
                                selectedIndex = items.length - 1;
                            }
                        }
                    }

                    if (keyDown) {
                        scrollDirection = 1;

                        if (menuType == 5 || menuType == 6) {
                            ++scrollOffset;
                            if (scrollOffset > itemCount - visibleCount) {
                                scrollOffset = itemCount - visibleCount;
                            }
                        } else {
                            ++selectedIndex;
                            if (menuType == 4) {
                                if (selectedIndex > itemIds.length - 1) {
                                    selectedIndex = 0;
                                }
                                if (itemIds[selectedIndex] == 17) {
                                    text = Assets.menuTexts[47];
                                } else {
                                    text = Assets.menuTexts[20];
                                }
                            } else if (menuType == 3) {
                                if (selectedIndex > items.length - 1) {
                                    selectedIndex = 0;
                                }
                                if (items[selectedIndex] == Assets.menuTexts[0]) {
                                    text = Assets.menuTexts[20];
                                } else {
                                    text = Assets.menuTexts[47];
                                }
                            } else if (selectedIndex > items.length - 1) {
                                selectedIndex = 0;
                            }
                        }
                    }

                    // While modeChoice is 1, only rows 0 and 1 are shown, so the selection is kept
                    // within them.
                    if (menuType == 3 && modeChoice == 1 && selectedIndex > 1) {
                        selectedIndex = 0;
                    }
                }

                if (keyFire || keyAction) {
                    switch (menuType) {
                        case 0:
                            // Choice 0 sets startRequested and reports chosenIndex 0; choice 1
                            // drops to state -1.
                            if (selectedIndex == 0) {
                                startRequested = true;
                                chosenIndex = selectedIndex;
                            }

                            if (selectedIndex == 1) {
                                setState(-1);
                            }
                            break;
                        case 3:
                            if (selectedIndex == 0) {
                                chosenIndex = 0;
                            }
                            if (selectedIndex == 1) {
                                // The ranges here must match paintList, which shows menuTexts[6 +
                                // modeChoice], [8 + levelChoice] and [11 + sideChoice].
                                ++modeChoice;
                                if (modeChoice > 1) {
                                    modeChoice = 0;
                                }
                            }
                            if (selectedIndex == 2) {
                                ++levelChoice;
                                if (levelChoice > 2) {
                                    levelChoice = 0;
                                }
                            }
                            if (selectedIndex == 3) {
                                ++sideChoice;
                                if (sideChoice > 1) {
                                    sideChoice = 0;
                                }
                            }
                            break;
                        case 4:
                            // Handle all menu items
                            if (itemIds[selectedIndex] == 16) {
                                if (Assets.loaded) {
                                    setState(-1);
                                } else {
                                    setState(3);
                                }
                            }
                            if (itemIds[selectedIndex] == 17) {
                                // Cycle the sound mode kept in the two low bits of the flags
                                int soundMode = Assets.soundFlags & 3;
                                if (++soundMode > 3) {
                                    soundMode = 0;
                                }
                                // Only the two low bits change. For soundFlags 11 (binary 1011),
                                // mode 3 steps to 4, wraps to 0, and (11 & -4) | 0 gives 8.
                                Assets.soundFlags = (byte) ((Assets.soundFlags & -4) | (soundMode & 3));

                                Assets.stopSound();
                                // Outside a loaded game a non-zero mode starts sound 0 again after
                                // the stop.
                                if (!Assets.loaded) {
                                    if (soundMode != 0) {
                                        Assets.playSound(0);
                                    }
                                }
                            }
                            // Id 26 opens a type-0 prompt with menuTexts[27], id 3 the type-5 text
                            // list, and id 19 the language list.
                            if (itemIds[selectedIndex] == 26) {
                                setupMenu(0, Assets.menuTexts[27]);
                            }
                            if (itemIds[selectedIndex] == 3) {
                                setupMenu(5, "");
                            }

                            if (itemIds[selectedIndex] == 19) {
                                setupMenu(1, "");
                            }
                            break;
                        default:
                            chosenIndex = selectedIndex;
                            break;
                    }
                }

                // Back only acts when a right-side label is set. With backLabel null, the method
                // returns false and leaves the menu as it is.
                if (keyBack) {
                    if (backLabel == null) {
                        return false;
                    }

                    // Back returns to state -1 while Assets.loaded is set, otherwise to the main
                    // menu.
                    if (Assets.loaded) {
                        setState(-1);
                    } else {
                        setState(3);
                    }
                }
                return true;
        }
    }

    public final boolean isActiveState() {
        return state == 0 || state == 1 || state == 3 || state == 5;
    }

    public final void paint(Graphics g) {
        switch (state) {
            case 0:
                fillBackground(g, 255, 255, 255);
                paintSplash(g);
                break;

            case 1:
                fillBackground(g, 255, 255, 255);
                paintLoading(g);
                break;

            case 3:
                paintMenuItems(g);
                break;

            case 5:
                paintList(g);
                break;

            default:
        }

        // Labels are drawn last in every state so they sit above the content, including state -1,
        // which draws nothing else here.
        paintLabels(g);
    }

    /**
     * Plays sound 1 in a loaded game and sound 0 otherwise.
     */
    public final void applySound() {
        if (Assets.loaded) {
            Assets.playSound(1);
        } else {
            Assets.playSound(0);
        }
    }

    /**
     * Forwards to setupMenu with the same type and label.
     */
    public final void switchMenu(int menuType, String label, boolean param2) {

        setupMenu(menuType, label);

    }

    /**
     * Enters state 5 with the given submenu type, filling items or itemIds, itemCount,
     * visibleCount, labels and popup size. label is read only by types 0 and 8. An unknown type
     * falls back to state -1, and the closing lines still set popupWidth and listStartY.
     */
    public final void setupMenu(int menuType, String label) {
        // Default popup width; types 1 and 8 may widen it before popupWidth takes it.
        int halfWidth = Assets.halfWidth;
        // setState resets menuType, text and backLabel, so it must run before this method
        // assigns any of them; the assignment below restores the requested type.
        setState(5);
        this.menuType = menuType;
        this.revealProgress = 0;
        switch (menuType) {
            case 0:
                // The label is wrapped to the width right of the side column, less a 16-pixel
                // margin. The two extra rows are the gap and the choice row that paintList draws
                // under the text.
                this.items = Assets.wrapText(label, Assets.screenWidth - this.sideWidth - 16, 2);
                this.itemCount = this.items.length + 2;
                this.popupHeight = this.rowHeight * (this.itemCount + 1);
                this.text = Assets.menuTexts[20];
                break;
            case 1:
                halfWidth = this.wideWidth;
                this.itemCount = Assets.languageCount;
                this.items = new String[this.itemCount];
                // Loading each language's texts in turn reads its menuTexts[13] as that language's
                // name. The saved index is restored and the texts reloaded before menuTexts[20] is
                // read, so the label is in the current language.
                int languageIndex = Assets.languageIndex;
                for (int index = 0; index < this.items.length; ++index) {
                    Assets.languageIndex = index;
                    assets.loadTexts();
                    this.items[index] = Assets.menuTexts[13];
                }
                Assets.languageIndex = languageIndex;
                assets.loadTexts();
                this.text = Assets.menuTexts[20];
                this.popupHeight = this.rowHeight * (this.itemCount + 1);
                // The language list skips the reveal and is painted at once.
                this.revealProgress = 15;
                break;
            case 3:
                this.itemCount = 4;
                this.items = new String[this.itemCount];
                this.items[0] = Assets.menuTexts[0];
                this.items[1] = Assets.menuTexts[37];
                this.items[2] = Assets.menuTexts[36];
                this.items[3] = Assets.menuTexts[38];
                this.selectedIndex = 0;
                // With selectedIndex 0 this always picks menuTexts[20].
                if (this.items[this.selectedIndex] == Assets.menuTexts[0]) {
                    this.text = Assets.menuTexts[20];
                } else {
                    this.text = Assets.menuTexts[47];
                }
                this.backLabel = Assets.menuTexts[39];
                break;
            case 4:
                // 5 or 3, minus one, gives 4 ids when Assets.loaded is set and 2 otherwise,
                // matching the entries written below; itemCount is then read back from the array.
                if (Assets.loaded) {
                    this.itemCount = 5;
                } else {
                    this.itemCount = 3;
                }
                this.itemCount -= 1;
                this.itemIds = new int[this.itemCount];
                int buttonIndex = 0;
                if (Assets.loaded) {
                    this.itemIds[buttonIndex++] = 16;
                    this.itemIds[buttonIndex++] = 17;
                    this.itemIds[buttonIndex++] = 3;
                    this.itemIds[buttonIndex++] = 26;
                } else {
                    this.itemIds[buttonIndex++] = 17;
                    this.itemIds[buttonIndex++] = 19;
                }
                this.itemCount = this.itemIds.length;
                this.popupHeight = this.rowHeight * (this.itemCount + 1);
                this.selectedIndex = 0;
                // When not loaded the first id is 17, so the list opens with menuTexts[47] as the
                // label.
                if (this.itemIds[this.selectedIndex] == 17) {
                    this.text = Assets.menuTexts[47];
                } else {
                    this.text = Assets.menuTexts[20];
                }
                // A back label only outside a loaded game; in a game, Back here returns false and
                // the list stays open.
                if (!Assets.loaded) {
                    this.backLabel = Assets.menuTexts[39];
                }
                if (Assets.loaded) {
                    Assets.stopSound();
                }
                break;
            case 5:
                // With maxVisibleItems 6, a 20-line text shows 6 lines and scrolls, while a 4-line
                // text shows 4 and does not. This type's popup height uses visibleCount + 2, where
                // type 6 uses itemCount + 1.
                this.items = Assets.wrapTextGroups(Assets.textGroups, Assets.screenWidth - this.sideWidth - 16, 2);
                this.itemCount = this.items.length;
                this.visibleCount = this.maxVisibleItems;
                if (this.itemCount < this.visibleCount) {
                    this.visibleCount = this.itemCount;
                    this.scrollable = false;
                } else {
                    this.scrollable = true;
                }
                this.backLabel = Assets.menuTexts[39];
                this.popupHeight = this.rowHeight * (this.visibleCount + 2);
                break;
            case 6:
                // The extra groups are followed by one last line joining menuTexts[42] with the
                // MIDlet-Version application property.
                this.items = Assets.appendString(Assets.wrapTextGroups(Assets.extraGroups, Assets.screenWidth - this.sideWidth - 16, 2), Assets.menuTexts[42] + ": " + GMIDlet.instance.getAppProperty("MIDlet-Version"));

                this.itemCount = this.items.length;
                this.visibleCount = this.maxVisibleItems;
                if (this.itemCount < this.visibleCount) {
                    this.visibleCount = this.itemCount;
                    this.scrollable = false;
                } else {
                    this.scrollable = true;
                }
                this.backLabel = Assets.menuTexts[39];
                this.popupHeight = this.rowHeight * (this.itemCount + 1);
                break;
            case 7:
                // The statistics rows are fixed in paintList, so only the count and back label are
                // set.
                this.itemCount = 6;
                this.backLabel = Assets.menuTexts[39];
                this.popupHeight = this.rowHeight * (this.itemCount + 1);
                break;
            case 8:
                // A label too wide for one line at the default width widens the popup to three
                // quarters of the screen; on a 176-pixel screen that is 176 - 44 = 132.
                if (Assets.stringWidth(2, label) > halfWidth - 16) {
                    halfWidth = Assets.screenWidth - (Assets.screenWidth >> 2);
                }
                this.items = Assets.wrapText(label, halfWidth - 16, 2);
                this.itemCount = this.items.length;
                this.visibleCount = this.itemCount;
                // The extra 16 pixels leave room for drawFrame's 8-pixel top and bottom edges.
                this.popupHeight = this.rowHeight * this.itemCount + 16;
                this.scrollable = false;
                break;
            default:
                setState(-1);
                break;
        }
        this.popupWidth = halfWidth;
        // Centers the rows on halfHeight: with halfHeight 104, visibleCount 3 and rowHeight 15 the
        // first row is at 104 - 15 = 89, giving rows at 89, 104 and 119.
        this.listStartY = Assets.halfHeight - (this.visibleCount - 1) * this.rowHeight / 2;
    }

    /**
     * Restores the previous color so callers keep their own.
     */
    private void fillBackground(Graphics g, int r, int g2, int b) {
        int color = g.getColor();
        g.setColor(r, g2, b);
        g.fillRect(0, 0, Assets.screenWidth, Assets.screenHeight);
        g.setColor(color);
    }

    public final void paintSplash(Graphics g) {
        fillBackground(g, 255, 255, 255);
        paintScanlines(g);

        // The logo is loaded on first paint and kept in Assets.logo; a failed load prints the
        // stack trace and is tried again on the next paint.
        if (Assets.logo == null) {
            try {
                Assets.logo = Image.createImage("/logo.png");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        int posX = Assets.screenWidth >> 1;
        int posY = Assets.screenHeight >> 1;
        // Anchor 3 is HCENTER|VCENTER, centering the logo.
        g.drawImage(Assets.logo, posX, posY, 3);

        for (int row = 0; row < 4; ++row) {
            // The band grows as frame nears frameLimit + 1. With screenWidth 240 and frameLimit
            // 10, frame 9 divides by 3 and draws dots from 12 to 66, while frame 11 divides by 1
            // and reaches 225. The color is the same RGB value as paintScanlines' 255, 128, 64.
            for (int x = 12; x < Assets.screenWidth / (frameLimit + 2 - frame) - 12; x += 3) {
                g.setColor(16744512);
                g.fillRect(x, bandY + row * 3, 1, 1);
            }
        }
    }

    /**
     * Draws images[1] centered; that image is released when state 1 ends.
     */
    public final void paintLoading(Graphics g) {
        g.drawImage(images[1], Assets.screenWidth >> 1, Assets.screenHeight >> 1, 3);
    }

    /**
     * Draws the shared backdrop and returns how far content should shift right. clip runs 0 to 15:
     * in state 3 it is delay counting down, so with maxOffset 120 the shift goes 120, 80, 40 and 0
     * as delay passes 15, 10, 5 and 0. In state 5 it is revealProgress counting up, so the icon
     * moves left as the submenu opens. Other states draw nothing and return 0.
     */
    private int paintScene(Graphics g, int clip) {
        int sideOffset = 0;
        int progressX = 0;

        if (state == 3) {
            // progressX is where the white line starts, sliding from the right edge back to 0 as
            // clip falls.
            sideOffset = this.maxOffset * clip / 15;
            progressX = Assets.screenWidth * clip / 15;
        } else if (state == 5) {
            progressX = Assets.screenWidth * clip / 15;
            switch (menuType) {
                case 0:
                case 1:
                case 4:
                case 5:
                case 6:
                case 7:
                    sideOffset = (this.maxOffset - this.sideWidth) * clip / 15;
                    break;
                case 3:
                    sideOffset = this.maxOffset * clip / 15;
            }
        } else {
            return 0;
        }

        g.setColor(0, 0, 0);
        g.fillRect(0, 0, Assets.screenWidth, Assets.screenHeight);
        g.drawImage(images[0], Assets.halfWidth, this.topOffset, 17);

        int progressY = Assets.screenHeight - Assets.lineHeight(2);
        progressY -= 2;
        g.setColor(255, 255, 255);
        g.drawLine(progressX, progressY, Assets.screenWidth, progressY);
        // Anchor 24 is TOP|RIGHT, so the icon's right edge is at centerX minus the shift.
        g.drawImage(images[21], centerX - sideOffset, iconY, 24);

        // Painted after the icon so this black strip hides any part of it below the line; swapping
        // the order would show that overhang.
        g.setColor(0, 0, 0);
        g.fillRect(0, progressY + 1, Assets.screenWidth, Assets.screenHeight - (progressY + 1));
        int[] rect = this.spriteRects[this.spriteFrame];
        Assets.drawRegion(g, images[22], rect[0], rect[1], rect[2], rect[3], 0, Assets.halfWidth, this.contentY, 3);

        // The shadow appears only on the main menu and the settings list, and only once the slide
        // has finished; its y is clamped to the line.
        if ((state == 3 || state == 5 && menuType == 3) && sideOffset == 0) {
            int shadowY = iconY + images[21].getHeight();
            if (shadowY > progressY) {
                shadowY = progressY;
            }
            g.drawImage(images[23], centerX - 1, shadowY, 40);
        }
        return sideOffset;
    }

    /**
     * Rows start 40 pixels below contentY and are 20 apart, all shifted right by the current slide
     * offset.
     */
    public final void paintMenuItems(Graphics g) {
        int itemX = this.contentLeft;
        int sideOffset = paintScene(g, this.delay);
        int itemY = this.contentY + 20;
        itemY += 20;

        for (int i = 0; i < 6; ++i) {
            if (i == this.selectedIndex) {
                Assets.drawText(g, 1, items[i], itemX + sideOffset, itemY, 1);
                if (sideOffset == 0) {
                    int cursorFrame = this.tick % 18;
                    cursorFrame /= 3;
                    int spriteX = this.cursorSize * cursorFrame;
                    // The cursor is centered half a text width plus half a cursor left of the
                    // row's center, so a 60-pixel label with a 12-pixel cursor puts it 37 pixels
                    // left of itemX. The shift binds looser than the addition, so the sum is
                    // halved. tick % 18 / 3 picks one of six frames.
                    Assets.drawRegion(g, images[2], spriteX, 0, this.cursorSize, this.cursorSize, 0, itemX - 1 - (Assets.textCounts[i] + this.cursorSize >> 1), itemY + Assets.lineHeight(0) - 11, 3);
                }
            } else {
                Assets.drawText(g, 0, items[i], itemX + sideOffset, itemY, 1);
            }

            itemY += 20;
        }
    }

    /**
     * Seven dotted rows in the top 14 pixels, mirrored up from the bottom edge, with a dot on
     * every second pixel.
     */
    public final void paintScanlines(Graphics g) {
        g.setColor(255, 128, 64);

        for (int y = 0; y < 14; y += 2) {
            for (int x = 0; x < Assets.screenWidth; x += 2) {
                g.fillRect(x, y, 1, 1);
                g.fillRect(x, Assets.screenHeight - y, 1, 1);
            }
        }
    }

    /**
     * The tile counts are a ceiling division of the gap between the caps. A 176-pixel screen with
     * two 40-pixel caps leaves 96, and 10-pixel tiles need 9 with 6 over, so 10 tiles. The right
     * cap is drawn after the tiles and covers the overhang.
     */
    public final void computeLayout() {
        this.leftMargin = Assets.screenWidth * 1 / 10;
        this.footerY = Assets.screenHeight - (images[12].getHeight() >> 1);
        int gap = Assets.screenWidth - images[15].getWidth() - images[16].getWidth();
        this.topTileWidth = images[17].getWidth();
        numberOfUpTiles = gap / this.topTileWidth;
        if (gap % this.topTileWidth != 0) {
            ++numberOfUpTiles;
        }

        this.topCapWidth = images[15].getWidth();
        gap = Assets.screenWidth - images[12].getWidth() - images[13].getWidth();
        this.bottomTileWidth = images[14].getWidth();
        numberOfDownTiles = gap / this.bottomTileWidth;
        if (gap % this.bottomTileWidth != 0) {
            ++numberOfDownTiles;
        }

        this.bottomCapWidth = images[12].getWidth();
        menuReady = true;
    }

    public final int getTopBarHeight() {
        return images[15].getHeight();
    }

    public final int getBottomBarHeight() {
        return images[12].getHeight();
    }

    /**
     * Draws the bottom bar once per layout pass and the top bar, two-digit scores, player icon and
     * side markers on every call.
     */
    public final void paintHeader(Graphics g, int score1, int score2, int player) {
        if (menuReady) {
            int y = Assets.screenHeight - getBottomBarHeight();
            g.drawImage(images[12], 0, y, 20);

            for (int x = 0; x < numberOfDownTiles; ++x) {
                g.drawImage(images[14], this.bottomCapWidth + x * this.bottomTileWidth, y, 20);
            }

            g.drawImage(images[13], Assets.screenWidth, y, 24);
            // With Assets.softKeysSwapped the footer image and text move to the right side;
            // anchors 40 and 33 are BOTTOM|RIGHT and BOTTOM|HCENTER.
            if (Assets.softKeysSwapped) {
                g.drawImage(images[20], Assets.screenWidth - (this.leftMargin >> 1), Assets.screenHeight, 40);
            } else {
                g.drawImage(images[20], this.leftMargin, Assets.screenHeight, 33);
            }

            if (Assets.softKeysSwapped) {
                Assets.drawText(g, 2, text, Assets.screenWidth - (this.leftMargin + 6), footerY, 10);
            } else {
                Assets.drawText(g, 2, text, this.leftMargin + 6, footerY, 6);
            }

            menuReady = false;
        }

        g.drawImage(images[15], 0, 0, 20);

        for (int i = 0; i < numberOfUpTiles; ++i) {
            g.drawImage(images[17], this.topCapWidth + i * this.topTileWidth, 0, 20);
        }

        g.drawImage(images[16], Assets.screenWidth, 0, 24);
        String scoreText = null;
        // Scores below 10 get a leading zero, so 7 becomes "07" while 12 stays "12".
        scoreText = score1 < 10 ? "0" + score1 : Integer.toString(score1);
        Assets.drawText(g, 3, scoreText, 53, 23, 3);
        scoreText = score2 < 10 ? "0" + score2 : Integer.toString(score2);
        Assets.drawText(g, 3, scoreText, Assets.screenWidth - 51, 23, 3);

        g.setClip(0, 0, Assets.screenWidth, Assets.screenHeight);

        // The icon alternates between two images on each updateInput call; the cast applies before
        // the remainder.
        if (player == 0) {
            g.drawImage(images[10 + (int) elapsedTicks % 2], Assets.screenWidth - images[16].getWidth() + 5, 17, 20);
        } else {
            g.drawImage(images[8 + (int) elapsedTicks % 2], 79, 19, 0);
        }
        // In mode 0 centerIndex puts images[19] on the left (1) or right (0) and images[18] on the
        // other side; mode 1 shows images[18] on both.
        if (modeChoice == 0) {
            switch (centerIndex) {
                case 0:
                    g.drawImage(images[19], 21, 28, 3);
                    g.drawImage(images[18], Assets.screenWidth - images[16].getWidth() + 68, 28, 3);
                    break;
                case 1:
                    g.drawImage(images[18], 21, 28, 3);
                    g.drawImage(images[19], Assets.screenWidth - images[16].getWidth() + 68, 28, 3);
                    break;
            }
        } else {
            g.drawImage(images[18], 21, 28, 3);
            g.drawImage(images[18], Assets.screenWidth - images[16].getWidth() + 68, 28, 3);
        }
    }

    /**
     * Must run after initLayout, since it reads rowHeight and images[0].
     */
    public final void computeMetrics() {
        this.bandY = Assets.screenHeight * 75 / 100;
        this.wideWidth = Assets.screenWidth * 4 / 5;
        // Caches the font-0 width of every menu text; the main-menu cursor reads these, so they
        // reflect the texts loaded when this ran.
        for (int i = 0; i < Assets.menuTexts.length; ++i) {
            Assets.textCounts[i] = Assets.stringWidth(0, Assets.menuTexts[i]);
        }

        this.topOffset = 0;
        // Screens taller than 128 pixels push the backdrop down by an eighth of the excess: 208
        // pixels gives 80 / 8 = 10.
        int extraHeight = Assets.screenHeight - 128;
        if (extraHeight > 0) {
            this.topOffset = extraHeight / 8;
        }

        this.centerX = Assets.halfWidth;
        this.maxOffset = Assets.halfWidth;
        this.sideWidth = Assets.screenWidth >> 2;
        this.iconY = this.topOffset + images[0].getHeight();
        this.contentY = this.iconY;
        this.contentY -= 22;

        this.contentX = Assets.halfWidth + (this.sideWidth >> 1);
        // Rows that fit below contentY, less three. With screenHeight 208, contentY 60 and
        // rowHeight 15, 148 / 15 = 9 gives 6.
        this.maxVisibleItems = (Assets.screenHeight - this.contentY) / this.rowHeight - 1;
        this.maxVisibleItems -= 2;
        // The subtraction binds tighter than the shift, so this is the midpoint between centerX
        // and the right edge.
        this.contentLeft = this.centerX + (Assets.screenWidth - this.centerX >> 1);
    }

    /**
     * Draws the submenu for menuType over the backdrop, except type 8, which draws only its framed
     * popup. Most types wait until revealProgress reaches 15 before drawing text.
     */
    private void paintList(Graphics g) {
        int sideOffset = 0;
        int itemX = this.contentLeft;
        int itemY = this.contentY + 20;

        if (this.menuType != 8) {
            sideOffset = paintScene(g, this.revealProgress);
        }

        int btnX;
        int offsetX;
        int itemHeight;
        int offsetY;
        int cursorFrame;
        switch (this.menuType) {
            case 0:
                itemY += this.rowHeight;
                itemX = this.contentX;
                if (this.revealProgress < 15) {
                    return;
                }

                itemY += this.rowHeight;

                for (int i = 0; i < this.items.length; ++i) {
                    Assets.drawText(g, 2, this.items[i], itemX, itemY, 3);
                    itemY += this.rowHeight;
                }

                itemY += this.rowHeight;

                Assets.drawText(g, this.selectedIndex == 0 ? 1 : 0, Assets.menuTexts[14], itemX - (images[21].getWidth() >> 2),
                        itemY, 3);
                Assets.drawText(g, this.selectedIndex == 1 ? 1 : 0, Assets.menuTexts[15], itemX + (images[21].getWidth() >> 2),
                        itemY, 3);

                // The cursor goes left of the chosen label. With images[21] 80 pixels wide and a
                // 30-pixel second label, choice 1 gives -20 + 40 - 15 - 9 = -4 from itemX.
                offsetX = 0;

                if (this.selectedIndex == 0) {
                    offsetX = -(images[21].getWidth() >> 2) - Assets.stringWidth(0, Assets.menuTexts[14]) / 2;
                } else {
                    offsetX = -(images[21].getWidth() >> 2) + this.selectedIndex * (images[21].getWidth() >> 1) - Assets.stringWidth(0, Assets.menuTexts[15]) / 2;
                }

                offsetX -= 9;
                cursorFrame = this.tick % 18;
                cursorFrame /= 3;

                Assets.drawRegion(g, images[2], this.cursorSize * cursorFrame, 0, this.cursorSize, this.cursorSize, 0, itemX + offsetX - 1, itemY, 3);
                return;
            case 1:
                if (this.revealProgress < 15) {
                    return;
                }

                itemY += this.rowHeight;
                itemX = this.contentX;

                for (int i = 0; i < this.items.length; ++i) {
                    // Get the current language string
                    String str = this.items[i];

                    if (i == this.selectedIndex) {
                        Assets.drawText(g, 1, str, itemX, itemY, 3);
                        cursorFrame = this.tick % 18;
                        cursorFrame /= 3;
                        offsetY = -this.rowHeight;

                        int stringWidth = Assets.stringWidth(0, str);

                        // The width is measured in font 0 though the selected row is drawn in font
                        // 1.
                        offsetX = -(stringWidth + this.cursorSize >> 1);

                        Assets.drawRegion(g, images[2], this.cursorSize * cursorFrame, 0, this.cursorSize, this.cursorSize, 0, itemX - 1 + offsetX, itemY + Assets.lineHeight(0) + offsetY, 3);
                    } else {
                        Assets.drawText(g, 0, str, itemX, itemY, 3);
                    }

                    itemY += this.rowHeight;
                }
                break;

            case 3:
                offsetX = sideOffset;
                itemY += 20;
                itemHeight = this.rowHeight;

                Assets.drawText(g, this.selectedIndex == 0 ? 1 : 0, items[0], itemX + offsetX, itemY, 1);
                g.setColor(255, 255, 255);
                itemY += itemHeight;
                offsetY = itemY;

                // A quarter-row gap separates the first row from the settings; each setting takes
                // two rows, its name and its current value.
                int separatorY = itemHeight >> 2;
                itemY += separatorY;
                Assets.drawText(g, this.selectedIndex == 1 ? 1 : 0, items[1], itemX + offsetX, itemY, 1);
                itemY += itemHeight;
                Assets.drawText(g, 2, Assets.menuTexts[6 + modeChoice], itemX + offsetX, itemY, 1);
                itemY += itemHeight;

                if (modeChoice == 0) {
                    Assets.drawText(g, this.selectedIndex == 2 ? 1 : 0, items[2], itemX + offsetX, itemY, 1);
                    itemY += itemHeight;
                    Assets.drawText(g, 2, Assets.menuTexts[8 + levelChoice], itemX + offsetX, itemY, 1);
                    itemY += itemHeight;
                    Assets.drawText(g, this.selectedIndex == 3 ? 1 : 0, items[3], itemX + offsetX, itemY, 1);
                    itemY += itemHeight;
                    Assets.drawText(g, 2, Assets.menuTexts[11 + sideChoice], itemX + offsetX, itemY, 1);
                    itemY += itemHeight;
                }

                if (this.selectedIndex == 0) {
                    offsetY += itemHeight;
                }

                if (this.selectedIndex > 0) {
                    offsetY += separatorY;
                }

                cursorFrame = this.tick % 18;
                cursorFrame /= 3;
                // offsetY tracks the selected name row. With rowHeight 15 and item 0 at y0, it
                // starts at y0 + 15. Choice 0 adds 15 and shifts back 30, giving y0. Choice 2 adds
                // the 3-pixel gap and shifts 30, giving y0 + 48, the row after item 1 and its
                // value.
                int rowShift = (this.selectedIndex - 1) * itemHeight * 2;
                offsetY += rowShift;
                btnX = -(Assets.stringWidth(0, this.items[this.selectedIndex]) + this.cursorSize >> 1);
                Assets.drawRegion(g, images[2], this.cursorSize * cursorFrame, 0, this.cursorSize, this.cursorSize, 0, itemX - 1 + btnX, offsetY + Assets.lineHeight(0) - 11, 3);
                return;

            case 4:
                if (this.revealProgress < 15) {
                    return;
                }

                itemX = this.contentX;
                itemY += this.rowHeight;

                for (int i = 0; i < this.itemIds.length; ++i) {
                    Assets.drawText(g, this.selectedIndex == i ? 1 : 0, Assets.menuTexts[this.itemIds[i]], itemX, itemY, 3);

                    if (this.selectedIndex == i) {
                        cursorFrame = this.tick % 18;
                        cursorFrame /= 3;
                        offsetY = -this.rowHeight;
                        btnX = -(Assets.stringWidth(0, Assets.menuTexts[this.itemIds[i]]) + this.cursorSize >> 1);
                        Assets.drawRegion(g, images[2], this.cursorSize * cursorFrame, 0, this.cursorSize, this.cursorSize, 0, itemX - 1 + btnX, itemY + Assets.lineHeight(0) + offsetY, 3);
                    }

                    itemY += this.rowHeight;

                    if (this.itemIds[i] == 17) {
                        // The sound row gets an extra line showing menuTexts[22] to [25] for modes
                        // 0 to 3, pushing later rows down.
                        Assets.drawText(g, 2, Assets.menuTexts[22 + (Assets.soundFlags & 3)], itemX, itemY, 3);
                        itemY += this.rowHeight;
                    }
                }
                break;

            case 5:
            case 6:
                itemX = this.contentX;
                itemY += this.rowHeight;
                if (this.revealProgress < 15) {
                    return;
                }

                for (int i = 0; i < this.visibleCount; ++i) {
                    Assets.drawText(g, 2, this.items[this.scrollOffset + i], itemX, itemY, 3);
                    itemY += this.rowHeight;
                }

                if (this.scrollable) {
                    // elapsedTicks / 5 alternates even and odd every five calls, switching the
                    // arrow frame.
                    int arrowFrame = (int) (elapsedTicks / 5L);

                    if (arrowFrame % 2 == 0) {
                        arrowFrame = 0;
                    } else {
                        arrowFrame = 1;
                    }

                    int arrowOffsetY = 0;
                    int downArrowOffsetY = 0;

                    if (scrollDirection != 0) {
                        // In types 5 and 6 selectedIndex stays 0, so -1 nudges the up arrow 2
                        // pixels higher and 1 nudges the down arrow 2 lower, for this one frame
                        // only.
                        if (scrollDirection < selectedIndex) {
                            arrowOffsetY -= 2;
                        } else {
                            downArrowOffsetY += 2;
                        }

                        scrollDirection = 0;
                    }

                    // Both arrows sit below the last line: up, to the right of center, only when
                    // lines are hidden above; down, to the left, only when lines remain below.
                    if (this.scrollOffset != 0) {
                        g.drawImage(images[3 + arrowFrame], itemX + (images[3 + arrowFrame].getWidth() << 1), arrowOffsetY + itemY, 3);
                    }

                    if (this.scrollOffset + this.visibleCount < this.itemCount) {
                        g.drawImage(images[6 + arrowFrame], itemX - (images[6 + arrowFrame].getWidth() << 1), downArrowOffsetY + itemY, 3);
                    }
                }
                break;

            case 7:
                if (this.revealProgress < 15) {
                    return;
                }

                int lineHeight = Assets.lineHeight(2);
                --lineHeight;
                itemX = this.contentX;
                offsetY = itemY + lineHeight;
                Assets.drawText(g, 2, Assets.menuTexts[31], itemX, offsetY, 3);
                offsetY += lineHeight;
                Assets.drawText(g, 1, "" + Assets.gamesPlayed, itemX, offsetY, 3);
                offsetY += lineHeight;
                Assets.drawText(g, 2, Assets.menuTexts[45], itemX, offsetY, 3);
                offsetY += lineHeight;
                // The second figure is games played minus won and lost.
                Assets.drawText(g, 1, Integer.toString(Assets.gamesPlayed - Assets.gamesWon - Assets.gamesLost), itemX, offsetY, 3);
                offsetY += lineHeight;
                Assets.drawText(g, 2, Assets.menuTexts[32], itemX, offsetY, 3);
                offsetY += lineHeight;
                String leftText = Integer.toString(Assets.gamesWon);
                // Won and lost are placed four times the won-count's width either side of center;
                // a 10-pixel "12" puts them 40 pixels out.
                offsetX = (Assets.stringWidth(0, leftText) << 2);
                Assets.drawText(g, 1, leftText, itemX - offsetX, offsetY, 3);
                Assets.drawText(g, 1, Integer.toString(Assets.gamesLost), itemX + offsetX, offsetY, 3);
                offsetY += lineHeight;
                Assets.drawText(g, 2, Assets.menuTexts[35], itemX, offsetY, 3);
                Assets.drawText(g, 1, "" + Assets.winStreak, itemX, offsetY + lineHeight, 3);
                break;

            case 8:
                itemX = Assets.halfWidth;
                itemY = this.listStartY;
                // The frame is centered on halfWidth and halfHeight, and the rows start at
                // listStartY inside it.
                offsetX = Assets.halfWidth - (this.popupWidth >> 1);
                btnX = Assets.halfHeight - (this.popupHeight >> 1);
                drawFrame(g, offsetX, btnX, this.popupWidth, this.popupHeight);

                for (int i = 0; i < this.visibleCount; ++i) {
                    Assets.drawText(g, 2, this.items[this.scrollOffset + i], itemX, itemY, 3);
                    itemY += this.rowHeight;
                }
                break;
        }
    }

    /**
     * Fills the box black, then borders it with 8-by-8 pieces cut from a 3-by-3 grid in images[5]:
     * edges are tiled between the corners and the corners drawn last. When the size isn't a
     * multiple of 8, one more edge tile ends just before the far corner. For width 100, tiles
     * cover 8 to 87, the extra one 84 to 91, and the corner 92 to 99.
     */
    private void drawFrame(Graphics g, int x, int y, int width, int height) {
        int remainder = width % 8;
        g.setClip(0, 0, Assets.screenWidth, Assets.screenHeight);
        g.setColor(0);
        g.fillRect(x, y, width, height);

        int col;
        for (col = 1; col < width / 8 - 1; ++col) {
            Assets.drawRegion(g, images[5], 8, 0, 8, 8, 0, x + col * 8, y, 20);
            Assets.drawRegion(g, images[5], 8, 16, 8, 8, 0, x + col * 8, y + height - 8, 20);
        }

        if (remainder != 0) {
            Assets.drawRegion(g, images[5], 8, 0, 8, 8, 0, x + width - 16, y, 20);
            Assets.drawRegion(g, images[5], 8, 16, 8, 8, 0, x + width - 16, y + height - 8, 20);
        }

        remainder = height % 8;

        for (col = 1; col < height / 8 - 1; ++col) {
            Assets.drawRegion(g, images[5], 0, 8, 8, 8, 0, x, y + col * 8, 20);
            Assets.drawRegion(g, images[5], 16, 8, 8, 8, 0, x + width - 8, y + col * 8, 20);
        }

        if (remainder != 0) {
            Assets.drawRegion(g, images[5], 0, 8, 8, 8, 0, x, y + height - 16, 20);
            Assets.drawRegion(g, images[5], 16, 8, 8, 8, 0, x + width - 8, y + height - 16, 20);
        }

        Assets.drawRegion(g, images[5], 0, 0, 8, 8, 0, x, y, 20);
        Assets.drawRegion(g, images[5], 16, 0, 8, 8, 0, x + width - 8, y, 20);
        Assets.drawRegion(g, images[5], 0, 16, 8, 8, 0, x, y + height - 8, 20);
        Assets.drawRegion(g, images[5], 16, 16, 8, 8, 0, x + width - 8, y + height - 8, 20);
    }
}
