/*
 * Drives a scrollable list screen drawn on a MIDP Graphics canvas. It fills `lines` from the
 * game's menu tree (folder mode) or from a text resource (content mode), and prepareRows turns
 * tagged rows into multi-row blocks of wrapped text or images. The constructor measures fonts,
 * icons and screen margins to fix row height, page size and slack, then calls reload through
 * updateVisibleRows. Input methods change selectedIdx, topVisibleRow, fling speed or the detail
 * view, and select and back return a command string that is empty when they handled the key
 * themselves. paint runs every frame and eases scrollOffset toward topVisibleRow, advances the
 * fling, bounce, header and marquee animations, and reads the page caches and the one-entry
 * tag-type cache that resetSelectionCache clears.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrollable list display controller.
 * Manages text rows, image rows, and interactive selection.
 * Supports folder navigation and a detail view for the selected entry.
 */
public final class ScrollingMenu {

    int headerShift;            // Added to the expanded header height
    int indicatorWidth;         // Gap between the row icon and the row text
    int arrowPhase;             // Animation phase of the title arrows
    boolean settled;            // Fling animation rest state
    byte flingSpeed;            // Signed speed for fling animation
    int savedCursor;            // Selection before the last fling step
    String title;               // Menu title/header text

    // ---- Tag and digit codes ----
    byte digit0;
    /**
     * Digit codes are compared against the style and alignment bytes of tag heads and against the
     * second byte of two-code menu entries.
     */
    byte digit1;
    byte digit2;
    byte digit3;
    byte digit4;
    byte digit5;
    byte digit6;
    /**
     * A continuation row is exactly the two bytes tagOpen, tagClose. A block head is seven or more
     * bytes, with tagOpen first, a kind byte second and tagClose at index 6.
     */
    byte tagClose;
    /**
     * Kind byte of image heads. Their two-digit number indexes pageImages, pageHeights and
     * pageOffsets directly.
     */
    byte tagImage;
    byte tagOpen;
    /**
     * Kind byte of text page heads. prepareRows lays out their body into renderedPages and
     * rewrites their number to the page's position.
     */
    byte tagSheet;
    /**
     * Kind byte for blocks that paint places with tagOffsets and pageSpans. prepareRows inserts no
     * continuation rows for these heads.
     */
    byte tagText;

    short scrollFrames;         // Frames before the selected text starts scrolling
    byte swipeTicks;            // Signed count of repeated moves
    byte idleTicks;

    // ---- Page caches (image/text) ----
    Image[] pageImages;         // Cached page images
    /**
     * Indexed by image number. prepareRows stores the fewest rows whose combined height is
     * strictly greater than the image height.
     */
    short[] pageHeights;        // Page image height in rows
    /**
     * Half the pixels left over in those rows, which centres the image vertically. Example: three
     * 18-pixel rows for a 40-pixel image leave 14 pixels, giving 7.
     */
    short[] pageOffsets;        // Y offset per page image
    byte[][][] pageData;        // Cached text page data
    /**
     * After prepareRows, entry n holds the wrapped rows of the n-th sheet kept, and n is the
     * number written back into that sheet's head. openDetail reuses these rows for the detail
     * view.
     */
    byte[][][] renderedPages;   // Rendered row data per text page
    short[] pageSpans;          // Span count per page
    /**
     * List rows each sheet spans, counting its head row. paint multiplies it by the row pitch to
     * get the block height.
     */
    short[] textRowCounts;      // Row count per text page
    short[] tagOffsets;         // Y offset per tag row group
    /**
     * Half the gap between a sheet's row span and its text height, which centres the text inside
     * the block.
     */
    short[] textOffsets;        // Y offset per text page

    boolean firstPaint;         // First paint flag (auto-advance)
    boolean suspended;          // Screen suspended flag
    boolean detailMode;         // false = list, true = detail view
    BitmapFont textFont;        // Normal text font
    BitmapFont detailFont;      // Detail view font
    /**
     * Set only for the entry list when the game holds no entry names. select then returns an empty
     * command.
     */
    boolean noItems;            // No items flag (empty list)
    /**
     * Set for the entry list. It lets select continue past the mode check that would otherwise
     * return the interface command.
     */
    boolean historyList;
    private GameScreen game;

    // ---- Text marker ----
    int bestMarkerDist;
    /**
     * Where paint draws the cursor image. When both markerX and markerY are zero, no line
     * qualified this frame and no cursor is drawn.
     */
    int markerX;
    int markerY;

    // ---- Drawing ----
    int maxGlyphHeight;         // Largest icon height
    byte[] blinkWave;           // Blink state buffer for the selection icon
    int maxGlyphWidth;          // Largest icon width
    Image primaryIcon;          // Selected item icon
    Image secondaryIcon;        // Unselected item icon
    Image badgeIcon;            // Badge icon for type 1 screens
    Image frameIcon;            // Frame icon

    // ---- Layout ----
    short lineGap;              // Extra gap between rows
    short bottomMargin;         // Bottom margin
    short bounceOffset;         // Overscroll bounce offset
    short listSlack;            // Leftover list height
    short detailSlack;          // Leftover detail height
    short labelWidth0;          // Left margin
    short labelPadding;         // Right margin
    short topOffset;            // Y start of list area
    /**
     * Current header height. paint shrinks it toward 0 on normal screens and grows it toward
     * expandedMax on tall screens.
     */
    short expandedHeight;
    /**
     * Target header height, fixed by the constructor. It is zero on screens that are not tall.
     */
    short expandedMax;
    /**
     * paint shifts topOffset by the header, the bounce and the overscroll while drawing, then
     * restores it from here before each return.
     */
    short savedTopOffset;
    short padding;              // Inner padding
    short cachedType;           // Cached selection type
    /**
     * -10 matches no row position, so the next tagTypeAt call recomputes.
     */
    short cachedIdx;            // Cached selection index
    int iconInset;              // Indent for icons
    boolean folderMode;         // true = folder listing, false = content display
    short minItemHeight;        // Row height
    short visibleRows;          // Rows that fit on screen
    short topVisibleRow;        // First row scrolled into view
    short totalRows;            // Total content rows
    short scrollOffset;         // Vertical scroll offset (pixels)
    int marginRows;             // Rows kept free below the selection
    /**
     * Rows that fully fit once padding and the header are removed. pageUp and pageDown also jump
     * pageRows - 1 rows.
     */
    short pageRows;             // Page scroll row count
    private GameUtils utils;
    int textClip;               // Left shift of row text on the top menu
    int viewportHeight = 0;     // Detail view height
    short detailRows;           // Rows that fit in the detail view
    int detailScroll;           // Detail view scroll offset
    int detailMaxScroll;        // Detail view scroll limit
    int detailVelocity;         // Detail view scroll velocity
    char detailStyle;           // Detail view style code
    char detailAlign;           // Detail view alignment code
    short selectedIdx;          // Current selected row index
    String lastCommand;         // Last soft key command
    byte[][] detailLines;       // Rendered detail text rows
    byte scrollSpeed;           // Text scroll direction/multiplier
    short scrollPauseTicks;     // Pause at the end of the text scroll
    /**
     * After prepareRows, every block head is followed by its two-byte continuation rows, so list
     * index times row pitch gives each row's y.
     */
    byte[][] lines;             // Content rows (tag bytes or text)
    /**
     * For folder lists, the offset of each kept row's child from the first child. pushFolder adds
     * it to levelNodes, and the top menu uses it as an image index into uiImages.
     */
    short[] rowIds;             // Row-to-ID mapping
    /**
     * Counted with commas, a narrow glyph, so it bounds from above how many characters can show at
     * once.
     */
    short windowChars;          // Characters drawn for the selected row
    /**
     * Counted with the widest glyph. paint skips scrolled-out text in chunks of this many
     * characters.
     */
    short wideWindowChars;      // Widest glyphs fitting the text area
    short windowPx;             // Width of windowChars widest glyphs
    /**
     * Pixels the selected row's text has scrolled left. Every selection move resets it to 0.
     */
    short textScroll;           // Text scroll position of the selected row
    short textVelocity;         // Text scroll speed
    short textMaxScroll;        // Text scroll speed limit
    short textAreaWidth;        // Visible width of row text

    /**
     * The order of steps matters. Icons load before the row height is taken, and the layout fields
     * come before updateVisibleRows, because reload and prepareRows read minItemHeight,
     * labelWidth0, labelPadding and padding. computeTextClip runs last because it walks `lines`.
     */
    public ScrollingMenu(boolean folderMode, String title, GameScreen game) {
        detailMode = false;
        detailVelocity = 0;
        padding = 3;
        scrollOffset = 0;
        topVisibleRow = 0;
        scrollFrames = 0;
        textMaxScroll = 4;
        selectedIdx = 0;
        listSlack = 0;
        detailSlack = 0;
        detailRows = 0;
        iconInset = 0;
        firstPaint = true;
        headerShift = -1;
        marginRows = 0;
        settled = true;
        flingSpeed = 0;
        savedCursor = 0;
        textClip = 0;
        cachedIdx = -10;
        cachedType = 0;
        noItems = false;
        historyList = false;
        swipeTicks = 0;
        idleTicks = 0;
        bounceOffset = 0;
        indicatorWidth = 0;
        arrowPhase = 0;
        maxGlyphWidth = 0;
        maxGlyphHeight = 0;
        suspended = false;
        lastCommand = "";
        scrollSpeed = 1;
        scrollPauseTicks = 0;
        noItems = false;
        historyList = false;
        firstPaint = true;
        this.game = game;
        this.game.restoreDisplay();
        this.game.setBackgroundDimmed(true);
        utils = this.game.utils;
        // The tag characters are encoded once through utils, so rows can be matched byte by byte
        // against these fields.
        tagClose = utils.encodeChar('>');
        tagOpen = utils.encodeChar('<');
        tagSheet = utils.encodeChar('s');
        tagText = utils.encodeChar('t');
        tagImage = utils.encodeChar('i');
        digit0 = utils.encodeChar('0');
        digit1 = utils.encodeChar('1');
        digit2 = utils.encodeChar('2');
        digit3 = utils.encodeChar('3');
        digit4 = utils.encodeChar('4');
        digit5 = utils.encodeChar('5');
        digit6 = utils.encodeChar('6');
        this.game.confirmedAction = false;
        // On the top menu, moveDown and moveUp keep marginRows extra rows between the selection
        // and the page edge.
        if (this.game.depth <= 0) {
            marginRows = 2;
        } else {
            marginRows = 0;
        }
        // When startLoading reports true, it takes one extra step here, and the overlay is closed
        // at the end of the constructor.
        boolean loading = this.game.startLoading(3);
        if (loading) {
            this.game.stepLoading();
        }
        this.game.stepLoading();
        this.game.stepLoading();
        this.game.stepLoading();
        detailLines = null;
        detailMode = false;
        this.game.customDialogText = null;

        // Image caches are indexed by the two-digit number in image tag rows. prepareRows drops
        // image rows whose number is not below pictureCount.
        pageImages = new Image[this.game.pictureCount];
        pageHeights = new short[this.game.pictureCount];
        pageOffsets = new short[this.game.pictureCount];
        pageData = new byte[this.game.textTagCount][][];
        pageSpans = new short[this.game.textTagCount];
        tagOffsets = new short[this.game.textTagCount];
        for (int i = 0; i < pageImages.length; i++) {
            pageImages[i] = null;
            pageHeights[i] = 0;
            pageOffsets[i] = 0;
        }
        for (int i = 0; i < pageData.length; i++) {
            pageData[i] = null;
            pageSpans[i] = 0;
            tagOffsets[i] = 0;
        }

        this.title = title;
        // Below the top level the game's title follows this menu's title.
        if (this.game.depth > 0) {
            this.game.title = title;
        }
        this.folderMode = folderMode;
        textFont = this.game.textFont;
        // Both fonts are the same game font, so the selected row and the detail view are measured
        // with textFont metrics.
        detailFont = this.game.textFont;
        this.game.stepLoading();
        loadIcons();
        lineGap = 0;
        // Row height is the largest of the font height, the selected icon height and the skin row
        // height. Example: font 14, icon 16, skin 18 give 18.
        minItemHeight = (short) Math.max(Math.max(textFont.getHeight(),
                primaryIcon == null ? 0 : primaryIcon.getHeight()), this.game.skinRowHeight);
        padding = (short) this.game.scale();
        iconInset = padding * 2;
        // iconInset ends at 0, so page widths, clips and panels carry no icon indent.
        iconInset = 0;
        // indicatorWidth equals padding, plus one pixel on size class 1.
        indicatorWidth = padding + (this.game.sizeClass == 1 ? 1 : 0);
        expandedHeight = 0;
        // The title bar is one text line plus the gradient line. topOffset adds the size class's
        // top margin and one more pixel. Example: font 12, gradient 2, margin 4 give 19.
        int titleHeight = textFont.getHeight() + this.game.gradientLine.getHeight();
        topOffset = (short) (Math.max(titleHeight, 0) + this.game.topMargin[this.game.sizeClass - 1]);
        topOffset++;
        // Tall screens and the top menu start the list at y 0. Size class 3 adds 3 pixels unless
        // the top-menu rule zeroes it again.
        if (this.game.tallScreen) {
            topOffset = 0;
        }
        if (this.game.sizeClass == 3) {
            topOffset += 3;
        }
        if (this.game.depth <= 0) {
            topOffset = 0;
        }
        this.game.fallbackTitleBarHeight = topOffset;
        // expandedHeight takes the game's title bar height plus headerShift (-1). On screens that
        // are not tall, both it and expandedMax are zeroed.
        expandedHeight = (short) Math.max(expandedHeight, this.game.updateTitleBarHeight());
        expandedHeight += headerShift;
        expandedMax = expandedHeight;
        if (!this.game.tallScreen) {
            expandedHeight = 0;
            expandedMax = 0;
        }
        bottomMargin = 0;
        // The bottom margin is the soft-key bar height for the size class plus textMargin - 1,
        // plus 2 pixels on size class 1.
        bottomMargin = (short) (this.game.bottomBarHeights[this.game.sizeClass - 1] + (this.game.textMargin - 1)
                + (this.game.sizeClass == 1 ? 2 : 0));
        // Multiplying by reciprocals[pitch] and shifting right 16 acts as a fixed-point division
        // by the row pitch. Example: 180 free pixels and an 18-pixel pitch give 10 rows.
        visibleRows = (short) ((this.game.screenHeight - bottomMargin - topOffset
                - (!this.game.tallScreen && this.game.depth > 0 ? (short) 0 : expandedHeight))
                * GameScreen.reciprocals[minItemHeight + lineGap] >> 16);
        // On tall screens the header restarts at 0, and paint grows it to expandedMax frame by
        // frame.
        if (this.game.tallScreen) {
            expandedHeight = 0;
        }
        // The wider of the two candidate glyphs is used, so strings built from it give a
        // pessimistic per-character width.
        String wideGlyph = "\u0429";
        if (textFont.stringWidth("\u0429") < textFont.stringWidth("W")) {
            wideGlyph = "W";
        }
        // Left margin is half the padding rounded up plus the size class's left margin. Example:
        // padding 3 and margin 2 give 4.
        labelWidth0 = (short) ((padding + 1 >> 1) + this.game.leftMargin[this.game.sizeClass - 1]);
        // Right margin leaves room for the scrollbar, one pixel and the right margin, but is never
        // less than padding.
        labelPadding = (short) Math.max(this.game.getScrollbarWidth() + 1 + this.game.rightMargin[this.game.sizeClass - 1], padding);
        this.game.stepLoading();
        updateVisibleRows();
        textVelocity = 0;
        // Text width is the screen less both margins, three paddings, the selected icon and the
        // indicator gap.
        textAreaWidth = (short) (this.game.screenWidth - labelWidth0 - labelPadding - padding * 3
                - (primaryIcon == null ? 0 : primaryIcon.getWidth()) - indicatorWidth);
        String spacer = "";
        windowChars = 0;
        // Commas are appended until the string reaches textAreaWidth. The count may exceed the fit
        // by one, which still works as an upper bound.
        for (; textFont.stringWidth(spacer) < textAreaWidth; spacer = spacer + ",") {
        }
        windowChars = (short) spacer.length();
        String wideSpacer = "";
        wideWindowChars = 0;
        // Same loop with the wide glyph, giving a count of characters that certainly fit.
        for (; textFont.stringWidth(wideSpacer) < textAreaWidth; wideSpacer = wideSpacer + wideGlyph) {
        }
        wideWindowChars = (short) wideSpacer.length();
        String scrollText = "";
        for (short k = 0; k < windowChars; k++) {
            scrollText = scrollText + wideGlyph;
        }
        // Pixel width of windowChars wide glyphs. paint skips chunks only while a chunk this wide
        // still lies left of textScroll.
        windowPx = (short) textFont.stringWidth(scrollText);
        this.game.stepLoading();
        resetSelectionCache();

        // Starting from visibleRows, rows are dropped until they fit the height left after
        // margins, padding and the header; listSlack keeps the unused pixels. Example: 200 pixels
        // and 18-pixel rows give 11 rows and listSlack 2.
        int rows = visibleRows;
        // Free list height, with the same header rule as visibleRows but using expandedMax because
        // expandedHeight may already have been zeroed.
        int remaining = this.game.screenHeight - topOffset - bottomMargin - padding * 2
                - (!this.game.tallScreen && this.game.depth > 0 ? (short) 0 : expandedMax);
        int requiredHeight;
        for (requiredHeight = (minItemHeight + lineGap) * rows; remaining < requiredHeight;
                requiredHeight = (minItemHeight + lineGap) * rows) {
            rows--;
        }
        listSlack = (short) (remaining - requiredHeight);
        pageRows = (short) rows;
        // The same fit for the detail view, using the plain font line height and no row gap;
        // detailSlack keeps the slack.
        int textRows = (this.game.screenHeight - bottomMargin - topOffset)
                * GameScreen.reciprocals[textFont.getHeight()] >> 16;
        int remainingHeight = this.game.screenHeight - topOffset - bottomMargin - padding * 2
                - (!this.game.tallScreen && this.game.depth > 0 ? (short) 0 : expandedMax);
        int requiredTextHeight;
        for (requiredTextHeight = textFont.getHeight() * textRows; remainingHeight < requiredTextHeight;
                requiredTextHeight = textFont.getHeight() * textRows) {
            textRows--;
        }
        detailSlack = (short) (remainingHeight - requiredTextHeight);
        detailRows = (short) textRows;
        // Only when startLoading reported true does this screen advance and close the loading
        // overlay.
        if (loading) {
            this.game.advanceLoading(true);
            this.game.finishLoading();
        }
        // Needs `lines`, which reload filled through updateVisibleRows.
        computeTextClip();
        // Publishes twice the selected icon's width to the game as iconHalfWidth.
        this.game.iconHalfWidth = (short) (primaryIcon.getWidth() * 2);
        utils.flush();
    }

