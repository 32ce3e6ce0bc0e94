package work;

import android.content.Context;

import java.util.UUID;

public interface WorkerCreator {

   /**
    * Builds the worker for the given work id from its input data.
    */
   public r1.e_2 createWorker(Context context, UUID workId, androidx.work.b_2 input);

}
