/*
 * Declares string-keyed bitmap get and put, plus current and maximum size.
 */
package app.image;

import android.graphics.Bitmap;

public interface BitmapCache {

    Bitmap get(String key);
    void put(String key, Bitmap bitmap);
    int size();
    int maxSize();
}
