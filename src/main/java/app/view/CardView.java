/*
 * An ImageView that shows either one card face or a shared card back, decoding drawables scaled
 * down toward the card size. The back bitmap is static, so the first view created decodes it and
 * every later view reuses it in showBack. setCarta finds the drawable whose name is the card's
 * toString and decodes a new bitmap on each call.
 */
package app.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import ixrabex.tutegratis.R;
import app.tute.cards.Card;

public class CardView extends ImageView {

    static public Bitmap backBitmap;
    private String packageName;
    private int cardWidth;
    private int cardHeight;
    private Card card;
    private Context context;

    public CardView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions above the request; for a
     * 800x1200 image requested at 100x150, the halves are 400 and 600, the factor doubles to 2 and
     * then 4, and stops when 600/4 = 150 is no longer above 150.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while (  halfHeight / inSampleSize > reqHeight
                    && halfWidth / inSampleSize > reqWidth ) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static Bitmap decodeSampled(Resources res, int resId, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the bounds into options, so the second pass can decode with
        // the reduced sample size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    private void init(Context context) {
        this.context = context;
        packageName = context.getPackageName();
        cardWidth = (int)(this.context.getResources().getInteger(R.integer.card_width) * this.context.getResources().getDisplayMetrics().density);
        cardHeight = (int)(this.context.getResources().getInteger(R.integer.card_height) * this.context.getResources().getDisplayMetrics().density);
        if (backBitmap == null) {
            int id = getResources().getIdentifier("carta_tapada", "drawable", packageName);
            // Only the first CardView created decodes the back; later views skip this because the
            // static field is already set.
            backBitmap = decodeSampled(getResources(), id, cardHeight, cardWidth);
        }
    }

    public void showBack() {
        // Clearing the card means getCarta returns null while the back is showing.
        card = null;
        setImageBitmap(backBitmap);
    }

    public Card getCarta() {
        return card;
    }

    public void setCarta(Card b) {
        card = b;
        // The card must be non-null, because its toString is the drawable name.
        int id = getResources().getIdentifier(card.toString(), "drawable", packageName);
        setImageBitmap(decodeSampled(getResources(),id,cardHeight,cardWidth));
    }
}
