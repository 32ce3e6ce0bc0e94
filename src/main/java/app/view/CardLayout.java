/*
 * Contract for placing a group of CardView objects: measure the container, compute positions per
 * card, fill, take, reset and clear cards.
 */
package app.view;

import app.tute.cards.Card;

import java.util.List;

public interface CardLayout {

    public void fillCards(List brd);
    public CardView takeCard(Card card, boolean b);
    public void setAnimDelay(int duration);
    public void setCardList(List lst);
    public void clearCards();
    public void measure();
    public int[] positionOf(int n, int k);
    public void resetCards();
}
