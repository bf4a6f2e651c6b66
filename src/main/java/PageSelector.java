import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Selection screen that lists the available pages with their images and
 * titles. Handles scrolling, focus navigation, the preview image of the
 * selected page and confirming a choice.
 */
public final class PageSelector {

    /** Host screen. */
    GameScreen          game;

    /** Image and layout helper of the host screen. */
    GameUtils           utils;

    /** Per-page state: 1 for the selected page, 3 otherwise. */
    byte[]              pageFrames;

    /** Per-page value, reset to 0 whenever the selection changes. */
    byte[]              pageStates;

    /** Per-page value, reset to 2 whenever the selection changes. */
    byte[]              pageModes;

    /** Layout applied before the rows are drawn. */
    byte[]              previewLayout;

    /** Sprite data of each page row. */
    short[][]           pageSprites;

    /** Text lines of each page row. */
    String[][]          pageTexts;

    /** Row images ("p<n>.png"), or null if none exist. */
    Image[]             pageImages;

    /** Overlay images ("p<n>_1.png") drawn onto the preview background, or null if none exist. */
    Image[]             pageOverlays;

    /** Images for unselected rows ("p<n>_0.png"), or null if none exist. */
    Image[]             pageImagesAlt;

    /** Font used to draw the rows. */
    BitmapFont          renderer;

    /** Number of rows that fit on screen. */
    byte                visibleCount;

    /** Number of page rows. */
    byte                itemCount;

    /** Index of the first visible row. */
    byte                windowStart;

    /** Current scroll offset of the rows, in pixels. */
    short               scrollPos;

    /** Horizontal inset subtracted from the usable width. */
    short               horizontalInset;

    /** Height of one row. */
    short               rowHeight;

    /** Selected page index. */
    byte                selected;

    /** Selection at the time the per-page states were last updated. */
    byte                lastSelected;

    /** One entry for each available page. */
    boolean             pageEnabled[];

    /** Catalogue number of each available page. */
    byte                pageNumbers[];

    /** Layout applied at the start of painting. */
    short[]             layoutData;

    /** Title of each available page. */
    String[]            pageTitles;

    /** Step used to build layoutData, derived from the row height. */
    short pageStep;

    /** Extra spacing between rows, in pixels. */
    short rowPadding;

    /** Upper bound for the row padding, derived from the usable width. */
    short maxRowPadding;

    /** Left margin of the rows. */
    short leftMargin;

    /** Right margin of the rows. */
    short rightMargin;

    /** Y offset of the first row below the title. */
    short topOffset;

    /** Vertical clearance below the last visible row. */
    short bottomMargin;

    /** Base padding used to derive other spacing values. */
    short spacing;

    /** Vertical gap used to centre the rows. */
    short gap = 0;


    /** Vertical offset of the footer image; counts up to zero while it slides in. */
    short hintOffset;


