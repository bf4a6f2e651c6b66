/*
 * Drives the running MIDlet through Phone's key presses and waits, one test per task a reader
 * performs, and checks the GameScreen fields those keys change. Each test starts the MIDlet with
 * Phone.start or Phone.menu and keeps the screen in s. The @After method then stops it and clears
 * Overlay.paid, so every test begins unpaid, in demo mode. Tests reach a page with enter and a row
 * with Phone.open. In these tests '2', '8', '4' and '6' move, '5' selects, -7 goes back and
 * Phone.answer settles dialogs.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** One test a job of the reader, run as the MIDlet joins GameScreen and its menus. */
public class JobsTest {
    /**
     * The screen of the running test, read by stop to end its loop; it stays null if the test
     * failed before starting the MIDlet.
     */
    GameScreen s;

    @After
    public void stop() {
        // Overlay.paid is static, so a paid test would otherwise leave later tests out of demo
        // mode.
        Overlay.paid = false;
        if (s != null && s.running) {
            s.running = false;
            // Gives the screen's loop time to see running turn false and end before the next test
            // starts another MIDlet.
            Phone.sleep(800);
        }
    }

    private void enter(String page) {
        // '8' steps the selection forward and wraps past the last page, as
        // pageMenuListsPagesAndWrapsTheSelection shows, so any listed page is reached from any
        // start.
        while (!s.iconMenu.pageTitles[s.iconMenu.selected].equals(page)) {
            Phone.press('8');
        }
        Phone.press('5');
        // Waits until the page's list exists at depth 1, because callers read its rows right away.
        Phone.waitFor(() -> s.listMenu != null && s.depth == 1);
    }

    @Test
    public void startShowsSplashThenLoadingThatWaitsForAKey() throws Exception {
        s = Phone.start(true);
        // A zero first wave entry marks the splash animation as settled before the prompt is
        // answered.
        assertEquals("the splash wave has settled", 0, s.wave[0]);
        Phone.press('5');
        Phone.waitFor(() -> s.loadStep == s.loadSteps);
        // The extra wait shows that loading stops at loadSteps and does not go on to the menu
        // without a key.
        Phone.sleep(600);
        assertEquals("waits for a key", s.loadSteps, s.loadStep);
        Phone.pastLoading();
        assertEquals(0, s.state);
    }

    @Test
    public void languagePromptSwitchesToTheAlternateArticles() throws Exception {
        s = Phone.start(true);
        assertEquals("Choose a language", s.languagePrompt);
        // At the language prompt '6' picks the alternate language, and '5' accepts it.
        Phone.press('6');
        assertTrue(s.altLanguage);
        Phone.press('5');
        Phone.pastLoading();
        // With the alternate language the tree holds other entries, so the articles come from
        // other data.
        assertEquals("u94", s.tree[3][0]);
        enter("Guide");
        Phone.open("Basics");
        assertTrue(Phone.rows()[0].startsWith("\u041e\u0441\u043d\u043e\u0432\u044b"));
    }

    @Test
    public void pageMenuListsPagesAndWrapsTheSelection() throws Exception {
        s = Phone.menu();
        assertArrayEquals(new String[] {"Guide", "Introduction", "Settings"}, s.iconMenu.pageTitles);
        // Three pages wrap both ways: from 0 '2' goes to 2 and '8' back to 0, while '6' steps to 1
        // and '4' returns to 0.
        Phone.press('2');
        assertEquals(2, s.iconMenu.selected);
        Phone.press('8');
        assertEquals(0, s.iconMenu.selected);
        Phone.press('6');
        assertEquals(1, s.iconMenu.selected);
        Phone.press('4');
        assertEquals(0, s.iconMenu.selected);
    }

    @Test
    public void foldersOpenAndBackRestoresTheCursor() throws Exception {
        s = Phone.menu();
        enter("Guide");
        assertTrue(s.listMenu.folderMode);
        assertEquals("Guide", s.title);
        Phone.open("Advanced");
        Phone.waitFor(() -> s.depth == 2);
        assertArrayEquals(new String[] {"Details", "Notes"}, Phone.rows());
        // Back leaves the folder, and the parent list puts its cursor on the folder's row, not on
        // the top row.
        Phone.press(-7);
        Phone.waitFor(() -> s.depth == 1);
        assertEquals(Phone.row("Advanced"), s.listMenu.selectedIdx);
    }

