package app.game;

final class PlayerInfo2 {
  String name = "某人", rank = "", alliance = "", guild = "";
  long timestamp;

  /**
   * A space is added only if a guild or alliance was written. Guild "A", name "B", rank "C" gives
   * "A B(C)".
   */
  String displayName() {
    final StringBuilder out = new StringBuilder();
    if (guild != null && guild.length() > 0) out.append(guild);
    if (alliance != null && alliance.length() > 0) out.append(alliance);
    if (out.length() > 0) out.append(' ');
    out.append(name == null || name.length() <= 0 ? "某人" : name);
    if (rank != null && rank.length() > 0) out.append('(').append(rank).append(')');
    return out.toString();
  }
}
