/*
 * Holds one trip segment (departure and arrival times, locations and zones, the transportation
 * mode, and whether the device stayed put after arriving) in public final fields, and lets it
 * cross Android component or process boundaries as a Parcelable. writeToParcel flattens the fields
 * in a fixed order, and the protected Parcel constructor, reached through CREATOR, reads them back
 * in exactly that order, so the two must change together. Absent times and an absent mode travel
 * as -1, while locations, zones and the Boolean rely on Parcel calls that carry null themselves.
 */
package io.predict;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class PIOTripSegment implements Parcelable {

    public final String UUID;

    public final String event_UUID;

    public final Date departureTime;

    public final Location departureLocation;

    public final Date arrivalTime;

    public final Location arrivalLocation;

    public final TransportationMode transportationMode;

    public final PIOZone departureZone;

    public final PIOZone arrivalZone;

    public final Boolean stationaryAfterArrival;

    public PIOTripSegment(String UUID, String event_UUID, Date departureTime, Location departureLocation, Date arrivalTime,
                          Location arrivalLocation, TransportationMode transportationMode,
                          PIOZone departureZone, PIOZone arrivalZone,
                          Boolean stationaryAfterArrival) {
        this.UUID = UUID;
        this.departureTime = departureTime;
        this.departureLocation = departureLocation;
        this.arrivalTime = arrivalTime;
        this.arrivalLocation = arrivalLocation;
        this.transportationMode = transportationMode;
        this.departureZone = departureZone;
        this.arrivalZone = arrivalZone;
        this.stationaryAfterArrival = stationaryAfterArrival;
        this.event_UUID = event_UUID;
    }

    /**
     * Builds a copy that shares every field reference of the given segment except
     * stationaryAfterArrival, which is replaced; Date and Location instances are not cloned, so
     * copy and source point at the same objects.
     */
    public PIOTripSegment(PIOTripSegment pioTripSegment, Boolean isStationaryAfterArrival) {
        this(pioTripSegment.UUID, pioTripSegment.event_UUID, pioTripSegment.departureTime, pioTripSegment.departureLocation, pioTripSegment.arrivalTime,
                pioTripSegment.arrivalLocation, pioTripSegment.transportationMode, pioTripSegment.departureZone, pioTripSegment.arrivalZone,
                isStationaryAfterArrival);
    }

    @Override
    public String toString() {
        // Null fields print as "null", and the mode prints by its enum name.
        return "PIOTripSegment{" +
                "UUID='" + UUID + '\'' +
                "event_UUID='" + event_UUID + '\'' +
                ", departureTime=" + (departureTime == null ? null : departureTime.toString()) +
                ", departureLocation=" + (departureLocation == null ? null : departureLocation.toString()) +
                ", arrivalTime=" + (arrivalTime == null ? null : arrivalTime.toString()) +
                ", arrivalLocation=" + (arrivalLocation == null ? null : arrivalLocation.toString()) +
                ", transportationMode=" + (transportationMode == null ? null : transportationMode.name()) +
                ", departureZone=" + (departureZone == null ? null : departureZone.toString()) +
                ", arrivalZone=" + (arrivalZone == null ? null : arrivalZone.toString()) +
                ", stationaryAfterArrival=" + stationaryAfterArrival +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.UUID);
        dest.writeString(this.event_UUID);
        // A null time is written as -1 and any other as epoch milliseconds; the Parcel constructor
        // maps -1 back to null.
        dest.writeLong(this.departureTime != null ? this.departureTime.getTime() : -1);
        dest.writeParcelable(this.departureLocation, flags);
        dest.writeLong(this.arrivalTime != null ? this.arrivalTime.getTime() : -1);
        dest.writeParcelable(this.arrivalLocation, flags);
        // The mode is stored by ordinal, so reordering or inserting TransportationMode constants
        // changes which mode an already written Parcel decodes to; -1 marks null.
        dest.writeInt(this.transportationMode == null ? -1 : this.transportationMode.ordinal());
        dest.writeParcelable(this.departureZone, flags);
        dest.writeParcelable(this.arrivalZone, flags);
        // writeValue tags the value with its type, so a null Boolean survives the round trip.
        dest.writeValue(this.stationaryAfterArrival);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; any change in order or type
     * would misalign every later read.
     */
    protected PIOTripSegment(Parcel in) {
        this.UUID = in.readString();
        this.event_UUID = in.readString();
        long tmpDepartureTime = in.readLong();
        this.departureTime = tmpDepartureTime == -1 ? null : new Date(tmpDepartureTime);
        this.departureLocation = in.readParcelable(Location.class.getClassLoader());
        long tmpArrivalTime = in.readLong();
        this.arrivalTime = tmpArrivalTime == -1 ? null : new Date(tmpArrivalTime);
        this.arrivalLocation = in.readParcelable(Location.class.getClassLoader());
        int tmpTransportationMode = in.readInt();
        // values()[ordinal] throws ArrayIndexOutOfBoundsException if the stored ordinal lies
        // outside the current enum.
        this.transportationMode = tmpTransportationMode == -1 ? null : TransportationMode.values()[tmpTransportationMode];
        this.departureZone = in.readParcelable(PIOZone.class.getClassLoader());
        this.arrivalZone = in.readParcelable(PIOZone.class.getClassLoader());
        this.stationaryAfterArrival = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    /**
     * Android looks up this static field by the exact name CREATOR to rebuild single instances and
     * arrays from a Parcel.
     */
    public static final Parcelable.Creator<PIOTripSegment> CREATOR = new Parcelable.Creator<PIOTripSegment>() {
        @Override
        public PIOTripSegment createFromParcel(Parcel source) {
            return new PIOTripSegment(source);
        }

        @Override
        public PIOTripSegment[] newArray(int size) {
            return new PIOTripSegment[size];
        }
    };
}