    public PageSelector(GameScreen game) {
        spacing     = 3;
        scrollPos   = 0;
        windowStart = 0;
        horizontalInset = 0;
        rowHeight   = 0;
        selected    = 0;
        lastSelected= 0;
        pageStep    = 0;
        hintOffset  = 0;
        this.game = game;
        this.game.setBackgroundDimmed(false);
        utils = this.game.utils;
        this.game.resetCornerWave();
        renderer = this.game.font;


        // Left and right margins around the rows, per level.
        leftMargin  = (short)(Math.max(this.game.getScrollbarWidth() + 1 - spacing, spacing) + this.game.leftMargin[this.game.sizeClass - 1]);
        // leftMargin above is at least spacing, which is still the initial 3 here, not
        // scale(). The per-level arrays need sizeClass to be at least 1.
        rightMargin = (short)(this.game.getScrollbarWidth() + 1 + this.game.rightMargin[this.game.sizeClass - 1]);

        boolean unlocked;
        if (unlocked = this.game.startLoading(1)) {
            this.game.reloadIcons();
            this.game.stepLoading();
        }
        this.game.startTime = System.currentTimeMillis();
        this.game.title = null;
        windowStart = (byte)this.game.savedWindowStart;
        this.game.restoreDisplay();
        // Build the catalogue (which pages exist, their images and labels).
        loadPageIndices();
        // This needs pageNumbers from loadPageIndices, and it sets rowHeight and horizontalInset,
        // which computeLayout reads.
        loadImages();

        this.game.stepLoading();
        loadTitles();

        this.game.stepLoading();
        // Spacing is replaced only after the margins have been computed with the initial value.
        this.spacing     = (short)this.game.scale();
        this.topOffset   = this.game.updateTitleBarHeight();
        this.bottomMargin = (short)this.game.bottomBarHeights[this.game.sizeClass - 1];
        this.game.stepLoading();
        this.maxRowPadding = 0;
        this.rowPadding  = 0;
        computeLayout();

        // Each page has its own state.
        pageFrames = new byte[pageEnabled.length];
        pageStates = new byte[pageEnabled.length];
        pageModes  = new byte[pageEnabled.length];
        for (byte i = 0; i < pageEnabled.length; i++) {
            pageFrames[i] = 3;
            pageStates[i] = 0;
            pageModes[i]  = 2;
        }
        // The selected page starts in its active state.
        pageFrames[selected] = 1;

        this.game.pauseTime = System.currentTimeMillis();
        // The overlay is closed only when icon images were loaded at the start of construction.
        if (unlocked) {
            this.game.advanceLoading(true);
            this.game.finishLoading();
        }

        // Spread leftover vertical space as row padding, within the limit.
        gap = (short)(this.game.screenHeight - this.topOffset - this.bottomMargin);
        // This first pass runs with rowPadding 0 and only sizes the padding. For example, with 178
        // pixels free, 4 rows of 30 leave 58, halved to 29, so the padding becomes
        // min(maxRowPadding, 7).
        gap -= (itemCount * (this.rowPadding + this.rowHeight));
        if (gap < 0) {
            gap = 0;
        } else {
            gap /= 2;
        }
        if (gap > 0) {
            rowPadding =
                (short)Math.max(this.rowPadding, Math.min(this.maxRowPadding, gap / itemCount));
        }

        // Compute the final gap.
        gap = (short)(this.game.screenHeight - this.topOffset - this.bottomMargin);
        gap -= (itemCount * (this.rowPadding + this.rowHeight));
        if (gap < 0) {
            gap = 0;
        } else {
            gap /= 2;
        }


        // Level 3 uses a sixth of the row height, other levels a fifth; for example, rowHeight 30
        // gives 5 or 6.
        pageStep = (short)(this.rowHeight / (this.game.sizeClass == 3 ? 6 : 5));
        layoutData = utils.createLayout(0, pageStep);
        // The footer starts a quarter row below its place and paint moves it up 1 pixel per frame;
        // for example, rowHeight 40 takes 10 frames.
        hintOffset = (short)(-(this.rowHeight >> 2));
        previewLayout = utils.createPulse(-1, 3, 1, 1, false, 1);
    }

    // -------------------------------------------------------------------
    // Scrolling
    // -------------------------------------------------------------------

    /** Rebuild the layout and move the visible window so the selection is inside it. */
    public final void updateWindow() {
        layoutData = utils.createLayout(0, pageStep);
        // Stepping one row at a time keeps windowStart <= selected < windowStart + visibleCount.
        while (selected < windowStart * 1) {
            windowStart--;
        }
        while (selected >= (windowStart + visibleCount) * 1) {
            windowStart++;
        }
    }

    // -------------------------------------------------------------------
    // Selection / deactivation
    // -------------------------------------------------------------------

    /** Deactivate the previously-selected page and activate a new one. */
    private void setCurrent(short index, short slot) {
        // Reset the previous page.
        pageFrames[slot] = 3;
        pageStates[slot] = 0;
        pageModes[slot] = 2;
        // Activate the new page.
        selected = (byte)index;
        pageFrames[index] = 1;
        pageStates[index] = 0;
        pageModes[index] = 2;
        lastSelected = selected;
    }

    /** Select a page by index; indices past the end are ignored. */
    public final void selectPage(short page) {
        if (page >= pageTitles.length) {
            return;
        }
        setCurrent(page, selected);
    }

    /** Derive the visible row count, the padding limit and the item count. */
    private final void computeLayout() {
        // The product is shifted right by 16 bits, so the result is truncated. rowHeight + spacing
        // must be a valid reciprocals index, so rowHeight has to be set by loadImages first.
        visibleCount = (byte)((game.screenHeight - bottomMargin - topOffset - spacing) *
                                 GameScreen.reciprocals[rowHeight + spacing] >> 16);
        maxRowPadding = (short)((game.screenWidth - rightMargin - leftMargin - 1 * horizontalInset) *
                               GameScreen.reciprocals[2] >> 16);
        itemCount = 0;
        // Count the pages using a byte counter.
        byte remaining = (byte)pageEnabled.length;
        while (remaining > 0) {
            remaining--;
            itemCount++;
        }
    }


