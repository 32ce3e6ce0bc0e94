/*
 * Callback with one method; TapeteLayout calls onRoundEnd after a tapped card has been played.
 */
package app.game;

public interface RoundListener {
    void onRoundEnd();
}
