/*
 * Runs a menu-browsing application on one canvas. start() launches run() on a worker thread, which
 * loads text tables and images, restores saved state, and shows a splash and a language choice. It
 * then loops over sessions that each build an icon-page menu or a scrolling list over rows parsed
 * from "tree.png". Key events only write shared fields, which the worker reads each frame through
 * processKey and handleKey before dispatching to navigation methods delayed by frame timers. The
 * field state selects what paint draws, and runDialog sets it to 22 while running its own key
 * loop. Loading screens and fades wrap the slow steps, and saveState and loadState persist
 * navigation and entries in Storage.data.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase implements Runnable {
    /**
     * Set once at construction from getHeight. Being final, it keeps that value even if the canvas
     * size changes later.
     */
    final short screenHeight;
    int rightSoftKey;
    boolean backgroundDimmed;
    String siteUrl;
    final short screenWidth;
    /**
     * Screen state that drives paint and key routing: -1 for the intro and language choice, 0 for
     * the icon-page menu, 1 for the list menu, 21 for a popup and 22 for a modal dialog. It is 911
     * only while restoreDisplay switches the display, and update also reacts to 3, 24 and 25.
     */
    short state;
    /**
     * Animation curve from GameUtils.createWave. Element 0 is read as the current offset, and
     * GameUtils.advanceWave moves it on by one step. While it is null, the splash and the header
     * corner are drawn still.
     */
    byte[] wave;
    boolean blinkToggle;
    String backgroundFile;
    boolean skipKey;
    String[] levelTitles;
    /**
     * Current level in the navigation tree and the index into levelNodes, levelTitles and
     * levelSelection; 0 is the top level. goBack stops the application when the list's back()
     * leaves it negative.
     */
    byte depth;
    /**
     * Tree row index of the node shown at each depth. switchSibling steps to the row just before
     * or after the current one.
     */
    short[] levelNodes;
    /**
     * Height of the soft-key bar for each size class, indexed by sizeClass - 1 like the margin
     * tables. checkBackground shrinks each entry by its bottom padding when no background image
     * exists.
     */
    byte[] bottomBarHeights;
    boolean demoModeCopy;
    boolean refreshRequested;
    short textPadding;
    byte textMargin;
    boolean running;
    /**
     * Frames left during which the scrollbar's lower arrow is drawn one pixel further out after a
     * move; upTimer does the same for the upper arrow. Both count down in updateKeyTimers.
     */
    byte downTimer;
    /**
     * Deferred-fire state. It is 0 when idle, positive while a fire press waits for keyCooldown to
     * expire, and -1 while the deferred select() runs, so that selectReady lets that call through.
     */
    byte selectTimer;
    /**
     * While positive, selectReady lets fire act at once instead of deferring it. updateKeyTimers
     * lowers it by one each frame.
     */
    byte selectLock;
    byte selectRepeat;
    /**
     * Number of frames by which a fire or back press is deferred, and for which keyCooldown holds
     * off further input.
     */
    byte keyDelay;
    /**
     * Deferred-back state, using the same 0, positive and -1 scheme as selectTimer.
     */
    byte backTimer;
    byte upTimer;
    int[] backgroundPixels;
    boolean allowFirst;
    boolean demoMode;
    short wrapLimit;
    static byte initialMode = 0;
    static byte initialLevel = 0;
    byte pictureCount;
    byte textTagCount;
    boolean hasSiteUrl;
    boolean pictureDialog;
    boolean backLocked;
    boolean showingDeal;
    boolean optionTwo;
    boolean restoring;
    boolean searchPositioning;
    boolean confirmedAction;
    boolean tallScreen;
    boolean keepListOffset;
    boolean limitFrames;
    boolean debugMode;
    boolean firstLoad;
    byte[] languageWave;
    boolean navigationLocked;
    /**
     * When true, the run loop clears pendingKey while a key stays held, so the held key acts only
     * once. handleKey clears it, and sideways moves in the icon menu set it again.
     */
    boolean keyRepeat;
    boolean repeatStarted;
    boolean openInPlace;
    long repeatDelay;
    boolean altLanguage;
    BitmapFont font;
    BitmapFont textFont;
    int fallbackTitleBarHeight;
    boolean displayActive;
    short iconHeight;
    int titleWidth;
    short titleBarHeight;
    Image[] uiImages;
    Image gradientLine;
    Image background;
    boolean[] uiImageExists;
    Image cornerImage;
    Image[] languageFlags;
    Image cornerGlow;
    Image loadingImage;
    Image bannerImage;
    Image scrollTrack;
    short skinRowHeight;
    byte unit;
    boolean popupShown;
    boolean pendingSystemKey;
    boolean pendingKey;
    /**
     * Last mapped key code, with 0 meaning no key. keyPressed writes it on the event thread;
     * keyReleased, processKey and the waiting loops clear it. Codes 48 to 57 are the digit keys,
     * 35 is '#' and 42 is '*', as in the platform's Canvas key constants.
     */
    int key;
    int repeatKey;
    boolean keyHandled;
    boolean keyReleasedFlag;
    static byte staticFlag = 0;
    static int bufferSize;
    String languagePrompt;
    byte blinkCounter;
    Image progressImage;
    Image splashImage;
    int fadeAlpha;
    int fadeColor;
    /**
     * Length in pixels of the splash progress line while the state is -1. Once it reaches
     * screenWidth, paint switches from the splash animation to the language chooser.
     */
    short progress;
    short[][] skinData;
    byte[][] searchTable;
    boolean inputBlocked;
    byte repeatWait;
    /**
     * Fixed-point table in which entry i holds 65536 / i, so (x * reciprocals[i]) >> 16
     * approximates x / i without a division; entry 0 stays 0. loadLanguage builds it, so it must
     * run before any gradient is drawn.
     */
    static int[] reciprocals;
    /**
     * Length of the reciprocal table. drawGradient switches to a real division once the strip
     * count reaches this value.
     */
    short reciprocalCount;
    Popup popup;
    PageSelector iconMenu;
    ScrollingMenu listMenu;
    /**
     * Number of upcoming paint calls that draw nothing else. When fillBlank is set, each of them
     * only fills the screen with blankColor.
     */
    int blankFrames;
    int blankColor;
    boolean fillBlank;
    /**
     * Store name. run cuts it to four characters and appends "d" in demo mode, so demo and full
     * runs use different names.
     */
    static String storeName;
    byte keyCooldown;
    boolean switchingLevel;
    /**
     * While positive, the run loop skips that many repaintFrame calls. runDialog sets it to 1, so
     * the first loop pass after a dialog does not repaint.
     */
    byte skipRepaint;
    GameUtils utils;
    byte[] bottomPadding;
    byte[] leftMargin;
    byte[] rightMargin;
    byte[] topMargin;
    boolean debugMarker;
    int[] pixelBuffer;
    boolean optionFour;
    boolean pimSupported;
    static int touchState = 0;
    boolean specialDialog;
    boolean altCaption;
    String dialogOverride;
    String customDialogText;
    byte scrollStep;
    byte arrowBounce;
    /**
     * Position of the extra pair of arrows animated during the "deal" dialog; -10 for both
     * coordinates means no arrows. arrowDone turns true once they reach the bottom corners.
     */
    short arrowX;
    short arrowY;
    boolean arrowDone;
    boolean resetScroll;
    /**
     * Vertical scroll of the dialog text in pixels. Negative values push the text down, so it
     * enters the box from below.
     */
    int scrollOffset;
    boolean exitRequested;
    byte waitCounter;
    boolean imagesEnabled;
    boolean optionThree;
    byte noticeIndex;
    /**
     * Saved cursor index for each depth, applied when a level's menu is rebuilt. resetSelections
     * zeroes all of them when a stored index no longer fits its menu.
     */
    short[] levelSelection;
    short savedWindowStart;
    boolean thinScrollbar;
    String searchText;
    boolean keepSelection;
    String[] searchResults;
    short searchIndex;
    /**
     * Current list mode. Values above 0 turn off the code substitution in fitText and fitBytes,
     * enable the extra canSelect rules and suppress the progress screen in startLoading.
     */
    byte mode;
    /**
     * Mode requested through the popup, or -1 when none is pending. update compares it with
     * nextMode.
     */
    byte pendingMode;
    byte nextMode;
    /**
     * Set to 1 for widths below 176, 2 below 240 and 3 otherwise. The tables topMargin,
     * rightMargin, leftMargin, bottomPadding and bottomBarHeights are indexed with sizeClass - 1.
     */
    final byte sizeClass;
    boolean showNotice;
    boolean extraItems;
    /**
     * Progress of the loading screen: -1 when none is shown, otherwise 0 up to loadSteps. While it
     * is 0 or more, paint draws only the progress screen and repaintFrame does not pad frames.
     */
    int loadStep;
    int loadSteps;
    int keyDelayFrames;
    String title;
    String dialogSuffix;
    long frameTime;
    short entryCount;
    String[] inputFields;
    String[] dialogLines;
    String[][] regionTable;
    String dealText;
    byte[][] entryDates;
    String[] entryAmounts;
    String[] entryPrefixes;
    String[] entryNames;
    String[] entryHeaders;
    String[] savedNames;
    short savedCount;
    String[] savedValues;
    /**
     * Rows of one to four text fields parsed from "tree.png" by parseTree. A row with three fields
     * names a folder row in its third field, and that folder row's first field is its child count
     * (see isAvailable).
     */
    String[][] tree;
    Thread thread;
    long frameStart;
    long frameEnd;
    long startTime;
    long pauseTime;
    long loadStartTime;
    long lastNoticeTime;
    /**
     * Encoded UI strings from "tm.png", grouped by row. They are shown through GameUtils.decode or
     * drawn directly as bytes.
     */
    byte[][][] messages;
    String[][] dialogTexts;
    byte confirmType;
    byte searchColumn;
    byte menuType;
    byte dialogStyle;
    byte region;
    short cachedScrollbarWidth;
    short iconHalfWidth;
    boolean noticeVisible;
    Image[] extraImages;

    static {
        bufferSize = 1024;
        storeName = "bkg1";
    }

    /**
     * Only sets defaults. The worker thread is created here but starts in start(). Entry and saved
     * lists start as zero-length arrays, so saveState and formatEntries can walk them before
     * anything is loaded.
     */
    public GameScreen() {
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
        tallScreen = true;
        keepListOffset = true;
        imagesEnabled = true;
        optionThree = true;
        extraItems = false;
        optionFour = true;
        navigationLocked = false;
        displayActive = true;
        showNotice = false;
        menuType = 1;
        unit = 3;
        hasSiteUrl = true;
        state = -1;
        reciprocalCount = 250;
        region = 0;
        dialogSuffix = "";
        extraImages = null;
        altLanguage = false;
        backgroundFile = "bg.png";
        topMargin = new byte[]{5, 6, 9};
        rightMargin = new byte[]{5, 6, 8};
        leftMargin = new byte[]{2, 2, 3};
        bottomPadding = new byte[]{4, 6, 10};
        titleBarHeight = 0;
        title = "";
        wave = null;
        titleWidth = 0;
        cachedScrollbarWidth = 0;
        thinScrollbar = true;
        dialogStyle = 0;
        pictureDialog = false;
        noticeVisible = false;
        noticeIndex = 0;
        blinkToggle = false;
        lastNoticeTime = 0L;
        scrollOffset = 0;
        arrowBounce = 0;
        resetScroll = false;
        this.arrowX = -10;
        arrowY = -10;
        arrowDone = true;
        debugMode = false;
        iconHalfWidth = 0;
        iconHeight = 0;
        skinRowHeight = 0;
        loadSteps = 0;
        loadStep = -1;
        loadStartTime = 0L;
        switchingLevel = false;
        waitCounter = 0;
        pimSupported = false;
        // Size class from the width: 128 gives 1, 176 gives 2 and 240 gives 3.
        sizeClass = (byte) (screenWidth < 176 ? 1 : screenWidth < 240 ? 2 : 3);
        savedWindowStart = 0;
        pictureCount = 0;
        textTagCount = 0;
        wrapLimit = 200;
        demoMode = false;
        limitFrames = true;
        skipKey = false;
        running = true;
        keyRepeat = false;
        repeatDelay = 0L;
        exitRequested = false;
        refreshRequested = false;
        firstLoad = true;
        fillBlank = true;
        blankFrames = 0;
        blankColor = 0;
        demoModeCopy = true;
        debugMarker = true;
        pixelBuffer = null;
        backgroundDimmed = false;
        fallbackTitleBarHeight = 0;
        restoring = false;
        entryCount = 0;
        entryNames = new String[entryCount];
        entryPrefixes = new String[entryCount];
        entryHeaders = new String[entryCount];
        entryDates = new byte[entryCount][6];
        entryAmounts = new String[entryCount];
        savedCount = 0;
        savedNames = new String[savedCount];
        savedValues = new String[savedCount];
        customDialogText = null;
        showingDeal = false;
        specialDialog = false;
        dialogOverride = "";
        skipRepaint = 0;
        altCaption = false;
        confirmType = 0;
        confirmedAction = false;
        allowFirst = false;
        backLocked = false;
        mode = 0;
        pendingMode = -1;
        nextMode = 0;
        searchIndex = 0;
        searchText = "";
        inputFields = null;
        keepSelection = false;
        searchColumn = -1;
        searchTable = null;
        searchPositioning = false;
        bottomBarHeights = new byte[]{14, 20, 30};
        repeatStarted = false;
        inputBlocked = false;
        repeatKey = 0;
        repeatWait = 0;
        popupShown = false;
        openInPlace = false;
        scrollStep = 1;
        backTimer = 0;
        selectTimer = 0;
        keyDelay = 3;
        levelNodes = new short[10];
        levelSelection = new short[10];
        levelTitles = new String[10];
        depth = 0;
        textPadding = 0;
        textMargin = 2;
        selectLock = 0;
        selectRepeat = 0;
        keyDelayFrames = 0;
        upTimer = 0;
        downTimer = 0;
        keyCooldown = 0;
        rightSoftKey = 35;
        pendingKey = false;
        pendingSystemKey = false;
        key = 0;
        keyHandled = true;
        keyReleasedFlag = false;
        progress = 2;
        languageFlags = null;
        languageWave = null;
        fadeAlpha = 0;
        fadeColor = 0;
        blinkCounter = 0;
        thread = new Thread(this);
    }

    /**
     * Sets the header corner animation to start at minus the corner image height, limited to -126
     * so the value fits a signed byte. A 40-pixel image starts at -40 and a 200-pixel image at
     * -126. Nothing happens until loadCornerImages has loaded the image.
     */
    final void resetCornerWave() {
        if (cornerImage == null) {
            return;
        }
        int amplitude = Math.max(-126, -cornerImage.getHeight());
        wave = GameUtils.createWave(amplitude, amplitude, 0, Math.max(1, cornerImage.getWidth() >> 1), 1, true, 0, 1);
    }

    /**
     * Resets the clip and fills the whole screen, turning negative colours into 0. When asked, the
     * background image is then drawn on top.
     */
    public final void clearScreen(int color, Graphics graphics, boolean drawBackground) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (color < 0) {
            color = 0;
        }
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (drawBackground) {
            drawBackground(graphics);
        }
    }

    /**
     * Moves navigation to depth 1 and resets Overlay. refreshRequested changes the flag that the
     * run loop passes to Overlay.update, and the next loop pass clears it.
     */
    final void requestRefresh() {
        depth = 1;
        Overlay.reset();
        refreshRequested = true;
    }

    /**
     * Clears selections, entries, saved items and search. It then writes 0 to the marker byte
     * Storage.data[20], so loadState ignores the stored data on the next start, and saves at once.
     */
    public final void resetData() {
        resetSelections();
        clearEntries();
        clearSaved();
        clearSearch();
        Storage.data[20] = 0;
        Storage.dirty = true;
        Storage.save();
    }

    /**
     * Zeroes every stored cursor index and marks the stored data as not valid. A missing
     * levelSelection is recreated with five slots and a missing levelNodes with ten.
     */
    private void resetSelections() {
        Storage.data[20] = 0;
        if (levelSelection == null) {
            levelSelection = new short[5];
        }
        if (levelNodes == null) {
            levelNodes = new short[10];
            for (int i = 0; i < levelNodes.length; i++) {
                levelNodes[i] = 0;
            }
        }
        for (int i = 0; i < levelSelection.length; i++) {
            levelSelection[i] = 0;
        }
    }

    /**
     * Empties the entry lists by replacing them with zero-length arrays rather than null, because
     * saveState writes each of them and formatEntries reads them by index.
     */
    private void clearEntries() {
        entryCount = 0;
        entryNames = null;
        entryPrefixes = null;
        entryDates = null;
        entryAmounts = null;
        entryNames = new String[entryCount];
        entryPrefixes = new String[entryCount];
        entryHeaders = new String[entryCount];
        entryDates = new byte[entryCount][6];
        entryAmounts = new String[entryCount];
    }

    /**
     * Cancels any deferred fire or back, the input cooldown and the current key. runDialog calls
     * it first, so a dialog starts with no key and no pending action.
     */
    private void resetKeyTimers() {
        selectTimer = 0;
        backTimer = 0;
        keyCooldown = 0;
        selectRepeat = 0;
        key = 0;
    }

    /**
     * Returns to mode 0 and drops the search results that canSelect checks in mode 3.
     */
    private void clearSearch() {
        mode = 0;
        searchResults = null;
    }

    /**
     * Sets the saved count to 0 and replaces savedNames with a zero-length array.
     */
    private void clearSaved() {
        savedCount = 0;
        savedNames = null;
        savedNames = new String[savedCount];
    }

    /**
     * Bound to key 0. It acts only below the top level, and only when question dialog 35 is
     * answered with fire. exitRequested then ends the session loop in run, which resets to depth 0
     * and rebuilds the menu instead of quitting.
     */
    private synchronized void confirmExit() {
        if (depth > 0 && showDialog(35, true)) {
            exitRequested = true;
        }
    }

    /**
     * Key 1 pages the list up; the icon menu ignores it, as it ignores keys 3, 7 and 9.
     */
    private final synchronized void onKey1() {
        switch (state) {
            case 0:
                return;
            case 1:
                listMenu.pageUp();
                break;
            default:
                break;
        }
    }

    /**
     * Key 3 moves the list to its first row.
     */
    private final void onKey3() {
        switch (state) {
            case 0:
                return;
            case 1:
                listMenu.scrollToTop();
                break;
            default:
                break;
        }
    }

    /**
     * Key 7 pages the list down.
     */
    private final void onKey7() {
        switch (state) {
            case 0:
                return;
            case 1:
                listMenu.pageDown();
                break;
            default:
                break;
        }
    }

    /**
     * Key 9 moves the list to its last row.
     */
    private final void onKey9() {
        switch (state) {
            case 0:
                return;
            case 1:
                listMenu.scrollToBottom();
                break;
            default:
                break;
        }
    }

    /**
     * Key 8. In the icon menu it moves to the next page and clears keyRepeat, so a held key keeps
     * repeating. In the list it moves the cursor down.
     */
    private final void moveDown() {
        // Keeps the lower scrollbar arrow displaced for a couple of frames after the move.
        if (downTimer < 1) {
            downTimer += 2;
        }
        restoring = false;
        switch (state) {
            case 0:
                iconMenu.selectNextPage();
                keyRepeat = false;
                return;
            case 1:
                listMenu.moveDown();
                break;
            default:
                break;
        }
    }

    /**
     * Handles '#'. As with select, the first call only arms backTimer; the real work runs when
     * updateKeyTimers calls it again after keyCooldown expires. Below the top level it rebuilds
     * the menu for the level that the list's back() returns to. At the top level it asks dialog 23
     * and stops the application on fire.
     */
    private final void goBack() {
        if (!backReady()) {
            return;
        }
        if (backLocked) {
            return;
        }
        // Taken for any state other than 0 and 1, or for any depth above 0. The code after this
        // block handles the top level of the two menu states.
        if (state != 0 && state != 1 || depth > 0) {
            switch (state) {
                case 0:
                    // In the icon-menu state, this branch stops the run loop.
                    running = false;
                    break;
                case 1:
                    {
                        // While switchingLevel is set, startLoading shows no progress screen, so
                        // changing level inside a mode stays silent.
                        if (mode > 0) {
                            switchingLevel = true;
                        }
                        String result = listMenu.back();
                        if (depth < 0) {
                            running = false;
                            return;
                        }
                        // The list signals a level change with this marker string. Any other
                        // result leaves the current menu in place.
                        if (result == "open_my_interface_select") {
                            if (depth > 0) {
                                if (state == 0 && menuType == 0) {
                                    if (!restoring) {
                                        levelSelection[depth + 1] = (short) iconMenu.selected;
                                    }
                                    iconMenu = null;
                                } else if ((state != 0 || menuType == 1) && !listMenu.folderMode) {
                                    // While restoring, the stored cursor is kept instead of being
                                    // overwritten by the current one.
                                    if (!restoring) {
                                        levelSelection[depth + 1] = listMenu.selectedIdx;
                                    }
                                    listMenu = null;
                                }
                                restoring = false;
                                searchPositioning = false;
                                // The first argument of the new list is true when the node row at
                                // the new depth has a third field, that is, when it refers to a
                                // folder.
                                listMenu = new ScrollingMenu(tree[levelNodes[depth]].length >= 3, fitTitle(levelTitles[depth]), this);
                                if (!keepListOffset && (state != 0 || menuType == 1)) {
                                    listMenu.topVisibleRow = 0;
                                }
                                // If the stored cursor no longer fits, for example index 7 in a
                                // five-line list, all stored cursors are cleared and the cursor
                                // lands on row 0.
                                if (levelSelection[depth] >= listMenu.lines.length) {
                                    resetSelections();
                                }
                                listMenu.selectedIdx = levelSelection[depth];
                                listMenu.scrollToSelection();
                                state = 1;
                                break;
                            }
                            // At depth 0 the top-level menu is rebuilt in the form chosen by
                            // menuType: 1 for a list, 0 for icon pages.
                            if (state == 0 && menuType == 0) {
                                levelSelection[depth + 1] = (short) iconMenu.selected;
                                iconMenu = null;
                            } else if (state != 0 && !listMenu.folderMode) {
                                levelSelection[depth + 1] = listMenu.selectedIdx;
                                listMenu = null;
                            }
                            if (menuType == 1) {
                                listMenu = new ScrollingMenu(true, fitTitle(levelTitles[depth]), this);
                                if (levelSelection[depth] >= listMenu.lines.length) {
                                    resetSelections();
                                }
                                listMenu.selectedIdx = levelSelection[depth];
                                listMenu.scrollToSelection();
                            }
                            if (menuType == 0) {
                                iconMenu = new PageSelector(this);
                                iconMenu.selectPage(levelSelection[depth]);
                                iconMenu.updateWindow();
                            }
                            state = 0;
                        }
                        break;
                    }
                default:
                    break;
            }
            switchingLevel = false;
            return;
        }
        keyRepeat = true;
        // Dialog 23 is a question. Fire accepts it and stops the run loop; in the list state the
        // list first handles back().
        if (showDialog(23, true)) {
            switch (state) {
                case 0:
                    running = false;
                    return;
                case 1:
                    {
                        listMenu.back();
                        running = false;
                        break;
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Entering a level stores the parent cursor in slot depth - 1 unless keepSelection or a
     * temporary list asks otherwise. The new list is always built as a ScrollingMenu.
     */
    private final void select() {
        // The first fire press only arms selectTimer. updateKeyTimers calls select again after
        // keyCooldown expires, and only that call passes this check, as does any call while
        // selectLock is positive.
        if (!selectReady()) {
            return;
        }
        switch (state) {
            case 0:
            case 1:
                {
                    String result;
                    if (state == 0) {
                        // Both menu types answer with the same marker string when the chosen item
                        // opens a new level.
                        result = iconMenu.confirm();
                    } else {
                        result = listMenu.select();
                    }
                    if (result == "open_my_interface_select") {
                        if (state == 0) {
                            if (!keepSelection) {
                                levelSelection[depth - 1] = (short) iconMenu.selected;
                            }
                            // Leaving the icon pages also drops icon images 0 to 11, which
                            // reloadIcons can load again.
                            iconMenu.updatePreview();
                            iconMenu = null;
                            releaseIcons();
                        } else {
                            // A suspended list does not store its cursor.
                            if (!keepSelection && !listMenu.suspended) {
                                levelSelection[depth - 1] = listMenu.selectedIdx;
                            }
                            listMenu = null;
                        }
                        keepSelection = false;
                        searchPositioning = false;
                        // Every opened level is shown as a list, even when it was entered from the
                        // icon pages.
                        listMenu = new ScrollingMenu(tree[levelNodes[depth]].length >= 3, fitTitle(levelTitles[depth]), this);
                        if (!keepListOffset && state != 0) {
                            listMenu.topVisibleRow = 0;
                        }
                        // When a saved session is being restored, the stored cursor for the new
                        // depth is applied instead of starting at the top. In a mode above 0 the
                        // list keeps its own cursor.
                        if (restoring) {
                            if (!keepListOffset && state != 0) {
                                listMenu.topVisibleRow = 0;
                            }
                            if (levelSelection[depth] >= listMenu.lines.length) {
                                resetSelections();
                            }
                            if (mode <= 0) {
                                listMenu.selectedIdx = levelSelection[depth];
                                if (listMenu.selectedIdx > listMenu.lines.length) {
                                    listMenu.selectedIdx = (short) (listMenu.lines.length - 1);
                                }
                            }
                            listMenu.scrollToSelection();
                        }
                        // searchPositioning was cleared above, so this runs only if building the
                        // new ScrollingMenu set it again.
                        if (searchPositioning) {
                            // Chooses the first row of searchTable whose byte pair in column
                            // searchColumn does not come before position[1] and position[2].
                            // Example with position[1] = 5, position[2] = 30 and rows (4, 50), (5,
                            // 10), (5, 40). Row 0 fails both tests. Row 1 has 10 below 30, and 5
                            // is not above 5. Row 2 matches, so found is 2.
                            byte[] position = utils.currentPosition();
                            int found = -1;
                            for (int row = 0; row < searchTable.length && found < 0; row++) {
                                if (found < 0 && searchTable[row][searchColumn * 2] >= position[1]
                                        && searchTable[row][searchColumn * 2 + 1] >= position[2]) {
                                    found = row;
                                } else if (found < 0 && searchTable[row][searchColumn * 2] > position[1]) {
                                    found = row;
                                }
                            }
                            // With no match, found stays -1 and becomes row 0.
                            if (found <= 0) {
                                found = 0;
                            }
                            listMenu.selectedIdx = (short) found;
                            if (listMenu.selectedIdx > listMenu.lines.length) {
                                listMenu.selectedIdx = (short) (listMenu.lines.length - 1);
                            }
                            listMenu.scrollToSelection();
                        }
                        state = 1;
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Key 4. In the icon menu it selects the previous page and sets keyRepeat, so a held key acts
     * only once. In the list it calls navigateBack.
     */
    private final void moveLeft() {
        restoring = false;
        switch (state) {
            case 0:
                iconMenu.selectPrevious();
                keyRepeat = true;
                return;
            case 1:
                listMenu.navigateBack();
                break;
            default:
                break;
        }
    }

    /**
     * Key 6. In the icon menu it selects the next page and sets keyRepeat, so a held key acts only
     * once. In the list it calls navigateForward.
     */
    private final void moveRight() {
        restoring = false;
        switch (state) {
            case 0:
                iconMenu.selectNext();
                keyRepeat = true;
                return;
            case 1:
                listMenu.navigateForward();
                break;
            default:
                break;
        }
    }

    /**
     * Gate that turns a back press into a deferred action. A call with backTimer at 0 or above
     * arms it with keyDelay frames, sets the same cooldown and refuses. updateKeyTimers later sets
     * backTimer to -1 and calls goBack, and that call passes and resets the timer to 0.
     * switchSibling sets -1 itself to act at once.
     */
    private final boolean backReady() {
        if (backTimer >= 0) {
            backTimer = keyDelay;
            keyCooldown = keyDelay;
            return false;
        }
        backTimer = 0;
        return true;
    }

    /**
     * Same gate for fire. With keyDelay 3, a press arms selectTimer with 3 and keyCooldown with 3.
     * updateKeyTimers lowers the cooldown to 2, 1 and 0 on three frames and calls select() on the
     * fourth. A positive selectLock skips the wait and sets selectRepeat instead.
     */
    private final boolean selectReady() {
        if (selectTimer >= 0 && selectLock <= 0) {
            selectTimer = keyDelay;
            keyCooldown = keyDelay;
            return false;
        }
        if (selectLock > 0) {
            selectRepeat = keyDelay;
        }
        selectTimer = 0;
        return true;
    }

    /**
     * Key 2. The icon menu scrolls up and keyRepeat is cleared so a held key repeats; the list
     * moves its cursor up. upTimer nudges the upper scrollbar arrow.
     */
    private final void moveUp() {
        if (upTimer < 1) {
            upTimer = 2;
        }
        restoring = false;
        switch (state) {
            case 0:
                iconMenu.scrollUp();
                keyRepeat = false;
                return;
            case 1:
                listMenu.moveUp();
                break;
            default:
                break;
        }
    }

    /**
     * Called once per frame. It counts down the arrow, lock and cooldown timers. When no cooldown
     * is left, it resolves a deferred fire or back. With perform true it sets the timer to -1 and
     * calls select or goBack, which then pass their gates. With perform false, as in runDialog, it
     * only resets the timer to 0.
     */
    private void updateKeyTimers(boolean perform) {
        if (downTimer > 0) {
            downTimer--;
        }
        if (upTimer > 0) {
            upTimer--;
        }
        if (selectRepeat > 0) {
            selectRepeat--;
        }
        if (selectLock > 0) {
            selectLock--;
        }
        // cooled is 0 on any frame that still counts the cooldown down, so with perform true the
        // action waits one more frame after the cooldown reaches 0.
        int cooled = 1;
        if (keyCooldown > 0) {
            keyCooldown--;
            cooled = 0;
        }
        // With perform false, the timers clear on the same frame on which the cooldown reaches 0.
        if (keyCooldown <= 0 && (cooled != 0 || !perform)) {
            if (selectTimer > 0) {
                selectTimer = -1;
                if (perform) {
                    select();
                } else {
                    selectTimer = 0;
                }
            }
            if (this.backTimer > 0) {
                this.backTimer = -1;
                if (perform) {
                    goBack();
                    return;
                }
                this.backTimer = 0;
            }
        }
    }

    static boolean featureEnabled() {
        return false;
    }

    /**
     * Drops icon images 0 to 11 so their memory can be reclaimed while a list is shown.
     */
    private void releaseIcons() {
        if (uiImages != null) {
            for (int i = 0; i < uiImages.length && i <= 11; i++) {
                uiImages[i] = null;
            }
        }
    }

    /**
     * Reloads c0.png to c11.png into slots 0 to 11 through utils.loadImage.
     */
    public final void reloadIcons() {
        if (uiImages != null) {
            for (int i = 0; i < uiImages.length && i <= 11; i++) {
                uiImages[i] = utils.loadImage(new StringBuffer().append("c").append(i).append(".png").toString(), false);
            }
        }
    }

    // Draws a band of colour shading from the first RGB triple to the second in the given direction.
    private void drawGradient(Graphics graphics, int x, int y, int width, int height, int step, int fromRed,
            int fromGreen, int fromBlue, int toRed, int toGreen, int toBlue, int direction) {
        // The direction code sets the strip order. 46 paints vertical strips from the right edge
        // leftwards and 64 from the left rightwards. 28 paints horizontal strips from the bottom
        // up and 82 from the top down. Codes 28 and 46 first extend the area by one step
        // backwards.
        if (direction == 28) {
            y -= step;
            height += step;
        }
        if (direction == 82) {
            height += step;
        }
        if (direction == 46) {
            x -= step;
            width += step;
        }
        if (direction == 64) {
            width += step;
        }
        // steps is the extent divided by the strip thickness through the reciprocal table; with
        // step 1 it equals the width or height.
        int steps = 3;
        if (direction == 46 || direction == 64) {
            steps = width * reciprocals[step] >> 16;
        }
        if (direction == 28 || direction == 82) {
            steps = height * reciprocals[step] >> 16;
        }
        int redDelta;
        int greenDelta;
        int blueDelta;
        // Channels are kept in units of 1/64, so small per-strip changes are not lost. Example
        // from drawGradientLine on a 176-pixel screen: the width becomes 177, steps is 177,
        // reciprocals[177] is 370, and the red delta is (65 - 17) * 64 * 370 >> 16 = 17.
        if (steps < reciprocalCount) {
            redDelta = Math.abs(toRed - fromRed) * 16 * 4 * reciprocals[steps] >> 16;
            greenDelta = Math.abs(toGreen - fromGreen) * 16 * 4 * reciprocals[steps] >> 16;
            blueDelta = Math.abs(toBlue - fromBlue) * 16 * 4 * reciprocals[steps] >> 16;
        } else {
            redDelta = Math.abs(toRed - fromRed) * 16 * 4 / steps;
            greenDelta = Math.abs(toGreen - fromGreen) * 16 * 4 / steps;
            blueDelta = Math.abs(toBlue - fromBlue) * 16 * 4 / steps;
        }
        // Each delta is at least 1, so every channel keeps changing even when its two end values
        // are equal.
        if (redDelta <= 0) {
            redDelta = 1;
        }
        if (greenDelta <= 0) {
            greenDelta = 1;
        }
        if (blueDelta <= 0) {
            blueDelta = 1;
        }
        // Each channel starts at the larger of its two end values and only decreases, so the
        // shading runs from the brighter end down to the darker one in strip order. Red starts at
        // 65 * 64 = 4160, becomes 4143 after one strip, and is drawn as 4143 >> 6 = 64.
        int red = Math.max(toRed, fromRed) * 16 * 4;
        int green = Math.max(toGreen, fromGreen) * 16 * 4;
        int blue = Math.max(toBlue, fromBlue) * 16 * 4;
        for (short n = 0; n <= steps; n++) {
            red -= redDelta;
            green -= greenDelta;
            blue -= blueDelta;
            if (red < 0) {
                red = 0;
            }
            if (green < 0) {
                green = 0;
            }
            if (blue < 0) {
                blue = 0;
            }
            graphics.setColor(red >> 6, green >> 6, blue >> 6);
            if (direction == 46) {
                graphics.fillRect(x + (width - n * step), y, step, height);
            }
            if (direction == 28) {
                graphics.fillRect(x, y + (height - n * step), width, step);
            }
            if (direction == 64) {
                // For 64 and 82 the loop stops before drawing strip number steps, which would
                // start at the far edge. Codes 46 and 28 draw steps + 1 strips over their widened
                // area.
                if (n >= steps) {
                    return;
                }
                graphics.fillRect(x + n * step, y, step, height);
            }
            if (direction == 82) {
                if (n >= steps) {
                    return;
                }
                graphics.fillRect(x, y + n * step, width, step);
            }
        }
    }

    /**
     * Line one pixel high, or two on screens taller than 240, across the full width. It is
     * brightest at the right edge and darkens between the two frame colours towards the left.
     */
    private void drawGradientLine(Graphics graphics, int x, int y) {
        drawGradient(graphics, x, y, screenWidth, screenHeight <= 240 ? 1 : 2, 1, 65, 74, 139, 17, 21, 54, 46);
    }

    /**
     * Splits the area at percent of its width or height and shades each part with drawGradient;
     * comparing the red components picks the direction of each part. The split uses
     * reciprocals[100] = 655, so width 10 at 33 percent gives 330 * 655 >> 16 = 3.
     */
    private void drawDoubleGradient(Graphics graphics, int x, int y, int width, int height, int step, int red1,
            int green1, int blue1, int red2, int green2, int blue2, int red3, int green3, int blue3, int direction,
            int percent) {
        if (direction == 46 || direction == 64) {
            int split = width * percent * reciprocals[100] >> 16;
            drawGradient(graphics, x, y, split, height, step, red1, green1, blue1, red2, green2, blue2,
                    red1 < red2 ? 46 : 64);
            drawGradient(graphics, x + split, y, width - split, height, step, red2, green2, blue2, red3, green3, blue3,
                    red1 > red2 ? 46 : 64);
        }
        if (direction == 28 || direction == 82) {
            int split = height * percent * reciprocals[100] >> 16;
            drawGradient(graphics, x, y, width, split, step, red1, green1, blue1, red2, green2, blue2,
                    red1 < red2 ? 28 : 82);
            drawGradient(graphics, x, y + split, width, height - split, step, red2, green2, blue2, red3, green3, blue3,
                    red1 > red2 ? 28 : 82);
        }
    }

    /**
     * The first two colours are equal, so the first percent of the area is one flat colour and the
     * rest shades from that colour down to the darker one.
     */
    private void drawFrameGradient(Graphics graphics, int x, int y, int width, int height, int direction,
            int percent) {
        drawDoubleGradient(graphics, x, y, width, height, 1, 65, 74, 139, 65, 74, 139, 17, 21, 54, direction, percent);
    }

    /**
     * Anchor codes form a 3 x 3 grid read left to right, top to bottom. Code 1 and any unknown
     * code mean top-left, 2 top-centre and 3 top-right; 4 to 6 are the middle row and 7 to 9 the
     * bottom row.
     */
    public final void drawImage(Graphics graphics, Image image, int x, int y, int anchor, boolean clip) {
        if (image == null) {
            return;
        }
        switch (anchor) {
            case 2:
                x -= image.getWidth() >> 1;
                break;
            case 3:
                x -= image.getWidth();
                break;
            case 4:
                y -= image.getHeight() >> 1;
                break;
            case 5:
                y -= image.getHeight() >> 1;
                x -= image.getWidth() >> 1;
                break;
            case 6:
                y -= image.getHeight() >> 1;
                x -= image.getWidth();
                break;
            case 7:
                y -= image.getHeight();
                break;
            case 8:
                y -= image.getHeight();
                x -= image.getWidth() >> 1;
                break;
            case 9:
                y -= image.getHeight();
                x -= image.getWidth();
                break;
            default:
                break;
        }
        // With clip set, an image wholly off screen is skipped and the clip is narrowed to the
        // visible part. The clip stays set after the call, so later drawing is limited to it until
        // it is reset.
        if (clip) {
            short width = this.screenWidth;
            short height = this.screenHeight;
            int right = x + image.getWidth();
            int bottom = y + image.getHeight();
            if (x > this.screenWidth || y > this.screenHeight || right < 0 || bottom < 0) {
                return;
            }
            if (right > width) {
                right = width;
            }
            if (bottom > height) {
                bottom = height;
            }
            short clipX = (short) x;
            short clipY = (short) y;
            if (clipX < 0) {
                right = (short) (right + clipX);
                clipX = 0;
            }
            if (clipY < 0) {
                bottom = (short) (bottom + clipY);
                clipY = 0;
            }
            if (right - x == 0 && bottom - y == 0) {
                return;
            }
            graphics.setClip(clipX, clipY, right - x, bottom - y);
        }
        graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a dialog frame, first the background and header when asked. Unless a picture dialog
     * with image 15 is shown, it adds a translucent fill when alpha is supported, top and bottom
     * edges of height border, and gradient sides of width border. softKeys 2 shows two labels, 1
     * only the left one and 0 none; paint passes dialogStyle + 1.
     */
    private void drawFrame(Graphics graphics, int border, int x, int y, int width, int height, int softKeys,
            boolean drawBackground, boolean translucent) {
        graphics.setClip(x, y, width, height);
        if (drawBackground) {
            drawBackground(graphics);
            drawHeader(graphics);
        }
        if (!pictureDialog || uiImages[15] == null) {
            utils.resetClip();
            if (translucent && utils.alphaSupported) {
                GameBase.fillAlpha(graphics, x, y, width, height, 4278923, 45);
            }
            graphics.setColor(65, 74, 139);
            graphics.fillRect(x, y, width, border);
            graphics.setColor(17, 21, 54);
            graphics.fillRect(x, y + height - border, width, border);
            drawFrameGradient(graphics, x, y + border, border, height - border * 2, 82, 33);
            drawFrameGradient(graphics, x + width - border, y + border, border, height - border * 2, 82, 66);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // During the deal text, the labels wait until the arrow animation has finished.
        if (softKeys != 0 && (arrowDone || !showingDeal)) {
            // The left label comes from messages[1][0] for questions and messages[1][1] otherwise.
            // Dialog 25 takes both labels from row 9, and altCaption replaces the left label.
            byte[] leftLabel = capitalize(softKeys == 2 ? messages[1][0] : messages[1][1]);
            byte[] rightLabel = capitalize(messages[1][2]);
            if (specialDialog) {
                leftLabel = capitalize(messages[9][0]);
                rightLabel = capitalize(messages[9][1]);
            }
            if (altCaption) {
                leftLabel = capitalize(messages[1][5]);
            }
            drawSoftKeys(graphics, leftLabel, softKeys == 2 ? rightLabel : null);
        }
    }

    /**
     * Asks the platform to open siteUrl and ends the run loop. The result reads the other way
     * round from what one might expect: false after a successful request, true if platformRequest
     * threw.
     */
    final boolean openSite() {
        try {
            NET_Lizard.instance.platformRequest(siteUrl);
            running = false;
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Moves to the tree row just after (forward) or just before the current level's node by
     * replaying back, down or up, and then fire. Presetting backTimer and selectTimer to -1 lets
     * goBack and select pass their gates at once. Nothing happens when navigation is locked, when
     * no list is shown or when the neighbour row fails isNavigable.
     */
    final void switchSibling(boolean forward) {
        int node = levelNodes[depth] + (forward ? 1 : -1);
        if (!navigationLocked && isNavigable(tree[node])) {
            if (listMenu != null) {
                this.backTimer = -1;
                goBack();
                if (forward) {
                    moveDown();
                } else {
                    moveUp();
                }
                selectTimer = -1;
                select();
            }
            return;
        }
    }

    /**
     * A row is navigable when it has at least two fields and its second field neither starts with
     * "<i" nor equals "31" or "33". Null rows are rejected.
     */
    private static boolean isNavigable(String[] entry) {
        if (entry != null && entry.length > 1 && !entry[1].startsWith("<i")) {
            if (!entry[1].equals("31") && !entry[1].equals("33")) {
                if (entry.length >= 2) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * Decides whether tree row index may be shown. Rows with fewer than three fields are leaves.
     * Picture rows, whose first field starts with 'i', are hidden when images are off or during a
     * search. Rows whose second field is "36" are hidden unless extraItems is set. Five fixed
     * codes pass without a check, and any other leaf needs a matching image resource. Rows with
     * three fields are folders and are available when any child is.
     */
    public final boolean isAvailable(int index, boolean searching) {
        if (tree[index].length < 3) {
            if (imagesEnabled && !searching || tree[index][0].charAt(0) != 'i') {
                if (!extraItems && tree[index].length >= 2 && tree[index][1].equals("36")) {
                    return false;
                }
                if (!tree[index][0].equals("50") && !tree[index][0].equals("45") && !tree[index][0].equals("46")
                        && !tree[index][0].equals("51") && !tree[index][0].equals("47")) {
                    // Picture rows may use a PNG or a JPEG resource; other rows need a PNG named
                    // after their first field.
                    if (tree[index][0].startsWith("i")) {
                        if (Storage.resources.size(new StringBuffer().append("/").append(tree[index][0]).append(".png").toString()) <= 0
                                && Storage.resources.size(new StringBuffer().append("/").append(tree[index][0]).append(".jpg").toString()) <= 0) {
                            return false;
                        }
                        return true;
                    }
                    if (Storage.resources.size(new StringBuffer().append("/").append(tree[index][0]).append(".png").toString()) > 0) {
                        return true;
                    }
                    return false;
                }
                return true;
            }
            return false;
        }
        // Third field holds the 1-based index of the folder node; the folder's first field is its child count.
        int folder = 0;
        int factor = 1;
        // Parses the third field as a decimal number by hand. For "12" the loop adds 2 * 1 and 1 *
        // 10, giving folder 12, so the folder row has index 11.
        for (int pos = tree[index][2].length() - 1; pos >= 0; pos--) {
            folder += (tree[index][2].charAt(pos) - 48) * factor;
            factor *= 10;
        }
        int start = folder - 1;
        int count = 0;
        int weight = 1;
        for (int pos = tree[start][0].length() - 1; pos >= 0; pos--) {
            count += (tree[start][0].charAt(pos) - 48) * weight;
            weight *= 10;
        }
        // If tree[11][0] is "3", rows 12, 13 and 14 are checked in turn; the recursion handles
        // nested folders.
        for (int child = start + 1; child < start + count + 1; child++) {
            if (isAvailable(child, searching)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Width class with a different middle band from sizeClass: 1 below 176, 2 up to 220 and 3
     * above. A 230-pixel screen therefore has scale 3 but sizeClass 2.
     */
    public final byte scale() {
        return (byte) (screenWidth < 176 ? 1 : screenWidth <= 220 ? 2 : 3);
    }

    /**
     * Passes the text through GameUtils.copyBytes and switches the first byte of the result to
     * upper case with GameUtils.changeCase. drawFrame applies it to every soft-key label.
     */
    final byte[] capitalize(byte[] text) {
        byte[] copy;
        (copy = GameUtils.copyBytes(text, false))[0] = GameUtils.changeCase(copy[0], true);
        return copy;
    }

    /**
     * Height of header image 13 plus the top margin for the size class. Image 13 must already be
     * loaded, which loadLanguage does.
     */
    final short updateTitleBarHeight() {
        titleBarHeight = (short) (uiImages[13].getHeight() + topMargin[sizeClass - 1]);
        return titleBarHeight;
    }

    /**
     * Loads the corner image and its glow, with the suffix "u" when altLanguage is set and "r"
     * otherwise.
     */
    private void loadCornerImages() {
        cornerImage = utils.loadImage(new StringBuffer().append("cc").append(altLanguage ? "u" : "r").append(".png").toString(), true);
        cornerGlow = utils.loadImage(new StringBuffer().append("cg").append(altLanguage ? "u" : "r").append(".png").toString(), false);
    }

    static Image emptyImage() {
        return null;
    }

    static boolean extraEnabled() {
        return false;
    }

    /**
     * Plays the splash in state -1 and then lets the user pick a language. The first phase loads
     * "lz" and sets a wave whose amplitude is a sixteenth of its width, at most 126. It then grows
     * progress by one per frame until it reaches a quarter of the screen width and the wave has
     * settled; any load failure stops the application. state is set to 0 at the end in every case.
     */
    private final void showIntro() {
        try {
            splashImage = null;
            int loading = 1;
            String name = "lz";
            while (loading != 0) {
                try {
                    splashImage = Storage.loadImage(name);
                    splashImage = utils.prepareImage(splashImage);
                    int amplitude = Math.min(splashImage.getWidth() >> 4, 126);
                    wave = GameUtils.createWave(amplitude, amplitude, 0, 1, -1, true, 2, 1);
                    loadingImage = utils.loadImage("ld.png", false);
                    loading = 0;
                } catch (Exception e) {
                    running = false;
                    return;
                }
            }
            long now;
            long last = now = System.currentTimeMillis();
            // The frame delay spreads the growth over about 4.8 seconds. On a 176-pixel screen
            // progress goes from 2 to 44, so each frame takes 4800 / 42 = 114 ms.
            int frameDelay = 4800 / ((screenWidth >> 2) - progress);
            while (progress < screenWidth >> 2 || wave != null && wave[0] > 0) {
                repaintFrame();
                progress++;
                long current;
                if ((current = System.currentTimeMillis()) - last < frameDelay) {
                    try {
                        Thread.sleep(frameDelay - (current - last));
                    } catch (Exception e) {}
                }
                last = current;
            }
            fadeOutDefault();
            // Setting progress to screenWidth switches paint from the splash animation to the
            // chooser layout.
            progress = screenWidth;
        } catch (Exception e) {}
        // The chooser appears only when both u94.png and t94.png exist; otherwise altLanguage
        // follows whichever of them exists.
        int hasAltLanguage = Storage.resources.size("u94.png") > 0 ? 1 : 0;
        int hasMainLanguage = Storage.resources.size("t94.png") > 0 ? 1 : 0;
        if (hasAltLanguage == 0 || hasMainLanguage == 0) {
            if (hasAltLanguage != 0) {
                altLanguage = true;
            }
            if (hasMainLanguage != 0) {
                altLanguage = false;
            }
        }
        if (hasAltLanguage != 0 && hasMainLanguage != 0) {
            try {
                splashImage = null;
                int loading = 1;
                String name = "/or.png";
                while (loading != 0) {
                    try {
                        splashImage = Storage.createImage(name);
                        splashImage = utils.prepareImage(splashImage);
                        loading = 0;
                    } catch (Exception e) {
                        loading = 0;
                    }
                }
                if (splashImage != null) {
                    fadeInDefault();
                }
                languageWave = utils.createPulse(unit, unit + (unit >> (sizeClass == 1 ? 0 : 1)), 1, 1, false, 0, 100);
                languageFlags = new Image[2];
                languageFlags[0] = utils.loadImage("orr.png", true);
                languageFlags[1] = utils.loadImage("oru.png", true);
                if (languageFlags[0] == null || languageFlags[1] == null) {
                    languageFlags = null;
                }
                languagePrompt = GameUtils.decode(messages[6][0]);
                key = 0;
                // Chooser loop at about 10 frames per second: '*' turns on debug mode, keys 4 and
                // 6 toggle the language and key 5 ends the loop. key is not cleared after 5, so
                // debug mode survives only if '#' is pressed during the following second.
                while (languagePrompt != null) {
                    if (key == 42) {
                        debugMode = true;
                    }
                    if (key == 53) {
                        languagePrompt = null;
                        blinkCounter = 0;
                    }
                    if (key == 52 || key == 54) {
                        altLanguage = !altLanguage;
                        key = 0;
                    }
                    GameUtils.advanceWave(languageWave);
                    repaintFrame();
                    Thread.sleep(100L);
                }
                if (debugMode) {
                    Thread.sleep(1000L);
                }
                if (debugMode && key != 35) {
                    debugMode = false;
                }
                if (splashImage != null) {
                    try {
                        fadeOutDefault();
                    } catch (Exception e) {}
                }
            } catch (Exception e) {}
        }
        state = 0;
        splashImage = null;
        languageWave = null;
        languageFlags = null;
    }

    /**
     * Renders drawGradientLine into an image one pixel high and as wide as the screen, kept in
     * gradientLine. A two-pixel line keeps only its first row. It depends on reciprocals, which
     * loadLanguage builds just before calling it.
     */
    private void createGradientLine() {
        if (uiImages == null) {
            uiImages = new Image[33];
        }
        short width;
        Image image;
        Graphics graphics;
        (graphics = (image = Image.createImage(width = this.screenWidth, 1)).getGraphics()).setClip(0, 0, width, 1);
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, 1);
        drawGradientLine(graphics, 0, 0);
        gradientLine = image;
    }

    /**
     * Loads c0.png to c32.png into uiImages. It skips slot 15, slots already filled and slots
     * whose file detectFeatures found missing. Each missing slot gets up to two tries, 7 ms apart,
     * and out-of-memory or other errors leave it null. Each index also advances the loading bar by
     * one step.
     */
    public final void loadUiImages() {
        if (iconHalfWidth <= 0 || iconHeight <= 0) {
            iconHalfWidth = 0;
            iconHeight = 0;
        }
        if (uiImages == null) {
            uiImages = new Image[33];
        }
        int loaded = 0;
        for (byte index = 0; index < 33; index++) {
            stepLoading();
            byte attempt = 0;
            if (index != 15 && uiImageExists[index]) {
                do {
                    if (attempt >= 2) {
                        break;
                    }
                    if (attempt > 0) {
                        try {
                            Thread.sleep(7L);
                        } catch (Exception e) {}
                    }
                    try {
                        try {
                            if (uiImages[index] == null) {
                                uiImages[index] = null;
                                uiImages[index] = Storage.createImage(new StringBuffer().append("/c").append(index).append(".png").toString());
                                // Icons 0 to 9 set iconHeight to the height of the tallest icon
                                // and iconHalfWidth to half the width of the widest.
                                if (index < 10) {
                                    if (uiImages[index].getHeight() > iconHeight) {
                                        iconHeight = (short) uiImages[index].getHeight();
                                    }
                                    int halfWidth;
                                    if ((halfWidth = uiImages[index].getWidth() / 2) > iconHalfWidth) {
                                        iconHalfWidth = (short) halfWidth;
                                    }
                                }
                            }
                        } catch (OutOfMemoryError e) {}
                    } catch (Exception e) {}
                    attempt++;
                } while (uiImages[index] == null);
            }
        }
        // Optional images fall back to their pairs: 18 to 16, 19 to 17, 29 to 27 and 30 to 28.
        if (uiImages[18] == null) {
            uiImages[18] = uiImages[16];
        }
        if (uiImages[19] == null) {
            uiImages[19] = uiImages[17];
        }
        if (uiImages[29] == null) {
            uiImages[29] = uiImages[27];
        }
        if (uiImages[30] == null) {
            uiImages[30] = uiImages[28];
        }
        thinScrollbar = true;
        // Image 20 can also raise iconHeight, and its full width, not half of it, is compared with
        // iconHalfWidth.
        if (uiImages[20] != null) {
            if (uiImages[20].getHeight() > iconHeight) {
                iconHeight = (short) uiImages[20].getHeight();
            }
            if (uiImages[20].getWidth() > iconHalfWidth) {
                iconHalfWidth = (short) uiImages[20].getWidth();
            }
        }
    }

    /**
     * Probes the device and resources once, behind the first loading screen. PIM support depends
     * on whether the contact-list class can be loaded. The screen counts as tall only when it is
     * at least 200 pixels high and higher than wide. The method then loads the tree, the banner
     * (widths of 175 or more) and the text tables, counts pictures, adjusts margins and records
     * which c*.png images exist for loadUiImages.
     */
    private void detectFeatures() {
        pimSupported = false;
        try {
            try {
                try {
                    Class.forName("javax.microedition.pim.ContactList");
                    pimSupported = true;
                } catch (Exception e) {
                    pimSupported = false;
                }
            } catch (SecurityException e) {
                pimSupported = false;
            }
        } catch (SecurityException e) {
            pimSupported = false;
        }
        if (screenHeight < 200 || screenHeight <= screenWidth) {
            tallScreen = false;
        }
        loadTree();
        try {
            if (screenWidth >= 175) {
                bannerImage = Storage.loadImage("/nl.png");
            }
        } catch (Exception e) {}
        loadTexts();
        pictureCount = 1;
        textTagCount = 1;
        // pictureCount is one past the highest index among i00 to i49 with a .png or .jpg. Gaps
        // in the numbering are allowed.
        for (byte index = 0; index < 50; index++) {
            // Names use two digits: index 7 gives "07", so the files checked are /i07.png and
            // /i07.jpg.
            String number = index < 10 ? new StringBuffer().append("0").append(index).toString()
                    : new StringBuffer().append("").append(index).toString();
            if (Storage.resources.size(new StringBuffer().append("/i").append(number).append(".png").toString()) > 0
                    || Storage.resources.size(new StringBuffer().append("/i").append(number).append(".jpg").toString()) > 0) {
                pictureCount = (byte) (index + 1);
            }
        }
        checkBackground();
        uiImageExists = new boolean[33];
        for (byte index = 0; index < 33; index++) {
            uiImageExists[index] = Storage.resources.size(new StringBuffer().append("/c").append(index).append(".png").toString()) > 0;
        }
    }

    /**
     * Reads the language table first; altLanguage is false only when its first cell is "ru". It
     * then builds the reciprocal table, the gradient line that depends on it, and header image 13,
     * which title-bar layout needs.
     */
    private final void loadLanguage() {
        String[][] table;
        if ((table = Storage.resources.readTable("t.png"))[0][0].equals("ru")) {
            altLanguage = false;
        } else {
            altLanguage = true;
        }
        reciprocals = new int[reciprocalCount];
        for (int i = 1; i < reciprocals.length; i++) {
            reciprocals[i] = 65536 / i;
        }
        createGradientLine();
        if (uiImages == null) {
            uiImages = new Image[33];
        }
        uiImages[13] = utils.loadImage("/c13.png", false);
    }

    /**
     * Builds the menu for a session. Later sessions drop the background and open their own loading
     * screen, while the first one continues the screen started in run. It loads UI images, the
     * background, skin data and corner images, and saves the state. It then builds a list
     * (menuType 1) or icon pages (menuType 0) at the stored cursor, dims the background when a
     * list is shown and closes the loading screen with a fade.
     */
    private void prepareMenu() {
        if (!firstLoad) {
            background = null;
            startLoading(0);
            stepLoading();
        }
        loadUiImages();
        stepLoading();
        if (background == null) {
            refreshBackground();
        }
        stepLoading();
        // Skin data is loaded once and kept across sessions.
        if (skinData == null) {
            skinData = utils.loadSkin("cu2.png", false);
            for (int i = 0; i < 4; i++) {
                skinData = GameUtils.transformSkin(skinData, i);
            }
            // Rows 4 and 5 hold unsigned bytes; values above 128 are made negative, so 200 becomes
            // -56.
            for (int i = 0; i < skinData[0].length; i++) {
                if (skinData[4][i] > 128) {
                    skinData[4][i] -= 256;
                }
                if (skinData[5][i] > 128) {
                    skinData[5][i] -= 256;
                }
            }
            skinRowHeight = skinData[3][4];
        }
        stepLoading();
        loadCornerImages();
        stepLoading();
        // The state, including the marker byte, is saved before the menu is built.
        saveState(true);
        if (menuType == 1) {
            listMenu = new ScrollingMenu(true, fitTitle(levelTitles[depth]), this);
            if (levelSelection[depth] >= listMenu.lines.length) {
                resetSelections();
            }
            listMenu.selectedIdx = levelSelection[depth];
            listMenu.scrollToSelection();
        }
        if (menuType == 0) {
            iconMenu = new PageSelector(this);
            iconMenu.selectPage(levelSelection[depth]);
            iconMenu.updateWindow();
        }
        stepLoading();
        updateBackground(listMenu != null, false);
        stepLoading();
        finishLoading();
    }

    /**
     * Restores a session only when Storage.data[20] holds the marker 31 written by saveState.
     * Bytes 21 to 25 hold the region and four option flags. From index 30 come a header, the node
     * and cursor arrays, the language flag, the five entry lists and the two saved lists, read in
     * the order saveState writes them. restoring tells the menu code to apply the stored cursors.
     */
    private void loadState() {
        if (Storage.data[20] != 31) {
            return;
        }
        try {
            restoring = true;
            region = Storage.data[21];
            imagesEnabled = Storage.data[22] != 0;
            optionTwo = Storage.data[23] != 0;
            optionThree = Storage.data[24] != 0;
            optionFour = Storage.data[25] != 0;
            utils.buffer = Storage.data;
            utils.position = 30;
            utils.readHeader();
            levelNodes = utils.readShorts();
            // Arrays shorter than ten are replaced by zeroed ten-slot arrays, because depth
            // indexes them.
            if (levelNodes.length < 10) {
                levelNodes = new short[10];
            }
            levelSelection = utils.readShorts();
            if (levelSelection.length < 10) {
                levelSelection = new short[10];
            }
            if (levelNodes == null || levelSelection == null) {
                resetSelections();
            }
            altLanguage = utils.readBoolean();
            entryNames = utils.readStrings();
            entryPrefixes = utils.readStrings();
            entryHeaders = utils.readStrings();
            entryDates = utils.readByteTable();
            entryAmounts = utils.readStrings();
            // The entry lists are accepted only when all five exist and have the same length;
            // otherwise all of them are emptied.
            if (entryNames != null && entryDates != null && entryAmounts != null && entryPrefixes != null
                    && entryHeaders != null && entryNames.length == entryDates.length
                    && entryNames.length == entryAmounts.length && entryNames.length == entryPrefixes.length
                    && entryNames.length == entryDates.length && entryNames.length == entryHeaders.length) {
                entryCount = (short) entryNames.length;
            } else {
                clearEntries();
            }
            savedNames = utils.readStrings();
            savedValues = utils.readStrings();
            if (savedNames == null || savedNames.length != savedValues.length) {
                clearSaved();
                return;
            }
            savedCount = (short) savedNames.length;
            return;
        } catch (Exception e) {
            flashNotice(0);
            resetData();
            return;
        }
    }

    /**
     * Loads the region table from "tc.png" and the text shown for the "deal" dialog. Each read is
     * guarded, so a missing resource leaves its field as it was.
     */
    private final void loadTexts() {
        try {
            regionTable = Storage.resources.readTable("tc.png");
        } catch (Exception e) {}
        try {
            Storage.resources.readText("tr.png");
        } catch (Exception e) {}
        try {
            Storage.resources.readText("tsymb.png");
        } catch (Exception e) {}
        try {
            dealText = Storage.resources.readText("tdeal.png");
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Language and reciprocals come first, then the message and dialog tables. If either table
     * fails, running is cleared, and run skips the intro and the loading screen.
     */
    private final void loadResources() {
        loadLanguage();
        try {
            String[][] table = Storage.resources.readTable("tm.png");
            messages = utils.encodeTable(table);
            dialogTexts = Storage.resources.readTable("tmr.png");
            return;
        } catch (Exception e) {
            running = false;
            return;
        }
    }

    /**
     * Parses "tree.png" into rows. For the alternative language, first fields longer than one
     * character that start with 't' get 'u' instead, so "t94" becomes "u94" and names the other
     * language's resource.
     */
    private void loadTree() {
        tree = parseTree(Storage.resources.readText("tree.png"), false);
        if (altLanguage) {
            for (int i = 0; i < tree.length; i++) {
                if (tree[i].length >= 1 && tree[i][0].length() > 1 && tree[i][0].charAt(0) == 't') {
                    String name = tree[i][0];
                    tree[i][0] = new StringBuffer().append("u").append(name.substring(1, name.length())).toString();
                }
            }
            return;
        }
    }

    /**
     * listMenu.swipeTicks is cleared when it did not change since the last frame, so it only carries
     * the change of one frame.
     */
    private final void update() {
        if (listMenu != null) {
            if (listMenu.swipeTicks == listMenu.idleTicks) {
                listMenu.swipeTicks = 0;
            }
            listMenu.idleTicks = listMenu.swipeTicks;
        }
        updateKeyTimers(true);
        int hasIconMenu = iconMenu != null ? 1 : 0;
        // The thin scrollbar track is created once, as soon as a menu exists. It is a black image
        // 1 pixel wide, or 3 on screens 240 or wider, as tall as the space between the menu's top
        // offset and its bottom margin.
        if (scrollTrack == null && (hasIconMenu != 0 || iconMenu != null || listMenu != null)) {
            short height = this.screenHeight;
            int trackHeight;
            if (listMenu != null) {
                trackHeight = height - (listMenu.topOffset + listMenu.bottomMargin);
            } else {
                trackHeight = height - (iconMenu.topOffset + iconMenu.bottomMargin);
            }
            int trackWidth;
            Image image;
            Graphics graphics;
            (graphics = (image = Image.createImage(trackWidth = screenWidth < 240 ? 1 : 3, trackHeight)).getGraphics())
                    .setClip(0, 0, image.getWidth(), image.getHeight());
            graphics.setColor(0);
            graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
            scrollTrack = image;
        }
        // keyDelayFrames counts down except in states 911 and 22 and while key 5 is held. In those
        // cases a pending key is dropped instead, as long as the dialog scroll step is normal.
        if (keyDelayFrames > 0 && state != 911 && state != 22 && key != 53) {
            keyDelayFrames--;
        } else if (keyDelayFrames > 0 && scrollStep == 1) {
            key = 0;
        }
        switch (state) {
            case 0:
            case 1:
                if (popup != null) {
                    // popupFinished returns false, so a popup with a pending mode moves the screen
                    // to state 21. Without a pending mode the popup is dropped and nextMode
                    // becomes the mode.
                    if (pendingMode != -1 && !popupFinished()) {
                        state = 21;
                        return;
                    }
                    popup = null;
                    if (pendingMode != -1) {
                        if (pendingMode != nextMode) {
                            select();
                            break;
                        }
                        mode = nextMode;
                        listMenu.reload(false);
                        pendingMode = -1;
                        return;
                    }
                    mode = nextMode;
                }
                break;
            case 3:
                return;
            case 21:
                // State 21 opens the popup once keyDelayFrames has run out and then updates it
                // every frame.
                if (!popupShown) {
                    if (keyDelayFrames > 0) {
                        return;
                    }
                    popup.open();
                    popupShown = true;
                    return;
                }
                if (popup != null) {
                    popup.update();
                }
                return;
            // States 24 and 25 are one-frame steps into states 21 and 22.
            case 24:
                state = 21;
                return;
            case 25:
                state = 22;
                keyDelayFrames = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Paces a held key. The first frame of a press records repeatKey and makes consumeRepeat
     * swallow the next two key passes, which gives a short initial repeat delay. Later frames are
     * padded to delay milliseconds, or 50 when delay is 0, in 8 ms sleeps that stop as soon as the
     * key is released. A frame that took 18 ms with delay 50 sleeps (50 - 18) >> 3 = 4 times.
     */
    private final void waitRepeat(boolean pressed, long delay) {
        if (pressed) {
            if (!repeatStarted) {
                repeatKey = key;
                repeatStarted = true;
                repeatWait = 2;
                return;
            }
            if (delay == 0L) {
                delay = 50L;
            }
            if (frameEnd - frameStart < delay) {
                try {
                    long slices = delay - (frameEnd - frameStart) >> 3;
                    for (int i = 0; i < slices; i++) {
                        Thread.sleep(8L);
                        if (key == 0) {
                            return;
                        }
                    }
                    return;
                } catch (Exception e) {
                    return;
                }
            }
        }
    }

    /**
     * Returns true and counts down while repeatWait is positive, and handleKey then ignores the
     * key. reset clears the countdown and repeatKey, as the run loop does when the key changes or
     * is released.
     */
    private final boolean consumeRepeat(boolean reset) {
        if (reset) {
            repeatWait = 0;
            repeatKey = 0;
        }
        if (repeatWait > 0) {
            repeatWait--;
            return true;
        }
        return false;
    }

    static boolean optionalEnabled() {
        return false;
    }

    private static boolean popupFinished() {
        return false;
    }

    static String[] emptyList() {
        return null;
    }

    static boolean secondaryEnabled() {
        return false;
    }

    static byte[] emptyBytes() {
        return null;
    }

    /**
     * Tells whether fire may act on the list cursor. A suspended list refuses. In mode 3, rows
     * from logical index 2 on need search results. In mode 5, rows from index 2 (from 1 without
     * PIM) need saved items. Mode 6 needs a first input field that is not empty and differs from
     * the placeholder text messages[0][1].
     */
    final boolean canSelect() {
        if (listMenu != null && listMenu.suspended) {
            return false;
        }
        if (listMenu != null && listMenu.detailMode && listMenu.suspended) {
            return false;
        }
        if (listMenu != null && mode > 0) {
            short level = listMenu.toLogicalIndex(listMenu.selectedIdx);
            if (mode == 3 && level >= 2 && (searchResults == null || searchResults.length <= 0)) {
                return false;
            }
            if (mode == 5 && level >= (pimSupported ? 2 : 1) && savedCount <= 0) {
                return false;
            }
            if (mode == 6 && (inputFields == null || inputFields[0] == null || inputFields[0].length() <= 0
                    || inputFields[0].equals(GameUtils.decode(messages[0][1])))) {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Without bg.png, the top and side margins become 0 and each bottom bar loses its padding; for
     * size class 1 the bar goes from 14 to 10. Padding is then zeroed, so a second call changes
     * nothing further.
     */
    private void checkBackground() {
        if (Storage.resources.size("bg.png") > 0) {
            return;
        }
        for (int i = 0; i < 3; i++) {
            topMargin[i] = 0;
            rightMargin[i] = 0;
            leftMargin[i] = 0;
            bottomBarHeights[i] -= bottomPadding[i];
            bottomPadding[i] = 0;
        }
    }

    /**
     * Reloads the background when its dimmed state must change. With force, backgroundDimmed is
     * flipped first, so the reload always happens; otherwise an existing background already in the
     * requested state is kept. When dimmed, the list area and its rounded top and bottom edges are
     * darkened in the image itself. Out-of-memory errors here are ignored, and backgroundDimmed is
     * updated either way.
     */
    private void updateBackground(boolean dimmed, boolean force) {
        if (force) {
            backgroundDimmed = !dimmed;
        }
        if (backgroundDimmed == dimmed && background != null) {
            if (background == null) {
                background = null;
                background = utils.loadImage(new StringBuffer().append("/").append(backgroundFile).toString(), true);
            }
            return;
        }
        try {
            background = null;
            background = utils.loadImage(new StringBuffer().append("/").append(backgroundFile).toString(), true);
            if (dimmed && background != null) {
                Graphics graphics = background.getGraphics();
                int lineHeight;
                // roundCorner gives a per-row inset for a corner one line high. Subtracting each
                // value from the line height turns it into the number of pixels left untouched at
                // the right end of that row.
                short[] corner = GameUtils.roundCorner(lineHeight = font.getHeight());
                for (int i = 0; i < corner.length; i++) {
                    corner[i] = (short) (lineHeight - corner[i]);
                }
                if (fallbackTitleBarHeight == 0) {
                    fallbackTitleBarHeight = font.getHeight() + topMargin[sizeClass - 1] + gradientLine.getHeight();
                }
                // top is the title bar height plus one line. It uses the fallback height, built
                // from the font, the margin and the gradient line, when the screen is not tall or
                // image 13 is missing. bottom stops one line above the soft-key bar.
                int top = (tallScreen && uiImages[13] != null ? (int) titleBarHeight : fallbackTitleBarHeight) + lineHeight;
                int bottom;
                int areaHeight = (bottom = screenHeight - bottomBarHeights[sizeClass - 1] - lineHeight) - top;
                int band;
                // Rows are processed in bands of one thirty-second of the area height, at least 10
                // rows each. A 200-pixel area uses 10-row bands and a 480-pixel area 15-row bands.
                if ((band = bottom - top >> 5) <= 10) {
                    band = 10;
                }
                byte left = leftMargin[sizeClass - 1];
                int areaWidth = background.getWidth()
                        - (leftMargin[sizeClass - 1] + rightMargin[sizeClass - 1] + (getScrollbarWidth() + 1));
                graphics.setClip(left, top - lineHeight, background.getWidth(), areaHeight + lineHeight * 2);
                int drawn = 0;
                // Darken the content area band by band to about 78% brightness.
                for (int y = top; y < bottom && top < bottom; y += band) {
                    int[] pixels = GameUtils.getPixels(background, left, y, areaWidth, band, 0);
                    for (int k = 0; k < pixels.length; k++) {
                        int pixel = pixels[k];
                        // Each colour channel is multiplied by 200 / 256 and alpha is kept, so
                        // 0xFF806040 becomes 0xFF644B32.
                        pixels[k] = (pixel & ~0xffffff) + ((pixel & 0xff0000) * 200 >> 8 & 0xff0000)
                                + ((pixel & 0xff00) * 200 >> 8 & 0xff00) + ((pixel & 0xff) * 200 >> 8);
                    }
                    graphics.drawRGB(pixels, 0, areaWidth, left, y, areaWidth, Math.min(band, bottom - y), false);
                }
                int topY = top - lineHeight;
                int topRows = lineHeight;
                int[] pixels = GameUtils.getPixels(background, left, topY, areaWidth, topRows, 0);
                int p = 0;
                // The line above the area is darkened except for corner[row] pixels at the right
                // end of each row, which gives the top edge a rounded right corner.
                for (int row = 0; row < topRows; row++) {
                    int visible = areaWidth - corner[row];
                    for (int col = 0; col < visible; col++) {
                        int pixel = pixels[p];
                        pixels[p] = (pixel & ~0xffffff) + ((pixel & 0xff0000) * 200 >> 8 & 0xff0000)
                                + ((pixel & 0xff00) * 200 >> 8 & 0xff00) + ((pixel & 0xff) * 200 >> 8);
                        p++;
                    }
                    p += corner[row];
                }
                graphics.drawRGB(pixels, 0, areaWidth, left, topY, areaWidth, topRows, false);
                int bottomY = bottom;
                int bottomRows = lineHeight;
                int[] bottomPixels = GameUtils.getPixels(background, left, bottomY, areaWidth, bottomRows, 0);
                int q = 0;
                int cornerOffset = lineHeight + 1;
                // The line below the area reads corner entries from offset lineHeight + 1, which
                // gives the bottom edge its own rounded shape.
                for (int row = 0; row < bottomRows; row++) {
                    int visible = areaWidth - corner[row + cornerOffset];
                    for (int col = 0; col < visible; col++) {
                        int pixel = bottomPixels[q];
                        bottomPixels[q] = (pixel & ~0xffffff) + ((pixel & 0xff0000) * 200 >> 8 & 0xff0000)
                                + ((pixel & 0xff00) * 200 >> 8 & 0xff00) + ((pixel & 0xff) * 200 >> 8);
                        q++;
                    }
                    q += corner[row + cornerOffset];
                }
                graphics.setClip(0, 0, background.getWidth(), background.getHeight());
                graphics.drawRGB(bottomPixels, 0, areaWidth, left, bottomY, areaWidth, bottomRows, false);
            }
        } catch (OutOfMemoryError e) {}
        backgroundDimmed = dimmed;
    }

    final void setBackgroundDimmed(boolean dimmed) {
        updateBackground(dimmed, false);
    }

    /**
     * Dims the background exactly when a list menu exists.
     */
    private void refreshBackground() {
        updateBackground(listMenu != null, false);
    }

    /**
     * Draws the background image. When neither the image nor backgroundPixels exists, it fills the
     * screen through utils.fill instead.
     */
    private void drawBackground(Graphics graphics) {
        utils.resetClip();
        if (background == null) {
            if (backgroundPixels == null) {
                utils.fill(16777215);
                return;
            }
        } else {
            graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Centres each label, near its screen edge, in a slot as wide as the wider label. The shared y
     * centres the font in the bar plus its padding, and the shift applies to the whole sum. For
     * size class 2 with a 12-pixel font, (20 + 6 + 12) >> 1 = 19, so text starts 19 pixels above
     * the bottom.
     */
    final void drawSoftKeys(Graphics graphics, byte[] leftLabel, byte[] rightLabel) {
        if (leftLabel == null && rightLabel == null) {
            return;
        }
        int labelWidth = Math.max(leftLabel == null ? 0 : font.bytesWidth(leftLabel),
                rightLabel == null ? 0 : font.bytesWidth(rightLabel)) + unit + textFont.stringWidth("  ");
        if (leftLabel != null) {
            textFont.drawBytes(graphics, leftLabel,
                    (labelWidth - unit - textFont.stringWidth("  ") >> 1) - (font.bytesWidth(leftLabel) >> 1)
                            + leftMargin[sizeClass - 1] + (sizeClass < 3 ? 2 : 1),
                    screenHeight - (bottomBarHeights[sizeClass - 1] + bottomPadding[sizeClass - 1] + font.getHeight() >> 1),
                    Graphics.TOP | Graphics.LEFT);
        }
        if (rightLabel != null) {
            textFont.drawBytes(graphics, rightLabel,
                    screenWidth - (labelWidth - unit - textFont.stringWidth("  ") >> 1) - (font.bytesWidth(rightLabel) >> 1)
                            - font.spacing - rightMargin[sizeClass - 1] - (sizeClass < 3 ? 2 : 1),
                    screenHeight - (bottomBarHeights[sizeClass - 1] + bottomPadding[sizeClass - 1] + font.getHeight() >> 1),
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the title bar: header image 13 centred, the current icon page's image bottom-aligned
     * in it, the title, then the corner glow and the corner image. Offset -1000 places the bar at
     * the top margin; any other offset draws it at -(height + offset). Each call that reaches the
     * corner images advances the wave one step, so the animation runs at the rate the header is
     * drawn.
     */
    final void drawHeaderAt(Graphics graphics, int offset) {
        if (uiImages[13] == null) {
            return;
        }
        byte top = topMargin[sizeClass - 1];
        Image image = uiImages[13];
        graphics.setClip(0, top, screenWidth, image.getHeight());
        int y = offset == -1000 ? top : -(image.getHeight() + offset);
        drawImage(graphics, image, screenWidth >> 1, y, 2, false);
        PageSelector menu;
        if ((menu = this.iconMenu) != null && menu.pageImages != null) {
            Image icon = menu.pageImages[menu.selected];
            graphics.drawImage(icon, (screenWidth >> 1) - (icon.getWidth() >> 1),
                    image.getHeight() - icon.getHeight() + y, Graphics.TOP | Graphics.LEFT);
        }
        // The title width is computed once and needs cornerImage: half the screen minus the corner
        // image and two units, plus half the header width.
        if (titleWidth == 0) {
            titleWidth = (screenWidth >> 1) - (cornerImage.getWidth() + unit * 2) + (image.getWidth() >> 1);
        }
        if (menu != null) {
            String text = utils.ellipsize(textFont, menu.pageTitles[menu.selected], titleWidth);
            // No title is drawn while the dialog state 22 is active.
            if (state != 22) {
                textFont.drawString(graphics, text, cornerImage.getWidth() + unit * 2, y + unit * 2,
                        Graphics.TOP | Graphics.LEFT);
            }
        } else if (state != 22 && title != null) {
            String text = GameUtils.ellipsize(textFont, title, titleWidth);
            textFont.drawString(graphics, text, cornerImage.getWidth() + unit * 2, y + unit * 2,
                    Graphics.TOP | Graphics.LEFT);
        }
        if (wave == null && cornerGlow == null) {
            return;
        }
        // Right edge of the centred header image; the glow is centred between it and the right
        // margin. For a 176-pixel screen and a 120-pixel header it is (176 + 120) >> 1 = 148.
        int right = screenWidth + uiImages[13].getWidth() >> 1;
        if (wave == null) {
            utils.drawImage(graphics, cornerGlow, right + (screenWidth - (right + rightMargin[sizeClass - 1]) >> 1),
                    y + (uiImages[13].getHeight() >> 1), 5, false);
        } else {
            utils.drawWaving(cornerGlow, right + (screenWidth - (right + rightMargin[sizeClass - 1]) >> 1),
                    y + (uiImages[13].getHeight() >> 1), 5, Math.abs(wave[0]) >> 1, 1);
        }
        utils.resetClip();
        utils.drawImage(graphics, cornerImage, 0, wave == null ? 0 : (int) wave[0], 1, false);
        GameUtils.advanceWave(wave);
    }

    final void drawHeader(Graphics graphics) {
        drawHeaderAt(graphics, -1000);
    }

    /**
     * Shows dialog text textIndex, or customDialogText when textIndex is negative, and blocks the
     * worker thread until it is answered. It sets state 22, so handleKey ignores input and paint
     * draws the dialog, and it polls keys itself every 35 ms with a repaint. With withWarning the
     * result is true unless the dialog ends with fire. A question returns true only on fire, and
     * an info dialog returns false.
     */
    private boolean runDialog(int textIndex, boolean question, boolean hideDisplay, boolean withWarning) {
        // The dialog draws over the undimmed background; setBackgroundDimmed(true) at the end dims
        // it again.
        setBackgroundDimmed(false);
        skipRepaint = 0;
        resetKeyTimers();
        showingDeal = false;
        specialDialog = textIndex == 25;
        int wasHidden = 0;
        // If a popup had replaced the canvas, the canvas is made current again, and the popup is
        // reopened after the answer.
        if (hideDisplay || !displayActive) {
            wasHidden = 1;
            popupShown = true;
            restoreDisplay();
        }
        short previousState = state;
        int result = 2;
        state = 22;
        int warmup = 3;
        if (withWarning) {
            question = true;
        }
        dialogStyle = (byte) (question ? 1 : 0);
        // The text width leaves room for 20 units and two scrollbar widths. For a 176-pixel screen
        // with unit 2 and the thin scrollbar, that is 176 - 40 - 8 = 128.
        int textWidth = screenWidth - unit * 4 * 5 - getScrollbarWidth() * 2;
        if (textIndex >= 0) {
            // A last field of "c" marks a picture dialog, which uses image 15 and its width.
            pictureDialog = dialogTexts[textIndex][dialogTexts[textIndex].length - 1].equals("c");
        } else {
            pictureDialog = false;
        }
        if (uiImages[15] != null && pictureDialog) {
            textWidth = uiImages[15].getWidth() - (uiImages[15].getWidth() >> 3);
        }
        // The text is assembled in this order. Dialogs 24, 33 and 34 switch to their second text
        // when the related option is off. "deal" is swapped for dealText and starts the arrow
        // animation. Dialog 7 gets its suffix with a long or short joining text, and dialog 8 gets
        // the region name. Then the warning line is added, and finally dialogOverride replaces
        // everything.
        String text = textIndex >= 0 ? dialogTexts[textIndex][0] : customDialogText;
        if (textIndex == 25) {
            text = new StringBuffer().append(text).append("\r").append(dialogTexts[textIndex][1]).toString();
        }
        if (textIndex == 24 && !imagesEnabled) {
            text = dialogTexts[textIndex][1];
        }
        if (textIndex == 33 && !optionThree) {
            text = dialogTexts[textIndex][1];
        }
        if (textIndex == 34 && !optionFour) {
            text = dialogTexts[textIndex][1];
        }
        if (text.equals("deal")) {
            text = dealText;
            showingDeal = true;
            resetScroll = true;
        }
        if (textIndex == 7 && dialogSuffix != "") {
            String prefix = dialogTexts[7][1];
            // The joining text depends on whether the suffix is longer than twice the length of
            // field 4 plus one. The suffix is then cleared, so it applies to one dialog only.
            if (dialogSuffix.length() > dialogTexts[7][4].length() * 2 + 1) {
                text = new StringBuffer().append(prefix).append(dialogTexts[7][3]).append(dialogSuffix).toString();
            } else {
                text = new StringBuffer().append(prefix).append(dialogTexts[7][2]).append(dialogSuffix).toString();
            }
            dialogSuffix = "";
        }
        if (textIndex == 8) {
            text = new StringBuffer().append(text).append(regionTable[region][2]).toString();
        }
        if (withWarning) {
            text = new StringBuffer().append(text).append('\r').append(dialogTexts[22][0]).toString();
        }
        if (dialogOverride != "") {
            text = dialogOverride;
        }
        dialogLines = Storage.resources.wrap(text, font, textWidth, true);
        int released = 0;
        do {
            try {
                Thread.sleep(35L);
            } catch (Exception e) {}
            // Keys act only after a pass on which no deferred fire or back was pending, so the
            // press that opened the dialog cannot answer it. '#' or -7 cancels, 5 accepts, and 2
            // and 8 scroll fast for one frame. Cancel and accept are ignored during the first
            // three passes, and accept also waits for the deal arrows.
            if (keyCooldown <= 0 && released != 0) {
                switch (key) {
                    case -7:
                    case 35:
                        if (warmup <= 0) {
                            // Arming the timers keeps the loop running until
                            // updateKeyTimers(false) clears them, keyDelay frames later.
                            this.backTimer = keyDelay;
                            keyCooldown = keyDelay;
                            result = 0;
                        }
                        break;
                    case 50:
                        scrollStep = -8;
                        break;
                    case 53:
                        if (!arrowDone && showingDeal || warmup > 0) {
                            break;
                        }
                        selectTimer = keyDelay;
                        keyCooldown = keyDelay;
                        result = 1;
                        break;
                    case 56:
                        scrollStep = 8;
                        break;
                    default:
                        break;
                }
            }
            if (selectTimer <= 0 && this.backTimer <= 0) {
                released = 1;
            }
            if (key != 0) {
                if (pendingSystemKey || pendingKey) {
                    processKey();
                    pendingSystemKey = false;
                }
            } else {
                repeatStarted = false;
            }
            updateKeyTimers(false);
            repaintFrame();
            if (warmup > 0) {
                warmup--;
            }
        } while (warmup > state || result > 1 || selectTimer > 0 || this.backTimer > 0);
        // The first run-loop pass after the dialog skips its repaint.
        skipRepaint = 1;
        state = previousState;
        if (hideDisplay || wasHidden != 0) {
            popup.open();
            popupShown = true;
            consumeRepeat(false);
        }
        showingDeal = false;
        dialogOverride = "";
        specialDialog = false;
        altCaption = false;
        boolean accepted;
        boolean choice;
        if (withWarning || question) {
            if (withWarning) {
                accepted = result != 1;
            } else {
                if (result == 1) {
                    choice = true;
                } else {
                    choice = false;
                }
                accepted = choice;
            }
        } else {
            choice = false;
            accepted = choice;
        }
        // A warning dialog that ends this way with confirmType 3 or 5 also sets confirmedAction.
        if (accepted && withWarning && confirmType >= 0 && (confirmType == 3 || confirmType == 5)) {
            confirmedAction = true;
        }
        key = 0;
        altCaption = false;
        setBackgroundDimmed(true);
        return accepted;
    }

    final boolean showDialog(int textIndex, boolean question) {
        return runDialog(textIndex, question, false, false);
    }

    /**
     * Paints synchronously through repaint and serviceRepaints and records frameTime. Each frame
     * is padded to at least 77 ms unless a loading screen or the splash is showing. frameStart is
     * taken after the sleep, so the next frame is measured from this point.
     */
    private final void repaintFrame() {
        repaint();
        serviceRepaints();
        frameEnd = System.currentTimeMillis();
        frameTime = frameEnd - frameStart;
        long elapsed = frameEnd - frameStart;
        long minFrame = 77L;
        if (elapsed < minFrame && loadStep < 0 && splashImage == null) {
            try {
                Thread.sleep(minFrame - elapsed);
            } catch (Exception e) {}
        }
        frameStart = System.currentTimeMillis();
    }

    /**
     * Writes the state that loadState reads: marker 31 at index 20, then the region and four flags
     * at 21 to 25, then the rest through utils from index 30. The shorts are written first, from
     * index 34. The position is then rewound to 30 for the header and restored, which leaves bytes
     * 30 to 33 for the header. commit also marks Storage dirty and saves; a failure flashes notice
     * 0 and wipes all stored data.
     */
    private void saveState(boolean commit) {
        try {
            if (Storage.data[20] != 31) {
                Storage.data[20] = 31;
            }
            // Missing arrays are recreated, and nothing else is written on this call.
            if (levelNodes == null || levelSelection == null) {
                resetSelections();
                return;
            }
            Storage.data[21] = region;
            Storage.data[22] = (byte) (imagesEnabled ? 1 : 0);
            Storage.data[23] = (byte) (optionTwo ? 1 : 0);
            Storage.data[24] = (byte) (optionThree ? 1 : 0);
            Storage.data[25] = (byte) (optionFour ? 1 : 0);
            utils.buffer = Storage.data;
            utils.position = 34;
            utils.writeShorts(levelNodes);
            utils.writeShorts(levelSelection);
            int savedPosition = utils.position;
            utils.position = 30;
            utils.writeHeader(utils.position);
            utils.position = savedPosition;
            utils.writeBoolean(altLanguage);
            utils.writeStrings(entryNames);
            utils.writeStrings(entryPrefixes);
            utils.writeStrings(entryHeaders);
            utils.writeByteTable(entryDates);
            utils.writeStrings(entryAmounts);
            utils.writeStrings(savedNames);
            utils.writeStrings(savedValues);
            if (commit) {
                Storage.dirty = true;
                Storage.save();
            }
            return;
        } catch (Exception e) {
            flashNotice(0);
            resetData();
            return;
        }
    }

    /**
     * Draws a scrollbar at x and y with the given height, and the thumb at thumbTop when selected
     * is set. The thin style centres the track image and draws the thumb as a filled box with an
     * outline, shortening the outline by any part that hangs below the bar: height 100, thumbTop
     * 90 and thumbHeight 20 give an overflow of 10. The wide style draws a two-pixel line, thumb
     * image 23 and arrow images 21 and 22, shifted one pixel outwards while upTimer or downTimer
     * runs.
     */
    public final void drawScrollbar(boolean selected, short x, short y, short height, short thumbTop,
            Graphics graphics, int thumbHeight) {
        short width = (short) (thinScrollbar ? scrollTrack.getWidth() : (int) cachedScrollbarWidth);
        graphics.setClip(x, y, width, height);
        if (thinScrollbar) {
            graphics.drawImage(scrollTrack, x, y + (height >> 1) - (scrollTrack.getHeight() >> 1),
                    Graphics.TOP | Graphics.LEFT);
            int overflow = 0;
            if (height < thumbTop + thumbHeight) {
                overflow = thumbTop + thumbHeight - height;
            }
            if (selected) {
                if (scrollTrack.getWidth() >= 3) {
                    graphics.setColor(16777215);
                    graphics.fillRect(x, thumbTop + y, width, thumbHeight);
                    graphics.setColor(0);
                    graphics.drawRect(x, thumbTop + y, width - 1, thumbHeight - 1 - overflow);
                    return;
                }
                // On a 1-pixel track the outline is one pixel wider on each side, so the clip is
                // widened first.
                graphics.setClip(x - 1, y, width + 2, height);
                graphics.setColor(0);
                graphics.drawRect(x - 1, thumbTop + y, width + 1, thumbHeight - 1 - overflow);
                graphics.setColor(16777215);
                graphics.fillRect(x, thumbTop + y + 1, width, thumbHeight - 2);
            }
            return;
        }
        utils.resetClip();
        int offset = 0;
        int center = width >> 1;
        graphics.setColor(8859465);
        graphics.fillRect(x + center - 1, y - (uiImages[21].getHeight() >> 1), 2, height + uiImages[21].getHeight() - 1);
        if (selected) {
            utils.drawImage(graphics, uiImages[23], x + center, y + thumbTop, 2, false);
        }
        drawImage(graphics, uiImages[21], x + center, y - 1 - (upTimer != 0 ? 1 : 0), 8, false);
        drawImage(graphics, uiImages[22], x + center, y + height + 1 + (downTimer != 0 ? 1 : 0), 2, false);
    }

    /**
     * Builds one display string per entry, with lines split by '\r'. It holds an optional header
     * wrapped in two message pieces, then the prefix and name. Next come the first three date
     * bytes, with 2000 added to the first, then the last three date bytes, and last the amount.
     * Separators come from message row 11. Without entries it returns a single placeholder line.
     */
    final String[] formatEntries() {
        if (entryCount == 0) {
            String[] result;
            (result = new String[1])[0] = GameUtils.decode(messages[3][0]);
            return result;
        }
        String[] result = new String[entryCount];
        for (int i = 0; i < result.length; i++) {
            result[i] = new StringBuffer()
                    .append(entryHeaders[i] != null && !entryHeaders[i].equals("")
                    ? new StringBuffer().append(GameUtils.decode(messages[11][0])).append(entryHeaders[i])
                    .append(GameUtils.decode(messages[11][1])).append('\r').toString() : "")
                    .append(entryPrefixes[i].equals("") ? ""
                    : new StringBuffer().append(entryPrefixes[i]).append(GameUtils.decode(messages[11][2])).toString())
                    .append(entryNames[i]).append(GameUtils.decode(messages[11][3])).append('\r')
                    .append(entryDates[i][0] + 2000).append(GameUtils.decode(messages[11][4]))
                    .append(entryDates[i][1]).append(GameUtils.decode(messages[11][4])).append(entryDates[i][2])
                    .append(GameUtils.decode(messages[11][5])).append('\r')
                    .append(entryDates[i][3]).append(GameUtils.decode(messages[11][6])).append(entryDates[i][4])
                    .append(GameUtils.decode(messages[11][6])).append(entryDates[i][5])
                    .append(GameUtils.decode(messages[11][7])).append('\r').append(entryAmounts[i])
                    .append(GameUtils.decode(messages[11][8])).toString();
        }
        return result;
    }

    // Splits text into rows at '\r' and into fields at '=', at most four fields per row.
    private static String[][] parseTree(String text, boolean skipFirst) {
        // At most 400 rows are read; the result is cut down to the rows actually used.
        String[][] rows = new String[400][];
        int pos = 0;
        String token = "";
        int rowCount = 0;
        char ch = ' ';
        for (int row = 0; row < rows.length; row++) {
            boolean skip = skipFirst;
            int fieldCount = 0;
            rows[row] = new String[4];
            rowCount++;
            int field = 0;
            fields: while (field < rows[row].length) {
                // If the previous field stayed empty, the same slot is reused, so runs of '=' do
                // not leave null gaps.
                if (field > 0 && (rows[row][field - 1] == null || rows[row][field - 1].equals(""))) {
                    field--;
                }
                if (pos >= text.length()) {
                    break;
                }
                while (true) {
                    if (pos >= text.length()) {
                        if (token != "") {
                            // With skipFirst, the first non-empty token of each row is dropped.
                            if (skip) {
                                skip = false;
                            } else {
                                rows[row][field] = token;
                                fieldCount++;
                                token = "";
                            }
                        }
                    } else {
                        ch = text.charAt(pos);
                        pos++;
                        if (ch == '\r') {
                            // The character after '\r' is skipped, so rows are expected to end in
                            // a two-character break such as CR LF. Example: "12=3=x\r\nab" yields
                            // the rows {"12", "3", "x"} and {"ab"}.
                            pos++;
                            if (token != "") {
                                if (skip) {
                                    skip = false;
                                } else {
                                    rows[row][field] = token;
                                    fieldCount++;
                                }
                            }
                            token = "";
                        } else {
                            if (ch != '=') {
                                token = new StringBuffer().append(token).append(ch).toString();
                                continue;
                            }
                            if (token != "") {
                                if (skip) {
                                    skip = false;
                                } else {
                                    rows[row][field] = token;
                                    fieldCount++;
                                }
                                token = "";
                            }
                        }
                    }
                    if (pos < text.length() && ch != '\r') {
                        field++;
                        continue fields;
                    }
                    break;
                }
                break;
            }
            // Each row is copied into an array of exactly its field count.
            String[] trimmed = new String[fieldCount];
            for (int k = 0; k < trimmed.length; k++) {
                trimmed[k] = rows[row][k];
            }
            rows[row] = null;
            rows[row] = trimmed;
            if (pos >= text.length()) {
                break;
            }
        }
        String[][] result = new String[rowCount][];
        for (int row = 0; row < result.length; row++) {
            result[row] = rows[row];
        }
        return result;
    }

    /**
     * Moves the loading bar one step, or to the end when finish is set. Step 1 fades the screen in
     * over 350 ms, and the progress image is dropped after that step. The first time the end is
     * reached in a run, with waitCounter 0, it waits for any key while cycling waitCounter from 0
     * to 9 so paint can blink the bar. It then sets waitCounter to 100, which startLoading never
     * resets, so later loads do not wait.
     */
    public final void advanceLoading(boolean finish) {
        if (loadStep < 0) {
            return;
        }
        if (loadStep < loadSteps) {
            loadStep++;
        }
        if (loadStep > 1) {
            progressImage = null;
        }
        if (finish && loadStep < loadSteps) {
            loadStep = loadSteps;
        }
        if (loadStep == 1) {
            try {
                fadeIn(350L);
            } catch (Exception e) {}
        }
        repaintNow();
        if (loadStep >= loadSteps && waitCounter == 0) {
            key = 0;
            while (key == 0) {
                repaintFrame();
                try {
                    Thread.sleep(50L);
                } catch (Exception e) {}
                waitCounter++;
                if (waitCounter >= 10) {
                    waitCounter = 0;
                }
            }
            waitCounter = 100;
        }
        try {
            Thread.sleep(7L);
        } catch (Exception e) {}
    }

    public final void stepLoading() {
        advanceLoading(false);
    }

    /**
     * Starts a loading screen only when no mode is active and no level switch is under way. It
     * does so only for kinds 0 and 4 unless search positioning is on, and not while a screen is
     * already showing, though the start time is still recorded. Steps by kind: 0 gives 43, 1 gives
     * 38, 3 gives 15, 4 gives 8 and any other kind 3. Returns whether a screen was started.
     */
    public final boolean startLoading(int kind) {
        if (mode <= 0 && !switchingLevel) {
            if (!searchPositioning && kind != 0 && kind != 4) {
                return false;
            }
            loadStartTime = System.currentTimeMillis();
            if (loadStep >= 0) {
                return false;
            }
            if (waitCounter < 100) {
                waitCounter = 0;
            }
            progressImage = utils.loadImage(new StringBuffer().append("orl").append(altLanguage ? "u" : "r").append(".png").toString(), true);
            if (progressImage == null) {
                progressImage = utils.loadImage("or.png", true);
            }
            loadStep = 0;
            loadSteps = 3;
            if (kind == 4) {
                loadSteps = 8;
            }
            if (kind == 0) {
                loadSteps = 43;
            }
            if (kind == 1) {
                loadSteps = 5;
                loadSteps += 33;
            }
            if (kind == 3) {
                loadSteps = 15;
            }
            return true;
        }
        return false;
    }

    /**
     * Fades out over 350 ms, then marks that no loading screen is shown, which brings back normal
     * painting and frame padding.
     */
    public final void finishLoading() {
        progressImage = null;
        try {
            fadeOut(350L);
        } catch (Exception e) {}
        loadStep = -1;
    }

    /**
     * Shortens a title to fit maxWidth. When maxWidth is 0, the limit is the screen width less
     * four units and, with withCounter, less room for a counter like "    37/37". Outside modes,
     * the codes "32", "33" and "34" become texts from message row 4, and a text starting with '<'
     * loses its first seven characters. Text that does not fit keeps characters while they fit
     * before the width of "... ", and "..." is appended.
     */
    public final String fitText(String text, boolean withCounter, int maxWidth) {
        if (mode <= 0 && text != null && text.equals("32")) {
            text = GameUtils.decode(messages[4][0]);
        }
        if (mode <= 0 && text != null && text.equals("33")) {
            text = GameUtils.decode(messages[4][1]);
        }
        if (mode <= 0 && text != null && text.equals("34")) {
            text = GameUtils.decode(messages[4][2]);
        }
        textPadding = 0;
        if (text == null) {
            return "";
        }
        if (text.charAt(0) == '<') {
            text = text.substring(7, text.length());
        }
        int width = maxWidth;
        if (maxWidth == 0) {
            width = screenWidth - unit * 4 - (withCounter ? textFont.stringWidth("    37/37") : 0) - textPadding;
        }
        int available = width - this.textMargin * 2;
        if (font.stringWidth(text) < available) {
            return text;
        }
        int limit = available - font.stringWidth("... ");
        String result = "";
        int index = 0;
        char ch = text.charAt(0);
        for (int x = textFont.spacing + textFont.charWidth(ch); x < limit; x += textFont.charWidth(ch)) {
            result = new StringBuffer().append(result).append(ch).toString();
            index++;
            ch = text.charAt(index);
        }
        int end;
        // Trailing spaces and dots are removed before the three dots are added, so "Word. " ends
        // as "Word...".
        for (end = result.length() - 1; (result.charAt(end) == ' ' || result.charAt(end) == '.') && end > 0; end--) {}
        String trimmed = result.substring(0, end + 1);
        return new StringBuffer().append(trimmed).append("...").toString();
    }

    private String fitTitle(String text) {
        return fitText(text, false, 0);
    }

    /**
     * Byte-encoded counterpart of fitText for text in the utils encoding; with stripBullet it also
     * removes a leading "* " bullet. A null text gives a one-byte array holding 0. A text that
     * does not fit is cut where its characters stop fitting before the width of "... ", and the
     * result ends in three encoded dots.
     */
    public final byte[] fitBytes(byte[] text, boolean withCounter, int maxWidth, boolean stripBullet) {
        if (mode <= 0 && text != null && text.length >= 2 && text[0] == utils.encodeChar('3')) {
            if (text[1] == utils.encodeChar('2')) {
                text = messages[4][0];
            }
            if (text[1] == utils.encodeChar('3')) {
                text = messages[4][1];
            }
            if (text[1] == utils.encodeChar('4')) {
                text = messages[4][2];
            }
        }
        if (stripBullet && text.length > 2 && text[0] == utils.encodeChar('*') && text[1] == utils.encodeChar(' ')) {
            byte[] stripped = new byte[text.length - 2];
            System.arraycopy(text, 2, stripped, 0, stripped.length);
            text = stripped;
        }
        textPadding = 0;
        if (text == null) {
            byte[] empty;
            (empty = new byte[1])[0] = 0;
            return empty;
        }
        if (text[0] == utils.encodeChar('<')) {
            byte[] stripped = new byte[text.length - 7];
            System.arraycopy(text, 7, stripped, 0, text.length - 7);
            text = stripped;
        }
        int width = maxWidth;
        if (maxWidth == 0) {
            width = screenWidth - unit * 4 - (withCounter ? textFont.stringWidth("    37/37") : 0) - textPadding;
        }
        if (utils.bytesWidth(text) < width) {
            return text;
        }
        int limit = width - font.stringWidth("... ");
        byte[] buffer = new byte[text.length + 20];
        int count = 0;
        int index = 0;
        byte ch = text[0];
        for (int x = textFont.spacing + utils.charWidth(ch); x < limit; x += utils.charWidth(ch)) {
            buffer[count] = ch;
            count++;
            index++;
            ch = text[index];
        }
        int end = buffer.length - 1;
        byte dot = utils.encodeChar('.');
        byte space = utils.encodeChar(' ');
        for (; (buffer[end] == space || buffer[end] == dot) && end > 0; end--) {}
        byte[] result = new byte[end + 1 + 3];
        System.arraycopy(buffer, 0, result, 0, end + 1);
        result[result.length - 1] = dot;
        result[result.length - 2] = dot;
        result[result.length - 3] = dot;
        return result;
    }

    /**
     * The thin scrollbar is 4 pixels wide. The wide one is as wide as the widest of images 21 to
     * 23, measured once and cached.
     */
    public final short getScrollbarWidth() {
        if (!thinScrollbar) {
            if (cachedScrollbarWidth == 0) {
                cachedScrollbarWidth = (short) Math.max(uiImages[21].getWidth(),
                        Math.max(uiImages[22].getWidth(), uiImages[23].getWidth()));
            }
            return cachedScrollbarWidth;
        }
        return 4;
    }

    /**
     * Shows a notice band for one frame plus 10 ms, and never during a loading screen. Kind -1
     * only repaints. Kind 1 shows at most one notice per 2.5 seconds and alternates between the
     * two notice texts; other kinds show the first one.
     */
    final void flashNotice(int kind) {
        if (loadStep >= 0) {
            return;
        }
        if (kind == -1) {
            repaintFrame();
            try {
                Thread.sleep(10L);
                return;
            } catch (Exception e) {
                return;
            }
        }
        if (kind == 1) {
            long now;
            if ((now = System.currentTimeMillis()) - lastNoticeTime <= 2500L) {
                return;
            }
            repaintFrame();
            lastNoticeTime = now;
            if (this.blinkToggle) {
                noticeIndex = 0;
            } else {
                noticeIndex = 1;
            }
            this.blinkToggle = !this.blinkToggle;
        }
        noticeVisible = true;
        repaintFrame();
        try {
            Thread.sleep(10L);
        } catch (Exception e) {}
        noticeVisible = false;
        noticeIndex = 0;
    }

    /**
     * Draws messages[6][1 + noticeIndex] centred on a translucent band whose middle sits a quarter
     * of the height above the bottom. On a 320-pixel screen with a 12-pixel font, the band starts
     * at 320 - 80 - 6 - 1 = 233.
     */
    private void drawNotice(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (font != null && messages != null) {
            String text = GameUtils.decode(messages[6][1 + noticeIndex]);
            graphics.setColor(0, 180, 0);
            GameBase.fillAlpha(graphics, 0, screenHeight - (screenHeight >> 2) - (font.getHeight() >> 1) - 1,
                    screenWidth, font.getHeight() + 2, 4278923, 186);
            font.drawString(graphics, text, (screenWidth >> 1) - (font.stringWidth(text) >> 1),
                    screenHeight - (screenHeight >> 2) - (font.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Covers the screen with fadeColor at fadeAlpha when the device supports alpha. Errors while
     * drawing are ignored.
     */
    private void drawFade(Graphics graphics) {
        if (fadeAlpha > 0 && utils.alphaSupported) {
            try {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                GameBase.fillAlpha(graphics, 0, 0, screenWidth, screenHeight, fadeColor, fadeAlpha);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Raises fadeAlpha from 0 past 255 while repainting, with frames lasting at least 55 ms. Each
     * frame adds 256 * elapsed / duration, at least 1. For 350 ms and 55 ms frames that is 40, so
     * seven frames with alpha 0 to 240 are drawn. Without alpha support it returns at once, and
     * alpha is cleared at the end.
     */
    private void fadeOut(long duration) {
        if (!utils.alphaSupported) {
            fadeAlpha = 0;
            return;
        }
        fadeColor = 0;
        fadeAlpha = 0;
        long frame = 55L;
        while (fadeAlpha <= 255) {
            long start = System.currentTimeMillis();
            repaintNow();
            long end;
            long elapsed;
            if ((elapsed = (end = System.currentTimeMillis()) - start) < frame) {
                try {
                    Thread.sleep(frame - elapsed);
                } catch (Exception e) {}
                elapsed = frame;
            }
            int delta;
            if ((delta = (int) (256L * elapsed / duration)) < 1) {
                delta = 1;
            }
            fadeAlpha += delta;
        }
        try {
            Thread.sleep(40L);
        } catch (Exception e) {}
        fadeAlpha = 0;
    }

    private void fadeOutDefault() {
        fadeOut(500L);
    }

    /**
     * Lowers fadeAlpha from 255 to 0 in the same way. With 500 ms and 55 ms frames the step is 28,
     * and a final repaintFrame shows the unfaded screen.
     */
    private void fadeIn(long duration) {
        if (!utils.alphaSupported) {
            fadeAlpha = 0;
            return;
        }
        fadeColor = 0;
        fadeAlpha = 255;
        long frame = 55L;
        while (fadeAlpha > 0) {
            long start = System.currentTimeMillis();
            repaintNow();
            long end;
            long elapsed;
            if ((elapsed = (end = System.currentTimeMillis()) - start) < frame) {
                try {
                    Thread.sleep(frame - elapsed);
                } catch (Exception e) {}
                elapsed = frame;
            }
            int delta;
            if ((delta = (int) (256L * elapsed / duration)) < 1) {
                delta = 1;
            }
            fadeAlpha -= delta;
        }
        repaintFrame();
        try {
            Thread.sleep(40L);
        } catch (Exception e) {}
        fadeAlpha = 0;
    }

    private void fadeInDefault() {
        fadeIn(500L);
    }

    /**
     * Reads a byte as 0 to 255, so -2 gives 254.
     */
    private static int unsigned(byte value) {
        int result = value;
        if (value < 0) {
            result = 256 + value;
        }
        return result;
    }

    /**
     * Makes this canvas the current display again, in full-screen mode, but only if a popup had
     * replaced it. state is 911 during the switch, so update does not count down keyDelayFrames
     * and paint draws no menu meanwhile.
     */
    final void restoreDisplay() {
        if (!popupShown) {
            return;
        }
        displayActive = true;
        short previousState = state;
        state = 911;
        Display.getDisplay(NET_Lizard.instance).setCurrent(this);
        setFullScreenMode(true);
        state = previousState;
        popupShown = false;
    }

    /**
     * Shows the canvas and starts the worker thread running run(). A thread can be started only
     * once, so a second call throws.
     */
    final void start() {
        Display.getDisplay(NET_Lizard.instance).setCurrent(this);
        thread.start();
    }

    public final void hideNotify() {
        super.hideNotify();
    }

    /**
     * Turns 0 to 255 back into a signed byte, so 254 gives -2.
     */
    private static byte toSignedByte(int value) {
        int result = value;
        if (value > 127) {
            result = value - 256;
        }
        return (byte) result;
    }

    /**
     * Runs on the event thread. Overlay gets the key first. Otherwise the code from
     * GameBase.mapKeyCode is folded onto the digit keys: -1 to 2, -2 to 8, -3 to 4, -4 to 6, -5
     * and -6 to 5, and -7 to the right soft key code. '*', the right soft key and 0 are flagged as
     * system keys and handled once per press; other keys stay pending and repeat while held.
     */
    protected final void keyPressed(int keyCode) {
        int code;
        if (Overlay.handleKey(code = GameBase.mapKeyCode(keyCode))) {
            return;
        }
        if (code == -1) {
            code = 50;
        }
        if (code == -2) {
            code = 56;
        }
        if (code == -3) {
            code = 52;
        }
        if (code == -4) {
            code = 54;
        }
        if (code == -6 || code == -5) {
            code = 53;
        }
        if (code == -7) {
            code = rightSoftKey;
        }
        if (code != 42 && code != rightSoftKey && code != 48) {
            pendingKey = true;
            pendingSystemKey = false;
        } else {
            pendingSystemKey = true;
            pendingKey = false;
        }
        keyHandled = false;
        key = code;
    }

    /**
     * If the press was already handled, the key clears at once. Otherwise keyReleasedFlag lets
     * processKey handle a quick tap once before clearing it.
     */
    protected final void keyReleased(int keyCode) {
        if (Overlay.handleRelease()) {
            return;
        }
        if (keyHandled) {
            key = 0;
            return;
        }
        keyReleasedFlag = true;
    }

    /**
     * Turns the current key into one navigation call. Nothing happens in dialog state 22, since
     * runDialog reads keys itself. Nothing happens either while consumeRepeat swallows repeats,
     * while keyCooldown runs or while input is blocked. In popup state 21 the key is dropped. Key
     * 2 moves up, 8 down, 4 left and 6 right; 5 fires, '#' goes back, 0 offers a return to the top
     * level, and 1, 3, 7 and 9 page the list.
     */
    private final void handleKey() {
        if (state == 22) {
            return;
        }
        if (consumeRepeat(false)) {
            return;
        }
        if (keyCooldown <= 0 && !inputBlocked) {
            if (state == 21) {
                key = 0;
                return;
            }
            // Marks the key as handled, so keyReleased clears it immediately.
            repeatDelay = 0L;
            keyRepeat = false;
            keyHandled = true;
            int left = 0;
            int right = 0;
            int up = 0;
            int down = 0;
            int back = 0;
            int fire = 0;
            int key7 = 0;
            int key9 = 0;
            int key3 = 0;
            int key1 = 0;
            int key0 = 0;
            switch (key) {
                case 35:
                    back = 1;
                    break;
                case 48:
                    key0 = 1;
                    break;
                case 49:
                    key1 = 1;
                    break;
                case 50:
                    up = 1;
                    break;
                case 51:
                    key3 = 1;
                    break;
                case 52:
                    left = 1;
                    break;
                case 53:
                    fire = 1;
                    break;
                case 54:
                    right = 1;
                    break;
                case 55:
                    key7 = 1;
                    break;
                case 56:
                    down = 1;
                    break;
                case 57:
                    key9 = 1;
                    break;
                default:
                    break;
            }
            if (key0 != 0) {
                confirmExit();
            }
            if (key1 != 0) {
                onKey1();
            }
            if (key3 != 0) {
                onKey3();
            }
            if (key7 != 0) {
                onKey7();
            }
            if (key9 != 0) {
                onKey9();
            }
            if (back != 0) {
                goBack();
            }
            if (right != 0) {
                moveRight();
            }
            if (left != 0) {
                moveLeft();
            }
            if (up != 0) {
                moveUp();
            }
            if (down != 0) {
                moveDown();
            }
            if (fire != 0) {
                select();
            }
            return;
        }
    }

    /**
     * After handling, a key that was already released is cleared.
     */
    private final void processKey() {
        handleKey();
        if (keyReleasedFlag) {
            key = 0;
            keyReleasedFlag = false;
        }
    }

    /**
     * Creates the default font once, and a second text font when the resources "cf" and "fnt1"
     * exist; otherwise both fields refer to the same font. Spacing is 2 on screens 240 pixels or
     * wider and 1 otherwise. Line spacing is scale + 1, less one for size class 3, giving 3 on a
     * 240-pixel screen and also 3 on a 200-pixel one.
     */
    private void initFonts() {
        if (font == null) {
            font = BitmapFont.createDefault();
            if (Storage.resources.size("cf") > 0 && Storage.resources.size("fnt1") > 0) {
                textFont = BitmapFont.create("1", "");
            } else {
                textFont = font;
            }
        }
        if (screenWidth >= 240) {
            font.spacing = 2;
            textFont.spacing = 2;
        } else {
            font.spacing = 1;
            textFont.spacing = 1;
        }
        font.lineSpacing = scale() + 1 - (sizeClass == 3 ? 1 : 0);
        textFont.lineSpacing = scale() + 1 - (sizeClass == 3 ? 1 : 0);
        font.init();
        textFont.init();
    }

    /**
     * Draws one frame in a fixed priority: Overlay, blank frames, the notice band, the loading
     * screen, then the view for state. The fade, the debug frame time and, when showNotice is set,
     * the notice follow. The loading screen also sets keyCooldown to 3 and clears key on every
     * paint, so keys pressed while loading are ignored.
     */
    public final void paint(Graphics graphics) {
        if (utils != null) {
            // utils draws through the Graphics of the current paint call.
            utils.graphics = graphics;
        }
        if (Overlay.paint(graphics)) {
            return;
        }
        if (blankFrames > 0) {
            blankFrames--;
            if (fillBlank) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(blankColor);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
            return;
        }
        if (noticeVisible) {
            drawNotice(graphics);
            return;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The screen is cleared to black whenever loadStep is 1 or less, which includes normal
        // drawing at -1.
        if (loadStep <= 1) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        if (!running) {
            return;
        }
        if (loadStep >= 0) {
            keyCooldown = 3;
            String caption = GameUtils.decode(messages[15][0]);
            // While waiting for a key at the end of loading, waitCounter values 1 to 4 draw the
            // bar in its waiting form. With waitCounter cycling from 0 to 9, the bar blinks.
            boolean waiting = waitCounter > 0 && waitCounter < 5;
            utils.drawProgress(textFont, waiting ? 0 : loadStep, loadSteps, caption, progressImage, waiting);
            key = 0;
            drawFade(graphics);
            return;
        }
        switch (state) {
            case -1:
                try {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    // Splash phase: the splash sits at three eighths of the height and waves while
                    // wave exists. The loading image sits near the bottom, followed by the
                    // progress line.
                    if (progress < screenWidth) {
                        if (wave == null) {
                            graphics.drawImage(splashImage, (screenWidth >> 1) - (splashImage.getWidth() >> 1),
                                    (screenHeight >> 3) * 3 - (splashImage.getHeight() >> 1),
                                    Graphics.TOP | Graphics.LEFT);
                        } else {
                            utils.drawWaving(splashImage, (screenWidth >> 1) - (splashImage.getWidth() >> 1),
                                    (screenHeight >> 3) * 3 - (splashImage.getHeight() >> 1), 1, wave[0], 2);
                            GameUtils.advanceWave(wave);
                            utils.resetClip();
                        }
                        if (loadingImage != null) {
                            graphics.drawImage(loadingImage, (screenWidth >> 1) - (loadingImage.getWidth() >> 1),
                                    screenHeight - (screenHeight >> 3) - (loadingImage.getHeight() >> 1),
                                    Graphics.TOP | Graphics.LEFT);
                        }
                        drawFade(graphics);
                        graphics.setColor(185, 185, 185);
                        // Grey centre bar, one and a half times progress wide and centred.
                        graphics.fillRect((screenWidth >> 1) - (progress >> 1) - (progress >> 2),
                                screenHeight - (screenHeight >> 4), progress + (progress >> 1), 1);
                        // Then progress pixels on each side fade from grey towards black. The
                        // value starts at 740, loses 640 / progress per pixel and is drawn as
                        // value >> 2. With progress 40 the first pixel is (740 - 16) >> 2 = 181
                        // and the last is (740 - 640) >> 2 = 25.
                        int redStep = 640 / progress;
                        int greenStep = 640 / progress;
                        int blueStep = 640 / progress;
                        int red = 740;
                        int green = 740;
                        int blue = 740;
                        // Progress line fading out towards both ends.
                        for (short n = 0; n < progress; n++) {
                            red -= redStep;
                            green -= greenStep;
                            blue -= blueStep;
                            if (red < 0) {
                                red = 0;
                            }
                            if (green < 0) {
                                green = 0;
                            }
                            if (blue < 0) {
                                blue = 0;
                            }
                            graphics.setColor(red >> 2, green >> 2, blue >> 2);
                            graphics.fillRect((screenWidth >> 1) - (progress >> 1) - n - 1,
                                    screenHeight - (screenHeight >> 4), 1, 1);
                            graphics.fillRect((screenWidth >> 1) + (progress >> 1) + n,
                                    screenHeight - (screenHeight >> 4), 1, 1);
                        }
                        break;
                    }
                    if (splashImage != null) {
                        graphics.drawImage(splashImage, (screenWidth >> 1) - (splashImage.getWidth() >> 1),
                                (screenHeight >> 1) - (splashImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                    }
                    // While a fade runs, the chooser is not drawn; only the fade colour covers the
                    // splash.
                    if (fadeAlpha > 0 && utils.alphaSupported) {
                        if (utils.alphaSupported) {
                            GameBase.fillAlpha(graphics, 0, 0, screenWidth, screenHeight, fadeColor, fadeAlpha);
                        }
                        break;
                    }
                    if (blinkCounter < 5) {
                        blinkCounter++;
                    } else {
                        blinkCounter = 0;
                    }
                    // Language chooser: a prompt box at mid height with the two flags below it.
                    // The box moves up when there is not enough room below it, and never above y =
                    // 3. Missing flag images are replaced by coloured stripes. The chosen flag
                    // pulses, and the other is covered by a translucent box.
                    if (languagePrompt != null) {
                        int boxHeight = font.getHeight() + unit * 2;
                        int boxTop = (screenHeight >> 1) - (font.getHeight() >> 1) - unit;
                        int flagHeight = languageFlags == null ? Math.min(screenWidth, screenHeight) / 5
                                : languageFlags[0].getHeight();
                        int gap = boxHeight + (boxHeight >> 1);
                        int flagWidth = languageFlags == null ? flagHeight * 2 - (flagHeight >> 2)
                                : languageFlags[0].getWidth();
                        // flagX leaves equal quarters of the free width at the outer edges. On a
                        // 176-pixel screen with 60-pixel flags it is (176 - 120) >> 2 = 14.
                        int flagX = screenWidth - flagWidth * 2 >> 2;
                        if (screenHeight - boxTop - boxHeight - (flagHeight + gap * 3) < 0) {
                            boxTop = screenHeight - (boxHeight + flagHeight + gap * 3);
                        }
                        if (boxTop < 3) {
                            boxTop = 3;
                        }
                        utils.fillBox(0, boxTop, screenWidth, boxHeight, 16777215);
                        textFont.drawString(graphics, languagePrompt,
                                (screenWidth >> 1) - (textFont.stringWidth(languagePrompt) >> 1),
                                boxTop + (boxHeight >> 1) - (font.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                        utils.resetClip();
                        int flagY = boxTop + boxHeight + gap;
                        if (languageFlags != null) {
                            utils.drawImage(graphics, languageFlags[0], flagX, flagY, 1, false);
                            utils.drawImage(graphics, languageFlags[1], screenWidth - flagX, flagY, 3, false);
                        } else {
                            int stripe = flagHeight * reciprocals[3] >> 16;
                            graphics.setColor(16514043);
                            graphics.fillRect(flagX, flagY, flagWidth, stripe);
                            graphics.setColor(74999);
                            graphics.fillRect(flagX, flagY + stripe, flagWidth, stripe);
                            graphics.setColor(14745883);
                            graphics.fillRect(flagX, flagY + stripe * 2, flagWidth, stripe + (flagHeight - stripe * 3));
                            int secondX = screenWidth - flagX - flagWidth;
                            int half = flagHeight >> 1;
                            graphics.setColor(16511496);
                            graphics.fillRect(secondX, flagY, flagWidth, half);
                            graphics.setColor(563195);
                            graphics.fillRect(secondX, flagY + half, flagWidth, half + (flagHeight - half * 2));
                        }
                        utils.drawPulse(altLanguage ? screenWidth - flagX - flagWidth : flagX, flagY, flagWidth,
                                flagHeight, languageWave[0], 1);
                        utils.resetClip();
                        utils.fillAlphaBox(!altLanguage ? screenWidth - flagX - flagWidth : flagX, flagY, flagWidth,
                                flagHeight, 134745, 140, 3);
                    }
                    break;
                } catch (Exception e) {
                    break;
                }
            case 0:
                if (menuType == 0) {
                    try {
                        if (iconMenu != null) {
                            iconMenu.paint(graphics);
                        }
                        break;
                    } catch (Exception e) {
                        break;
                    }
                }
                // With menuType 1 the state becomes 1, and the case falls through to draw the list
                // in the same frame.
                if (menuType == 1) {
                    state = 1;
                }
            case 1:
                try {
                    if (listMenu != null) {
                        listMenu.paint(graphics);
                    }
                } catch (Exception e) {
                    // A failed list paint puts back the list's saved top offset.
                    listMenu.topOffset = listMenu.savedTopOffset;
                }
                break;
            case 22:
                {
                    if (dialogLines == null) {
                        break;
                    }
                    int scrolled = 0;
                    // Up to five lines are shown, and longer texts scroll.
                    int visibleLines = Math.min(5, dialogLines.length);
                    int fits = dialogLines.length <= 5 ? 1 : 0;
                    if (resetScroll) {
                        resetScroll = false;
                        arrowDone = true;
                        if (showingDeal) {
                            arrowDone = false;
                            arrowX = (short) (screenWidth >> 2);
                            arrowY = 0;
                        } else {
                            arrowX = -10;
                            arrowY = -10;
                        }
                        scrollOffset = -visibleLines * font.getHeight();
                    }
                    if (fits != 0) {
                        scrollOffset = 0;
                    } else {
                        // Longer texts scroll by one eighth of the line height, at least 1, times
                        // scrollStep per frame. After the last line they wrap back to start below
                        // the box. With a 12-pixel font that is 1 pixel normally and 8 while key 8
                        // acts. Each wrap moves arrowX one pixel left, which ends the arrows'
                        // waiting position.
                        if (scrollOffset >= -visibleLines * font.getHeight() || scrollStep > 0) {
                            scrollOffset += Math.max(1, font.getHeight() >> 3) * scrollStep;
                            scrolled = 1;
                        }
                        if (scrollOffset >= font.getHeight() * dialogLines.length) {
                            arrowX--;
                            scrollOffset = -visibleLines * font.getHeight();
                        }
                    }
                    // scrollStep returns to 1, so a fast-scroll key lasts one frame per key pass.
                    scrollStep = 1;
                    if (dialogLines == null) {
                        return;
                    }
                    // The text block is centred vertically. It is moved up half a line once if
                    // that leaves room for image 16 above it, and put back if the header would
                    // then overlap.
                    int top = screenHeight - visibleLines * font.getHeight() >> 1;
                    int maxWidth = 0;
                    for (byte line = 0; line < visibleLines; line++) {
                        if (font.stringWidth(dialogLines[line]) > maxWidth) {
                            maxWidth = font.stringWidth(dialogLines[line]);
                        }
                    }
                    if (maxWidth < (screenWidth >> 2) * 3) {
                        maxWidth = (screenWidth >> 2) * 3;
                    }
                    int left = screenWidth - maxWidth >> 1;
                    int border = screenHeight <= 240 ? 1 : 2;
                    int originalTop = top;
                    int pictureHeight = 0;
                    if (uiImages[16] != null) {
                        pictureHeight = uiImages[16].getHeight() + unit + border;
                    }
                    int lineHeight = font.getHeight();
                    if (pictureHeight >= 0) {
                        int steps = 0;
                        for (; top - pictureHeight - lineHeight > 0 && steps < 1; top -= lineHeight >> 1, steps++) {}
                    }
                    int headerOffset = 0;
                    if (uiImages[13] != null && uiImages[16] != null) {
                        headerOffset = this.titleBarHeight - uiImages[16].getHeight() >> 1;
                        if (top - headerOffset < uiImages[16].getHeight()) {
                            top = originalTop;
                        }
                    }
                    if (uiImages[15] == null || !pictureDialog) {
                        pictureDialog = false;
                    }
                    if (dialogLines.length > 1) {
                        pictureDialog = false;
                    }
                    // The frame is symmetric about the screen centre, so its width and height
                    // follow from its left and top positions.
                    drawFrame(graphics, border, left - unit - border, headerOffset + top - unit - border,
                            screenWidth - (left - unit - border) * 2, screenHeight - (top - unit - border) * 2,
                            dialogStyle + 1, true, true);
                    int textTop = originalTop;
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    if (!pictureDialog) {
                        graphics.setClip(0, headerOffset + textTop + (fits == 0 ? (textFont.lineSpacing >> 1) - 1 : 0),
                                screenWidth, visibleLines * font.getHeight() - (fits == 0 ? (textFont.lineSpacing >> 1) - 2 : 0));
                        for (byte line = 0; line < dialogLines.length; line++) {
                            textFont.drawString(graphics, dialogLines[line],
                                    (screenWidth >> 1) - (textFont.stringWidth(dialogLines[line]) >> 1),
                                    headerOffset + textTop + line * font.getHeight() + (textFont.lineSpacing >> 1) - scrollOffset,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        short barHeight = this.titleBarHeight;
                        utils.drawMarquee(graphics, textFont, dialogLines[0], 0, barHeight, screenWidth,
                                textFont.getHeight(), 1, 0, 95, 0, 0);
                    }
                    // Scroll hints: triangles above and below the text bounce by arrowBounce,
                    // which cycles from scale() + 1 down to 1 while the text scrolls.
                    if (fits == 0) {
                        if (scrolled != 0) {
                            if (arrowBounce > 1) {
                                arrowBounce--;
                            } else {
                                arrowBounce = (byte) (scale() + 1);
                            }
                        }
                        int arrowSize = scale() * 2;
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.setColor(4278923);
                        graphics.fillTriangle((screenWidth >> 1) - arrowSize,
                                headerOffset + textTop + visibleLines * font.getHeight() + arrowBounce,
                                (screenWidth >> 1) + arrowSize,
                                headerOffset + textTop + visibleLines * font.getHeight() + arrowBounce, screenWidth >> 1,
                                headerOffset + textTop + arrowSize + visibleLines * font.getHeight() + arrowBounce);
                        graphics.fillTriangle((screenWidth >> 1) - arrowSize - 1, headerOffset + textTop - arrowBounce,
                                (screenWidth >> 1) + arrowSize + 1, headerOffset + textTop - arrowBounce,
                                screenWidth >> 1, headerOffset + textTop - arrowSize - arrowBounce - 1);
                        if (arrowX < 0 && arrowY < 0) {
                            break;
                        }
                        // During the deal text the extra arrows first sit below the text. After
                        // the first wrap they ease towards the bottom corners by a quarter of the
                        // remaining distance each frame, and arrowDone is set once they arrive.
                        if (arrowX == screenWidth >> 2) {
                            arrowY = (short) (headerOffset + textTop + visibleLines * font.getHeight());
                        } else {
                            if (arrowY < screenHeight) {
                                arrowY++;
                                arrowY += screenHeight - arrowY >> 2;
                            }
                            if (arrowX > 0) {
                                arrowX--;
                                arrowX -= arrowX >> 2;
                            }
                            if (arrowX <= arrowSize && arrowY >= screenHeight - arrowSize) {
                                arrowDone = true;
                                arrowX = -10;
                                arrowY = -10;
                            }
                        }
                        graphics.fillTriangle(screenWidth - arrowX - arrowSize, arrowY + arrowBounce,
                                screenWidth - arrowX + arrowSize, arrowY + arrowBounce, screenWidth - arrowX,
                                arrowY + arrowSize + arrowBounce);
                        graphics.fillTriangle(arrowX - arrowSize, arrowY + arrowBounce, arrowX + arrowSize,
                                arrowY + arrowBounce, arrowX, arrowY + arrowSize + arrowBounce);
                    }
                    break;
                }
            default:
                break;
        }
        drawFade(graphics);
        // Debug mode marks the top-left corner and shows the last frame time in milliseconds.
        if (debugMode && splashImage == null) {
            try {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(128, 0, 0);
                if (debugMarker) {
                    graphics.fillRect(0, 0, 5, 5);
                }
                font.drawString(graphics, new StringBuffer().append("").append(frameTime).toString(), 0,
                        font.getHeight() * 3 + 5, Graphics.TOP | Graphics.LEFT);
            } catch (Exception e) {}
        }
        if (showNotice) {
            drawNotice(graphics);
        }
    }

    /**
     * Draws a horizontal bar from skin parts, using skin[2][part] as the width of each part. Parts
     * 0, 0, 0 draw a plain black bar with an outline, skinRowHeight - 4 high and centred on y.
     * Otherwise the end caps are drawn only when the middle width is not negative; that width is
     * the full width less half of skin[2][5] and less both caps. If it is negative, the fill takes
     * the whole inner width. The combination 2, 3, 4 adds parts 1 and 5 on top.
     */
    public final void drawSkinBar(int leftPart, int middlePart, int rightPart, int x, int width, int y,
            int fillHeight, short[][] skin, Image[] images, int clipX, int clipY, int clipWidth, int clipHeight) {
        if (leftPart == 0 && middlePart == 0 && rightPart == 0) {
            Graphics graphics = utils.graphics;
            int barHeight = skinRowHeight - 4;
            int barTop = y - (barHeight >> 1);
            utils.resetClip();
            graphics.setColor(0);
            graphics.fillRect(0, barTop, screenWidth, barHeight);
            graphics.setColor(9307148);
            graphics.drawRect(-1, barTop - 1, screenWidth + 1, barHeight + 1);
            return;
        }
        int innerWidth;
        int middleWidth;
        if ((middleWidth = (innerWidth = width - (skin[2][5] >> 1)) - skin[2][leftPart] - skin[2][rightPart]) >= 0) {
            utils.drawSkinPart(leftPart, x, y, skin, images, 4, x, clipY, innerWidth, clipHeight);
            utils.drawSkinPart(rightPart, x + innerWidth, y, skin, images, 6, x, clipY, innerWidth, clipHeight);
        } else {
            middleWidth = innerWidth;
        }
        if (middleWidth > 0) {
            int middleX = x + skin[2][leftPart];
            utils.drawSkinFill(middlePart, middleX, middleWidth, y, fillHeight, skin, images, middleX, clipY,
                    middleWidth, clipHeight);
        }
        if (leftPart == 2 && middlePart == 3 && rightPart == 4) {
            utils.drawSkinPart(1, x, y + (skin[3][4] >> 1), skin, images, 7, clipX, clipY, clipWidth, clipHeight);
            utils.drawSkinPart(5, x + innerWidth, y, skin, images, 5, clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Splits a 16-bit value into big-endian signed bytes, first taking negatives modulo 65536. -2
     * gives 65534, so the high byte 255 becomes -1 and the low byte 254 becomes -2.
     */
    static final byte[] toBytes(int value) {
        if (value < 0) {
            value = 65536 + value;
        }
        byte[] result = new byte[2];
        int high = value / 256;
        int low = value - 256 * high;
        result[0] = toSignedByte(high);
        result[1] = toSignedByte(low);
        return result;
    }

    /**
     * Inverse of toBytes. The bytes -1 and -2 give 65534, which is above 32767 and so becomes -2.
     */
    static final int toShort(byte high, byte low) {
        int value;
        if ((value = 256 * unsigned(high) + unsigned(low)) > 32767) {
            value -= 65536;
        }
        return value;
    }

    /**
     * Synchronous repaint without frame padding, for the fades and the loading screen, which time
     * themselves.
     */
    private final void repaintNow() {
        repaint();
        serviceRepaints();
        frameEnd = System.currentTimeMillis();
        frameTime = frameEnd - frameStart;
        frameStart = System.currentTimeMillis();
    }

    /**
     * Sets up fonts, Overlay and utils, loads resources and saved state, shows the intro, then
     * probes features behind the first loading screen. The outer loop runs one session per pass.
     * prepareMenu builds the menu, and the inner loop runs frames until running is cleared,
     * exitRequested is set or, in demo mode, Overlay.update returns true. After each session
     * everything returns to the top level. When running ends, the state is saved and the
     * application quits.
     */
    public final void run() {
        unit = scale();
        running = true;
        initFonts();
        refreshRequested = false;
        Overlay.init(this, font);
        demoMode = Overlay.resolveDemo(demoMode);
        if (Overlay.isFinished()) {
            NET_Lizard.quit();
            return;
        }
        // The site address comes from the SiteURL application property, falling back to
        // MIDlet-Info-URL; hasSiteUrl records whether either one exists.
        if (siteUrl == null) {
            try {
                siteUrl = NET_Lizard.instance.getAppProperty("SiteURL");
            } catch (Exception e) {}
        }
        if (siteUrl == null) {
            try {
                siteUrl = NET_Lizard.instance.getAppProperty("MIDlet-Info-URL");
            } catch (Exception e) {}
        }
        if (storeName.length() > 4) {
            storeName = storeName.substring(0, 4);
        }
        if (demoMode) {
            storeName = new StringBuffer().append(storeName).append("d").toString();
        }
        demoModeCopy = demoMode;
        hasSiteUrl = siteUrl != null;
        menuType = 0;
        optionTwo = true;
        popupShown = false;
        int lastKey = -1000;
        // utils must exist before loadResources, which uses it to encode the message table.
        utils = new GameUtils(this, font);
        utils.instance = utils;
        loadResources();
        loadState();
        if (running) {
            showIntro();
        }
        if (running) {
            splashImage = null;
            background = null;
            createGradientLine();
            startLoading(0);
            stepLoading();
            Storage.ready = true;
            Storage.open();
            detectFeatures();
        }
        state = 0;
        key = 0;
        firstLoad = true;
        while (running) {
            prepareMenu();
            firstLoad = false;
            // The flag passed to Overlay.update is true when no refresh is pending and the screen
            // is in the icon state or inside a mode.
            while (running && (!demoMode || !Overlay.update(!refreshRequested && (state == 0 || mode > 0)))) {
                // While Overlay covers the screen, the loop only repaints every 7 ms.
                if (Overlay.isShowing()) {
                    repaint();
                    serviceRepaints();
                    try {
                        Thread.sleep(7L);
                        continue;
                    } catch (Exception e) {
                        continue;
                    }
                }
                refreshRequested = false;
                try {
                    Thread.sleep(1L);
                } catch (Exception e) {}
                if (exitRequested) {
                    break;
                }
                boolean pressed = false;
                // skipKey discards one key unless that key is '#'.
                if (skipKey && key != 35) {
                    skipKey = false;
                    keyRepeat = false;
                    key = 0;
                } else if (key != 0) {
                    if (pendingSystemKey || pendingKey) {
                        processKey();
                        pendingSystemKey = false;
                    }
                    pressed = true;
                } else {
                    repeatStarted = false;
                }
                if (Overlay.consumesInput()) {
                    continue;
                }
                // With keyRepeat set, a held key stays non-pending. Once it is released,
                // pendingKey is set again and lastKey is reset.
                if (keyRepeat) {
                    if (pressed) {
                        if (key == lastKey) {
                            pendingKey = false;
                        } else {
                            lastKey = key;
                            pendingKey = false;
                        }
                    } else {
                        pendingKey = true;
                        lastKey = -1000;
                    }
                }
                if (exitRequested) {
                    break;
                }
                update();
                if (exitRequested) {
                    break;
                }
                // A pass right after a dialog may skip its repaint; otherwise the frame is drawn
                // and padded to 77 ms.
                if (skipRepaint > 0) {
                    skipRepaint--;
                } else {
                    repaintFrame();
                }
                // Frame pacing for held keys applies only at the normal scroll step; otherwise the
                // repeat countdown is reset.
                if (limitFrames && scrollStep == 1) {
                    waitRepeat(pressed, repeatDelay);
                } else {
                    consumeRepeat(true);
                }
                // Releasing or changing the key resets the initial repeat delay.
                if (key == 0 || key != repeatKey) {
                    consumeRepeat(true);
                }
                limitFrames = true;
                if (exitRequested) {
                    break;
                }
            }
            // Session end: back to the top level with no menu, no mode and no pending mode, so the
            // next prepareMenu starts fresh.
            depth = 0;
            listMenu = null;
            iconMenu = null;
            exitRequested = false;
            state = 0;
            depth = 0;
            listMenu = null;
            iconMenu = null;
            mode = 0;
            pendingMode = -1;
            nextMode = 0;
            showNotice = false;
            switchingLevel = false;
        }
        // State is saved once more before the application quits.
        saveState(true);
        Storage.dirty = true;
        Storage.save();
        NET_Lizard.quit();
    }

    /**
     * Repaints when the canvas becomes visible again; any error is ignored.
     */
    public final void showNotify() {
        super.showNotify();
        try {
            repaintFrame();
            return;
        } catch (Exception e) {
            return;
        }
    }
}