    /**
     * Finds how far row text can shift right on the top menu without the widest row leaving the
     * text area. textClip becomes the smallest of xMax - rowWidth over all rows, less twice the
     * indicator gap (doubled again on screens 176 pixels wide or more), floored at 0. Example:
     * xMax 150, widest row 100, indicator 3, width 240 give 50 - 12 = 38.
     */
    private void computeTextClip() {
        textClip = 1000;
        int xMax = game.screenWidth - labelWidth0 - labelPadding - (primaryIcon == null ? 0 : primaryIcon.getWidth())
                - padding * 3;
        for (int i = 0; i < lines.length; i++) {
            byte[] row = lines[i];
            String rowText = "";
            // Rows longer than three bytes keep an empty rowText, so none of the entry codes below
            // match them.
            if (row != null && row.length <= 3) {
                rowText = GameUtils.decode(row);
            }
            // On mode 0 or below, entry codes are replaced by the label paint actually shows, so
            // the measured width matches the drawn text.
            if (game.mode <= 0) {
                if (rowText != null && rowText.equals("31")) {
                    if (game.imagesEnabled) {
                        row = game.messages[7][1];
                    } else {
                        row = game.messages[7][0];
                    }
                }
                if (rowText != null && rowText.equals("35")) {
                    if (game.optionFour) {
                        row = game.messages[14][1];
                    } else {
                        row = game.messages[14][0];
                    }
                }
                if (rowText != null && rowText.equals("36")) {
                    if (game.optionThree) {
                        row = game.messages[13][1];
                    } else {
                        row = game.messages[13][0];
                    }
                }
                if (row != null && rowText.equals("32")) {
                    row = game.messages[4][0];
                }
                if (row != null && rowText.equals("33")) {
                    row = game.messages[4][1];
                }
                if (row != null && rowText.equals("34")) {
                    row = game.messages[4][2];
                }
            }
            // Rows are measured as encoded bytes with utils.bytesWidth.
            int xMaxCandidate = xMax - utils.bytesWidth(row);
            if (textClip > xMaxCandidate) {
                textClip = xMaxCandidate;
            }
        }
        // Applied after the loop so the gap counts once, not once per row.
        textClip -= indicatorWidth * 2 * (game.screenWidth < 176 ? 1 : 2);
        if (textClip < 0) {
            textClip = 0;
        }
    }

    /**
     * Puts the selection on the last row of the page by setting scrollOffset directly, with no
     * easing. Example: selection 12 and pageRows 10 give top row 3. Lists shorter than a page are
     * left unscrolled.
     */
    public final void scrollToSelection() {
        if (isInputBlocked()) {
            return;
        }
        if (lines.length < pageRows) {
            return;
        }
        int topRow;
        if ((topRow = selectedIdx - pageRows + 1) < 0) {
            topRow = 0;
        }
        scrollOffset = (short) (topRow * (minItemHeight + lineGap));
        topVisibleRow = (short) topRow;
    }

    public final void scrollToBottom() {
        // previous starts one below the selection so the loop runs at least once. It stops when a
        // moveDown call leaves selectedIdx unchanged.
        int previous = selectedIdx - 1;
        while (previous != selectedIdx) {
            previous = selectedIdx;
            moveDown();
        }
    }

    public final void scrollToTop() {
        // Same stop rule as scrollToBottom, stepping with moveUp until the selection stops moving.
        int previous = selectedIdx - 1;
        while (previous != selectedIdx) {
            previous = selectedIdx;
            moveUp();
        }
    }

