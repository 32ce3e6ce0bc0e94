/*
 * Factory that builds a ListenableWorker from a context, a work id and a WorkSpec.
 */
package work;

import android.content.Context;

import java.util.UUID;

public interface WorkSpecCreator {

     androidx.work.ListenableWorker createWorker(Context context,
                                        UUID workId,
                                        WorkSpec workSpec);

}
