/*
 * Checks the lower-level rules that the reader's tasks rest on: node availability, font codes,
 * table reading, text wrapping and layout, resource sizes and the saved record. One MIDlet is
 * started at its page menu in @BeforeClass and stopped in @AfterClass, so every test shares s and
 * its static Storage. The tests that change the tree or optionFour put them back for the tests
 * after them. call reaches GameScreen's private save, load and reset methods by reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, checked on one running MIDlet at its page menu. */
public class RulesTest {
    static GameScreen s;

    @BeforeClass
    public static void start() throws Exception {
        s = Phone.menu();
    }

    @AfterClass
    public static void stop() {
        s.running = false;
        Phone.sleep(800);
    }

    /**
     * Builds one boolean parameter type for each argument, so it finds only methods whose
     * parameters are all boolean or that take none, such as loadState.
     */
    private static void call(String method, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = boolean.class;
        }
        Method m = GameScreen.class.getDeclaredMethod(method, types);
        // The called methods are private, so access is opened before invoking them on s.
        m.setAccessible(true);
        m.invoke(s, args);
    }

    @Test
    public void treeRowsNeedTheirFilesPicturesAndAreNotThe36Row() {
        // A true second argument asks about the page menu, where node 6 is refused. Node 6 also
        // needs imagesEnabled, while node 13 is always refused.
        assertTrue(s.isAvailable(6, false));
        assertFalse("no pictures in the page menu", s.isAvailable(6, true));
        s.imagesEnabled = false;
        assertFalse(s.isAvailable(6, false));
        s.imagesEnabled = true;
        assertFalse("the 36 row", s.isAvailable(13, false));
        assertTrue("built-in leaves need no file", s.isAvailable(17, false));
        assertTrue(s.isAvailable(9, false));
        // Folder 9 stays available while any child is: with Details pointing to a missing file
        // Notes still counts, and with both gone the folder does not.
        String[] details = s.tree[19];
        s.tree[19] = new String[] {"tmissing", "Details"};
        assertFalse(s.isAvailable(19, false));
        assertTrue("Notes keeps the folder", s.isAvailable(9, false));
        s.tree[20] = new String[] {"tgone", "Notes"};
        assertFalse("a folder with no available child", s.isAvailable(9, false));
        // The tree is put back, with "47" as the value Notes holds.
        s.tree[19] = details;
        s.tree[20] = new String[] {"47", "Notes"};
    }

    @Test
    public void fontCodesRoundTripAndCapitalize() {
        // Text encodes to byte codes and decodes back unchanged: space is 0, '0' is 16 and '\r' is
        // -19. A character outside the font comes back as "?".
        String text = "Az 09<>?\r\u0410\u044f\u0401\u0451";
        byte[] codes = s.utils.encodeText(text);
        assertEquals(0, s.utils.encodeChar(' '));
        assertEquals(16, s.utils.encodeChar('0'));
        assertEquals(-19, s.utils.encodeChar('\r'));
        assertEquals(text, GameUtils.decode(codes));
        assertEquals("?", GameUtils.decode(s.utils.encodeText("\u20ac")));
        // capitalize upper-cases only the first letter, including the letter written with two
        // dots.
        assertEquals("\u042f\u0431", GameUtils.decode(s.capitalize(s.utils.encodeText("\u044f\u0431"))));
        assertEquals("\u0401", GameUtils.decode(s.capitalize(s.utils.encodeText("\u0451"))));
    }

    @Test
    public void tablesKeepEveryFieldAndWrapFitsTheWidth() {
        // tm.png reads as 16 rows whose lengths differ (7 and 9), and a field holding one space is
        // kept.
        String[][] messages = Storage.resources.readTable("tm.png");
        assertEquals(16, messages.length);
        assertEquals(7, messages[1].length);
        assertEquals(9, messages[11].length);
        assertEquals(" ", messages[11][1]);
        assertEquals(36, Storage.resources.readTable("tmr.png").length);
        // Every wrapped line fits 60 pixels. The '\r' forces a break, so "and a" opens the
        // third-last line, and null text gives no lines.
        String[] lines = Storage.resources.wrap("A dialog text long enough to take several lines\rand a forced break", s.font, 60, true);
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], s.font.stringWidth(lines[i]) <= 60);
        }
        assertEquals("and a", lines[lines.length - 3]);
        assertEquals(0, Storage.resources.wrap(null, s.font, 60, true).length);
    }

    @Test
    public void sizeIsZeroForAMissingResource() {
        // The name is found with or without a leading slash, and a missing resource has size 0.
        assertTrue(Storage.resources.size("tree.png") > 0);
        assertEquals(Storage.resources.size("tree.png"), Storage.resources.size("/tree.png"));
        assertEquals(0, Storage.resources.size("/missing.png"));
    }

    @Test
    public void savedRecordKeepsLevelsFlagsAndEntries() throws Exception {
        s.entryCount = 1;
        s.entryNames = new String[] {"Basics"};
        s.entryPrefixes = new String[] {""};
        s.entryHeaders = new String[] {null};
        // The first date byte prints as a four-digit year and time fields print without padding,
        // as the expected string shows; the amount gains " pts".
        s.entryDates = new byte[][] {{26, 12, 17, 9, 5, 0}};
        s.entryAmounts = new String[] {"12"};
        s.levelNodes[1] = 4;
        s.levelSelection[1] = 3;
        s.optionFour = false;
        // After saving, the fields are cleared so that loadState alone must bring them back.
        call("saveState", false);
        s.entryNames = new String[0];
        s.levelNodes[1] = 0;
        s.optionFour = true;
        call("loadState");
        assertEquals(4, s.levelNodes[1]);
        assertEquals(3, s.levelSelection[1]);
        assertFalse(s.optionFour);
        assertEquals("Basics.\r2026-12-17 \r9:5:0 \r12 pts", s.formatEntries()[0]);
        call("resetData");
        assertEquals("No entries yet", s.formatEntries()[0]);
        s.optionFour = true;
    }

    @Test
    public void damagedRecordIsReset() throws Exception {
        // A value of 127 at byte 34 makes loadState treat the record as damaged, clearing byte 20
        // and the level selection.
        Storage.data[20] = 31;
        Storage.data[34] = 127;
        call("loadState");
        assertEquals(0, Storage.data[20]);
        assertEquals(0, s.levelSelection[1]);
    }

    @Test
    public void layoutBreaksWordsHyphensAndImageTags() {
        byte[] text = s.utils.encodeText("Reading unbreakable words");
        // The width holds "Reading unbre". Without hyphens, row one ends at the word; with
        // hyphens, it ends in "-" and still fits.
        int width = s.font.stringWidth("Reading unbre");
        byte[][] words = s.utils.layoutRows(text, s.font, width, true, false, false);
        assertEquals("Reading", GameUtils.decode(words[0]));
        byte[][] hyphens = s.utils.layoutRows(text, s.font, width, true, false, true);
        assertTrue(GameUtils.decode(hyphens[0]).endsWith("-"));
        assertTrue(s.font.bytesWidth(hyphens[0]) <= width);
        // Picture tags and "<>" markers each take a row of their own.
        byte[][] picture = s.utils.layoutRows(s.utils.encodeText("<i0501><><>"), s.font, width, true, true, true);
        assertArrayEquals(new String[] {"<i0501>", "<>", "<>"},
            new String[] {GameUtils.decode(picture[0]), GameUtils.decode(picture[1]), GameUtils.decode(picture[2])});
    }
}
