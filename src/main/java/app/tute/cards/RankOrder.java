/*
 * Orders ranks by declaration order, so AS sorts first and DOS last.
 */
package app.tute.cards;

import java.util.Comparator;

/**
 * Strongest rank first.
 */
public class RankOrder implements Comparator<Rank> {
    @Override
    public int compare(Rank a, Rank b) {
        return a.compareTo(b);
    }
}
