/*
 * The four suits; each ordinal is the tens digit of a card's index.
 */
package app.tute.cards;

public enum Suit {
    OROS, COPAS, ESPADAS, BASTOS
}
