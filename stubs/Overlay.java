import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the demo/purchase overlay, which is not rebuilt. It answers unpaid, so the program
 * runs in demo mode; it never shows anything and takes no keys. Only the tests set paid.
 */
final class Overlay {
    static boolean paid;

    static void init(GameScreen game, BitmapFont font) {
    }

    static boolean resolveDemo(boolean demo) {
        return paid ? demo : true;
    }

    static boolean isFinished() {
        return false;
    }

    static boolean update(boolean idle) {
        return false;
    }

    static boolean isShowing() {
        return false;
    }

    static boolean consumesInput() {
        return false;
    }

    static boolean handleKey(int code) {
        return false;
    }

    static boolean handleRelease() {
        return false;
    }

    static boolean paint(Graphics graphics) {
        return false;
    }

    static void reset() {
    }
}
