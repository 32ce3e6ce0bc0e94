/*
 * Wraps a DataHolder so that get(i) returns a new SnapshotMetadataRef over that holder at index i
 * on each call.
 */
package app.snapshot;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataRef;

import buffer.DataHolderBuffer;

public final class SnapshotMetadataBuffer extends DataHolderBuffer {
    public SnapshotMetadataBuffer(DataHolder dataHolder) {
        super(dataHolder);
    }

    @Override
    public SnapshotMetadata get(int i) {
        return new SnapshotMetadataRef(this.dataHolder, i);
    }
}
