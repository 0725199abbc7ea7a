/*
 * Holds a player's name, affiliations and rank, and builds the name shown for them.
 */
package app.game;

public final class PlayerInfo2 {
  public String name = "某人", rank = "", alliance = "", guild = "";
  public long timestamp;

  /**
   * Guild and alliance are joined with a space after them only when either is set, then the name
   * or the default, then the rank in parentheses. For example, guild "A", name "B" and rank "C"
   * give "A B(C)".
   */
  public String displayName() {
    final StringBuilder out = new StringBuilder();
    if (guild != null && guild.length() > 0) out.append(guild);
    if (alliance != null && alliance.length() > 0) out.append(alliance);
    if (out.length() > 0) out.append(' ');
    out.append(name == null || name.length() <= 0 ? "某人" : name);
    if (rank != null && rank.length() > 0) out.append('(').append(rank).append(')');
    return out.toString();
  }
}
