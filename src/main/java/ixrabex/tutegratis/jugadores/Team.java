/*
 * A named team keeping its players in the order added; hasPlayer relies on the list's contains, so
 * on the players' equals.
 */
package ixrabex.tutegratis.jugadores;

import java.util.ArrayList;
import java.util.List;

public class Team {
    private final String name;
    private final List players = new ArrayList();

    public Team(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addPlayer(AbstractPlayer player) {
        players.add(player);
    }

    public List getPlayers() {
        return players;
    }

    public boolean hasPlayer(AbstractPlayer player) {
        return players.contains(player);
    }
}
