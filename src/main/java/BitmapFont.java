import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text and font codes (see GameUtils.encodeChar) in the Graphics' current colour, with
 * the device's own font, or from a glyph strip when created from resources. Widths include the
 * spacing after each glyph; the height includes lineSpacing.
 */
public final class BitmapFont {
    int spacing;
    int lineSpacing;
    Font systemFont;
    Image glyphs;
    String glyphOrder;
    int glyphWidth;
    int height;

    static BitmapFont createDefault() {
        BitmapFont font = new BitmapFont();
        font.systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        font.init();
        return font;
    }

    /**
     * "cf" + set is the glyph order as UTF-8 text; "fnt" + id is a PNG strip of equal cells in that
     * order, the strip's height being the glyph height.
     */
    static BitmapFont create(String id, String set) {
        BitmapFont font = new BitmapFont();
        try {
            font.glyphOrder = Storage.resources.readText("cf" + set);
            font.glyphs = Storage.loadImage("fnt" + id);
            font.glyphWidth = font.glyphs.getWidth() / font.glyphOrder.length();
        } catch (Exception e) {
            return createDefault();
        }
        font.init();
        return font;
    }

    void init() {
        height = (glyphs == null ? systemFont.getHeight() : glyphs.getHeight()) + lineSpacing;
    }

    int getHeight() {
        return height;
    }

    /** Control characters take no room and are not drawn. */
    int charWidth(char c) {
        if (c < ' ') {
            return 0;
        }
        return (glyphs == null ? systemFont.charWidth(c) : glyphWidth) + spacing;
    }

    int stringWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += charWidth(text.charAt(i));
        }
        return width;
    }

    int bytesWidth(byte[] codes) {
        int width = 0;
        for (int i = 0; i < codes.length; i++) {
            width += charWidth(GameUtils.charOf(codes[i]));
        }
        return width;
    }

    /** The anchor is always TOP | LEFT at the call sites. */
    void drawString(Graphics graphics, String text, int x, int y, int anchor) {
        graphics.setFont(systemFont);
        for (int i = 0; i < text.length(); i++) {
            x = drawChar(graphics, text.charAt(i), x, y);
        }
    }

    void drawBytes(Graphics graphics, byte[] codes, int x, int y, int anchor) {
        graphics.setFont(systemFont);
        for (int i = 0; i < codes.length; i++) {
            x = drawChar(graphics, GameUtils.charOf(codes[i]), x, y);
        }
    }

    private int drawChar(Graphics graphics, char c, int x, int y) {
        if (c > ' ') {
            if (glyphs == null) {
                graphics.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
            } else if (glyphOrder.indexOf(c) >= 0) {
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                graphics.clipRect(x, y, glyphWidth, glyphs.getHeight());
                graphics.drawImage(glyphs, x - glyphOrder.indexOf(c) * glyphWidth, y, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
        return x + charWidth(c);
    }
}