    // -------------------------------------------------------------------
    // Image loading
    // -------------------------------------------------------------------

    private void loadImages() {
        game.uiImages[13] = null;
        game.uiImages[13] = utils.loadImage("c13.png", true);
        utils.prepareCaption(game.tree[0][0]);
        int total = pageNumbers.length;
        pageSprites = new short[total][];
        pageTexts   = new String[total][];
        pageImages  = new Image[total];
        pageImagesAlt = new Image[total];
        pageOverlays  = new Image[total];

        // Load the image sets; a set without any image becomes null.
        {
            short leftSlots  = leftMargin;
            short rightSlots = rightMargin;
            boolean allMissing = true;
            for (int i = 0; i < total; i++) {
                pageImages[i] = utils.loadImage("p" + pageNumbers[i] + ".png", true);
                if (pageImages[i] != null) allMissing = false;
            }
            // A null set lets callers test the whole set at once; with no alternate images,
            // drawRow falls back to pageImages.
            if (allMissing) pageImages = null;
            allMissing = true;
            for (int i = 0; i < total; i++) {
                pageImagesAlt[i] = utils.loadImage("p" + pageNumbers[i] + "_0.png", true);
                if (pageImagesAlt[i] != null) allMissing = false;
            }
            if (allMissing) pageImagesAlt = null;
            allMissing = true;
            for (int i = 0; i < total; i++) {
                pageOverlays[i] = utils.loadImage("p" + pageNumbers[i] + "_1.png", false);
                if (pageOverlays[i] != null) allMissing = false;
            }
            if (allMissing) pageOverlays = null;
            for (int i = 0; i < total; i++) {
                pageSprites[i] = utils.buildSprites(
                    renderer, null, pageImages, i, i,
                    game.tree[1 + pageNumbers[i]][1],
                    pageTexts,
                    leftSlots,
                    game.screenWidth - leftSlots - rightSlots,
                    game.iconHeight);
            }
        }
        GameUtils.normalizeSprites(pageSprites);
        horizontalInset = 10;
        // The row height comes from the first page's sprites after normalizing, so at least one
        // page must exist or pageSprites[0] fails.
        rowHeight = (short)GameUtils.spriteHeight(pageSprites[0]);
    }

    /**
     * Draw the selected page's overlay onto the shared background image and
     * compose the preview of its text.
     */
    public final void updatePreview() {
        if (pageOverlays != null) {
            Image bg    = game.uiImages[13];
            Image box   = pageOverlays[selected];
            if (box != null) {
                // Image.getGraphics only works on a mutable image. The overlay is drawn into the
                // shared background, so earlier overlays stay there until c13.png is loaded again.
                Graphics g = bg.getGraphics();
                // The overlay is centred and bottom-aligned; for example,
                // a 40x20 box on a 100x80 background lands at (30, 60).
                g.drawImage(box,
                    (bg.getWidth() >> 1) - (box.getWidth() >> 1),
                    bg.getHeight() - box.getHeight(),
                    Graphics.TOP | Graphics.LEFT);
            }
        }
        game.pixelBuffer = utils.composeImage(pageTexts[selected]);
    }

    // -------------------------------------------------------------------
    // Catalogue helpers
    // -------------------------------------------------------------------

    private final void loadPageIndices() {
        // The first catalogue entry holds the page count as decimal digits.
        int count = 0;
        int base = 1;
        for (int cat = game.tree[0][0].length() - 1; cat >= 0; cat--) {
            // The digits are read right to left, with '0' being 48; for example, "12" gives 2 * 1
            // + 1 * 10 = 12. An empty entry gives 0 pages.
            count = count + (game.tree[0][0].charAt(cat) - 48) * base;
            base *= 10;
        }
        boolean[] probe = new boolean[count];
        byte pageCount = 0;
        for (byte i = 0; i < probe.length; i++) {
            try {
                // Pages are probed by 1-based number, and page 1 is left out unless allowFirst is
                // set. An exception leaves that page out instead of aborting the scan.
                if (game.isAvailable(i + 1, true)) {
                    if (game.allowFirst || i + 1 != 1) {
                        probe[i] = true;
                        pageCount++;
                    }
                }
            } catch (Exception e) {}
        }
        pageEnabled = new boolean[pageCount];
        pageNumbers = new byte[pageCount];
        byte out = 0;
        for (byte i = 0; i < probe.length; i++) {
            if (probe[i]) {
                pageEnabled[out] = probe[i];
                // The stored number is 0-based. Catalogue rows and levelNodes add 1 because row 0
                // holds the page count.
                pageNumbers[out] = i;
                out++;
            }
        }
    }

