// Stand-in for androidx.core (ContextCompat), not the real library: hands on to the framework.
package androidx.core.content;

import android.content.Context;

public class ContextCompat {

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
