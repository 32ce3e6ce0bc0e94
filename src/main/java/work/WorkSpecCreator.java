package work;

import android.content.Context;

import java.util.UUID;

public interface WorkSpecCreator {

     /**
      * Builds the worker from a full WorkSpec instead of just its input data.
      */
     r1.e_2 createWorker(Context context,
                                        UUID workId,
                                        WorkSpec workSpec);

}
