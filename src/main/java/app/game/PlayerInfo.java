/*
 * Holds a player entry and formats it as one line. The line is a presence marker, then place and
 * area, then the name (with a fallback when empty) and the title in parentheses.
 */
package app.game;

/**
 * Player entry; {@link #describe()} builds its one-line summary.
 */
public final class PlayerInfo {
    public String name = "某人";
    public String title = "";
    public String area = "";
    public String place = "";
    public boolean inside;
    public long lastSeen;

    public final String describe() {
        StringBuilder out = new StringBuilder();
        out.append(inside ? "[在]" : "[离]");
        if (place != null && place.length() > 0) out.append(place);
        if (area != null && area.length() > 0) out.append(area);
        // Each presence marker is three characters long, so a longer line means place or area was
        // added and needs a space before the name.
        if (out.length() > 3) out.append(' ');
        out.append(name != null && name.length() > 0 ? name : "某人");
        if (title != null && title.length() > 0) {
            out.append('(');
            out.append(title);
            out.append(')');
        }
        return out.toString();
    }
}
