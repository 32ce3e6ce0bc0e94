package app.game;

/**
 * Snapshot holding only a name string, returned exactly as stored, null included.
 */
public class PlayerName extends GameSnapshot {

    private String s;

    public PlayerName(String nombre) {
        s = nombre;
    }

    public String getName() {
        return s;
    }
}