    private final void loadTitles() {
        pageTitles = new String[pageEnabled.length];
        String[][] catalog = game.tree;
        for (byte i = 0; i < pageEnabled.length; i++) {
            pageTitles[i] = catalog[pageNumbers[i] + 1][1];
        }
    }

    // -------------------------------------------------------------------
    // Rendering
    // -------------------------------------------------------------------

    /** Main paint routine -- draws background, footer, scroll bar, labels and all rows. */
    public final void paint(Graphics g) {
        GameUtils.applyLayout(layoutData);
        short scrW = game.screenWidth;
        short scrH = game.screenHeight;
        // Bring the per-page states in line with a changed selection.
        if (lastSelected != selected) {
            setCurrent((short)selected, (short)lastSelected);
        }

        {
            GameScreen gs = game;
            gs.clearScreen(0, g, true);
        }
        // Draw the footer image, shifted by hintOffset while it slides in.
        if (game.bannerImage != null && scrW >= 176) {
            int barH = game.gradientLine.getHeight();
            g.setClip(0, 0, scrW, scrH);
            g.drawImage(game.bannerImage,
                 (scrW >> 1) - (game.bannerImage.getWidth() >> 1),
                 scrH - barH - game.bannerImage.getHeight() - hintOffset,
                 Graphics.TOP | Graphics.LEFT);
        }
        // Animate the footer in by stepping hintOffset toward zero.
        if (hintOffset < 0) {
            hintOffset++;
        }
        g.setClip(0, 0, scrW, scrH);
        // Draw a scroll bar when not all rows fit.
        if (itemCount > visibleCount) {
            // With a scroll bar the rows are no longer centred, so they start right under the
            // title. The field stays 0 for the rest of this paint, including drawRows.
            gap = 0;
            int scrollRange = (itemCount - visibleCount) * (rowHeight + rowPadding);
            // This is the thumb length: spacing * 12 in compact layout, otherwise the height of
            // icon 23. It is taken off the track so the thumb fits, and drawScrollbar gets the
            // full length back as trackHeight + thumbHeight.
            int thumbHeight = spacing * 4 * 3;
            if (!game.thinScrollbar) {
                thumbHeight = game.uiImages[23].getHeight();
            }
            int trackHeight = scrH - bottomMargin - topOffset - thumbHeight;
            int arrowSpace;
            if (!game.thinScrollbar) {
                arrowSpace = game.uiImages[21].getHeight()
                        + game.uiImages[22].getHeight();
                arrowSpace += 6;
            } else {
                arrowSpace = 0;
            }
            trackHeight -= arrowSpace;
            // Thumb position: scroll offset mapped onto the track length.
            short thumbPos = (short)(scrollPos * trackHeight / scrollRange);
            {
                short x = (short)(scrW - rightMargin
                                  + (game.sizeClass <= 2 ? 2 : 1));
                boolean hasRows = itemCount > visibleCount;
                int yInset;
                if (!game.thinScrollbar) {
                    yInset = game.uiImages[21].getHeight();
                    yInset += 3;
                } else {
                    yInset = 0;
                }
                game.drawScrollbar(hasRows, x,
                                (short)(topOffset + yInset),
                                (short)(trackHeight + thumbHeight), thumbPos, g, thumbHeight);
            }
        }

        game.drawHeader(g);
        g.setClip(0, 0, scrW, scrH);
        paintLabels(g);
        drawRows(g);
    }

    /** Paint the labels chosen by the current menu depth. */
    private void paintLabels(Graphics g) {
        byte[] leftLabel = game.capitalize(game.messages[1][6]);
        byte[] rightLabel = game.capitalize(game.messages[1][1]);
        // At the top menu level, message 4 is used instead of message 1.
        if (game.depth <= 0) {
            rightLabel = game.capitalize(game.messages[1][4]);
        }
        game.drawSoftKeys(g, leftLabel, rightLabel);
    }

