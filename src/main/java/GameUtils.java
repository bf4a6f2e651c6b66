import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Helpers of the screen and its menus: font codes, text rows, wave buffers, images, the
 * selection-bar skin, drawing on the frame's Graphics, and the saved record in buffer.
 *
 * Font codes: char - 32 below 128 (so ' ' is 0 and '\r' is -19); U+0410..U+044F are 96..159,
 * U+0401 is 160 and U+0451 is 161, held in signed bytes; any other char takes the code of '?'.
 */
public final class GameUtils {
    static GameUtils instance;
    Graphics graphics;
    boolean alphaSupported;
    byte[] buffer;
    int position;
    GameScreen game;
    BitmapFont font;
    int wavePhase;

    GameUtils(GameScreen game, BitmapFont font) {
        this.game = game;
        this.font = font;
        alphaSupported = Display.getDisplay(NET_Lizard.instance).numAlphaLevels() > 2;
        Storage.load();
    }

    // ---- Font codes ----

    private static byte code(char c, char fallback) {
        if (c < 128) {
            return (byte) (c - 32);
        }
        if (c >= '\u0410' && c <= '\u044f') {
            return (byte) (c - '\u0410' + 96);
        }
        if (c == '\u0401' || c == '\u0451') {
            return (byte) (c == '\u0401' ? 160 : 161);
        }
        return code(fallback, '?');
    }

    static byte encodeChar(char c) {
        return code(c, '?');
    }

    static char charOf(byte code) {
        int value = code & 0xff;
        if (code >= -32 && code < 96) {
            return (char) (code + 32);
        }
        if (value == 160 || value == 161) {
            return value == 160 ? '\u0401' : '\u0451';
        }
        return value >= 96 && value < 160 ? (char) (value - 96 + '\u0410') : '?';
    }

