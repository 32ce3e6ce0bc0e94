/*
 * Factory that builds a ListenableWorker from a context, a work id and input Data.
 */
package work;

import android.content.Context;

import java.util.UUID;

public interface WorkerCreator {

   public androidx.work.ListenableWorker createWorker(Context context, UUID workId, androidx.work.Data input);

}
