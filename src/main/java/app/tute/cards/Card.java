package app.tute.cards;

/**
 * A card of the 40-card Spanish deck. Its index is '0' + suit * 10 + rank, a printable ASCII code,
 * so the byte form survives being carried as a String.
 */
public class Card {
    private final Suit suit;
    private final Rank rank;

    public Card(Suit suit, Rank rank) {
        this.suit = suit;
        this.rank = rank;
    }

    /**
     * Inverse of toByte and getIndex.
     */
    public Card(byte id) {
        this(Suit.values()[(id - '0') / 10], Rank.values()[(id - '0') % 10]);
    }

    public Suit getSuit() {
        return suit;
    }

    public Rank getRank() {
        return rank;
    }

    public int getIndex() {
        return '0' + suit.ordinal() * 10 + rank.ordinal();
    }

    public byte toByte() {
        return (byte) getIndex();
    }

    /**
     * How strongly this card takes a trick led in leadSuit: any trump beats any card of the led
     * suit, and a card of another suit takes nothing (0).
     */
    public int getStrength(Suit leadSuit, Suit trumpSuit) {
        int strength = Rank.values().length - rank.ordinal();
        if (suit == trumpSuit) {
            return strength + Rank.values().length;
        }
        return suit == leadSuit ? strength : 0;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Card && ((Card) other).getIndex() == getIndex();
    }

    @Override
    public int hashCode() {
        return getIndex();
    }

    /**
     * The name of the card's drawable, e.g. "as_oros".
     */
    @Override
    public String toString() {
        return rank.name().toLowerCase() + "_" + suit.name().toLowerCase();
    }
}
