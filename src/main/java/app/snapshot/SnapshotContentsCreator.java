/*
 * Rebuilds a SnapshotContentsEntity from a parcel. It reads one field header at a time until the
 * end position from readEnd, reads field 1 as Contents, and skips every other field id.
 */
package app.snapshot;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.drive.Contents;
import com.google.android.gms.games.snapshot.SnapshotContentsEntity;

import reader.ParcelReader;

public final class SnapshotContentsCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.readEnd(parcel);
        // Stays null when field 1 is absent, so the entity is then built with null contents; a
        // repeated field 1 keeps the last value.
        Contents contents = null;
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            if (ParcelReader.fieldId(header) != 1) {
                ParcelReader.skipField(parcel, header);
            } else {
                contents = (Contents) ParcelReader.readParcelable(parcel, header, Contents.CREATOR);
            }
        }
        ParcelReader.checkEnd(parcel, end);
        return new SnapshotContentsEntity(contents);
    }

    @Override
    public final Object[] newArray(int i) {
        return new SnapshotContentsEntity[i];
    }
}
