package app.tute.rules;

import app.tute.cards.Card;
import app.tute.cards.Suit;
import ixrabex.tutegratis.jugadores.AbstractPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * One trick: the cards in the order played, who played each, and the state that gives the
 * allowed cards for the next player.
 */
public class Trick {

    /**
     * A trick's state: LeadTrick, ReplyTrick, DiscardTrick, TrumpTrick or FinalTrick.
     */
    public interface State {
        /**
         * The cards of hand that may be played next into trick.
         */
        List getValidCards(Trick trick, List hand);
    }

    private final Suit trumpSuit;
    private final List cards = new ArrayList();
    private final List players = new ArrayList();
    private State state = new LeadTrick();

    public Trick(Suit trumpSuit) {
        this.trumpSuit = trumpSuit;
    }

    public void addCard(Card card, AbstractPlayer player) {
        cards.add(card);
        players.add(player);
        if (cards.size() == 4) {
            state = new FinalTrick();
        } else if (getCard(0).getSuit() == trumpSuit) {
            state = new TrumpTrick();
        } else if (getWinningCard().getSuit() == trumpSuit) {
            state = new DiscardTrick();
        } else {
            state = new ReplyTrick();
        }
    }

    public State getState() {
        return state;
    }

    public List getValidCards(List hand) {
        return state.getValidCards(this, hand);
    }

    public List getCards() {
        return cards;
    }

    public Card getCard(int index) {
        return (Card) cards.get(index);
    }

    public Card getWinningCard() {
        Card best = getCard(0);
        for (Object card : cards) {
            if (((Card) card).getStrength(getCard(0).getSuit(), trumpSuit) > best.getStrength(getCard(0).getSuit(), trumpSuit)) {
                best = (Card) card;
            }
        }
        return best;
    }

    public AbstractPlayer getWinner() {
        return (AbstractPlayer) players.get(cards.indexOf(getWinningCard()));
    }

    /**
     * Returns null when the player has not played in this trick.
     */
    public Card getCardPlayedBy(AbstractPlayer player) {
        int index = players.indexOf(player);
        return index < 0 ? null : getCard(index);
    }

    public int getPoints() {
        int points = 0;
        for (Object card : cards) {
            points += ((Card) card).getRank().getPoints();
        }
        return points;
    }

    /**
     * The cards of hand in suit; with beat, only those that would take the trick.
     */
    List select(List hand, Suit suit, boolean beat) {
        List selected = new ArrayList();
        Suit leadSuit = getCard(0).getSuit();
        int winning = getWinningCard().getStrength(leadSuit, trumpSuit);
        for (Object obj : hand) {
            Card card = (Card) obj;
            if (card.getSuit() == suit && (!beat || card.getStrength(leadSuit, trumpSuit) > winning)) {
                selected.add(card);
            }
        }
        return selected;
    }

    Suit getTrumpSuit() {
        return trumpSuit;
    }

    /**
     * The first non-empty choice, or the whole hand.
     */
    static List firstOf(List hand, List... choices) {
        for (List choice : choices) {
            if (!choice.isEmpty()) {
                return choice;
            }
        }
        return new ArrayList(hand);
    }
}
