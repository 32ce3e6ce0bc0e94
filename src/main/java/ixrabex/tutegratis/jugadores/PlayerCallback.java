package ixrabex.tutegratis.jugadores;

/**
 * Told by a RemotePlayer whose turn waits for a move from the network.
 */
public interface PlayerCallback {
    void showWaitingFor(String playerName);
}