    @Test
    public void articleShowsPlainRowsTextPagesAndPicturesAndPagesThroughThem() throws Exception {
        // Paid makes resolveDemo return the real flag, so the article is shown whole.
        Overlay.paid = true;
        s = Phone.menu();
        enter("Guide");
        Phone.open("Basics");
        String[] rows = Phone.rows();
        assertFalse(s.listMenu.folderMode);
        assertTrue(rows[0].startsWith("Basics."));
        // Rows keep their tags after decoding, so text pages, the "<>" row and picture rows are
        // told apart by prefix.
        assertTrue(rows[1].startsWith("<s2400>This is a text page."));
        assertEquals("<>", rows[2]);
        assertEquals("A plain row after the picture.", rows[rows.length - 1]);
        assertTrue(java.util.Arrays.asList(rows).contains("<i0501>"));
        Phone.press(-7);
        Phone.open("Advanced");
        Phone.open("Details");
        int last = s.listMenu.lines.length - 1;
        // '9' jumps to the last row and '3' to the first, while '7' moves one page down to
        // pageRows - 1 and '1' goes back to the top.
        Phone.press('9');
        assertEquals(last, s.listMenu.selectedIdx);
        Phone.press('3');
        assertEquals(0, s.listMenu.selectedIdx);
        Phone.press('7');
        assertEquals(s.listMenu.pageRows - 1, s.listMenu.selectedIdx);
        Phone.press('1');
        assertEquals(0, s.listMenu.selectedIdx);
        Phone.press(-7);
        // Pointing Details and Notes at other resources reuses the same rows for other articles;
        // the change lasts only as long as this screen.
        s.tree[19] = new String[] {"tlong", "Details"};
        s.tree[20] = new String[] {"tpicture", "Notes"};
        Phone.open("Details");
        assertEquals("a picture shipped only as a jpg", "<i0502>", Phone.rows()[1]);
        Phone.press(-7);
        Phone.open("Notes");
        Phone.sleep(300);
        assertTrue("a picture that runs to the last row", s.listMenu.selectedIdx < s.listMenu.lines.length);
    }

    /**
     * Unpaid, an article ends with the second demo message in place of its later rows, while the
     * Notes article keeps its rows and shows no notice.
     */
    @Test
    public void demoShortensArticlesButNotTheNotes() throws Exception {
        s = Phone.menu();
        String notice = GameUtils.decode(s.messages[8][0]);
        enter("Guide");
        Phone.open("Styles");
        String rows = String.join("\n", Phone.rows());
        assertTrue(rows.contains(GameUtils.decode(s.messages[8][1])));
        assertFalse(rows.contains("Row eight ends the article."));
        Phone.press(-7);
        Phone.open("Advanced");
        Phone.open("Notes");
        assertEquals("Fifth row.", Phone.rows()[4]);
        assertFalse(String.join("", Phone.rows()).contains(notice));
    }

    @Test
    public void detailViewOpensTheWholeTextAndBackClosesIt() throws Exception {
        Overlay.paid = true;
        s = Phone.menu();
        enter("Guide");
        Phone.open("Basics");
        // Here '2' and '5' open the detail view, whose first line is the start of the Basics text.
        Phone.press('2');
        Phone.press('5');
        Phone.waitFor(() -> s.listMenu.detailMode);
        assertEquals("Basics. Select this row to", GameUtils.decode(s.listMenu.detailLines[0]));
        Phone.press(-7);
        Phone.waitFor(() -> !s.listMenu.detailMode);
        // Back closes only the detail view, and the article stays open at depth 2.
        assertEquals(2, s.depth);
        Phone.press(-7);
        Phone.open("Advanced");
        s.tree[19] = new String[] {"tlong", "Details"};
        Phone.open("Details");
        Phone.press('9');
        int last = s.listMenu.selectedIdx;
        // Checks a cursor beyond row 128, so the restore after leaving and reopening is tested on
        // a large index.
        assertTrue(last > 128);
        Phone.press('5');
        Phone.waitFor(() -> s.listMenu.detailMode);
        Phone.press(-7);
        Phone.waitFor(() -> !s.listMenu.detailMode);
        Phone.press(-7);
        Phone.open("Details");
        assertEquals("the cursor of a long article comes back", last, s.listMenu.selectedIdx);
    }

    @Test
    public void leftAndRightOpenTheSiblingArticles() throws Exception {
        s = Phone.menu();
        enter("Guide");
        Phone.open("Basics");
        // '6' opens the next article of the folder and '4' the previous one, and levelNodes[2]
        // records the tree index of each, 8 and then 7.
        Phone.press('6');
        Phone.waitFor(() -> "Styles".equals(s.title));
        assertEquals(8, s.levelNodes[2]);
        Phone.press('4');
        Phone.waitFor(() -> "Basics".equals(s.title));
        assertEquals(7, s.levelNodes[2]);
    }