    /** Draws the icon in front of a list row. */
    private final void drawRowMarker(Graphics g, int row) {
        // 1 selects primaryIcon. The selected row, or any row when no unselected icon exists,
        // starts highlighted.
        int highlighted = selectedIdx != row && secondaryIcon != null ? 0 : 1;
        // On content lists the selected row blinks. Each call advances blinkWave, and the
        // unselected icon shows while its first entry is not negative.
        if (!folderMode && selectedIdx == row && secondaryIcon != null) {
            GameUtils.advanceWave(blinkWave);
            if (blinkWave[0] >= 0) {
                highlighted = 0;
            }
        }
        // The badge wins when mode is 1 or more and a banner image loads; next comes the
        // frame icon when a background is drawn.
        Image img = game.mode >= 1 && GameScreen.emptyImage() != null ? badgeIcon
                : frameIcon != null && GameScreen.extraEnabled() ? frameIcon
                : highlighted != 0 ? primaryIcon : secondaryIcon;
        // Only drawn below the top menu. The clip keeps the icon out of the header and bottom bar
        // and narrows with half the bounce.
        if (game.depth > 0) {
            g.setClip(0, topOffset + padding - 2, game.screenWidth,
                    game.screenHeight - topOffset - bottomMargin - padding * 2 - (bounceOffset >> 1) + 4);
            // Vertical position centres primaryIcon's height in the row, whichever image was
            // chosen, one pixel lower.
            g.drawImage(img, labelWidth0 + padding,
                    topOffset + row * (minItemHeight + lineGap) + lineGap + (minItemHeight >> 1)
                    - (primaryIcon.getHeight() >> 1) - scrollOffset + 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Folder and file lists load different icon pairs. When the selected icon is missing, the
     * unselected one stands in, so later getWidth calls on primaryIcon rely on at least one
     * loading.
     */
    private final void loadIcons() {
        frameIcon = utils.loadImage("f.png", false);
        badgeIcon = utils.loadImage("itel.png", false);
        if (!folderMode) {
            primaryIcon = utils.loadImage("file1.png", false);
            secondaryIcon = utils.loadImage("file.png", false);
            if (primaryIcon == null) {
                primaryIcon = secondaryIcon;
            }
        }
        if (folderMode) {
            primaryIcon = utils.loadImage("fold1.png", false);
            secondaryIcon = utils.loadImage("fold.png", false);
            if (primaryIcon == null) {
                primaryIcon = secondaryIcon;
            }
        }
        // Largest width and height over the four icons. A null icon leaves the running value
        // unchanged.
        maxGlyphWidth = 0;
        maxGlyphHeight = 0;
        maxGlyphWidth = maxWidthOf(frameIcon, maxGlyphWidth);
        maxGlyphWidth = maxWidthOf(badgeIcon, maxGlyphWidth);
        maxGlyphWidth = maxWidthOf(primaryIcon, maxGlyphWidth);
        maxGlyphWidth = maxWidthOf(secondaryIcon, maxGlyphWidth);
        maxGlyphHeight = maxHeightOf(frameIcon, maxGlyphHeight);
        maxGlyphHeight = maxHeightOf(badgeIcon, maxGlyphHeight);
        maxGlyphHeight = maxHeightOf(primaryIcon, maxGlyphHeight);
        maxGlyphHeight = maxHeightOf(secondaryIcon, maxGlyphHeight);
        // blinkWave is the buffer drawRowMarker steps each frame and checks at index 0.
        blinkWave = utils.createPulse(-2, 1, 1, 1, false, 0);
    }

    /** Returns 0 for a plain row, 1 for an image or static tag row, 2 for other tag rows. */
    private byte tagTypeAt(int idx) {
        // One-entry cache keyed by row. Anything that rewrites `lines` must call
        // resetSelectionCache afterwards, as the constructor and reload do.
        if (cachedIdx == idx) {
            return (byte) cachedType;
        }
        int tagType = 0;
        // Only rows whose first byte is tagOpen are typed. All other rows, including empty ones,
        // are type 0.
        if (lines[idx] != null && lines[idx].length > 0 && lines[idx][0] == tagOpen) {
            int j;
            // Walks back over continuation rows to the block head, stopping at row 0.
            for (j = idx; j > 0 && lines[j][0] == tagOpen && lines[j][1] == tagClose; j--) {
            }
            // Heads with style '1' or '0', or of image kind, are type 1. select then starts or
            // stops a fling instead of opening them, and paint shows no left soft key for them.
            if (lines[j].length > 2 && lines[j][0] == tagOpen
                    && (lines[j][2] == digit1 || lines[j][2] == digit0 || lines[j][1] == tagImage)) {
                tagType = 1;
            } else {
                tagType = 2;
            }
        }
        cachedIdx = (short) idx;
        cachedType = (short) tagType;
        return (byte) tagType;
    }

    private byte currentTagType() {
        return tagTypeAt(selectedIdx);
    }

    /** Lays out text pages and images and inserts continuation rows for their extra height. */
    private final void prepareRows() {
        // Sized by the line count, which bounds the number of sheets. The arrays are compacted to
        // pageCount entries at the end.
        renderedPages = new byte[lines.length][][];
        textRowCounts = new short[lines.length];
        textOffsets = new short[lines.length];
        int extraRows = 0;
        int removed = 0;
        int pageCount = 0;
        // Local copies of the tag codes, encoded the same way as the fields.
        byte spaceByte = utils.encodeChar(' ');
        byte closeByte = utils.encodeChar('>');
        byte openByte = utils.encodeChar('<');
        byte sByte = utils.encodeChar('s');
        byte iByte = utils.encodeChar('i');
        byte t2Byte = utils.encodeChar('2');
        byte t3Byte = utils.encodeChar('3');
        byte t5Byte = utils.encodeChar('5');
        for (int i = 0; i < lines.length; i++) {
            // Null rows become a single space so every later index-0 read has a byte to read.
            if (lines[i] == null) {
                lines[i] = new byte[1];
                lines[i][0] = spaceByte;
            }
            // Head layout: tagOpen, kind, style, alignment, two number digits, tagClose, then an
            // optional body.
            if (lines[i].length >= 7 && lines[i][0] == openByte && lines[i][6] == closeByte) {
                // The two digit bytes are read as a two-digit number by subtracting 16 from each
                // byte.
                int nextIdx = (lines[i][4] - 16) * 10 + (lines[i][5] - 16);
                // Sheets with no body, exactly seven bytes long, are dropped and counted in
                // removed.
                if (lines[i][1] == sByte) {
                    if (lines[i].length > 7) {
                        try {
                            try {
                                byte[] header = new byte[7];
                                System.arraycopy(lines[i], 0, header, 0, 7);
                                byte[] body = new byte[lines[i].length - 7];
                                System.arraycopy(lines[i], 7, body, 0, lines[i].length - 7);
                                // Styles '2' and '3' choose detailFont and a layout 5 pixels
                                // narrower.
                                BitmapFont f = lines[i][2] != t2Byte && lines[i][2] != t3Byte ? textFont : detailFont;
                                int w0 = lines[i][2] != t2Byte && lines[i][2] != t3Byte ? 0 : 5;
                                // The page width is the screen less the margins, padding and icon
                                // inset, and 5 pixels less again when mode is above 0.
                                renderedPages[pageCount] = utils.layoutRows(body, f,
                                        game.screenWidth - (1 + labelWidth0 + padding + iconInset) - labelPadding
                                        - (game.mode <= 0 ? 0 : 5) - w0,
                                        true, false, game.optionFour && lines[i][3] == digit4 && game.mode <= 0);
                                // On mode above 0 the rows are expanded and then trimmed.
                                if (game.mode > 0) {
                                    renderedPages[pageCount] = utils.expandRows(renderedPages[pageCount]);
                                    renderedPages[pageCount] = utils.trimRows(renderedPages[pageCount]);
                                }
                                // The head is rebuilt with the original style and alignment bytes
                                // and the page number as two digits. Example: the third kept sheet
                                // gets "02", so paint and openDetail find it at renderedPages[2].
                                lines[i] = null;
                                lines[i] = new byte[7 + body.length];
                                lines[i][0] = openByte;
                                lines[i][1] = sByte;
                                lines[i][2] = header[2];
                                lines[i][3] = header[3];
                                String pageText = pageCount < 10 ? "0" + pageCount : "" + pageCount;
                                lines[i][4] = utils.encodeChar(pageText.charAt(0));
                                lines[i][5] = utils.encodeChar(pageText.charAt(1));
                                lines[i][6] = closeByte;
                                System.arraycopy(body, 0, lines[i], 7, body.length);
                                // Alignment '5' trims the rows again after layout.
                                if (lines[i][3] == t5Byte) {
                                    renderedPages[pageCount] = utils.trimRows(renderedPages[pageCount]);
                                }
                                // Rows needed: an estimate from reciprocals, raised until the rows
                                // are strictly taller than the text. Example: 5 lines of 10 pixels
                                // in 12-pixel rows need 5 rows (60 > 50). 4 lines of 12 pixels
                                // also need 5 rows, because 48 is not more than 48.
                                textRowCounts[pageCount] = (short) (renderedPages[pageCount].length * textFont.getHeight()
                                        * GameScreen.reciprocals[minItemHeight + lineGap] >> 16);
                                while (textRowCounts[pageCount] * (minItemHeight + lineGap)
                                        <= renderedPages[pageCount].length * textFont.getHeight()) {
                                    textRowCounts[pageCount]++;
                                }
                                // Example: 5 rows of 12 pixels around 50 pixels of text leave 10
                                // pixels, giving an offset of 5.
                                textOffsets[pageCount] = (short) (textRowCounts[pageCount] * (minItemHeight + lineGap)
                                        - renderedPages[pageCount].length * textFont.getHeight() >> 1);
                                // The head occupies one row, so the block adds textRowCounts - 1
                                // continuation rows.
                                extraRows += textRowCounts[pageCount] - 1;
                                pageCount++;
                            } catch (OutOfMemoryError pe) {
                                lines[i] = null;
                                removed++;
                            }
                        } catch (Exception pe) {
                            lines[i] = null;
                            removed++;
                        }
                    } else {
                        lines[i] = null;
                        removed++;
                    }
                } else if (lines[i][1] == iByte) {
                    // Image heads keep their original number, which indexes the image caches
                    // directly.
                    String nextIdxText = nextIdx < 10 ? "0" + nextIdx : "" + nextIdx;
                    // Image rows are kept only while imagesEnabled is set, the number is inside
                    // the cache and a resource with that number exists; all others are dropped.
                    if (game.imagesEnabled && nextIdx < pageImages.length
                            && (Storage.resources.size("/i" + nextIdxText + ".png") > 0
                            || Storage.resources.size("/i" + nextIdxText + ".jpg") > 0)) {
                        try {
                            try {
                                String imgIdxText = nextIdx < 10 ? "0" + nextIdx : "" + nextIdx;
                                // An image loads only when its cache slot is empty, so
                                // reload(false) reuses images already loaded.
                                if (pageImages[nextIdx] == null) {
                                    pageImages[nextIdx] = Storage.loadImage("/i" + imgIdxText
                                            + (Storage.resources.size("/i" + imgIdxText + ".png") > 0 ? ".png" : ".jpg"));
                                }
                                // Same rule as sheets: the estimate is raised until the rows are
                                // strictly taller than the image.
                                pageHeights[nextIdx] = (short) (pageImages[nextIdx].getHeight()
                                        * GameScreen.reciprocals[minItemHeight + lineGap] >> 16);
                                while (pageHeights[nextIdx] * (minItemHeight + lineGap) <= pageImages[nextIdx].getHeight()) {
                                    pageHeights[nextIdx]++;
                                }
                                // pageOffsets centres the image vertically in its rows, and
                                // extraRows counts its continuation rows.
                                pageOffsets[nextIdx] = (short) (pageHeights[nextIdx] * (minItemHeight + lineGap)
                                        - pageImages[nextIdx].getHeight() >> 1);
                                extraRows += pageHeights[nextIdx] - 1;
                            } catch (OutOfMemoryError pe) {
                                lines[i] = null;
                                removed++;
                            }
                        } catch (Exception pe) {
                            lines[i] = null;
                            removed++;
                        }
                    } else {
                        lines[i] = null;
                        removed++;
                    }
                }
            }
        }
        game.stepLoading();
        // New size is the old rows plus all continuation rows minus the dropped ones.
        byte[][] tmp = new byte[lines.length + extraRows - removed][];
        // j is the net shift from inserted and dropped rows, so tmp[k + j] is where row k lands.
        // Example: sheet of 3 rows at 0, a dropped row at 1 and a plain row at 2 give the sheet at
        // 0, continuations at 1 and 2, and the plain row at 3.
        int j = 0;
        for (int k = 0; k < lines.length; k++) {
            if (lines[k] != null && lines[k].length >= 7 && lines[k][0] == openByte && lines[k][6] == closeByte) {
                int nextIdx = (lines[k][4] - 16) * 10 + (lines[k][5] - 16);
                if (lines[k][1] == sByte) {
                    if (lines[k].length >= 7) {
                        tmp[k + j] = lines[k];
                        // The number was rewritten above to the page index, so textRowCounts is
                        // read at that index.
                        for (int i = 1; i < textRowCounts[nextIdx]; i++) {
                            j++;
                            tmp[k + j] = new byte[2];
                            tmp[k + j][0] = openByte;
                            tmp[k + j][1] = closeByte;
                        }
                        continue;
                    }
                } else if (lines[k][1] == iByte && nextIdx < pageImages.length && pageHeights[nextIdx] > 0) {
                    tmp[k + j] = lines[k];
                    for (int i = 1; i < pageHeights[nextIdx]; i++) {
                        j++;
                        tmp[k + j] = new byte[2];
                        tmp[k + j][0] = openByte;
                        tmp[k + j][1] = closeByte;
                    }
                    continue;
                }
            }
            // A dropped row takes no slot, so the shift goes back by one.
            if (lines[k] == null) {
                j--;
            } else {
                tmp[k + j] = lines[k];
            }
        }
        game.stepLoading();
        lines = null;
        lines = tmp;
        // Page data is copied row by row into arrays of exactly pageCount entries.
        byte[][][] tmpData = new byte[pageCount][][];
        short[] tmpTextRows = new short[pageCount];
        short[] tmpTextOffsets = new short[pageCount];
        for (int k = 0; k < pageCount; k++) {
            tmpTextRows = textRowCounts;
            tmpTextOffsets = textOffsets;
            if (renderedPages[k] != null) {
                tmpData[k] = new byte[renderedPages[k].length][];
                for (int i = 0; i < renderedPages[k].length; i++) {
                    tmpData[k][i] = renderedPages[k][i];
                }
            }
        }
        textRowCounts = null;
        textOffsets = null;
        textRowCounts = tmpTextRows;
        textOffsets = tmpTextOffsets;
        renderedPages = null;
        renderedPages = tmpData;
        // On mode above 0 the saved index counts only non-continuation rows. mapSavedIndex turns
        // it back into a row position.
        if (game.mode > 0) {
            selectedIdx = mapSavedIndex(game.searchIndex);
        }
        // Keeps the selection inside the new row range. An empty list ends at 0.
        if (selectedIdx >= lines.length) {
            selectedIdx = (short) (lines.length - 1);
        }
        if (selectedIdx < 0) {
            selectedIdx = 0;
        }
        // Mode 6 places the selection on the page's last row at once.
        if (game.mode == 6) {
            scrollToSelection();
        }
    }

    /**
     * Rebuilds `lines` for the current node and stops any fling, with savedCursor at the current
     * selection. clearCaches also drops loaded images and their sizes. Every path except the
     * custom-content branch ends with prepareRows, resetSelectionCache and setting totalRows.
     */
    public final void reload(boolean clearCaches) {
        flingSpeed = 0;
        settled = true;
        savedCursor = selectedIdx;
        noItems = false;
        historyList = false;
        if (clearCaches) {
            for (int i = 0; i < pageImages.length; i++) {
                pageImages[i] = null;
                pageHeights[i] = 0;
                pageOffsets[i] = 0;
            }
        }
        if (clearCaches) {
            for (int i = 0; i < pageData.length; i++) {
                pageData[i] = null;
                pageSpans[i] = 0;
                tagOffsets[i] = 0;
            }
        }
        // Folder lists read the current node's third field as the decimal index of its first
        // child, or use 1 when the node has fewer than three fields.
        if (folderMode) {
            short cardIdx = game.levelNodes[game.depth];
            int first = 0;
            int mult = 1;
            // Decimal text is parsed digit by digit by subtracting the code of '0' and scaling by
            // powers of ten. Example: "12" gives 2 + 1 × 10 = 12.
            if (game.tree[cardIdx].length >= 3) {
                for (int pk = game.tree[cardIdx][2].length() - 1; pk >= 0; pk--) {
                    first += (game.tree[cardIdx][2].charAt(pk) - 48) * mult;
                    mult *= 10;
                }
            } else {
                first = 1;
            }
            // The child count is read from the first field of the entry just before the first
            // child, and children span base + 1 to base + count.
            int base = first - 1;
            // The next depth starts at the first child. pushFolder later adds the chosen row's id.
            game.levelNodes[game.depth + 1] = (short) first;
            int count = 0;
            int countMult = 1;
            for (int k = game.tree[base][0].length() - 1; k >= 0; k--) {
                count += (game.tree[base][0].charAt(k) - 48) * countMult;
                countMult *= 10;
            }
            int validCount = 0;
            byte[][] raw = new byte[count][];
            game.stepLoading();
            boolean quarterPending = true;
            boolean halfPending = true;
            boolean threeQuarterPending = true;
            int start = base + 1;
            int end = base + count + 1;
            // Each of the three progress steps fires once, when the index passes a quarter, a half
            // and three quarters of the range.
            for (int i = base + 1; i < end; i++) {
                // Report loading progress at a quarter, half and three quarters
                if (quarterPending && i - start > end - start >> 2) {
                    quarterPending = false;
                    game.stepLoading();
                }
                if (halfPending && i - start > end - start >> 1) {
                    halfPending = false;
                    game.stepLoading();
                }
                if (threeQuarterPending && i - start > (end - start >> 1) + (end - start >> 2)) {
                    threeQuarterPending = false;
                    game.stepLoading();
                }
                // Hidden entries: entry 1 on the top menu unless allowFirst is set, "32" unless
                // hasSiteUrl, "31" with at most one slot, and "36" without extra data.
                if (game.isAvailable(i, false) && (game.allowFirst || game.depth != 0 || i != 1)
                        && (game.hasSiteUrl || game.tree[i][1].length() != 2 || !game.tree[i][1].equals("32"))
                        && (game.pictureCount > 1 || game.tree[i][1].length() != 2
                        || !game.tree[i][1].equals("31"))
                        && (game.extraImages != null && game.extraImages[0] != null || game.tree[i][1].length() != 2
                        || !game.tree[i][1].equals("36"))) {
                    // raw is indexed by child offset, so hidden children leave null slots that the
                    // next loop skips.
                    raw[i - (base + 1)] = utils.encodeText(game.tree[i][1]);
                    validCount++;
                }
            }
            game.stepLoading();
            // Kept rows are packed in order. rowIds keeps each row's child offset so selection can
            // be mapped back to the tree.
            lines = new byte[validCount][];
            rowIds = new short[validCount];
            int k = 0;
            renderedPages = new byte[lines.length][][];
            for (short i = 0; i < raw.length; i++) {
                if (raw[i] != null && raw[i].length > 0) {
                    lines[k] = raw[i];
                    rowIds[k] = i;
                    k++;
                }
            }
        } else {
            // Content mode uses the current node's first field as the resource name.
            String cardName = game.tree[game.levelNodes[game.depth]][0];
            // These names read raw bytes, run the custom hooks and return early. Their rows get no
            // block layout, and totalRows keeps its previous value.
            if (cardName.startsWith("tes")) {
                byte[] img = utils.readBytes(cardName + ".png");
                lines = utils.splitRows(img);
                lines = utils.expandRows(lines);
                loadCustomContent();
                prepareCustomContent();
                resetSelectionCache();
                return;
            }
            clearCaption();
            boolean shorten = true;
            // The entry list is built from the game's entries and is never shortened.
            if (cardName.equals("51")) {
                lines = utils.expandRows(game.formatEntries());
                if (game.entryNames == null || game.entryNames.length <= 0) {
                    noItems = true;
                }
                historyList = true;
                shorten = false;
            } else if (game.mode != 0) {
                lines = utils.expandRows(GameScreen.emptyList());
                title = game.searchText;
                if (game.depth > 1) {
                    game.title = title;
                }
                shorten = false;
            } else {
                // Plain content comes from a text resource split into rows.
                byte[] img = utils.loadText(cardName + ".png", ' ');
                lines = utils.splitRows(img);
            }
            // The names "45", "46" and "47" are exempt from shortening.
            if (cardName.length() == 2 && cardName.charAt(0) == '4'
                    && (cardName.charAt(1) == '5' || cardName.charAt(1) == '6' || cardName.charAt(1) == '7')) {
                shorten = false;
            }
            if (game.demoModeCopy && shorten) {
                // Cut every text row after the first few and append the notice text
                int headerRows = 0;
                // Keeps three rows, or half the line count when that is smaller. Example: 4 lines
                // keep 2.
                int keptRows = 3;
                if (lines.length >> 1 < 3) {
                    keptRows = lines.length >> 1;
                }
                // Leading tag rows are counted so the kept rows start after them.
                for (int xi = 0; xi < lines.length && lines[xi][0] == utils.encodeChar('<'); xi++) {
                    headerRows++;
                }
                // The notice text is encoded once and copied into every affected row.
                byte[] notice = utils.encodeText("...\r \r" + GameUtils.decode(game.messages[8][0]));
                if (lines.length > keptRows + headerRows) {
                    for (int xi = keptRows + headerRows; xi < lines.length; xi++) {
                        if (lines[xi][0] != utils.encodeChar('<')) {
                            // Each later plain row is resized to min(18, half its length) plus the
                            // notice, and the notice fills the tail. Example: a 50-byte row keeps
                            // 18 bytes, a 20-byte row keeps 10.
                            lines[xi] = GameUtils.pad(lines[xi], Math.min(18, lines[xi].length >> 1) + notice.length);
                            System.arraycopy(notice, 0, lines[xi], lines[xi].length - notice.length, notice.length);
                        }
                    }
                }
            }
            if (game.demoModeCopy && shorten) {
                // Limit the tagged text to a share of all characters and drop the rows after the cut
                short limit = game.wrapLimit;
                int charCount = 0;
                for (int xi = 0; xi < lines.length; xi++) {
                    if (lines[xi] != null) {
                        charCount += lines[xi].length;
                    }
                }
                // Allowance is the smaller of wrapLimit and an eighth of all bytes. Example: 4000
                // bytes and a limit of 300 give 300.
                int charLimit = Math.min(limit, charCount >> 3);
                boolean cut = false;
                int counted = 0;
                int dropped = 0;
                byte openTag = utils.encodeChar('<');
                byte secondTag = utils.encodeChar('<');
                byte[] notice = utils.encodeText("... \r \r" + GameUtils.decode(game.messages[8][1]));
                // Only tag rows count, and only their body after the 7-byte header. Once the
                // allowance is reached, every later row is dropped.
                for (int xi = 0; xi < lines.length; xi++) {
                    if (cut) {
                        lines[xi] = null;
                        dropped++;
                    } else if (lines[xi][0] == openTag && lines[xi][1] != secondTag) {
                        if (counted + lines[xi].length - 7 >= charLimit) {
                            // Image heads never take the notice, so the cut moves on to the next
                            // tag row.
                            if (lines[xi][0] != utils.encodeChar('<') || lines[xi][1] != utils.encodeChar('i')) {
                                // The row keeps the remaining allowance plus its 7-byte header, at
                                // least 18 bytes, with the notice appended.
                                lines[xi] = GameUtils.pad(lines[xi], Math.max(18, -counted + 7 + charLimit) + notice.length);
                                System.arraycopy(notice, 0, lines[xi], lines[xi].length - notice.length, notice.length);
                                cut = true;
                            }
                        } else {
                            counted += lines[xi].length - 7;
                        }
                    }
                }
                // Dropped rows are packed out, keeping the order of the rest.
                if (dropped > 0) {
                    byte[][] kept = new byte[lines.length - dropped][];
                    int gap = 0;
                    for (int xi = 0; xi < lines.length; xi++) {
                        if (lines[xi] == null) {
                            gap++;
                        } else {
                            kept[xi - gap] = lines[xi];
                            lines[xi] = null;
                        }
                    }
                    lines = null;
                    lines = kept;
                }
            }
        }
        game.stepLoading();
        // Turns heads into blocks with continuation rows.
        prepareRows();
        game.stepLoading();
        resetSelectionCache();
        // totalRows counts continuation rows too, and paint stops drawing at it.
        totalRows = (short) lines.length;
    }

    private void updateVisibleRows() {
        reload(true);
    }

    private static int maxHeightOf(Image img, int curr) {
        if (img == null) {
            return curr;
        }
        return Math.max(curr, img.getHeight());
    }

    private static int maxWidthOf(Image img, int curr) {
        if (img == null) {
            return curr;
        }
        return Math.max(curr, img.getWidth());
    }

    public final void paint(Graphics g) {
        // A suspended screen draws nothing from the list.
        if (suspended) {
            paintSuspended();
            return;
        }
        // Arrow positions start off screen, so the arrow check below fails unless the header
        // counter set them.
        int arrowLeft = -20;
        int arrowRight = -20;
        int arrowY = -20;
        int overscroll = 0;
        int bounceHalf = bounceOffset >> 1;
        short w = game.screenWidth;
        short h = game.screenHeight;
        // List height between the header, padding and bottom bar, used for scrolling and bounce.
        int viewHeight = h - topOffset - bottomMargin - expandedHeight - padding * 2;
        savedTopOffset = topOffset;
        markerX = 0;
        markerY = 0;
        // Marker search restarts every frame, and drawTextRows fills markerX and markerY.
        bestMarkerDist = (lineGap + minItemHeight) * 2;
        // When the first row opens a block that continues on row 1, the selection starts inside
        // that block. On the very first paint, an image block is also stepped through, up to
        // pageRows - 2 - marginRows rows or the last row.
        if (selectedIdx == 0 && lines.length > 1 && lines != null && lines[0].length > 0 && lines[0][0] == tagOpen
                && lines[1] != null && lines[1].length >= 2 && lines[1][0] == tagOpen && lines[1][1] == tagClose) {
            selectedIdx++;
            if (firstPaint) {
                int k;
                for (k = selectedIdx; k > 0 && lines[k] != null && lines[k].length >= 2 && lines[k][0] == tagOpen
                        && lines[k][1] == tagClose; k--) {
                }
                // Only image blocks are stepped through further on the first paint.
                if (lines[k][1] == tagImage) {
                    int limit;
                    // Example: pageRows 10 and marginRows 2 stop at row 6, or at the last row when
                    // the list is shorter.
                    if ((limit = pageRows - 2 - marginRows) > lines.length - 1) {
                        limit = lines.length - 1;
                    }
                    while (lines[selectedIdx] != null && lines[selectedIdx].length >= 2 && lines[selectedIdx][0] == tagOpen
                            && lines[selectedIdx][1] == tagClose && selectedIdx < limit) {
                        selectedIdx++;
                    }
                }
            }
        }
        firstPaint = false;
        // A selection left on the last row, when it and the row before are continuations, steps
        // back one row.
        if (lines != null && selectedIdx == lines.length - 1 && lines[lines.length - 1] != null
                && lines[lines.length - 1].length >= 2 && lines[lines.length - 1][0] == tagOpen
                && lines[lines.length - 1][1] == tagClose && (lines[lines.length - 2] != null
                && lines[lines.length - 2].length >= 2 && lines[lines.length - 2][0] == tagOpen
                && lines[lines.length - 2][1] == tagClose)) {
            selectedIdx--;
        }
        // The top row moves up until it is above the selection. Moving down, it advances at most
        // one row per frame.
        while (selectedIdx <= topVisibleRow && topVisibleRow > 0) {
            topVisibleRow--;
        }
        if (selectedIdx >= topVisibleRow + pageRows - 1 && topVisibleRow < lines.length - pageRows) {
            topVisibleRow++;
        }
        game.clearScreen(0, g, true);
        g.setClip(0, 0, w, h);
        g.setClip(0, 0, w, h);
        // The list and the detail view use different slack, row count, scroll value and pitch.
        // Detail rows are font lines with no gap.
        short slack = listSlack;
        short rc = pageRows;
        int totalItems = (short) lines.length;
        int pixelScroll = scrollOffset;
        int rh = minItemHeight;
        short gap = lineGap;
        if (detailMode) {
            slack = detailSlack;
            rc = detailRows;
            totalItems = detailLines.length;
            pixelScroll = detailScroll;
            rh = textFont.getHeight();
            gap = 0;
        }
        short scrollbarSpace = game.getScrollbarWidth();
        // A scrollbar is drawn only when there are more rows than fit.
        if (totalItems > rc) {
            int scrollPos = pixelScroll;
            int scrollRange;
            // Scroll range is the content height, plus slack in list mode, minus the view height.
            // A zero range resets the list scroll.
            if ((scrollRange = totalItems * (rh + gap) + (detailMode ? (short) 0 : slack) - viewHeight) != 0) {
                int contentTotal = detailMode ? detailLines.length : lines.length;
                int thumbHeight;
                // Thumb height is half the screen divided by an eighth of the row count, clamped
                // to 5 up to a quarter of the screen. Example: screen 320 and 80 rows give 160 /
                // 10 = 16. Image scrollbars use the thumb image height instead.
                if ((thumbHeight = (h >> 1) * GameScreen.reciprocals[Math.min(GameScreen.reciprocals.length - 1,
                        Math.max(contentTotal >> 3, 1))] >> 16) < 5) {
                    thumbHeight = 5;
                }
                if (thumbHeight > h >> 2) {
                    thumbHeight = h >> 2;
                }
                if (!game.thinScrollbar) {
                    thumbHeight = game.uiImages[23].getHeight();
                }
                // The track is the list height less the thumb. Image scrollbars also lose room for
                // both arrow images and 6 pixels.
                int trackBase = h - bottomMargin - topOffset - thumbHeight - expandedHeight;
                int arrowSpace;
                if (!game.thinScrollbar) {
                    int arrowsHeight = game.uiImages[21].getHeight() + game.uiImages[22].getHeight();
                    arrowSpace = arrowsHeight + 6;
                } else {
                    arrowSpace = 0;
                }
                int trackHeight = trackBase - arrowSpace;
                // The thumb position is proportional to scroll. Example: scroll 100 of a 400 range
                // on a 200-pixel track gives 50.
                short thumbPos = (short) (scrollPos * trackHeight / scrollRange);
                boolean hasMoreContent = totalItems > rc;
                short barX = (short) (w - labelPadding + (game.sizeClass <= 2 ? 2 : 1));
                int barTop = topOffset + expandedHeight;
                int arrowOffset;
                if (!game.thinScrollbar) {
                    int topArrowHeight = game.uiImages[21].getHeight();
                    arrowOffset = topArrowHeight + 3;
                } else {
                    arrowOffset = 0;
                }
                game.drawScrollbar(hasMoreContent, barX, (short) (barTop + arrowOffset),
                        (short) (trackHeight + thumbHeight), thumbPos, g, thumbHeight);
                // Zero marks that a bar was drawn, which chooses the bounce branch below.
                scrollbarSpace = 0;
            } else {
                scrollOffset = 0;
                topVisibleRow = 0;
            }
        } else {
            scrollOffset = 0;
            topVisibleRow = 0;
        }
        if (scrollbarSpace != 0 || bounceOffset != 0) {
            // With a bar drawn, the bounce decays: half, then a quarter of the rest, then one
            // pixel. Example: 20 becomes 10, then 8, then 7.
            if (scrollbarSpace == 0) {
                bounceOffset += Math.abs(bounceOffset >> 1) * (bounceOffset < 0 ? 1 : -1);
                bounceOffset += Math.abs(bounceOffset >> 2) * (bounceOffset < 0 ? 1 : -1);
                if (bounceOffset != 0) {
                    bounceOffset += 1 * (bounceOffset < 0 ? 1 : -1);
                }
            } else {
                // Without a bar, the bounce eases toward the empty height below short content, and
                // overscroll adds the part beyond half the view. Example: view 200 and content 40
                // give bounce 100 (half 50) plus overscroll 30, so the rows sit centred.
                int excess;
                if ((excess = totalItems * (rh + gap) - viewHeight) < -Math.abs(viewHeight >> 1)) {
                    overscroll = Math.abs(-Math.abs(viewHeight >> 1) - excess) >> 1;
                    excess = -Math.abs(viewHeight >> 1);
                }
                bounceOffset += Math.abs(bounceOffset + excess >> 1) * (bounceOffset + excess < 0 ? 1 : -1);
                bounceOffset += Math.abs(bounceOffset + excess >> 2) * (bounceOffset + excess < 0 ? 1 : -1);
                if (bounceOffset < -excess) {
                    bounceOffset += 1 * (bounceOffset + excess < 0 ? 1 : -1);
                }
            }
        }
        g.setColor(16777215);
        g.setClip(0, 0, w, h);
        // The position counter counts only non-tag rows and is shown only for content lists in the
        // detail view.
        if (game.depth > 0 && !game.tallScreen) {
            int maxLines = lines.length;
            int curLine = selectedIdx + 1;
            for (int i = 0; i < lines.length; i++) {
                if (lines[i] != null && lines[i][0] == tagOpen) {
                    maxLines--;
                    if (i < selectedIdx) {
                        curLine--;
                    }
                }
            }
            String curMax = " " + curLine + "/" + maxLines;
            if (folderMode || !detailMode) {
                curMax = "";
            }
            String heading = title;
            if (title == null) {
                title = "";
            }
            if (detailMode) {
                String subTitle = game.fitText(title, true, 0);
                heading = subTitle + " ";
            }
            // The heading is centred on the screen using detailFont widths.
            int textX = (w >> 1) - (detailFont.stringWidth(heading + curMax) >> 1);
            byte layout = game.sizeClass;
            byte base;
            // Text sits midway between the top margin and the list top.
            int textY = (base = game.topMargin[layout - 1]) + (topOffset - base >> 1);
            g.setClip(0, 0, w, h);
            BitmapFont headerFont;
            (headerFont = game.textFont).drawString(g, heading + curMax, textX, textY - (textFont.getHeight() >> 1),
                    Graphics.TOP | Graphics.LEFT);
            if (curMax != "") {
                arrowLeft = textX + headerFont.stringWidth(heading + " ");
                arrowRight = textX + headerFont.stringWidth(heading + curMax) - headerFont.spacing;
                arrowY = textY;
            }
            // Arrows show only with the counter in the detail view. Their phase cycles 0 to
            // padding so they pulse outward. Size is half minus a quarter of the font height, e.g.
            // 12 gives 3.
            if (arrowLeft > 0 && arrowRight > 0 && arrowY > 0 && detailMode) {
                int arrowSize = (textFont.getHeight() >> 1) - (textFont.getHeight() >> 2);
                arrowPhase++;
                if (arrowPhase > padding) {
                    arrowPhase = 0;
                }
                int leftX = arrowLeft - arrowPhase;
                int rightX = arrowRight + arrowPhase;
                leftX--;
                rightX++;
                g.setClip(0, 0, w, h);
                g.setColor(4278923);
                g.fillTriangle(leftX, arrowY - arrowSize, leftX, arrowY + arrowSize, leftX - arrowSize, arrowY);
                g.fillTriangle(rightX, arrowY - arrowSize, rightX, arrowY + arrowSize, rightX + arrowSize, arrowY);
            }
        }
        // The header image is drawn shifted up by whatever has not yet expanded.
        if (expandedHeight > 0) {
            game.drawHeaderAt(g, -(expandedHeight - headerShift));
        }
        g.setClip(0, 0, w, h);
        // On the top menu the selected entry's row id picks a uiImages picture, drawn when one
        // exists.
        if (game.depth <= 0) {
            short iconId = rowIds[selectedIdx];
            if (iconId < game.uiImages.length && game.uiImages[iconId] != null) {
                game.drawImage(g, game.uiImages[iconId], 0, h, 7, true);
            }
        }
        // The left soft key is hidden when the selection is inside a block whose head is not a
        // sheet or text kind, or has style '0' or '1'.
        boolean showLeftLabel = game.canSelect();
        if (lines[selectedIdx] != null && lines[selectedIdx][0] == tagOpen) {
            int k;
            // Walks back over two-byte rows to the block head.
            for (k = selectedIdx; lines[k].length == 2; k--) {
            }
            if (lines[k][1] != tagSheet && lines[k][1] != tagText || lines[k][2] == digit0 || lines[k][2] == digit1) {
                showLeftLabel = false;
            }
        }
        byte[] rightLabel = game.capitalize(game.messages[1][1]);
        if (game.depth <= 0) {
            rightLabel = game.capitalize(game.messages[1][4]);
        }
        // The same block test in list mode sets a two-frame key delay.
        if (!detailMode && lines[selectedIdx] != null && lines[selectedIdx][0] == tagOpen) {
            int k;
            for (k = selectedIdx; lines[k].length == 2; k--) {
            }
            if (lines[k][1] != tagSheet && lines[k][1] != tagText || lines[k][2] == digit0 || lines[k][2] == digit1) {
                game.keyDelayFrames = 2;
            }
        }
        byte[] leftLabel = GameScreen.emptyBytes();
        // A single row equal to messages[3][0] passes a null left label.
        if (showLeftLabel && lines.length == 1 && GameUtils.sameBytes(game.messages[3][0], lines[0])) {
            leftLabel = null;
        }
        game.drawSoftKeys(g, showLeftLabel ? leftLabel : null, rightLabel);
        // topOffset includes the current header. Normal screens halve the header each frame below
        // the top menu (20, 10, 5, 3, 2, 1, 0), and tall screens grow it by half the gap plus one.
        topOffset += expandedHeight;
        if (!game.tallScreen) {
            if (expandedHeight > 0 && game.depth > 0) {
                if (expandedHeight > 2) {
                    expandedHeight -= expandedHeight >> 1;
                } else {
                    expandedHeight--;
                }
            }
        } else {
            if (expandedHeight < expandedMax) {
                expandedHeight += expandedMax - expandedHeight >> 1;
            }
            if (expandedHeight < expandedMax) {
                expandedHeight++;
            }
        }
        if (expandedHeight < 0) {
            expandedHeight = 0;
        }
        // Rows shift down by half the bounce, which centres short content.
        topOffset += bounceHalf;
        // Detail velocity moves one step toward zero each frame before it is applied, and scroll
        // is clamped to 0 through detailMaxScroll. Example: velocity 3 moves the view 2 then 1
        // pixels.
        if (detailMode) {
            if (detailVelocity > 0) {
                detailVelocity--;
            }
            if (detailVelocity > 0) {
                detailScroll += detailVelocity;
                if (detailScroll > detailMaxScroll) {
                    detailVelocity = 0;
                    detailScroll = detailMaxScroll;
                }
            } else {
                if (detailVelocity < 0) {
                    detailVelocity++;
                }
                if (detailVelocity < 0) {
                    detailScroll += detailVelocity;
                    if (detailScroll < 0) {
                        detailVelocity = 0;
                        detailScroll = 0;
                    }
                }
            }
            // The clip grows by half a line spacing while the bounce is positive, with small
            // per-size-class adjustments.
            g.setClip(0, topOffset + padding + 1 - (game.sizeClass == 2 ? 2 : 0) - (game.sizeClass == 3 ? 3 : 0), w,
                    h - topOffset - bottomMargin - padding * 2 - (bounceOffset >> 1)
                    + (bounceOffset > 0 ? textFont.lineSpacing : 0) - 1 + (game.sizeClass == 2 ? 3 : 0)
                    + (game.sizeClass == 1 ? 1 : 0) + (game.sizeClass == 3 ? 4 : 0));
            // A detail view whose first line is an image head draws that image. Any other detail
            // view draws its text rows.
            if (detailLines[0] != null && detailLines[0][0] == tagOpen) {
                if (detailLines[0].length > 6 && detailLines[0][0] == tagOpen && detailLines[0][6] == tagClose
                        && detailLines[0][1] == tagImage) {
                    int imgIndex = (detailLines[0][4] - 16) * 10 + (detailLines[0][5] - 16);
                    g.setClip(labelWidth0 + padding, topOffset + padding,
                            w - labelWidth0 - labelPadding - padding * 2 + bounceHalf,
                            h - topOffset - bottomMargin - padding * 2 - bounceOffset);
                    drawImageRow(g, GameUtils.charOf(detailLines[0][3]), imgIndex,
                            topOffset + padding + 0 - detailScroll + overscroll, 0);
                }
            } else {
                drawTextRows(g, detailStyle, detailAlign, detailLines, topOffset + padding - detailScroll + overscroll, 0, -1);
            }
            // The detail view returns here, so the list, marker and cursor are not drawn.
            topOffset = savedTopOffset;
            return;
        }
        // During a fling, the view moves |flingSpeed| pixels per frame toward the row at
        // topVisibleRow. Within one step of it, the selection moves one row in the fling direction.
        // settled is cleared around that call so that moveDown and moveUp move the selection
        // rather than change the speed. The fling ends when a move leaves the selection where it
        // was.
        if (!game.inputBlocked) {
            // diff is how far the view is from the top row's pixel position.
            short diff = (short) (scrollOffset - topVisibleRow * (minItemHeight + lineGap));
            if (flingSpeed != 0) {
                if (Math.abs(diff) <= Math.abs(flingSpeed)) {
                    settled = false;
                    if (flingSpeed > 0) {
                        moveDown();
                    } else {
                        moveUp();
                    }
                    if (savedCursor == selectedIdx) {
                        flingSpeed = 0;
                    }
                    savedCursor = selectedIdx;
                    settled = true;
                }
                // Each frame moves the view by the fling speed toward the target row.
                scrollOffset -= Math.abs(flingSpeed) * (diff <= 0 ? -1 : 1);
            } else {
                // Without a fling the step depends on the distance. Beyond half the screen it
                // jumps to a quarter screen away, beyond (marginRows + 1) row pitches it halves,
                // above 4 pixels it closes a quarter, and otherwise it moves one pixel. Example:
                // 100 pixels with pitch 18 and marginRows 2 halves to 50.
                int mdiff = Math.abs(diff);
                if (mdiff > h >> 1) {
                    mdiff = 4;
                } else if (mdiff > (minItemHeight + lineGap) * (marginRows + 1)) {
                    mdiff = 1;
                } else if (mdiff > 4) {
                    mdiff = 2;
                } else if (mdiff > 0) {
                    mdiff = 3;
                }
                if (mdiff == 5) {
                    scrollOffset -= Math.abs(diff) * (diff < 0 ? -1 : 1);
                }
                if (mdiff == 4) {
                    scrollOffset -= (Math.abs(diff) - (h >> 2)) * (diff < 0 ? -1 : 1);
                }
                if (mdiff == 1) {
                    scrollOffset -= (Math.abs(diff) >> 1) * (diff < 0 ? -1 : 1);
                }
                if (mdiff == 2) {
                    scrollOffset -= (Math.abs(diff) >> 2) * (diff < 0 ? -1 : 1);
                }
                if (mdiff == 3) {
                    scrollOffset -= 1 * (diff < 0 ? -1 : 1);
                }
            }
        }
        // A lone pixel of offset snaps to 0 when no fling is running.
        if (scrollOffset == 1 && flingSpeed == 0) {
            scrollOffset = 0;
        }
        // First row under the view, by fixed-point division of the scroll by the row pitch.
        int firstRow = scrollOffset * GameScreen.reciprocals[minItemHeight + lineGap] >> 16;
        // Step back to the row that starts the block at the top of the view
        while (--firstRow > 0 && lines[firstRow] != null && lines[firstRow].length >= 2 && lines[firstRow][0] == tagOpen
                && lines[firstRow][1] == tagClose) {
        }
        if (firstRow < 0) {
            firstRow = 0;
        }
        // Overscroll shifts the rows down only after the first-row search, so it does not change
        // which rows are drawn.
        topOffset += overscroll;
        // Rows are drawn from firstRow on, and each branch breaks once a row starts below the
        // bottom bar.
        for (int row = firstRow; row < totalRows; row++) {
            byte[] rowBytes = lines[row];
            // Two-code rows starting with '3' are switch and link entries. On mode 0 or
            // below, their text is swapped for the current label before drawing.
            if (game.mode <= 0 && rowBytes != null && rowBytes.length == 2 && rowBytes[0] == digit3) {
                if (rowBytes[1] == digit1) {
                    if (game.imagesEnabled) {
                        rowBytes = game.messages[7][1];
                    } else {
                        rowBytes = game.messages[7][0];
                    }
                }
                if (rowBytes[1] == digit5) {
                    if (game.optionFour) {
                        rowBytes = game.messages[14][1];
                    } else {
                        rowBytes = game.messages[14][0];
                    }
                }
                if (rowBytes[1] == digit6) {
                    if (game.optionThree) {
                        rowBytes = game.messages[13][1];
                    } else {
                        rowBytes = game.messages[13][0];
                    }
                }
                if (rowBytes[1] == digit2) {
                    rowBytes = game.messages[4][0];
                }
                if (rowBytes[1] == digit3) {
                    rowBytes = game.messages[4][1];
                }
                if (rowBytes[1] == digit4) {
                    rowBytes = game.messages[4][2];
                }
            }
            // Continuation rows also start with tagOpen, so they draw nothing here and only serve
            // the bottom check.
            if (rowBytes[0] == tagOpen) {
                if (rowBytes.length > 6 && rowBytes[0] == tagOpen && rowBytes[6] == tagClose) {
                    int sheetIndex = (rowBytes[4] - 16) * 10 + (rowBytes[5] - 16);
                    short offset = 0;
                    int regionH = 0;
                    if (rowBytes[1] == tagText) {
                        offset = tagOffsets[sheetIndex];
                        regionH = pageSpans[sheetIndex] * (minItemHeight + lineGap);
                    } else if (rowBytes[1] == tagSheet) {
                        offset = textOffsets[sheetIndex];
                        regionH = textRowCounts[sheetIndex] * (minItemHeight + lineGap);
                    } else if (rowBytes[1] == tagImage) {
                        offset = pageOffsets[sheetIndex];
                        regionH = pageHeights[sheetIndex] * (minItemHeight + lineGap);
                    }
                    // A block is drawn while its bottom, with its centring offset, is at or below
                    // the scroll line.
                    if (row * (minItemHeight + lineGap) + regionH + offset >= scrollOffset) {
                        if (rowBytes[1] == tagSheet) {
                            g.setClip(labelWidth0,
                                    topOffset + padding * 2 - (game.sizeClass == 2 ? 2 : 0) - (game.sizeClass == 3 ? 3 : 0),
                                    w - labelWidth0 - 5,
                                    h - topOffset - bottomMargin - padding * 3 - (bounceOffset >> 1)
                                    + (game.sizeClass == 2 ? 2 : 0) + (game.sizeClass == 3 ? 3 : 0));
                            // The style and alignment bytes become chars. The list row is passed
                            // so drawTextRows can tell whether the selection lies in the block.
                            drawTextRows(g, GameUtils.charOf(rowBytes[2]), GameUtils.charOf(rowBytes[3]),
                                    renderedPages[sheetIndex],
                                    topOffset + row * (minItemHeight + lineGap) + lineGap - scrollOffset, offset, row);
                        } else if (rowBytes[1] == tagImage) {
                            g.setClip(labelWidth0 + padding + iconInset,
                                    topOffset + padding * 2 - (game.sizeClass == 2 ? 2 : 0) - (game.sizeClass == 3 ? 3 : 0),
                                    w - labelWidth0 - labelPadding - padding * 2,
                                    h - topOffset - bottomMargin - padding * 3 - (bounceOffset >> 1)
                                    + (game.sizeClass == 2 ? 2 : 0) + (game.sizeClass == 3 ? 3 : 0));
                            drawImageRow(g, GameUtils.charOf(rowBytes[3]), sheetIndex,
                                    topOffset + row * (minItemHeight + lineGap) + lineGap - scrollOffset, offset);
                        }
                    }
                }
                // Blocks stop the loop once their top passes the bottom bar.
                if (topOffset + row * (minItemHeight + lineGap) + lineGap - scrollOffset > h - bottomMargin) {
                    break;
                }
            } else if ((row + 1) * (minItemHeight + lineGap) >= scrollOffset) {
                // Plain rows draw once their bottom reaches the scroll line. Without touch, the
                // selected row's text waits 5 frames, then speeds up by 1 per frame to
                // textMaxScroll. At the end it pauses 15 frames, then scrollSpeed turns negative
                // and grows to -10, sending the text back to 0.
                if (selectedIdx == row) {
                    if (game.touchState == 0) {
                        if (scrollFrames < 5) {
                            scrollFrames++;
                        } else {
                            textVelocity++;
                            if (textVelocity > 0 && textVelocity > textMaxScroll) {
                                textVelocity = textMaxScroll;
                            }
                            if (textVelocity < 0 && textVelocity < -textMaxScroll) {
                                textVelocity = (short) -textMaxScroll;
                            }
                            textScroll += textVelocity * scrollSpeed;
                            if (scrollSpeed < 0 && scrollSpeed > -10) {
                                scrollSpeed--;
                            }
                            if (textScroll > textFont.bytesWidth(rowBytes) - textAreaWidth) {
                                textScroll = (short) (textFont.bytesWidth(rowBytes) - textAreaWidth);
                                textVelocity = 0;
                                if (scrollPauseTicks < 15) {
                                    scrollPauseTicks++;
                                } else {
                                    scrollSpeed = -1;
                                }
                            }
                            if (textScroll < 0) {
                                textScroll = 0;
                            }
                        }
                    } else if (textVelocity != 0) {
                        // With touch, the last velocity keeps moving the text and decays by 2 per
                        // frame, clamped to the text's overflow width.
                        scrollFrames = 5;
                        textScroll += textVelocity;
                        if (game.touchState != 0) {
                            if (textVelocity < 0) {
                                textVelocity += 2;
                                if (textVelocity > 0) {
                                    textVelocity = 0;
                                }
                            } else {
                                textVelocity -= 2;
                                if (textVelocity < 0) {
                                    textVelocity = 0;
                                }
                            }
                        }
                        if (textScroll > textFont.bytesWidth(rowBytes) - textAreaWidth) {
                            textScroll = (short) (textFont.bytesWidth(rowBytes) - textAreaWidth);
                            textVelocity = 0;
                        }
                        if (textScroll < 0) {
                            textScroll = 0;
                            textVelocity = 0;
                        }
                        if (textScroll < 0) {
                            textScroll = 0;
                        }
                    }
                }
                // The font is centred vertically in the row.
                int textY = topOffset + row * (minItemHeight + lineGap) + lineGap + (minItemHeight >> 1)
                        - (textFont.getHeight() >> 1) - scrollOffset;
                // The right shift from computeTextClip applies only on the top menu.
                int clipShift = game.depth <= 0 ? textClip : 0;
                drawRowMarker(g, row);
                g.setClip(clipShift + labelWidth0 + padding * 2 + primaryIcon.getWidth() + indicatorWidth, topOffset + padding,
                        w - labelWidth0 - labelPadding - padding * 3 - primaryIcon.getWidth() - indicatorWidth,
                        h - topOffset - bottomMargin - padding * 2 - (bounceOffset >> 1) - 1);
                // skippedWidth is the pixel width of the characters left out, so drawing from
                // startChar at textScroll - skippedWidth lines the text up.
                int skippedWidth = 0;
                short startChar = 0;
                if (selectedIdx == row) {
                    // Skip the characters scrolled out on the left
                    int measured = 0;
                    int pos;
                    int chunk;
                    // Whole chunks of wideWindowChars characters are skipped while a windowPx-wide
                    // span still lies left of textScroll.
                    for (pos = 0; pos + windowPx < textScroll; pos += chunk) {
                        chunk = utils.measureRange(rowBytes, startChar, wideWindowChars + startChar);
                        startChar += wideWindowChars;
                        measured += chunk;
                    }
                    // Single characters are then skipped until the position reaches textScroll.
                    for (; pos < (selectedIdx == row ? textScroll : (short) 0); pos += utils.charWidth(rowBytes[startChar])) {
                        measured += utils.charWidth(rowBytes[startChar]);
                        startChar++;
                    }
                    // Backs up two characters so glyphs cut by the left edge still draw.
                    for (int k = 0; k < 2 && startChar > 0; k++) {
                        startChar--;
                        measured -= utils.charWidth(rowBytes[startChar]);
                    }
                    skippedWidth = measured;
                }
                // At most windowChars characters from startChar are drawn.
                int visibleChars = Math.min(windowChars, rowBytes.length - startChar);
                int centerShift = 0;
                // With a right shift on, a row narrower than the free space is centred in it.
                if (clipShift > 0) {
                    int free;
                    if ((free = game.screenWidth - labelWidth0 - labelPadding - primaryIcon.getWidth() - indicatorWidth
                            - padding * 4 - clipShift - textFont.bytesWidth(rowBytes)) > 0) {
                        centerShift = free >> 1;
                    } else {
                        centerShift = 0;
                    }
                }
                if (selectedIdx == row) {
                    // The selection bar spans the text area, less textClip and one pixel on size
                    // class 1.
                    int barX = clipShift + labelWidth0 + padding * 2 + primaryIcon.getWidth();
                    int barWidth = w - labelWidth0 - labelPadding - padding * 3 - primaryIcon.getWidth()
                            + (game.depth > 0 ? indicatorWidth : indicatorWidth * 1) - textClip
                            - (game.sizeClass == 1 ? 1 : 0);
                    int barY = textY + (textFont.getHeight() >> 1);
                    game.drawSkinBar(2, 3, 4, barX, barWidth, barY + (textFont.lineSpacing >> 1), 0, game.skinData,
                            game.uiImages, 0,
                            topOffset + padding - (game.sizeClass == 2 ? 1 : 0) - (game.sizeClass == 3 ? 2 : 0), w,
                            h - topOffset - bottomMargin - padding * 2 + (game.sizeClass == 2 ? 1 : 0)
                            + (game.sizeClass == 3 ? 2 : 0));
                }
                g.setClip(clipShift + labelWidth0 + padding * 2 + primaryIcon.getWidth() + indicatorWidth,
                        topOffset + padding - (game.sizeClass == 2 ? 1 : 0),
                        w - labelWidth0 - labelPadding - padding * 3 - primaryIcon.getWidth() - indicatorWidth,
                        h - topOffset - bottomMargin - padding * 2 - (bounceOffset >> 1) - 1 + (game.sizeClass == 2 ? 1 : 0));
                // Both fonts are the same object here, so selected and plain rows share metrics.
                BitmapFont font = selectedIdx == row ? detailFont : textFont;
                if (selectedIdx == row) {
                    // The selected row draws only its visible window of characters. Other rows are
                    // cut to the text width by fitBytes.
                    byte[] visible = new byte[visibleChars];
                    System.arraycopy(rowBytes, startChar, visible, 0, Math.min(visibleChars, rowBytes.length - startChar));
                    font.drawBytes(g, visible, clipShift + centerShift + labelWidth0 + padding * 2 + primaryIcon.getWidth()
                            + indicatorWidth - (selectedIdx == row ? textScroll - skippedWidth : 0),
                            textY + (font.lineSpacing >> 1) - (font.lineSpacing >> 2), Graphics.TOP | Graphics.LEFT);
                } else {
                    font.drawBytes(g,
                            game.fitBytes(rowBytes, false, w - labelWidth0 - labelPadding - padding * 3
                                    - (primaryIcon == null ? 0 : primaryIcon.getWidth()) - indicatorWidth, false),
                            clipShift + centerShift + labelWidth0 + padding * 2 + primaryIcon.getWidth() + indicatorWidth
                            - (selectedIdx == row ? textScroll - skippedWidth : 0),
                            textY + (font.lineSpacing >> 1) - (font.lineSpacing >> 2), Graphics.TOP | Graphics.LEFT);
                }
                if (textY > game.screenHeight - bottomMargin) {
                    break;
                }
            }
        }
        Image cursor;
        // The cursor image is drawn at the marker only on mode 0 or below, when the selection is
        // in a type-2 block and a marker was found.
        if ((cursor = game.uiImages[20]) != null && game.mode <= 0 && (markerX != 0 || markerY != 0)
                && currentTagType() == 2) {
            // Clamped so the cursor stays left of the right margin.
            int maxX = w - (labelPadding + padding + cursor.getHeight());
            if (markerX > maxX) {
                markerX = maxX;
            }
            utils.drawImage(g, cursor, markerX, markerY, 0, true);
        }
        topOffset = savedTopOffset;
    }

    /** Draws an image row; only centered images ('5') are drawn. */
    private final void drawImageRow(Graphics g, char hAlign, int imgIdx, int y, int yOffset) {
        switch (hAlign) {
            case '5':
                // Centred horizontally.
                g.drawImage(pageImages[imgIdx], (game.screenWidth >> 1) - (pageImages[imgIdx].getWidth() >> 1),
                        y + yOffset, Graphics.TOP | Graphics.LEFT);
                break;
            default:
                break;
        }
    }

    /**
     * Draws text rows with the given style and alignment.
     *
     * @param vAlign style code ('4' and '5' draw a panel behind the text)
     * @param hAlign horizontal alignment ('4'=left, '6'=right, other=center)
     * @param rows text rows to draw
     * @param y starting Y position
     * @param rowOffset Y offset added to each row
     * @param selRow list row of the block, or -1
     */
    private final void drawTextRows(Graphics g, char vAlign, char hAlign, byte[][] rows, int y, int rowOffset,
            int selRow) {
        // With no row gap, text moves down by half the line spacing.
        if (lineGap == 0) {
            y += textFont.lineSpacing >> 1;
        }
        boolean underline = false;
        boolean sel = false;
        // Walks forward from the block head through its continuation rows. sel is set when it
        // reaches the selection, and styles '2', '3' and '5' also underline every line.
        if (selRow >= 0 && selRow <= selectedIdx) {
            do {
                if (selRow == selectedIdx) {
                    if (vAlign == '2' || vAlign == '3' || vAlign == '5') {
                        underline = true;
                    }
                    sel = true;
                    break;
                }
                selRow++;
            } while (selRow < lines.length && lines[selRow] != null && lines[selRow].length >= 2
                    && lines[selRow][0] == tagOpen && lines[selRow][1] == tagClose);
        }
        BitmapFont tf = textFont;
        int headerHeight = 0;
        // Styles 4 and 5 draw a panel behind all rows. On mode 1 or above, the first line
        // gets its own band and the main panel starts below it.
        if (vAlign == '5' || vAlign == '4') {
            // halfGap is half the font's line spacing and offsets the header band.
            int halfGap = tf.lineSpacing >> 1;
            // On mode 1 or above the first line gets its own band, and headerHeight moves the main
            // panel below it.
            if (game.mode >= 1) {
                int rowHeight = tf.getHeight();
                int minGap;
                if ((minGap = tf.lineSpacing) <= 0) {
                    minGap = 1;
                }
                int panelX = labelWidth0 + padding + iconInset;
                int panelW = game.screenWidth - (labelWidth0 + iconInset) - labelPadding;
                int panelH = rowHeight - (tf.lineSpacing - halfGap);
                int extra = tf.lineSpacing == 1 ? 1 : 0;
                GameScreen.fillAlpha(g, panelX, y + rowOffset + halfGap, panelW, panelH + extra, 1672706, 120);
                headerHeight = rowHeight + (minGap + (tf.lineSpacing == 3 ? -1 : 0));
            }
            int panelX = labelWidth0 + padding + iconInset;
            int panelY = y + rowOffset + headerHeight;
            int panelW = game.screenWidth - (labelWidth0 + iconInset) - labelPadding;
            // The panel covers every row less the header band, plus one line spacing.
            int panelH = rows.length * tf.getHeight() - headerHeight + tf.lineSpacing;
            int color;
            // A selected block draws with a different colour and 45 more alpha.
            if (sel) {
                color = 536064;
            } else {
                color = 1672706;
            }
            GameScreen.fillAlpha(g, panelX, panelY, panelW, panelH, color, 120 + (sel ? 45 : 0));
        }
        switch (hAlign) {
            // Left alignment starts one pixel in from the text area's left edge.
            case '4':
                for (int i = 0; i < rows.length; i++) {
                    int q;
                    // Lines entirely above the list top are not drawn but still count toward
                    // positions.
                    if ((q = y + rowOffset + i * tf.getHeight() + (tf.lineSpacing >> 1)) > topOffset + padding - tf.getHeight()) {
                        tf.drawBytes(g, rows[i], 1 + labelWidth0 + padding + iconInset, q,
                                Graphics.TOP | Graphics.LEFT);
                        if (vAlign == '1') {
                            g.setColor(4278923);
                        } else {
                            g.setColor(4278923);
                            if (underline) {
                                g.setColor(4278923);
                            }
                        }
                        // Styles '1', '3' and '5', or a selected underlined block, draw a line
                        // under each text row.
                        if (vAlign == '1' || vAlign == '3' || underline || vAlign == '5') {
                            g.drawLine(labelWidth0 + padding + iconInset, q + tf.getHeight() - 1 - (tf.lineSpacing >> 1),
                                    labelWidth0 + padding + tf.bytesWidth(rows[i]) + iconInset,
                                    q + tf.getHeight() - 1 - (tf.lineSpacing >> 1));
                        }
                        int dy;
                        // When the selection is a tag row and the style is not '0' or '1', the
                        // underline nearest the selected row's centre becomes the marker, at the
                        // right end of that text line.
                        if (lines[selectedIdx][0] == tagOpen && vAlign != '0' && vAlign != '1'
                                && Math.abs(dy = q + tf.getHeight() - 1 - (tf.lineSpacing >> 1)
                                - (topOffset + selectedIdx * (minItemHeight + lineGap) + lineGap + (minItemHeight >> 1)
                                - scrollOffset)) < bestMarkerDist) {
                            bestMarkerDist = Math.abs(dy);
                            markerX = labelWidth0 + padding + tf.bytesWidth(rows[i]) + iconInset;
                            markerY = y + rowOffset + i * tf.getHeight() + tf.getHeight() - 1;
                        }
                    }
                    // Drawing stops once a line is below the bottom bar.
                    if (q > game.screenHeight - bottomMargin - padding) {
                        return;
                    }
                }
                return;
            case '6':
                for (int i = 0; i < rows.length; i++) {
                    int r = y + rowOffset + i * tf.getHeight() + (tf.lineSpacing >> 1);
                    // Right alignment ends the text at the area's right edge less textMargin.
                    int rx = 1 + labelWidth0 + (game.screenWidth - labelPadding - labelWidth0) - tf.bytesWidth(rows[i])
                            - game.textMargin - 1;
                    if (r > topOffset + padding - tf.getHeight()) {
                        tf.drawBytes(g, rows[i], rx, y + rowOffset + i * tf.getHeight(), Graphics.TOP | Graphics.LEFT);
                        if (vAlign == '1') {
                            g.setColor(4278923);
                        } else {
                            g.setColor(4278923);
                            if (underline) {
                                g.setColor(4278923);
                            }
                        }
                        if (vAlign == '1' || vAlign == '3' || underline || vAlign == '5') {
                            g.drawLine(rx, y + rowOffset + i * tf.getHeight() + tf.getHeight() - 1 - (tf.lineSpacing >> 1),
                                    rx + tf.bytesWidth(rows[i]),
                                    y + rowOffset + i * tf.getHeight() + tf.getHeight() - 1 - (tf.lineSpacing >> 1));
                        }
                        int dy;
                        if (lines[selectedIdx][0] == tagOpen && vAlign != '0' && vAlign != '1'
                                && Math.abs(dy = r + tf.getHeight() - 1 - (tf.lineSpacing >> 1)
                                - (topOffset + selectedIdx * (minItemHeight + lineGap) + lineGap + (minItemHeight >> 1)
                                - scrollOffset)) < bestMarkerDist) {
                            bestMarkerDist = Math.abs(dy);
                            markerX = rx + tf.bytesWidth(rows[i]);
                            markerY = y + rowOffset + i * tf.getHeight() + tf.getHeight() - 1;
                        }
                    }
                    if (r > game.screenHeight - bottomMargin - padding) {
                        return;
                    }
                }
                return;
            default:
                for (int i = 0; i < rows.length; i++) {
                    int y2 = y + rowOffset + i * tf.getHeight() + (tf.lineSpacing >> 1);
                    // Default alignment centres each line in the text area.
                    int x = 1 + labelWidth0 + (game.screenWidth - labelPadding - labelWidth0 >> 1) - (tf.bytesWidth(rows[i]) >> 1);
                    if (y2 > topOffset + padding - tf.getHeight()) {
                        tf.drawBytes(g, rows[i], x, y + rowOffset + i * tf.getHeight(), Graphics.TOP | Graphics.LEFT);
                        if (vAlign == '1') {
                            g.setColor(4278923);
                        } else {
                            g.setColor(4278923);
                            if (underline) {
                                g.setColor(4278923);
                            }
                        }
                        if (vAlign == '1' || vAlign == '3' || underline || vAlign == '5') {
                            g.drawLine(x, y + rowOffset + i * tf.getHeight() + tf.getHeight() - 1 - (tf.lineSpacing >> 1),
                                    x + tf.bytesWidth(rows[i]),
                                    y + rowOffset + i * tf.getHeight() + tf.getHeight() - 1 - (tf.lineSpacing >> 1));
                        }
                        int dy;
                        if (lines[selectedIdx][0] == tagOpen && vAlign != '0' && vAlign != '1'
                                && Math.abs(dy = y2 + tf.getHeight() - 1 - (tf.lineSpacing >> 1)
                                - (topOffset + selectedIdx * (minItemHeight + lineGap) + lineGap + (minItemHeight >> 1)
                                - scrollOffset)) < bestMarkerDist) {
                            bestMarkerDist = Math.abs(dy);
                            // The centred marker sits at the screen centre plus half the line
                            // width.
                            markerX = (game.screenWidth >> 1) + (tf.bytesWidth(rows[i]) >> 1);
                            markerY = y + rowOffset + i * tf.getHeight() + tf.getHeight() - 1;
                        }
                    }
                    if (y2 > game.screenHeight - bottomMargin - padding) {
                        return;
                    }
                }
                return;
        }
    }

    /** Converts a row index into an index that ignores continuation rows. */
    public final short toLogicalIndex(int row) {
        // Subtracts every continuation row at or before the row. Example: head, continuation,
        // continuation, plain: row 3 gives 1.
        for (int k = row; k >= 0; k--) {
            if (lines[k] != null && lines[k].length >= 2 && lines[k][0] == tagOpen && lines[k][1] == tagClose) {
                row--;
            }
        }
        if (row < 0) {
            row = 0;
        }
        return (short) row;
    }

    /** Converts an index that ignores continuation rows back into a row index. */
    private short mapSavedIndex(int index) {
        int row;
        // index drops on each non-continuation row, and the row where it goes below zero is
        // returned. Example: index 1 in head, continuation, continuation, plain gives row 3. An
        // index past the end gives the last row.
        for (row = 0; row < lines.length && index >= 0; row++) {
            if (lines[row] == null || lines[row].length < 2 || lines[row][0] != tagOpen || lines[row][1] != tagClose) {
                index--;
            }
        }
        row--;
        return (short) row;
    }

    /**
     * Moves the selection one row down.
     */
    public final void moveDown() {
        if (isInputBlocked()) {
            return;
        }
        // While a fling runs and is settled, the key changes the speed by +1 up to 10, skipping 0,
        // so a press at -1 goes to 1.
        if (flingSpeed != 0 && settled) {
            if (flingSpeed < 10) {
                flingSpeed++;
                if (flingSpeed == 0) {
                    flingSpeed++;
                }
            }
            game.limitFrames = false;
            return;
        }
        // In the detail view each press adds 3 to the velocity, up to 15, and paint applies it.
        if (detailMode) {
            game.limitFrames = false;
            detailVelocity += 3;
            if (detailVelocity > 15) {
                detailVelocity = 15;
            }
            game.limitFrames = false;
            return;
        }
        // swipeTicks counts consecutive downward moves and resets on a change of direction.
        if (swipeTicks < 0) {
            swipeTicks = 0;
        }
        swipeTicks++;
        game.restoring = false;
        // When neither the current nor the next row is a tag row, or the view is near the end, the
        // selection skips continuation rows. Otherwise the view scrolls one row and the selection
        // moves just one row. Example: head at 1 with continuations at 2 and 3 in a short list
        // moves from 1 to 4.
        if ((selectedIdx + 1 >= lines.length || lines[selectedIdx + 1][0] != tagOpen) && lines[selectedIdx][0] != tagOpen
                || topVisibleRow >= lines.length - pageRows - 1 || topVisibleRow >= totalRows - visibleRows) {
            boolean checkNext;
            // Starting on a block head followed by a continuation makes the first loop pass step
            // into the block.
            if (lines[selectedIdx][0] == tagOpen && selectedIdx < lines.length - 1 && lines[selectedIdx].length > 2
                    && selectedIdx + 1 < lines.length && lines[selectedIdx + 1] != null
                    && lines[selectedIdx + 1].length >= 2 && lines[selectedIdx + 1][0] == tagOpen
                    && lines[selectedIdx + 1][1] == tagClose) {
                checkNext = false;
            } else {
                checkNext = true;
            }
            // Skip continuation rows of a multi-row block
            while (true) {
                // Stops on the last continuation row, or two rows before the end, and the step
                // below leaves the block.
                if (checkNext) {
                    if (selectedIdx < lines.length - 2 && lines[selectedIdx + 1] != null
                            && lines[selectedIdx + 1].length >= 2 && lines[selectedIdx + 1][0] == tagOpen
                            && lines[selectedIdx + 1][1] == tagClose) {
                        checkNext = false;
                        continue;
                    }
                    break;
                }
                selectedIdx++;
                checkNext = true;
            }
        } else {
            topVisibleRow++;
        }
        // Any real move restarts the marquee of the new selected row.
        if (selectedIdx < lines.length - 1) {
            scrollFrames = 0;
            textScroll = 0;
            scrollSpeed = 1;
            scrollPauseTicks = 0;
            textVelocity = 0;
            selectedIdx++;
        }
        // Scrolls until the selection sits above the page bottom by marginRows plus two rows.
        // Example: 10 rows, marginRows 2, selection 6 moves the top row to 1.
        while (selectedIdx + 1 >= topVisibleRow + visibleRows - 1 - marginRows && topVisibleRow < totalRows - visibleRows) {
            topVisibleRow++;
        }
        // Landing on a tag row that is not type 2 clears limitFrames on mode 0 or below.
        if (lines[selectedIdx].length > 0 && lines[selectedIdx][0] == tagOpen && game.mode <= 0
                && currentTagType() != 2) {
            game.limitFrames = false;
        }
    }

    /**
     * Handles the back key: leaves the detail view or the current menu.
     */
    public final String back() {
        // A blocked screen repeats the last command.
        if (isInputBlocked()) {
            return lastCommand;
        }
        if (blockedByDialog(false)) {
            return "";
        }
        // On mode 1 or above, back only reloads the list and stays.
        if (game.mode >= 1) {
            reload(false);
            return "";
        }
        // A pending confirmation is taken as confirmed, which makes the next check request exit.
        if (game.confirmType >= 1) {
            game.confirmType = 0;
            game.confirmedAction = true;
        }
        if (game.mode != 0 && game.mode != -1) {
            return "open_my_interface_select";
        }
        if (game.confirmedAction) {
            game.exitRequested = true;
            return "open_my_interface_select";
        }
        game.restoring = true;
        // Leaving the detail view resets the marquee, drops the detail rows and puts the selection
        // on the page's last row.
        if (detailMode) {
            scrollFrames = 0;
            textScroll = 0;
            scrollSpeed = 1;
            scrollPauseTicks = 0;
            textVelocity = 0;
            detailMode = false;
            detailLines = null;
            scrollToSelection();
            return "";
        }
        // One level up, and the caller rebuilds the screen from the returned command.
        game.depth--;
        return "open_my_interface_select";
    }

    private boolean blockedByDialog(boolean confirming) {
        if (game.mode != 0 && game.mode != -1 && GameScreen.secondaryEnabled()) {
            return true;
        }
        return false;
    }

    /**
     * Handles the select key: opens the entry, folder or detail view of the selection.
     */
    public final String select() {
        if (isInputBlocked()) {
            return lastCommand;
        }
        // Selection is ignored while the game refuses it or the entry list is empty.
        if (!game.canSelect()) {
            return "";
        }
        if (noItems) {
            return "";
        }
        if (blockedByDialog(true)) {
            return "";
        }
        // On mode 1 or above, select only reloads the list.
        if (game.mode >= 1) {
            reload(false);
            return "";
        }
        if (game.confirmType >= 1) {
            game.confirmType = 0;
            game.confirmedAction = true;
        }
        game.restoring = true;
        if (game.mode != 0 && game.mode != -1 && !historyList) {
            return "open_my_interface_select";
        }
        if (game.confirmedAction) {
            game.exitRequested = true;
            return "open_my_interface_select";
        }
        // Content lists never push a folder. Type-1 blocks start or stop a fling, or refresh on
        // the root node, and other rows open the detail view.
        if (!folderMode) {
            if (detailMode) {
                return "";
            }
            if (currentTagType() == 1) {
                if (game.depth == 0 && game.levelNodes[0] == 0) {
                    game.requestRefresh();
                } else {
                    game.restoring = true;
                    savedCursor = selectedIdx;
                    if (flingSpeed != 0) {
                        flingSpeed = 0;
                    } else {
                        flingSpeed = 1;
                    }
                }
                return "";
            }
            // viewportHeight must be set before openDetail, which bounds detailMaxScroll with it.
            viewportHeight = game.screenHeight - topOffset - bottomMargin - padding * 2
                    - (!game.tallScreen && game.depth > 0 ? (short) 0 : expandedMax);
            detailMode = true;
            openDetail();
        }
        if (!folderMode) {
            return "";
        }
        // With allowFirst on the top menu, the entry with row id 0 refreshes instead of opening.
        if (game.allowFirst && game.depth <= 0 && rowIds[selectedIdx] == 0) {
            game.requestRefresh();
            return "";
        }
        // Each switch entry toggles its flag only when the dialog confirms. textClip is recomputed
        // because the label and its width change.
        if (game.mode <= 0 && GameUtils.matchPrefix(lines[selectedIdx], utils.encodeText("31"), 2)) {
            if (game.showDialog(24, true)) {
                game.imagesEnabled = !game.imagesEnabled;
            }
            computeTextClip();
            return "";
        }
        if (game.mode <= 0 && GameUtils.matchPrefix(lines[selectedIdx], utils.encodeText("35"), 2)) {
            if (game.showDialog(34, true)) {
                game.optionFour = !game.optionFour;
            }
            computeTextClip();
            return "";
        }
        if (game.mode <= 0 && GameUtils.matchPrefix(lines[selectedIdx], utils.encodeText("36"), 2)) {
            if (game.showDialog(33, true)) {
                game.optionThree = !game.optionThree;
            }
            computeTextClip();
            return "";
        }
        // The site entry stops here when openSite reports false. Otherwise it falls through and
        // opens like a folder.
        if (game.mode <= 0 && GameUtils.matchPrefix(lines[selectedIdx], utils.encodeText("32"), 2)
                && !game.openSite()) {
            return "";
        }
        // The reset entry clears the data after the dialog confirms and stays on this screen.
        if (game.mode <= 0 && GameUtils.matchPrefix(lines[selectedIdx], utils.encodeText("34"), 2)) {
            if (game.showDialog(28, true)) {
                game.flashNotice(0);
                game.resetData();
            }
            return "";
        }
        int i;
        // Walks back to the block head. Static blocks (style '0' or '1', or images) just move the
        // selection down.
        for (i = selectedIdx; i > 0 && i < lines.length && lines[i] != null && lines[i].length >= 2
                && lines[i][0] == tagOpen && lines[i][1] == tagClose; i--) {
        }
        if (lines[i].length > 2 && lines[i][0] == tagOpen
                && (lines[i][2] == digit1 || lines[i][2] == digit0 || lines[i][1] == tagImage)) {
            moveDown();
            return "";
        }
        pushFolder();
        // openInPlace rebuilds this screen for the child. The parent's selection is kept, folder
        // mode follows whether the child has a third field, and the selection returns to the top.
        if (game.openInPlace && game.depth > 0) {
            game.levelSelection[game.depth - 1] = selectedIdx;
            folderMode = game.tree[game.levelNodes[game.depth]].length >= 3;
            reload(false);
            selectedIdx = 0;
            scrollToSelection();
            if (selectedIdx < 0) {
                selectedIdx = 0;
            }
            if (selectedIdx >= lines.length) {
                selectedIdx = (short) (lines.length - 1);
            }
            return "";
        }
        return "open_my_interface_select";
    }

    /**
     * Pushes the selected entry onto the menu stack.
     */
    private void pushFolder() {
        // k counts continuation rows between the selection and its block head, so the head's text
        // becomes the level title.
        int k = 0;
        for (int i = selectedIdx; i > 0 && i < lines.length && lines[i] != null && lines[i].length >= 2
                && lines[i][0] == tagOpen && lines[i][1] == tagClose; i--) {
            k++;
        }
        // j counts continuation rows up to the selection, which turns the row index into an index
        // into rowIds.
        int j = 0;
        for (int l = 0; l <= selectedIdx; l++) {
            if (lines[l] != null && lines[l].length >= 2 && lines[l][0] == tagOpen && lines[l][1] == tagClose) {
                j++;
            }
        }
        game.depth++;
        game.levelTitles[game.depth] = GameUtils.decode(lines[selectedIdx - k]);
        // reload stored the first child index at this depth, so adding the row id gives the chosen
        // child's node.
        game.levelNodes[game.depth] += rowIds[selectedIdx - j];
    }

    public final void navigateBack() {
        game.switchSibling(false);
    }

    public final void navigateForward() {
        game.switchSibling(true);
    }

    /**
     * Moves the selection one row up.
     */
    public final void moveUp() {
        if (isInputBlocked()) {
            return;
        }
        // Mirror of moveDown: a press changes the fling speed by -1 down to -10, skipping 0.
        if (flingSpeed != 0 && settled) {
            if (flingSpeed > -10) {
                flingSpeed--;
                if (flingSpeed == 0) {
                    flingSpeed--;
                }
            }
            game.limitFrames = false;
            return;
        }
        if (detailMode) {
            game.limitFrames = false;
            detailVelocity -= 3;
            if (detailVelocity < -15) {
                detailVelocity = -15;
            }
            game.limitFrames = false;
            return;
        }
        // Upward moves count negative, and a change of direction resets the count.
        if (swipeTicks > 0) {
            swipeTicks = 0;
        }
        swipeTicks--;
        game.restoring = false;
        // Skips continuation rows backward near the top of the view or outside blocks. Otherwise
        // the view scrolls up one row and the selection moves one row.
        if ((selectedIdx - 1 <= 0 || lines[selectedIdx - 1][0] != tagOpen) && lines[selectedIdx][0] != tagOpen
                || topVisibleRow <= 1) {
            boolean checkPrevious;
            if (lines[selectedIdx][0] == tagOpen && selectedIdx > 0 && lines[selectedIdx].length > 2
                    && selectedIdx - 1 >= 0 && lines[selectedIdx - 1] != null && lines[selectedIdx - 1].length >= 2
                    && lines[selectedIdx - 1][0] == tagOpen && lines[selectedIdx - 1][1] == tagClose) {
                checkPrevious = false;
            } else {
                checkPrevious = true;
            }
            // Skip continuation rows of a multi-row block
            while (true) {
                if (checkPrevious) {
                    if (selectedIdx > 1 && lines[selectedIdx - 1] != null && lines[selectedIdx - 1].length >= 2
                            && lines[selectedIdx - 1][0] == tagOpen && lines[selectedIdx - 1][1] == tagClose) {
                        checkPrevious = false;
                        continue;
                    }
                    break;
                }
                selectedIdx--;
                checkPrevious = true;
            }
        } else {
            topVisibleRow--;
        }
        if (selectedIdx > 0) {
            scrollFrames = 0;
            textScroll = 0;
            scrollSpeed = 1;
            scrollPauseTicks = 0;
            textVelocity = 0;
            selectedIdx--;
        }
        // Scrolls up until the selection is at least marginRows + 2 rows below the top. Example:
        // marginRows 2 and top row 5 with selection 8 move the top row to 4.
        while (selectedIdx < topVisibleRow + 1 + marginRows - 1 + 2 && topVisibleRow > 0) {
            topVisibleRow--;
        }
        if (lines[selectedIdx].length > 0 && lines[selectedIdx][0] == tagOpen && game.mode <= 0
                && currentTagType() != 2) {
            game.limitFrames = false;
        }
    }

    public final void pageUp() {
        if (isInputBlocked()) {
            return;
        }
        // Folder lists page three rows at a time through moveUp, which handles blocks and
        // scrolling.
        if (folderMode) {
            moveUp();
            moveUp();
            moveUp();
            return;
        }
        // Content lists jump pageRows - 1 rows, clamped at the start. The list must be longer than
        // a page, and the detail view must be closed.
        if (!detailMode && lines.length > pageRows) {
            scrollFrames = 0;
            textScroll = 0;
            scrollSpeed = 1;
            scrollPauseTicks = 0;
            textVelocity = 0;
            selectedIdx -= pageRows - 1;
            if (selectedIdx < 0) {
                selectedIdx = 0;
            }
            topVisibleRow -= pageRows - 1;
            if (topVisibleRow < 0) {
                topVisibleRow = 0;
            }
            if (selectedIdx >= lines.length) {
                selectedIdx = (short) (lines.length - 1);
            }
        }
    }

    public final void pageDown() {
        if (isInputBlocked()) {
            return;
        }
        // Folder lists page three rows at a time through moveDown.
        if (folderMode) {
            moveDown();
            moveDown();
            moveDown();
            return;
        }
        if (!detailMode && lines.length > pageRows) {
            scrollFrames = 0;
            textScroll = 0;
            scrollSpeed = 1;
            scrollPauseTicks = 0;
            textVelocity = 0;
            // Selection and top row move pageRows - 1 rows. The top row is clamped to totalRows +
            // 1 - visibleRows, and the selection to the last row.
            selectedIdx += pageRows - 1;
            if (selectedIdx > lines.length) {
                selectedIdx = (short) (lines.length - 1);
            }
            topVisibleRow += pageRows - 1;
            if (topVisibleRow > totalRows + 1 - visibleRows) {
                topVisibleRow = (short) (totalRows + 1 - visibleRows);
            }
            if (selectedIdx >= lines.length) {
                selectedIdx = (short) (lines.length - 1);
            }
        }
    }

    /** Loads the detail text for the current item into detailLines. */
    private final void openDetail() {
        detailLines = null;
        // Remembers the selection at this depth when the game state or menu type asks for it and
        // the level array has room.
        if (game.depth > 0 && (game.state != 0 || game.menuType == 1) && !folderMode
                && game.depth + 1 < game.levelSelection.length) {
            game.levelSelection[game.depth] = selectedIdx;
        }
        BitmapFont font = textFont;
        // Defaults are style '0' and alignment '4', plain left-aligned text.
        detailStyle = '0';
        detailAlign = '4';
        detailVelocity = 0;
        detailScroll = 0;
        if (detailLines != null) {
            detailLines = null;
        }
        byte[] s;
        // For tag rows, the block head supplies style, alignment and number.
        if ((s = lines[selectedIdx]).length > 1 && s[0] == tagOpen) {
            int i;
            for (i = selectedIdx; i >= 0 && lines[i] != null && lines[i].length >= 2 && lines[i][0] == tagOpen
                    && lines[i][1] == tagClose; i--) {
            }
            if (i >= 0 && lines[i].length >= 6) {
                detailStyle = GameUtils.charOf(lines[i][2]);
                detailAlign = GameUtils.charOf(lines[i][3]);
                int slot = (lines[i][4] - 16) * 10 + (lines[i][5] - 16);
                // Sheets reuse their rendered page. A missing page leaves a single zero byte to
                // lay out.
                if (lines[i][1] == tagSheet) {
                    font = lines[i][2] != digit2 && lines[i][2] != digit3 ? textFont : detailFont;
                    if (slot < renderedPages.length && renderedPages[slot] != null) {
                        detailLines = renderedPages[slot];
                    } else {
                        s = new byte[1];
                        s[0] = 0;
                    }
                } else if (lines[i][1] == tagImage) {
                    // Reserve one text row per line height of the image
                    int imageHeight = pageImages[slot].getHeight();
                    // Counts text lines covering the image height, rounded up, and appends that
                    // many minus one continuation pairs to the head. Example: 50 pixels in
                    // 12-pixel lines give 5.
                    int rowsNeeded;
                    for (rowsNeeded = imageHeight / textFont.getHeight(); rowsNeeded * textFont.getHeight() < imageHeight;
                            rowsNeeded++) {
                    }
                    s = lines[i];
                    for (int k = 1; k < rowsNeeded; k++) {
                        s = GameUtils.pad(s, s.length + 2);
                        s[s.length - 2] = tagOpen;
                        s[s.length - 1] = tagClose;
                    }
                }
            } else {
                s = new byte[1];
                s[0] = 0;
            }
        }
        // Rows not taken from a page are wrapped at the detail width.
        if (detailLines == null) {
            detailLines = utils.layoutRows(s, font, game.screenWidth - labelWidth0 - labelPadding - padding * 2
                    - iconInset * 2, true, true, game.optionFour);
        }
        // Scroll limit is the text height less the viewport, and never below 0.
        detailMaxScroll = detailLines.length * textFont.getHeight() - viewportHeight;
        if (detailMaxScroll < 0) {
            detailMaxScroll = 0;
        }
    }

    private final void clearCaption() {
        lastCommand = null;
    }

    private boolean isInputBlocked() {
        return false;
    }

    private final boolean loadCustomContent() {
        return false;
    }

    private final void prepareCustomContent() {
    }

    private final void paintSuspended() {
    }

    /**
     * Any negative index misses every row, so tagTypeAt recomputes on its next call.
     */
    private void resetSelectionCache() {
        cachedIdx = -10;
        cachedType = 0;
    }
}
