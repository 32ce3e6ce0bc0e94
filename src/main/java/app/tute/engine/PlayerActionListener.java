package app.tute.engine;

import ixrabex.tutegratis.jugadores.AbstractPlayer;

/**
 * Listener interface for a player's answer to a hand-swap request.
 */
public interface PlayerActionListener {

    /**
     * Called when a player accepts the request.
     *
     * @param player the accepting player
     */
    public void onSingAccepted(AbstractPlayer player);

    /**
     * Called when a player declines the request.
     *
     * @param player the declining player
     */
    public void onSingDeclined(AbstractPlayer player);
}
