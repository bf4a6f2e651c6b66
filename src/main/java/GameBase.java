import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen Canvas base of GameScreen, with the translucent fill and the key code mapping.
 */
public abstract class GameBase extends Canvas {
    static GameBase canvas;

    GameBase() {
        setFullScreenMode(true);
        canvas = this;
    }

    /**
     * Fills the rectangle with rgb at the given alpha (clamped to 0..255) by drawRGB, so the
     * Graphics colour is left as it was.
     */
    static void fillAlpha(Graphics graphics, int x, int y, int width, int height, int rgb, int alpha) {
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] row = new int[width];
        int argb = Math.max(0, Math.min(255, alpha)) << 24 | rgb & 0xffffff;
        for (int i = 0; i < width; i++) {
            row[i] = argb;
        }
        for (int i = 0; i < height; i++) {
            graphics.drawRGB(row, 0, width, x, y + i, width, 1, true);
        }
    }

    /**
     * Digits, '*', '#' and the codes -1 to -7 (up, down, left, right, fire, left and right soft
     * key) pass unchanged; other codes with a game action become its code in that range.
     */
    static int mapKeyCode(int keyCode) {
        if (keyCode >= -7 && keyCode <= -1 || keyCode >= '0' && keyCode <= '9' || keyCode == '*' || keyCode == '#') {
            return keyCode;
        }
        try {
            switch (canvas.getGameAction(keyCode)) {
                case UP:
                    return -1;
                case DOWN:
                    return -2;
                case LEFT:
                    return -3;
                case RIGHT:
                    return -4;
                case FIRE:
                    return -5;
                default:
                    break;
            }
        } catch (Exception e) {}
        return keyCode;
    }
}