    static String decode(byte[] codes) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < codes.length; i++) {
            text.append(charOf(codes[i]));
        }
        return text.toString();
    }

    byte[] encodeText(String text) {
        return encode(text, '?');
    }

    private static byte[] encode(String text, char fallback) {
        byte[] codes = new byte[text.length()];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = code(text.charAt(i), fallback);
        }
        return codes;
    }

    byte[][][] encodeTable(String[][] table) {
        byte[][][] codes = new byte[table.length][][];
        for (int row = 0; row < table.length; row++) {
            codes[row] = new byte[table[row].length][];
            for (int cell = 0; cell < table[row].length; cell++) {
                codes[row][cell] = encodeText(table[row][cell]);
            }
        }
        return codes;
    }

    /** The flag, always false, is not used. */
    static byte[] copyBytes(byte[] codes, boolean flag) {
        return pad(codes, codes.length);
    }

    /** Latin and Cyrillic letters, by hand, as CLDC covers Latin-1 only. */
    static byte changeCase(byte code, boolean upper) {
        char c = charOf(code);
        if (upper ? c >= 'a' && c <= 'z' || c >= '\u0430' && c <= '\u044f' : c >= 'A' && c <= 'Z' || c >= '\u0410' && c <= '\u042f') {
            c += upper ? -32 : 32;
        } else if (c == (upper ? '\u0451' : '\u0401')) {
            c = upper ? '\u0401' : '\u0451';
        }
        return encodeChar(c);
    }

    /** A copy of length len; codes past the old end are 0, the space. */
    static byte[] pad(byte[] codes, int len) {
        byte[] copy = new byte[len];
        System.arraycopy(codes, 0, copy, 0, Math.min(len, codes.length));
        return copy;
    }

    static boolean matchPrefix(byte[] row, byte[] prefix, int n) {
        if (row.length < n || prefix.length < n) {
            return false;
        }
        for (int i = 0; i < n; i++) {
            if (row[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    static boolean sameBytes(byte[] a, byte[] b) {
        return a != null && b != null && a.length == b.length && matchPrefix(a, b, a.length);
    }

    // ---- Measuring ----

    int bytesWidth(byte[] codes) {
        return font.bytesWidth(codes);
    }

    int charWidth(byte code) {
        return font.charWidth(charOf(code));
    }

    int measureRange(byte[] codes, int from, int to) {
        return measure(font, codes, from, Math.min(to, codes.length));
    }

    private static int measure(BitmapFont font, byte[] codes, int from, int to) {
        int width = 0;
        for (int i = from; i < to; i++) {
            width += font.charWidth(charOf(codes[i]));
        }
        return width;
    }

    static String ellipsize(BitmapFont font, String text, int width) {
        if (font.stringWidth(text) < width) {
            return text;
        }
        int end = text.length();
        while (end > 0 && font.stringWidth(text.substring(0, end) + "...") >= width) {
            end--;
        }
        return text.substring(0, end) + "...";
    }

    // ---- Text rows ----

    byte[] readBytes(String name) {
        return Storage.resources.read(name);
    }

    /** Codes of a text resource; characters without a code become c. */
    byte[] loadText(String name, char c) {
        return encode(Storage.resources.readText(name), c);
    }

    private static byte[] row(byte[] codes, int from, int to) {
        byte[] row = new byte[Math.max(1, to - from)];
        System.arraycopy(codes, from, row, 0, to - from);
        return row;
    }

    /**
     * Rows end at the code of '\r' (a following '\n' is skipped); an empty row becomes one space
     * and no row follows a final line break.
     */
    byte[][] splitRows(byte[] codes) {
        if (codes == null) {
            codes = new byte[0];
        }
        Vector rows = new Vector();
        int start = 0;
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] == encodeChar('\r')) {
                rows.addElement(row(codes, start, i));
                if (i + 1 < codes.length && codes[i + 1] == encodeChar('\n')) {
                    i++;
                }
                start = i + 1;
            }
        }
        if (start < codes.length || rows.isEmpty()) {
            rows.addElement(row(codes, start, codes.length));
        }
        byte[][] result = new byte[rows.size()][];
        rows.copyInto(result);
        return result;
    }

    byte[][] expandRows(byte[][] rows) {
        Vector all = new Vector();
        for (int i = 0; i < rows.length; i++) {
            byte[][] split = splitRows(rows[i]);
            for (int k = 0; k < split.length; k++) {
                all.addElement(split[k]);
            }
        }
        byte[][] result = new byte[all.size()][];
        all.copyInto(result);
        return result;
    }

    /** null gives one blank row. */
    byte[][] expandRows(String[] rows) {
        if (rows == null) {
            rows = new String[] {" "};
        }
        byte[][] codes = new byte[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            codes[i] = encodeText(rows[i]);
        }
        return expandRows(codes);
    }

    /** Strips leading and trailing spaces, keeping at least one code in each row. */
    byte[][] trimRows(byte[][] rows) {
        for (int i = 0; i < rows.length; i++) {
            int from = 0;
            int to = rows[i].length;
            while (from < to && rows[i][from] == 0) {
                from++;
            }
            while (to > from && rows[i][to - 1] == 0) {
                to--;
            }
            rows[i] = row(rows[i], from, to);
        }
        return rows;
    }

    /**
     * Lays codes out in rows no wider than width, breaking at '\r'. With words a row breaks at
     * its last space; with tags, text starting with '<' also ends a row after each '>'; with
     * hyphens (the "35" switch) a word that does not fit is split with '-' instead of moving whole.
     */
    byte[][] layoutRows(byte[] codes, BitmapFont font, int width, boolean words, boolean tags, boolean hyphens) {
        Vector rows = new Vector();
        byte dash = encodeChar('-');
        boolean tagged = tags && codes.length > 0 && codes[0] == encodeChar('<');
        int start = 0;
        int space = -1;
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] == encodeChar('\r') || tagged && codes[i] == encodeChar('>')) {
                rows.addElement(row(codes, start, codes[i] == encodeChar('>') ? i + 1 : i));
                start = i + 1;
                space = -1;
                continue;
            }
            if (codes[i] == 0 && words) {
                space = i;
            } else if (i > start && measure(font, codes, start, i + 1) > width) {
                int end = i;
                while (hyphens && end > space + 2 && measure(font, codes, start, end) + font.charWidth('-') > width) {
                    end--;
                }
                if (hyphens && end > space + 2) {
                    byte[] row = row(codes, start, end + 1);
                    row[row.length - 1] = dash;
                    rows.addElement(row);
                    start = end;
                } else {
                    end = space > start ? space : i;
                    rows.addElement(row(codes, start, end));
                    start = space > start ? space + 1 : i;
                }
                space = -1;
            }
        }
        if (start < codes.length || rows.isEmpty()) {
            rows.addElement(row(codes, start, codes.length));
        }
        byte[][] result = new byte[rows.size()][];
        rows.copyInto(result);
        return result;
    }

    void flush() {
        System.gc();
    }

    // ---- Wave buffers: [0] current value, [1] 1 for one-shot, [2] step index, then the values ----

    private static byte[] sequence(int from, int to, int step, boolean once) {
        step = Math.max(1, Math.abs(step));
        int steps = (Math.abs(to - from) + step - 1) / step;
        int length = once ? steps + 1 : Math.max(1, steps * 2);
        byte[] wave = new byte[3 + length];
        for (int i = 0; i < length; i++) {
            int k = (once ? i : Math.min(i, length - i)) * step;
            wave[3 + i] = (byte) (from + (to > from ? Math.min(k, to - from) : -Math.min(k, from - to)));
        }
        wave[0] = wave[3];
        wave[1] = (byte) (once ? 1 : 0);
        return wave;
    }

    /**
     * Runs from the first value to the third by the fourth a step, then stays there when once.
     * The other arguments are not used.
     */
    static byte[] createWave(int from, int amplitude, int to, int step, int direction, boolean once, int mode, int k) {
        return sequence(from, to, step, once);
    }

    /** Swings between the first two values by the third a step. The others are not used. */
    byte[] createPulse(int from, int to, int step, int hold, boolean once, int mode) {
        return sequence(from, to, step, once);
    }

    byte[] createPulse(int from, int to, int step, int hold, boolean once, int mode, int k) {
        return createPulse(from, to, step, hold, once, mode);
    }

    static void advanceWave(byte[] wave) {
        if (wave == null) {
            return;
        }
        int length = wave.length - 3;
        int index = (wave[2] & 0xff) + 1;
        if (index >= length) {
            index = wave[1] != 0 ? length - 1 : 0;
        }
        wave[2] = (byte) index;
        wave[0] = wave[3 + index];
    }

    /** A value that applyLayout steps from from towards to. */
    short[] createLayout(int from, int to) {
        return new short[] {(short) from, (short) to};
    }

    static void applyLayout(short[] layout) {
        if (layout[0] != layout[1]) {
            layout[0] += layout[0] < layout[1] ? 1 : -1;
        }
    }

    // ---- Images and data ----

    /** null on any failure; mutable gives a copy that can be drawn into. */
    Image loadImage(String name, boolean mutable) {
        try {
            Image image = Storage.loadImage(name);
            if (mutable) {
                Image copy = Image.createImage(image.getWidth(), image.getHeight());
                copy.getGraphics().drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
                image = copy;
            }
            return image;
        } catch (Throwable e) {
            return null;
        }
    }

    /** The image is used as it is. */
    Image prepareImage(Image image) {
        return image;
    }

    /** ARGB pixels of the region, scanline width; rows below the image stay 0. */
    static int[] getPixels(Image image, int x, int y, int width, int height, int offset) {
        int[] pixels = new int[width * height];
        int rows = Math.min(height, image.getHeight() - y);
        if (rows > 0) {
            image.getRGB(pixels, offset, width, x, y, width, rows);
        }
        return pixels;
    }

    /** Half-chords of a circle of radius r for rows 0..2r. */
    static short[] roundCorner(int r) {
        short[] chords = new short[2 * r + 1];
        for (int i = 0; i < chords.length; i++) {
            int d = r * r - (r - i) * (r - i);
            int root = 0;
            while ((root + 1) * (root + 1) <= d) {
                root++;
            }
            chords[i] = (short) root;
        }
        return chords;
    }

    /**
     * The skin is a table resource of 6 rows of N numbers split at '=': row 0 the uiImages slot
     * holding the part's pixels, row 1 the part's x in that image, row 2 width, row 3 height,
     * rows 4 and 5 the x and y offsets as 0..255. The flag is not used.
     */
    short[][] loadSkin(String name, boolean flag) {
        String[][] table = Storage.resources.readTable(name);
        short[][] skin = new short[6][table[0].length];
        for (int row = 0; row < 6; row++) {
            for (int part = 0; part < skin[row].length; part++) {
                skin[row][part] = Short.parseShort(table[row][part]);
            }
        }
        return skin;
    }

    /** The table needs no transform. */
    static short[][] transformSkin(short[][] skin, int i) {
        return skin;
    }

    /** {second, hour, minute} of now. */
    byte[] currentPosition() {
        Calendar now = Calendar.getInstance();
        return new byte[] {(byte) now.get(Calendar.SECOND), (byte) now.get(Calendar.HOUR_OF_DAY), (byte) now.get(Calendar.MINUTE)};
    }

    // ---- Drawing on graphics ----

    void resetClip() {
        graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
    }

    void fill(int rgb) {
        fillBox(0, 0, game.screenWidth, game.screenHeight, rgb);
    }

    void fillBox(int x, int y, int width, int height, int rgb) {
        int color = graphics.getColor();
        graphics.setColor(rgb);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(color);
    }

    /** k is not used. */
    void fillAlphaBox(int x, int y, int width, int height, int rgb, int alpha, int k) {
        GameBase.fillAlpha(graphics, x, y, width, height, rgb, alpha);
    }

    void drawImage(Graphics graphics, Image image, int x, int y, int anchor, boolean clip) {
        game.drawImage(graphics, image, x, y, anchor, clip);
    }

    /**
     * Draws the image in slices of mode rows, each shifted sideways on a sine of the given
     * amplitude that moves on each call; the clip is left on the last slice.
     */
    void drawWaving(Image image, int x, int y, int anchor, int amplitude, int mode) {
        if (image == null) {
            return;
        }
        if (anchor == 5) {
            x -= image.getWidth() >> 1;
            y -= image.getHeight() >> 1;
        }
        wavePhase++;
        for (int row = 0; row < image.getHeight(); row += mode) {
            graphics.setClip(0, y + row, game.screenWidth, mode);
            int shift = (int) (amplitude * Math.sin((row + wavePhase * 2) * 0.3));
            graphics.drawImage(image, x + shift, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** A frame of k-pixel lines around the box, value pixels out from it. */
    void drawPulse(int x, int y, int width, int height, int value, int k) {
        int color = graphics.getColor();
        graphics.setColor(0xffffff);
        for (int i = 0; i < k; i++) {
            graphics.drawRect(x - value - i, y - value - i, width + (value + i) * 2 - 1, height + (value + i) * 2 - 1);
        }
        graphics.setColor(color);
    }

    /**
     * The loading screen: the picture centred, the caption (hidden while waiting) and a bar of
     * step/steps, both on black so they redraw over the last frame.
     */
    void drawProgress(BitmapFont font, int step, int steps, String caption, Image image, boolean waiting) {
        int width = game.screenWidth;
        int height = game.screenHeight;
        resetClip();
        if (image != null) {
            graphics.drawImage(image, width - image.getWidth() >> 1, height - image.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
        }
        int barY = height - height / 6;
        int captionY = barY - font.getHeight() - 4;
        fillBox(0, captionY, width, barY + 4 - captionY, 0);
        graphics.setColor(0xffffff);
        if (!waiting) {
            font.drawString(graphics, caption, width - font.stringWidth(caption) >> 1, captionY, Graphics.TOP | Graphics.LEFT);
        }
        graphics.drawRect(width >> 3, barY, (width >> 2) * 3, 3);
        graphics.fillRect(width >> 3, barY, (width >> 2) * 3 * step / Math.max(1, steps), 3);
    }

    /** Text in the band, scrolled left when it is wider. The last five values are not used. */
    void drawMarquee(Graphics graphics, BitmapFont font, String text, int x, int y, int width, int height, int a, int b, int c, int d,
            int e) {
        graphics.setClip(x, y, width, height);
        int overflow = font.stringWidth(text) - width;
        font.drawString(graphics, text, x - (overflow > 0 ? ++wavePhase % overflow : 0), y, Graphics.TOP | Graphics.LEFT);
    }

    /** Part part of the skin at (x, y) by a keypad anchor, inside the clip given. */
    void drawSkinPart(int part, int x, int y, short[][] skin, Image[] images, int anchor, int clipX, int clipY, int clipWidth,
            int clipHeight) {
        int width = skin[2][part];
        int height = skin[3][part];
        x += skin[4][part] - (anchor == 6 ? width : anchor == 5 ? width >> 1 : 0);
        y += skin[5][part] - (anchor == 7 ? height : height >> 1);
        drawSkinPiece(part, x, y, skin, images, clipX, clipY, clipWidth, clipHeight);
    }

    private void drawSkinPiece(int part, int x, int y, short[][] skin, Image[] images, int clipX, int clipY, int clipWidth,
            int clipHeight) {
        Image sheet = images[skin[0][part]];
        if (sheet == null) {
            return;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        graphics.clipRect(x, y, skin[2][part], skin[3][part]);
        graphics.drawImage(sheet, x - skin[1][part], y, Graphics.TOP | Graphics.LEFT);
    }

    /** Part part repeated over [x, x + width), centred on y; fillHeight 0 keeps its height. */
    void drawSkinFill(int part, int x, int width, int y, int fillHeight, short[][] skin, Image[] images, int clipX, int clipY,
            int clipWidth, int clipHeight) {
        int height = fillHeight > 0 ? fillHeight : skin[3][part];
        for (int left = x; left < x + width && skin[2][part] > 0; left += skin[2][part]) {
            drawSkinPiece(part, left, y - (height >> 1) + skin[5][part], skin, images, Math.max(clipX, x), clipY,
                    Math.min(clipX + clipWidth, x + width) - Math.max(clipX, x), clipHeight);
        }
    }

    // ---- Page rows (layout {height, image index, left, width}) ----

    /** Nothing reads what it could set, so it does nothing. */
    void prepareCaption(String text) {
    }

    /** Wraps the title into texts[textIdx] beside the image; rows are at least minHeight tall. */
    short[] buildSprites(BitmapFont font, Object unused, Image[] images, int imgIdx, int textIdx, String title, String[][] texts,
            int left, int width, int minHeight) {
        int imageWidth = images == null || images[imgIdx] == null ? 0 : images[imgIdx].getWidth() + 4;
        int imageHeight = images == null || images[imgIdx] == null ? 0 : images[imgIdx].getHeight();
        texts[textIdx] = Storage.resources.wrap(title, font, width - imageWidth - 4, true);
        int height = Math.max(Math.max(imageHeight, texts[textIdx].length * font.getHeight()), minHeight) + 4;
        return new short[] {(short) height, (short) imgIdx, (short) left, (short) width};
    }

    static void normalizeSprites(short[][] sprites) {
        short height = 0;
        for (int i = 0; i < sprites.length; i++) {
            height = (short) Math.max(height, sprites[i][0]);
        }
        for (int i = 0; i < sprites.length; i++) {
            sprites[i][0] = height;
        }
    }

    static int spriteHeight(short[] sprite) {
        return sprite[0];
    }

    /** The ARGB pixels of the lines drawn black on white. */
    int[] composeImage(String[] lines) {
        int width = 1;
        for (int i = 0; i < lines.length; i++) {
            width = Math.max(width, font.stringWidth(lines[i]));
        }
        Image image = Image.createImage(width, Math.max(1, lines.length * font.getHeight()));
        Graphics g = image.getGraphics();
        for (int i = 0; i < lines.length; i++) {
            font.drawString(g, lines[i], 0, i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        return getPixels(image, 0, 0, image.getWidth(), image.getHeight(), 0);
    }

    /** One page row: a translucent band when active, the image, then the text lines beside it. */
    void drawSprite(BitmapFont font, short[] sprite, Image[] images, String[] texts, int y, int x, Object unused, boolean active) {
        int left = x + sprite[2];
        int height = sprite[0];
        if (active) {
            GameBase.fillAlpha(graphics, left, y, sprite[3], height, 0x414a8b, 170);
        }
        Image image = images == null ? null : images[sprite[1]];
        if (image != null) {
            graphics.drawImage(image, left + 2, y + (height - image.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
            left += image.getWidth() + 4;
        }
        graphics.setColor(active ? 0xffffff : 0xc0c0c0);
        int top = y + (height - texts.length * font.getHeight() >> 1) + (font.lineSpacing >> 1);
        for (int i = 0; i < texts.length; i++) {
            font.drawString(graphics, texts[i], left + 2, top + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    // ---- Saved record: counts and values in two bytes (GameScreen.toBytes), -1 for null ----

    private void put(int value) {
        byte[] pair = GameScreen.toBytes(value);
        buffer[position++] = pair[0];
        buffer[position++] = pair[1];
    }

    private int take() {
        position += 2;
        return GameScreen.toShort(buffer[position - 2], buffer[position - 1]);
    }

    int readHeader() {
        return take() << 16 | take() & 0xffff;
    }

    void writeHeader(int value) {
        put(value >> 16);
        put(value & 0xffff);
    }

    short[] readShorts() {
        short[] values = new short[take()];
        for (int i = 0; i < values.length; i++) {
            values[i] = (short) take();
        }
        return values;
    }

    void writeShorts(short[] values) {
        put(values.length);
        for (int i = 0; i < values.length; i++) {
            put(values[i]);
        }
    }

    boolean readBoolean() {
        return buffer[position++] != 0;
    }

    void writeBoolean(boolean value) {
        buffer[position++] = (byte) (value ? 1 : 0);
    }

    String[] readStrings() {
        int count = take();
        if (count < 0) {
            return null;
        }
        String[] strings = new String[count];
        for (int i = 0; i < count; i++) {
            int length = take();
            if (length >= 0) {
                char[] chars = new char[length];
                for (int k = 0; k < length; k++) {
                    chars[k] = (char) take();
                }
                strings[i] = new String(chars);
            }
        }
        return strings;
    }

    void writeStrings(String[] strings) {
        put(strings == null ? -1 : strings.length);
        for (int i = 0; strings != null && i < strings.length; i++) {
            put(strings[i] == null ? -1 : strings[i].length());
            for (int k = 0; strings[i] != null && k < strings[i].length(); k++) {
                put(strings[i].charAt(k));
            }
        }
    }

    byte[][] readByteTable() {
        int count = take();
        if (count < 0) {
            return null;
        }
        byte[][] table = new byte[count][];
        for (int i = 0; i < count; i++) {
            table[i] = new byte[buffer[position++]];
            for (int k = 0; k < table[i].length; k++) {
                table[i][k] = buffer[position++];
            }
        }
        return table;
    }

    void writeByteTable(byte[][] table) {
        put(table == null ? -1 : table.length);
        for (int i = 0; table != null && i < table.length; i++) {
            buffer[position++] = (byte) table[i].length;
            for (int k = 0; k < table[i].length; k++) {
                buffer[position++] = table[i][k];
            }
        }
    }
}
