/*
 * Callback that receives a single int through onValue.
 */
package app.game;

public interface IntCallback {
    void onValue(final int value);
}
