// Stand-in for the support library's TaskStackBuilder, not the real library: hands on to android.app.TaskStackBuilder.
package android.support.v4.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Wraps the framework TaskStackBuilder, without the support library's fallback for older API
 * levels.
 */
public final class TaskStackBuilder {
    private final android.app.TaskStackBuilder builder;

    private TaskStackBuilder(Context context) { builder = android.app.TaskStackBuilder.create(context); }

    public static TaskStackBuilder create(Context context) { return new TaskStackBuilder(context); }

    public TaskStackBuilder addNextIntentWithParentStack(Intent nextIntent) {
        builder.addNextIntentWithParentStack(nextIntent);
        return this;
    }

    public PendingIntent getPendingIntent(int requestCode, int flags) {
        return builder.getPendingIntent(requestCode, flags);
    }
}
