package app.game;

/**
 * description holds the id of the art enabled for this one, and keywords is searched for art ids.
 */
final class MartialArt {
  String id;
  String name;
  int level;
  int exp;
  String description;
  String keywords;
  String icon;
  boolean equipped;
  boolean learned;
  boolean locked;
}
