/*
 * Abstract base that combines a list of inputs into one androidx.work Data.
 */
package work;

import java.util.List;

public abstract class InputMerger {

    public InputMerger() {
    }

    public abstract androidx.work.Data merge(List inputs);

}
