import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet inside MicroEmulator's device, headless, as the phone does, and presses its
 * keys. The record store lives in files under user.home, which the pom points into target.
 */
final class Phone {
    static GameScreen screen;

    interface Condition {
        boolean holds();
    }

    /** Starts the MIDlet, with an empty record store when clean; returns at the language prompt. */
    static GameScreen start(boolean clean) throws Exception {
        if (clean) {
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }
        File jad = new File(System.getProperty("user.home"), "reader.jad");
        jad.getParentFile().mkdirs();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: Reader, , NET_Lizard\nMIDlet-Info-URL: http://localhost/\n");
        out.close();
        NET_Lizard previous = NET_Lizard.instance;
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "NET_Lizard", "--propertiesjad",
            jad.getPath()});
        waitFor(() -> NET_Lizard.instance != previous && Display.getDisplay(NET_Lizard.instance).getCurrent() != null);
        screen = (GameScreen) Display.getDisplay(NET_Lizard.instance).getCurrent();
        waitFor(() -> screen.languagePrompt != null);
        sleep(300);
        return screen;
    }

    /** Starts clean, answers the language prompt and the loading screen, and waits for the page menu. */
    static GameScreen menu() throws Exception {
        start(true);
        press('5');
        return pastLoading();
    }

    static GameScreen pastLoading() {
        waitFor(() -> screen.loadStep >= 0 && screen.loadStep == screen.loadSteps);
        // A key that falls on a frame of the loading screen is cleared by its paint, so '1',
        // which does nothing on the page menu, is pressed until the wait ends.
        for (int i = 0; i < 10 && screen.loadStep == screen.loadSteps; i++) {
            press('1');
        }
        waitFor(() -> screen.iconMenu != null && screen.loadStep < 0);
        return screen;
    }

    /** A press held about as long as a thumb holds a key, then time for the delayed action. */
    static void press(int key) {
        hold(key, 120);
    }

    static void hold(int key, int millis) {
        screen.keyPressed(key);
        sleep(millis);
        screen.keyReleased(key);
        sleep(500);
    }

    /** Opens the row of the current list whose text is label. */
    static void open(String label) {
        int row = row(label);
        while (screen.listMenu.selectedIdx != row) {
            press(screen.listMenu.selectedIdx < row ? '8' : '2');
        }
        ScrollingMenu list = screen.listMenu;
        press('5');
        waitFor(() -> screen.listMenu != list || list.detailMode || screen.state == 22 || !screen.running);
    }

    static int row(String label) {
        for (int i = 0; i < screen.listMenu.lines.length; i++) {
            if (GameUtils.decode(screen.listMenu.lines[i]).equals(label)) {
                return i;
            }
        }
        throw new AssertionError(label + " is not in the list");
    }

    static String[] rows() {
        String[] rows = new String[screen.listMenu.lines.length];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = GameUtils.decode(screen.listMenu.lines[i]);
        }
        return rows;
    }

    /** Answers a dialog that the last key opened. */
    static void answer(int key) {
        waitFor(() -> screen.state == 22);
        // The dialog takes no key in its first frames.
        sleep(200);
        press(key);
        waitFor(() -> screen.state != 22);
    }

    static void waitFor(Condition condition) {
        for (int i = 0; i < 300; i++) {
            if (condition.holds()) {
                return;
            }
            sleep(50);
        }
        throw new AssertionError("timed out");
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }
}
