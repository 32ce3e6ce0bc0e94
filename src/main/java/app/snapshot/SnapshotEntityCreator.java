/*
 * Rebuilds a SnapshotEntity from a parcel. It loops over field headers until the end position,
 * reads field 1 as metadata and field 3 as contents through their own CREATORs, and skips any
 * other id. The two parts are then passed to the entity's constructor.
 */
package app.snapshot;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.games.snapshot.SnapshotContentsEntity;
import com.google.android.gms.games.snapshot.SnapshotEntity;
import com.google.android.gms.games.snapshot.SnapshotMetadataEntity;

import reader.ParcelReader;

public final class SnapshotEntityCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.readEnd(parcel);
        // Both parts stay null if their field is missing, and a repeated field id keeps the last
        // value read.
        SnapshotMetadataEntity snapshotMetadataEntity = null;
        SnapshotContentsEntity snapshotContentsEntity = null;
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            int fieldId = ParcelReader.fieldId(header);
            if (fieldId != 1) {
                if (fieldId != 3) {
                    ParcelReader.skipField(parcel, header);
                } else {
                    snapshotContentsEntity = (SnapshotContentsEntity) ParcelReader.readParcelable(parcel, header, SnapshotContentsEntity.CREATOR);
                }
            } else {
                snapshotMetadataEntity = (SnapshotMetadataEntity) ParcelReader.readParcelable(parcel, header, SnapshotMetadataEntity.CREATOR);
            }
        }
        // Called only after the loop has consumed every field up to end.
        ParcelReader.checkEnd(parcel, end);
        return new SnapshotEntity(snapshotMetadataEntity, snapshotContentsEntity);
    }

    @Override
    public final Object[] newArray(int i) {
        return new SnapshotEntity[i];
    }
}
