/*
 * Places a hand of CardView objects along a horizontal or vertical strip, overlapping them so they
 * fit the container. setCardList supplies the list that every other method reads, and measure must
 * run before positionOf or an animated takeCard, because it sets origin and extent. takeCard
 * removes a random view and slides the remaining views into their new slots. An axis value of 2
 * selects horizontal placement; any other value stacks the cards vertically.
 */
package app.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ixrabex.tutegratis.R;
import app.tute.cards.Card;

import java.util.List;
import java.util.Random;

public class CardRowLayout implements CardLayout {

    private LinearLayout container;
    private int orientation;
    private int cardWidth;
    private int cardLength;
    private int overlap;
    private int extent;
    private int[] origin;
    private int animDelay;
    private List cards;
    private Context context;

    public CardRowLayout(LinearLayout container, Context context, int axis) {
        this.container = container;
        this.context = context;
        this.orientation = axis;
        // Card sizes are resource integers in dp, scaled by screen density into pixels; cardLength
        // is the side that advances along the strip.
        this.cardWidth = (int)(this.context.getResources().getInteger(R.integer.card_width) * this.context.getResources().getDisplayMetrics().density);
        this.cardLength = (int)(this.context.getResources().getInteger(R.integer.card_height) * this.context.getResources().getDisplayMetrics().density);
    }

    private void animateCards() {
        for (int k = 0; k < cards.size(); k++) {
            CardView view = (CardView) cards.get(k);
            int coors[] = positionOf(cards.size(),k);
            view.animate().setStartDelay(animDelay).setDuration(animDelay).x(coors[0]).y(coors[1]);
        }
    }

    @Override
    public void measure() {
        origin = new int[2];
        container.getLocationInWindow(origin);
        if (orientation == 2) {
            extent = container.getWidth();
        } else {
            extent = container.getHeight();
        }
        // Overlap is chosen so that ten cards exactly span the extent: with extent 600 and
        // cardLength 150, overlap is 150 - 450/9 = 100, the step is 50 and ten cards cover 1500 -
        // 900 = 600.
        overlap = cardLength - (extent - cardLength)/9;
    }

    @Override
    public int[] positionOf(int n, int k) {
        int position[] = {origin[0], origin[1]};
        // Total span of n overlapping cards; half the leftover extent is added before the first
        // card, so the group is centred.
        int total = n * cardLength - (n - 1) * overlap;
        if (orientation == 2) {
            position[0] += (extent - total) / 2 + k * (cardLength - overlap);
        } else {
            position[1] += (extent - total) / 2 + k * (cardLength - overlap);
            position[0] += (cardWidth - cardLength) / 2;
            position[1] -= (cardWidth - cardLength) / 2;
        }
        return position;
    }

    @Override
    public void fillCards(List brd) {
        // Nothing happens when brd has more cards than there are views; otherwise the cards go
        // into the last brd.size() views, so with 5 views and 3 cards, views 2 to 4 are set and
        // views 0 and 1 keep their image.
        if (brd.size() <= cards.size()) {
            int k = cards.size() - brd.size();
            for (Object obj : brd) {
                Card card = (Card) obj;
                CardView view = (CardView) cards.get(k++);
                view.setCarta(card);
            }
        }
    }

    @Override
    public CardView takeCard(Card c, boolean b) {
        CardView view = null;
        // The card argument is not used here: a random view is removed, and null is returned when
        // the list is empty.
        if (cards.size() > 0) {
            Random randomizer = new Random();
            int random = randomizer.nextInt(cards.size());
            view = (CardView) cards.get(random);
            cards.remove(random);
        }
        // animateCards recomputes every remaining slot for the new count and uses animDelay as
        // both the start delay and the duration.
        if (b) {
            animateCards();
        }
        return view;
    }

    @Override
    public void setAnimDelay(int duration) {
        animDelay = duration;
    }

    @Override
    public void setCardList(List lst) {
        cards = lst;
    }

    @Override
    public void clearCards() {
        // Does nothing if no list was set; otherwise it detaches each view from its parent and
        // then empties the shared list.
        if (cards!=null) {
            for (Object obj : cards) {
                CardView view = (CardView) obj;
                ViewGroup container = (ViewGroup) view.getParent();
                container.removeView(view);
            }
            cards.clear();
        }
    }

    @Override
    public void resetCards() {
        // showBack also clears each view's card, so getCarta returns null afterwards.
        for (Object obj : cards) {
            CardView view = (CardView) obj;
            view.showBack();
        }
    }
}
