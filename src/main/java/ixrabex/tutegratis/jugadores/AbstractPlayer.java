/*
 * Base for a card-game player: it keeps the player's name and a RoundState holding the current
 * hand, passes added cards to that state, and leaves choosing a card for a trick and singing to
 * subclasses. resetHand and setHand swap in a different RoundState object instead of emptying the
 * old one, so a reference taken earlier from getHand still points to the previous state.
 */
package ixrabex.tutegratis.jugadores;

import app.tute.engine.CardPlayListener;
import app.tute.engine.PlayerActionListener;
import app.tute.engine.RoundScorer;
import app.tute.rules.Trick;
import app.tute.cards.Card;

import java.util.List;

public abstract class AbstractPlayer implements CardPlayListener {

	String name;

	protected RoundState hand;

	public AbstractPlayer(String name) {
		this.name = name;
		hand = new RoundState();
	}

	public void resetHand() {
		hand = new RoundState();
	}

	public RoundState getHand() {
		return hand;
	}

	public String getName() {
		return name;
	}

	public void addCard(Card card) {
		hand.addCard(card);
	}

	public void setHand(RoundState hand) {
		this.hand = hand;
	}

	@Override
	public String toString() {
		String description = "JUGADOR " + getName() + "\nMano:\n";

		description += hand.toString() + "\n";

		return description;
	}

	public abstract void playCard(Trick currentTrick, RoundScorer scorer,
		CardPlayListener listener, Card trumpCard, List players);

	public abstract void sing(PlayerActionListener listener, int partnerIndex);

}
