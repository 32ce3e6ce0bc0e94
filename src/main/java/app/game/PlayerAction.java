package app.game;

import app.tute.engine.PlayerActionListener;

/**
 * The hand-swap offer to the human seat, with the partner's seat.
 */
public class PlayerAction extends GameSnapshot {
    private PlayerActionListener listener;
    private int index;

    public PlayerAction(PlayerActionListener listener, int index) {
        this.listener = listener;
        this.index = index;
    }

    public PlayerActionListener getListener() {
        return listener;
    }

    public int getIndex() {
        return index;
    }
}
