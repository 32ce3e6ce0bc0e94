/*
 * Snapshot holding a single player name string, returned unchanged by getName.
 */
package app.game;

public class PlayerName extends GameSnapshot {

    private String name;

    public PlayerName(String nombre) {
        name = nombre;
    }

    public String getName() {
        return name;
    }
}
