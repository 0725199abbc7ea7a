package app.game;

/**
 * Plain mutable record. text and label default to "" rather than null.
 */
final class Counter {
  int current;
  int max;
  boolean enabled;
  String text = "";
  String label = "";
}
