/*
 * Describes a circular place of a given type (home, work or other) by a LatLng center and a
 * radius, and flattens it to a Parcel so it can travel inside PIOTripSegment or between
 * components. writeToParcel and the Parcel constructor use the same order: type ordinal, center,
 * radius.
 */
package io.predict;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public class PIOZone implements Parcelable {

    public enum PIOZoneType {HOME, WORK, OTHER};

    public final PIOZoneType zoneType;

    public final LatLng center;

    public final long radius;

    public PIOZone(PIOZoneType zoneType, LatLng center, long radius) {
        this.zoneType = zoneType;
        this.center = center;
        this.radius = radius;
    }

    @Override
    public String toString() {
        return "PIOZone{" +
                "zoneType=" + (zoneType == null ? null : zoneType.name()) +
                ", center=" + (center == null ? null : "{" + center.latitude + ";" + center.longitude + "}") +
                ", radius=" + radius +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The type is stored by ordinal with -1 for null, so reordering PIOZoneType changes how
        // already written Parcels decode.
        dest.writeInt(this.zoneType == null ? -1 : this.zoneType.ordinal());
        dest.writeParcelable(this.center, flags);
        dest.writeLong(this.radius);
    }

    protected PIOZone(Parcel in) {
        int tmpZoneType = in.readInt();
        this.zoneType = tmpZoneType == -1 ? null : PIOZoneType.values()[tmpZoneType];
        // LatLng is itself Parcelable; a null center written by writeParcelable reads back as
        // null.
        this.center = in.readParcelable(LatLng.class.getClassLoader());
        this.radius = in.readLong();
    }

    public static final Parcelable.Creator<PIOZone> CREATOR = new Parcelable.Creator<PIOZone>() {
        @Override
        public PIOZone createFromParcel(Parcel source) {
            return new PIOZone(source);
        }

        @Override
        public PIOZone[] newArray(int size) {
            return new PIOZone[size];
        }
    };
}
