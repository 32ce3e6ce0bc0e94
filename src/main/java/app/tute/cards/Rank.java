package app.tute.cards;

/**
 * Tute ranks, strongest first; the declaration order is the order used by RankOrder.
 */
public enum Rank {
    AS(11), TRES(10), REY(4), CABALLO(3), SOTA(2), SIETE(0), SEIS(0), CINCO(0), CUATRO(0), DOS(0);

    private final int points;

    Rank(int points) {
        this.points = points;
    }

    public int getPoints() {
        return points;
    }

    /**
     * Position from 1 (AS) to 10 (DOS): the lower, the stronger.
     */
    public int getOrder() {
        return ordinal() + 1;
    }
}
