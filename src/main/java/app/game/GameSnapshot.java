package app.game;

/**
 * Base of the events GameTable queues.
 */
public abstract class GameSnapshot {
}
