import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Resources of the suite (UTF-8 text, rows ending in CRLF, fields split at '=') and the saved
 * state: one record in the record store named GameScreen.storeName, held in data.
 */
public final class Storage {
    static byte[] data;
    static boolean dirty;
    static boolean ready;
    static final Storage resources = new Storage();
    private static RecordStore store;
    private final Hashtable sizes = new Hashtable();

    /**
     * Fills data with the saved record, or zeros when the store does not exist yet. Called by the
     * GameUtils constructor, after run() has settled the store name.
     */
    static void load() {
        data = new byte[GameScreen.bufferSize];
        store = null;
        try {
            RecordStore saved = RecordStore.openRecordStore(GameScreen.storeName, false);
            byte[] record = saved.getRecord(1);
            System.arraycopy(record, 0, data, 0, Math.min(record.length, data.length));
            saved.closeRecordStore();
        } catch (Exception e) {}
    }

    /** Opens, or creates, the record store that save writes to. */
    static void open() {
        try {
            store = RecordStore.openRecordStore(GameScreen.storeName, true);
        } catch (Exception e) {}
    }

    static void save() {
        if (!dirty) {
            return;
        }
        try {
            if (store == null) {
                open();
            }
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            dirty = false;
        } catch (Exception e) {}
    }

    /** Names are taken with or without the leading '/'. */
    private static String path(String name) {
        return name.startsWith("/") ? name : "/" + name;
    }

    static Image loadImage(String name) throws IOException {
        return Image.createImage(path(name));
    }

    static Image createImage(String name) throws IOException {
        return Image.createImage(name);
    }

    /** The bytes of a resource, or null when it is missing. */
    byte[] read(String name) {
        try {
            InputStream in = getClass().getResourceAsStream(path(name));
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[512];
            for (int n; (n = in.read(chunk)) > 0;) {
                out.write(chunk, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /** Byte length, 0 for a missing resource; remembered per name. */
    int size(String name) {
        Integer size = (Integer) sizes.get(path(name));
        if (size == null) {
            byte[] bytes = read(name);
            size = new Integer(bytes == null ? 0 : bytes.length);
            sizes.put(path(name), size);
        }
        return size.intValue();
    }

    /** The whole text, or null when the resource is missing. */
    String readText(String name) {
        byte[] bytes = read(name);
        try {
            return bytes == null ? null : new String(bytes, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    /** Rows end at "\r\n", fields are split at '='; empty fields are dropped, as parseTree does. */
    String[][] readTable(String name) {
        String text = readText(name);
        Vector rows = new Vector();
        Vector fields = new Vector();
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : '\r';
            if (c == '=' || c == '\r') {
                if (i > start) {
                    fields.addElement(text.substring(start, i));
                }
                start = i + 1;
            }
            if (c == '\r') {
                if (i < text.length() || !fields.isEmpty()) {
                    String[] row = new String[fields.size()];
                    fields.copyInto(row);
                    rows.addElement(row);
                }
                fields.removeAllElements();
                start = ++i + 1;
            }
        }
        String[][] table = new String[rows.size()][];
        rows.copyInto(table);
        return table;
    }

    /**
     * Breaks text into lines no wider than width, at spaces where it can, and always at '\r' (a
     * following '\n' is skipped). The flag, always true, is not used.
     */
    String[] wrap(String text, BitmapFont font, int width, boolean words) {
        Vector lines = new Vector();
        int start = 0;
        int space = -1;
        for (int i = 0; text != null && i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '\r' || text.charAt(i) == '\n') {
                lines.addElement(text.substring(start, i));
                if (i + 1 < text.length() && text.charAt(i) == '\r' && text.charAt(i + 1) == '\n') {
                    i++;
                }
                start = i + 1;
                space = -1;
            } else if (text.charAt(i) == ' ') {
                space = i;
            } else if (font.stringWidth(text.substring(start, i + 1)) > width && i > start) {
                int end = space > start ? space : i;
                lines.addElement(text.substring(start, end));
                start = space > start ? space + 1 : i;
                space = -1;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
