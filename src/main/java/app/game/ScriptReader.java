/*
 * Reads named values from GBK-decoded script text through a cursor that only moves forward, so
 * each lookup starts where the last successful one ended. readValue finds the next whole-word name
 * and skips spaces, tabs, line breaks and '='. It then returns the trimmed rest of that line.
 * readInt parses a leading integer from such a value, so keys have to be read in the order they
 * appear in the text.
 */
package app.game;

import java.nio.charset.Charset;

public final class ScriptReader {
    public static final Charset charset = Charset.forName("GBK");

    public final String text;

    public int position;

    public ScriptReader(byte[] b) {
        text = new String(b, charset);
        position = 0;
    }

    public final String readValue(String name) {
        // An empty name returns "", and so does a name that is not found; in both cases the cursor
        // stays where it was.
        if (name.length() == 0) return "";
        int i = position;
        // Find the next occurrence of name that stands as a whole word
        while (true) {
            if (i >= text.length()) return "";
            i = text.indexOf(name, i);
            if (i < 0) return "";
            // A letter, digit or '_' on either side rejects a match, so searching for "hp" skips
            // "maxhp" and "hp_max".
            boolean wholeWord = i == 0 || !(Character.isLetterOrDigit(text.charAt(i - 1)) || text.charAt(i - 1) == '_');
            wholeWord = wholeWord && (i + name.length() >= text.length() ||
                    !(Character.isLetterOrDigit(text.charAt(i + name.length())) ||
                            text.charAt(i + name.length()) == '_'));
            if (wholeWord) break;
            i++;
        }
        position = i + name.length();
        skipSeparators();
        if (i < 0) return "";
        skipSeparators();
        int start = position;
        while (position < text.length() &&
                !(text.charAt(position) == '\r' || text.charAt(position) == '\n')) {
            position = position + 1;
        }
        // E.g. "hp = 120\r\nmp=5" yields "120" and leaves the cursor on "mp". Since separators
        // include line breaks, "hp=\nmp=5" yields "mp=5".
        String value = text.substring(start, position).trim();
        while (position < text.length() &&
                (text.charAt(position) == '\r' || text.charAt(position) == '\n')) {
            position = position + 1;
        }
        return value;
    }

    public final int readInt(String name) {
        String v = readValue(name);
        if (v == null || v.length() == 0) return 0;
        v = v.trim();
        int comment = v.indexOf("//");
        // A trailing '//' comment is cut off: "12 // max" gives 12.
        if (comment >= 0) v = v.substring(0, comment).trim();
        int p = 0;
        if (v.length() > 0 && (v.charAt(0) == '+' || v.charAt(0) == '-')) p = 1;
        // Only an optional sign and the digits after it count: "-7px" gives -7, while "", "+" or
        // "abc" give 0.
        while (p < v.length() && v.charAt(p) >= '0' && v.charAt(p) <= '9') {
            p++;
        }
        if (p == 0 || (p == 1 && (v.charAt(0) == '+' || v.charAt(0) == '-'))) return 0;
        try {
            return Integer.parseInt(v.substring(0, p));
        } catch (Exception ex) {
            return 0;
        }
    }

    public final void skipSeparators() {
        while (position < text.length() &&
                (text.charAt(position) == ' ' || text.charAt(position) == '\t' ||
                        text.charAt(position) == '\r' || text.charAt(position) == '\n' ||
                        text.charAt(position) == '=')) {
            position = position + 1;
        }
    }
}
