/*
 * Mutable holder for an item's name, comment and direction strings.
 */
package app.game;

public final class ItemLabels {
    public String name;
    public String comment;
    public String direction;
}
