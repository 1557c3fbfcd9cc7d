/*
 * Fixed endpoint for directions, made of optional latitude, longitude, floor, venue, place and
 * place-list identifiers, in any mix. Instances come from the nested Builder or from package code
 * through the package-private constructor; LatLngFloor and LatLngFloorInVenue, for example, fill
 * only their coordinates, floor and venue id. The fields are final, so a wrapper never changes
 * once built. toJSONString goes through ApiJsonConverter with a "{}" fallback on JSONException,
 * and toString is a readable dump.
 */
package io.pellatro.mapwizeformapbox.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class DirectionPointWrapper {

    private final Double latitude;
    private final Double longitude;
    private final Double floor;
    private final String venueId;
    private final String placeId;
    private final String placeListId;

    /**
     * Package-private so that DirectionPointWrapperAndDistance can call it from its own
     * constructor; outside the package, the Builder is the only way in.
     */
    DirectionPointWrapper(Double latitude, Double longitude, Double floor, String venueId, String placeId, String placeListId) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.floor = floor;
        this.venueId = venueId;
        this.placeId = placeId;
        this.placeListId = placeListId;
    }

    @Nullable
    public Double getFloor() {
        return floor;
    }

    @Nullable
    public Double getLatitude() {
        return latitude;
    }

    @Nullable
    public Double getLongitude() {
        return longitude;
    }

    @Nullable
    public String getPlaceId() {
        return placeId;
    }

    @Nullable
    public String getPlaceListId() {
        return placeListId;
    }

    @Nullable
    public String getVenueId() {
        return venueId;
    }

    /**
     * Not final: DirectionPointWrapperAndDistance overrides it to go through its own converter
     * method.
     */
    public String toJSONString() {
        try {
            return ApiJsonConverter.directionPointWrapperToJson(this).toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return (new JSONObject()).toString();
        }
    }

    @NonNull
    @Override
    public String toString() {
        // String values are wrapped in single quotes and numbers are not; a null prints as null,
        // so a lone placeId p gives placeId='p' with the other fields shown as null.
        return "DirectionPointWrapper{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                ", floor=" + floor +
                ", venueId='" + venueId + '\'' +
                ", placeId='" + placeId + '\'' +
                ", placeListId='" + placeListId + '\'' +
                '}';
    }

    /**
     * Builder class used to create a new DirectionPointWrapper.
     */
    public static class Builder {
        /**
         * Every field starts null and a setter called again overwrites, so only what was set ends
         * up in the wrapper.
         */
        private Double latitude;
        private Double longitude;
        private Double floor;
        private String venueId;
        private String placeId;
        private String placeListId;

        /**
         * @return The built DirectionPointWrapper.
         */
        @NonNull
        public DirectionPointWrapper build() {
            // Nothing is checked, so an empty builder yields a wrapper with all fields null, and
            // repeated calls produce separate wrappers from the current values.
            return new DirectionPointWrapper(latitude, longitude, floor, venueId, placeId, placeListId);
        }

        /**
         * @param floor The floor to set.
         * @return this.
         */
        @NonNull
        public Builder floor(@Nullable Double floor) {
            this.floor = floor;
            return this;
        }

        /**
         * @param latitude The latitude to set.
         * @return this.
         */
        @NonNull
        public Builder latitude(@Nullable Double latitude) {
            this.latitude = latitude;
            return this;
        }

        /**
         * @param longitude The longitude to set.
         * @return this.
         */
        @NonNull
        public Builder longitude(@Nullable Double longitude) {
            this.longitude = longitude;
            return this;
        }

        /**
         * @param placeId The placeId to set.
         * @return this.
         */
        @NonNull
        public Builder placeId(@Nullable String placeId) {
            this.placeId = placeId;
            return this;
        }

        /**
         * @param placeListId The placeListId to set.
         * @return this.
         */
        @NonNull
        public Builder placeListId(@Nullable String placeListId) {
            this.placeListId = placeListId;
            return this;
        }

        /**
         * @param venueId The venueId to set.
         * @return this.
         */
        @NonNull
        public Builder venueId(@Nullable String venueId) {
            this.venueId = venueId;
            return this;
        }
    }
}
