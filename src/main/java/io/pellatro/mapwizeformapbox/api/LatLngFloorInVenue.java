package io.pellatro.mapwizeformapbox.api;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class LatLngFloorInVenue extends LatLngFloor {
    @NonNull
    String venueId;

    public LatLngFloorInVenue(@NonNull Double latitude, @NonNull Double longitude, @Nullable Double floor, @NonNull String venueId) {
        super(latitude, longitude, floor);
        this.venueId = venueId;
    }

    @NonNull
    public String getVenueId() {
        return venueId;
    }

    public void setVenueId(@NonNull String venueId) {
        this.venueId = venueId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel out, int flags) {
        out.writeDouble(getLatitude());
        out.writeDouble(getLongitude());
        // Same "no floor" convention as the parent, so both classes read floors the same way.
        out.writeDouble(getFloor() != null ? getFloor() : Double.MAX_VALUE);
        out.writeString(getVenueId());
    }

    private LatLngFloorInVenue(Parcel in) {
        setLatitude(in.readDouble());
        setLongitude(in.readDouble());
        setFloor(in.readDouble());
        if (getFloor() == null || Double.MAX_VALUE == getFloor()) {
            setFloor(null);
        }
        // When the parcel holds a null string, setVenueId is skipped and the field stays
        // unassigned.
        String venueId = in.readString();
        if (venueId != null) {
            setVenueId(venueId);
        }
    }

    // Static field used to regenerate object, individually or as arrays
    @NonNull
    public static final Parcelable.Creator<LatLngFloorInVenue> CREATOR = new Parcelable.Creator<LatLngFloorInVenue>() {
        // Declared here so that unparcelling yields this subclass and reads the venue id, instead
        // of going through the parent's CREATOR.
        public LatLngFloorInVenue createFromParcel(@NonNull Parcel pc) {
            return new LatLngFloorInVenue(pc);
        }
        public LatLngFloorInVenue[] newArray(int size) {
            return new LatLngFloorInVenue[size];
        }
    };

    @NonNull
    @Override
    public DirectionPointWrapper toDirectionWrapper() {
        // Unlike the parent version, this also sets venueId; placeId and placeListId stay null.
        return new DirectionPointWrapper.Builder()
                .latitude(getLatitude())
                .longitude(getLongitude())
                .floor(getFloor())
                .venueId(getVenueId()).build();
    }

    @Override
    public String toJSONString() {
        try {
            return ApiJsonConverter.latLngFloorInVenueToJson(this).toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return (new JSONObject()).toString();
        }
    }
}
