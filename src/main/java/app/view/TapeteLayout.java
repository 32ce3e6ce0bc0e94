/*
 * Lays out the player's own hand in one horizontal row over a table image and controls which cards
 * can be tapped. measure must run first: it records the container's position and width and decodes
 * a plain table bitmap and a highlighted one, both sized to the placeholder. enableSelection shows
 * the highlighted table, dims the cards that are not allowed and arms the allowed ones. A tap
 * plays the card through the CardPlayListener, restores the plain table, disarms every card and
 * then calls onRoundEnd. Unlike CardRowLayout, takeCard removes the view that shows the requested
 * card.
 */
package app.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ixrabex.tutegratis.R;
import app.game.RoundListener;
import app.tute.cards.Card;
import app.tute.engine.CardPlayListener;

import java.util.List;

public class TapeteLayout implements CardLayout {

    private LinearLayout container;
    private Bitmap tapeteBitmap;
    private Bitmap brilloBitmap;
    private ImageView imageView;
    private int cardWidth;
    private int extent;
    private int[] origin;
    private int animDelay;
    private List cards;
    private Context context;
    private String packageName;
    private boolean ready = false;

    public TapeteLayout(LinearLayout container, ImageView placeHolder, Context context) {
        this.container = container;
        this.context = context;
        imageView = placeHolder;
        packageName = context.getPackageName();
        // The card_height resource, scaled to pixels, is the space each card takes along this row.
        cardWidth = (int)(this.context.getResources().getInteger(R.integer.card_height) * this.context.getResources().getDisplayMetrics().density);
    }

    private void animateCards() {
        for (int k = 0; k < cards.size(); k++) {
            CardView view = (CardView) cards.get(k);
            int coors[] = positionOf(cards.size(),k);
            // Only x is animated, because every card in the row keeps the same y.
            view.animate().setStartDelay(animDelay).setDuration(animDelay).x(coors[0]);
        }
    }

    @Override
    public void measure() {
        origin = new int[2];
        container.getLocationInWindow(origin);
        extent = container.getWidth();
        int width = imageView.getWidth();
        int height = imageView.getHeight();
        int id = context.getResources().getIdentifier("tapete", "drawable", packageName);
        tapeteBitmap = CardView.decodeSampled(context.getResources(),id,width,height);
        id = context.getResources().getIdentifier("tapete_brillo", "drawable", packageName);
        brilloBitmap = CardView.decodeSampled(context.getResources(),id,width,height);
        // ready lets showTapete run only after both bitmaps exist.
        ready = true;
    }

    @Override
    public int[] positionOf(int n, int k) {
        int overlap = 0;
        int margin;
        // Cards overlap only when they do not fit; with extent 600 and cardWidth 100, five cards
        // get overlap 0 and margin (600-100-400)/2 = 50, so they sit at 50, 150, ... 450, while
        // eight cards get overlap 200/7 = 28 and a step of 72.
        if (n * cardWidth > extent) {
            overlap = (n * cardWidth  - extent) / (n-1);
        }
        margin = (extent - cardWidth - (n-1)*(cardWidth -overlap)) / 2;
        int position[] = {origin[0], origin[1]};
        position[0] += margin + k * (cardWidth - overlap);
        return position;
    }

    @Override
    public void fillCards(List brd) {
        for (int i = 0; i< cards.size(); i++) {
            CardView view = (CardView) cards.get(i);
            Card card = view.getCarta();
            // Nothing is replaced here: views whose card is in brd, by its contains check, stay as
            // they are, and the rest are dimmed.
            if (!brd.contains(card)) {
                view.setColorFilter( context.getResources().getColor(R.color.filtro_alfa));
            }
        }
    }

    @Override
    public CardView takeCard(Card c, boolean b) {
        CardView view = null;
        for (Object obj: cards) {
            CardView cardView = (CardView) obj;
            // Views match by getIndex, not by object identity; the loop does not stop, so the last
            // matching view is taken, and with no match view stays null and null is returned.
            if (cardView.getCarta().getIndex() == c.getIndex()) {
                view = cardView;
            }
        }
        cards.remove(view);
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
        if (cards != null) {
            for (int i = 0; i < cards.size(); i++) {
                CardView view = (CardView) cards.get(i);
                // Removing the listener and the filter returns each card to its plain, undimmed
                // state with no tap action.
                view.setOnClickListener(null);
                view.clearColorFilter();
            }
        }
    }

    public void enableSelection(List permitidas, final CardPlayListener player, final RoundListener observer) {
        for (int i = 0; i< cards.size(); i++) {
            CardView view = (CardView) cards.get(i);
            Card card = view.getCarta();
            if (permitidas.contains(card)) {
                view.setOnClickListener((view1)-> {
                    // Order matters: the card is played first, then the plain table is shown and
                    // every card is disarmed, so when onRoundEnd runs no card can be tapped again.
                    if (view1 != null) {
                        player.playCard(((CardView) view1).getCarta(), null);
                        imageView.setImageBitmap(tapeteBitmap);
                        resetCards();
                        observer.onRoundEnd();
                    }
                });
            } else {
                // A null listener still makes the dimmed card take the tap, so it does not reach
                // the card beneath.
                view.setOnClickListener(null);
                view.setColorFilter( context.getResources().getColor(R.color.filtro_alfa));
            }
        }
        // The highlighted table stays in place until an allowed card is tapped.
        imageView.setImageBitmap(brilloBitmap);
    }

    public void dealCards(List lst) {
        // Cards are assigned in order to the first views, so the view list needs at least as many
        // entries as lst.
        int k = 0;
        for (Object obj : lst) {
            Card card = (Card) obj;
            CardView view = (CardView) cards.get(k++);
            view.setCarta(card);
        }
    }

    public void showTapete() {
        // Before measure the table bitmap is unset, so the call does nothing.
        if (ready) {
            imageView.setImageBitmap(tapeteBitmap);
        }
    }
}
