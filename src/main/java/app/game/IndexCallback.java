/*
 * Receives the index of a row the user picked in a paged list.
 */
package app.game;

/** Index-selection callback. */
public interface IndexCallback {
    void onSelect(int index);
}