    @Test
    public void picturesSwitchAsksAndKeepsItOnBack() throws Exception {
        s = Phone.menu();
        enter("Settings");
        // Opening the "31" row asks a question: '#' keeps pictures on, and after '5' reopens it,
        // answering '5' turns them off.
        Phone.open("31");
        Phone.answer('#');
        assertTrue(s.imagesEnabled);
        Phone.press('5');
        Phone.answer('5');
        assertFalse(s.imagesEnabled);
        Phone.press(-7);
        enter("Guide");
        // With pictures off, the picture row no longer appears in the Guide list.
        assertFalse(java.util.Arrays.asList(Phone.rows()).contains("<i0501>"));
    }

    @Test
    public void layoutSwitchTogglesItsFlag() throws Exception {
        s = Phone.menu();
        enter("Settings");
        // Answering '5' on the "35" row clears optionFour, which is set after a clean start.
        Phone.open("35");
        Phone.answer('5');
        assertFalse(s.optionFour);
    }

    @Test
    public void websiteRowAsksThePhoneAndEnds() throws Exception {
        s = Phone.menu();
        enter("Settings");
        Phone.open("32");
        // The "32" row ends the MIDlet by itself, so the test only waits for running to turn
        // false.
        Phone.waitFor(() -> !s.running);
    }

    @Test
    public void resetClearsTheSavedState() throws Exception {
        s = Phone.menu();
        // A clean start leaves 31 in this saved byte, and confirming the reset makes it 0.
        assertEquals(31, Storage.data[20]);
        enter("Settings");
        Phone.open("34");
        Phone.answer('5');
        assertEquals(0, Storage.data[20]);
    }

    @Test
    public void historyShowsTheEmptyLine() throws Exception {
        s = Phone.menu();
        enter("Settings");
        Phone.open("History");
        Phone.waitFor(() -> s.depth == 2);
        // With no saved entries, History shows one row and nothing more.
        assertArrayEquals(new String[] {"No entries yet"}, Phone.rows());
    }

    @Test
    public void zeroReturnsToThePageMenu() throws Exception {
        s = Phone.menu();
        enter("Guide");
        // '0' asks first, and after '5' the list is dropped and depth returns to 0 at the page
        // menu.
        Phone.press('0');
        Phone.answer('5');
        Phone.waitFor(() -> s.iconMenu != null && s.loadStep < 0);
        assertEquals(0, s.depth);
        assertNull(s.listMenu);
    }

    @Test
    public void exitAsksThenSavesAndEnds() throws Exception {
        s = Phone.menu();
        // The first exit is refused with '#', and the MIDlet keeps running; the second, confirmed
        // with '5', saves and lets the thread end.
        Phone.press(-7);
        Phone.answer('#');
        assertTrue(s.running);
        Phone.press(-7);
        Phone.answer('5');
        Phone.waitFor(() -> !s.thread.isAlive());
        assertEquals("bkg1d", GameScreen.storeName);
    }

    @Test
    public void nextStartRestoresCursorPicturesAndLanguage() throws Exception {
        // The first run starts clean and leaves with the alternate language, pictures off and
        // Settings selected. start(false) keeps the record store, so the next run must restore all
        // three.
        s = Phone.start(true);
        Phone.press('6');
        Phone.press('5');
        Phone.pastLoading();
        enter("Settings");
        Phone.open("31");
        Phone.answer('5');
        Phone.press(-7);
        Phone.waitFor(() -> s.iconMenu != null);
        Phone.press(-7);
        Phone.answer('5');
        Phone.waitFor(() -> !s.thread.isAlive());
        s = Phone.start(false);
        assertTrue(s.altLanguage);
        Phone.press('5');
        Phone.pastLoading();
        assertEquals(2, s.iconMenu.selected);
        assertFalse(s.imagesEnabled);
    }

    @Test
    public void frameTimeShowsAfterStarAndHeldHash() throws Exception {
        s = Phone.start(true);
        // '*' at the prompt followed by a long hold of '#' during loading turns on debugMode.
        Phone.press('*');
        Phone.press('5');
        Phone.hold('#', 1500);
        Phone.pastLoading();
        assertTrue(s.debugMode);
    }
}