    /** Ease the scroll offset toward the window start and paint the rows. */
    private void drawRows(Graphics g) {
        // Move by half the distance, or by one pixel when close.
        short delta = (short)(scrollPos - windowStart * (rowHeight + rowPadding));
        scrollPos -= (Math.abs(delta) > 2 ? (Math.abs(delta) >> 1)
                       : Math.abs(delta) > 0 ? 1 : 0) * (delta < 0 ? -1 : 1);
        short clipL   = leftMargin;
        short clipT   = topOffset;
        int   clipW   = game.screenWidth - leftMargin - rightMargin;
        short clipB   = (short)(game.screenHeight - topOffset - bottomMargin);
        g.setClip(clipL, clipT, clipW, clipB);
        byte gridIdx = 0;
        GameUtils.advanceWave(previewLayout);
        g.setClip(0, topOffset, game.screenWidth,
                  game.screenHeight - bottomMargin - topOffset);
        for (byte row = 0; row < itemCount; row++) {
            for (byte c = 0; c < 1; c++) {
                // Each row is placed below the title, shifted by the scroll offset, the centring
                // gap and spacing. Rows outside the area are still drawn and are cut off by the
                // clip.
                int slotTop = topOffset
                              + rowPadding
                              + row * (rowHeight + rowPadding)
                              - scrollPos
                              + gap + spacing;
                drawRow(slotTop, selected == gridIdx, row);
                gridIdx++;
                if (gridIdx >= pageEnabled.length) {
                    break;
                }
            }
            if (gridIdx >= pageEnabled.length) {
                break;
            }
            if (row > itemCount) {
                break;
            }
        }
        return;
    }

    private void drawRow(int top, boolean active, int index) {
        String[] textRow = pageTexts[index];
        Image[]  imgs;
        // Unselected rows use the alternate images when they exist.
        if (!active && pageImagesAlt != null) {
            imgs = pageImagesAlt;
        } else {
            imgs = pageImages;
        }
        utils.drawSprite(renderer, pageSprites[index], imgs, textRow,
                          top, 0, null, active);
    }

    // -------------------------------------------------------------------
    // Navigation
    // -------------------------------------------------------------------

    /** Move the selection forward; past the end it is clamped or wraps to the start. */
    public final void selectNextPage() {
        selected++;
        if (selected >= pageEnabled.length) {
            if (selected < itemCount * 1) {
                while (selected >= pageEnabled.length) {
                    selected--;
                }
            } else {
                // Past the end, selected steps down to the first page.
                while (selected - 1 >= 0) {
                    selected--;
                }
            }
        }
        updateWindow();
    }
    /**
     * Confirm selection. Returns the name of the next screen to open, or an
     * empty string if the jump was short-circuited (e.g. restart path).
     */
    public final String confirm() {
        // Page number 0 is page 1, which exists only when allowFirst is set. At the top level it
        // restarts instead of opening, without saving the window.
        if (game.allowFirst && game.depth <= 0 && pageNumbers[selected] == 0) {
            game.requestRefresh();
            return "";
        }
        // The constructor restores this, so coming back keeps the same scroll window.
        game.savedWindowStart = windowStart;
        game.skipKey = true;
        // The depth is raised first so the name and page number are stored at the new depth; both
        // arrays must be longer than depth.
        game.depth++;
        String[] menuNames = game.levelTitles;
        int idx = game.depth;
        menuNames[idx] = pageTitles[selected];
        game.levelNodes[idx] = (short)(pageNumbers[selected] + 1);
        // An empty string is returned both here and on the restart path.
        return GameScreen.featureEnabled() ? "" : "open_my_interface_select";
    }

    /** Move the selection back one, wrapping to the last page. */
    public final void selectPrevious() {
        selected--;
        if (selected < 0) {
            // selected is a byte, so stepping below 0 gives -1, which is caught here.
            selected = (byte)(pageEnabled.length - 1);
        }
        updateWindow();
    }

    /** Move the selection forward one, wrapping to the first page. */
    public final void selectNext() {
        selected++;
        if (selected >= pageEnabled.length) {
            selected = 0;
        }
        updateWindow();
    }

    /** Move the selection back one; before the start it moves to the last page. */
    public final void scrollUp() {
        selected--;
        if (selected < 0) {
            while (selected + 1 < pageEnabled.length) {
                selected++;
            }
            if (selected + 1 >= pageEnabled.length
                    && selected + 1 < itemCount * 1) {
                selected++;
                while (selected >= pageEnabled.length) {
                    selected--;
                }
            }
        }
        updateWindow();
    }
}
