/*
 * Adds a nullable floor to a Mapbox LatLng and makes it usable as a DirectionPoint. A parcel holds
 * latitude, longitude and floor in that order, with a null floor written as Double.MAX_VALUE and
 * read back as null; a stored floor equal to Double.MAX_VALUE therefore also comes back as null.
 * Converting to a DirectionPointWrapper keeps only the coordinates and floor, and JSON goes
 * through ApiJsonConverter with a "{}" fallback.
 */
package io.pellatro.mapwizeformapbox.api;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mapbox.mapboxsdk.geometry.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LatLng class like {@link LatLng} with an additional Double for floor
 * The floor is null when created from a plain LatLng
 */
public class LatLngFloor extends LatLng implements Parcelable, DirectionPoint {
    /**
     * Null means no floor is known, and it survives parceling as null.
     */
    private Double floor;

    public LatLngFloor() {
        super();
    }

    public LatLngFloor(double latitude, double longitude, @Nullable Double floor) {
        super(latitude, longitude);
        this.floor = floor;
    }

    public LatLngFloor(@NonNull LatLng latlng) {
        super(latlng);
        this.floor = null;
    }

    @Nullable
    public Double getFloor() {
        return floor;
    }

    public void setFloor(@Nullable Double floor) {
        this.floor = floor;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel out, int flags) {
        // This write order must match the reads in the private Parcel constructor.
        out.writeDouble(getLatitude());
        out.writeDouble(getLongitude());
        // A Parcel double cannot be null, so Double.MAX_VALUE stands for "no floor".
        out.writeDouble(getFloor() != null ? getFloor() : Double.MAX_VALUE);
    }

    /**
     * Runs the no-argument LatLng constructor implicitly, then fills the coordinates by setter.
     * readDouble autoboxes, so floor is non-null before the check, which turns the sentinel back
     * into null.
     */
    private LatLngFloor(@NonNull Parcel in) {
        setLatitude(in.readDouble());
        setLongitude(in.readDouble());
        floor = in.readDouble();
        if (floor.equals(Double.MAX_VALUE)) {
            floor = null;
        }
    }

    // Static field used to regenerate object, individually or as arrays
    @NonNull
    public static final Parcelable.Creator<LatLngFloor> CREATOR = new Parcelable.Creator<LatLngFloor>() {
        public LatLngFloor createFromParcel(@NonNull Parcel pc) {
            return new LatLngFloor(pc);
        }

        public LatLngFloor[] newArray(int size) {
            return new LatLngFloor[size];
        }
    };

    @NonNull
    @Override
    public DirectionPointWrapper toDirectionWrapper() {
        // venueId, placeId and placeListId stay null in the result.
        return new DirectionPointWrapper.Builder()
                .latitude(getLatitude())
                .longitude(getLongitude())
                .floor(getFloor()).build();
    }

    @Override
    public String toJSONString() {
        try {
            return ApiJsonConverter.latLngFloorToJson(this).toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return (new JSONObject()).toString();
        }
    }


    @NonNull
    @Override
    public String toString() {
        // No separators are placed between the three entries, so latitude 1, longitude 2 and no
        // floor print as LatLngFloor{latitude=1.0longitude=2.0floor=null}.
        return "LatLngFloor{" +
                "latitude=" + super.getLatitude() +
                "longitude=" + super.getLongitude() +
                "floor=" + floor +
                '}';
    }
}
