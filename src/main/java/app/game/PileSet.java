/*
 * Snapshot of an array of piles and a count, both stored as passed and returned by the getters.
 */
package app.game;

import java.util.List;

public class PileSet extends GameSnapshot {

    private List[] list;
    private int total;

    public PileSet(List[] piles, int count) {
        list = piles;
        total = count;
    }

    public List[] getPiles() {
        return list;
    }

    public int getCount() {
        return total;
    }
}
