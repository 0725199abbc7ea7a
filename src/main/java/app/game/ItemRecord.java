package app.game;

/**
 * Plain mutable record with no behaviour of its own.
 */
final class ItemRecord {
  String key;
  String value;
  String description;
  int count;
  int cost;
  int level;
}
